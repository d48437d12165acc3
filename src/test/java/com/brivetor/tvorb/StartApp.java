/*
 * Boots the launcher dashboard under Robolectric and prints the text of its visible views to
 * standard output. When the `panel` system property holds a port, it fills the login form with the
 * loopback address and that port, clicks login, and waits until the channel database holds both
 * guide items and movie streams. It then clicks Live TV, turns the intent that click recorded into
 * a real Live TV activity, and waits until it plays and for two seconds more. Finally it prints
 * that screen and the player's playing flag and time. The two `print` overloads walk the view tree
 * depth first, starting from the window's decor view.
 */
package com.brivetor.tvorb;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.view.activity.NewDashboardActivity;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.oscarsoftware.focus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.MediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host here: opens the launcher under Robolectric and prints what it shows.
 * With -Dpanel=PORT it logs in to the panel stand-in on 127.0.0.1:PORT as a user would, opens
 * Live TV and prints that screen and whether its first channel plays.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        NewDashboardActivity dashboard = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        print(dashboard);
        String port = System.getProperty("panel");
        // Without the property the run ends after the dashboard print, so no login or network
        // traffic happens.
        if (port == null) {
            return;
        }
        ((EditText) dashboard.findViewById(R.id.et_server)).setText("127.0.0.1");
        ((EditText) dashboard.findViewById(R.id.et_port)).setText(port);
        ((EditText) dashboard.findViewById(R.id.et_username)).setText("demo");
        ((EditText) dashboard.findViewById(R.id.et_password)).setText("secret");
        dashboard.findViewById(R.id.bt_login).performClick();
        ChannelDatabase database = new ChannelDatabase(dashboard);
        // The login click loads in the background, so this polls until a guide list exists for the
        // `news1.uk` channel key and at least one movie stream is stored. Live TV is then opened
        // over a filled catalogue.
        PanelTestSupport.waitFor(() -> database.getEpgItems("news1.uk") != null && !database.getStreams("0", "movie").isEmpty());
        dashboard.findViewById(R.id.bt_live_tv).performClick();
        // Robolectric records started activities instead of launching them, so the intent queued
        // on the dashboard's shadow is replayed into a new controller and taken through setup.
        Activity liveTv = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        PanelTestSupport.waitForPlaying(liveTv);
        // `waitFor` is used here as a plain delay: its condition turns true two seconds after
        // playback was first seen.
        final long shown = System.currentTimeMillis() + 2000;
        PanelTestSupport.waitFor(() -> System.currentTimeMillis() > shown);
        print(liveTv);
        MediaPlayer player = PanelTestSupport.mediaPlayer(liveTv);
        System.out.println("Playing: " + player.isPlaying() + ", at " + player.getTime() + " ms");
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Prints each visible `TextView`, including subclasses such as `EditText` and `Button`, that
     * has text or a hint. The hint is shown in brackets when the text is empty. A view that is
     * invisible or gone is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A text view with empty text and no hint prints nothing, so empty labels don't
            // clutter the output.
            if (text.length() > 0 || hint != null) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text : "[" + hint + "]"));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Indentation grows by two spaces only below groups that have an id, so wrapper
                // layouts without an id add no depth to the printed tree.
                print(((ViewGroup) view).getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
            }
        }
    }
}
