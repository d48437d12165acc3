/*
 * Wraps a libVLC media player for an Android activity. startPlayer builds the library instance,
 * the player and its video and subtitle outputs, starts the URL, and starts a one-second timer
 * that keeps the seek bar and time text current. Player events arrive in EventHandler, which feeds
 * updateState: that method switches the loading, play and pause widgets, and on an error saves the
 * position and schedules startPlayer again after three seconds, up to maxRetries times; the timer
 * then restores the saved position once the new player plays. GestureHandler turns vertical swipes
 * into volume or brightness changes and taps into showing or hiding the controls, and
 * ViewController gives chained show, hide and text calls on views looked up by id.
 * SharedPreferences carry the seek position, aspect ratio mode, chosen tracks and delays from one
 * start to the next, and startPlayer calls releasePlayer itself before it builds a new player.
 */
package com.brivetor.tvorb.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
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

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import org.videolan.libvlc.VLCEvent;

import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.oscarsoftware.focus.R;

/**
 * Registered with the video output as its IVLCVout callback in startPlayer and removed again in
 * releasePlayer.
 */
public class VlcPlayer implements IVLCVout.Callback {

    /**
     * Assigned on each non-retry Playing event from the player's track lists, so other code can
     * read the audio and subtitle tracks of the current media. Each entry's id is what
     * selectAudioTrack and selectSubtitleTrack pass on.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;

    private final Activity activity;
    private final SurfaceHolder holder;
    private final TextView timeText;
    private View videoBox;
    private GestureDetector gestureDetector;
    public LibVLC libVlc;
    // The player states
    public MediaPlayer.EventListener eventListener = new EventHandler(this);
    public boolean enabled = true;
    /**
     * Set true when updateState schedules a restart and false when the retries run out. While
     * true, a Playing event restores the saved delays instead of picking tracks, and the timer may
     * seek to the saved position.
     */
    public boolean retrying = false;
    /**
     * When true, the next timer tick that finds the player playing seeks to the saved
     * "currentSeekTime" unless that is "0", then clears the flag, so the seek happens once.
     */
    public boolean seekOnResume = false;
    /**
     * Cleared for every scheduled restart and set by the timer after it seeks to the saved
     * position, which limits the restore to one seek per retry.
     */
    public boolean positionRestored = false;
    public boolean positionChanged = false;
    public boolean durationKnown = false;
    public IVLCVout vlcVout;
    public MediaPlayer mediaPlayer = null;
    /**
     * Restarts scheduled since the last playing or ended state. It is incremented inside the
     * delayed runnable, not when the restart is scheduled.
     */
    public int retryCount = 0;
    /**
     * Holds the "aspect_ratio" key that cycleAspectRatio writes and playMedia reads on the next
     * start.
     */
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginEditor;
    private SurfaceView videoView;
    private SurfaceHolder surfaceHolder;
    private SeekBar seekBar;
    private String mediaUrl;
    private boolean startPaused;
    private Handler hideHandler;
    private Runnable hideRunnable;
    private Handler seekHandler;
    private Runnable seekRunnable;
    private boolean controlsShown;
    private boolean fullscreenEnabled;
    private SurfaceView subtitleView;
    private Handler delayHandler;
    private Handler retryHandler;
    private Handler aspectHandler;
    private int currentIndex = 0;
    private boolean timeVisible = false;
    /**
     * Milliseconds the controls stay up after showControls when a pause or a tap shows them.
     */
    private int controlsTimeout = 7000;
    private ViewController viewController;
    // States for covering issues in media player
    private int errorState = -1;
    private int idleState = 0;
    private int loadingState = 1;
    private int playingState = 2;
    private int pausedState = 3;
    private int stoppedState = 4;
    private int endedState = 5;
    private int state = idleState;
    /**
     * Upper bound for retryCount. With 5, errors seen while retryCount is 0 to 4 schedule
     * restarts, and an error seen at 5 shows the status text and releases the player.
     */
    private int maxRetries = 5;
    // Gestures related stuff
    private float brightnessLevel = -1;
    private AudioManager audioManager;
    /**
     * volumeLevel uses -1 in the same way as brightnessLevel. maxVolume is read from the music
     * stream in startPlayer, and changeVolume divides by it.
     */
    private int maxVolume, volumeLevel = -1;
    /**
     * Width in pixels read in startPlayer. onScroll compares the gesture's start x with half of it
     * to choose between volume and brightness.
     */
    private int screenWidth;
    // Saving seek position preferences and the like
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;
    /**
     * Runs on the main looper, so the view changes happen on the UI thread. Message 2 hides the
     * controls only when controlsShown is set. Message 4, sent by onGestureEnded, hides the
     * volume, brightness and fast-forward feedback boxes.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    hideControls(false);
                    break;
                case 4:
                    viewController.findView(R.id.app_video_volume_box).hide();
                    viewController.findView(R.id.app_video_brightness_box).hide();
                    viewController.findView(R.id.app_video_fastForward_box).hide();
                    break;
            }

        }
    };

    /**
     * Added to the subtitle surface's holder in startPlayer. A size change resizes the VLC output
     * window, but only once a player exists.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

    /**
     * Stores the views. The three no-argument Handlers bind to the looper of the calling thread,
     * so the object must be built on a thread that has one, usually the UI thread. Nothing plays
     * until startPlayer is called.
     */
    public VlcPlayer(Activity activity, SurfaceView videoView, SurfaceHolder holder, TextView timeText, SeekBar seekBar, SurfaceView subtitleView) {
        this.videoView = videoView;
        this.holder = holder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleView = subtitleView;
        delayHandler = new Handler();
        retryHandler = new Handler();
        aspectHandler = new Handler();
        viewController = new ViewController(activity);
    }

