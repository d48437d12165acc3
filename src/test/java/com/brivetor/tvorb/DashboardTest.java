/*
 * Drives the dashboard's login form against the test panel and checks what it loads. A correct
 * password fills the channel database with categories, live streams, movies and the guide; a wrong
 * one shows the refresh-failed toast and leaves it empty. Once logged in, each of six dashboard
 * buttons starts a screen that reaches playback. logInOnDashboard is the shared first step,
 * filling the form with the panel's local port before clicking log in.
 */
package com.brivetor.tvorb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.view.activity.NewDashboardActivity;
import com.oscarsoftware.focus.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends PanelTestSupport {

    private NewDashboardActivity logInOnDashboard(String password) {
        // setup takes the activity through create, start and resume so its views can be filled and
        // clicked.
        NewDashboardActivity dashboard = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        ((EditText) dashboard.findViewById(R.id.et_server)).setText("127.0.0.1");
        ((EditText) dashboard.findViewById(R.id.et_port)).setText(String.valueOf(panel.getPort()));
        ((EditText) dashboard.findViewById(R.id.et_username)).setText("demo");
        ((EditText) dashboard.findViewById(R.id.et_password)).setText(password);
        dashboard.findViewById(R.id.bt_login).performClick();
        return dashboard;
    }

    @Test
    public void logInLoadsChannelsMoviesAndGuide() {
        logInOnDashboard("secret");
        ChannelDatabase database = new ChannelDatabase(context());
        // Waits for both the news1.uk guide and all three movies to be stored, since the counts
        // below need the whole load to be finished.
        waitFor(() -> database.getEpgItems("news1.uk") != null && database.getStreams("0", "movie").size() == 3);
        assertEquals(2, database.getCategories().size());
        assertEquals(4, database.getStreams("0", "live").size());
        assertEquals(6, database.getEpgItems("news1.uk").size());
    }

    @Test
    public void wrongPasswordIsRefusedAndLoadsNothing() {
        logInOnDashboard("wrong");
        // Failure shows only as a toast; waitFor keeps running the main looper until that toast is
        // the latest one.
        waitFor(() -> context().getString(R.string.refresh_failed).equals(ShadowToast.getTextOfLatestToast()));
        ChannelDatabase database = new ChannelDatabase(context());
        assertEquals(0, database.getStreams("0", "live").size());
        // With no guide stored the query returns null, not an empty list.
        assertNull(database.getEpgItems("news1.uk"));
    }

    @Test
    public void eachButtonOpensItsScreenPlaying() throws Exception {
        NewDashboardActivity dashboard = logInOnDashboard("secret");
        ChannelDatabase database = new ChannelDatabase(context());
        waitFor(() -> database.getEpgItems("news1.uk") != null && database.getStreams("0", "movie").size() == 3);
        // The recordings button needs a file to play, so the panel's media file is copied in as
        // news_one.ts.
        File recordings = new File(Environment.getExternalStorageDirectory(), "Recordings");
        recordings.mkdirs();
        Files.copy(new File("stubs/panel/data/media.mkv").toPath(), new File(recordings, "news_one.ts").toPath());
        for (int button : new int[]{R.id.bt_live_tv, R.id.bt_tv_guide, R.id.bt_movies, R.id.bt_series, R.id.bt_catch_up,
                R.id.bt_recordings}) {
            dashboard.findViewById(button).performClick();
            // The click may start the next screen only after main-looper work, so the test waits
            // for the intent to be queued.
            waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
            // getNextStartedActivity also removes the intent, so the next button's wait sees only
            // its own.
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            // Robolectric does not launch a started activity itself, so the screen is built from
            // the intent's class name with the same intent and extras.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            waitForPlaying(screen.get());
            // Each screen is torn down before the next button so its player stops first.
            screen.pause().stop().destroy();
        }
    }
}
