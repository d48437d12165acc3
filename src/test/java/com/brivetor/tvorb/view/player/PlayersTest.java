/*
 * Checks the same playback rules on four player screens (Archive, EPG, Recording, VOD). Most tests
 * loop over `SCREENS` and call `closeScreens` at the end of each pass. Setup logs in to the panel
 * through the `PanelTestSupport` base and copies the panel's media file into external storage as
 * `Recordings/newsone.ts`. The Recording screen plays that copy; the failure tests rename it or
 * ask for a missing name. Shared preferences, looked up by key, carry the chosen tracks, delays,
 * seek time and aspect ratio between screens and across restarts. `libVlc` and the base class's
 * `mediaPlayer` lookup reach into each screen's player helper, so tests can check whether it still
 * holds a library and a player.
 */
package com.brivetor.tvorb.view.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import com.brivetor.tvorb.PanelTestSupport;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerArchiveActivity;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerEPGActivity;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerRecordingActivity;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerVODActivity;
import com.oscarsoftware.focus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import panel.PanelServer;

/** The rules of the four player helpers, each through a screen that uses it. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest extends PanelTestSupport {
    /**
     * The screens most tests loop over. The time text and seek bar test uses only the Recording
     * and VOD screens.
     */
    private static final Class<?>[] SCREENS = {NSTVLCPlayerArchiveActivity.class, NSTVLCPlayerEPGActivity.class,
            NSTVLCPlayerRecordingActivity.class, NSTVLCPlayerVODActivity.class};

    @Before
    public void logInAndRecord() throws Exception {
        logIn();
        File folder = new File(Environment.getExternalStorageDirectory(), "Recordings");
        // The result of `mkdirs` is ignored. `REPLACE_EXISTING` overwrites a copy left by an
        // earlier test, so each test starts with the full media file.
        folder.mkdirs();
        Files.copy(new File("stubs/panel/data/media.mkv").toPath(), new File(folder, "newsone.ts").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** The screen of Archive (VideoPlayer2), EPG (VideoPlayer3), Recording (VlcPlayer) or VOD (VlcPlayer2). */
    private static ActivityController<? extends Activity> openScreen(Class<?> screen, String recording) {
        // Each screen needs its own extras. Archive takes a stream id, title, start time and stop
        // value; EPG takes category 0 and channel number 1; Recording takes a file path; VOD takes
        // only a number.
        if (screen == NSTVLCPlayerArchiveActivity.class) {
            return open(NSTVLCPlayerArchiveActivity.class, "OPENED_STREAM_ID", 101, "VIDEO_NUM", 1,
                    "VIDEO_TITLE", "Morning Report", "STREAM_START_TIME", "2026-12-16:09-30", "STREAM_STOP_TIME", "1");
        } else if (screen == NSTVLCPlayerEPGActivity.class) {
            return open(NSTVLCPlayerEPGActivity.class, "OPENED_CAT_ID", 0, "VIDEO_NUM", 1);
        } else if (screen == NSTVLCPlayerRecordingActivity.class) {
            // Only the Recording screen uses the `recording` argument. Passing a name that does
            // not exist makes it fail the way a stopped panel makes the other screens fail.
            return open(NSTVLCPlayerRecordingActivity.class, "VIDEO_NUM", 0, "VIDEO_PATH",
                    new File(Environment.getExternalStorageDirectory(), "Recordings/" + recording).getPath());
        }
        return open(NSTVLCPlayerVODActivity.class, "VIDEO_NUM", 1);
    }

    private static Activity openPlaying(Class<?> screen) {
        Activity shown = openScreen(screen, "newsone.ts").get();
        waitForPlaying(shown);
        return shown;
    }

    /**
     * Reads the public `libVlc` field of the screen's player helper by reflection, since the
     * helper's class differs between screens. A null result is what the tests take to mean the
     * helper has released the library.
     */
    private static Object libVlc(Activity screen) throws Exception {
        Object helper = helper(screen);
        return helper.getClass().getField("libVlc").get(helper);
    }

    @Test
    public void firstPlayingPicksTheFirstAudioTrackAndNoSubtitleWhenSubtitlesAreOff() {
        // Subtitles are switched off once, before any screen opens. Each pass clears the saved
        // subtitle track, so the wait below can only be satisfied by a value written by the
        // current screen.
        prefs("auto_start").edit().putBoolean("subtitle_active", false).apply();
        for (Class<?> screen : SCREENS) {
            prefs("currentSubtitleTrack").edit().clear().apply();
            Activity shown = openPlaying(screen);
            // Waits for the key to exist rather than for a value, because the screen writes it
            // only once it has picked tracks during playback. The expected values are -1 for
            // subtitles and 1 for audio, both in the prefs and on the `MediaPlayer`.
            waitFor(() -> prefs("currentSubtitleTrack").contains("currentSubtitleTrack"));
            assertEquals(screen.getSimpleName(), "-1", prefs("currentSubtitleTrack").getString("currentSubtitleTrack", ""));
            assertEquals("1", prefs("currentAudioTrack").getString("currentAudioTrack", ""));
            assertEquals(-1, mediaPlayer(shown).getSpuTrack());
            assertEquals(1, mediaPlayer(shown).getAudioTrack());
            // The subtitle surface keeps the subtitles' alpha.
            SurfaceView subtitles = shown.findViewById(R.id.subtitles_surface);
            assertEquals(PixelFormat.TRANSLUCENT, shadowOf(subtitles).getFakeSurfaceHolder().getRequestedFormat());
            closeScreens();
        }
    }

    @Test
    public void aFailingStreamIsRetriedFiveTimesThenTheMessageShowsAndThePlayerIsReleased() throws Exception {
        // The panel stays stopped for the whole loop, so every screen's stream fails to open. The
        // port is kept so the `finally` block can start a new server on it for later tests, even
        // when an assertion throws.
        int port = panel.getPort();
        panel.stop();
        try {
            for (Class<?> screen : SCREENS) {
                // The Recording screen gets a missing file, because it plays from storage and
                // would not notice the panel is down.
                Activity shown = openScreen(screen, "missing.ts").get();
                // A volume swipe in the wait before a retry hides the controls and leaves the retry.
                idleFor(1000);
                View box = shown.findViewById(R.id.app_video_box);
                // The swipe runs on the right quarter of the width (0.75), from 90% to 40% of the
                // box height, during the second of waiting after the failure.
                swipe(box, shown.getResources().getDisplayMetrics().widthPixels * 0.75f, box.getHeight() * 0.9f, box.getHeight() * 0.4f);
                // Expects toasts ending in (1/5) through (5/5), in that order, each starting with
                // the retry text. Matching on the suffix means the middle of the message is not
                // fixed by the test.
                for (int retry = 1; retry <= 5; retry++) {
                    String message = "(" + retry + "/5)";
                    waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(message));
                    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Playback error, retrying"));
                }
                // After the fifth retry, the status text must show the `small_problem` string and
                // the helper must have dropped its library.
                waitFor(() -> text(shown, R.id.app_video_status_text).equals(context().getString(R.string.small_problem)));
                assertNull(screen.getSimpleName(), libVlc(shown));
                closeScreens();
            }
        } finally {
            panel = new PanelServer(port, new File("stubs/panel/data"));
        }
    }

    @Test
    public void aRetryThatPlaysAgainKeepsTheSavedTimeAndRestoresItAndTheDelays() throws Exception {
        int port = panel.getPort();
        // Renaming the recording away makes the Recording screen fail on reopening, matching what
        // stopping the panel does to the other three screens.
        File recording = new File(Environment.getExternalStorageDirectory(), "Recordings/newsone.ts");
        File moved = new File(recording.getPath() + ".moved");
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> controller = openScreen(screen, "newsone.ts");
            Activity shown = controller.get();
            waitForPlaying(shown);
            // The delays are saved as strings, and the retry is expected to read them back and
            // apply them: the test later compares `getAudioDelay` with 200000 and `getSpuDelay`
            // with -100000.
            prefs("currentAudioTrackDelay").edit().putString("currentAudioTrackDelay", "200000").apply();
            prefs("currentSubtitleTrackDelay").edit().putString("currentSubtitleTrackDelay", "-100000").apply();
            mediaPlayer(shown).setTime(30000);
            waitFor(() -> mediaPlayer(shown).getTime() >= 30000);
            // Leaving after a seek to at least 30 s is expected to save that position for the
            // reopened screen.
            controller.pause().stop();
            // Back on the screen the stream fails to open; it is there again for the retry 3 s later,
            // which keeps the time saved on leaving (a player that never started has none).
            panel.stop();
            recording.renameTo(moved);
            controller.restart().resume();
            // One second of idle keeps the sources missing past the first open. They are restored
            // well before the first retry, which the comment above puts 3 s later.
            idleFor(1000);
            panel = new PanelServer(port, new File("stubs/panel/data"));
            moved.renameTo(recording);
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("(1/5)"));
            waitForPlaying(shown);
            waitFor(() -> mediaPlayer(shown).getAudioDelay() == 200000 && mediaPlayer(shown).getSpuDelay() == -100000);
            // Only the delays are checked on the EPG screen; the other three must also resume at
            // the saved 30 s or later.
            if (screen != NSTVLCPlayerEPGActivity.class) {
                waitFor(() -> mediaPlayer(shown).getTime() >= 30000);
            }
            closeScreens();
            // The toast record is reset so the next screen's wait for (1/5) cannot match a toast
            // left over from this one.
            ShadowToast.reset();
        }
    }

    @Test
    public void playingToTheEndFinishesWithoutARetry() {
        for (Class<?> screen : SCREENS) {
            Activity shown = openPlaying(screen);
            MediaPlayer player = mediaPlayer(shown);
            // The media is 60 s long, so a seek to 58 s lets it reach its end within about two
            // seconds. The wait then sees a stopped player past that point.
            player.setTime(58000);
            waitFor(() -> !player.isPlaying() && player.getTime() > 58000);
            // Four seconds more outlast the retry delay. The same `MediaPlayer` object still being
            // in place, and no error toast, show that no retry replaced it.
            idleFor(4000);
            assertSame(screen.getSimpleName(), player, mediaPlayer(shown));
            assertTrue(!String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Playback error"));
            closeScreens();
        }
    }

    @Test
    public void timeTextAndSeekBarFollowPlaybackAndDraggingSeeks() {
        for (Class<?> screen : new Class<?>[]{NSTVLCPlayerRecordingActivity.class, NSTVLCPlayerVODActivity.class}) {
            Activity shown = openPlaying(screen);
            SeekBar seekBar = shown.findViewById(R.id.vlcSeekbar);
            // The seek bar counts seconds: max 60 for the 60 s media. The text reads elapsed over
            // total as mm:ss, so early on it matches 00:0x / 01:00.
            waitFor(() -> seekBar.getMax() == 60 && text(shown, R.id.txtDisplay).matches("00:0\\d / 01:00"));
            // Calling the listener with `fromUser` true is what a drag does. Progress 30 should
            // turn into a seek to 30000 ms, after which both the bar and the text catch up.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
            waitFor(() -> mediaPlayer(shown).getTime() >= 30000 && seekBar.getProgress() >= 30
                    && text(shown, R.id.txtDisplay).matches("00:3\\d / 01:00"));
            closeScreens();
        }
    }

    @Test
    public void aspectRatioCyclesTheSixModesAndTheSavedOneIsReadAtTheNextStart() {
        // Labels indexed by the mode number stored under `aspect_ratio` in `loginPrefs`.
        String[] labels = {"Best fit", "Fill", "Fit Screen", "16:9", "4:3", "Centre"};
        for (Class<?> screen : SCREENS) {
            prefs("loginPrefs").edit().putInt("aspect_ratio", 3).apply();
            Activity shown = openPlaying(screen);
            waitFor(() -> mediaPlayer(shown).getCurrentVideoTrack() != null);
            for (int step = 1; step <= 6; step++) {
                clickControl(shown, R.id.btn_aspect_ratio);
                // Starting from saved mode 3 (16:9): step 1 gives (3+1)%6 = 4 (4:3), step 3 gives
                // 0 (Best fit), and step 6 returns to 3. Each click must update both the label and
                // the saved mode.
                int mode = (3 + step) % 6;
                assertEquals(screen.getSimpleName(), labels[mode], text(shown, R.id.app_aspect_ratio_text));
                assertEquals(mode, prefs("loginPrefs").getInt("aspect_ratio", -1));
            }
            // Saving 5 (Centre) before the next start means one click there must wrap to 0 (Best
            // fit). That only happens if the saved value is read when the screen starts.
            prefs("loginPrefs").edit().putInt("aspect_ratio", 5).apply();
            closeScreens();
            Activity again = openPlaying(screen);
            clickControl(again, R.id.btn_aspect_ratio);
            assertEquals("Best fit", text(again, R.id.app_aspect_ratio_text));
            closeScreens();
        }
    }

    private static void swipe(View box, float x, float fromY, float toY) {
        // Builds one gesture with a shared down time. It sends a down at `fromY`, then five moves
        // 20 ms apart, each a fifth closer to `toY`, then an up at 120 ms. With `fromY` equal to
        // `toY` the gesture is a tap.
        long down = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            box.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5, 0));
        }
        box.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void swipesSetVolumeOnTheRightAndBrightnessOnTheLeftAndATapTogglesTheControls() {
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        for (Class<?> screen : SCREENS) {
            Activity shown = openPlaying(screen);
            View box = shown.findViewById(R.id.app_video_box);
            int width = shown.getResources().getDisplayMetrics().widthPixels;
            float height = shown.findViewById(R.id.sfView).getHeight();
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            // Starting from volume 0, an upward swipe of half the height on the right side is
            // expected to set the music volume to max/2. The label shows it as a whole percent:
            // for a max of 15, that is 7, and 7*100/15 = 46%.
            swipe(box, width * 0.75f, height * 0.9f, height * 0.4f);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            assertEquals(screen.getSimpleName(), max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(((max / 2) * 100 / max) + "%", text(shown, R.id.app_video_volume));
            // An upward swipe of 30% of the height on the left side is expected to set window
            // brightness to 0.8, shown as 80%.
            swipe(box, width * 0.25f, height * 0.9f, height * 0.6f);
            assertEquals(0.8f, shown.getWindow().getAttributes().screenBrightness, 0.01f);
            assertEquals("80%", text(shown, R.id.app_video_brightness));

            View controls = shown.findViewById(R.id.controls);
            int before = controls.getVisibility();
            // A swipe with no movement in the middle of the box acts as a tap and must flip the
            // controls' visibility, whichever way it started.
            swipe(box, width * 0.5f, height * 0.5f, height * 0.5f);
            assertTrue(controls.getVisibility() != before);
            closeScreens();
        }
    }

    @Test
    public void releaseStopsPlaybackAndFreesTheLibraryAndASecondReleaseDoesNothing() throws Exception {
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> controller = openScreen(screen, "newsone.ts");
            waitForPlaying(controller.get());
            MediaPlayer player = mediaPlayer(controller.get());
            // Pausing and stopping is enough for three screens to release their player. The EPG
            // screen is also destroyed before the check.
            controller.pause().stop();
            if (screen == NSTVLCPlayerEPGActivity.class) {
                controller.destroy();
            }
            assertNull(screen.getSimpleName(), libVlc(controller.get()));
            assertTrue(!player.isPlaying());
            assertTrue(player.isReleased());
            // No timer of the player runs on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(screen.getSimpleName(), Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
            closeScreens();
        }
    }
}
