/*
 * Wraps a LibVLC media player around an activity's video and subtitle surfaces and drives the
 * on-screen controls around it. initAndPlay tears down any earlier player, builds a fresh LibVLC
 * instance and player, attaches both surfaces, wires touch gestures and starts the media;
 * releasePlayer undoes that. LibVLC events pass through PlayerEventHandler into onStateChanged,
 * which updates the play, pause and loading views and, on an error, rebuilds the player after 3 s
 * up to maxRetries times. Vertical swipes on the video box change stream volume or window
 * brightness, taps toggle the controls, and aspect-ratio modes 0 to 5 are cycled and kept in
 * shared preferences. Track ids, delays and the last seek time go to or come from shared
 * preferences as strings.
 */
package com.brivetor.tvorb.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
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
import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.oscarsoftware.focus.R;

public class VideoPlayer3 implements IVLCVout.Callback
{
    /**
     * Non-null only between initAndPlay and releasePlayer; releasePlayer tests this field, not
     * mediaPlayer, to decide whether there is anything to tear down.
     */
    public LibVLC libVlc;
    /**
     * Set by initAndPlay and left in place by releasePlayer, so methods that call it directly,
     * such as setAudioTrack or updatePlayPause, need initAndPlay to have run first.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Created once with the instance, so every player that initAndPlay builds reports to the same
     * handler.
     */
    public MediaPlayer.EventListener eventListener=new PlayerEventHandler(this);
    public IVLCVout vlcVout;
    private SurfaceView videoSurface;
    private SurfaceHolder videoHolder;
    private TextView durationText;
    private SeekBar seekBar;
    private Activity activity;
    /**
     * Kept by setState and getState, apart from currentState, which onStateChanged sets.
     */
    private int playerState=0;
    private Handler controlsHandler;
    private Handler retryHandler;
    private ViewWrapper controls;
    public boolean seekable=true;
    private SurfaceView subtitleSurface;
    private SurfaceHolder subtitleHolder;
    /**
     * Static, so the lists from the latest first-time Playing event are shared by all instances;
     * the retry path does not refresh them.
     */
    public static MediaPlayer.TrackDescription [] audioTracks,subtitleTracks;
    private boolean seekbarVisible=false;
    /**
     * These four hold the last initAndPlay arguments; onStateChanged copies them so a retry
     * replays the same media.
     */
    private int startPosition;
    private String mediaPrefix;
    private String mediaUrl;
    private boolean paused;
    /**
     * Milliseconds the controls stay up after a pause or a tap before the auto-hide runs.
     */
    private int controlsDelay=7000;
    /**
     * State codes passed to onStateChanged; only the comparisons there give them meaning.
     */
    private int STATE_ERROR=-1;
    private int STATE_IDLE=0;
    private int STATE_LOADING=1;
    private int STATE_PLAYING=2;
    private int STATE_PAUSED=3;
    private int STATE_ENDED=4;
    private int STATE_STOPPED=5;
    private int currentState=STATE_IDLE;
    /**
     * Counts retries since the last Playing or TimeChanged event; both reset it to 0.
     */
    public int retryCount=0;
    private int maxRetries=5;
    public boolean retrying=false;
    /**
     * True after a first-time Playing step found no audio track with an id other than -1; while
     * true, each ESAdded event runs that step again.
     */
    private boolean tracksPending=false;
    public boolean released=false;
    private boolean controlsVisible;
    private View videoBox;
    private GestureDetector gestureDetector;
    private boolean fullscreenVisible;
    /**
     * Both -1 means no starting level has been captured for the current swipe; onTouchEnd sets
     * them back to -1 on release.
     */
    private float savedBrightness = -1f;
    private int savedVolume = -1;
    private AudioManager audioManager;
    /**
     * Display width in pixels, read in initAndPlay; onScroll splits it in half to pick volume or
     * brightness.
     */
    private int screenWidth;
    private int maxVolume;
    public boolean ended = false;
    private SharedPreferences subtitlePrefs,audioTrackPrefs,subtitleDelayPrefs,audioDelayPrefs,seekTimePrefs,autoStartPrefs;
    private SharedPreferences.Editor subtitleEditor ,audioEditor,seekTimeEditor;
    private Handler messageHandler,aspectHandler;
    /**
     * Message code that hides the volume, brightness and fast-forward boxes; code 2 in the same
     * handler hides the controls.
     */
    private final static int FADE_OUT = 4;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;
    /**
     * Index into the modes of setAspectRatio; 3 is 16:9, which is also the default read back in
     * playIndexed.
     */
    private int aspectRatioMode=3;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;