    /**
     * percent is the total swipe since the gesture began, as a fraction of the view height, so the
     * new level is the cached base plus percent, not a running sum.
     */
    private void changeBrightness(float percent) {
        // Only the first call of a gesture reads the window. A window value at or below 0, which
        // includes the -1 Android uses when the app sets no brightness of its own, starts from
        // 0.5.
        if (brightnessLevel < 0) {
            brightnessLevel = activity.getWindow().getAttributes().screenBrightness;
            if (brightnessLevel <= 0.0f) {
                brightnessLevel = 0.5f;
            } else if (brightnessLevel < 0.01f) {
                brightnessLevel = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightnessLevel + ",percent:" + percent);

        viewController.findView(R.id.app_video_volume_box).hide();
        viewController.findView(R.id.app_video_brightness_box).show();

        // The result is clamped to 0.01..1 and shown as a whole percent. For example, a base of
        // 0.5 and percent 0.2 give 0.7 and "70%", and percent -0.6 gives -0.1, clamped to 0.01 and
        // shown as "1%".
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = brightnessLevel + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        viewController.findView(R.id.app_video_brightness).setText((int) (lpa.screenBrightness * 100) + "%");
        activity.getWindow().setAttributes(lpa);

    }

    /**
     * Needs libVlc and mediaPlayer from startPlayer. With libVlc null it does nothing. The local
     * Media is released once it has been handed to the player.
     */
    private void playMedia(String mediaUrl) {
        if (libVlc != null) {
            Media m = new Media(libVlc, mediaUrl);
            mediaPlayer.setMedia(m);
            m.release();

            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // The mode saved by cycleAspectRatio is used, or 3 (16:9) if none is saved. It is
            // applied before play(), and modes 1 and 2 return early while the player reports no
            // video track.
            aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectRatioMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * Works like changeBrightness on the music stream. With maxVolume 15 and a base of 6, percent
     * 0.2 gives (int) 3.0 + 6 = 9. The int cast drops the fraction toward zero, and the result is
     * clamped to 0..maxVolume.
     */
    private void changeVolume(float percent) {
        if (volumeLevel == -1) {
            volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volumeLevel < 0) {
                volumeLevel = 0;
            }
        }
        // Forces the player controls hidden, even when controlsShown is false, while the volume
        // feedback is displayed.
        hideControls(true);
        int index = (int) (percent * maxVolume) + volumeLevel;
        if (index > maxVolume) {
            index = maxVolume;
        } else if (index < 0) {
            index = 0;
        }
        // Change volume
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        // Display the volume percentage
        int volumePercent = (int) (1.0 * index / maxVolume * 100);
        String s = volumePercent + "%";
        if (volumePercent == 0) {
            s = "off";
        }
        viewController.findView(R.id.app_video_volume_icon).setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewController.findView(R.id.app_video_brightness_box).hide();
        viewController.findView(R.id.app_video_volume_box).show();
        viewController.findView(R.id.app_video_volume).setText(s).show();
    }

    /**
     * Hides sfView and shows the status box with the given text. updateState uses it when the
     * retries are exhausted.
     */
    private void showStatusText(String text) {
        viewController.findView(R.id.sfView).hide();
        viewController.findView(R.id.app_video_status).show();
        viewController.findView(R.id.app_video_status_text).setText(text);
    }

    // On a playback error the media is restarted from the last position,
    // up to maxRetries times
    private void updateState(int newState) {
        state = newState;
        if (newState == errorState) {
            // Keep the current media so it can be restarted
            final String url = mediaUrl;
            // Read when the error arrives and passed to startPlayer after the delay.
            final boolean paused = startPaused;

            if (retryCount < maxRetries) {
                retrying = true;
                positionRestored = false;
                // Posted on retryHandler, so releasePlayer can cancel a restart that has not run
                // yet. It waits 3000 ms.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        hideOverlays();
                        // The position is saved before startPlayer releases the player.
                        // seekRunnable reads it back once the new player is playing at time 0.
                        // A player that never started reports 0 or less: the saved one stays.
                        long currentSeekPosition = mediaPlayer.getTime();
                        if (currentSeekPosition > 0) {
                            seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            seekTimeEditor = seekTimePrefs.edit();
                            seekTimeEditor.putString("currentSeekTime", String.valueOf(currentSeekPosition));
                            seekTimeEditor.apply();
                        }
                        // retryCount has already been incremented here, so the first restart reads
                        // "(1/5)".
                        UrlUtils.showMessage(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        // startPlayer releases the failed player before building a new one.
                        startPlayer(url, paused);
                    }
                }, 3000);

            } else {
                // With the retries used up, the overlays and controls are hidden, the status text
                // is shown and the player is released, so no further events arrive from it.
                hideOverlays();
                showStatusText(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying = false;
            }

        } else if (newState == loadingState) {
            viewController.findView(R.id.app_video_loading).show();
        } else if (newState == playingState) {
            // Reaching playback resets the counter, so a later error gets the full number of
            // restarts again.
            retryCount = 0;
            viewController.findView(R.id.exo_play).hide();
            viewController.findView(R.id.exo_pause).show();
            // startPaused only decides whether the pause button takes focus. It does not pause
            // playback here.
            if (startPaused) {
                viewController.findView(R.id.exo_pause).requestFocus();
            }
            viewController.findView(R.id.app_video_loading).hide();
        } else if (newState == endedState) {
            retryCount = 0;
            viewController.findView(R.id.exo_play).hide();
            viewController.findView(R.id.exo_pause).show();
            viewController.findView(R.id.app_video_loading).hide();
        } else if (newState == pausedState) {
            viewController.findView(R.id.exo_play).show();
            viewController.findView(R.id.exo_pause).hide();
            if (startPaused) {
                viewController.findView(R.id.exo_play).requestFocus();
            }
            // A pause shows the controls for controlsTimeout ms, so the play button is reachable.
            showControls(controlsTimeout);
        }
    }

    /**
     * Binds the touch handling for app_video_box. gestureDetector must already exist, and
     * startPlayer creates it just before calling this. Each call replaces the previous touch
     * listener.
     */
    private void setupGestures() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent != null) {
                    // A tap is consumed here because onSingleTapUp returns true. After a scroll
                    // the detector returns false on the up event, which then reaches the branch
                    // below and ends the gesture.
                    boolean result = gestureDetector.onTouchEvent(motionEvent);
                    if (result) {
                        return true;
                    } else {
                        // The mask keeps only the action code and drops the pointer-index bits.
                        // ACTION_UP ends the gesture.
                        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                        switch (action) {
                            case MotionEvent.ACTION_UP:
                                onGestureEnded();
                                break;
                        }
                        return false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Resets both gesture bases to -1, so the next swipe reads fresh levels, and hides the
     * feedback boxes 500 ms later.
     */
    private void onGestureEnded() {
        volumeLevel = -1;
        brightnessLevel = -1;
        // Dropping any pending message 4 first restarts the 500 ms delay, so quick gestures in a
        // row keep the boxes up until the last one ends.
        messageHandler.removeMessages(4);
        messageHandler.sendEmptyMessageDelayed(4, 500L);
    }

    /**
     * Clears the loading and status boxes, the seek widgets and the controls. It is used before a
     * restart and when the retries give up.
     */
    private void hideOverlays() {
        viewController.findView(R.id.app_video_loading).hide();
        viewController.findView(R.id.app_video_status).hide();
        setSeekControlsVisible(false);
        hideControlsNow();

    }

    /**
     * Needs a live mediaPlayer. It shows and focuses the button that matches what the player
     * actually reports, not the last state passed to updateState.
     */
    private void updatePlayPauseButton() {
        if (mediaPlayer.isPlaying()) {
            viewController.findView(R.id.exo_play).hide();
            viewController.findView(R.id.exo_pause).show();
            viewController.findView(R.id.exo_pause).requestFocus();
        } else {
            viewController.findView(R.id.exo_pause).hide();
            viewController.findView(R.id.exo_play).show();
            viewController.findView(R.id.exo_play).requestFocus();

        }
    }

    // Hides the system bars for immersive playback
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        // IMMERSIVE_STICKY lets a swipe from the edge show the bars only briefly before they hide
        // again, and the LAYOUT flags keep the layout from shifting when they do.
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Shows the controls and hides them again after duration ms
    public void showControls(int duration) {
        // Pending hides are not cleared here, so the earliest one posted fires first and its
        // hideControlsNow drops the rest. For example, calls at 0 s and 5 s with 7000 ms both hide
        // at 7 s.
        viewController.findView(R.id.app_video_top_box).show();
        viewController.findView(R.id.controls).show();
        viewController.findView(R.id.ll_seekbar_time).show();
        // The seek widgets are shown only while timeVisible is false.
        if (!timeVisible) {
            setSeekControlsVisible(true);
        }
        if (!fullscreenEnabled) {
            viewController.findView(R.id.app_video_fullscreen).show();
        }
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, duration);
        // Needs mediaPlayer to exist, since the buttons follow its playing state.
        updatePlayPauseButton();
    }

    /**
     * The current mode, 0 to 5, for setAspectRatio. playMedia overwrites it from preferences and
     * cycleAspectRatio advances it.
     */
    private int aspectRatioMode = 3;

    /**
     * Maps mode to a libVLC scale and aspect ratio, using the decor view size as the screen size.
     * An unknown mode changes nothing, but the label is still shown if requested.
     */
    public void setAspectRatio(int mode, boolean showLabel) {
        final int width = activity.getWindow().getDecorView().getWidth();
        final int height = activity.getWindow().getDecorView().getHeight();
        final LinearLayout aspectLayout = activity.findViewById(R.id.ll_aspect_ratio);
        final TextView aspectText = activity.findViewById(R.id.app_aspect_ratio_text);
        switch (mode) {

            // A scale of 0 with no forced ratio lets libVLC fit the video inside the window.
            case 0:
                aspectText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;

            case 1:
                // With no video track yet, the method returns before touching the player or
                // showing the label.
                final Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack == null) {
                    return;
                }
                // These two orientations rotate the picture by 90 degrees, so the track's width
                // and height swap roles.
                boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                int videoWidth = 0;
                int videoHeight = 0;
                if (videoSwapped) {
                    videoWidth = videoTrack.height;
                    videoHeight = videoTrack.width;
                } else {
                    videoWidth = videoTrack.width;
                    videoHeight = videoTrack.height;
                }

                // A non-square sample ratio widens the stored width. For example, 720 wide with
                // SAR 16:15 becomes 720 * 16 / 15 = 768. The multiply comes first, so integer
                // division does not lose the ratio.
                if (videoTrack.sarNum != videoTrack.sarDen) {
                    // Apply the sample aspect ratio
                    videoWidth = videoWidth * videoTrack.sarNum / videoTrack.sarDen;
                }
                // compute the aspect ratio
                float aspectRatio, visibleRatio;
                // The scale matches the dimension that makes the video cover the screen. A
                // 1920x1080 screen (1.78) and 1440x1080 video (1.33) give visibleRatio >=
                // aspectRatio, so the scale is 1920/1440 = 1.33, and the 1440-pixel-high result is
                // cropped.
                visibleRatio = (float) width / height;
                aspectRatio = (float) videoWidth / videoHeight;
                float scaleFactor;
                if (visibleRatio >= aspectRatio) {
                    scaleFactor = (float) width / (float) videoWidth;
                } else {
                    scaleFactor = (float) height / (float) videoHeight;
                }

                aspectText.setText("Fill");
                mediaPlayer.setScale(scaleFactor);
                mediaPlayer.setAspectRatio(null);
                break;

            case 2:
                Media.VideoTrack videoTrack2 = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack2 == null) {
                    return;
                }
                boolean videoSwapped2 = videoTrack2.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || videoTrack2.orientation == Media.VideoTrack.Orientation.RightTop;
                aspectText.setText("Fit Screen");
                mediaPlayer.setScale(0);
                // Forces the window's own proportions on the video, stretching it to the screen.
                // With a swapped orientation the ratio is given as height:width.
                String ar = videoSwapped2 ? height + ":" + width : width + ":" + height;
                mediaPlayer.setAspectRatio(ar);
                break;

            case 3:
                // Modes 3 and 4 force a fixed display ratio and let libVLC fit it to the window.
                aspectText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;

            case 4:
                aspectText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;

            case 5:
                aspectText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // A scale of 1 draws the video at its native pixel size, centred.
                mediaPlayer.setScale(1);
                break;
        }
        // Removing pending callbacks first means that each call restarts the 3000 ms window in
        // which the label stays up.
        if (showLabel) {
            aspectLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }


