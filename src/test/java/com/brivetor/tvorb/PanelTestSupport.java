package com.brivetor.tvorb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;

import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.oscarsoftware.focus.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import panel.PanelServer;

/** Starts the panel stand-in for a test class, logs the app in to it and waits on the main looper. */
public abstract class PanelTestSupport {
    protected static PanelServer panel;
    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startPanel() throws Exception {
        panel = new PanelServer(0, new File("stubs/panel/data"));
    }

    @AfterClass
    public static void stopPanel() {
        panel.stop();
    }

    /** Stores the panel's account as the dashboard's Log in does. */
    protected static void storeAccount(String password) {
        context().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", "127.0.0.1").putString("serverPort", String.valueOf(panel.getPort()))
                .putString("username", "demo").putString("password", password).apply();
    }

    /** Logs in with the panel's account and waits for the catalogue and the guide. */
    protected static void logIn() {
        storeAccount("secret");
        context().getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit().putString("allowedFormat", "ts").apply();
        context().getSharedPreferences("timeFormat", Context.MODE_PRIVATE).edit().putString("timeFormat", "HH:mm").apply();
        UrlUtils.refreshChannels(context());
        UrlUtils.refreshGuide(context());
        final ChannelDatabase database = new ChannelDatabase(context());
        waitFor(() -> database.getStreams("0", "movie").size() > 0 && database.getEpgItems("news1.uk") != null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds (at most 20 s). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The LibVLC player of a screen's player helper (its field of a type in view.player). */
    protected static MediaPlayer mediaPlayer(Activity screen) {
        Object helper = helper(screen);
        try {
            return helper == null ? null : (MediaPlayer) helper.getClass().getField("mediaPlayer").get(helper);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static Object helper(Activity screen) {
        try {
            for (Field field : screen.getClass().getDeclaredFields()) {
                if (field.getType().getName().startsWith("com.brivetor.tvorb.view.player.")) {
                    field.setAccessible(true);
                    return field.get(screen);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    protected static void waitForPlaying(Activity screen) {
        waitFor(() -> mediaPlayer(screen) != null && mediaPlayer(screen).isPlaying());
    }

    /** Lets ms of the app's clock pass on the main looper. */
    protected static void idleFor(long ms) {
        final long end = SystemClock.uptimeMillis() + ms;
        waitFor(() -> SystemClock.uptimeMillis() >= end);
    }

    /** Opens a screen with its intent's extras (key, value, ...) and waits for it to play. */
    protected static <T extends Activity> ActivityController<T> open(Class<T> screen, Object... extras) {
        Intent intent = new Intent(context(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        return controller;
    }

    /** Closes the screens a test opened, which releases their players. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        controllers.clear();
    }

    /** A key pressed and released, as a remote sends it. */
    protected static void press(Activity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The tracks popup of a playing screen: it lists the stream's audio and subtitle tracks with the
     * saved ones checked; picking one switches the player's track and saves it; the delay buttons
     * move the delays; Browse subtitle loads the .srt that the user picks in the file chooser.
     */
    protected static void checkTracksPopup(FragmentActivity screen) {
        MediaPlayer player = mediaPlayer(screen);
        waitFor(() -> prefs("currentSubtitleTrack").contains("currentSubtitleTrack"));
        PopupWindow popup = null;
        for (int clicks = 0; clicks < 2 && (popup == null || !popup.isShowing()); clicks++) {
            screen.findViewById(R.id.exo_subtitle).performClick();
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        View tracks = popup.getContentView();
        RadioGroup audio = tracks.findViewById(R.id.audio_radio_group);
        RadioGroup subtitles = tracks.findViewById(R.id.subtitle_radio_group);
        assertEquals(3, audio.getChildCount());
        assertEquals(1, audio.getCheckedRadioButtonId());
        assertEquals(2, subtitles.getChildCount());
        assertEquals(3, subtitles.getCheckedRadioButtonId());

        audio.findViewById(2).performClick();
        waitFor(() -> player.getAudioTrack() == 2);
        assertEquals("2", prefs("currentAudioTrack").getString("currentAudioTrack", ""));
        subtitles.getChildAt(0).performClick();
        waitFor(() -> player.getSpuTrack() == -1);
        assertEquals("-1", prefs("currentSubtitleTrack").getString("currentSubtitleTrack", ""));

        tracks.findViewById(R.id.audio_delay_plus).performClick();
        assertEquals("50 ms", ((TextView) tracks.findViewById(R.id.audio_delay_ms)).getText().toString());
        assertEquals(50000, player.getAudioDelay());
        tracks.findViewById(R.id.subtitle_delay_minus).performClick();
        assertEquals("-50 ms", ((TextView) tracks.findViewById(R.id.subtitle_delay_ms)).getText().toString());
        assertEquals(-50000, player.getSpuDelay());

        try {
            Files.copy(new File("stubs/panel/data/subtitle.srt").toPath(),
                    new File(Environment.getExternalStorageDirectory(), "subtitle.srt").toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tracks.findViewById(R.id.bt_browse_subtitle).performClick();
        idleFor(100);
        FileChooserDialog chooser = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileChooserDialog) {
                chooser = (FileChooserDialog) fragment;
            }
        }
        MaterialDialog list = (MaterialDialog) chooser.getDialog();
        int srt = list.getItems().indexOf("subtitle.srt");
        chooser.onSelection(list, null, srt, list.getItems().get(srt));
        waitFor(() -> player.getSpuTracks().length == 3);
    }

    /**
     * A screen that has just started a stream plays on and picks and saves its first audio track, as
     * on every fresh start. The main looper runs here without pause, as an idle device's does, so the
     * screen takes Playing at once: an m3u8 stream adds its tracks only after that.
     */
    protected static void checkPlaysAndPicksTheFirstAudioTrack(Activity screen) {
        long last = System.currentTimeMillis();
        for (long end = last + 3000; last < end; ) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        MediaPlayer player = mediaPlayer(screen);
        long time = player.getTime();
        waitFor(() -> player.getTime() > time + 1000);
        int first = player.getAudioTracks()[1].id;
        assertEquals(first, player.getAudioTrack());
        assertEquals(String.valueOf(first), prefs("currentAudioTrack").getString("currentAudioTrack", ""));
    }

    /** Clicks a player control, first showing the controls as a tap on them does when hidden. */
    protected static void clickControl(Activity screen, int id) {
        if (screen.findViewById(R.id.controls).getVisibility() != View.VISIBLE) {
            screen.findViewById(id).performClick();
        }
        screen.findViewById(id).performClick();
    }

    /**
     * The jobs of the screens that seek: fast-forward and rewind by 10 s (button and key), leaving
     * and coming back resumes where it was, the aspect ratio, pause and play (button and key).
     */
    protected static void checkSeekResumeAndControls(ActivityController<? extends Activity> controller) {
        Activity screen = controller.get();
        waitFor(() -> mediaPlayer(screen).getTime() > 0);
        clickControl(screen, R.id.exo_ffwd);
        assertEquals("+10s", text(screen, R.id.tv_seek_overlay));
        waitFor(() -> mediaPlayer(screen).getTime() >= 10000);
        // A press right after a jump jumps 10 s again, not the first 10 s once more as well.
        clickControl(screen, R.id.exo_ffwd);
        assertEquals("+10s", text(screen, R.id.tv_seek_overlay));
        waitFor(() -> mediaPlayer(screen).getTime() >= 20000);
        assertTrue(mediaPlayer(screen).getTime() < 28000);
        idleFor(3000);
        press(screen, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("-10s", text(screen, R.id.tv_seek_overlay));
        waitFor(() -> mediaPlayer(screen).getTime() < 18000);
        clickControl(screen, R.id.exo_ffwd);
        clickControl(screen, R.id.exo_ffwd);
        waitFor(() -> mediaPlayer(screen).getTime() >= 20000);

        controller.pause().stop();
        long left = Long.parseLong(prefs("currentSeekTime").getString("currentSeekTime", "0"));
        assertTrue(left >= 20000);
        controller.restart().resume();
        waitForPlaying(screen);
        waitFor(() -> mediaPlayer(screen).getTime() >= left);

        clickControl(screen, R.id.btn_aspect_ratio);
        assertEquals("4:3", text(screen, R.id.app_aspect_ratio_text));
        clickControl(screen, R.id.exo_pause);
        waitFor(() -> !mediaPlayer(screen).isPlaying());
        press(screen, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitForPlaying(screen);
    }
}
