/*
 * Plays a network stream through LibVLC on a SurfaceView, with a second surface for subtitles,
 * on-screen controls, drag gestures for volume and brightness, and a selectable aspect mode. play
 * tears down any previous player, builds a new LibVLC and MediaPlayer from a URL made of prefix,
 * index and suffix, attaches the views, and starts a once-a-second progress loop that drives the
 * seek bar and time text. PlayerEventListener turns VLC events into handleState calls, which
 * update the overlays and, on an error, schedule a delayed replay through play with the same
 * arguments, up to maxRetries times. Playback time, chosen tracks, track delays and the aspect
 * mode are kept in SharedPreferences, so a replay can seek back and restore them. play must run
 * before any method that touches mediaPlayer, and release undoes what play attached.
 */
package com.brivetor.tvorb.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.Event;
import org.videolan.libvlc.MediaPlayer.EventListener;
import org.videolan.libvlc.MediaPlayer.TrackDescription;
import org.videolan.libvlc.VLCEvent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.oscarsoftware.focus.R;

/**
 * Registers itself as the IVLCVout callback in play and removes itself in release; both surface
 * callbacks are empty.
 */
public class VlcPlayer2 implements IVLCVout.Callback {

    /**
     * The six aspect modes are numbered 0 to 5. cycleAspectRatio wraps from 6 back to 0, and the
     * stored default 3 selects 16:9.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FILL = 1;
    private static final int SURFACE_FIT_SCREEN = 2;
    private static final int SURFACE_ASPECT_RATIO_16_9 = 3;
    private static final int SURFACE_ASPECT_RATIO_4_3 = 4;
    private static final int SURFACE_ASPECT_RATIO_CENTER = 5;
    /**
     * Static, so every instance shares them. They are filled in the Playing handler on a first
     * start, after the default tracks are chosen.
     */
    public static TrackDescription[] audioTracks;
    public static TrackDescription[] subtitleTracks;
    /**
     * Also serves as the "player is live" flag: release and playMedia do their work only while it
     * is non-null.
     */
    public LibVLC libVlc;
    public IVLCVout vlcVout;
    private ViewHelper viewHelper;
    private Activity activity;
    private SurfaceHolder subtitleHolder;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private Editor seekTimeEditor;
    private Editor subtitleTrackEditor;
    private Editor audioTrackEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences autoStartPrefs;
    /**
     * The last arguments given to play, kept so an error retry can replay the same media in the
     * same paused mode.
     */
    private int mediaIndex;
    private String mediaPrefix;
    private String mediaSuffix;
    private boolean startPaused;
    private View touchArea;
    private GestureDetector gestureDetector;
    public MediaPlayer mediaPlayer = null;
    private Handler startupHandler;
    private Runnable startupRunnable;
    private Handler progressHandler;
    private Runnable progressRunnable;
    public EventListener eventListener = new PlayerEventListener(this);
    /**
     * Set and read only through setState and getState. It is separate from currentState, which
     * handleState assigns.
     */
    private int state = 0;
    private boolean controlsShown;
    private boolean timeHidden = false;
    private boolean fullscreenShown;
    /**
     * Codes passed to handleState by the event listener. Buffering maps to stateOpening, and both
     * EndReached and TimeChanged map to stateEnded.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateOpening = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateStopped = 4;
    private int stateEnded = 5;
    private int currentState = stateIdle;
    private TextView timeText;
    private SeekBar seekBar;
    private SurfaceView subtitlesView;
    /**
     * Counts replays since the last Playing or ended-branch event. Once it reaches maxRetries (5),
     * handleState gives up and releases the player.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Set in play from the display metrics. A drag that starts right of screenWidth / 2 controls
     * volume, and one that starts left of it controls brightness.
     */
    private int screenWidth;
    /**
     * restoreOnStart is set by the error path so the next start seeks back to the saved time.
     * seekRestored limits that seek to once. seekPending is set from outside to apply the saved
     * time on the next progress tick.
     */
    public boolean restoreOnStart = false;
    public boolean seekPending = false;
    public boolean seekRestored = false;
    /**
     * Milliseconds the controls stay up after showControls is called on a pause or a tap.
     */
    private int hideDelay = 7000;
    public boolean enabled = true;
    /**
     * -1 means no baseline has been taken for the current drag. scheduleOverlayHide resets both to
     * -1 when the finger lifts, so the next drag reads fresh values.
     */
    private float brightness = -1;
    private int startVolume = -1;
    public boolean positionChanged = false;
    /**
     * Once true, the progress loop stops recomputing the seek bar maximum.
     */
    public boolean maxSet = false;
    private AudioManager audioManager;
    private int maxVolume;
    SharedPreferences loginPrefs;
    Editor loginPrefsEditor;

