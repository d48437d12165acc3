/*
 * Plays an archived (timeshift) recording of one channel through a VLC-backed player wrapper.
 * onCreate builds the stream URL from stored login preferences and intent extras, looks up the
 * views and constructs the player. onResume starts playback, and onStop saves the position and
 * releases the player. An overlay of controls is shown on each click or remote key and hidden
 * again by a restartable 7 second timer. A popup lets the user pick audio and subtitle tracks,
 * shift their delays and load a subtitle file, and the choices are written to SharedPreferences.
 */
package com.brivetor.tvorb.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.model.database.DataManager;
import com.brivetor.tvorb.view.player.VideoPlayer2;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import org.videolan.libvlc.Media;
import com.oscarsoftware.focus.R;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * All button clicks come to the single onClick below, which dispatches on the view id. The chosen
 * subtitle file returns through onFileSelection. The three SurfaceHolder callbacks have empty
 * bodies.
 */
public class NSTVLCPlayerArchiveActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    public Context activityContext;
    /**
     * Each preference file here is read and written under a key with the same name as the file,
     * for example "currentAudioTrack" inside the "currentAudioTrack" file.
     */
    private SharedPreferences loginPrefs, loginPrefsCopy, allowedFormatPrefs, videoPrefs, positionPrefs, subtitleTrackPrefs,
            audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    private SharedPreferences.Editor videoEditor, positionEditor, subtitleTrackEditor, audioTrackEditor, audioDelayEditor,
            subtitleDelayEditor;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;
    /**
     * Static, so every instance of this activity shares it, and each onCreate assigns it again
     * before reading the time format pattern.
     */
    private static SharedPreferences timeFormatPrefs;
    public String playbackUrl;
    private SimpleDateFormat timeFormat;
    public boolean autoPlay = true;
    public long hideDelayMs = 2500L;
    public boolean useHardwareDecoding = true;
    public boolean startPaused = true;
    public boolean isFullscreen = false;
    public boolean shouldResumePlayback = true;
    private DataManager favouritesStore;
    Toolbar toolbar;
    ProgressBar progressBar, loader;
    RecyclerView recyclerView;
    TextView noStreamText, noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout, playerLayout;
    public LinearLayout seekBarTimeLayout;
    LinearLayout statusLayout;
    LinearLayout seekOverlayLayout;
    TextView statusText;
    public View playButton, pauseButton, nextButton, prevButton, rewindButton, fastForwardButton, listButton,
            aspectRatioButton, subtitleButton, audioButton;
    /**
     * controlsHandler holds the pending 7 second overlay hide. fastSeekHandler holds the seek that
     * runs 1 second after the last rewind or fast-forward press. seekHandler holds the hiding of
     * the seek overlay 3 seconds after that seek.
     */
    Handler uiHandler, controlsHandler, seekHandler, fastSeekHandler;
    /**
     * Net seek offset in milliseconds, built up across repeated rewind and fast-forward presses.
     * It goes back to 0 once the delayed seek has run.
     */
    private int seekOffsetMs = 0;
    TextView displayText;
    SeekBar seekBar;
    TextView seekOverlayText;
    ChannelDatabase database;
    SurfaceView surfaceView, subtitleSurfaceView;
    SurfaceHolder surfaceHolder;
    VideoPlayer2 vlcPlayer;
    public int openedStreamId;
    /**
     * Shown as the prefix of the player title, for example 5 becomes "5 - <title>".
     */
    private int videoNumber = 0;
    boolean isPopupShowing = false;
    private PopupWindow subtitlePopup;
    private String allowedFormat = "";
    /**
     * The stop time from the intent. It is used in the timeshift URL and also passed separately to
     * the player on each resume.
     */
    private String streamStopTime = "";
    private String timeshiftUrl = "";
    TextView audioDelayText, subtitleDelayText, noAudioText, noSubtitleText;
    View audioDelayPlus, audioDelayMinus, subtitleDelayPlus, subtitleDelayMinus;
    Button browseSubtitleButton;
    public RelativeLayout middleLayout;

    /**
     * The window feature is requested before super.onCreate and setContentView because Android
     * only accepts feature requests before any content is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        activityContext = this;

        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // Opens the same "loginPrefs" file as the line above, through the stored context
        // reference.
        loginPrefsCopy = activityContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = activityContext.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);

        videoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        videoEditor = videoPrefs.edit();

        positionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = positionPrefs.edit();

        String loginUserName = loginPrefs.getString("username", "");
        String loginPassword = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");
        String serverURL = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        // Missing int extras fall back to 0. A missing title stays null and appears as the text
        // "null" when it is joined into the player title.
        int streamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNumber = getIntent().getIntExtra("VIDEO_NUM", 0);
        final String videoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        String streamStartTime = getIntent().getStringExtra("STREAM_START_TIME");
        streamStopTime = getIntent().getStringExtra("STREAM_STOP_TIME");
        timeshiftUrl = "http://" + serverURL + ":" + serverPort + "/timeshift/" + loginUserName + "/" + loginPassword + "/" + streamStopTime + "/"
        + streamStartTime + "/";
        playbackUrl = UrlUtils.normalizeUrl(timeshiftUrl);

        database = new ChannelDatabase(this);
        favouritesStore = new DataManager(activityContext);
        uiHandler = new Handler();
        controlsHandler = new Handler();
        seekHandler = new Handler();
        fastSeekHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekBarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        playerLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        surfaceView = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurfaceView = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        // The player wrapper receives the main surface, its holder, the display text, the seek bar
        // and the subtitle surface. So every one of these views must already be found by this
        // point.
        surfaceHolder = surfaceView.getHolder();
        vlcPlayer = new VideoPlayer2(this, surfaceView, surfaceHolder, displayText, seekBar, subtitleSurfaceView);

        toolbar.inflateMenu(R.menu.menu_search_only);
        appBar.requestFocusFromTouch();

        timeFormatPrefs = activityContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatString = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeFormatString);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        // Every control below routes to this activity's onClick, and the null checks skip any
        // control that the layout does not contain.
        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        fastForwardButton = findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(this);
        }

        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }

        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }

        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
        }

        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }

        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }

        middleLayout = findViewById(R.id.middle);

        openedStreamId = streamId;

        // For example, video number 5 and title "News" give "5 - News".
        vlcPlayer.setTitle(videoNumber + " - " + videoTitle);
        // Each launch resets the stored seek time to "0". onStop later overwrites it with the
        // player's current time.
        seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", "0");
        seekTimeEditor.apply();
    }

    /**
     * The top box, the control row and the seek bar time row are always shown and hidden together.
     * onBackPressed and the centre key test only the top box's visibility to decide whether the
     * overlay is up.
     */
    public void showOverlayControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideOverlayControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Hides the overlay 7000 ms after posting, unless cancelControlsHide clears it first.
     */
    private void scheduleControlsHide() {
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlayControls();
            }
        }, 7000);
    }

    /**
     * Clears everything queued on controlsHandler. In this class only scheduleControlsHide posts
     * to it, so the cancel, show, schedule sequence used throughout restarts the 7 second
     * countdown and leaves only one hide pending.
     */
    private void cancelControlsHide() {
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only one of play and pause is visible at a time. These two helpers swap them and assume both
     * views were found in onCreate.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds and shows the track popup, but only while the media player exists and is playing;
     * otherwise it does nothing. The popup holds radio groups for subtitle and audio tracks, delay
     * buttons, and a browse button for external subtitle files.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        if (vlcPlayer != null) {
            if (vlcPlayer.mediaPlayer != null) {
                if (vlcPlayer.mediaPlayer.isPlaying()) {
                    RadioGroup layout = findViewById(R.id.subtitle_radio_group);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    assert inflater != null;
                    View popup = inflater.inflate(R.layout.subtitle_layout, layout);

                    // The popup fills the screen and is focusable, so D-pad navigation stays
                    // inside it. Dismissing it hides the system UI again through the player.
                    subtitlePopup = new PopupWindow(context);
                    subtitlePopup.setContentView(popup);
                    subtitlePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                    subtitlePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                    subtitlePopup.setFocusable(true);

                    subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (vlcPlayer != null) {
                                vlcPlayer.hideSystemUi();
                            }
                        }
                    });

                    RelativeLayout rlSubTitleLayout = popup.findViewById(R.id.rl_subtitle_layout);
                    RadioGroup rgSpuTracks = popup.findViewById(R.id.subtitle_radio_group);
                    RadioGroup audioRadioGroup = popup.findViewById(R.id.audio_radio_group);
                    noAudioText = popup.findViewById(R.id.tv_no_audio_track);
                    noSubtitleText = popup.findViewById(R.id.tv_no_subtitle_track);
                    audioDelayPlus = popup.findViewById(R.id.audio_delay_plus);
                    audioDelayText = popup.findViewById(R.id.audio_delay_ms);
                    audioDelayMinus = popup.findViewById(R.id.audio_delay_minus);
                    subtitleDelayPlus = popup.findViewById(R.id.subtitle_delay_plus);
                    subtitleDelayText = popup.findViewById(R.id.subtitle_delay_ms);
                    subtitleDelayMinus = popup.findViewById(R.id.subtitle_delay_minus);
                    browseSubtitleButton = popup.findViewById(R.id.bt_browse_subtitle);

                    // The saved track selections are strings, and each one is compared with
                    // String.valueOf of a track id to decide which radio button starts checked.
                    subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                    String sharedPreferenceSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

                    audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                    String sharedPreferenceAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

                    boolean showSubtitleText = false;
                    boolean showAudioText = false;

                    // Track id -1 ("disabled") is mapped to a placeholder view id
                    if (vlcPlayer != null && vlcPlayer.spuTracks != null && vlcPlayer.spuTracks.length > 0) {
                        // Each subtitle track gets a radio button whose view id is the track id,
                        // except id -1, which maps to 111111. For example, track id 3 becomes view
                        // id 3 and starts checked if the stored value is "3".
                        for (int i = 0; i < vlcPlayer.spuTracks.length; i++) {
                            showSubtitleText = true;

                            RadioButton spuRadioButton = new RadioButton(context);
                            spuRadioButton.setText(vlcPlayer.spuTracks[i].name);
                            if (vlcPlayer.spuTracks[i].id == -1) {
                                spuRadioButton.setId(111111);
                            } else {
                                spuRadioButton.setId(vlcPlayer.spuTracks[i].id);
                            }
                            spuRadioButton.setTextSize(18f);
                            spuRadioButton.setTextColor(getResources().getColor(R.color.black));
                            spuRadioButton.setPadding(20, 10, 0, 0);
                            spuRadioButton.setOnFocusChangeListener(new FocusScaleListener(spuRadioButton));
                            if (sharedPreferenceSubtitleTrack != null) {
                                if (sharedPreferenceSubtitleTrack.equals(String.valueOf(vlcPlayer.spuTracks[i].id))) {
                                    spuRadioButton.setChecked(true);
                                }
                            }
                            rgSpuTracks.addView(spuRadioButton);
                        }
                    }

                    // Audio tracks follow the same scheme, but the -1 track maps to 1111111
                    // instead. The checked-change listener below translates that id back to -1.
                    if (vlcPlayer != null && vlcPlayer.audioTracks != null && vlcPlayer.audioTracks.length > 0) {
                        for (int i = 0; i < vlcPlayer.audioTracks.length; i++) {
                            showAudioText = true;

                            RadioButton audioRadioButton = new RadioButton(context);
                            audioRadioButton.setText(vlcPlayer.audioTracks[i].name);
                            if (vlcPlayer.audioTracks[i].id == -1) {
                                audioRadioButton.setId(1111111);
                            } else {
                                audioRadioButton.setId(vlcPlayer.audioTracks[i].id);
                            }
                            audioRadioButton.setTextColor(getResources().getColor(R.color.black));
                            audioRadioButton.setTextSize(18f);
                            audioRadioButton.setOnFocusChangeListener(new FocusScaleListener(audioRadioButton));
                            if (sharedPreferenceAudioTrack != null) {
                                if (sharedPreferenceAudioTrack.equals(String.valueOf(vlcPlayer.audioTracks[i].id))) {
                                    audioRadioButton.setChecked(true);
                                }
                            }
                            audioRadioGroup.addView(audioRadioButton);
                        }
                    }

                    // Shows the "no subtitle track" label only when the player reported no
                    // subtitle tracks; otherwise it is hidden.
                    if (!showSubtitleText) {
                        if (noSubtitleText != null) {
                            noSubtitleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noSubtitleText != null) {
                            noSubtitleText.setVisibility(View.GONE);
                        }
                    }

                    if (!showAudioText) {
                        if (noAudioText != null) {
                            noAudioText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noAudioText != null) {
                            noAudioText.setVisibility(View.GONE);
                        }
                    }

                    // Fills both delay labels with the player's current delays, and saves them,
                    // before any button can change them.
                    updateDelayLabel("audio");
                    updateDelayLabel("subtitle");

                    // Each press moves the audio delay by 50000 microseconds, which
                    // updateDelayLabel shows as 50 ms.
                    audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustAudioDelay(50000L);
                        }
                    });

                    audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustAudioDelay(-50000L);
                        }
                    });

                    // Each press moves the subtitle delay by the same 50 ms step.
                    subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustSubtitleDelay(50000L);
                        }
                    });

                    subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustSubtitleDelay(-50000L);
                        }
                    });

                    // This listener is attached only after the buttons above were pre-checked, so
                    // that initial setChecked does not save a preference or switch a track. A
                    // selection stores the track id, with 111111 translated back to "-1". It then
                    // applies the track and closes the popup 500 ms later.
                    rgSpuTracks.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, final int checkedId) {
                            subtitleTrackEditor = subtitleTrackPrefs.edit();
                            if (checkedId == 111111) {
                                subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                vlcPlayer.setSubtitleTrack(-1);
                            }else {
                                subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                                vlcPlayer.setSubtitleTrack(checkedId);
                            }
                            subtitleTrackEditor.apply();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    subtitlePopup.dismiss();
                                }
                            }, 500);
                        }
                    });

                    // Mirrors the subtitle listener for audio, translating 1111111 back to -1.
                    audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, final int checkedId) {
                            audioTrackEditor = audioTrackPrefs.edit();
                            if (checkedId == 1111111) {
                                audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                                vlcPlayer.setAudioTrack(-1);
                            }else {
                                audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                                vlcPlayer.setAudioTrack(checkedId);
                            }
                            audioTrackEditor.apply();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    subtitlePopup.dismiss();
                                }
                            }, 500);
                        }
                    });

                    // A tap on the popup's outer container closes it.
                    rlSubTitleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            subtitlePopup.dismiss();
                        }
                    });

                    // Opens the file chooser. A file picked there is attached to the player in
                    // onFileSelection.
                    browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFileBrowser();
                        }
                    });

                    subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                    subtitlePopup.showAtLocation(popup, Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        }
    }

    /**
     * Reads the delay from the player in microseconds, stores the raw value as a string, and shows
     * it divided by 1000 as milliseconds. For example, 150000 is stored as "150000" and shown as
     * "150 ms". Any type other than "audio" or "subtitle" sets both labels to "0 ms" and stores
     * nothing.
     */
    private void updateDelayLabel(String type) {
        if (type.equals("audio")) {
            String audioDelay = "" + vlcPlayer.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(audioDelay + " " + "ms");
        } else if (type.equals("subtitle")) {
            String subtitleDelay = "" + vlcPlayer.mediaPlayer.getSpuDelay() / 1000;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(subtitleDelay + " " + "ms");
        } else {
            String delay = "" + "0" + " ms";
            subtitleDelayText.setText(delay);
            audioDelayText.setText(delay);
        }
    }

    /**
     * Adds the step to the current audio delay with no upper or lower bound, then refreshes the
     * label and the stored value. From 0, one plus press gives 50000 (50 ms), and three minus
     * presses give -150000 (-150 ms).
     */
    public void adjustAudioDelay(long delayUs) {
        long newDelay = vlcPlayer.mediaPlayer.getAudioDelay() + delayUs;
        vlcPlayer.mediaPlayer.setAudioDelay(newDelay);
        updateDelayLabel("audio");
    }

    /**
     * Same as adjustAudioDelay, applied to the subtitle delay.
     */
    public void adjustSubtitleDelay(long delayUs) {
        long newDelay = vlcPlayer.mediaPlayer.getSpuDelay() + delayUs;
        vlcPlayer.mediaPlayer.setSpuDelay(newDelay);
        updateDelayLabel("subtitle");
    }

    /**
     * Enlarges a focused view to 107% on both axes over 150 ms and returns it to 100% when focus
     * leaves. The track radio buttons use it so D-pad focus can be seen.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {

        private final View focusedView;

        public FocusScaleListener(View focusedView) {
            this.focusedView = focusedView;
        }

        private void animateScaleX(float targetScale) {
            ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(focusedView, "scaleX", targetScale);
            scaleAnim.setDuration(150);
            scaleAnim.start();
        }

        private void animateScaleY(float targetScale) {
            ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(focusedView, "scaleY", targetScale);
            scaleAnim.setDuration(150);
            scaleAnim.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                animateScaleX(1.07f);
                animateScaleY(1.07f);
                Log.e("id is", "" + focusedView.getTag());
            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }

    }

    /**
     * Saves the current playback time as a string in "currentSeekTime" and then releases the
     * player, so the position is captured before the player goes away. onResume starts playback
     * again.
     */
    @Override
    protected void onStop() {
        if (vlcPlayer != null) {
            long currentVideoTime = vlcPlayer.mediaPlayer.getTime();
            seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(currentVideoTime));
            seekTimeEditor.apply();
            vlcPlayer.releasePlayer();
        }
        super.onStop();
    }

    /**
     * On API 23 and above this returns true only if read access to external storage is already
     * granted. Otherwise it requests the permission with request code 1 and returns false, so the
     * caller does not proceed on this call.
     */
    public boolean checkStoragePermission() {
        boolean isStoragePermissionAllowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                isStoragePermissionAllowed = true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isStoragePermissionAllowed = false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            isStoragePermissionAllowed = true;
        }
        return isStoragePermissionAllowed;
    }

    /**
     * Opens the chooser at the external storage root, accepts any MIME type, and uses this
     * activity as the callback for the result.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(activityContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .mimeType("*/*")
                    .show(this);
        }
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
        //dismiss
    }

    /**
     * Adds the chosen file to the current media as a subtitle input, and the true argument asks
     * libVLC to select it right away.
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        vlcPlayer.mediaPlayer.addSlave(Media.Slave.Type.Subtitle, Uri.fromFile(file), true);
    }

    /**
     * Prepares the screen once playback has been started. It hides the system UI, makes the
     * surface fill its parent and hides the settings layout. It then shows the overlay with a
     * fresh hide timer and focuses pause if media is playing, or play if it is not.
     */
    public void startPlayback() {
        vlcPlayer.hideSystemUi();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setStartPaused(startPaused);
        cancelControlsHide();
        showOverlayControls();
        scheduleControlsHide();
        if (vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * The first back press with the overlay up only hides the overlay. A press with the overlay
     * hidden leaves the activity with a fade transition.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideOverlayControls();
            return;
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * For most controls, a click while the control row is hidden only reveals the overlay and
     * restarts the timer. The button's action runs only when the row is already visible. The list
     * button and the prev and next buttons do not check this.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_prev:
                cancelControlsHide();
                showOverlayControls();
                scheduleControlsHide();
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    // Seeking only happens while media is playing. Each press cancels the pending
                    // seek and moves the offset by 10 seconds, so a burst of presses adds up into
                    // one seek that runs 1 second after the last press.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        fastSeekHandler.removeCallbacksAndMessages(null);
                        seekOffsetMs -= 10000;
                        // The label shows whole seconds with a sign. For example, -10000 shows
                        // "-10s", +20000 shows "+20s", and 0 shows "0s".
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText((seekOffsetMs / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        fastSeekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Adds the offset in seconds to the seek bar's progress and
                                // converts the result to a fraction of the bar's maximum. For
                                // example, progress 300, offset -20000 and max 3600 give 280/3600,
                                // about 0.078. A target of 0 or less seeks to position 0.
                                int targetProgress = vlcPlayer.seekBar.getProgress() + (seekOffsetMs / 1000);
                                if (targetProgress > 0) {
                                    vlcPlayer.mediaPlayer.setPosition(targetProgress / (float) vlcPlayer.seekBar.getMax());
                                } else {
                                    vlcPlayer.mediaPlayer.setPosition(0);
                                }
                                // Resets the offset for the next burst and hides the seek overlay
                                // 3 seconds after the seek.
                                seekOffsetMs = 0;
                                seekHandler.removeCallbacksAndMessages(null);
                                seekHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    // Same accumulate-then-seek logic as rewind, with +10 seconds per press. For
                    // example, two quick presses show "+20s" and then seek to progress + 20.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        fastSeekHandler.removeCallbacksAndMessages(null);
                        seekOffsetMs += 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText((seekOffsetMs / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        fastSeekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // For example, progress 300, offset +20000 and max 3600 give
                                // 320/3600, about 0.089.
                                int targetProgress = vlcPlayer.seekBar.getProgress() + (seekOffsetMs / 1000);
                                if (targetProgress > 0) {
                                    vlcPlayer.mediaPlayer.setPosition(targetProgress / (float) vlcPlayer.seekBar.getMax());
                                } else {
                                    vlcPlayer.mediaPlayer.setPosition(0);
                                }
                                seekOffsetMs = 0;
                                seekHandler.removeCallbacksAndMessages(null);
                                seekHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;
            // Prev and next only refresh the overlay and its hide timer; neither one changes the
            // stream.
            case R.id.exo_next:
                cancelControlsHide();
                showOverlayControls();
                scheduleControlsHide();
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    // Cycles the player's aspect mode, but only while media is playing.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.nextAspectMode();
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;
            // Toggles the app bar whatever the state of the overlay, then gives it focus.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    // Opens the track popup, which itself does nothing unless media is playing.
                    showTrackPopup(activityContext);
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returning false means no navigation item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    /**
     * Flips between VISIBLE and GONE. A view that is INVISIBLE is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the stream each time the activity resumes, since onStop releases the player. After
     * the start call, it resets the player's restore, duration, retry and resume-seek fields. It
     * then hides the overlay and calls startPlayback, which shows the overlay again with a fresh
     * hide timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
            vlcPlayer.startPlayback(playbackUrl, openedStreamId, allowedFormat, startPaused, streamStopTime);
            vlcPlayer.restoreSeekPosition = true;
            vlcPlayer.durationApplied = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.resumeSeekPending = false;
            hideOverlayControls();
            startPlayback();
        }
    }

    /**
     * Releases the player again if the reference is still set, after the normal destroy work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Acts on key release. isInitialPress is true only for an event whose repeat count is 0, and
     * the play and pause cases below test it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;

        final boolean isInitialPress = event.getRepeatCount() == 0;

        switch (keyCode) {
            // Up and down show the overlay and click next or prev, which only refresh the overlay.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelControlsHide();
                showOverlayControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelControlsHide();
                showOverlayControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                handled = true;
                break;
            // Left and right restart the hide timer without showing the overlay, and report the
            // key as handled.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelControlsHide();
                scheduleControlsHide();
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelControlsHide();
                scheduleControlsHide();
                handled = true;
                break;
            // Centre or Enter toggles the overlay. If the overlay is up, it is hidden. If not, it
            // is shown and focus goes to pause while playing, or to play while paused.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideOverlayControls();
                    handled = true;
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                    handled = true;
                }
                break;
            // Pauses only on a first press while media is playing, and reports the key as handled
            // in every case.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isInitialPress && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                handled = true;
                break;
            // Plays on a first press while paused. Any other case, including repeated events while
            // paused, pauses and shows the play button.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (isInitialPress && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                    handled = true;
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                    handled = true;
                }
                break;
            // Starts playback only on a first press while paused, and is otherwise a handled
            // no-op.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isInitialPress && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                handled = true;
                break;
            // The overlay is shown before performClick. As a result, onClick finds the control row
            // visible and applies the 10 second step on the first key press.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelControlsHide();
                showOverlayControls();
                scheduleControlsHide();
                findViewById(R.id.exo_ffwd).performClick();
                handled = true;
                break;
            // Rewind keys follow the same route to the rewind button, so repeated presses add up
            // into one delayed seek.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelControlsHide();
                showOverlayControls();
                scheduleControlsHide();
                findViewById(R.id.exo_rew).performClick();
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * Channel up and down act on key press rather than release, and map to the same next and prev
     * clicks as D-pad up and down.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelControlsHide();
                showOverlayControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                handled = true;
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelControlsHide();
                showOverlayControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
