/*
 * Drives the EPG channel player, opened with a category id and a 1-based channel number. Category
 * 0 is all channels, -1 is favourites, and a positive id is that category. Tests check which
 * stream the screen picks (`currentStreamId`), wrapping next and previous with buttons and keys,
 * typed channel numbers, keeping the channel across pause and resume, the now and next guide with
 * logo, and the shared popup, aspect ratio and overlay behaviour. The panel's channels here are
 * streams 101 to 104, numbered 1 to 4. `openEpg` returns only after playback has begun.
 */
package com.brivetor.tvorb.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivetor.tvorb.PanelTestSupport;
import com.brivetor.tvorb.model.FavouriteEntry;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.model.database.DataManager;
import com.oscarsoftware.focus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EpgActivityTest extends PanelTestSupport {

    @Before
    public void logInToPanel() {
        logIn();
    }

    private static NSTVLCPlayerEPGActivity openEpg(int categoryId, int number) {
        NSTVLCPlayerEPGActivity epg = open(NSTVLCPlayerEPGActivity.class, "OPENED_CAT_ID", categoryId, "VIDEO_NUM", number).get();
        waitForPlaying(epg);
        return epg;
    }

    @Test
    public void opensAtTheNumberInAllFavouritesOrACategoryAndPlays() {
        // Number 2 in all channels is stream 102.
        NSTVLCPlayerEPGActivity all = openEpg(0, 2);
        assertEquals(102, all.currentStreamId);
        assertEquals("2 - News Two", text(all, R.id.app_video_status_text));
        closeScreens();

        // In category 2, number 3 still gives 103, so the number names the channel itself, not a
        // position inside the category.
        NSTVLCPlayerEPGActivity sport = openEpg(2, 3);
        assertEquals(103, sport.currentStreamId);
        closeScreens();

        // With no favourites saved, category -1 shows No channel found instead of playing, so the
        // test does not wait for playback.
        NSTVLCPlayerEPGActivity noFavourites = open(NSTVLCPlayerEPGActivity.class, "OPENED_CAT_ID", -1, "VIDEO_NUM", 1).get();
        assertEquals("No channel found", text(noFavourites, R.id.app_video_status_text));
        closeScreens();

        FavouriteEntry favourite = new FavouriteEntry();
        favourite.setCategoryId("1");
        favourite.setStreamId(102);
        // Once 102 is saved as a live favourite, number 2 in favourites finds it.
        new DataManager(context()).addFavourite(favourite, "live");
        NSTVLCPlayerEPGActivity favourites = openEpg(-1, 2);
        assertEquals(102, favourites.currentStreamId);
    }

    @Test
    public void nextAndPreviousChannelWrapWithButtonsAndKeys() {
        NSTVLCPlayerEPGActivity epg = openEpg(0, 1);
        // Previous from the first channel wraps to the last, 104. The switch starts playback after
        // a delay, so 1.6 s of idle come before waiting for it.
        epg.findViewById(R.id.exo_prev).performClick();
        assertEquals(104, epg.currentStreamId);
        idleFor(1600);
        waitForPlaying(epg);
        // Channel up and dpad up move forward; channel down and dpad down move back. The sequence
        // is 104, 101, 102, 101, 104, wrapping at both ends.
        press(epg, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(101, epg.currentStreamId);
        press(epg, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(102, epg.currentStreamId);
        press(epg, KeyEvent.KEYCODE_DPAD_DOWN);
        press(epg, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(104, epg.currentStreamId);
        assertEquals("4 - Open Channel", text(epg, R.id.app_video_status_text));
        idleFor(1600);
        waitForPlaying(epg);
    }

    @Test
    public void comingBackPlaysTheChannelSwitchedToAndKeepsTheListOnce() {
        ContentValues lock = new ContentValues();
        lock.put("category_id", "2");
        lock.put("locked", "1");
        // Locking category 2 directly in the database keeps its channel, 103, out of the screen's
        // list.
        new ChannelDatabase(context()).getWritableDatabase().insert("category_locks", null, lock);
        ActivityController<NSTVLCPlayerEPGActivity> controller = open(NSTVLCPlayerEPGActivity.class,
                "OPENED_CAT_ID", 0, "VIDEO_NUM", 1);
        NSTVLCPlayerEPGActivity epg = controller.get();
        waitForPlaying(epg);
        epg.findViewById(R.id.exo_next).performClick();
        assertEquals(102, epg.currentStreamId);
        // Pause and resume must keep 102, the channel switched to, rather than going back to the
        // number the screen was opened with.
        controller.pause().resume();
        assertEquals(102, epg.currentStreamId);
        waitForPlaying(epg);
        controller.pause().resume();
        // The locked Sport category is left out, once: the previous of the first is the third.
        epg.findViewById(R.id.exo_prev).performClick();
        epg.findViewById(R.id.exo_prev).performClick();
        assertEquals(104, epg.currentStreamId);
        // Position 2 is 104's zero-based index in the three-channel list 101, 102, 104. A list
        // filled twice on resume would give a different index.
        assertEquals("2", prefs("currentlyPlayingVideoPosition").getString("currentlyPlayingVideoPosition", ""));
    }

    @Test
    public void typedChannelNumberPlaysThatChannelOrSaysNoneFound() {
        NSTVLCPlayerEPGActivity epg = openEpg(0, 1);
        // The digit shows at once. About 3 s with no further digit triggers the jump, so 3.1 s of
        // idle fires it.
        press(epg, KeyEvent.KEYCODE_3);
        assertEquals("3", text(epg, R.id.app_channel_jumping_text));
        idleFor(3100);
        assertEquals(103, epg.currentStreamId);
        waitForPlaying(epg);
        // Next goes on from the channel dialled.
        epg.findViewById(R.id.exo_next).performClick();
        assertEquals(104, epg.currentStreamId);
        // Number 7 is beyond the four channels, so the jump text reports that none was found.
        press(epg, KeyEvent.KEYCODE_7);
        idleFor(3100);
        assertEquals("No channel found", text(epg, R.id.app_channel_jumping_text));
    }

    @Test
    public void nowAndNextWithLogoComeFromThePanelsGuide() {
        // Number 3 is the sport channel. 400 ms of idle lets the now and next labels fill from the
        // guide.
        NSTVLCPlayerEPGActivity epg = openEpg(0, 3);
        idleFor(400);
        assertEquals("Now: Match of the Day", text(epg, R.id.tv_current_program));
        assertEquals("Next: Sports Roundup", text(epg, R.id.tv_next_program));
        int elapsed = ((ProgressBar) epg.findViewById(R.id.progressBar)).getProgress();
        // A range is used because time passes while the test runs. The bar must sit between 8 and
        // 10 for the programme the panel has running.
        assertTrue(String.valueOf(elapsed), elapsed >= 8 && elapsed <= 10);
        ImageView logo = epg.findViewById(R.id.iv_channel_logo);
        // The logo loads in the background. The wait checks both that a bitmap is set and the
        // colour of one pixel of the panel's image.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(1, 1) == 0xFF1E78C8);
    }

    @Test
    public void tracksPopupSwitchesTracksDelaysAndLoadsASubtitleFile() {
        checkTracksPopup(openEpg(0, 1));
    }

    @Test
    public void aspectRatioPlayPauseAndTheControlsOverlay() {
        NSTVLCPlayerEPGActivity epg = openEpg(0, 1);
        // Back while playing hides the controls instead of leaving, and dpad centre shows them
        // again.
        epg.onBackPressed();
        assertEquals(View.GONE, epg.findViewById(R.id.controls).getVisibility());
        press(epg, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, epg.findViewById(R.id.controls).getVisibility());
        epg.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("4:3", text(epg, R.id.app_aspect_ratio_text));
        epg.findViewById(R.id.exo_pause).performClick();
        waitFor(() -> !epg.player.mediaPlayer.isPlaying());
        press(epg, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitForPlaying(epg);
        // Play/pause toggles back to paused. The controls must still hide on their own, within 7.1
        // s, while paused.
        press(epg, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> !epg.player.mediaPlayer.isPlaying());
        idleFor(7100);
        assertEquals(View.GONE, epg.findViewById(R.id.controls).getVisibility());
    }
}