    private Handler controlsHandler;
    private Handler retryHandler;
    private Handler aspectHandler;

    /**
     * The three Handlers are created with no explicit Looper, so they bind to the constructing
     * thread's Looper, and the object must be built on a thread that has one.
     */
    public VlcPlayer2(Activity activity, SurfaceView videoView, SurfaceHolder videoHolder, TextView timeTextView,
                      SeekBar positionBar, SurfaceView subsView) {
        this.videoView = videoView;
        this.videoHolder = videoHolder;
        this.timeText = timeTextView;
        this.seekBar = positionBar;
        this.activity = activity;
        this.subtitlesView = subsView;
        this.controlsHandler = new Handler();
        this.retryHandler = new Handler();
        this.aspectHandler = new Handler();
        viewHelper = new ViewHelper(activity);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTimeVisible(boolean flag) {
        // Shows or hides the current time, end time and seek bar together.
        viewHelper.findView(R.id.app_video_currentTime).setVisibility(flag ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_endTime).setVisibility(flag ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_seekBar).setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * percent is the vertical drag since the finger went down, as a fraction of the video height,
     * positive upward. Because it is cumulative, it is added to a baseline captured once per drag.
     * Example with maxVolume 15 and startVolume 5: percent 0.4 gives 6 + 5 = 11, shown as 73%.
     * Percent -0.5 gives (int) -7.5 = -7, then -7 + 5 = -2, which clamps to 0 and shows "off".
     */
    private void adjustVolume(float percent) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0)
                startVolume = 0;
        }
        // Controls are hidden on every drag step so they do not cover the volume box.
        hideControlsIf(true);
        int volume = (int) (maxVolume * percent) + startVolume;
        if (volume > maxVolume)
            volume = maxVolume;
        else if (volume < 0)
            volume = 0;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Truncates to a whole percent, so 11 of 15 shows 73 rather than 73.3.
        int volumePercent = (int) (volume * 1.0 / maxVolume * 100);
        String volumeText = volumePercent + "%";
        String shownText = volumePercent == 0 ? "off" : volumeText;
        viewHelper.findView(R.id.app_video_volume_icon).setImageResource(volumePercent == 0
                ? R.drawable.ic_volume_off_white_36dp
                : R.drawable.ic_volume_up_white_36dp);
        viewHelper.findView(R.id.app_video_brightness_box).hide();
        viewHelper.findView(R.id.app_video_volume_box).show();
        viewHelper.findView(R.id.app_video_volume).setText(shownText).show();
    }

    /**
     * A window brightness of zero or below (the window default is -1, which follows the system
     * setting) starts the drag from 0.5. The second check then raises any value between 0 and 0.01
     * to 0.01. Example: baseline 0.5 and percent 0.3 give 0.8, shown as 80%. Percent -0.6 gives
     * -0.1, clamped to 0.01 and shown as 1%.
     */
    private void adjustBrightness(float percent) {
        if (brightness < 0) {
            brightness = activity.getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f)
                brightness = 0.50f;
            if (brightness < 0.01f)
                brightness = 0.01f;
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        viewHelper.findView(R.id.app_video_volume_box).hide();//gone
        viewHelper.findView(R.id.app_video_brightness_box).show();//visible
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = brightness + percent;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        viewHelper.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        // The new brightness takes effect only when the modified attributes are written back to
        // the window.
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Replaces the video surface with a status text. handleState uses it when the retries are used
     * up.
     */
    public void showStatus(String status) {
        viewHelper.findView(R.id.sfView).hide();
        viewHelper.findView(R.id.app_video_status).show();
        viewHelper.findView(R.id.app_video_status_text).setText(status);
    }

    /**
     * Records the new state, then updates the overlays for it. An error either schedules a replay
     * or, after maxRetries, shows a status message and releases the player.
     */
    private void handleState(int newState) {
        currentState = newState;
        if (newState == stateError) {
            // Snapshots the media arguments so the delayed replay plays the same stream in the
            // same paused mode.
            final String prefix = mediaPrefix;
            final int index = mediaIndex;
            final String suffix = mediaSuffix;
            final boolean paused = startPaused;
            // After five failed retries, restoreOnStart is cleared so a later manual play starts
            // fresh and picks the default tracks again.
            if (retryCount >= maxRetries) {
                this.resetOverlays();
                this.showStatus(activity.getResources().getString(R.string.small_problem));
                this.release();
                this.restoreOnStart = false;
            } else {
                // With restoreOnStart set, the progress loop seeks back to the saved time, and the
                // Playing handler restores the saved delays instead of picking tracks.
                this.restoreOnStart = true;
                this.seekRestored = false;
                // Waits 3000 ms before replaying. release clears retryHandler, so a play or
                // release while a live player exists drops a pending retry.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Incremented before the toast, so the first replay reads "(1/5)".
                        retryCount++;
                        resetOverlays();
                        // Saved as a string under "currentSeekTime". The progress loop parses it
                        // back with Long.parseLong once the restarted stream plays from time 0.
                        // A player that never started reports 0 or less: the saved time stays.
                        long currentSeekTime = mediaPlayer.getTime();
                        if (currentSeekTime > 0) {
                            seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            seekTimeEditor = seekTimePrefs.edit();
                            seekTimeEditor.putString("currentSeekTime", String.valueOf(currentSeekTime));
                            seekTimeEditor.apply();
                        }
                        UrlUtils.showMessage(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        play(prefix, index, suffix, paused);
                    }
                }, 3000);
            }
        } else if (newState == stateOpening) {
            // Buffering events also land here, so the spinner shows during rebuffering as well as
            // on open.
            viewHelper.findView(R.id.app_video_loading).show();
        } else if (newState == statePlaying) {
            // A successful start clears the retry budget.
            retryCount = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            // Focus moves to the pause button only when the player was started paused, which suits
            // remote or keypad navigation.
            if (startPaused)
                viewHelper.findView(R.id.exo_pause).requestFocus();
            viewHelper.findView(R.id.app_video_loading).hide();
        } else if (newState == stateEnded) {
            retryCount = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.app_video_loading).hide();
        } else if (newState == statePaused) {
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_pause).hide();
            if (startPaused)
                viewHelper.findView(R.id.exo_play).requestFocus();
            // A pause brings the controls up for hideDelay (7000 ms).
            showControls(hideDelay);
        }
    }

    /**
     * The gesture detector sees each event first, and a consumed event (a double tap, for example)
     * stops there. Otherwise false is returned so the view's own click handling still runs. play
     * calls this each time, replacing the listener on the same view.
     */
    private void setupTouchListener() {
        touchArea = activity.findViewById(R.id.app_video_box);
        touchArea.setClickable(true);
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    }
                    // ACTION_MASK strips the pointer index bits, so a lift is matched whatever
                    // pointer it carries.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            scheduleOverlayHide();
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Removing message 4 before sending it again restarts the 500 ms timer on each lift instead of
     * stacking hides. Resetting the baselines makes the next drag start from the current volume
     * and brightness.
     */
    private void scheduleOverlayHide() {
        startVolume = -1;
        brightness = -1;
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Clears the spinner, the status text, the time row and the controls. It also cancels any
     * pending auto-hide through clearControls.
     */
    private void resetOverlays() {
        viewHelper.findView(R.id.app_video_loading).hide();
        viewHelper.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        clearControls();
    }

    /**
     * Requires a live mediaPlayer. Shows whichever of play or pause fits the current state and
     * gives it focus.
     */
    private void updatePlayPauseButton() {
        if (mediaPlayer.isPlaying()) {
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.exo_pause).requestFocus();
        } else {
            viewHelper.findView(R.id.exo_pause).hide();
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_play).requestFocus();
        }
    }

    /**
     * IMMERSIVE_STICKY keeps the status and navigation bars hidden, and a swipe from the edge
     * reveals them only briefly. LAYOUT_STABLE with LAYOUT_HIDE_NAVIGATION keeps the layout from
     * jumping when they appear.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        int systemUiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        videoView.setSystemUiVisibility(systemUiFlags);
    }

    /**
     * Shows the top bar, the controls and the seek row. The time views appear unless timeHidden is
     * set, and the fullscreen button unless fullscreenShown is set.
     */
    public void showControls(int duration) {
        viewHelper.findView(R.id.app_video_top_box).show();
        viewHelper.findView(R.id.controls).show();
        viewHelper.findView(R.id.ll_seekbar_time).show();
        if (!timeHidden) {
            setTimeVisible(true);
        }

        if (!fullscreenShown) {
            viewHelper.findView(R.id.app_video_fullscreen).show();
        }
        // Hides the controls duration ms after each call. Repeated calls each post their own
        // runnable, and clearControls drops all of them at once.
        controlsHandler.postDelayed(new Runnable() {
            public void run() {
                clearControls();
            }
        }, duration);
        // Syncs the play or pause button with the player, so mediaPlayer must already exist.
        updatePlayPauseButton();
    }

    /**
     * Reads the display size from the decor view and applies one of the six modes to mediaPlayer,
     * which must exist. With overlay set, the mode name is shown for 3 seconds.
     */
    public void setAspectRatio(int mode, boolean overlay) {
        int displayWidth = activity.getWindow().getDecorView().getWidth();
        int displayHeight = activity.getWindow().getDecorView().getHeight();
        final LinearLayout aspectRatioLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectText = activity.findViewById(R.id.app_aspect_ratio_text);
        switch (mode) {
            case SURFACE_BEST_FIT:
                aspectText.setText("Best fit");
                // A null aspect ratio returns to the source aspect, and scale 0 lets LibVLC fit
                // the video to the window.
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case SURFACE_FILL:
                Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                // With no video track, Fill and Fit Screen return early, leaving the label, the
                // scale and the overlay unchanged.
                if (vtrack == null)
                    return;
                // A track rotated by 90 degrees has its width and height swapped so the ratio
                // matches what is shown on screen.
                boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (videoSwapped) {
                    int swap = vtrack.width;
                    vtrack.width = vtrack.height;
                    vtrack.height = swap;
                }
                // Corrects the width for non-square pixels with integer arithmetic. Example: 720
                // wide with SAR 16:15 becomes 720 * 16 / 15 = 768.
                if (vtrack.sarNum != vtrack.sarDen)
                    vtrack.width = vtrack.width * vtrack.sarNum / vtrack.sarDen;

                // When the display is narrower than the video (ar < vr), the scale fits the
                // height, and otherwise the width, so the frame covers the screen and crops the
                // overflow. Example: a 1920x1080 display (1.78) with 1024x768 video (1.33) uses
                // 1920 / 1024 = 1.875, giving a 1440 px height cropped to 1080.
                float ar = displayWidth / (float) displayHeight;
                float vr = vtrack.width / (float) vtrack.height;
                float scale = 1.0f;
                if (ar < vr)
                    scale = displayHeight / (float) vtrack.height;
                else
                    scale = displayWidth / (float) vtrack.width;
                aspectText.setText("Fill");
                mediaPlayer.setScale(scale);
                mediaPlayer.setAspectRatio(null);
                break;
            case SURFACE_FIT_SCREEN: {
                Media.VideoTrack vtrack2 = mediaPlayer.getCurrentVideoTrack();
                if (vtrack2 == null)
                    return;
                boolean videoSwapped2 = vtrack2.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack2.orientation == Media.VideoTrack.Orientation.RightTop;
                if (videoSwapped2) {
                    int swap = vtrack2.width;
                    vtrack2.width = vtrack2.height;
                    vtrack2.height = swap;
                }
                aspectText.setText("Fit Screen");
                mediaPlayer.setScale(0);
                // Forces the display's own ratio, for example "1920:1080", which stretches the
                // video to the screen. For rotated video the ratio is flipped.
                mediaPlayer.setAspectRatio(!videoSwapped2 ? "" + displayWidth + ":" + displayHeight
                        : "" + displayHeight + ":" + displayWidth);
                break;
            }
            case SURFACE_ASPECT_RATIO_16_9:
                aspectText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case SURFACE_ASPECT_RATIO_4_3:
                aspectText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case SURFACE_ASPECT_RATIO_CENTER:
                aspectText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows the video at its native pixel size, centred.
                mediaPlayer.setScale(1);
                break;
        }
        if (overlay) {
            aspectRatioLayout.setVisibility(View.VISIBLE);
            // Pending hides are cleared first, so repeated cycling keeps the label up for a full 3
            // seconds after the last change.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                public void run() {
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    public void setStartPaused(Boolean paused) {
        startPaused = paused;
    }

    public void setTitle(CharSequence title) {
        viewHelper.findView(R.id.app_video_title).setText(title);
    }

    /**
     * Builds the URI as prefix + index + "." + suffix. For example, prefix "p/", index 42 and
     * suffix "ts" give "p/42.ts". The stored aspect mode (default 3) is applied without the
     * overlay before play starts.
     */
    private void playMedia(String prefix, int index, String suffix) {
        if (libVlc != null) {
            final Media media = new Media(libVlc, Uri.parse(prefix + index + "." + suffix));
            mediaPlayer.setMedia(media);
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            aspectMode = loginPrefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * Always releases the previous player first, so at most one LibVLC instance is live. The
     * options ask for RTSP over TCP, HTTP reconnection, a 2000 ms network cache and verbose
     * logging. If anything in the try block throws, a toast is shown, and the progress loop and
     * seek listener are still set up.
     */
    public void play(String prefix, int index, String suffix, boolean paused) {
        release();
        viewHelper.findView(R.id.sfView).show();
        try {

            mediaIndex = index;
            mediaSuffix = suffix;
            mediaPrefix = prefix;
            startPaused = paused;
            ArrayList<String> args = new ArrayList<>();
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");
            args.add("-vvv");
            libVlc = new LibVLC(activity, args);
            videoHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            // The subtitle surface sits above the video surface within the window, and its last
            // format (TRANSLUCENT) leaves the video visible around the text.
            subtitleHolder = subtitlesView.getHolder();
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            subtitlesView.setZOrderMediaOverlay(true);
            subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);
            subtitleHolder.addCallback(surfaceCallback);

            // Views and window size are set before addCallback and attachViews. release reverses
            // this by removing the callback and detaching before freeing the player.
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoView);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Uses the video view's current size. Later size changes arrive through
            // surfaceCallback, which is registered on the subtitle surface.
            vlcVout.setWindowSize(videoView.getWidth(), videoView.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + videoView.getHeight() + " swidth: " + videoView.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + displayMetrics.widthPixels + " swidthH: " + displayMetrics.heightPixels);
            vlcVout.setSubtitlesView(subtitlesView);

            vlcVout.addCallback(this);
            vlcVout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Recreated on each play. The touch listener installed next reads this field when
            // events arrive.
            gestureDetector = new GestureDetector(activity, new GestureListener());

            setupTouchListener();

            // An empty prefix builds the player without loading any media. The seek bar max stays
            // 0 until the progress loop can compute a duration.
            if (!prefix.equals("")) {
                playMedia(prefix, index, suffix);
                seekBar.setMax(0);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        // A new handler is made on each play. The release at the top of play cleared the previous
        // one's pending ticks, so only one loop keeps running.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // After an error retry, the saved time is applied once, while the
                        // restarted stream still reports time 0. The saved string defaults to "0".
                        if (!seekRestored && mediaPlayer.getTime() == 0) {
                            if (restoreOnStart) {
                                seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                                String currentSeekTime = seekTimePrefs.getString("currentSeekTime", "0");
                                mediaPlayer.setTime(Long.parseLong(currentSeekTime));
                                seekRestored = true;
                            }
                        }
                        if (!maxSet) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                seekBar.setMin(0);
                            }
                            // Estimates the total length in seconds. The time in ms is divided by
                            // the position fraction, and the result is cast to int before the
                            // division by 1000. For example, 30000 ms at position 0.25 gives
                            // 120000 ms, so the max is 120. A time of 0 at position 0 gives NaN,
                            // which the cast turns into 0. Only a nonzero result at a position
                            // above 0 sets the max, so the check repeats each tick until one arrives.
                            int duration = (int) (mediaPlayer.getTime() / mediaPlayer.getPosition()) / 1000;
                            if (duration != 0 && mediaPlayer.getPosition() > 0) {
                                seekBar.setMax(duration);
                                maxSet = true;
                            }
                        }
                        // An external request to jump to the saved time. A stored "0" is skipped,
                        // and the flag clears either way.
                        if (seekPending) {
                            seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            String currentSeekTime = seekTimePrefs.getString("currentSeekTime", "0");
                            if (!currentSeekTime.equals("0")) {
                                mediaPlayer.setTime(Long.parseLong(currentSeekTime));
                            }
                            seekPending = false;
                        }
                        long elapsedTime = mediaPlayer.getTime();
                        // Estimates the total length from the position fraction. Example: 90000 ms
                        // at position 0.75 gives 120000 ms and the text "01:30 / 02:00". At
                        // position 0 the total shows as 00:00.
                        long totalTime = mediaPlayer.getPosition() > 0 ? (long) (elapsedTime / mediaPlayer.getPosition()) : 0;
                        int elapsedMinutes = (int) (elapsedTime / 60000);
                        int elapsedSeconds = (int) (elapsedTime / 1000 % 60);
                        int totalMinutes = (int) (totalTime / 60000);
                        int totalSeconds = (int) (totalTime / 1000 % 60);
                        String currentTimeTotal = String.format("%02d:%02d / %02d:%02d", elapsedMinutes, elapsedSeconds, totalMinutes, totalSeconds);
                        // Progress is in whole seconds, matching the seconds-based maximum.
                        // Example: 1:30 gives 90.
                        seekBar.setProgress((elapsedMinutes * 60) + elapsedSeconds);
                        timeText.setText(currentTimeTotal);
                    }
                }
                // Reschedules itself every second until release removes it. The body does nothing
                // unless mediaPlayer exists and is playing.
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        // Runs the first tick at once on the calling thread, which also schedules the following
        // ticks.
        progressRunnable.run();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("NEW POS", "pos is : " + progress);
                if (progress != 0 && fromUser) {
                    // Maps the seek bar back to the 0..1 position LibVLC takes, so 60 of a max of
                    // 120 seeks to 0.5. Only user drags (fromUser true) move playback, and
                    // progress 0 is ignored, so the once-a-second setProgress from the progress
                    // loop never feeds back into a seek.
                    mediaPlayer.setPosition((float) progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.e("onStartTrackingTouch", "pos is : " + seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("onStopTrackingTouch", "pos is : " + seekBar);
            }
        });

        startupHandler = new Handler();
        startupRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        startupHandler.postDelayed(startupRunnable, 3000);
    }

    /**
     * Registered through vlcVout.addCallback in play. Neither surface event needs handling.
     */
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
    }

    /**
     * With always false, it hides only when controlsShown is true. The fullscreen button is set
     * INVISIBLE rather than GONE, so it keeps its layout space. clearControls then cancels pending
     * auto-hides.
     */
    public void hideControlsIf(boolean always) {
        if (!always && !controlsShown)
            return;
        setTimeVisible(false);
        viewHelper.findView(R.id.app_video_top_box).hide();
        viewHelper.findView(R.id.controls).hide();
        viewHelper.findView(R.id.app_video_fullscreen).setInvisible();
        viewHelper.findView(R.id.ll_seekbar_time).hide();
        controlsShown = false;
        clearControls();
    }

    public void clearControls() {
        viewHelper.findView(R.id.app_video_top_box).hide();
        viewHelper.findView(R.id.controls).hide();
        viewHelper.findView(R.id.ll_seekbar_time).hide();
        controlsShown = false;
        // Removes every pending runnable on controlsHandler: the auto-hides posted by
        // showControls. The delayed retry posted by handleState is on retryHandler.
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns the value from setState, not the playback state tracked by handleState.
     */
    public int getState() {
        return this.state;
    }

    /**
     * Bound to the main Looper, so it can touch views whatever thread sends to it. Message 4, sent
     * by scheduleOverlayHide, hides the volume, brightness and fast-forward boxes.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControlsIf(false);
                    break;
                case 4:
                    viewHelper.findView(R.id.app_video_volume_box).hide();
                    viewHelper.findView(R.id.app_video_brightness_box).hide();
                    viewHelper.findView(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };

    /**
     * Track ids come from the TrackDescription entries in audioTracks. mediaPlayer must exist.
     */
    public void setAudioTrack(int trackID) {
        this.mediaPlayer.setAudioTrack(trackID);
    }

    private int aspectMode = 3;

    /**
     * Advances, persists and applies the next mode with its label. Examples: 3 (16:9) becomes 4
     * (4:3), and 5 becomes 6, which wraps to 0 (Best fit). The value is saved under
     * "aspect_ratio", which playMedia reads on the next start.
     */
    public void cycleAspectRatio() {
        aspectMode = aspectMode + 1;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectMode == 6) {
            aspectMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectMode);
        loginPrefsEditor.apply();
        setAspectRatio(aspectMode, true);
    }

    /**
     * Makes the subtitle surface visible before switching tracks. An id of -1 turns subtitles off,
     * as the Playing handler does.
     */
    public void setSubtitleTrack(int trackID) {
        subtitlesView.setVisibility(View.VISIBLE);
        this.mediaPlayer.setSpuTrack(trackID);
    }

    /**
     * Guarded by libVlc, so a second call does nothing. The progress loop and a pending retry are
     * removed, and views are detached before the player and the library are released.
     * mediaPlayer itself is left non-null.
     */
    public void release() {
        if (libVlc != null) {
            progressHandler.removeCallbacksAndMessages(null);
            retryHandler.removeCallbacksAndMessages(null);
            mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();
            libVlc = null;
        }
    }

    private SurfaceView videoView;
    private SurfaceHolder videoHolder;

    /**
     * Keeps VLC's window size in step with the surface size. It acts only once play has created
     * mediaPlayer and vlcVout.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

    /**
     * A chainable wrapper: findView stores the target, and the calls after it act on that view.
     * Each call checks for null, so a missing id does nothing. One shared instance serves the
     * whole class, so each chain must start with findView.
     */
    class ViewHelper {
        private final Activity activity;
        private View view;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (view != null) {
                this.view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ViewHelper findView(int id) {
            this.view = activity.findViewById(id);
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            if (view != null && view instanceof TextView) {
                ((TextView) this.view).setText(text);
            }
            return this;
        }

        public ViewHelper requestFocus() {
            if (view != null) {
                this.view.requestFocus();
            }
            return this;
        }

        public ViewHelper setImageResource(int resId) {
            // instanceof is false for null, so no separate null check is needed.
            if (view instanceof ImageView) {
                ((ImageView) this.view).setImageResource(resId);
            }
            return this;
        }

        public ViewHelper hide() {
            if (view != null) {
                this.view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewHelper setVisibility(int visibility) {
            if (view != null) {
                this.view.setVisibility(visibility);
            }
            return this;
        }

        public ViewHelper setInvisible() {
            if (view != null) {
                this.view.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Maps VLC events onto handleState and, on Playing, chooses or restores tracks. It reads the
     * outer instance's fields directly.
     */
    private class PlayerEventListener implements EventListener {
        private WeakReference<VlcPlayer2> ownerRef;

        PlayerEventListener(VlcPlayer2 owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(Event event) {
            handleEvent(event);
        }

        public void handleEvent(Event event) {
            VlcPlayer2 owner = ownerRef.get();
            switch (event.type) {
                case Event.Buffering:
                    handleState(stateOpening);
                    break;
                case Event.Playing:
                    handleState(statePlaying);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // On a first start, picks the first audio track whose id is not -1 and saves
                    // that id as a string. Example: ids [-1, 1, 2] select 1. On a replay the saved
                    // delays are restored instead.
                    if (!restoreOnStart) {
                        TrackDescription[] audioTracksIn = mediaPlayer.getAudioTracks();
                        TrackDescription[] subsTracks = mediaPlayer.getSpuTracks();
                        if (audioTracksIn != null) {
                            for (TrackDescription trackDescription : audioTracksIn) {
                                if (trackDescription.id != -1) {
                                    mediaPlayer.setAudioTrack(trackDescription.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackEditor = audioTrackPrefs.edit();
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(trackDescription.id));
                                    audioTrackEditor.apply();
                                    break;
                                }
                            }
                        }
                        if (subsTracks != null) {
                            // The "subtitle_active" setting defaults to true. When it is true, the
                            // first real subtitle track is chosen; when false, -1 is applied and
                            // saved, turning subtitles off.
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            boolean subsActive = autoStartPrefs.getBoolean("subtitle_active", true);
                            if (subsActive) {
                                for (TrackDescription trackDescription : subsTracks) {
                                    if (trackDescription.id != -1) {
                                        mediaPlayer.setSpuTrack(trackDescription.id);
                                        subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleTrackEditor = subtitleTrackPrefs.edit();
                                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(trackDescription.id));
                                        subtitleTrackEditor.apply();
                                        break;
                                    }
                                }
                            } else {
                                mediaPlayer.setSpuTrack(-1);
                                subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitleTrackEditor = subtitleTrackPrefs.edit();
                                subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleTrackEditor.apply();
                            }
                        }
                        // Snapshots the lists after the selection for other code to read through
                        // the static fields.
                        audioTracks = mediaPlayer.getAudioTracks();
                        subtitleTracks = mediaPlayer.getSpuTracks();
                    } else {
                        // Restores the delays saved in prefs, each defaulting to "0", parsed as a
                        // long and passed to LibVLC.
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String currentAudioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(currentAudioDelay));
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String currentSpuDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(currentSpuDelay));
                    }
                    break;
                case Event.Stopped:
                    Log.d("NSTVlcPlayerVod", "stopped");
                    break;
                // Starts the retry path in handleState.
                case Event.EncounteredError:
                    handleState(stateError);
                    break;
                case Event.EndReached:
                case Event.TimeChanged:
                    // The end and each time tick run the ended branch, which resets retryCount.
                    // Retries therefore only run out when playback never advances between failures.
                    handleState(stateEnded);
                    break;
                // Only records that the position moved. The seek bar is driven by the progress
                // loop instead.
                case Event.PositionChanged:
                    positionChanged = true;
                    Log.d("NSTVlcPlayerVod", "position changed");
                    break;
                case Event.SeekableChanged:
                    Log.e("NSTVlcPlayerVod", "seekable changed");
                    break;
                case Event.Vout:
                    Log.d("NSTVlcPlayerVod", "vout changed");
                    break;
                case Event.ESDeleted:
                    Log.d("NSTVlcPlayerVod", "ESDeleted");
                    break;
                case Event.ESSelected:
                    Log.d("NSTVlcPlayerVod", "ESSelected");
                    break;
            }
        }

    }

    /**
     * A vertical drag adjusts volume on the right half of the screen and brightness on the left.
     * Whether a drag is vertical is decided on its first scroll event after the finger goes down.
     */
    public class GestureListener extends SimpleOnGestureListener {

        private boolean horizontalScroll = false;
        private boolean volumeGesture = false;
        private boolean pendingScrollStart = false;

        /**
         * Shadows the outer hideControlsIf inside this listener. controlsShown is cleared through
         * clearControls.
         */
        public void hideControlsIf(boolean always) {
            if (!always && !controlsShown)
                return;
            setTimeVisible(false);
            viewHelper.findView(R.id.app_video_top_box).hide();
            viewHelper.findView(R.id.controls).hide();
            viewHelper.findView(R.id.app_video_fullscreen).setInvisible();
            viewHelper.findView(R.id.ll_seekbar_time).hide();
            clearControls();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            pendingScrollStart = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The start event can be null, in which case the scroll is ignored.
            if (e1 == null || e2 == null)
                return false;
            float mOldX = e1.getX();
            float mOldY = e1.getY();
            float y = mOldY - e2.getY();

            if (this.pendingScrollStart) {
                // The first scroll decides the direction and side for the whole drag. Example with
                // screenWidth 1080: a start at x 700 controls volume, and a mostly sideways first
                // move (|dx| >= |dy|) disables adjustment for that drag.
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                volumeGesture = mOldX > screenWidth * 0.5f;
                pendingScrollStart = false;
            }

            if (!horizontalScroll) {
                float percent;
                // Measured from the down point, upward positive. Example: dragging up 270 px on a
                // 1080 px video gives 0.25.
                percent = y / videoView.getHeight();
                // right half of the screen controls volume, left half brightness
                if (volumeGesture) {
                    adjustVolume(percent);
                } else {
                    adjustBrightness(percent);
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (controlsShown) {
                hideControlsIf(false);
            } else {
                AppBarLayout abLayout = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout topbarLayout = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controlsLayout = activity.findViewById(R.id.controls);
                LinearLayout seekLayout = activity.findViewById(R.id.ll_seekbar_time);
                if (topbarLayout.getVisibility() == View.VISIBLE) {
                    topbarLayout.setVisibility(View.GONE);
                    controlsLayout.setVisibility(View.GONE);
                    seekLayout.setVisibility(View.GONE);
                } else {
                    showControls(hideDelay);
                }
            }
            return true;
        }
    }

}
