/*
 * Plays the movie catalogue from the local channel database in a full-screen VLC-based player, and
 * routes touch clicks and remote-control keys to it. onCreate builds the movie server base URL
 * from saved login values, wires the views, creates the VlcPlayer2 and fills the playlist through
 * loadMovies. onResume then starts the item whose number arrived as VIDEO_NUM, and onStop saves
 * the position and releases the player. Next and previous move an index held in the player's state
 * through the playlist with wrap-around, start the new item after a short delay and persist its
 * stream id and index in shared preferences. A popup lists audio and subtitle tracks, adjusts
 * their delays, loads an external subtitle file and remembers the choices in preferences.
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
import android.view.ViewGroup;
import android.view.Window;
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
import com.brivetor.tvorb.model.CategoryEntry;
import com.brivetor.tvorb.model.StreamItem;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.model.database.DataManager;
import com.brivetor.tvorb.view.player.VlcPlayer2;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import org.videolan.libvlc.Media;
import com.oscarsoftware.focus.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Registers itself as click listener for the player buttons and as FileChooserDialog callback, so
 * a chosen subtitle file comes back through onFileSelection; the navigation and surface callbacks
 * have empty or false-returning bodies.
 */
public class NSTVLCPlayerVODActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    VlcPlayer2 vlcPlayer;
    SurfaceHolder surfaceHolder;

    TextView videoStatusText;
    TextView displayText;
    SeekBar seekBar;
    ProgressBar loaderProgress;
    SurfaceView videoSurface;
    SurfaceView subtitlesSurface;
    LinearLayout videoStatusLayout;
    boolean seekingActive = false;
    /**
     * Milliseconds of pending seek gathered from fast-forward and rewind presses; it is applied in
     * one setTime call 1 s after the last press and then reset to 0.
     */
    private int seekOffsetMs = 0;
    /**
     * The catalogue number (StreamItem num) of the item to play, not a list index; it starts from
     * the VIDEO_NUM extra and is updated on next or previous, so onResume restarts the same item.
     */
    private int currentVideoNum = 0;

    TextView noAudioTrackText;
    TextView noSubtitleTrackText;

    public View aspectRatioButton;
    public View playButton;
    public View pauseButton;
    public View rewindButton;
    public View forwardButton;
    public View prevButton;
    public View nextButton;
    public View subtitleButton;
    public View listButton;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;

    ProgressBar progressBar;
    LinearLayout seekOverlayLayout;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    TextView seekOverlayText;
    Button browseSubtitleButton;

    RecyclerView recyclerView;
    Toolbar toolbar;
    RelativeLayout skyLayout;
    TextView noRecordText;
    TextView noStreamText;
    public boolean autoPlayEnabled = true;
    public long overlayDelayMs = 2500;
    public boolean resumeEnabled = true;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences.Editor playingPositionEditor;
    /**
     * Stream id of the item last started, parsed as an int from StreamItem.getStreamId.
     */
    public int currentVideoId;


    /**
     * Recreated each time the track popup opens; the dismiss calls in the listeners act on
     * whichever popup this field holds at that moment.
     */
    private PopupWindow subtitlePopup;
    public ArrayList<StreamItem> currentStreams;
    /**
     * Passed to every vlcPlayer.play call and to setStartPaused in restorePlayback.
     */
    public boolean startPaused = true;

    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;

    public View audioButton;
    /**
     * Holds the delayed play after next or previous; clearing it before each new press means only
     * the last of several rapid presses starts a stream.
     */
    Handler trackChangeHandler;
    /**
     * Carries the 7 s auto-hide of the controls.
     */
    Handler hideControlsHandler;
    /**
     * Hides the seek overlay 3 s after a seek is applied.
     */
    Handler seekOverlayHandler;
    /**
     * Delays applying the accumulated seek offset by 1 s after the last press.
     */
    Handler seekHandler;
    public boolean navigating = false;
    public boolean autoPlayNext = true;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsFromContext;
    /**
     * Category ids whose items excludeTitles drops from the playlist.
     */
    private ArrayList<String> filterKeys = new ArrayList<>();


    /**
     * Base URL passed to every play call; the stream id and the item's url value are passed
     * alongside it as separate arguments.
     */
    public String streamUrl;
    private String serverBaseUrl = "";


    private ArrayList<CategoryEntry> channelList;
    private ArrayList<CategoryEntry> favoriteChannels;
    private ArrayList<CategoryEntry> recentChannels;
    private ArrayList<StreamItem> excludedResults;
    private ArrayList<StreamItem> filteredMovies;
    /**
     * The list that next, previous and onResume play from; loadMovies makes it either the filtered
     * list or the raw database result.
     */
    private ArrayList<StreamItem> playlist;
    private SharedPreferences allowedFormatPrefs;
    private ArrayList<StreamItem> queuedStreams;
    private ArrayList<StreamItem> reserveStreams;
    private ArrayList<StreamItem> pendingStreams;
    private SimpleDateFormat timeFormatter;
    private static SharedPreferences timeFormatPrefs;


    RelativeLayout settingsLayout;

    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    AppBarLayout appBarLayout;
    /**
     * Set to this activity in onCreate; used for preferences, inflation and the file dialog.
     */
    public Context context;
    private DataManager favouritesStore;
    private ChannelDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        context = this;

        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsFromContext = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();

        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        // A missing extra gives 0; indexOfVideoNum then falls back to index 0 unless some item has
        // number 0.
        currentVideoNum = getIntent().getIntExtra("VIDEO_NUM", 0);

        serverBaseUrl = "http://" + serverUrl + ":" + serverPort + "/movie/"
                + username + "/" + password + "/";
        streamUrl = UrlUtils.normalizeUrl(serverBaseUrl);

        database = new ChannelDatabase(this);
        favouritesStore = new DataManager(context);
        // Handlers created here on the main thread bind to the main looper, so their delayed
        // runnables may touch views.
        trackChangeHandler = new Handler();
        hideControlsHandler = new Handler();
        seekOverlayHandler = new Handler();
        seekHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderProgress = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        videoStatusLayout = findViewById(R.id.app_video_status);
        videoStatusText = findViewById(R.id.app_video_status_text);
        subtitlesSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        surfaceHolder = videoSurface.getHolder();

        // The player receives the video surface, its holder, the status text, the seek bar and the
        // subtitle surface, so it can draw into them and update them itself.
        vlcPlayer = new VlcPlayer2(this, videoSurface, surfaceHolder, displayText, seekBar, subtitlesSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(timeFormat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        // Each control is wired only if the layout contains it.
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
        forwardButton = findViewById(R.id.exo_ffwd);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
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
        // All lists start empty so loadMovies and excludeTitles can append to them without null
        // checks.
        channelList = new ArrayList<>();
        favoriteChannels = new ArrayList<>();
        recentChannels = new ArrayList<>();
        excludedResults = new ArrayList<>();
        filteredMovies = new ArrayList<>();
        playlist = new ArrayList<>();
        queuedStreams = new ArrayList<>();
        reserveStreams = new ArrayList<>();
        pendingStreams = new ArrayList<>();
        // Runs synchronously against the database, before onResume reads playlist.
        loadMovies();

        seekTimePrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        // The saved seek time is reset to "0" on every creation; onStop later writes the real
        // position.
        seekTimeEditor.putString("currentSeekTime", "0");
        seekTimeEditor.apply();
    }

    /**
     * Keeps the items whose category id matches none of skipKeys. Results are appended to the
     * excludedResults field, and that same list object is returned, so items from earlier calls
     * remain in it. Example: items in categories 1, 2 and 3 with skipKeys [2] add the items of 1
     * and 3. A null category id throws NullPointerException.
     */
    private ArrayList<StreamItem> excludeTitles(ArrayList<StreamItem> streamItems, ArrayList<String> skipKeys) {
        for (StreamItem streamItem : streamItems) {
            boolean matched = false;
            for (String key : skipKeys) {
                if (streamItem.getCategoryId().equals(key)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                excludedResults.add(streamItem);
            }
        }
        return excludedResults;
    }

    @SuppressLint("ResourceType")
    private void showSubtitlePopup(Context context) {
        // Returns without showing anything unless a media player exists and is playing, so the
        // popup cannot open while paused or stopped.
        if (vlcPlayer == null || vlcPlayer.mediaPlayer == null || !vlcPlayer.mediaPlayer.isPlaying()) {
            return;
        }

        final RadioGroup radioGroupParent = findViewById(R.id.subtitle_radio_group);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        // Inflated from subtitle_layout; every view below is looked up in this inflated tree.
        View customView = layoutInflater.inflate(R.layout.subtitle_layout, radioGroupParent);

        //Instantiate popup window

        subtitlePopup = new PopupWindow(context);
        subtitlePopup.setContentView(customView);
        subtitlePopup.setWidth((ViewGroup.LayoutParams.MATCH_PARENT));
        subtitlePopup.setHeight((ViewGroup.LayoutParams.MATCH_PARENT));
        // Focusable, so the remote's keys reach the radio buttons inside the popup.
        subtitlePopup.setFocusable(true);
        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (vlcPlayer != null) {
                    // Each dismissal calls hideSystemUi on the player.
                    vlcPlayer.hideSystemUi();
                }
            }
        });

        //Find views and radio groups
        RelativeLayout relativeLayout = customView.findViewById(R.id.rl_subtitle_layout);
        final RadioGroup radioButtonSubTitles = customView.findViewById(R.id.subtitle_radio_group);
        final RadioGroup radioButtonAudioTracks = customView.findViewById(R.id.audio_radio_group);

        noAudioTrackText = customView.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = customView.findViewById(R.id.tv_no_subtitle_track);

        audioDelayPlus = customView.findViewById(R.id.audio_delay_plus);
        audioDelayText = customView.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = customView.findViewById(R.id.audio_delay_minus);

        subtitleDelayPlus = customView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = customView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = customView.findViewById(R.id.subtitle_delay_minus);

        browseSubtitleButton = customView.findViewById(R.id.bt_browse_subtitle);

        // The previously chosen track ids are read back as strings so the matching radio button
        // can be pre-checked.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

        audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
        String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

        boolean hasSubtitleTrack = false;
        boolean hasAudioTrack = false;

        // One radio button is built for each subtitle track the player reports; a null or empty
        // track array leaves the group empty and shows the no-subtitle text below.
        if (vlcPlayer != null && vlcPlayer.subtitleTracks != null && vlcPlayer.subtitleTracks.length > 0) {
            for (int i = 0; i < vlcPlayer.subtitleTracks.length; i++) {
                hasSubtitleTrack = true;

                //My radio button
                RadioButton radioButtonSubTitle = new RadioButton(context);
                radioButtonSubTitle.setText(vlcPlayer.subtitleTracks[i].name);

                // track id -1 (disabled) cannot be used as a view id, so a placeholder id stands for it
                if (vlcPlayer.subtitleTracks[i].id == -1) {
                    radioButtonSubTitle.setId(111111);
                } else {
                    radioButtonSubTitle.setId(vlcPlayer.subtitleTracks[i].id);
                }

                radioButtonSubTitle.setTextSize(18);
                radioButtonSubTitle.setTextColor(getResources().getColor(R.color.black));
                radioButtonSubTitle.setPadding(20, 10, 0, 0);
                radioButtonSubTitle.setOnFocusChangeListener(new FocusScaleListener(radioButtonSubTitle));

                // Pre-checking happens before the change listener is attached, so restoring the
                // saved choice neither calls setSubtitleTrack nor closes the popup.
                if (currentSubtitleTrack != null && currentSubtitleTrack.equals(String.valueOf(vlcPlayer.subtitleTracks[i].id))) {
                    radioButtonSubTitle.setChecked(true);
                }

                radioButtonSubTitles.addView(radioButtonSubTitle);
            }
        }

        if (vlcPlayer != null && vlcPlayer.audioTracks != null && vlcPlayer.audioTracks.length > 0) {
            for (int i = 0; i < vlcPlayer.audioTracks.length; i++) {
                hasAudioTrack = true;

                //My radio button
                RadioButton radioButtonAudioTrack = new RadioButton(context);
                radioButtonAudioTrack.setText(vlcPlayer.audioTracks[i].name);
                // Same placeholder scheme as for subtitles, with a different number so the
                // disabled entries of the two groups do not share an id.
                if (vlcPlayer.audioTracks[i].id == -1) {
                    radioButtonAudioTrack.setId(1111111);
                } else {
                    radioButtonAudioTrack.setId(vlcPlayer.audioTracks[i].id);
                }
                radioButtonAudioTrack.setTextColor(getResources().getColor(R.color.black));
                radioButtonAudioTrack.setTextSize(18);
                radioButtonAudioTrack.setOnFocusChangeListener(new FocusScaleListener(radioButtonAudioTrack));

                if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(vlcPlayer.audioTracks[i].id))) {
                    radioButtonAudioTrack.setChecked(true);
                }

                radioButtonAudioTracks.addView(radioButtonAudioTrack);
            }
        }

        // Each placeholder text is shown only when its group received no button.
        if (!hasSubtitleTrack) {

            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }

        if (!hasAudioTrack) {

            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }

        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }

        // Shows the player's current delays and writes them to preferences as the popup opens.
        updateDelayDisplay("audio");
        updateDelayDisplay("subtitle");

        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // libVLC delays are in microseconds, so 50000 is a 50 ms step; from 0, one press
                // gives 50000, shown as 50 ms.
                adjustAudioDelay(50000);
            }
        });

        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustAudioDelay(-50000);
            }
        });

        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleDelay(50000);
            }
        });

        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleDelay(-50000);
            }
        });

        // Maps the placeholder id back to track -1, saves the choice, applies it to the player,
        // then closes the popup after 500 ms.
        radioButtonSubTitles.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                if (checkedId == 111111) {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    vlcPlayer.setSubtitleTrack(-1);
                } else {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                    vlcPlayer.setSubtitleTrack(checkedId);
                }
                subtitleTrackEditor.apply();
                final int delay = 500; //milliseconds

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, delay);
            }
        });

        radioButtonAudioTracks.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                audioTrackEditor = audioTrackPrefs.edit();
                // 1111111 is the audio placeholder and stands for track -1.
                if (checkedId == 1111111) {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                    vlcPlayer.setAudioTrack(-1);
                } else {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                    vlcPlayer.setAudioTrack(checkedId);
                }
                audioTrackEditor.apply();

                final int delay = 500; //milliseconds

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, delay);

            }
        });

        // A click on the popup's root layout closes it.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitlePopup.dismiss();
            }
        });

        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileBrowser();
            }
        });

        //Set the location of the window on the screen
        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        // Shown centred horizontally and covering the screen, since width and height are
        // MATCH_PARENT.
        subtitlePopup.showAtLocation(customView, Gravity.CENTER_HORIZONTAL, 0, 0);

    }


    /**
     * Scales a view to 107% on focus and back to 100% on blur, animating X and Y separately over
     * 150 ms each, so the focused track row stands out on a remote-driven screen.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View row;

        public FocusScaleListener(View row) {
            this.row = row;
        }

        private void zoomIn(float f) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(row, "scaleX", f);
            scaleX.setDuration(150);
            scaleX.start();
        }

        private void zoomInY(float f) {
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(row, "scaleY", f);
            scaleY.setDuration(150);
            scaleY.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + row.getTag());
                zoomIn(1.07f);
                zoomInY(1.07f);
            } else if (!hasFocus) {
                zoomIn(1.0f);
                zoomInY(1.0f);
            }
        }
    }

    /**
     * Formats a delay for display by dividing the player's microsecond value by 1000: -100000
     * shows as -100 ms. The raw microsecond value is also saved as a string under
     * currentAudioTrackDelay or currentSubtitleTrackDelay. Any argument other than audio or
     * subtitle sets both labels to 0 ms without reading the player. The popup's delay views must
     * be bound first.
     */
    private void updateDelayDisplay(String audioOrSubtitles) {
        String delay;

        if (audioOrSubtitles.equals("audio")) {
            delay = "" + vlcPlayer.mediaPlayer.getAudioDelay() / 1000L;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            delay = delay + " ms";
            audioDelayText.setText(delay);
        } else if (audioOrSubtitles.equals("subtitle")) {
            delay = "" + vlcPlayer.mediaPlayer.getSpuDelay() / 1000L;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();

            delay = delay + " ms";
            subtitleDelayText.setText(delay);
        } else {
            delay = "";
            delay = delay + "0 ms";
            subtitleDelayText.setText(delay);
            audioDelayText.setText(delay);
        }
    }

    /**
     * Starts the item whose num equals videoNum, or the first item when none matches. It stores
     * the list index as the player's state, which next and previous step from, saves stream id and
     * index to preferences, shows "num - name" as status and calls play. A null or empty list does
     * nothing; the stream id must parse as an int.
     */
    private void playFromList(ArrayList<StreamItem> streamItems, int videoNum) {
        if (streamItems != null && streamItems.size() > 0) {
            int indexToPlay = indexOfVideoNum(streamItems, videoNum);
            String videoName = streamItems.get(indexToPlay).getName();
            String num = streamItems.get(indexToPlay).getNum();
            int id = Integer.parseInt(streamItems.get(indexToPlay).getStreamId());
            String ext = streamItems.get(indexToPlay).getUrl();
            vlcPlayer.setState(indexToPlay);
            if (playingVideoEditor != null) {
                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(streamItems.get(indexToPlay).getStreamId()));
                playingVideoEditor.apply();
            }
            if (playingPositionEditor != null) {
                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(indexToPlay));
                playingPositionEditor.apply();
            }
            currentVideoId = id;
            vlcPlayer.showStatus(num + " - " + videoName);
            vlcPlayer.play(streamUrl, id, ext, startPaused);

            // These flags are set after play returns; next and previous set seekPending to false
            // instead.
            vlcPlayer.seekPending = true;
            vlcPlayer.maxSet = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.restoreOnStart = false;
            hideControls();
        }
    }
    /**
     * Queues hideControls 7 s later. Callers cancel first, so at most one hide is pending and the
     * 7 s count restarts on each interaction.
     */
    private void scheduleControlsHide() {
        hideControlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelControlsHide() {
        hideControlsHandler.removeCallbacksAndMessages(null);
    }

    private void showPlayingState() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPausedState() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Steps the player's state index back by one, wrapping from 0 to the last index: with 5 items,
     * 0 becomes 4. It only moves the index; the caller starts playback.
     */
    private void playPrevious() {
        int selectedChannelNumber = vlcPlayer.getState();

        if (selectedChannelNumber == 0) {
            vlcPlayer.setState(playlist.size() - 1);
        } else {
            vlcPlayer.setState(selectedChannelNumber - 1);
        }
    }

    /**
     * Steps forward with wrap-around: with 5 items, 4 becomes 0 and 2 becomes 3.
     */
    private void playNext() {
        int selectedChannelNumber = vlcPlayer.getState();
        if (selectedChannelNumber == playlist.size() - 1) {
            vlcPlayer.setState(0);
        } else {
            vlcPlayer.setState(selectedChannelNumber + 1);
        }
    }

    /**
     * Linear search for the first item whose num parses to videoNum; returns 0 when nothing
     * matches, so an unknown number plays the first item. A non-numeric num throws
     * NumberFormatException.
     */
    public int indexOfVideoNum(ArrayList<StreamItem> streamItems, int videoNum) {
        int indexToPlay = 0;
        for (int i = 0; i < streamItems.size(); i++) {
            if (Integer.parseInt(streamItems.get(i).getNum()) == videoNum) {
                indexToPlay = i;
                break;
            }
        }
        return indexToPlay;
    }

    /**
     * delta is in microseconds, the unit libVLC uses for audio delay; the label and the stored
     * preference are refreshed after the new delay is set.
     */
    public void adjustAudioDelay(long delta) {
        long newDelay = vlcPlayer.mediaPlayer.getAudioDelay() + delta;
        vlcPlayer.mediaPlayer.setAudioDelay(newDelay);
        updateDelayDisplay("audio");
    }

    //MaterialDialogs Logic Here
    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        // Attaches the chosen file to the current media as a subtitle slave; the true argument
        // asks libVLC to select it at once.
        vlcPlayer.mediaPlayer.addSlave(Media.Slave.Type.Subtitle, Uri.fromFile(file), true);
    }

    /**
     * From Android 6.0, read access is a runtime permission: if it is missing, the system request
     * dialog starts with request code 1 and false is returned, so the caller does nothing on this
     * call. Earlier versions grant it at install time, so true is returned.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }

    /**
     * Hides the controls and the video surface and shows the no-channel message in the status
     * area; onResume uses it when the playlist is empty.
     */
    public void showNoChannelFound() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        videoStatusLayout.setVisibility(View.VISIBLE);
        videoStatusText.setText(getResources().getString(R.string.no_channel_found));
    }

    public void adjustSubtitleDelay(long delta) {
        long newDelay = vlcPlayer.mediaPlayer.getSpuDelay() + delta;
        vlcPlayer.mediaPlayer.setSpuDelay(newDelay);
        updateDelayDisplay("subtitle");
    }

    public void loadMovies() {

        // A positive restricted count turns on category filtering; otherwise the database result
        // is used unchanged and may be null.
        int totalCount = database.getRestrictedCount();
        int movieCategoryId = 0;

        // Category id 0 with stream type movie.
        currentStreams = database.getStreams(String.valueOf(movieCategoryId), "movie");

        if (totalCount > 0 && currentStreams != null) {
            if (filterKeys != null) {
                filteredMovies = excludeTitles(currentStreams, filterKeys);
            }
            // playlist becomes the same list object as filteredMovies.
            playlist = filteredMovies;
        } else {
            playlist = currentStreams;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false tells the navigation view not to show the item as selected.
        return false;
    }

    /**
     * The controls are the top box, the button row and the seek-bar time row; the top box's
     * visibility is what back and Enter test.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    /**
     * Only GONE and VISIBLE are swapped; an INVISIBLE view stays as it is.
     */
    public void toggleView(View layout) {
        if (layout.getVisibility() == View.GONE) {
            layout.setVisibility(View.VISIBLE);
        } else if (layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.GONE);
        }
    }


    /**
     * The dialog opens at the external storage root and offers any MIME type; the chosen file
     * arrives in onFileSelection.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .mimeType("*/*")
                    .show(this);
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
     * Called from onResume after playback starts. It re-hides the system bars, stretches the video
     * surface to fill its frame, hides the settings panel and shows the controls for 7 s. It then
     * focuses pause or play to match whether the player is running, so a remote's centre key acts
     * on the right button.
     */
    public void restorePlayback() {
        vlcPlayer.hideSystemUi();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(lp);
        settingsLayout.setVisibility(View.GONE);

        vlcPlayer.setStartPaused(startPaused);
        cancelControlsHide();
        showControls();
        scheduleControlsHide();
        if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {

        // Every back press clears the saved seek time.
        if (context != null) {
            seekTimePrefs = context.getSharedPreferences("currentSeekTime",
                    Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", "0");
            seekTimeEditor.apply();
        }

        // With the controls visible, the first back press only hides them; the next one leaves the
        // activity with the fade transition.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }


    /**
     * Every player button follows one rule: if the controls row is hidden, a click only reveals it
     * for 7 s, and the button's action runs only when the controls were already visible. Each
     * action also restarts the hide timer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // Aspect ratio cycles only while playing.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.cycleAspectRatio();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;

            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        // Successive presses within 1 s add up: two presses make seekOffsetMs
                        // 20000, shown as +20s, and a single jump to the current time plus 20000
                        // ms happens 1 s after the last press.
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffsetMs = seekOffsetMs + 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            // Zero or negative offsets print as they are, with the minus sign
                            // coming from the number: -10000 shows as -10s.
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The offset is added to the time read when the runnable fires,
                                // not when the button was pressed.
                                vlcPlayer.mediaPlayer.setTime((vlcPlayer.mediaPlayer.getTime() + seekOffsetMs));
                                seekOffsetMs = 0;
                                seekOverlayHandler.removeCallbacksAndMessages(null);
                                seekOverlayHandler.postDelayed(new Runnable() {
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
                    showControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();

                        // Cancels any play still waiting from an earlier press, so fast presses
                        // skip through titles and only the final one starts.
                        trackChangeHandler.removeCallbacksAndMessages(null);
                        navigating = true;
                        playNext();

                        // The state now holds the target index; the bounds check guards the list
                        // access.
                        final int currentIndex = vlcPlayer.getState();
                        if (playlist != null && currentIndex <= playlist.size() - 1) {
                            String videoName = playlist.get(currentIndex).getName();
                            String num = playlist.get(currentIndex).getNum();
                            // Remembered so that onResume restarts this item.
                            currentVideoNum = Integer.parseInt(num);
                            vlcPlayer.showStatus(num + " - " + videoName);
                            // The status text updates at once, while play waits 1500 ms.
                            trackChangeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.play(streamUrl, Integer.parseInt(playlist.get(currentIndex).getStreamId()), playlist.get(currentIndex).getUrl(), startPaused);

                                    vlcPlayer.seekPending = false;
                                    vlcPlayer.maxSet = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.restoreOnStart = false;
                                }
                            }, 1500);

                            // The id and index are saved immediately, before the delayed play
                            // runs.
                            currentVideoId = Integer.parseInt(playlist.get(currentIndex).getStreamId());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(currentIndex).getStreamId()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(currentIndex));
                                playingPositionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
                        // Pausing swaps in the play button and moves focus to it, so a second
                        // centre press resumes.
                        vlcPlayer.mediaPlayer.pause();
                        showPausedState();
                        playButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPlayingState();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;


            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();

                        trackChangeHandler.removeCallbacksAndMessages(null);
                        // Mirror of the next branch, stepping back with wrap-around.
                        playPrevious();
                        navigating = true;
                        final int currentIndex = vlcPlayer.getState();
                        if (playlist != null && currentIndex <= playlist.size() - 1) {
                            String videoName = playlist.get(currentIndex).getName();
                            String num = playlist.get(currentIndex).getNum();
                            currentVideoNum = Integer.parseInt(num);
                            vlcPlayer.showStatus(num + " - " + videoName);
                            trackChangeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.play(streamUrl, Integer.parseInt(playlist.get(currentIndex).getStreamId()), playlist.get(currentIndex).getUrl(), startPaused);

                                    vlcPlayer.seekPending = false;
                                    vlcPlayer.maxSet = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.restoreOnStart = false;
                                }
                            }, 1500);

                            currentVideoId = Integer.parseInt(playlist.get(currentIndex).getStreamId());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(currentIndex).getStreamId()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(currentIndex));
                                playingPositionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        // Each press subtracts 10 s; three presses give -30000, shown as -30s.
                        seekOffsetMs = seekOffsetMs - 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The target time is clamped at 0: at 12000 ms with an offset of
                                // -30000, the player seeks to 0.
                                if (vlcPlayer.mediaPlayer.getTime() + seekOffsetMs > 0) {
                                    vlcPlayer.mediaPlayer.setTime((vlcPlayer.mediaPlayer.getTime() + seekOffsetMs));
                                } else {
                                    vlcPlayer.mediaPlayer.setTime(0);
                                }
                                seekOffsetMs = 0;
                                seekOverlayHandler.removeCallbacksAndMessages(null);
                                seekOverlayHandler.postDelayed(new Runnable() {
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
                    showControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // The popup itself refuses to open unless the player is playing.
                    showSubtitlePopup(context);
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first one after onCreate, restarts the item numbered
        // currentVideoNum through playFromList, or shows the empty message, and then restores the
        // control layout.
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
            if (playlist != null && playlist.size() != 0) {
                playFromList(playlist, currentVideoNum);
            } else {
                showNoChannelFound();
            }
            restorePlayback();
        }
    }

    @Override
    protected void onStop() {
        // A pending next or previous play is dropped before the player is released, so it cannot
        // start after stop.
        trackChangeHandler.removeCallbacksAndMessages(null);
        if (vlcPlayer != null && vlcPlayer.mediaPlayer != null) {
            // The current time in milliseconds is saved as a string under currentSeekTime before
            // release.
            long timeStamp = vlcPlayer.mediaPlayer.getTime();
            seekTimePrefs = context.getSharedPreferences("currentSeekTime",
                    Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(timeStamp));
            seekTimeEditor.apply();
            vlcPlayer.release();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vlcPlayer != null) {
            // Releases the player on destruction too, as onStop does.
            vlcPlayer.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Channel keys reveal the controls first, so the performed click takes the action branch
        // of onClick instead of only showing the controls.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                break;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // initialPress is 1 when the event's repeat count is 0, else 0.
        int repeatCount = event.getRepeatCount();
        int initialPress;
        if (repeatCount == 0) {
            initialPress = 1;
        } else {
            initialPress = 0;
        }
        switch (keyCode) {
            // D-pad up and down change the title like the channel keys, revealing the controls
            // first so the click acts.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            // Left and right only restart the 7 s hide timer.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Centre and Enter toggle the controls: when hidden they are shown with focus on
                // the button matching the play state, and when the top box is visible they are
                // hidden.
                if (findViewById(R.id.app_video_top_box).getVisibility() != View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                } else {
                    hideControls();
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Plays on a first press while not playing; any other case, a playing player
                // included, pauses.
                if (initialPress != 0 && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // The stop and pause keys only pause, and only on a first press while playing.
                if (initialPress != 0) {
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        vlcPlayer.mediaPlayer.pause();
                        showPausedState();
                        playButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                // Reveals the controls so the performed rewind click seeks instead of only showing
                // them.
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                // Same as rewind, forwarding to the fast-forward button.
                findViewById(R.id.exo_ffwd).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (initialPress != 0) {
                    if (!vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        vlcPlayer.mediaPlayer.play();
                        showPlayingState();
                        pauseButton.requestFocus();
                    }
                }
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }


}