    public VideoPlayer3(final Activity activity, SurfaceView surfaceView, SurfaceHolder surfaceHolder, TextView durationText, SeekBar seekBar, SurfaceView subtitles)
    {
        videoSurface=surfaceView;
        videoHolder=surfaceHolder;
        this.durationText=durationText;
        this.seekBar=seekBar;
        this.activity=activity;
        subtitleSurface=subtitles;
        // The three plain Handlers bind to the looper of the constructing thread, so the
        // constructor has to run on a thread with a Looper, normally the UI thread.
        controlsHandler =new Handler();
        retryHandler = new Handler();
        aspectHandler = new Handler();
        controls=new ViewWrapper(activity);
        // Bound to the main looper explicitly, so its view changes run on the UI thread whatever
        // thread sends the message.
        messageHandler=new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {

                    case FADE_OUT:
                        controls.findView(R.id.app_video_volume_box).hide();
                        controls.findView(R.id.app_video_brightness_box).hide();
                        controls.findView(R.id.app_video_fastForward_box).hide();
                        break;
                    case 2:
                        hideControls(false);
                        break;
                }
            }
        };
    }


    /**
     * Added to the subtitle holder in initAndPlay, so surfaceChanged reports the subtitle
     * surface's size, which it passes on as the video window size.
     */
    private final SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback()
    {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");

        }



        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {

            // Before the first initAndPlay there is no player and vlcVout is unset, so size
            // changes are ignored.
            if (mediaPlayer != null)
            {
                vlcVout.setWindowSize( width, height);
                Log.d("LIBVLC_PLAYER","SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };



    /**
     * Registered on the vout by initAndPlay; neither surface callback does any work.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }


    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }




    /**
     * Sets the music stream volume relative to the level saved when the swipe began. With
     * maxVolume 15, savedVolume 8 and proportion 0.3, delta is 4, the new volume 12 and the label
     * 80%; proportion -0.7 gives delta -10, newVol -2 clamped to 0, and the label off.
     */
    private void adjustVolume(float proportion) {

        // Captured once per swipe, so each onScroll call scales from the same base instead of
        // compounding earlier steps.
        if (savedVolume == -1)
        {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (savedVolume < 0)
            {
                savedVolume = 0;
            }
        }

        // Forced hide, so only the volume box stays visible during the swipe.
        hideControls(true);


        // The cast truncates toward zero, so small swipes below one volume step leave the level
        // unchanged.
        int delta = (int) (proportion * maxVolume);
        int newVol = savedVolume + delta;
        if (newVol > maxVolume)
        {
            newVol = maxVolume;
        } else if (newVol < 0)
        {
            newVol = 0;
        }



        // Flags 0 change the level without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
        int percents = (int) ((newVol * 1.0 / maxVolume) * 100);
        String text = percents + "%";
        if (percents == 0)
        {
            text = "off";
        }
        controls.findView(R.id.app_video_volume_icon).setImageResource(percents == 0 ?
                R.drawable.ic_volume_off_white_36dp :
                R.drawable.ic_volume_up_white_36dp);

        controls.findView(R.id.app_video_brightness_box).hide();
        controls.findView(R.id.app_video_volume_box).show();
        controls.findView(R.id.app_video_volume).setText(text).show();

    }


    /**
     * Shows the top box, controls and seek row, then schedules a hide after delay ms.
     * updatePlayPause at the end calls mediaPlayer, so this needs initAndPlay to have run.
     */
    public void showControls(int delay)
    {   Log.e("jdfhdghfjhfjk","hvjkhkfjdgjfdvgl");
        controls.findView(R.id.app_video_top_box).show();
        controls.findView(R.id.controls).show();
        controls.findView(R.id.ll_seekbar_time).show();

        if (!seekbarVisible)
        {
            setTimeVisible(true);
        }
        if(!fullscreenVisible)
        {
            controls.findView(R.id.app_video_fullscreen).show();
        }

        // The hide runs delay ms later. Any hideControlsNow call clears this and every other
        // pending controlsHandler task.
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, delay);

        updatePlayPause();


    }

    /**
     * When now is true or controlsVisible is set, hides the time views, top box, controls and seek
     * row and makes the fullscreen button invisible, keeping its space in the layout.
     */
    public void hideControls(boolean now)
    {
        if (now || this.controlsVisible) {
            setTimeVisible(false);
            controls.findView(R.id.app_video_top_box).hide();
            controls.findView(R.id.controls).hide();
            controls.findView(R.id.app_video_fullscreen).makeInvisible();
            controls.findView(R.id.ll_seekbar_time).hide();
            this.controlsVisible = false;
            hideControlsNow();
        }
    }

    /**
     * Hides the three control groups and drops every pending controlsHandler task, including the
     * delayed hides posted by showControls.
     */
    public void hideControlsNow()
    {
        controls.findView(R.id.app_video_top_box).hide();
        controls.findView(R.id.controls).hide();
        controls.findView(R.id.ll_seekbar_time).hide();
        this.controlsVisible = false;
        controlsHandler.removeCallbacksAndMessages(null);
    }

    public void setState(int state)
    {
        this.playerState =state;
    }

    /**
     * Shows or removes (GONE) the current time, end time and seek bar together.
     */
    public void setTimeVisible(boolean visible)
    {
        controls.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_seekBar).setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    public int getState()
    {
        return this.playerState;
    }

    public void setAudioTrack(int id)
    {
        mediaPlayer.setAudioTrack(id);
    }

    /**
     * Steps through modes 0 to 5 and wraps, so 5 becomes 6 and then 0. The mode is written to
     * loginPrefs under aspect_ratio before being applied, so playIndexed restores it for the next
     * media.
     */
    public void cycleAspectRatio() {
        aspectRatioMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectRatioMode);
        loginPrefsEditor.apply();
        setAspectRatio(aspectRatioMode,true);
    }


    /**
     * Applies mode 0 best fit, 1 fill, 2 fit screen, 3 16:9, 4 4:3 or 5 centre. When
     * displayAspectRatio is true the label box shows for 3 s; a newer call clears the older hide
     * first. A mode outside 0 to 5 changes nothing on the player but can still show the label.
     */
    public void setAspectRatio(int mode,boolean displayAspectRatio)
    {
        // These locals shadow the screenWidth field; they are the decor view's current size in
        // pixels, not the display metrics read in initAndPlay.
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        final LinearLayout aspectRatioLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectText=activity.findViewById(R.id.app_aspect_ratio_text);

        switch (mode) {
            case 0:
                aspectText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1: {
                Media.VideoTrack vTrack = mediaPlayer.getCurrentVideoTrack();

                if (vTrack != null)
                {
                    // A track rotated by 90 degrees has its width and height swapped before the
                    // ratios are compared.
                    final boolean videoSwapped = vTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || vTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    int videoWidth = videoSwapped ? vTrack.height : vTrack.width;
                    int videoHeight = videoSwapped ? vTrack.width : vTrack.height;

                    // Applies the sample aspect ratio to the width: a 720x576 track with SAR 16:15
                    // becomes 768 wide.
                    if (vTrack.sarNum != vTrack.sarDen)
                        videoWidth = videoWidth * vTrack.sarNum / vTrack.sarDen;


                    // For a 1920x1080 track on a 1280x800 screen, ar is about 1.78 and dar 1.6, so
                    // dar < ar and scale is 800/1080, about 0.74; the height fills the screen and
                    // the width overflows it.
                    float ar = videoWidth / (float) videoHeight;
                    float dar = screenWidth / (float) screenHeight;


                    float scale;

                    // Scale so that the video covers the whole screen
                    if (dar >= ar)
                    {
                        scale = screenWidth / (float) videoWidth;
                    } else
                    {
                        scale = screenHeight / (float) videoHeight;
                    }

                    aspectText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                }
                else
                {
                    // Without a current video track this returns before the label block, so
                    // neither the label text nor its box changes.
                    return;
                }
            }
            break;
            case 2:
            {
                Media.VideoTrack vTrack = mediaPlayer.getCurrentVideoTrack();
                if (vTrack != null)
                {
                    final boolean videoSwapped = vTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || vTrack.orientation == Media.VideoTrack.Orientation.RightTop;

                    aspectText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // The decor view's own size becomes the ratio string, for example 1280:800,
                    // reversed for rotated tracks.
                    mediaPlayer.setAspectRatio(!videoSwapped ? ("" + screenWidth + ":" + screenHeight)
                            : ("" + screenHeight + ":" + screenWidth));
                }
                else
                {
                    return;
                }
            }
            break;
            case 4:
                aspectText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 3:
                aspectText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;

            case 5:
                aspectText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1.0f);
                break;
        }

        if (displayAspectRatio) {
            aspectRatioLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            },3000);
        }
    }

    /**
     * Plays prefix + current + "." + suffix; initAndPlay passes its url, start and prefix in that
     * order, so url "a/", start 7 and prefix "m3u8" give "a/7.m3u8". Does nothing when libVlc is
     * null.
     */
    private void playIndexed(String prefix, int current, String suffix)
    {
        if (libVlc!=null)
        {
            Media media=new Media(libVlc, Uri.parse(prefix+""+current+"."+suffix));
            mediaPlayer.setMedia(media);
            // setMedia keeps its own reference to the media, so the local one is released at once.
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // The saved mode is applied before play starts; modes 1 and 2 return without change
            // while there is no current video track.
            aspectRatioMode = loginPrefs.getInt("aspect_ratio",3);
            setAspectRatio(aspectRatioMode,false);
            mediaPlayer.play();
        }


    }

    public void setTitle(CharSequence title)
    {
        controls.findView(R.id.app_video_title).setText(title);
    }

    public void setSubtitleTrack(int id)
    {
        subtitleSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(id);
    }



    /**
     * Rebuilds the whole player and starts playback. Any exception during setup ends in a toast,
     * and the player may be left partly built. The timeout handler below is posted even after such
     * a failure.
     */
    public void initAndPlay(final String url, final int start, final String prefix, final boolean startPaused)
    {
        // Runs first so that repeat calls, including retries, release the previous LibVLC and
        // player before new ones are created.
        releasePlayer();
        controls.findView(R.id.sfView).show();
        try
        {
            startPosition=start;
            mediaPrefix=prefix;
            mediaUrl=url;
            paused=startPaused;


            final ArrayList<String> args = new ArrayList<>();

            // LibVLC options: RTSP over TCP, reconnecting HTTP input, and 2000 ms of network
            // caching.
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");
            libVlc = new LibVLC(activity,args);

            // Keeps the screen on while this surface is shown.
            videoHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            subtitleHolder = subtitleSurface.getHolder();
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            // Keeps the subtitle surface above the video surface. The later TRANSLUCENT format,
            // which keeps the subtitles' alpha, replaces RGBA_8888.
            subtitleSurface.setZOrderMediaOverlay(true);
            // The subtitle holder's callback must be in place before the views are attached so
            // later size changes reach vlcVout.
            subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);
            subtitleHolder.addCallback(surfaceCallback);
            vlcVout=mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);


            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Uses the surface's current size; surfaceChanged sends the size again whenever the
            // subtitle surface is resized.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());

            Log.d("NSTVlcPlayerVod", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + displayMetrics.widthPixels+ " swidthH: " + displayMetrics.heightPixels);



            vlcVout.setSubtitlesView(subtitleSurface);
            vlcVout.addCallback(this);
            // Views and the callback must be set before attachViews, which binds them to the vout.
            vlcVout.attachViews();
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            // Upper bound used by adjustVolume for clamping and for the percentage.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // The detector and touch listener are created again on every call, replacing those of
            // the previous player.
            gestureDetector = new GestureDetector(activity, new GestureHandler());
            setupTouchListener();

            // An empty url sets the player up without loading media; a null url throws here and
            // ends in the error toast.
            if(!url.equals(""))
            {
                playIndexed(url,start,prefix);

            }

        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        timeoutHandler = new Handler();

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        timeoutHandler.postDelayed(timeoutRunnable, 3000);
    }

    /**
     * Does nothing before the first init or after a previous release. A pending retry is dropped,
     * playback is stopped and views are detached before the player and libVlc are released. Only
     * libVlc is nulled.
     */
    public void releasePlayer()
    {
        if (libVlc == null)
            return;

        // Also drops a retry posted before this release, so it cannot rebuild the player
        // afterwards.
        retryHandler.removeCallbacksAndMessages(null);
        mediaPlayer.stop();
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        mediaPlayer.release();
        libVlc.release();
        libVlc = null;
    }

    /**
     * Sets the window brightness relative to the level saved when the swipe began. The system
     * default (negative) is taken as 0.5, so proportion 0.2 gives 0.7 and the label 70%. The
     * result is clamped to 0.01..1, so the screen never goes fully dark.
     */
    private void adjustBrightness(float proportion)
    {
        if (savedBrightness < 0)
        {
            savedBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (savedBrightness <= 0)
            {
                savedBrightness = 0.5f;
            } else if (savedBrightness < 0.01f)
            {
                savedBrightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + savedBrightness + ",percent:" + proportion);
        controls.findView(R.id.app_video_volume_box).hide();
        controls.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();

        lpa.screenBrightness = savedBrightness + proportion;
        if (lpa.screenBrightness > 1)
        {
            lpa.screenBrightness = 1;
        } else if (lpa.screenBrightness < 0.01f)
        {
            lpa.screenBrightness = 0.01f;
        }

        controls.findView(R.id.app_video_brightness).setText((int) (lpa.screenBrightness * 100) + "%");

        // Changes only this window's brightness, not the system setting.
        activity.getWindow().setAttributes(lpa);

    }

    /**
     * Routes every touch on the video box through gestureDetector and resets the swipe state on
     * release.
     */
    private void setupTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        // A clickable view takes the down event even when onTouch returns false, so the rest of
        // the gesture, and the swipes, still reach this listener.
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    // A release that the detector consumes, such as a tap handled by
                    // onSingleTapUp, returns here and skips onTouchEnd.
                    if (gestureDetector.onTouchEvent(event)) return true;

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            onTouchEnd();
                            break;
                    }

                }
                return false;
            }

        });
    }

    /**
     * Clears both saved levels so the next swipe captures fresh ones.
     */
    private void onTouchEnd() {
        savedVolume = -1;
        savedBrightness = -1;

        // Only one fade is pending at a time; it runs 500 ms after the latest release.
        messageHandler.removeMessages(FADE_OUT);
        messageHandler.sendEmptyMessageDelayed(FADE_OUT, 500);
    }


    /**
     * Records the new state and updates the views. On an error it either schedules a rebuild of
     * the same media after 3 s or, once retryCount reaches maxRetries, shows an error status and
     * releases the player.
     */
    private void onStateChanged(int newState)
    {
        currentState=newState;
        if (newState == STATE_ERROR)
        {
            // The fields are copied now, so the retry replays the media that failed even if the
            // fields change before it runs.
            String url = mediaUrl;
            int start = startPosition;
            String prefix = mediaPrefix;
            boolean paused = this.paused;

            // With maxRetries 5 the retries show (1/5) to (5/5); the next error finds retryCount
            // at 5 and gives up. Any Playing or TimeChanged event in between sets the count back
            // to 0.
            if(retryCount>=maxRetries)
            {
                hideErrorState();
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying =false;
            }

            else
            {
                retrying =true;
                // retryCount rises only when a retry runs. The retry has its own handler, so hiding
                // the controls in the 3 s window leaves it pending.
                retryHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        retryCount++;
                        hideErrorState();
                        // Stored as a decimal string under currentSeekTime in its own preferences
                        // file before the player is rebuilt.
                        long currentSeekTime=mediaPlayer.getTime();
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);

                        seekTimeEditor = seekTimePrefs.edit();
                        seekTimeEditor.putString("currentSeekTime", String.valueOf(currentSeekTime));
                        seekTimeEditor.apply();
                        UrlUtils.showMessage(activity,activity.getResources().getString(R.string.play_back_error)+"("+retryCount+"/"+maxRetries+")");
                        initAndPlay(url,start,prefix,paused);
                    }

                },3000);
            }

        }

        else if (newState == STATE_LOADING)
        {
            controls.findView(R.id.app_video_loading).show();
        }
        else if(newState==STATE_PLAYING)
        {
            // Reaching playback resets the retry budget.
            retryCount=0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            if(paused)
            {
                controls.findView(R.id.exo_pause).requestFocus();
            }

            controls.findView(R.id.app_video_loading).hide();
        }
        else if(newState==STATE_STOPPED)
        {
            retryCount=0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            controls.findView(R.id.app_video_loading).hide();
        }
        else if(newState==STATE_PAUSED)
        {
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_pause).hide();
            if(paused)
            {
                controls.findView(R.id.exo_play).requestFocus();
            }
            // A pause shows the controls for controlsDelay ms.
            showControls(controlsDelay);
        }

    }

    /**
     * Hides the surface view and shows the status box with message.
     */
    public void showStatus(String message)
    {
        controls.findView(R.id.sfView).hide();
        controls.findView(R.id.app_video_status).show();
        controls.findView(R.id.app_video_status_text).setText(message);
    }

    /**
     * Clears the loading and status views and hides the controls immediately.
     */
    private void hideErrorState()
    {
        controls.findView(R.id.app_video_loading).hide();
        controls.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideControlsNow();
    }

    /**
     * Shows the button matching the player's current state and moves focus to it, so a remote or
     * keypad lands on the visible control.
     */
    private void updatePlayPause()
    {
        if (mediaPlayer.isPlaying())
        {
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            controls.findView(R.id.exo_pause).requestFocus();
        }
        else
        {
            controls.findView(R.id.exo_pause).hide();
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_play).requestFocus();
        }


    }

    /**
     * Hides the status and navigation bars; with the sticky flag, a swipe brings them back only
     * for a moment.
     */
    @SuppressLint("InlinedApi")
    public void enterImmersiveMode()
    {
        videoSurface.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE);

    }

    /**
     * Returns the paused flag from initAndPlay or setPaused.
     */
    public boolean getPauseOnReady() {
        return paused;
    }

    /** Removes the pending auto-hide and retry; hides nothing. */
    public void cancelHideCallbacks() {
        controlsHandler.removeCallbacksAndMessages(null);
        retryHandler.removeCallbacksAndMessages(null);
    }

    public void setPaused(Boolean paused) {
        this.paused = paused;
    }

    /**
     * Maps LibVLC events to states. EndReached only sets ended, EncounteredError counts as an
     * error, Buffering is loading, TimeChanged stopped, and Playing playing.
     */
    private class PlayerEventHandler implements MediaPlayer.EventListener
    {
        /**
         * The player reference is weak, but onEvent works on the enclosing instance's fields
         * directly.
         */
        private WeakReference<VideoPlayer3>playerRef;
        PlayerEventHandler(VideoPlayer3 videoPlayer)
        {
            playerRef=new WeakReference<>(videoPlayer);
        }

        @Override
        public void onEvent(MediaPlayer.Event event)
        {
            VideoPlayer3 player = playerRef.get();

            switch (event.type)
            {
                case MediaPlayer.Event.EndReached:
                    // Sets only the flag; no state change or view update follows.
                    ended = true;
                    break;
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(STATE_ERROR);
                    break;
                case MediaPlayer.Event.Buffering:
                    onStateChanged(STATE_LOADING);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    onStateChanged(STATE_STOPPED);
                    break;
                case MediaPlayer.Event.ESAdded:
                    // ES added: an m3u8 stream adds its tracks after Playing, so a fresh start
                    // that found no audio track yet runs the Playing step again to pick them.
                    if(!tracksPending)
                    {
                        break;
                    }
                case MediaPlayer.Event.Playing:
                    {
                        onStateChanged(STATE_PLAYING);
                        mediaPlayer.setVideoTrackEnabled(true);
                        mediaPlayer.setVideoTitleDisplay(1,0);

                        if(!(retrying))
                        {
                            MediaPlayer.TrackDescription[] audioTracks=mediaPlayer.getAudioTracks();
                            MediaPlayer.TrackDescription [] subTracks=mediaPlayer.getSpuTracks();

                            tracksPending=true;
                            // Stays true unless a usable audio track is found, which keeps ESAdded
                            // rerunning this step.
                            if(audioTracks != null)
                            {
                                for(MediaPlayer.TrackDescription track:audioTracks)
                                {
                                    // Skips the id -1 entry, the same value setSpuTrack(-1) uses
                                    // below to turn subtitles off; the first other track is chosen
                                    // and its id saved as a string.
                                    if(track.id!=-1)
                                    {
                                        tracksPending=false;
                                        mediaPlayer.setAudioTrack(track.id);
                                        audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);

                                        audioEditor = audioTrackPrefs.edit();
                                        audioEditor.putString("currentAudioTrack", String.valueOf(track.id));
                                        audioEditor.apply();
                                        break;
                                    }
                                }
                            }

                            if(subTracks != null)
                            {
                                autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                                // The subtitle_active flag from auto_start, default true, decides
                                // between picking the first real subtitle track and disabling
                                // subtitles with -1 saved.
                                if(autoStartPrefs.getBoolean("subtitle_active",true))
                                {
                                    for(MediaPlayer.TrackDescription track:subTracks)
                                    {
                                        if(track.id!=-1)
                                        {
                                            mediaPlayer.setSpuTrack(track.id);
                                            subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);

                                            subtitleEditor = subtitlePrefs.edit();
                                            subtitleEditor.putString("currentSubtitleTrack", String.valueOf(track.id));
                                            subtitleEditor.apply();
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    mediaPlayer.setSpuTrack(-1);
                                    subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitleEditor = subtitlePrefs .edit();
                                    subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                    subtitleEditor.apply();
                                }

                            }


                            // Qualified with the class name because the local audioTracks above
                            // shadows the static field.
                            VideoPlayer3.audioTracks=mediaPlayer.getAudioTracks();
                            subtitleTracks= mediaPlayer.getSpuTracks();
                        }

                        else
                        {



                            // A retried start keeps the current tracks and only restores the saved
                            // audio and subtitle delays. Each is stored as a string, defaults to
                            // "0", and a non-numeric value makes Long.parseLong throw.
                            String currentAudioTrackDelay, currentSubtitleTrackDelay;
                            audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                            currentAudioTrackDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                            long audioDelay = Long.parseLong(currentAudioTrackDelay);
                            mediaPlayer.setAudioDelay(audioDelay);

                            subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                            currentSubtitleTrackDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                            long subDelay = Long.parseLong(currentSubtitleTrackDelay);
                            mediaPlayer.setSpuDelay(subDelay);
                        }
                        break;
                    }
            }
        }
    }

    /**
     * Fluent helper holding one current view: findView looks it up, and the calls chained after it
     * act on that view. When the id is not in the layout, every call is a no-op.
     */
    class ViewWrapper
    {
        private View view;
        private final Activity activity;
        public ViewWrapper(Activity activity)
        {
            this.activity=activity;
        }
        /**
         * Replaces the stored view on each call, so a chain acts on the view found last.
         */
        public ViewWrapper findView(int id)
        {
            this.view=activity.findViewById(id);
            return this;
        }

        public ViewWrapper show()
        {
            if(view!=null)
            {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ViewWrapper setText(CharSequence text)
        {
            // Text is set only on TextViews; other views are left as they are.
            if(view!=null &&view instanceof TextView)
            {
                ((TextView ) view ).setText(text);
            }
            return this;
        }

        public ViewWrapper  requestFocus()
        {
            if(view!=null)
            {
                view.requestFocus();
            }
            return  this;
        }

        public ViewWrapper hide()
        {
            if(view!=null)
            {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewWrapper setVisibility(int visibility)
        {
            if(view!=null)
            {
                view.setVisibility(visibility);
            }
            return this;

        }

        public ViewWrapper setImageResource(int resId)
        {
            if(view instanceof ImageView)
            {
                ((ImageView)view).setImageResource(resId);
            }
            return this;
        }

        public ViewWrapper makeInvisible()
        {
            if(view!=null)
            {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }


    }

    /**
     * Turns gestures on the video box into control toggles and, for vertical swipes, volume or
     * brightness changes; horizontal swipes change nothing here.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        private boolean scrollStarted;
        private boolean horizontalScroll;
        private boolean rightHalf;

        /**
         * Same steps as hideControls: runs when forceAll is true or controlsVisible is set.
         */
        public void hideOverlay(boolean forceAll) {
            if (forceAll || controlsVisible) {
                setTimeVisible(false);
                controls.findView(R.id.app_video_top_box).hide();
                controls.findView(R.id.controls).hide();
                controls.findView(R.id.app_video_fullscreen).makeInvisible();
                controls.findView(R.id.ll_seekbar_time).hide();

                hideControlsNow();
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks a new gesture, so the first onScroll picks its direction and half of the
            // screen once.
            scrollStarted = true;
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // When controlsVisible is not set, the toggle below goes by the top box's current
            // visibility.
            if (controlsVisible) {
                hideOverlay(false);
            } else {
                AppBarLayout header = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout top_controls = activity.findViewById(R.id.app_video_top_box);
                LinearLayout edit_controls = activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = activity.findViewById(R.id.ll_seekbar_time);

                //If the overlay has been displayed, hide it; otherwise show the controls.
                if (top_controls.getVisibility() == View.VISIBLE) {
                    top_controls.setVisibility(View.GONE);
                    edit_controls.setVisibility(View.GONE);
                    ll_seekbar_time.setVisibility(View.GONE);

                } else {
                    showControls(controlsDelay);
                }

            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Consumes double taps without any action.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Either event can be null, and then the scroll is ignored.
            if (e1 == null || e2 == null)
                return false;

            float mOldX = e1.getX();
            float y = e1.getY();
            // Measured from the gesture's first event, so yDelta is the total travel so far,
            // positive when the finger moves up.
            float yDelta = y - e2.getY();

            if (scrollStarted) {
                // Locked at the first scroll step: a mostly sideways start keeps the whole gesture
                // horizontal even if it turns vertical later.
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                // With screenWidth 1920, a swipe starting at x greater than 960 controls volume.
                rightHalf = mOldX > screenWidth * 0.5f;
                scrollStarted = false;
            }

            // Vertical swipes: right half adjusts volume, left half brightness
            if (!horizontalScroll) {
                // Proportion of the surface height: a 540 px upward swipe on a 1080 px surface
                // gives 0.5, which adds half the maximum volume or 0.5 brightness to the saved
                // level.
                float proportion = yDelta / videoSurface.getHeight();

                if (rightHalf) {
                    adjustVolume(proportion);
                } else {
                    adjustBrightness(proportion);
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

}
