/*
 * Checks the catch-up player screen against the logged-in panel. It covers title and time text,
 * the seek buttons, keys and seek bar, resuming after leaving, and the shared tracks popup, aspect
 * ratio and play/pause. `openArchive` opens the screen with fixed extras and waits until playback
 * has started and the seek bar knows the 60 s length, so each test starts from the same point. The
 * player is reached directly through the screen's `vlcPlayer.mediaPlayer`.
 */
package com.brivetor.tvorb.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.SeekBar;

import com.brivetor.tvorb.PanelTestSupport;
import com.oscarsoftware.focus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest extends PanelTestSupport {

    @Before
    public void logInToPanel() {
        logIn();
    }

    /** The catch-up of channel 101's "Morning Report", one minute long (the panel's media is 60 s). */
    private static ActivityController<NSTVLCPlayerArchiveActivity> openArchive() {
        ActivityController<NSTVLCPlayerArchiveActivity> archive = open(NSTVLCPlayerArchiveActivity.class,
                "OPENED_STREAM_ID", 101, "VIDEO_NUM", 1, "VIDEO_TITLE", "Morning Report",
                "STREAM_START_TIME", "2026-12-16:09-30", "STREAM_STOP_TIME", "1");
        waitForPlaying(archive.get());
        // A max of 60 means the seek bar counts seconds of the one-minute media. Waiting for it
        // ensures the length is known before any test seeks.
        waitFor(() -> ((SeekBar) archive.get().findViewById(R.id.vlcSeekbar)).getMax() == 60);
        return archive;
    }

    @Test
    public void playsTheCatchUpWithTitleTimeTextAndSeekBar() {
        NSTVLCPlayerArchiveActivity archive = openArchive().get();
        assertEquals("1 - Morning Report", text(archive, R.id.app_video_title));
        waitFor(() -> text(archive, R.id.txtDisplay).matches("00:0\\d / 01:00"));
    }

    @Test
    public void fastForwardRewindAndTheSeekBarMovePlayback() {
        NSTVLCPlayerArchiveActivity archive = openArchive().get();
        MediaPlayer player = archive.vlcPlayer.mediaPlayer;
        // The +10s overlay shows at once, but the jump takes effect later. A second of idle
        // therefore comes before the wait on both player time and bar progress.
        archive.findViewById(R.id.exo_ffwd).performClick();
        assertEquals("+10s", text(archive, R.id.tv_seek_overlay));
        idleFor(1000);
        waitFor(() -> player.getTime() >= 10000
                && ((SeekBar) archive.findViewById(R.id.vlcSeekbar)).getProgress() >= 10);
        // A press right after a jump jumps 10 s again, not the first 10 s once more as well.
        archive.findViewById(R.id.exo_ffwd).performClick();
        assertEquals("+10s", text(archive, R.id.tv_seek_overlay));
        idleFor(1000);
        waitFor(() -> player.getTime() >= 20000);
        // The upper bound leaves room for play time between the two presses, but fails if a third
        // 10 s had been added.
        assertTrue(player.getTime() < 28000);
        // After 3 s more of play from about 20 s, a 10 s rewind from about 23 s must land below 18
        // s.
        idleFor(3000);
        press(archive, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("-10s", text(archive, R.id.tv_seek_overlay));
        idleFor(1000);
        waitFor(() -> player.getTime() < 18000);
        SeekBar seekBar = archive.findViewById(R.id.vlcSeekbar);
        // Progress 40 from a user drag seeks to 40000 ms. The wait accepts 39 s to allow for
        // timing.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40, true);
        waitFor(() -> player.getTime() >= 39000);
    }

    @Test
    public void leavingAndComingBackResumesWhereItWas() {
        ActivityController<NSTVLCPlayerArchiveActivity> archive = openArchive();
        SeekBar seekBar = archive.get().findViewById(R.id.vlcSeekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
        waitFor(() -> archive.get().vlcPlayer.mediaPlayer.getTime() >= 30000);
        archive.pause().stop();
        // Stopping saves the position as a string under `currentSeekTime`. After restart, playback
        // must reach at least that point again.
        long left = Long.parseLong(prefs("currentSeekTime").getString("currentSeekTime", "0"));
        assertTrue(left >= 30000);
        archive.restart().resume();
        waitForPlaying(archive.get());
        waitFor(() -> archive.get().vlcPlayer.mediaPlayer.getTime() >= left);
    }

    @Test
    public void tracksPopupAspectRatioAndPlayPause() {
        NSTVLCPlayerArchiveActivity archive = openArchive().get();
        checkTracksPopup(archive);
        archive.findViewById(R.id.btn_aspect_ratio).performClick();
        // One click shows 4:3 and stores mode 4 in `loginPrefs`.
        assertEquals("4:3", text(archive, R.id.app_aspect_ratio_text));
        assertEquals(4, prefs("loginPrefs").getInt("aspect_ratio", 0));
        archive.findViewById(R.id.exo_pause).performClick();
        waitFor(() -> !archive.vlcPlayer.mediaPlayer.isPlaying());
        // The play media key resumes the player that the pause button stopped.
        press(archive, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitForPlaying(archive);
    }
}
