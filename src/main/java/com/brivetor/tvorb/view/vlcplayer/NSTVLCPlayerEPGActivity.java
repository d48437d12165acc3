/*
 * Runs a fullscreen live-TV player on top of VideoPlayer3, whose libVLC media player is reached
 * through player.mediaPlayer. onCreate reads the stored login, builds the stream base URL and
 * turns the intent's category id into categoryFilter. Each onResume then picks the channel list
 * (all live channels minus blocked categories, favourites, or one category) and plays the entry
 * whose channel number equals videoNum. Channels change through the prev/next buttons, remote keys
 * and typed digits. Each switch keeps player.getState() as an index into currentChannels, saves
 * the stream id and position to shared preferences and shows the now/next programme from the EPG
 * table. Three Handlers delay or coalesce work: the stream start, the EPG lookup and the auto-hide
 * of the controls.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.brivetor.tvorb.model.FavouriteEntry;
import com.brivetor.tvorb.model.StreamItem;
import com.brivetor.tvorb.model.database.CategoryItem;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.model.database.DataManager;
import com.brivetor.tvorb.model.pojo.EpgItem;
import com.brivetor.tvorb.view.player.VideoPlayer3;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import org.videolan.libvlc.Media;
import com.oscarsoftware.focus.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Acts as its own click, file-chooser and navigation listener. The navigation and SurfaceHolder
 * callbacks have empty bodies here, so clicks, keys and lifecycle methods hold all of the logic.
 */
public class NSTVLCPlayerEPGActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {
    /**
     * Static, so every instance of the activity shares it; it is only read in onCreate to build
     * timeFormatter.
     */
    private static SharedPreferences timeFormatPrefs;
    VideoPlayer3 player;
    SurfaceView videoSurface;
    SurfaceHolder surfaceHolder;
    ChannelDatabase database;
    LinearLayout videoStatusLayout;
    TextView videoStatusText;
    RecyclerView channelList;
    ProgressBar loader;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    SeekBar seekBar;
    TextView audioDelayText;
    ProgressBar epgProgressBar;
    SurfaceView subtitlesSurface;
    TextView subtitleDisplay;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;
    LinearLayout channelJumpLayout;
    TextView channelJumpText;
    /**
     * Holds the delayed stream start posted by prev/next; clearing it on each press and in onPause
     * drops a start that has not fired yet.
     */
    Handler mainHandler;
    /**
     * Runs the 7 s auto-hide of the controls. cancelHideControls clears every message on it, so
     * cancel followed by schedule restarts the countdown instead of adding a second one.
     */
    Handler hideControlsHandler;
    Handler overlayHandler;
    /**
     * Runs the 3 s timeout that ends digit entry; each new digit clears it, so the timeout counts
     * from the last key.
     */
    Handler numberInputHandler;
    /**
     * Normalised base URL; initAndPlay receives it together with a numeric stream id for every
     * channel start.
     */
    public String streamUrl;
    /**
     * Stream id of the channel last started by playChannelAt, prev/next or digit entry.
     */
    public int currentStreamId;
    /**
     * Read from the "allowedFormat" preference and passed unchanged to every initAndPlay call.
     */
    public String allowedFormat;
    public TextView currentProgramText;
    public TextView currentTimeText;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    /**
     * Runs the 300 ms delayed EPG lookup; each switch clears it first, so only the newest
     * channel's programme gets shown.
     */
    Handler playHandler;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    View audioDelayPlus;
    View audioDelayMinus;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    public Context context;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewButton;
    public View ffwdButton;
    public View listButton;
    public View aspectButton;
    public View subtitleButton;
    public View audioButton;
    /**
     * Full live list loaded with category id "0" by loadLiveChannels, before blocked categories
     * are filtered out.
     */
    public ArrayList<StreamItem> channels;
    /**
     * Starts as a new empty list in loadFavouriteChannels and is replaced only by a non-empty
     * favourites list, so it is never null once loaded.
     */
    public ArrayList<StreamItem> favouriteChannels;
    public ImageView channelLogo;
    public LinearLayout seekTimeLayout;
    public RelativeLayout middleLayout;
    public boolean autoStart = true;
    public long overlayDelayMs = 2500;
    public boolean showOverlay = true;
    /**
     * Passed to initAndPlay and to player.hideControls for every start and stop.
     */
    public boolean fullscreen = true;
    /**
     * Set to true whenever prev or next switches the channel.
     */
    public boolean channelSwitching = false;
    public boolean autoHideControls = true;
    boolean isActive = false;
    /**
     * Stays true until updateCurrentProgram finds an airing programme with a title; while true,
     * the EPG labels read "No Program Found".
     */
    public boolean isNowEmpty = true;
    /**
     * "0" selects all live channels, "-1" selects favourites, and any other value is a category
     * id; onResume dispatches on it.
     */
    String categoryFilter = "";
    boolean pausedInBackground = false;
    /**
     * Collects typed digits until the 3 s timeout; the timeout reads it and then empties it.
     */
    StringBuilder channelNumberInput = new StringBuilder();
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SimpleDateFormat timeFormatter;
    /**
     * A channel number as returned by getNum, not a list index. indexOfChannelId turns it into a
     * position in currentChannels.
     */
    private int videoNum = 0;
    private ArrayList<StreamItem> filteredChannels;
    private ArrayList<StreamItem> allowedChannels;
    /**
     * The list currently being browsed. player.getState() indexes into it, so prev/next and digit
     * entry depend on it matching what was loaded in onResume.
     */
    private ArrayList<StreamItem> currentChannels;
    private ArrayList<StreamItem> searchResults;
    private ArrayList<StreamItem> recentChannels;
    private DataManager favouritesStore;
    private SharedPreferences.Editor playingEditor;
    private SharedPreferences.Editor positionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    /**
     * Last result of the category query. If database were null it keeps its previous value, which
     * would then become currentChannels.
     */
    private ArrayList<StreamItem> liveChannelsByName;
    private SharedPreferences openedVideoPrefs;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsCopy;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences playingPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private ArrayList<CategoryItem> categories;
    /**
     * Category ids whose locked flag is "1". Channels in these categories are dropped from the
     * all-channels list and refused in digit entry.
     */
    private ArrayList<String> blockedCategoryIds = new ArrayList<>();
    private String baseUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must be called before setContentView; the framework throws if the
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_full_epg);

        overridePendingTransition(R.anim
                .fade_out, R.anim.fade_in);

        context = this;

        // Both handles open the same "loginPrefs" file. The copy is only tested for null in
        // updateCurrentProgram.
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsCopy = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        // The editors are kept as fields, so playChannelAt and the prev/next handlers can record
        // the playing stream id and list position without reopening the preferences.
        playingPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingEditor = playingPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        positionEditor = playingPositionPrefs.edit();
        openedVideoPrefs = context.getSharedPreferences("openedVideo", MODE_PRIVATE);

        String prefUsername = loginPrefs.getString("username", "");
        String prefPassword = loginPrefs.getString("password", "");
        String prefServerUrl = loginPrefs.getString("serverUrl", "");
        String prefServerPort = loginPrefs.getString("serverPort", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");

        // Missing int extras default to 0. VIDEO_NUM is a channel number matched against getNum,
        // and OPENED_CAT_ID chooses the list, so a missing category extra means all live channels.
        int openedVideoID = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        String streamType = getIntent().getStringExtra("STREAM_TYPE");
        String videoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        int openedCatID = getIntent().getIntExtra("OPENED_CAT_ID", 0);
        String epgChannelId = getIntent().getStringExtra("EPG_CHANNEL_ID");
        String epgChannelLogo = getIntent().getStringExtra("EPG_CHANNEL_LOGO");

        // The opened stream id is stored at once; prev/next later overwrite it with each
        // switched-to stream id.
        SharedPreferences.Editor openedVideoEditor = openedVideoPrefs.edit();
        openedVideoEditor.putInt("openedVideoID", openedVideoID);
        openedVideoEditor.apply();

        baseUrl = "http://" + prefServerUrl + ":" + prefServerPort + "/live/" + prefUsername + "/" + prefPassword + "/";

        streamUrl = UrlUtils.normalizeUrl(baseUrl);

        // database must be created before loadBlockedCategoryIds further down, which dereferences
        // it without a null check.
        database = new ChannelDatabase(this);
        favouritesStore = new DataManager(context);
        mainHandler = new Handler();
        hideControlsHandler = new Handler();
        overlayHandler = new Handler();
        playHandler = new Handler();
        numberInputHandler = new Handler();

        videoSurface = findViewById(R.id.sfView);
        videoStatusLayout = findViewById(R.id.app_video_status);
        videoStatusText = findViewById(R.id.app_video_status_text);
        subtitlesSurface = findViewById(R.id.subtitles_surface);
        subtitleDisplay = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);
        epgProgressBar = findViewById(R.id.progressBar);
        seekTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextProgramTimeText = findViewById(R.id.tv_next_program_time);
        channelList = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        surfaceHolder = videoSurface.getHolder();
        // Everything that controls playback below goes through this object and its mediaPlayer
        // field; the player also owns the current list index through setState/getState.
        player = new VideoPlayer3(this, videoSurface, surfaceHolder, subtitleDisplay, seekBar, subtitlesSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);
        appBar.requestFocusFromTouch();

        timeFormatPrefs = context.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormatString = timeFormatPrefs.getString("timeFormat", "");
        // The pattern comes from preferences and formats the EPG start and end times shown under
        // the now and next titles.
        timeFormatter = new SimpleDateFormat(timeFormatString);

        // exo_next and exo_prev get the listener here and again below. setOnClickListener replaces
        // the earlier one, so each click still reaches onClick once.
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        // The null checks let the layout omit any of these buttons without a crash during setup.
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
        ffwdButton = findViewById(R.id.exo_ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(this);
        }

        rewButton = findViewById(R.id.exo_rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(this);
        }
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }

        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) {
            aspectButton.setOnClickListener(this);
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

        filteredChannels = new ArrayList<>();
        allowedChannels = new ArrayList<>();
        currentChannels = new ArrayList<>();
        searchResults = new ArrayList<>();
        recentChannels = new ArrayList<>();
        // Loaded once per creation. Later changes to locked categories are only picked up when the
        // activity is created again.
        blockedCategoryIds = loadBlockedCategoryIds();

        // All three branches give String.valueOf(openedCatID); for example, 0 gives "0" (all
        // live), -1 gives "-1" (favourites) and 12 gives "12" (category 12).
        if (openedCatID == 0) {
            categoryFilter = "0";
        } else if (openedCatID == -1) {
            categoryFilter = "-1";
        } else {
            categoryFilter = String.valueOf(openedCatID);
        }
    }

    /**
     * libVLC keeps audio delay in microseconds. A +50000 step from 0 gives 50000 µs, which
     * updateDelayLabel shows as "50 ms" and saves.
     */
    public void adjustAudioDelay(long delay) {
        long currentAudioDelay = player.mediaPlayer.getAudioDelay();
        long newAudioDelay = (currentAudioDelay + delay);
        player.mediaPlayer.setAudioDelay(newAudioDelay);
        updateDelayLabel("audio");
    }

    /**
     * Same as adjustAudioDelay but for the subtitle (SPU) delay. Two minus presses from 0 give
     * -100000 µs, shown as "-100 ms".
     */
    public void adjustSubtitleDelay(long delay) {
        long currentSpuDelay = player.mediaPlayer.getSpuDelay();
        long newSpuDelay = (currentSpuDelay + delay);
        player.mediaPlayer.setSpuDelay(newSpuDelay);
        updateDelayLabel("subtitle");
    }

    /**
     * Keeps only channels whose category id matches none of the given ids, replaces the
     * filteredChannels field with the new list and returns it. For example, categories [A, B, A]
     * with ids [A] leave only the B channel; an empty id list keeps every channel.
     */
    private ArrayList<StreamItem> filterChannels(ArrayList<StreamItem> channels, ArrayList<String> channelIds) {
        filteredChannels = new ArrayList<>();

        for (StreamItem m : channels) {

            boolean match = false;
            for (String s : channelIds) {
                if (m.getCategoryId().equals(s)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                filteredChannels.add(m);
            }
        }
        return filteredChannels;
    }

    /**
     * Loads the live streams of one category and makes them the browsed list. A null result leaves
     * currentChannels null, and onResume then shows "no channel found".
     */
    public void loadChannelsByCategory(String categoryId) {
        if (database != null) {
            liveChannelsByName = database.getStreams(categoryId, "live");
        }
        currentChannels = liveChannelsByName;
    }

    /**
     * Builds the audio/subtitle popup only while media is playing; otherwise the click does
     * nothing. It adds one radio button per track, pre-checks the saved choice, wires the ±50 ms
     * delay buttons and the subtitle file browser, and shows the popup over the whole window.
     */
    @SuppressLint("ResourceType")
    private void showTrackSelectionPopup(Context context) { //popupwindow display method

        if (player != null) {
            if (player.mediaPlayer != null) {
                if (player.mediaPlayer.isPlaying()) {


                    final RadioGroup radioGroup = this.findViewById(R.id.subtitle_radio_group);
                    LayoutInflater layoutInflater
                            = (LayoutInflater) context
                            .getSystemService(LAYOUT_INFLATER_SERVICE);

                    assert layoutInflater != null;
                    View popupView = layoutInflater.inflate(R.layout.subtitle_layout, radioGroup);

                    subtitlePopup = new PopupWindow(context);
                    subtitlePopup.setContentView(popupView);

                    subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

                    subtitlePopup.setFocusable(true);
                    // Every dismissal, whether by track choice, tapping the backdrop or the back
                    // key, puts the player back into immersive mode.
                    subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (player != null) {
                                player.enterImmersiveMode();
                            }
                        }
                    });

                    RelativeLayout rl = popupView.findViewById(R.id.rl_subtitle_layout);

                    RadioGroup subtitle_radio_group = popupView.findViewById(R.id.subtitle_radio_group);
                    RadioGroup audio_radio_group = popupView.findViewById(R.id.audio_radio_group);
                    noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
                    noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);

                    audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
                    audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
                    audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);

                    subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
                    subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
                    subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);

                    browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

                    // Saved track ids are strings, with "-1" meaning the track is off; they are
                    // compared with String.valueOf of each track's id.
                    subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
                    String prefCurrentSubtitleTrackId = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

                    audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
                    String prefCurrentAudioTrackId = audioTrackPrefs.getString("currentAudioTrack", "");

                    boolean hasSubtitleTrack = false;
                    boolean hasAudioTrack = false;


                    if (player != null) {
                        if (player.subtitleTracks != null) {
                            if (player.subtitleTracks.length > 0) {
                                for (int i = 0; i < player.subtitleTracks.length; i++) {
                                    hasSubtitleTrack = true;
                                    RadioButton rb = new RadioButton(context); // dynamically creating RadioButton and adding to RadioGroup.
                                    rb.setText(player.subtitleTracks[i].name);
                                    // Track id -1 (off) is View.NO_ID, the value RadioGroup
                                    // reports when nothing is checked, so the button gets the
                                    // substitute id 111111. The subtitle listener maps it back to
                                    // -1.
                                    if (player.subtitleTracks[i].id == -1) {
                                        rb.setId(111111);
                                    } else {
                                        rb.setId(player.subtitleTracks[i].id);
                                    }
                                    rb.setTextSize(18);
                                    rb.setTextColor(getResources().getColor(R.color.black));
                                    rb.setPadding(20, 10, 0, 0);
                                    // Grows the focused button slightly, so D-pad navigation shows
                                    // which track is selected.
                                    rb.setOnFocusChangeListener(new ScaleFocusListener(rb));

                                    // Only the button whose track id equals the saved id is
                                    // pre-checked. The group listeners are attached after all
                                    // buttons are added, so this pre-check does not trigger the
                                    // save-and-dismiss handler.
                                    if (prefCurrentSubtitleTrackId != null) {
                                        if (prefCurrentSubtitleTrackId.equals(String.valueOf(player.subtitleTracks[i].id))) {
                                            rb.setChecked(true);
                                        }
                                    }

                                    subtitle_radio_group.addView(rb);
                                }
                            }
                        }
                    }
                    if (player != null) {
                        if (player.audioTracks != null) {
                            if (player.audioTracks.length > 0) {
                                for (int i = 0; i < player.audioTracks.length; i++) {
                                    hasAudioTrack = true;
                                    RadioButton rb = new RadioButton(context); // dynamically creating RadioButton and adding to RadioGroup.
                                    rb.setText(player.audioTracks[i].name);
                                    // The audio "off" track uses a different substitute id,
                                    // 1111111, which the audio listener maps back to -1.
                                    if (player.audioTracks[i].id == -1) {
                                        rb.setId(1111111);
                                    } else {
                                        rb.setId(player.audioTracks[i].id);
                                    }

                                    rb.setTextColor(getResources().getColor(R.color.black));
                                    rb.setTextSize(18);
                                    rb.setOnFocusChangeListener(new ScaleFocusListener(rb));

                                    if (prefCurrentAudioTrackId != null) {
                                        if (prefCurrentAudioTrackId.equals(String.valueOf(player.audioTracks[i].id))) {
                                            rb.setChecked(true);
                                        }
                                    }
                                    audio_radio_group.addView(rb);
                                }
                            }
                        }
                    }

                    // Shows the "no track" label when the loop added no buttons, which covers both
                    // a null and an empty track array.
                    if (hasSubtitleTrack == false) {
                        if (noSubtitleTrackText != null) {
                            noSubtitleTrackText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noSubtitleTrackText != null) {
                            noSubtitleTrackText.setVisibility(View.GONE);
                        }
                    }

                    if (hasAudioTrack == false) {
                        if (noAudioTrackText != null) {
                            noAudioTrackText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noAudioTrackText != null) {
                            noAudioTrackText.setVisibility(View.GONE);
                        }
                    }
                    // Fills both delay labels from the player's current values; this also writes
                    // those values to the delay preferences.
                    updateDelayLabel("audio");
                    updateDelayLabel("subtitle");

                    // Each press moves the delay by 50000 µs, that is 50 ms; minus presses can go
                    // below zero.
                    audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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

                    // Saves the choice, applies it to the player, then closes the popup half a
                    // second later. The substitute id 111111 is stored and applied as -1.
                    subtitle_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            subtitleEditor = subtitleTrackPrefs.edit();

                            if (checkedId == 111111) {
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                player.setSubtitleTrack(-1);
                            } else {
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                                player.setSubtitleTrack(checkedId);
                            }
                            subtitleEditor.apply();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    subtitlePopup.dismiss();
                                }
                            }, 500);
                        }
                    });

                    // Same flow as for subtitles, with 1111111 as the substitute id for the "off"
                    // audio track.
                    audio_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            audioEditor = audioTrackPrefs.edit();
                            if (checkedId == 1111111) {
                                audioEditor.putString("currentAudioTrack", String.valueOf(-1));
                                player.setAudioTrack(-1);
                            } else {
                                audioEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                                player.setAudioTrack(checkedId);
                            }
                            audioEditor.apply();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    subtitlePopup.dismiss();
                                }
                            }, 500);
                        }
                    });

                    // rl is the popup's full-size backdrop, so a tap anywhere outside the track
                    // panels closes the popup.
                    rl.setOnClickListener(new View.OnClickListener() {

                        // Dismiss popup window on touch outside of it
                        public void onClick(View v) {
                            subtitlePopup.dismiss();

                        }

                    });

                    // The chosen file arrives later in onFileSelection. Without storage
                    // permission, the first press only asks for it.
                    browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFileBrowser();
                        }
                    });

                    // The popup is sized MATCH_PARENT in both directions, so showing it at the
                    // centre covers the whole window.
                    subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                    subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        }
    }

    /**
     * Reads the delay in microseconds, shows it divided by 1000 as milliseconds and saves the raw
     * microsecond value as a string. Integer division truncates, so 1500 µs shows "1 ms" while
     * "1500" is saved. Any other type only resets both labels to "0 ms" and leaves the player
     * unchanged.
     */
    private void updateDelayLabel(String delayType) { //delay textview update method

        if (delayType.equals("audio")) {
            String showAudioDelay = "" + player.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            String audioDelay = showAudioDelay + " ms";
            audioDelayText.setText(audioDelay);
        } else if (delayType.equals("subtitle")) {

            String showSubtitleDelay = "" + player.mediaPlayer.getSpuDelay() / 1000;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            String subtitleDelay = showSubtitleDelay + " ms";
            subtitleDelayText.setText(subtitleDelay);
        } else {
            String noDelay = ("" + "0 ms");
            subtitleDelayText.setText(noDelay);
            audioDelayText.setText(noDelay);
        }
    }

    /**
     * channelNum is a channel number, not a position. The method finds the matching index, stores
     * it as player state, saves stream id and index, starts the stream at once and looks up the
     * EPG 300 ms later. It returns silently for a null or empty list.
     */
    private void playChannelAt(ArrayList<StreamItem> currentlist, int channelNum) {

        if (currentlist == null) {
            return;
        }

        if (currentlist.size() <= 0) {
            return;
        }

        // For channel numbers ["101", "102", "105"], channelNum 105 gives index 2; 999 matches
        // nothing and falls back to index 0, the first channel.
        final int currentPosition = indexOfChannelId(currentlist, channelNum);
        final String videoTitle = currentlist.get(currentPosition).getName();
        final String showVideoNum = currentlist.get(currentPosition).getNum();
        // Stream ids are stored as strings; a non-numeric id makes parseInt throw
        // NumberFormatException.
        final int streamId = Integer.parseInt(currentlist.get(currentPosition).getStreamId());

        final String currentEpgChannelId = currentlist.get(currentPosition).getEpgChannelId();
        final String currentEpgChannelLogo = currentlist.get(currentPosition).getStreamIcon();

        player.setState(currentPosition);

        if (playingEditor != null) {
            playingEditor.putString("currentlyPlayingVideo", String.valueOf(currentlist.get(currentPosition).getStreamId()));
            playingEditor.apply();
        }
        if (positionEditor != null) {
            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(currentPosition));
            positionEditor.apply();
        }
        currentStreamId = streamId;
        player.showStatus(showVideoNum + " - " + videoTitle);
        player.initAndPlay(streamUrl, streamId, allowedFormat, fullscreen);
        player.retryCount = 0;
        player.retrying = false;
        // Drops a lookup still pending from an earlier switch, so the previous channel's programme
        // cannot overwrite the new "Loading..." labels.
        playHandler.removeCallbacksAndMessages(null);
        showLoadingProgram();
        playHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCurrentProgram(currentEpgChannelId, currentEpgChannelLogo);
            }
        }, 300);
        // In onResume, startPlayback runs right after this and shows the controls again for 7 s.
        hideControls();
    }

    /**
     * Returns true as soon as any item's category id equals any listed id. An empty item list or
     * an empty id list gives false.
     */
    private boolean containsAnyId(ArrayList<StreamItem> m, ArrayList<String> cats) {

        for (StreamItem item : m) {
            for (String s : cats) {
                if (item.getCategoryId().equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends each category id whose locked flag is "1" to the existing field list and returns
     * that same list, so a second call would add duplicate ids. A null category list leaves it
     * unchanged.
     */
    private ArrayList<String> loadBlockedCategoryIds() {

        categories = database.getRestrictedCategories();
        if (categories != null) {
            for (CategoryItem item : categories) {
                if (item.getLocked().equals("1")) {
                    blockedCategoryIds.add(item.getCategoryId());
                }
            }
        }
        return blockedCategoryIds;
    }

    /**
     * Shown when no airing programme with a title is found. The progress bar is zeroed and the
     * time labels are emptied.
     */
    private void showNoProgram() {

        epgProgressBar.setProgress(0);
        currentProgramText.setText("Now: No Program Found");
        currentTimeText.setText("");
        nextProgramText.setText("Next: No Program Found");
        nextProgramTimeText.setText("");
    }

    /**
     * Placeholder text while a delayed EPG lookup is pending after a channel switch.
     */
    private void showLoadingProgram() {

        epgProgressBar.setProgress(0);
        currentProgramText.setText("Now: Loading...");
        currentTimeText.setText("");
        nextProgramText.setText("Next: Loading...");
        nextProgramTimeText.setText("");
    }

    /**
     * Posts without clearing earlier posts; every caller in this class calls cancelHideControls
     * first, so only one countdown is active at a time.
     */
    private void scheduleHideControls() {
        hideControlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelHideControls() {
        hideControlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Playing state: only the pause button is visible.
     */
    private void showPauseButton() {

        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Paused state: only the play button is visible.
     */
    private void showPlayButton() {

        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only moves the index, wrapping from the first channel to the last; the caller reads getState
     * and starts the stream. With 5 channels, 0 becomes 4 and 3 becomes 2.
     */
    private void playPrevious() {

        final int currentItem = player.getState();
        if (currentItem == 0) {
            player.setState(currentChannels.size() - 1);

        } else {
            player.setState(currentItem - 1);
        }
    }

    /**
     * Wraps from the last channel to the first; with 5 channels, 4 becomes 0 and 2 becomes 3.
     */
    private void playNext() {

        final int currentItem = player.getState();
        if (currentItem == currentChannels.size() - 1) {
            player.setState(0);
        } else {
            player.setState(currentItem + 1);
        }
    }

    /**
     * Linear search comparing each entry's getNum, parsed as an int, with currentId. The first
     * match wins, and no match returns 0. A non-numeric number string makes parseInt throw.
     */
    public int indexOfChannelId(ArrayList<StreamItem> currentPlaylist, int currentId) {
        for (int i = 0; i < currentPlaylist.size(); i++) {
            if (Integer.parseInt(currentPlaylist.get(i).getNum()) == currentId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Walks the channel's EPG entries in stored order. The first entry that is airing now and has
     * non-zero progress decides the result: with a title it fills the "Now" labels, the progress
     * bar and the logo, and entry i+1 becomes "Next". Entries that are airing but have zero
     * progress are skipped.
     */
    public void updateCurrentProgram(String channelId, String streamIcon) {

        isNowEmpty = true;
        if (database != null && loginPrefsCopy != null) {
            if (channelId != null && !channelId.equals("")) {
                ArrayList<EpgItem> epgList = database.getEpgItems(channelId);

                if (epgList != null) {
                    for (int i = 0; i < epgList.size(); i++) {
                        String start = epgList.get(i).getStart();
                        String end = epgList.get(i).getEnd();
                        String epgTitle = epgList.get(i).getTitle();
                        Long startTime = UrlUtils.parseTimestamp(start);
                        Long endTime = UrlUtils.parseTimestamp(end);
                        boolean isNow = UrlUtils.isAiring(startTime, endTime, this);

                        if (isNow) {
                            int progress = UrlUtils.getProgress(startTime, endTime, this);
                            // The bar is set to 100 minus the value from getProgress; for example,
                            // 25 gives a bar of 75. If that gives 0 or the title is blank, the
                            // search stops and "No Program Found" is shown.
                            if (progress != 0) {
                                int pos = 100 - progress;
                                if (pos != 0 && epgTitle != null && !epgTitle.equals("")) {
                                    isNowEmpty = false;
                                    epgProgressBar.setProgress(pos);
                                    currentProgramText.setText("Now: " + epgTitle);
                                    currentTimeText.setText(timeFormatter.format(startTime) + " - " + timeFormatter.format(endTime));

                                    // The logo is loaded only when a current programme was found.
                                    // With no icon on devices older than Lollipop, the previous
                                    // image stays.
                                    if (streamIcon != null && !streamIcon.equals("")) {
                                        Picasso.with(context)
                                                .load(streamIcon)
                                                .placeholder(R.drawable.logo_placeholder_white)
                                                .into(channelLogo);
                                    } else {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            channelLogo.setImageDrawable(context.getResources().
                                                    getDrawable(R.drawable.logo_placeholder_white, null));
                                        }
                                    }

                                    // With no following entry, the "Next" labels keep their
                                    // earlier text, such as the "Loading..." set before the
                                    // lookup.
                                    if ((i + 1) < epgList.size()) {
                                        String nextStart = epgList.get((i + 1)).getStart();
                                        String nextEnd = epgList.get((i + 1)).getEnd();
                                        String nextEpgTitle = epgList.get((i + 1)).getTitle();
                                        Long nextStartTime = UrlUtils.parseTimestamp(nextStart);
                                        Long nextEndTime = UrlUtils.parseTimestamp(nextEnd);
                                        nextProgramTimeText.setText(timeFormatter.format(nextStartTime) + " - " + timeFormatter.format(nextEndTime));
                                        nextProgramText.setText("Next: " + nextEpgTitle);
                                    }
                                    break;
                                } else {
                                    isNowEmpty = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    isNowEmpty = true;
                }
            } else {
                isNowEmpty = true;
            }
        }
        // Covers every failure path, including a null database or preferences, an empty channel
        // id, a null EPG list and no airing entry. All four labels are reset together.
        if (isNowEmpty == true) {
            showNoProgram();
        }
    }

    /**
     * The dialog opens only when permission is already granted. Otherwise checkStoragePermission
     * requests it, and the user has to press browse again.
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
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    /**
     * Attaches the chosen file to the current media as a subtitle slave; true asks libVLC to
     * select it at once.
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {

        player.mediaPlayer.addSlave(Media.Slave.Type.Subtitle, Uri.fromFile(file), true);
    }

    /**
     * On API 23 and later it returns false and starts a permission request (code 1) when reading
     * external storage is not granted. Older versions grant the permission at install time, so it
     * returns true.
     */
    public boolean checkStoragePermission() {

        boolean isPermissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isPermissionGranted = false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("TAG", "Permission is granted");
        }

        return isPermissionGranted;
    }

    /**
     * Hides the video surface and shows the status text instead; the controls are hidden as well.
     */
    public void showNoChannelFound() {

        hideControls();
        videoSurface.setVisibility(View.GONE);
        videoStatusLayout.setVisibility(View.VISIBLE);
        videoStatusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * When restricted categories exist and the list loaded, channels in blocked categories are
     * filtered out; otherwise the full list, which may be null, is used. If blockedCategoryIds
     * were null, allowedChannels would keep its earlier contents.
     */
    public void loadLiveChannels() {

        int totalChannels = database.getRestrictedCount();
        channels = database.getStreams("0", "live");
        if (!(totalChannels > 0 && channels != null)) {
            currentChannels = channels;
        } else {

            if (blockedCategoryIds != null) {
                allowedChannels = filterChannels(channels, blockedCategoryIds);
            }
            currentChannels = allowedChannels;
        }
    }

    /**
     * The list starts empty and is replaced only by a non-empty favourites list, so
     * currentChannels is never null here. No favourites leads onResume to "no channel found".
     */
    public void loadFavouriteChannels() {

        favouriteChannels = new ArrayList<>();
        loadFavouriteData();
        currentChannels = favouriteChannels;
    }

    public void loadFavouriteData() {

        if (favouritesStore != null) {
            ArrayList<FavouriteEntry> favourites = favouritesStore.getFavourites("live");
            ArrayList<StreamItem> favouriteList = new ArrayList<>();
            for (FavouriteEntry m : favourites) {
                // Each favourite is looked up again by category and stream id; favourites whose
                // stream is no longer in the database are dropped.
                StreamItem channel = new ChannelDatabase(context).getStream(m.getCategoryId(), String.valueOf(m.getStreamId()));
                if (channel != null) {
                    favouriteList.add(channel);
                }
            }
            // An empty result leaves favouriteChannels as it was, which after
            // loadFavouriteChannels is the fresh empty list.
            if (favouriteList != null && favouriteList.size() != 0) {
                favouriteChannels = favouriteList;
            }
        }
    }

    /**
     * The top box's visibility is what onBackPressed and the Enter/centre handlers test to tell
     * whether the controls are showing.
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

    /**
     * Prepares the screen rather than the stream: immersive mode, a full-size surface, the
     * settings panel hidden, the controls shown for 7 s, and focus on pause or play depending on
     * whether media is playing. The stream itself is started by playChannelAt.
     */
    public void startPlayback() {

        player.enterImmersiveMode();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(videoLayoutParams);
        settingsLayout.setVisibility(View.GONE);

        player.hideControls(fullscreen);

        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * Only switches between GONE and VISIBLE; an INVISIBLE view stays unchanged.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every resume, not only the first, so it reloads the list and restarts the channel at
     * videoNum. prev/next and digit entry update videoNum, so coming back plays the last channel
     * switched to.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (player != null) {
            player.enterImmersiveMode();
        }
        // The first two branches test for the "0" and "-1" values set in onCreate; every other
        // value is treated as a category id.
        if (categoryFilter != null && !categoryFilter.equals("") && categoryFilter.equals("0")) {
            loadLiveChannels();
            if (currentChannels != null && currentChannels.size() != 0) {
                playChannelAt(currentChannels, videoNum);
            } else {
                showNoChannelFound();
            }
        } else if (categoryFilter != null && !categoryFilter.equals("") && categoryFilter.equals("-1")) {
            loadFavouriteChannels();
            if (currentChannels != null && currentChannels.size() != 0) {
                playChannelAt(currentChannels, videoNum);
            } else {
                showNoChannelFound();
            }
        } else {
            loadChannelsByCategory(categoryFilter);
            if (currentChannels != null && currentChannels.size() != 0) {
                playChannelAt(currentChannels, videoNum);
            } else {
                showNoChannelFound();
            }
        }
        // Runs even after "no channel found", so the controls still appear over the status
        // message.
        startPlayback();
    }

    /**
     * Drops a pending delayed stream start, then pauses and shows the play button. Controls are
     * shown with a fresh 7 s timer, so they are visible on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pausedInBackground = true;
        mainHandler.removeCallbacksAndMessages(null);
        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (player.mediaPlayer != null && pauseButton != null) {
            player.mediaPlayer.pause();
            showPlayButton();
        }
    }

    /**
     * The player releases libVLC resources here; media is only paused in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.releasePlayer();
        }
    }

    /**
     * Hides the player's own controls before the activity stops.
     */
    @Override
    protected void onStop() {

        player.hideControls(fullscreen);
        super.onStop();
    }

    /**
     * The first back press only hides visible controls; the next press leaves the activity with
     * the same fade transition used on entry.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Channel up and down show the controls first and then click next or prev. onClick then sees
     * the controls as visible and switches the channel instead of only revealing the controls.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Most remote keys are handled on key up. isInitialPress is true when the event has no repeat
     * count and limits the play/pause toggles.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean isInitialPress = (event.getRepeatCount() == 0);
        switch (keyCode) {
            // When the controls are hidden, centre shows them and focuses pause or play depending
            // on whether media is playing. When they are visible, the key is consumed without
            // further action here.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (!(findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE)) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                return true;
            // Same behaviour as the centre key.
            case KeyEvent.KEYCODE_ENTER:
                if (!(findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE)) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                return true;
            // Left and right only restart the auto-hide countdown; focus movement and control
            // visibility are left as they are.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                return true;
            // Up switches to the next channel and down to the previous one, through the same
            // button path as the channel keys.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Clearing first restarts the 3 s window with every digit. For example, pressing 1
                // then 2 within 3 s shows "12" and later looks up channel 12.
                numberInputHandler.removeCallbacksAndMessages(null);
                if (keyCode == KeyEvent.KEYCODE_0) {
                    channelNumberInput.append("0");
                } else if (keyCode == KeyEvent.KEYCODE_1) {
                    channelNumberInput.append("1");
                } else if (keyCode == KeyEvent.KEYCODE_2) {
                    channelNumberInput.append("2");
                } else if (keyCode == KeyEvent.KEYCODE_3) {
                    channelNumberInput.append("3");
                } else if (keyCode == KeyEvent.KEYCODE_4) {
                    channelNumberInput.append("4");
                } else if (keyCode == KeyEvent.KEYCODE_5) {
                    channelNumberInput.append("5");
                } else if (keyCode == KeyEvent.KEYCODE_6) {
                    channelNumberInput.append("6");
                } else if (keyCode == KeyEvent.KEYCODE_7) {
                    channelNumberInput.append("7");
                } else if (keyCode == KeyEvent.KEYCODE_8) {
                    channelNumberInput.append("8");
                } else if (keyCode == KeyEvent.KEYCODE_9) {
                    channelNumberInput.append("9");
                }
                channelJumpText.setText(channelNumberInput.toString());
                channelJumpLayout.setVisibility(View.VISIBLE);
                // jump to the dialled channel once no digit followed for a while
                numberInputHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        String channelNum = channelNumberInput.toString();
                        channelJumpText.setText("");
                        channelJumpLayout.setVisibility(View.GONE);

                        // Searches live streams with the typed text; only the first result is
                        // played.
                        ArrayList<StreamItem> channels = database.searchStreams(channelNum, "live");
                        channelNumberInput.setLength(0);
                        if (channels != null && channels.size() != 0) {
                            boolean hasBlockedCategory = false;
                            // Checks every result, not only the first, so one blocked match
                            // refuses the whole jump. The check runs only when restricted
                            // categories exist.
                            if (database.getRestrictedCount() > 0 && channels != null && blockedCategoryIds != null) {
                                hasBlockedCategory = containsAnyId(channels, blockedCategoryIds);
                            }
                            if (!hasBlockedCategory) {
                                cancelHideControls();
                                showControls();
                                scheduleHideControls();
                                final String streamId = channels.get(0).getStreamId();
                                final String dialedChannelName = channels.get(0).getName();
                                final String currentEpgId = channels.get(0).getEpgChannelId();
                                final String currentLogo = channels.get(0).getStreamIcon();
                                player.showStatus(channelNum + " - " + dialedChannelName);
                                player.initAndPlay(streamUrl, Integer.parseInt(streamId), allowedFormat, fullscreen);
                                player.retryCount = 0;
                                player.retrying = false;
                                // "007" parses to 7. The index is looked up in currentChannels, so
                                // a channel outside the browsed list sets index 0, and the next
                                // prev/next press moves from the first entry.
                                videoNum = Integer.parseInt(channelNum);
                                player.setState(indexOfChannelId(currentChannels, videoNum));
                                showLoadingProgram();
                                // Unlike the button path, the EPG lookup here runs immediately
                                // instead of after 300 ms.
                                updateCurrentProgram(currentEpgId, currentLogo);
                                currentStreamId = Integer.parseInt(streamId);
                                if (playingEditor != null) {
                                    playingEditor.putString("currentlyPlayingVideo", streamId);
                                    playingEditor.apply();
                                }
                                channels.clear();
                            } else {
                                // A blocked channel gets the same "no channel found" message as a
                                // missing one, shown for one second.
                                channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                channelJumpLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        channelJumpText.setText("");
                                        channelJumpLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }
                        } else {
                            channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                            channelJumpLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    channelJumpText.setText("");
                                    channelJumpLayout.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    }
                }, 3000);

                return true;
            // Plays when this is an initial press and media is paused. Every other case pauses,
            // including a repeated event while paused.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (isInitialPress && !player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            // Pause and stop only ever pause, and only on an initial press while media is playing.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (isInitialPress && player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            // Play only resumes, and only on an initial press while media is paused.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isInitialPress && !player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                return true;
            // Rewind and step keys show the controls and then click the rewind or fast-forward
            // button.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * For the buttons that check it, a click while the controls are hidden only reveals them with
     * a fresh 7 s timer; the action runs only once the controls are visible.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.exo_play:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null && playButton != null) {
                        player.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.exo_pause:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null && pauseButton != null) {
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Moves the index back with wrap-around and updates the label, videoNum and saved ids
            // at once. The stream itself starts 1.5 s later.
            case R.id.exo_prev:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {
                        prevButton.requestFocus();
                        // Clearing the pending start means quick presses coalesce; for example,
                        // three presses within 1.5 s start only the channel reached by the last
                        // one.
                        mainHandler.removeCallbacksAndMessages(null);
                        playPrevious();
                        channelSwitching = true;
                        final int index = player.getState();
                        if (currentChannels != null) {
                            // Only continues when the wrapped index lies within the list's size.
                            if (index <= (currentChannels.size() - 1)) {
                                final String switchedVideoTitle = currentChannels.get(index).getName();
                                final String switchedVideoNum = currentChannels.get(index).getNum();
                                final String switchedStreamId = currentChannels.get(index).getStreamId();

                                player.showStatus(switchedVideoNum + " - " + switchedVideoTitle);
                                videoNum = Integer.parseInt(switchedVideoNum);
                                SharedPreferences.Editor openedVideoEditor = openedVideoPrefs.edit();
                                // The openedVideo preference gets the new stream id right away,
                                // before the delayed start runs.
                                openedVideoEditor.putInt("openedVideoID", Integer.parseInt(switchedStreamId));
                                openedVideoEditor.apply();

                                // The runnable reads currentChannels again when it fires, using
                                // the index captured at press time.
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        player.initAndPlay(streamUrl, Integer.parseInt(currentChannels.get(index).getStreamId()), allowedFormat, fullscreen);
                                        player.retryCount = 0;
                                        player.retrying = false;
                                    }
                                }, 1500);
                                playHandler.removeCallbacksAndMessages(null);
                                showLoadingProgram();
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateCurrentProgram(currentChannels.get(index).getEpgChannelId(), currentChannels.get(index).getStreamIcon());
                                    }
                                }, 300);

                                currentStreamId = Integer.parseInt(currentChannels.get(index).getStreamId());

                                if (playingEditor != null) {
                                    playingEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(index).getStreamId()));
                                    playingEditor.apply();
                                }
                                if (positionEditor != null) {
                                    positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                    positionEditor.apply();
                                }
                            }
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Mirror of the prev case: the index moves forward with wrap-around, the stream starts
            // after 1.5 s and the EPG lookup runs after 300 ms.
            case R.id.exo_next:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {
                        nextButton.requestFocus();
                        mainHandler.removeCallbacksAndMessages(null);
                        channelSwitching = true;
                        playNext();
                        final int index = player.getState();
                        if (currentChannels != null) {
                            if (index <= (currentChannels.size() - 1)) {
                                final String switchedVideoTitle = currentChannels.get(index).getName();
                                final String switchedVideoNum = currentChannels.get(index).getNum();
                                final String switchedStreamId = currentChannels.get(index).getStreamId();

                                player.showStatus(switchedVideoNum + " - " + switchedVideoTitle);
                                videoNum = Integer.parseInt(switchedVideoNum);
                                SharedPreferences.Editor openedVideoEditor = openedVideoPrefs.edit();
                                openedVideoEditor.putInt("openedVideoID", Integer.parseInt(switchedStreamId));
                                openedVideoEditor.apply();

                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        player.initAndPlay(streamUrl, Integer.parseInt(currentChannels.get(index).getStreamId()), allowedFormat, fullscreen);
                                        player.retryCount = 0;
                                        player.retrying = false;
                                    }
                                }, 1500);
                                playHandler.removeCallbacksAndMessages(null);
                                showLoadingProgram();
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateCurrentProgram(currentChannels.get(index).getEpgChannelId(), currentChannels.get(index).getStreamIcon());
                                    }
                                }, 300);

                                currentStreamId = Integer.parseInt(currentChannels.get(index).getStreamId());

                                if (playingEditor != null) {
                                    playingEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(index).getStreamId()));
                                    playingEditor.apply();
                                }
                                if (positionEditor != null) {
                                    positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                    positionEditor.apply();
                                }
                            }
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }

                break;

            // The popup opens only while media is playing; otherwise this only restarts the
            // auto-hide timer.
            case R.id.exo_subtitle:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    showTrackSelectionPopup(this.context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Toggles the app bar without touching the auto-hide timer and works whether or not
            // the controls are visible.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            // The player cycles the aspect ratio only while media is playing.
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) {
                        player.cycleAspectRatio();
                    }

                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scales the view it was built with, not the view passed to onFocusChange, up to 1.07 on focus
     * and back to 1.0 on blur.
     */
    private class ScaleFocusListener implements View.OnFocusChangeListener {
        private final View view;

        public ScaleFocusListener(View view) {
            this.view = view;
        }


        /**
         * A 150 ms animation of scaleX; started together with animateScaleY, so both axes grow at
         * the same rate.
         */
        private void animateScaleX(float xScale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", xScale);
            animator.setDuration(150);
            animator.start();
        }


        private void animateScaleY(float yScale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleY", yScale);
            animator.setDuration(150);
            animator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                // Logs the view's tag on every focus gain.
                Log.e("id is", "" + view.getTag());

                float scale = 1.07f;
                animateScaleX(scale);
                animateScaleY(scale);

            } else if (!hasFocus) {

                // not focused: back to the normal scale
                float scale = 1.0f;
                animateScaleX(scale);
                animateScaleY(scale);

            }
        }
    }
}
