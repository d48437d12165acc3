/*
 * Robolectric tests that drive the movie, episode and recording player screens and read their
 * titles, status text and player state. Each opener prepares that screen's data, launches it with
 * intent extras and waits until it plays. Tests then step with Next, D-pad and channel keys, and
 * check that the list wraps at both ends. Between switches they idle 1600 ms and wait for playback
 * again before the next step. A shared check pauses and stops a screen right after Next, expects
 * its player released, then restarts it and expects the new item.
 */
package com.brivetor.tvorb.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;

import com.brivetor.tvorb.PanelTestSupport;
import com.brivetor.tvorb.model.VideoRepository;
import com.brivetor.tvorb.model.pojo.VideoItem;
import com.oscarsoftware.focus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VodSeriesRecordingTest extends PanelTestSupport {

    /**
     * The movie list is not set here; the tests rely on VIDEO_NUM 3 opening id 203 titled "3 -
     * Third Movie", and on ids and numbers staying in that order for 1 and 2.
     */
    private static ActivityController<NSTVLCPlayerVODActivity> openMovie(int number) {
        logIn();
        ActivityController<NSTVLCPlayerVODActivity> vod = open(NSTVLCPlayerVODActivity.class, "VIDEO_NUM", number);
        waitForPlaying(vod.get());
        return vod;
    }

    private static ActivityController<NSTVLCPlayerSeriesActivity> openEpisode(int streamId) {
        storeAccount("secret");
        prefs("allowedFormat").edit().putString("allowedFormat", "ts").apply();
        // Three episodes, 401 to 403, are the whole list Next and Previous walk through, so
        // opening 402 sits in the middle and 401 and 403 are the ends where wrapping shows.
        VideoRepository.getInstance().setVideos(new ArrayList<>(Arrays.asList(new VideoItem("401", "Pilot", "mkv"),
                new VideoItem("402", "The Second Episode", "mkv"), new VideoItem("403", "The Third Episode", "mkv"))));
        ActivityController<NSTVLCPlayerSeriesActivity> series = open(NSTVLCPlayerSeriesActivity.class, "OPENED_STREAM_ID", streamId);
        waitForPlaying(series.get());
        return series;
    }

    /** Two recordings, as the Live TV screen saves them, and the screen on the second. */
    private static ActivityController<NSTVLCPlayerRecordingActivity> openRecording() throws Exception {
        // The result of mkdirs is ignored, and Files.copy without options fails on an existing
        // name, so the folder must not already hold these two names.
        File folder = new File(Environment.getExternalStorageDirectory(), "Recordings");
        folder.mkdirs();
        for (String name : new String[]{"newsone.ts", "sportone.ts"}) {
            Files.copy(new File("stubs/panel/data/media.mkv").toPath(), new File(folder, name).toPath());
        }
        // The screen starts on the second file, sportone.ts; Next then gives newsone.ts and
        // Channel Down returns to sportone.ts, as the recording test asserts.
        ActivityController<NSTVLCPlayerRecordingActivity> recording = open(NSTVLCPlayerRecordingActivity.class,
                "VIDEO_NUM", 1, "VIDEO_TITLE", "sportone.ts", "VIDEO_PATH", new File(folder, "sportone.ts").getPath());
        waitForPlaying(recording.get());
        return recording;
    }

    /** Leaving right after Next stops the switch; coming back plays what it switched to. */
    private static void checkLeavingRightAfterNext(ActivityController<? extends Activity> controller, int id, String shown) {
        Activity screen = controller.get();
        clickControl(screen, R.id.exo_next);
        // The screen is paused and stopped straight after Next, before the 1600 ms the tests
        // otherwise wait, so the check covers a switch that is still pending when the screen goes.
        controller.pause().stop();
        idleFor(1600);
        // Reads the player the screen held before leaving; after 1600 ms idle it must be released
        // even though Next had asked for another item.
        assertTrue(mediaPlayer(screen).isReleased());
        // restart() then resume() brings the same activity instance back, so screen still points
        // to it and its text shows what Next had switched to.
        controller.restart().resume();
        waitForPlaying(screen);
        assertEquals(shown, text(screen, id));
    }

    @Test
    public void movieOfItsNumberPlaysAndNextPreviousWrap() {
        ActivityController<NSTVLCPlayerVODActivity> controller = openMovie(3);
        NSTVLCPlayerVODActivity vod = controller.get();
        // Traced: number 3 gives 203; Next wraps to 201; D-pad Down wraps back to 203; Channel
        // Down steps to 202; the closing check's Next from 202 expects "3 - Third Movie".
        assertEquals(203, vod.currentVideoId);
        assertEquals("3 - Third Movie", text(vod, R.id.app_video_status_text));
        clickControl(vod, R.id.exo_next);
        assertEquals(201, vod.currentVideoId);
        assertEquals("1 - First Movie", text(vod, R.id.app_video_status_text));
        idleFor(1600);
        waitForPlaying(vod);
        press(vod, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(203, vod.currentVideoId);
        press(vod, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(202, vod.currentVideoId);
        idleFor(1600);
        waitForPlaying(vod);
        checkLeavingRightAfterNext(controller, R.id.app_video_status_text, "3 - Third Movie");
    }

    @Test
    public void movieSeeksResumesAndItsControlsAndTracksWork() {
        ActivityController<NSTVLCPlayerVODActivity> vod = openMovie(1);
        checkSeekResumeAndControls(vod);
        checkTracksPopup(vod.get());
    }

    @Test
    public void episodePlaysWithItsTitleAndNextPreviousStep() {
        ActivityController<NSTVLCPlayerSeriesActivity> controller = openEpisode(402);
        NSTVLCPlayerSeriesActivity series = controller.get();
        // Titles read "id - name". Traced: 402, Next to 403, two D-pad Downs to 402 then 401, and
        // the closing check's Next from 401 expects 402.
        assertEquals("402 - The Second Episode", text(series, R.id.app_video_title));
        clickControl(series, R.id.exo_next);
        assertEquals("403 - The Third Episode", text(series, R.id.app_video_title));
        idleFor(1600);
        waitForPlaying(series);
        press(series, KeyEvent.KEYCODE_DPAD_DOWN);
        press(series, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("401 - Pilot", text(series, R.id.app_video_title));
        idleFor(1600);
        waitForPlaying(series);
        checkLeavingRightAfterNext(controller, R.id.app_video_title, "402 - The Second Episode");
    }

    @Test
    public void episodeSeeksResumesAndItsControlsAndTracksWork() {
        ActivityController<NSTVLCPlayerSeriesActivity> series = openEpisode(401);
        checkSeekResumeAndControls(series);
        checkTracksPopup(series.get());
    }

    @Test
    public void recordingPlaysAndNextPreviousGoThroughTheFolder() throws Exception {
        ActivityController<NSTVLCPlayerRecordingActivity> controller = openRecording();
        NSTVLCPlayerRecordingActivity recording = controller.get();
        assertEquals("sportone.ts", text(recording, R.id.app_video_title));
        clickControl(recording, R.id.exo_next);
        assertEquals("newsone.ts", text(recording, R.id.app_video_title));
        idleFor(1600);
        waitForPlaying(recording);
        press(recording, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("sportone.ts", text(recording, R.id.app_video_title));
        idleFor(1600);
        waitForPlaying(recording);
        // After Channel Down the screen is on sportone.ts, so the closing Next expects newsone.ts.
        checkLeavingRightAfterNext(controller, R.id.app_video_title, "newsone.ts");
    }

    @Test
    public void recordingSeeksResumesAndItsControlsAndTracksWork() throws Exception {
        ActivityController<NSTVLCPlayerRecordingActivity> recording = openRecording();
        checkSeekResumeAndControls(recording);
        checkTracksPopup(recording.get());
    }

    @Test
    public void emptyCatalogueEpisodesOrRecordingsShowNoChannelFound() {
        // An empty list is set before any screen opens, and each of the three screens gets only
        // VIDEO_NUM 1, with no title, path or stream id.
        VideoRepository.getInstance().setVideos(new ArrayList<>());
        for (Class<? extends android.app.Activity> screen : Arrays.asList(NSTVLCPlayerVODActivity.class,
                NSTVLCPlayerSeriesActivity.class, NSTVLCPlayerRecordingActivity.class)) {
            android.app.Activity shown = open(screen, "VIDEO_NUM", 1).get();
            assertEquals("No channel found", text(shown, R.id.app_video_status_text));
            // Screens are closed inside the loop so each class opens with no earlier screen still
            // present.
            closeScreens();
        }
    }
}
