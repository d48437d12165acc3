package com.brivetor.tvorb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.brivetor.tvorb.model.database.ChannelDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import panel.PanelServer;

/** Starts the panel stand-in for a test class, logs the app in to it and waits on the main looper. */
public abstract class PanelTestSupport {
    protected static PanelServer panel;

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
}
