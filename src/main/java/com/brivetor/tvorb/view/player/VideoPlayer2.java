/*
 * VideoPlayer2 drives LibVLC playback inside an activity's views. startPlayback releases any
 * earlier player, builds a new LibVLC and MediaPlayer, attaches the video and subtitle surfaces,
 * wires touch gestures and starts a once-a-second timer that restores a saved seek position, sizes
 * the seek bar from a duration in minutes and writes the time text. PlayerEventListener turns
 * player events into onPlayerState calls, which switch the play, pause and loading views; on an
 * error it saves the position and calls startPlayback again after 3 s, for at most five retries in
 * a row. SharedPreferences carry the seek time, chosen tracks, delays and aspect mode across these
 * rebuilds, while ViewWrapper hides and shows views by id and separate handlers time the control
 * hiding, retries and aspect label.
 */
package com.brivetor.tvorb.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.oscarsoftware.focus.R;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VideoPlayer2 implements IVLCVout.Callback {

    /**
     * Non-null exactly while a player exists: playFile checks it before using mediaPlayer, and
     * releasePlayer sets it back to null.
     */
    public LibVLC libVlc;
    /**
     * Static, so the track lists from the last fresh Playing event are shared by every instance;
     * audioTracks and spuTracks are refreshed there only when no resume is pending.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;
    public MediaPlayer mediaPlayer = null;
    /**
     * Built once with the field, holding this player weakly, and passed to each MediaPlayer that
     * startPlayback creates.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences seekPrefs;
    private SurfaceHolder videoHolder;
    private SurfaceView videoSurface;
    private SurfaceView subtitlesView;
    private SurfaceHolder subtitlesHolder;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    public IVLCVout vlcVout;
    private Activity activity;
    private boolean startPaused;
    private TextView timeText;
    public boolean playbackEnabled = true;
    private boolean infoVisible = false;
    /**
     * Delay in ms passed to showControls when playback pauses or a tap brings up the controls.
     */
    private int controlsTimeoutMs = 7000;
    /**
     * State codes compared in onPlayerState; playerState holds the last one passed in.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateOpening = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateStopped = 4;
    private int stateEnded = 5;
    private int playerState = stateIdle;
    /**
     * Counts retries that have actually run; reset to 0 on the playing and ended states, and
     * compared with maxRetries each time an error arrives.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Set while a retry is scheduled; it makes the timer seek to the saved time once the new
     * player reports 0 ms, and makes the Playing event restore saved delays instead of choosing
     * tracks.
     */
    public boolean resumeSeekPending = false;
    /**
     * When set, the next timer tick during playback seeks to the saved time and clears the flag,
     * regardless of retries.
     */
    public boolean restoreSeekPosition = false;
    /**
     * Limits the resume seek to one per retry; cleared when a retry is scheduled.
     */
    public boolean seekRestored = false;
    private SharedPreferences.Editor seekEditor;
    /**
     * -1 means not yet read for the current swipe; scheduleOverlayHide resets it at finger up, so
     * each swipe is measured from the brightness it started at.
     */
    private float brightnessLevel = -1;
    /**
     * Same -1 convention as brightnessLevel: the stream volume is read once at the start of each
     * swipe.
     */
    private int volumeLevel = -1;
    private boolean fullscreenHidden;
    private AudioManager audioManager;
    private int maxVolume;
    private GestureDetector gestureDetector;
    private boolean controlsVisible;
    private ViewWrapper controls;
    private View touchView;
    /**
     * Display width in pixels; a scroll starting right of its midpoint controls volume, otherwise
     * brightness.
     */
    private int screenWidth;
    public boolean positionChanged = false;
    private SharedPreferences autoStartPrefs;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;
    private String mediaPath;

    /**
     * Set once the seek bar max has been taken from durationMinutes, so the timer stops parsing
     * it.
     */
    public boolean durationApplied = false;
    /**
     * Whole minutes as text; empty or "0" leaves the duration unset.
     */
    private String durationMinutes;
    public SeekBar seekBar;
    /**
     * Duration in seconds; it is the seek bar max and the total shown in the time text, 0 until
     * applied.
     */
    private int durationSeconds = 0;

    /**
     * Index 0 to 5 for setAspectMode; the default 3 is the 16:9 mode, and nextAspectMode cycles
     * and stores it.
     */
    private int aspectMode = 3;


    /**
     * Only stores the views and creates the handlers and view helper; no player exists until
     * startPlayback. The no-argument Handler constructor binds each handler to the calling
     * thread's looper.
     */
    public VideoPlayer2(Activity activity, SurfaceView videoSurface, SurfaceHolder videoHolder,
                        TextView timeText, SeekBar seekBar, SurfaceView subtitlesView) {
        this.videoSurface = videoSurface;
        this.videoHolder = videoHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitlesView = subtitlesView;
        hideHandler = new Handler();
        retryHandler = new Handler();

        aspectHandler = new Handler();

        controls = new ViewWrapper(activity);
    }

    /**
     * Kept on three handlers so that clearing one, as hideControlsNow does with hideHandler, never
     * cancels a pending retry or the aspect label timeout.
     */
    private Handler hideHandler;
    private Handler retryHandler;
    private Handler aspectHandler;

    /**
     * percent is the fraction of the surface height swiped up, added to the brightness read at
     * swipe start. A window value of 0 or less, such as the -1 that means no override, starts from
     * 0.50. Example: start 0.50, swipe up 30% gives 0.80 and "80%"; a further 40% clamps to 1.0
     * and "100%".
     */
    private void adjustBrightness(float percent) {
        if (brightnessLevel < 0) {
            brightnessLevel = activity.getWindow().getAttributes().screenBrightness;
            if (brightnessLevel <= 0.00f)
                brightnessLevel = 0.50f;
            else if (brightnessLevel < 0.01f)
                brightnessLevel = 0.01f;
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightnessLevel + ",percent:" + percent);
        // Only one of the two gesture boxes is shown at a time; adjustVolume does the reverse.
        controls.find(R.id.app_video_volume_box).hide();
        controls.find(R.id.app_video_brightness_box).show();

        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = brightnessLevel + percent;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        // The cast truncates, so 0.015 shows as "1%" and the 0.01 floor never shows "0%".
        controls.find(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Replaces the video surface with a status message; used when retries run out.
     */
    private void showStatus(String text) {
        controls.find(R.id.sfView).hide();
        controls.find(R.id.app_video_status).show();
        controls.find(R.id.app_video_status_text).setText(text);

    }

    /**
     * Kept with mediaPath so the retry runnable can rebuild the same media URI.
     */
    private int mediaIndex;
    private String mediaExtension;

    /**
     * Does nothing without a LibVLC instance. The URI is plain concatenation, so base "base/",
     * index 42 and extension "mkv" give "base/42.mkv".
     */
    private void playFile(String servername, int fileIndex, String extention) {
        if (libVlc != null) {
            final Media media = new Media(libVlc, Uri.parse(servername + fileIndex + "." + extention));
            mediaPlayer.setMedia(media);
            // Only the local Media reference is released here, after it has been handed to the
            // player.
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // The stored aspect mode is applied before play(); modes 1 and 2 need a current video
            // track and return without changes while it is null.
            aspectMode = loginPrefs.getInt("aspect_ratio", 3);
            setAspectMode(aspectMode, false);
            mediaPlayer.play();
        }
    }


    /**
     * The flag only decides which of the play and pause buttons takes focus in onPlayerState;
     * playFile always calls play().
     */
    public void setStartPaused(Boolean p) {
        startPaused = p;
    }

    public void setTitle(CharSequence title) {
        controls.find(R.id.app_video_title).setText(title);
    }

    /**
     * Releases the old player first, so it can be called again from the retry runnable. tries is
     * the file index put into the URI. An empty uri builds the player and views without loading
     * any media.
     */
    public void startPlayback(final String uri, final int tries, final String extention, boolean startPaused, String durationMinutes) {
        releasePlayer();
        controls.find(R.id.sfView).show();
        try {
            mediaIndex = tries;
            mediaExtension = extention;
            mediaPath = uri;
            this.startPaused = startPaused;
            this.durationMinutes = durationMinutes;
            final ArrayList<String> args = new ArrayList<>();
            // VLC options: RTSP over TCP, reconnect on HTTP drops, and 2000 ms of network caching.
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");

            // A new LibVLC instance per call; the previous one was released by releasePlayer
            // above.
            libVlc = new LibVLC(activity,args);
            videoHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);



            // Subtitles rendering
            subtitlesHolder = subtitlesView.getHolder();
            // set pixel format to RGBA
            subtitlesHolder.setFormat(PixelFormat.RGBA_8888);
            // set the surface view as top layer
            subtitlesView.setZOrderMediaOverlay(true);
            // set the surface view to be transparent
            subtitlesHolder.setFormat(PixelFormat.TRANSLUCENT);
            // connect subtitlesHolder to callback for resize
            subtitlesHolder.addCallback(surfaceCallback);
            // The window size comes from the surface as it is now, which can be 0 before layout;
            // surfaceCallback updates it when the subtitle surface changes size.
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());

            Log.d("NSTVlcPlayerVod", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + dm.widthPixels + " swidthH: " + dm.heightPixels);

            vlcVout.setSubtitlesView(subtitlesView);
            // Registers this class for the IVLCVout surface callbacks; releasePlayer removes it
            // again before detaching the views.
            vlcVout.addCallback(this);
            vlcVout.attachViews();

            // Get the current screen width
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);
            // maxVolume is the top of the scale adjustVolume maps swipes onto.
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // The detector and touch listener are rebuilt on every start and replace the earlier
            // listener on app_video_box.
            gestureDetector = new GestureDetector(activity, new GestureListener());
            setupTouchListener();

            if (!uri.equals("")) {
                playFile(uri, tries, extention);
                // A max of 0 stands until the timer applies the duration.
                seekBar.setMax(0);
            }
        } catch (Exception e) {
            // Any failure above ends setup with a toast, but the timer and seek bar listener below
            // are still installed.
            ThrowableExtension.printStackTrace(e);
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        // A new handler each run; releasePlayer cleared the previous timer before this point.
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // Runs only after a retry, once per retry, and only while the new player
                        // still reports 0 ms, meaning it began from the start. The position is
                        // stored as milliseconds in a string, and "0" means nothing saved.
                        if(!seekRestored && mediaPlayer.getTime() == 0 && resumeSeekPending){
                            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            String position = seekPrefs.getString("currentSeekTime", "0");
                            if (!position.equals("0")) {
                                mediaPlayer.setTime(Long.parseLong(position));
                            }
                            seekRestored=true;
                        }

                        // Retried every tick until a usable duration arrives. Example: "90" gives
                        // 5400 s as the seek bar max and "90:00" as the total.
                        if (!durationApplied) {
                            // SeekBar.setMin exists only from API 26.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                seekBar.setMin(0);

                            }
                            if (!VideoPlayer2.this.durationMinutes.equals("") && !VideoPlayer2.this.durationMinutes.equals("0")) {
                                durationSeconds = Integer.parseInt(VideoPlayer2.this.durationMinutes) * 60;
                                if (durationSeconds != 0) {
                                    seekBar.setMax(durationSeconds);
                                }
                                durationApplied = true;
                            }
                        }

                        if (restoreSeekPosition) {
                            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            String position = seekPrefs.getString("currentSeekTime", "0");
                            if (!position.equals("0")) {
                                mediaPlayer.setTime(Long.parseLong(position));
                            }
                            restoreSeekPosition = false;
                        }

                        // Example: 3,725,000 ms gives 62 minutes and 5 seconds, shown as "62:05 /
                        // 90:00"; minutes are not folded into hours.
                        long currentTime = mediaPlayer.getTime();
                        long totalTime =durationSeconds*1000;
                        int minutes = (int) (currentTime / 60000); // Convert to minutes
                        int seconds = (int) (currentTime / 1000 % 60); // Convert to seconds
                        int totalMinutes = (int) (totalTime / 60000); // Convert to minutes
                        int totalSeconds = (int) (totalTime / 1000 % 60); // Convert to seconds
                        String timeString = String.format("%02d:%02d / %02d:%02d", minutes, seconds,totalMinutes,totalSeconds);

                        // Progress is in seconds, the same unit as the max, so 62:05 sets 3725.
                        seekBar.setProgress(minutes * 60 + seconds);
                        timeText.setText(timeString);
                    }
                }
                // This reschedules itself on every tick, including while mediaPlayer is null or
                // not playing, until releasePlayer removes it.
                timerHandler.postDelayed(timerRunnable, 1000);
            }
        };
        // The first tick runs at once on this thread; each run posts the next one second later.
        timerRunnable.run();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar is in seconds but setPosition wants a fraction, so 2700 of 5400 seeks to
                // 0.5. fromUser excludes the timer's own setProgress, and progress 0 never seeks.
                if(progress!=0 && fromUser){
                    mediaPlayer.setPosition((float) progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

            }
        };
        progressHandler.postDelayed(progressRunnable, 3000);
    }

    /**
     * Registered on the subtitle holder in startPlayback; a size change resizes the VLC output
     * window while a player exists.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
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
     * Required by IVLCVout.Callback; the surfaces need no extra handling here.
     */
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    private Handler timerHandler;
    private Runnable timerRunnable;
    private Handler progressHandler;
    private Runnable progressRunnable;

    /**
     * Called at finger up. Resetting both levels makes the next swipe re-read them; removing
     * message 4 first keeps only the newest 500 ms hide pending.
     */
    private void scheduleOverlayHide() {
        volumeLevel = -1;
        brightnessLevel = -1;
        // message 4 hides the volume, brightness and fast-forward boxes
        overlayHandler.removeMessages(4);
        overlayHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * percent is the fraction of surface height swiped, scaled to the stream's steps. Example:
     * maxVolume 15, start 6, swipe up 0.2 gives 6 + 3 = 9 and "60%". The int cast truncates toward
     * zero, so a small downward swipe of -0.05 (-0.75 steps) leaves the volume unchanged.
     */
    private void adjustVolume(float percent) {
        if (volumeLevel == -1) {
            volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volumeLevel < 0) volumeLevel = 0;
        }
        hideControls(true);
        // The result is clamped to 0..maxVolume; flag 0 sets it without the system volume panel.
        int index = (int) (percent * maxVolume) + volumeLevel;
        if (index > maxVolume)
            index = maxVolume;
        else if (index < 0)
            index = 0;

        // change volume
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // change volume progress bar
        int n = (int) (index * 1.0 / maxVolume * 100);
        String s = n + "%";
        // Zero shows "off" and the muted icon instead of "0%".
        if (n == 0) {
            s = "off";
        }
        controls.find(R.id.app_video_volume_icon).setImage(n == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        controls.find(R.id.app_video_brightness_box).hide();
        controls.find(R.id.app_video_volume_box).show();
        controls.find(R.id.app_video_volume).setText(s).show();

    }

    /**
     * Records the state and updates the views. On error the request values are copied first so the
     * delayed retry rebuilds the same media; durationMinutes is read from the field when the retry
     * runs.
     */
    private void onPlayerState(int state) {
        playerState = state;
        if (playerState == stateError) {
            String pathTemp = mediaPath;
            int indexTemp = mediaIndex;
            String extentionTemp = mediaExtension;
            boolean startPausedTemp = startPaused;
            // Out of retries: the player is released and a status message takes the place of the
            // video, and resumeSeekPending is cleared so a later start begins fresh.
            if (retryCount >= maxRetries) {
                hideLoading();
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                resumeSeekPending = false;

            } else {
                resumeSeekPending = true;
                seekRestored = false;
                // This has its own handler, so a hideControlsNow call in the next 3 s, from
                // showControls, hideControls or hideLoading, leaves this pending retry alone.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        hideLoading();
                        // A player that never started reports 0 or less: the saved position stays.
                        long position = mediaPlayer.getTime();
                        if (position > 0) {
                            // Use getSharedPreferences to get a SharedPreferences instance
                            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);

                            // Get a SharedPreferences editor instance
                            seekEditor = seekPrefs.edit();

                            // Store the string data in SharedPreferences
                            seekEditor.putString("currentSeekTime", String.valueOf(position));
                            seekEditor.apply();
                        }
                        // The count shown is the one just incremented, for example "(2/5)".
                        UrlUtils.showMessage(activity, activity.getResources().getString(R.string.play_back_error) + "(" + retryCount + "/" + maxRetries + ")");
                        // startPlayback releases the failed player before building the next one.
                        startPlayback(pathTemp, indexTemp, extentionTemp, startPausedTemp, durationMinutes);
                    }
                }, 3000);
            }


        } else if (playerState == stateOpening) {
            // Buffering events map to this state and show the loading indicator.
            controls.find(R.id.app_video_loading).show();

        } else if (playerState == statePlaying) {
            // Reaching playback ends the error run, so a later error again gets the full five
            // retries.
            retryCount = 0;

            controls.find(R.id.exo_play).hide();
            controls.find(R.id.exo_pause).show();
            // startPaused decides whether the pause button also takes focus.
            if (startPaused) {
                controls.find(R.id.exo_pause).requestFocus();
            }

            controls.find(R.id.app_video_loading).hide();
        } else if (playerState == stateEnded) {
            retryCount = 0;
            controls.find(R.id.exo_play).hide();
            controls.find(R.id.exo_pause).show();

            controls.find(R.id.app_video_loading).hide();
        } else if (playerState == statePaused) {
            controls.find(R.id.exo_play).show();
            controls.find(R.id.exo_pause).hide();
            if (startPaused) {
                controls.find(R.id.exo_play).requestFocus();
            }
            // Pausing brings up the controls, which hide again after controlsTimeoutMs.
            showControls(controlsTimeoutMs);
        }
    }

    /**
     * The gesture detector sees each event first and ends handling when it consumes one. ACTION_UP
     * still reaches scheduleOverlayHide after a swipe, because onScroll and onDown return the
     * superclass's false.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        touchView = activity.findViewById(R.id.app_video_box);
        touchView.setClickable(true);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    if (gestureDetector.onTouchEvent(event))
                        return true;
                    int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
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
     * Clears the loading and status views and hides the controls, which also drops any queued
     * auto-hide.
     */
    private void hideLoading() {
        controls.find(R.id.app_video_loading).hide();
        controls.find(R.id.app_video_status).hide();
        showTimeViews(false);
        hideControlsNow();
    }

    /**
     * Needs a live mediaPlayer; it shows and focuses the button that matches isPlaying().
     */
    private void updatePlayPauseButtons() {
        if (mediaPlayer.isPlaying()) {
            controls.find(R.id.exo_play).hide();
            controls.find(R.id.exo_pause).show();
            controls.find(R.id.exo_pause).requestFocus();
        } else {
            controls.find(R.id.exo_pause).hide();
            controls.find(R.id.exo_play).show();
            controls.find(R.id.exo_play).requestFocus();
        }


    }

    /**
     * Immersive sticky mode hides the status and navigation bars; a swipe from an edge shows them
     * briefly without leaving the mode.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        videoSurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows the top box, control row and seek row, then queues a hide after t ms. The time views
     * appear only while infoVisible is false, and the fullscreen button only while
     * fullscreenHidden is false.
     */
    public void showControls(int t) {
        Log.e("jdfhdghfjhfjk", "hvjkhkfjdgjfdvgl");
        controls.find(R.id.app_video_top_box).show();
        controls.find(R.id.controls).show();
        controls.find(R.id.ll_seekbar_time).show();
        if (!infoVisible) {
            showTimeViews(true);
        }
        if (!fullscreenHidden) {
            controls.find(R.id.app_video_fullscreen).show();
        }
        // Each call queues another auto-hide, t ms later.
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, t);
        // Needs mediaPlayer to exist, since it asks the player whether it is playing.
        updatePlayPauseButtons();
    }

    /**
     * Modes: 0 best fit, 1 fill, 2 stretch to screen ratio, 3 16:9, 4 4:3, 5 centre at native
     * size. In LibVLC scale 0 fits the video to the window and a null aspect ratio uses the
     * video's own. Values outside 0 to 5 change nothing but the label timing.
     */
    public void setAspectMode(int ratio, boolean visible) {

        // Decor view size in pixels; it is 0 before the window is laid out.
        int textScreenWidth = activity.getWindow().getDecorView().getWidth();
        int textScreenHeight = activity.getWindow().getDecorView().getHeight();
        LinearLayout linearLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectRatioText = activity.findViewById(R.id.app_aspect_ratio_text);
        float scale;
        switch (ratio) {
            case 0:
                aspectRatioText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;

            case 1:
                // Fill scales the video until it covers the whole window, cropping the overflowing
                // side. Example: 1920x1080 screen (1.78) and a 1440x1080 video (1.33): the screen
                // is wider, so scale = 1920 / 1440 = 1.33 and the height becomes 1440.
                final Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack != null) {
                    // these orientations swap the video's width and height
                    final boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    // Rotated tracks swap width and height so the comparison uses the picture as
                    // it is shown.
                    int videoWidth = videoSwapped ? videoTrack.height : videoTrack.width;
                    int videoHeight = videoSwapped ? videoTrack.width : videoTrack.height;
                    // A non-square sample aspect ratio widens or narrows the width in integer
                    // math: 720 with 16:15 becomes 768.
                    if (videoTrack.sarNum != videoTrack.sarDen)
                        videoWidth = videoWidth * videoTrack.sarNum / videoTrack.sarDen;
                    if ((float) textScreenWidth / (float) textScreenHeight >=
                            (float) videoWidth / (float) videoHeight) {
                        scale = (float) textScreenWidth / (float) videoWidth;
                    } else {
                        scale = (float) textScreenHeight / (float) videoHeight;
                    }

                    aspectRatioText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    return;
                }
                break;

            case 2:
                // Stretches the video to the window's ratio, for example "1920:1080", flipped for
                // tracks rotated by 90 degrees.
                final Media.VideoTrack videoTrack2 = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack2 != null) {
                    final boolean videoSwapped2 = videoTrack2.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || videoTrack2.orientation == Media.VideoTrack.Orientation.RightTop;
                    aspectRatioText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(!videoSwapped2 ? "" + textScreenWidth + ":" + textScreenHeight : "" + textScreenHeight + ":" + textScreenWidth);
                } else {
                    return;
                }
                break;

            case 3:
                aspectRatioText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:

                aspectRatioText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:

                // Scale 1 shows the video at its native pixel size.
                aspectRatioText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;


        }

        // Shows the label, and removing earlier callbacks keeps it up for 3 s after the latest
        // change. Modes 1 and 2 return before this while no video track exists, so no label
        // appears.
        if (visible) {
            linearLayout.setVisibility(LinearLayout.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);

            aspectHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    linearLayout.setVisibility(LinearLayout.GONE);
                }
            }, 3000);

        }

    }

    /**
     * Unless forced, it acts only while controlsVisible is true. The fullscreen button is made
     * invisible, keeping its layout space, while the other rows are removed from layout.
     */
    public void hideControls(boolean force) {

        if (force || controlsVisible) {
            controlsVisible = false;
            controls.find(R.id.app_video_top_box).hide();
            controls.find(R.id.controls).hide();
            controls.find(R.id.app_video_fullscreen).makeInvisible();
            controls.find(R.id.ll_seekbar_time).hide();

            showTimeViews(false);
            hideControlsNow();
        }
    }

    /**
     * Every callback on hideHandler is removed; the retry is on retryHandler.
     */
    public void hideControlsNow() {
        controls.find(R.id.app_video_top_box).hide();
        controls.find(R.id.controls).hide();

        controls.find(R.id.ll_seekbar_time).hide();
        controlsVisible = false;
        hideHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Selects by VLC track id, as found in audioTracks; nothing is written to preferences here.
     */
    public void setAudioTrack(int trackid) {
        mediaPlayer.setAudioTrack(trackid);
    }

    /**
     * GONE rather than INVISIBLE, so the three views also give up their space.
     */
    public void showTimeViews(boolean b) {
        controls.find(R.id.app_video_currentTime).setVisibility(b ? View.VISIBLE : View.GONE);
        controls.find(R.id.app_video_endTime).setVisibility(b ? View.VISIBLE : View.GONE);
        controls.find(R.id.app_video_seekBar).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Cycles 0 to 5 and wraps, so 5 goes to 0. The new mode is saved before it is applied, and the
     * label is shown.
     */
    public void nextAspectMode() {
        aspectMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectMode == 6) {
            aspectMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectMode);
        loginPrefsEditor.apply();
        setAspectMode(aspectMode, true);
    }


    /**
     * The subtitle surface is made visible before the track is picked; in VLC the id -1 turns
     * subtitles off.
     */
    public void setSubtitleTrack(int trackid) {
        subtitlesView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(trackid);
    }

    /**
     * libVlc doubles as the "player exists" flag, and setting it to null makes repeat calls
     * no-ops. The timer and a pending retry are removed, and views are detached before the player
     * and the library are released.
     */
    public void releasePlayer() {
        if (libVlc != null) {
            timerHandler.removeCallbacksAndMessages(null);
            retryHandler.removeCallbacksAndMessages(null);
            mediaPlayer.stop();
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();

            libVlc = null;
        }
    }

    /**
     * Bound to the main looper whatever thread builds the object. Message 2 hides the controls if
     * they are visible, and message 4 hides the volume, brightness and fast-forward boxes.
     */
    private Handler overlayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // hideControls(false) does nothing unless controlsVisible is set.
                case 2:
                    hideControls(false);
                    break;

                case 4:
                    controls.find(R.id.app_video_volume_box).hide();
                    controls.find(R.id.app_video_brightness_box).hide();
                    controls.find(R.id.app_video_fastForward_box).hide();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * A fluent helper with one cursor: find stores the looked-up view and every later call acts on
     * it, so each chain starts with find. A missing view makes the calls no-ops, and setText and
     * setImage act only on the matching view types.
     */
    class ViewWrapper {
        private final Activity activity;
        private View view;

        public ViewWrapper(Activity activity) {
            this.activity = activity;
        }

        public ViewWrapper show() {
            if (view != null) view.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Replaces the cursor on every call, so a chain from one find must finish before another
         * begins.
         */
        public ViewWrapper find(int id) {
            view = activity.findViewById(id);
            return this;
        }

        public ViewWrapper setText(CharSequence text) {
            if (view != null && view instanceof TextView)
                ((TextView) view).setText(text);
            return this;
        }

        public ViewWrapper requestFocus() {
            if (view != null)
                view.requestFocus();
            return this;
        }

        public ViewWrapper setImage(int id) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(id);
            }
            return this;
        }

        public ViewWrapper hide() {
            if (view != null)
                view.setVisibility(View.GONE);
            return this;
        }

        public ViewWrapper setVisibility(int visible) {
            if (view != null)
                view.setVisibility(visible);
            return this;
        }

        public ViewWrapper makeInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Vertical swipes change volume on the right half of the screen and brightness on the left;
     * horizontal swipes change nothing. A single tap toggles the controls, and a double tap is
     * consumed with no action.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private boolean isDown;
        private boolean isHorizontalScroll;
        private boolean isRightSide;

        /**
         * Same steps as hideControls, but it does not reset controlsVisible itself;
         * hideControlsNow does.
         */
        public void hideControlsFromGesture(boolean force) {

            if (force || controlsVisible) {
                showTimeViews(false);
                controls.find(R.id.app_video_top_box).hide();
                controls.find(R.id.controls).hide();
                controls.find(R.id.app_video_fullscreen).makeInvisible();
                controls.find(R.id.ll_seekbar_time).hide();
                hideControlsNow();
            }

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        /**
         * Marks a new gesture so the next onScroll fixes its direction and side.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            isDown = true;
            return super.onDown(e);
        }

        /**
         * slideDY is the start Y minus the current Y, positive when the finger moves up, and it is
         * measured from the start of the gesture. Since it is added to levels captured at the
         * start, repeated calls do not compound. Example: a 1000 px surface and a finger 250 px
         * above its start give 0.25.
         */
        @Override
        public boolean onScroll(MotionEvent oldEvent, MotionEvent newEvent, float distanceX, float distanceY) {

            if (oldEvent == null || newEvent == null) return false;
            float oldX = oldEvent.getX();
            float oldY = oldEvent.getY();
            float newY = newEvent.getY();
            float slideDY = oldY - newY;

            // Direction and side are decided once per gesture from the first scroll step; ties
            // count as horizontal.
            if (isDown) {
                isHorizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                isRightSide = oldX > screenWidth * 0.5f;
                isDown = false;
            }

            if (!isHorizontalScroll) {

                float percent = slideDY / videoSurface.getHeight();
                if (isRightSide) adjustVolume(percent);
                else adjustBrightness(percent);

            }

            return super.onScroll(oldEvent, newEvent, distanceX, distanceY);
        }

        /**
         * Returns true, so the touch listener skips its ACTION_UP handling for a tap.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // single tap toggles the controls
            if (controlsVisible) {
                hideControlsFromGesture(false);
            } else {
                AppBarLayout appBarLayout = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout topBox = activity.findViewById(R.id.app_video_top_box);
                // These locals shadow the outer controls and seekBar fields inside this branch.
                LinearLayout controls = activity.findViewById(R.id.controls);
                LinearLayout seekBar = activity.findViewById(R.id.ll_seekbar_time);
                // A visible top box is taken to mean the controls are up: the three rows are
                // hidden directly, and any queued auto-hide stays pending. Otherwise the controls
                // are shown with the usual timeout.
                if (topBox.getVisibility() == View.VISIBLE) {
                    topBox.setVisibility(View.GONE);
                    controls.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                } else {

                    showControls(controlsTimeoutMs);
                }

            }
            return true;
        }
    }

    /**
     * Holds its owner weakly and maps VLC events to onPlayerState; PositionChanged only sets
     * positionChanged.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VideoPlayer2> mOwner;

        PlayerEventListener(VideoPlayer2 owner) {
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            VideoPlayer2 player = mOwner.get();

            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    onPlayerState(stateOpening);
                    break;

                // On a fresh start this picks the first audio track and, unless the auto_start
                // setting is off, the first subtitle track, skipping id -1, the entry VLC uses for
                // "disable". Each choice is saved as a string. After a retry the tracks are left
                // as they are and the saved delays are restored.
                case MediaPlayer.Event.Playing:
                    onPlayerState(statePlaying);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);

                    // Every Playing event with no resume pending runs this selection again.
                    if (!resumeSeekPending) {
                        MediaPlayer.TrackDescription[] audioTrackList = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTrackList = mediaPlayer.getSpuTracks();

                        if (audioTrackList != null) {
                            for (MediaPlayer.TrackDescription audioTrack : audioTrackList) {
                                if (audioTrack.id != -1) {
                                    mediaPlayer.setAudioTrack(audioTrack.id);
                                    // Use getSharedPreferences to get a SharedPreferences instance
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);

                                    // Get a SharedPreferences editor instance
                                    audioTrackEditor = audioTrackPrefs.edit();

                                    // Store the string data in SharedPreferences
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(audioTrack.id));
                                    audioTrackEditor.apply();
                                    break; // Stop iterating once a track is found
                                }
                            }
                        }

                        if (spuTrackList != null) {
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            // The setting defaults to on; when off, subtitles are disabled and -1
                            // is saved as the current track.
                            if (autoStartPrefs.getBoolean("subtitle_active", true)) {
                                for (MediaPlayer.TrackDescription spuTrack : spuTrackList) {
                                    if (spuTrack.id != -1) {
                                        mediaPlayer.setSpuTrack(spuTrack.id);
                                        // Use getSharedPreferences to get a SharedPreferences instance
                                        subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);

                                        // Get a SharedPreferences editor instance
                                        subtitleTrackEditor = subtitleTrackPrefs.edit();

                                        // Store the string data in SharedPreferences
                                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(spuTrack.id));
                                        subtitleTrackEditor.apply();
                                        break; // Stop iterating once a track is found
                                    }
                                }
                            } else {
                                mediaPlayer.setSpuTrack(-1);
                                // Use getSharedPreferences to get a SharedPreferences instance
                                subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);

                                // Get a SharedPreferences editor instance
                                subtitleTrackEditor = subtitleTrackPrefs.edit();

                                // Store the string data in SharedPreferences
                                subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleTrackEditor.apply();
                            }
                        }

                        // Read again after the selection and kept in the static fields.
                        audioTracks = mediaPlayer.getAudioTracks();
                        spuTracks = mediaPlayer.getSpuTracks();

                    } else {
                        // Restore the audio and subtitle delays
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        // Delays are stored as strings, and "0" means none; the values go to the
                        // player as stored.
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));
                    }
                    break;

                case MediaPlayer.Event.EndReached:
                    onPlayerState(stateEnded);
                    break;

                case MediaPlayer.Event.EncounteredError:
                    onPlayerState(stateError);
                    break;

                case MediaPlayer.Event.TimeChanged:
                    onPlayerState(stateEnded);
                    break;

                case MediaPlayer.Event.PositionChanged:
                    positionChanged = true;
                    break;

                default:
                    break;
            }
        }
    }

}