    /**
     * Stores the flag only. It takes effect through updateState's focus choice, and startPlayer
     * overwrites it from its own argument.
     */
    public void setStartPaused(Boolean auto) {
        startPaused = auto;
    }

    public void setTitle(CharSequence title) {
        viewController.findView(R.id.app_video_title).setText(title);

    }

    /**
     * auto is stored as startPaused, and mediaUrl is kept for restarts. An empty URL builds the
     * player without playing anything, and the seek timer starts either way.
     */
    public void startPlayer(String mediaUrl, boolean auto) {
        // Always release the player before starting a new one
        releasePlayer();
        viewController.findView(R.id.sfView).show();
        try {
            // Finally, initialize a new player and set the surface to draw the
            // video
            this.mediaUrl = mediaUrl;
            startPaused = auto;
            // RTSP over TCP, HTTP reconnects, 2000 ms of network caching and verbose libVLC
            // logging.
            ArrayList<String> options = new ArrayList<>();

            // only for steaming
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=" + 2000);
            options.add("-vvv");

            libVlc = new LibVLC(activity, options);
            // The screen stays on while the player surface is shown.
            holder.setKeepScreenOn(true);

            // Creating media player
            mediaPlayer = new MediaPlayer(libVlc);
            // The listener is set before play() is called in playMedia, so the first Buffering and
            // Playing events are caught.
            mediaPlayer.setEventListener(eventListener);

            //Creating SubTitle Holder
            surfaceHolder = subtitleView.getHolder();
            // The subtitle surface is layered over the video as a media overlay and made
            // translucent, so the video shows through around the text.
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleView.setZOrderMediaOverlay(true);
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            surfaceHolder.addCallback(surfaceCallback);

            // Seting up video output
            vlcVout = mediaPlayer.getVLCVout();
            // The output size starts from the view's current size, which is 0 before layout. The
            // callback on the subtitle surface resizes it when that surface changes.
            vlcVout.setVideoView(videoView);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            vlcVout.setWindowSize(videoView.getWidth(), videoView.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + videoView.getHeight() + " swidth: " + videoView.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + displayMetrics.widthPixels + " swidthH: " + displayMetrics.heightPixels);

            // Both views and the callback are set before attachViews, which starts the output on
            // them.
            vlcVout.setSubtitlesView(subtitleView);
            vlcVout.addCallback(this);
            vlcVout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);

            // This audioManager is used for setting up the volume among
            // brightness
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            // Cached for changeVolume, which scales swipe fractions by it.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Gestures for volume and brightness changes
            gestureDetector = new GestureDetector(activity, new GestureHandler());
            // The detector is created first, because the touch listener set here forwards every
            // event to it.
            setupGestures();

            // Starting the play if a url is found
            if (!mediaUrl.equals("")) {
                // The seek bar maximum stays 0 until the timer works out the duration.
                playMedia(mediaUrl);
                seekBar.setMax(0);
            }
        } catch (Exception e) {
            // A failure while building leaves the player partly built, shows a toast and logs. The
            // code below still runs.
            ThrowableExtension.printStackTrace(e);
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }


        // A new handler is made for each start. releasePlayer, run at the start of the next
        // startPlayer, clears the previous one's pending ticks.
        seekHandler = new Handler();

        // Each tick only acts while the player is playing. It restores a saved position, works out
        // the duration once, handles seekOnResume, then updates the seek bar and the time text.
        seekRunnable = new Runnable() {

            @Override
            public void run() {

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    // Restore last position in case of end of connection or playback error
                    if (!positionRestored && (mediaPlayer.getTime() == 0L) && retrying) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String lastPosition = seekTimePrefs.getString("currentSeekTime", "0");
                        // Restores the position saved by the retry runnable. getTime() == 0 limits
                        // this to a fresh start, and positionRestored to once a retry.
                        mediaPlayer.setTime(Long.parseLong(lastPosition));
                        positionRestored = true;
                    }

                    if (!durationKnown) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            seekBar.setMin(0);
                        }

                        // Elapsed ms divided by the fraction played gives the total length.
                        // Dividing by 1000 turns it into the seek bar's unit, seconds. For
                        // example, 30000 ms at 0.25 gives 120 s. A zero result, or position 0,
                        // leaves durationKnown false so the next tick tries again.
                        int duration = (int) (mediaPlayer.getTime() / mediaPlayer.getPosition()) / 1000;
                        // Take the whole duration
                        if (duration != 0 && mediaPlayer.getPosition() > 0) {
                            seekBar.setMax(duration);
                            durationKnown = true;
                        }
                    }
                    // Seek to active position
                    if (seekOnResume) {
                        // The saved position is the one written by the retry runnable. "0" means
                        // nothing was saved and is skipped.
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String lastPosition = seekTimePrefs.getString("currentSeekTime", "0");
                        if (!lastPosition.equals("0")) {
                            mediaPlayer.setTime(Long.parseLong(lastPosition));
                        }
                        seekOnResume = false;
                    }
                    long currentPosition = mediaPlayer.getTime();
                    // Despite its name, remainingDuration is the estimated total length, worked
                    // out as time divided by position. 30000 ms at 0.25 gives 120000 ms, shown as
                    // "00:30 / 02:00". Minutes do not wrap at 60, so 90 minutes shows as "90:00".
                    long remainingDuration = mediaPlayer.getPosition() > 0 ? (long) (currentPosition / mediaPlayer.getPosition()) : 0;
                    // Elapsed and total time for display

                    int sminutes = (int) (currentPosition / 60000);
                    int sseconds = (int) ((currentPosition / 1000) % 60);

                    int dminutes = (int) (remainingDuration / 60000);
                    int dseconds = (int) ((remainingDuration / 1000) % 60);

                    String totalDuration = String.format("%02d:%02d / %02d:%02d", sminutes, sseconds, dminutes, dseconds);

                    // Progress is in whole seconds, the unit of the maximum set above, so 30000 ms
                    // gives 30.
                    int movingTime = (sminutes * 60) + sseconds;
                    seekBar.setProgress(movingTime);
                    timeText.setText(totalDuration);
                }
                // Reposts every second whether or not playback is running, so the display resumes
                // without being restarted, until releasePlayer removes it.
                seekHandler.postDelayed(seekRunnable, 1000);
            }
        };
        seekRunnable.run();

        // Only user drags move the player. Progress set by the timer comes with fromUser false,
        // and progress 0 is ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("NEW POS", "pos is : " + progress);
                if (progress != 0 && fromUser) {
                    // The seek bar value becomes a fraction of the length. Progress 30 of max 120
                    // seeks to position 0.25.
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

        hideHandler = new Handler();

        hideRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        hideHandler.postDelayed(hideRunnable, 3000);

    }

    /**
     * Both IVLCVout.Callback methods have no work to do. The surface size is handled by
     * surfaceCallback instead.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

    // Hides the player controls when forced or when they are shown
    public void hideControls(boolean force) {
        // Only acts when forced or when controlsShown is set. The fullscreen button is made
        // INVISIBLE rather than GONE, so it keeps its place in the layout.
        if (force || controlsShown) {
            setSeekControlsVisible(false);
            viewController.findView(R.id.app_video_top_box).hide();
            viewController.findView(R.id.controls).hide();
            viewController.findView(R.id.app_video_fullscreen).makeInvisible();
            viewController.findView(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hideControlsNow();
        }
    }

    /**
     * Hides the controls at once and clears controlsShown.
     */
    public void hideControlsNow() {
        viewController.findView(R.id.app_video_top_box).hide();
        viewController.findView(R.id.controls).hide();
        viewController.findView(R.id.ll_seekbar_time).hide();
        controlsShown = false;
        // Clears everything queued on delayHandler: the auto-hide from showControls. The delayed
        // restart posted by updateState is on retryHandler.
        delayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only stores the index for getCurrentIndex. The player is not affected.
     */
    public void setCurrentIndex(int position) {
        currentIndex = position;
    }

    /**
     * GONE removes the current time, end time and seek bar from the layout as well as hiding them.
     */
    public void setSeekControlsVisible(boolean visible) {
        viewController.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewController.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewController.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * index is handed to libVLC as a track id, such as a TrackDescription.id from audioTracks.
     */
    public void selectAudioTrack(int index) {
        mediaPlayer.setAudioTrack(index);
    }

    /**
     * Steps through modes 0 to 5 and wraps, so 5 goes to 6 and then to 0. The new mode is saved
     * for the next playMedia and applied with its label shown.
     */
    public void cycleAspectRatio() {
        aspectRatioMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }

        loginEditor.putInt("aspect_ratio", aspectRatioMode);
        loginEditor.apply();
        setAspectRatio(aspectRatioMode, true);
    }

    /**
     * Makes the subtitle surface visible, then passes index to libVLC as a subtitle track id, such
     * as one from spuTracks.
     */
    public void selectSubtitleTrack(int index) {
        subtitleView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(index);
    }

    /**
     * Setting libVlc to null at the end makes a second call do nothing. A non-null libVlc also
     * means startPlayer has already created seekHandler.
     */
    public void releasePlayer() {
        // libVlc being non-null marks a live player. The order is drop the timer and a pending
        // restart, stop, detach the views, then release the player and the library instance.
        if (libVlc != null) {
            seekHandler.removeCallbacksAndMessages(null);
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

    // Finds a view once and applies chained visibility and content changes to it
    class ViewController {
        /**
         * The view found last. It stays set between chains, so each chain must begin with
         * findView, or it acts on whatever view was found before.
         */
        private View view;
        private final Activity activity;

        public ViewController(Activity activity) {
            this.activity = activity;
        }

        public ViewController show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        /**
         * Looks the id up in the activity. An id that is not in the layout gives null, and every
         * later call in the chain then does nothing.
         */
        public ViewController findView(int id) {
            view = activity.findViewById(id);
            return this;
        }

        public ViewController setText(CharSequence text) {
            // Text is set only when the found view is a TextView, and otherwise the call is
            // silently skipped.
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewController requestFocus() {
            if (view != null) {
                view.requestFocus();
            }
            return this;
        }

        public ViewController setImageResource(int resId) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }
            return this;
        }

        public ViewController hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewController setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
            return this;
        }

        public ViewController makeInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Holds a weak reference to the player, but the handling below calls the outer instance's
     * members directly. Buffering, Playing, errors, end and time changes drive updateState, and
     * the other event types are ignored.
     */
    private class EventHandler implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayer> outerRef;

        EventHandler(VlcPlayer reference) {
            this.outerRef = new WeakReference<>(reference);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            this.handleEvent(event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcPlayer player = this.outerRef.get();
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    //Registering state
                    updateState(loadingState);
                    break;
                case MediaPlayer.Event.Playing:
                    updateState(playingState);
                    //Set the state of the video track to enabled
                    mediaPlayer.setVideoTrackEnabled(true);
                    //Register video title display when playing video begins
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // On a first start, the first audio track whose id is not -1 is selected and
                    // its id saved, and so is the first subtitle track when subtitles are on
                    // (-1 when they are off). A retried start keeps the tracks and restores the
                    // saved delays instead.
                    if (!retrying) {
                        // These locals hide the static fields of the same name, which are assigned
                        // only after the track choice below.
                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();

                        if (audioTracks != null) {
                            for (MediaPlayer.TrackDescription trackDescription : audioTracks) {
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

                        // Subtitles default to on when "subtitle_active" was never saved. When
                        // they are off, track -1 is chosen and saved.
                        boolean subtitlesOn = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE)
                                .getBoolean("subtitle_active", true);
                        if (spuTracks != null && !subtitlesOn) {
                            mediaPlayer.setSpuTrack(-1);
                            activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE).edit()
                                    .putString("currentSubtitleTrack", String.valueOf(-1)).apply();
                        } else if (spuTracks != null) {
                            for (MediaPlayer.TrackDescription trackDescription : spuTracks) {
                                if (trackDescription.id != -1) {
                                    mediaPlayer.setSpuTrack(trackDescription.id);
                                    subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(trackDescription.id));
                                    subtitleTrackEditor.apply();
                                    break;
                                }
                            }
                        }
                        // Retrieving audio and subtitle tracks
                        VlcPlayer.audioTracks = mediaPlayer.getAudioTracks();
                        VlcPlayer.spuTracks = mediaPlayer.getSpuTracks();
                    } else {
                        // Saved delays are parsed with Long.parseLong, so any value stored under
                        // these keys must be a decimal long, or an exception is thrown here. A
                        // missing key gives 0.
                        if (retrying) {
                            //Set audio delay
                            audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                            String lastAudioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                            mediaPlayer.setAudioDelay(Long.parseLong(lastAudioDelay));
                            // Set subtitle delay
                            subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                            String lastSubtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                            mediaPlayer.setSpuDelay(Long.parseLong(lastSubtitleDelay));
                        }

                    }

                    break;
                case MediaPlayer.Event.EncounteredError:
                    updateState(errorState);
                    break;
                case MediaPlayer.Event.EndReached:
                // TimeChanged is handled the same as EndReached, so both lead to endedState, which
                // hides the loading box and resets retryCount.
                case MediaPlayer.Event.TimeChanged:
                    updateState(endedState);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    // Only sets the public flag. The timer does not read it.
                    positionChanged = true;
                    Log.d("NSTVlcPlayerVod", "position changed");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    Log.e("NSTVlcPlayerVod", "seekable changed");
                    break;
            }

        }
    }

    /**
     * Turns swipes into volume or brightness changes and taps into showing or hiding the controls.
     * The first scroll of each gesture fixes its direction and screen side.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private boolean firstScroll;
        private boolean horizontalScroll;
        private boolean volumeGesture;

        public GestureHandler() {
            super();
        }

        /**
         * Does the same as hideControls except that it leaves controlsShown to hideControlsNow,
         * which clears it.
         */
        public void hideControlsIfShown(boolean force) {
            if (force || controlsShown) {
                setSeekControlsVisible(false);
                viewController.findView(R.id.app_video_top_box).hide();
                viewController.findView(R.id.controls).hide();
                viewController.findView(R.id.app_video_fullscreen).makeInvisible();
                viewController.findView(R.id.ll_seekbar_time).hide();
                hideControlsNow();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // If controlsShown is false, the tap toggles on the top box: a visible box hides the
            // top bar, controls and seek row, and a hidden one calls showControls. It returns
            // true, so the touch listener consumes the tap.
            if (controlsShown) {
                hideControlsIfShown(false);
            } else {
                AppBarLayout toolbar = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout top = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controls = activity.findViewById(R.id.controls);
                LinearLayout seekBar = activity.findViewById(R.id.ll_seekbar_time);
                if (top.getVisibility() == View.VISIBLE) {
                    top.setVisibility(View.GONE);
                    controls.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                } else {
                    showControls(controlsTimeout);
                }

            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Consuming the double tap means that it has no other effect.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks the start of a new gesture, so the next onScroll decides its direction and
            // side afresh.
            this.firstScroll = true;
            return super.onDown(e);
        }

        // Vertical swipes change the volume on the right half of the screen
        // and the brightness on the left half
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            boolean flag = false;
            float mOldX;
            float yDelta;
            if ((e1 != null) && (e2 != null)) {
                mOldX = e1.getX();
                yDelta = e1.getY() - e2.getY();
                // Decided once per gesture from the first scroll step: mostly sideways movement is
                // ignored, and a start right of the screen's middle means volume, left of it
                // brightness.
                if (this.firstScroll) {
                    //Controlling the player with vertical and horizontal movements
                    this.horizontalScroll = (Math.abs(distanceX) >= Math.abs(distanceY));
                    this.volumeGesture = (mOldX > (float) screenWidth * 0.5F);
                    this.firstScroll = false;
                }
                float percent;
                if (!this.horizontalScroll) {
                    // The fraction is measured from the down point. On a 1000-pixel-high view, a
                    // swipe 200 pixels upward gives 0.2 and a downward swipe gives a negative
                    // value.
                    percent = yDelta / (float) videoView.getHeight();
                    if (this.volumeGesture) {
                        changeVolume(percent);
                    } else {
                        changeBrightness(percent);
                    }
                }
                // SimpleOnGestureListener returns false for scrolls, so move events are not
                // consumed, and the up event that follows reaches onGestureEnded.
                flag = super.onScroll(e1, e2, distanceX, distanceY);

            }

            return flag;
        }
    }
}
