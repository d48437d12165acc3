/*
 * Drives a live TV screen for remote-control use: a channel list that cycles through categories, a
 * video area played through the VideoPlayer3 wrapper, a now/next strip with a progress bar, and a
 * guide of up to four programmes. onCreate builds the view references, the category cycle with
 * locked categories removed, and the starting category from the intent extras. onResume loads the
 * channel list for currentCategoryId and starts the channel at selectedIndex, and onStop releases
 * the player again. Channel changes from list clicks, next/prev buttons, channel keys and typed
 * digits share the same steps: start the stream, reset the retry counters, save the stream id and
 * position to preferences, then schedule the now/next and guide refreshes on their own handlers.
 * The fullscreen flag decides what keys and the back button do, and pendingCategoryReloadFlag
 * carries channel changes made in fullscreen back to the list when fullscreen ends.
 */
package com.brivetor.tvorb.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.brivetor.tvorb.miscelleneious.common.AppState;
import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.brivetor.tvorb.model.CategoryEntry;
import com.brivetor.tvorb.model.FavouriteEntry;
import com.brivetor.tvorb.model.StreamItem;
import com.brivetor.tvorb.model.database.CategoryItem;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.model.database.DataManager;
import com.brivetor.tvorb.model.pojo.EpgItem;
import com.brivetor.tvorb.view.activity.NewDashboardActivity;
import com.brivetor.tvorb.view.activity.SettingsActivity;
import com.brivetor.tvorb.view.adapter.ChannelListAdapter;
import com.brivetor.tvorb.view.player.VideoPlayer3;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import org.videolan.libvlc.Media;
import com.oscarsoftware.focus.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles its own clicks through a single onClick switch on view ids and takes subtitle files back
 * from the file chooser through FileCallback. The SurfaceHolder and navigation callbacks have
 * empty bodies here.
 */
public class NSTVLCPlayerSkyActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,SurfaceHolder.Callback,View.OnClickListener,
        FileChooserDialog.FileCallback {

    public Context context;

    ProgressBar listLoadingProgress;
    ChannelListAdapter channelAdapter;
    public String allowedFormat;
    TextView dateText;
    TextView timeText;
    Toolbar toolbar;
    public String epgChannelId;
    /**
     * Stream id of the channel last started. The list click handler compares the clicked row's
     * stream id with it to choose between starting a new stream and entering fullscreen on the one
     * already playing.
     */
    public int playingStreamId;
    boolean isLoading = false;
    boolean toolbarFocusable = true;
    boolean suppressQueryChange = false;
    boolean noSearchResults = false;
    public boolean autoRefresh = true;
    public long hideDelayMs = 2500;
    public boolean resumeEnabled = true;
    /**
     * Position in categoryCycle. onCreate always puts All at 0 and Favourites at 1, which is why
     * index 0 means "0" and index 1 means "-1" elsewhere in the code.
     */
    private int categoryIndex = 0;
    /**
     * Filled by loadRestrictedCategoryIds, which appends without clearing, so the same id can
     * appear more than once after several loads. The readers only test membership, so repeats
     * change no result.
     */
    private ArrayList<String> restrictedCategoryIds = new ArrayList<>();
    public boolean epgEmpty=true;
    /**
     * True while the video box fills the screen. It switches the meaning of D-pad, digit, enter
     * and back keys, and it is passed to initAndPlay and setPaused on the player.
     */
    public boolean fullscreen=false;


    private static SharedPreferences timeFormatPrefs;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private SharedPreferences loginPrefs;
    private SharedPreferences epgPrefs;
    private SharedPreferences allowedFormatPrefs,playingPrefs,playingPositionPrefs;
    /**
     * Built in onCreate from the "timeFormat" preference and used for every "start - end" range in
     * the now/next strip and the guide.
     */
    private SimpleDateFormat timeFormatter;


    public View playButton,pauseButton,nextButton,prevButton,listButton,aspectButton,subtitleButton,audioButton;
    VideoPlayer3 vlcPlayer;

    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface,subtitleSurface;
    SeekBar seekBar;

    public ArrayList<StreamItem>  allChannels;
    public ArrayList<StreamItem> favouriteChannels;
    public ListView channelList;
    public EditText searchEdit;
    public RelativeLayout middleLayout,categoriesLayout;
    public TextView categoriesLabel;
    public ImageView channelLogo ;
    public TextView currentProgram,currentTime,nextProgram,nextProgramTime;
    /**
     * Index into currentChannels of the chosen channel. playSelectedChannel resets it to 0 when it
     * is past the end of the list, for example after switching to a shorter category.
     */
    private int selectedIndex = 0;
    private Thread clockThread;
    /**
     * Set when the channel changes in fullscreen (next, prev or digit jump). restoreVideoLayout
     * reads it to reload the list and move the selection to the new channel, then clears it.
     */
    public boolean pendingCategoryReloadFlag=false;
    /**
     * Set only by a successful digit jump. restoreVideoLayout then selects the row for
     * typedChannelNumber instead of the stored position.
     */
    public boolean channelJumpPendingFlag=false;
    public boolean autoHide = true;
    /**
     * "0" stands for All, "-1" for Favourites and "-2" for the uncategorised group, as set in
     * onCreate. Any other value is a database category id passed to getStreams.
     */
    String currentCategoryId = "";
    String currentCategoryName = "";
    ProgressBar loadingProgress;
    public String playbackUrl;
    public LinearLayout seekbarTimeLayout;
    RecyclerView recyclerView;
    ProgressBar pageLoader;
    SearchView searchView;
    TextView noStreamText;
    TextView noRecordText;
    @BindView(R.id.rl_toolbar)
    RelativeLayout rlToolbar;
    AppBarLayout appBar;
    private DataManager favouritesStore;
    private AppCompatImageView categoryBackButton,categoryFwdButton;
    /**
     * categoryCycle is the ordered list that previousCategory and nextCategory walk through. When
     * categories are locked it is the same list object as displayCategories.
     */
    private ArrayList<CategoryEntry> displayCategories,filteredCategories,categoryCycle;
    private static SharedPreferences downloadStatusPrefs;
    /**
     * favouriteStreams doubles as the output buffer of excludeChannels. When channels are
     * restricted, currentChannels can end up pointing at this same list.
     */
    private ArrayList<StreamItem> favouriteStreams,
            filteredChannels,currentChannels,tempChannels,
            categoryChannels,searchResults,extraChannels;
    TextView displayText;
    Menu menu;
    MenuItem menuItem;
    ChannelDatabase database;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs ;
    LinearLayout noGuideLayout,epgLoadingLayout;
    TextView noAudioTrackText,noSubtitleTrackText;
    View audioDelayPlus,audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus,subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    private TextView overlayInfoText;
    RelativeLayout settingsLayout,playerLayout,hideLayout5,hideLayout6,footerLayout,videoBoxLayout;
    LinearLayout hideLayout1,hideLayout4;
    /**
     * Each handler carries one kind of delayed work, so removeCallbacksAndMessages(null) on one
     * cancels only that kind. controlsHandler delays stream starts from next/prev, hideHandler
     * runs the auto-hide, epgHandler the guide, videoHandler the now/next strip, and
     * channelJumpHandler the digit-entry timeout.
     */
    Handler controlsHandler,hideHandler, epgHandler,videoHandler,channelJumpHandler;
    private PopupWindow subtitlePopup;
    LinearLayout channelJumpLayout;
    TextView channelJumpText;
    String typedChannelNumber;
    /**
     * Collects the digits typed in fullscreen. The 3 second timeout reads it and then empties it.
     */
    StringBuilder channelNumberBuffer = new StringBuilder();
    /**
     * Number of live streams stored under category "-2". The uncategorised entry is added to the
     * cycle only when this is above zero.
     */
    int uncategorizedCount = -1;
    TextView epg1DateText,epg2DateText,epg3DateText,epg4DateText;
    TextView epg1ProgramText,epg2ProgramText,epg3ProgramText,epg4ProgramText;
    LinearLayout epg1Layout,epg2Layout,epg3Layout,epg4Layout;

    /**
     * playSelectedChannel sets this just after focusing the list, so the next item-selected event
     * is skipped once instead of scheduling a second guide load for the same channel.
     */
    private Boolean suppressNextSelect=false;
    LinearLayout statusLayout;
    TextView statusText;
    private ArrayList<FavouriteEntry> filteredFavourites;
    TextView videoWidthText,videoHeightText,videoMarginText;

    private String serverBaseUrl="";
    private ArrayList<CategoryItem> storedCategories;

    /**
     * Appends each category whose id is not in ids to the displayCategories field and returns that
     * field, not a new list. onCreate relies on this: it inserts All and Favourites into
     * displayCategories after the call, and they show up in the returned list too.
     */
    private ArrayList<CategoryEntry> excludeCategories(ArrayList<CategoryEntry> categories, ArrayList<String> ids) {
        for (CategoryEntry category : categories) {
            boolean skip = false;
            for (String id : ids) {
                if (category.getId().equals(id)) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                displayCategories.add(category);
            }
        }
        return displayCategories;
    }

    /**
     * Builds a full-screen popup listing the player's subtitle and audio tracks as radio buttons,
     * plus plus/minus delay controls and a subtitle file browser. Choices go to the player at once
     * and are saved to preferences so the next popup opens with them checked.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleAudioPopup(final Context mContext) {

        // Nothing is shown unless a player exists and is playing, so pressing the subtitle button
        // while paused or buffering does nothing.
        if(vlcPlayer!=null && vlcPlayer.mediaPlayer!=null) {
            if(vlcPlayer.mediaPlayer.isPlaying()) {
                // The group found in the activity layout is only used as the inflate parent. The
                // popup's own groups and controls are looked up again from popupView below.
                RadioGroup subtitleGroup = findViewById(R.id.subtitle_radio_group);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                View popupView = inflater.inflate(R.layout.subtitle_layout, subtitleGroup);

                subtitlePopup = new PopupWindow(mContext);
                subtitlePopup.setContentView(popupView);
                subtitlePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                subtitlePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                subtitlePopup.setFocusable(true);
                subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (vlcPlayer != null) {
                            vlcPlayer.enterImmersiveMode();
                        }
                    }
                });

                RelativeLayout rlSubtitle = popupView.findViewById(R.id.rl_subtitle_layout);
                subtitleGroup = popupView.findViewById(R.id.subtitle_radio_group);
                final RadioGroup audioRadioGroup = popupView.findViewById(R.id.audio_radio_group);
                noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
                noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);
                audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
                audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
                audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);
                subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
                subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
                subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);
                browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);
                // Track ids are kept as strings under keys named like their files. Only string
                // equality with each track id decides which button starts checked.
                subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                String subTitleId = subtitleTrackPrefs.getString("currentSubtitleTrack","" );
                audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                String audioTrackId = audioTrackPrefs.getString("currentAudioTrack","" );

                boolean isSubtitles = false;
                boolean isAudioTrack = false;

                if(vlcPlayer != null && vlcPlayer.subtitleTracks!=null && vlcPlayer.subtitleTracks.length>0) {
                    for (int i = 0; i < vlcPlayer.subtitleTracks.length; i++) {
                        isSubtitles = true;
                        RadioButton button = new RadioButton(mContext);
                        button.setText(vlcPlayer.subtitleTracks[i].name);
                        // A view id of -1 is View.NO_ID, so the disable track (id -1) gets the
                        // fixed id 111111 instead. The checked-change listener turns that id back
                        // into track -1.
                        if(vlcPlayer.subtitleTracks[i].id == -1){
                            button.setId(111111);
                        }else{
                            button.setId(vlcPlayer.subtitleTracks[i].id);
                        }
                        button.setTextSize(18);
                        button.setTextColor(getResources().getColor(R.color.black));
                        button.setPadding(10, 10, 15, 10);
                        // Each button gets the focus listener so D-pad focus on the track list is
                        // visible.
                        button.setOnFocusChangeListener(new FocusHighlightListener(button));
                        if(subTitleId != null && subTitleId.equals(String.valueOf(vlcPlayer.subtitleTracks[i].id))){
                            button.setChecked(true);
                        }
                        subtitleGroup.addView(button);
                    }
                }

                if(vlcPlayer != null && vlcPlayer.audioTracks!=null && vlcPlayer.audioTracks.length>0) {
                    for (int i = 0; i < vlcPlayer.audioTracks.length; i++) {
                        isAudioTrack = true;
                        RadioButton button = new RadioButton(mContext);
                        button.setText(vlcPlayer.audioTracks[i].name);
                        // Audio uses 1111111 for track -1, a different fixed id from subtitles.
                        // Its own listener maps it back to -1.
                        if(vlcPlayer.audioTracks[i].id == -1){
                            button.setId(1111111);
                        }else {
                            button.setId(vlcPlayer.audioTracks[i].id);
                        }
                        button.setTextColor(getResources().getColor(R.color.black));
                        button.setTextSize(18);
                        button.setPadding(10, 10, 15, 10);
                        button.setOnFocusChangeListener(new FocusHighlightListener(button));
                        if(audioTrackId != null && audioTrackId.equals(String.valueOf(vlcPlayer.audioTracks[i].id))){
                            button.setChecked(true);
                        }
                        audioRadioGroup.addView(button);
                    }
                }

                // When the player reports no tracks of a kind, its "no track" text is shown in
                // place of an empty group.
                if(!isSubtitles){
                    if(noSubtitleTrackText != null)
                    noSubtitleTrackText.setVisibility(View.VISIBLE);
                }else{
                    if(noSubtitleTrackText != null)
                    noSubtitleTrackText.setVisibility(View.GONE);
                }

                if(!isAudioTrack){
                    if(noAudioTrackText != null)
                    noAudioTrackText.setVisibility(View.VISIBLE);
                }else{
                    if(noAudioTrackText != null)
                    noAudioTrackText.setVisibility(View.GONE);
                }

                // Fills both delay labels from the player's current values and also saves them, so
                // a reopened popup shows the delay that is really in effect.
                updateDelayLabel("audio");
                updateDelayLabel("subtitle");

                audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delays are in microseconds, so each press moves 50 ms. Three presses
                        // from 0 give 150000, which updateDelayLabel shows as "150 ms".
                        adjustAudioDelay(50 * 1000L);
                    }
                });

                audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustAudioDelay(-50 * 1000L);
                    }
                });

                subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(50 * 1000L);
                    }
                });

                subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(-50 * 1000L);
                    }
                });

                // Saves the chosen subtitle id, switches the player to it, then closes the popup
                // 500 ms later on a new Handler. Picking the disable entry saves and applies -1.
                subtitleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500);
                    }
                });

                // Same flow as the subtitle group, for audio tracks and the "currentAudioTrack"
                // key.
                audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        audioTrackEditor = audioTrackPrefs.edit();
                        if (checkedId == 1111111) {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                            vlcPlayer.setAudioTrack(-1);
                        } else {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                            vlcPlayer.setAudioTrack(checkedId);
                        }
                        audioTrackEditor.apply();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500);
                    }
                });

                // A tap on the outer layout closes the popup. The dismiss listener then puts the
                // player back into immersive mode.
                rlSubtitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subtitlePopup.dismiss();
                    }
                });


                // Opens the file chooser. A chosen file comes back through onFileSelection, which
                // attaches it as a subtitle.
                browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFilePicker();

                    }
                });
                subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    /**
     * First hides all four guide rows, the no-guide notice and the loading notice, so rows from
     * the last channel never stay on screen. It then finds the first programme for which isAiring
     * is true and fills row 1 with it and rows 2 to 4 with the items after it in list order, as
     * many as exist. For example, with six items and the current one at index 4, only rows 1 and 2
     * appear. If nothing is airing, every row stays hidden and so does the no-guide notice.
     */
    private void loadEpgGuide(String epgId) {


                    epg1Layout.setVisibility(View.GONE);
                    epg2Layout.setVisibility(View.GONE);
                    epg3Layout.setVisibility(View.GONE);
                    epg4Layout.setVisibility(View.GONE);
                    noGuideLayout.setVisibility(View.GONE);
                    epgLoadingLayout.setVisibility(View.GONE);

                    // An empty or null id, or no database, shows the no-guide notice and skips the
                    // lookup.
                    if (epgId == null || epgId.equals("") || database == null) {
                        noGuideLayout.setVisibility(View.VISIBLE);
                    } else {

                        ArrayList<EpgItem> epgItems = database.getEpgItems(epgId);
                        if (epgItems == null) {
                            noGuideLayout.setVisibility(View.VISIBLE);
                        } else {
                            // Iterate through EPG items to find the current program
                            for (int j = 0; j < epgItems.size(); j++) {
                                String startStamp = epgItems.get(j).getStart();
                                String endStamp = epgItems.get(j).getEnd();
                                String currentTitle = epgItems.get(j).getTitle();

                                // Parse start and end times
                                Long startDate = UrlUtils.parseTimestamp(startStamp);
                                Long endDate = UrlUtils.parseTimestamp(endStamp);
                                // Check if the current program is airing now
                                if (UrlUtils.isAiring(startDate, endDate, context)) {
                                    // Start and end go through the same timestamp parser and
                                    // formatter as the now/next strip, so the two views show the
                                    // same times.
                                    epg1DateText.setText(timeFormatter.format(startDate)+" - "+timeFormatter.format(endDate));
                                    epg1ProgramText.setText(currentTitle);
                                    epg1ProgramText.setSelected(true);
                                    epg1Layout.setVisibility(View.VISIBLE);
                                    // Display the following EPG items
                                    if (j + 1 < epgItems.size()) {
                                        String secondStart = epgItems.get(j + 1).getStart();
                                        String secondEnd = epgItems.get(j + 1).getEnd();
                                        String secondProgram = epgItems.get(j + 1).getTitle();
                                        Long secondStartStamp = UrlUtils.parseTimestamp(secondStart);
                                        Long secondEndStamp = UrlUtils.parseTimestamp(secondEnd);
                                        epg2DateText.setText(timeFormatter.format(secondStartStamp)+" - "+timeFormatter.format(secondEndStamp));
                                        epg2ProgramText.setText(secondProgram);
                                        epg2ProgramText.setSelected(true);
                                        epg2Layout.setVisibility(View.VISIBLE);
                                    }

                                    if (j + 2 < epgItems.size()) {
                                        String thirdStart = epgItems.get(j + 2).getStart();
                                        String thirdEnd = epgItems.get(j + 2).getEnd();
                                        String thirdProgram = epgItems.get(j + 2).getTitle();
                                        Long thirdStartStamp = UrlUtils.parseTimestamp(thirdStart);
                                        Long thirdEndStamp = UrlUtils.parseTimestamp(thirdEnd);
                                        epg3DateText.setText(timeFormatter.format(thirdStartStamp)+" - "+timeFormatter.format(thirdEndStamp));
                                        epg3ProgramText.setText(thirdProgram);
                                        epg3ProgramText.setSelected(true);
                                        epg3Layout.setVisibility(View.VISIBLE);
                                    }


                                    if (j + 3 < epgItems.size()) {
                                        String fourthStart = epgItems.get(j + 3).getStart();
                                        String fourthEnd = epgItems.get(j + 3).getEnd();
                                        String fourthProgram = epgItems.get(j + 3).getTitle();
                                        Long fourthStartStamp = UrlUtils.parseTimestamp(fourthStart);
                                        Long fourthEndStamp = UrlUtils.parseTimestamp(fourthEnd);
                                        epg4DateText.setText(timeFormatter.format(fourthStartStamp)+" - "+timeFormatter.format(fourthEndStamp));
                                        epg4ProgramText.setText(fourthProgram);
                                        epg4ProgramText.setSelected(true);
                                        epg4Layout.setVisibility(View.VISIBLE);
                                    }
                                    // Only the first airing item is used. Later items that also
                                    // match isAiring are ignored.
                                    break;
                                }
                            }
                        }
                    }

                }

    /**
     * Does nothing when context, adapter or store is missing. Otherwise it saves the stream under
     * its category with the type "live", refreshes the list so the row can redraw, and shows the
     * channel name followed by the add-favourite message.
     */
    private void addToFavourites(String catId, int streamId, String name) {
        if (context == null || channelAdapter == null || favouritesStore == null) {

        } else {
            FavouriteEntry fav = new FavouriteEntry();
            fav.setCategoryId(catId);
            fav.setStreamId(streamId);
            favouritesStore.addFavourite(fav, "live");
            channelAdapter.notifyDataSetChanged();
            UrlUtils.showMessage(context, name + getResources().getString(R.string.add_fav));
        }
    }

    /**
     * Appends each channel whose category is not in categoryIds to the favouriteStreams field and
     * returns that field. Callers must clear it first, or rows from an earlier call would remain.
     * loadAllChannels does this when both lists exist.
     */
    private ArrayList<StreamItem> excludeChannels(ArrayList<StreamItem> channels, ArrayList<String> categoryIds) {
        for (StreamItem item : channels) {
            boolean skip = false;
            for (String id : categoryIds) {
                if (item.getCategoryId().equals(id)) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                favouriteStreams.add(item);
            }
        }
        return favouriteStreams;
    }

    /**
     * Reads the current delay from the player, shows it divided by 1000 with " ms", and saves the
     * raw microsecond value as a string. For example, getAudioDelay of 150000 shows "150 ms" and
     * stores "150000". Any other type name sets both labels to "0 ms". It needs a live mediaPlayer
     * and the delay labels, which are only bound once the popup has been built.
     */
    private void updateDelayLabel(String delayType) {
        String label;
        if (delayType.equals("audio")) {
            long currentDelay = vlcPlayer.mediaPlayer.getAudioDelay();
            // Integer division drops any remainder, so 1999 µs shows as "1 ms". A negative delay
            // of -50000 shows as "-50 ms".
            label = currentDelay / 1000 + "";
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                            audioDelayEditor = audioDelayPrefs.edit();
                            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
                            audioDelayEditor.apply();
            label += " ms";
            audioDelayText.setText(label);
        } else if (delayType.equals("subtitle")) {
            long currentDelay = vlcPlayer.mediaPlayer.getSpuDelay();
            label = currentDelay / 1000 + "";
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                            subtitleDelayEditor = subtitleDelayPrefs.edit();
                            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
                            subtitleDelayEditor.apply();
            label += " ms";
            subtitleDelayText.setText(label);
        } else {
            label = "";
            label += "0 ms";
            subtitleDelayText.setText(label);
            audioDelayText.setText(label);
        }

    }

    /**
     * Same guards as addToFavourites. It removes the entry for this stream, category and type
     * "live", then refreshes the list and shows the remove message.
     */
    private void removeFromFavourites(String catId, int streamId, String name) {
        if (context == null || channelAdapter == null || favouritesStore == null) {

        } else {
            favouritesStore.removeFavourite(streamId, catId, "live");
            channelAdapter.notifyDataSetChanged();
            UrlUtils.showMessage(context, name + getResources().getString(R.string.rem_fav));
        }
    }

    /**
     * Starts the channel at selectedIndex in the given list. onResume calls it after loading a
     * category. Channel number and stream id are parsed as ints, so a non-numeric value throws
     * NumberFormatException. The stream id and position are saved so restoreVideoLayout can select
     * the row later.
     */
    private void playSelectedChannel(ArrayList<StreamItem> channels) {
        if (channels != null && channels.size() > 0) {
            // Keeps the index inside the list. For example, a saved index of 7 with a five-item
            // category starts channel 0.
            if (selectedIndex >= channels.size()) {
                selectedIndex = 0;
            }
            int channelNumber = Integer.parseInt(channels.get(selectedIndex).getNum());
            String channelName = channels.get(selectedIndex).getName();
            int streamId = Integer.parseInt(channels.get(selectedIndex).getStreamId());
            String epgChannelId = channels.get(selectedIndex).getEpgChannelId();
            String streamIcon = channels.get(selectedIndex).getStreamIcon();

            // The player stores the index. playNextChannel and playPreviousChannel read it back to
            // step from here.
            vlcPlayer.setState(selectedIndex);
            if (playingVideoEditor != null) {
                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(channels.get(selectedIndex).getStreamId()));
                playingVideoEditor.apply();
            }
            if (playingPositionEditor != null) {
                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(selectedIndex));
                playingPositionEditor.apply();
            }
            playingStreamId = streamId;
            this.epgChannelId = epgChannelId;
            vlcPlayer.showStatus(channelNumber + " - " + channelName);
            // Both branches come down to fullscreen = getPauseOnReady(). The value is passed into
            // initAndPlay below.
            if (vlcPlayer.getPauseOnReady()) {
                fullscreen = vlcPlayer.getPauseOnReady();
            } else {
                fullscreen = false;
            }

            // The pending hide callbacks are cancelled before the new stream starts, and the retry
            // counter and flag are reset so the new channel starts with no retries counted.
            vlcPlayer.cancelHideCallbacks();
            vlcPlayer.initAndPlay(playbackUrl, streamId, allowedFormat, fullscreen);
            vlcPlayer.retryCount = 0;
            vlcPlayer.retrying = false;
            // The now/next strip waits 300 ms and the guide 500 ms. Meanwhile the loading texts
            // and loading layout are shown. Clearing videoHandler first stops an older pending
            // now/next update from writing over this channel's.
            videoHandler.removeCallbacksAndMessages(null);
            showProgramLoading();
            videoHandler.postDelayed(() -> updateProgramInfo(epgChannelId,streamIcon), 300);
            epgHandler.postDelayed(() -> loadEpgGuide(this.epgChannelId), 500);
            epgLoadingLayout.setVisibility(View.VISIBLE);
            if (channelList != null) {
                channelList.requestFocus();
            }
            // Set after requestFocus so the selection event it may fire does not schedule another
            // guide load.
            suppressNextSelect = true;
            hideControls();
        }
    }

    /**
     * Returns true as soon as any channel's category id is in categoryIds. The digit jump uses it
     * to refuse a number whose search results touch a locked category.
     */
    private boolean containsChannel(ArrayList<StreamItem> channels, ArrayList<String> categoryIds) {
        for (StreamItem item : channels) {
            for (String id : categoryIds) {
                if (item.getCategoryId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the two exclude helpers, this one builds a fresh list on each call. The
     * filteredFavourites field holds the latest result.
     */
    private ArrayList<FavouriteEntry> filterFavouriteItems(ArrayList<FavouriteEntry> items, ArrayList<String> categoryIds) {
        filteredFavourites = new ArrayList<>();
        for (FavouriteEntry item : items) {
            boolean skip = false;
            for (String id : categoryIds) {
                if (item.getCategoryId().equals(id)) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                filteredFavourites.add(item);
            }
        }
        return filteredFavourites;
    }

    /**
     * Appends the id of every stored category whose locked flag is the string "1", then returns
     * the restrictedCategoryIds field itself. A null result from the database leaves the list as
     * it was.
     */
    private ArrayList<String> loadRestrictedCategoryIds() {
        storedCategories  = database.getRestrictedCategories();
        if (storedCategories != null) {
            for (CategoryItem category : storedCategories) {
                if (category.getLocked().equals("1")) {
                    restrictedCategoryIds.add(category.getCategoryId());
                }
            }
        }
        return restrictedCategoryIds;
    }

    /**
     * Used when no airing programme with a title is found. It empties the progress bar and times
     * and shows the "not found" texts in both lines.
     */
    private void showNoProgramInfo() {
        loadingProgress.setProgress(0);
              currentProgram.setText(getResources().getString(R.string.now_program_found));
              currentTime.setText("");
              nextProgram.setText(getResources().getString(R.string.next_program_found));
              nextProgramTime.setText("");
    }

 /**
  * Sets the strip to loading texts and zero progress while a channel change waits for
  * updateProgramInfo.
  */
 private void  showProgramLoading(){
     loadingProgress.setProgress(0);
           currentProgram.setText(getResources().getString(R.string.now_loading));
           currentTime.setText("");
           nextProgram.setText(getResources().getString(R.string.next_loading));
           nextProgramTime.setText("");
     }

    /**
     * Controls hide 7 seconds after this call. Callers always cancel, show, then schedule, so each
     * press restarts the countdown and no earlier timer fires early.
     */
    private void scheduleHideControls() {
        hideHandler.postDelayed(() -> hideControls(), 7000);
    }

    /**
     * Removes every pending hide on hideHandler, which only ever carries hide tasks.
     */
    private void cancelHideControls() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Steps the player's stored index back one and wraps. With ten channels, 4 becomes 3 and 0
     * becomes 9. It only changes the index; the caller starts the stream.
     */
    private void playPreviousChannel() {
        int channelIndex = vlcPlayer.getState();
        if (channelIndex==0) {
            vlcPlayer.setState(currentChannels.size() - 1);
        } else {

            vlcPlayer.setState(--channelIndex);
        }
    }

    /**
     * Steps forward and wraps. With ten channels, 9 becomes 0. As with the previous step, playback
     * is left to the caller.
     */
    private void playNextChannel() {
        int channelIndex = vlcPlayer.getState();
        if (channelIndex==currentChannels.size()-1) {
            vlcPlayer.setState(0);
        } else {

            vlcPlayer.setState(++channelIndex);
        }
    }

    /**
     * Undoes enterFullscreen. It brings back the side panels, footer and settings, sets the video
     * box back to height 0 (enterFullscreen uses MATCH_PARENT), and sets fullscreen to false. When
     * channels were changed in fullscreen, it also reloads the list and selects the channel now
     * playing.
     */
    private void restoreVideoLayout() {
        // The video box click listener is removed in enterFullscreen. It is added back only in
        // channel mode, so a tap can enter fullscreen again.
        if (AppState.channelMode) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }

        hideLayout1.setVisibility(View.VISIBLE);
        hideLayout4.setVisibility(View.VISIBLE);
        hideLayout5.setVisibility(View.VISIBLE);
        hideLayout6.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);
        settingsLayout.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        LinearLayout.LayoutParams videoBoxParams = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
        videoBoxParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        videoBoxParams.height = 0;
        videoBoxLayout.setLayoutParams(videoBoxParams);
// Get screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

// Set SurfaceView dimensions
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT

        );
        videoSurface.setLayoutParams(layoutParams);

        fullscreen = false;
        vlcPlayer.setPaused(fullscreen);

        // Reloads only for All and Favourites: "-1" loads favourites and sets index 1, "0" loads
        // everything and sets index 0. Any other category keeps its current list. A digit jump
        // always sets "0", so leaving fullscreen after a jump shows the All list.
        if (pendingCategoryReloadFlag) {
            if (currentCategoryId == null || currentCategoryId.equals("") || !currentCategoryId.equals("0")) {
                if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
                    categoryIndex = 1;
                    loadFavouriteChannels(false);
                }
            } else {
                categoryIndex = 0;
                loadAllChannels(false);
            }

            // After a digit jump, the row is found by the typed number. A number that will not
            // parse, or is not in the list, selects row 0 because indexOfChannel falls back to 0.
            if (pendingCategoryReloadFlag && channelJumpPendingFlag && !typedChannelNumber.equals("")) {
                int channelIndex = 0;
                try {
                    channelIndex = indexOfChannel(currentChannels, Integer.parseInt(typedChannelNumber));
                } catch (NumberFormatException e) {

                }

                channelList.setSelection(channelIndex);
            } else {
                // Otherwise the position saved by the last next/prev or click is used. It is
                // stored as a string and parsed here, and an empty value leaves the selection
                // alone.
                playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
                String currentPositionValue = playingPositionPrefs.getString("currentlyPlayingVideoPosition", "");
                if(currentPositionValue!=null && !currentPositionValue.equals("")) {
                    channelList.setSelection(Integer.parseInt(currentPositionValue));
                }
            }


            if(channelList!=null) {
                channelList.requestFocus();
            }

            // Both flags are cleared so a later exit from fullscreen, with no channel change, does
            // not reload the list again.
            channelJumpPendingFlag = false;
            pendingCategoryReloadFlag = false;
       }else{
            if(channelList!=null) {
                channelList.requestFocus();
            }
        }

        // With fullscreen now false, this only hides the seek bar row and leaves the top box as it
        // is.
        hideSeekbarTime();
    }

    /**
     * Collapsing the search action fires a query-change callback. suppressQueryChange makes that
     * callback return early once, so the list is not filtered by the empty query. The no-record
     * text stays visible only when the list itself is empty.
     */
    private void collapseSearchView() {
        suppressQueryChange = true;
        toolbar.collapseActionView();
        if (noRecordText != null && !noSearchResults) {
            noRecordText.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search that parses each channel's number and returns the first match's index. A
     * number that is not found returns 0, so callers land on the first row. For example, numbers
     * [5, 7, 9] with 7 give 1, and with 8 give 0.
     */
    public int indexOfChannel(ArrayList<StreamItem> items, int channelNumber) {
        for (int idx = 0; idx < items.size(); idx++) {
            if (Integer.parseInt(items.get(idx).getNum()) == channelNumber) {
                return idx;
            }
        }
        return 0;
    }

    /**
     * Adds the step to the player's current audio delay and redraws and saves the label. The step
     * is in microseconds, which is why the popup passes ±50 * 1000.
     */
    public void adjustAudioDelay(long deltaMicros) {
        long currentDelay = vlcPlayer.mediaPlayer.getAudioDelay();
        long newDelay = currentDelay + deltaMicros;
        vlcPlayer.mediaPlayer.setAudioDelay(newDelay);
        updateDelayLabel("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) { }


    /**
     * Adds the chosen file to the current media as a subtitle slave. With select set to true,
     * libVLC makes it the active subtitle.
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        vlcPlayer.mediaPlayer.addSlave(Media.Slave.Type.Subtitle, Uri.fromFile(file), true);
    }


    /**
     * Fetches all live streams and, when any category is locked, keeps only those outside
     * restrictedCategoryIds. currentChannels is set right away, but with isReady true the adapter
     * is only built 1 second later while the list spinner shows. onResume depends on this: it
     * checks currentChannels and starts playback before the list appears.
     */
    public void loadAllChannels(Boolean isReady) {
        if (currentChannels != null && favouriteStreams != null) {
            currentChannels.clear();
            favouriteStreams.clear();
        }

        int restrictedCount = database.getRestrictedCount();
        allChannels = database.getStreams("0", "live");

        // When locked categories exist, currentChannels becomes the favouriteStreams buffer filled
        // by excludeChannels. The clear at the top of the method empties that buffer before it is
        // refilled.
        if (restrictedCount > 0 && allChannels != null) {
            if (restrictedCategoryIds != null) {
                filteredChannels = excludeChannels(allChannels, restrictedCategoryIds);
            }
            currentChannels = filteredChannels;
        } else {
            currentChannels = allChannels;
        }

        if (currentChannels != null) {
            categoriesLabel.setText(getResources().getString(R.string.all));
            if (isReady) {
                if(listLoadingProgress!=null) {
                    listLoadingProgress.setVisibility(View.VISIBLE);
                }
                new Handler().postDelayed(() ->  {
                    setChannelList(currentChannels);
                    if(listLoadingProgress!=null) {
                        listLoadingProgress.setVisibility(View.GONE);
                    }
                }, 1000);
            } else {
                setChannelList(currentChannels);
            }
        }


    }



    /**
     * Shows the airing programme with a progress bar and the programme after it. It scans the
     * guide for the first item that isAiring. An item whose getProgress is 0 is skipped and the
     * scan goes on. Otherwise the bar is set to 100 minus the progress, so a progress of 30 draws
     * a bar of 70. A result of 0 (progress 100) or an empty title stops the scan with epgEmpty
     * left true, and the "not found" texts are shown.
     */
    public void updateProgramInfo(String channelEpgId,String channelLogoUrl) {
        epgEmpty = true;
        // epgPrefs is only checked for null. Without a database or prefs, epgEmpty stays true and
        // the fallback texts are shown.
        if (database != null &&  epgPrefs != null) {
            if (channelEpgId == null || channelEpgId.equals("")) {
                epgEmpty = true;
            } else {
                ArrayList<EpgItem> epgItems = database.getEpgItems(channelEpgId);
                if (epgItems != null) {
                    for (int j = 0; j < epgItems.size(); j++) {
                        String startStamp = epgItems.get(j).getStart();
                        String endStamp = epgItems.get(j).getEnd();
                        String currentTitle = epgItems.get(j).getTitle();

                        // Parse start and end times
                        Long startDate = UrlUtils.parseTimestamp(startStamp);
                        Long endDate = UrlUtils.parseTimestamp(endStamp);
                        // Check if the current program is airing now
                        if (UrlUtils.isAiring(startDate, endDate, context)) {
                            int progressValue = UrlUtils.getProgress(startDate, endDate, context);
                            if (progressValue != 0) {
                                int reversedProgressValue = 100 - progressValue;
                                if (reversedProgressValue == 0 || currentTitle == null || currentTitle.equals("")) {
                                    epgEmpty = true;
                                    break;
                                } else {
                                    epgEmpty = false;
                                    loadingProgress.setProgress(reversedProgressValue);

                                        currentProgram.setText(context.getResources().getString(R.string.now) + currentTitle);

                                        currentTime.setText(timeFormatter.format(startDate) + " - " + timeFormatter.format(endDate));

                                    // The logo is loaded into an 80×55 size with a placeholder
                                    // while it loads. With no logo URL the placeholder is set
                                    // directly, but only on API 21 and up, because that
                                    // getDrawable overload needs a theme argument.
                                    if (channelLogoUrl != null && !channelLogoUrl.equals("")) {
                                        Picasso.with(context).load(channelLogoUrl).resize(80, 55).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                    } else {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            channelLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                        }
                                    }

                                    // Check if next EPG item exists and display the next program info
                                    if (j + 1 < epgItems.size()) {
                                        String nextStartStamp = epgItems.get(j + 1).getStart();
                                        String nextEndStamp = epgItems.get(j + 1).getEnd();
                                        String nextTitle = epgItems.get(j + 1).getTitle();

                                        // Parse next start and end times
                                        Long nextStartDate = UrlUtils.parseTimestamp(nextStartStamp);
                                        Long nextEndDate = UrlUtils.parseTimestamp(nextEndStamp);
                                        nextProgramTime.setText(timeFormatter.format(nextStartDate) + " - " + timeFormatter.format(nextEndDate));
                                        nextProgram.setText(context.getResources().getString(R.string.next) + nextTitle);
                                    }

                                    break;
                                }
                            }
                        }
                    }
                } else {
                    epgEmpty = true;
                }
            }

        }

        // Reached after no usable item was found, or a null list, or a missing id, database or
        // prefs.
        if (epgEmpty) {
           showNoProgramInfo();

       }

    }

    /**
     * Builds a new adapter for the given list on every call and attaches the select, click and
     * long-click listeners again. With null, it installs an empty favourites list instead. With an
     * empty list, the no-record text is shown and takes focus so D-pad focus has somewhere to
     * land.
     */
    @SuppressLint("NewApi")
    public void setChannelList(ArrayList<StreamItem> channels) {

        if (channels != null) {
            noSearchResults = false;
            noRecordText.setVisibility(View.GONE);
            if (channels.size() == 0 && noRecordText != null) {
                noSearchResults = true;
                noRecordText.setFocusable(true);
                noRecordText.requestFocus();
                noRecordText.setVisibility(View.VISIBLE);
            }

            channelAdapter = new ChannelListAdapter(NSTVLCPlayerSkyActivity.this, channels);
            channelAdapter.setEmptyView(noRecordText);

            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
                channelList.requestFocus();

                // Row positions refer to the adapter's filtered list while a search filter is
                // active, and to currentChannels otherwise. Each selection cancels the pending
                // guide load and schedules a new one 500 ms later, so scrolling fast through rows
                // loads only the row where the scroll stops.
                channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ArrayList<StreamItem> filteredVideos = channelAdapter.getFilteredList();
                        if (suppressNextSelect) {
                            suppressNextSelect = false;
                            return;
                        }
                        if (filteredVideos != null) {
                            final String epgIdToShow = filteredVideos.get(position).getEpgChannelId();
                            epgLoadingLayout.setVisibility(View.VISIBLE);
                            epgHandler.removeCallbacksAndMessages(null);
                            epgHandler.postDelayed(() -> loadEpgGuide(epgIdToShow), 500);
                        } else {
                            final String epgIdToShow = currentChannels.get(position).getEpgChannelId();
                            epgLoadingLayout.setVisibility(View.VISIBLE);
                            epgHandler.removeCallbacksAndMessages(null);
                            epgHandler.postDelayed(() -> loadEpgGuide(epgIdToShow), 500);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });

                // A click on a channel that is not playing starts it. A click on the channel
                // already playing enters fullscreen. Both branches save the stream id and position
                // and schedule now/next at 300 ms and the guide at 500 ms.
                channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AppState.channelMode = true;
                        final String currentProgramEpgId;
                        ArrayList<StreamItem> filteredVideos = channelAdapter.getFilteredList();
                        if (filteredVideos != null) {
                            int channelNumber = Integer.parseInt(filteredVideos.get(position).getNum());
                            currentProgramEpgId = filteredVideos.get(position).getEpgChannelId();
                            final String logo = filteredVideos.get(position).getStreamIcon();
                            // A filtered position is not an index into currentChannels, so it is
                            // mapped back through the channel number. For example, if a search
                            // shows channel 12 at row 0 and it is index 11 in currentChannels, the
                            // player state becomes 11 and next/prev go on from there.
                            final int channelIndex = indexOfChannel(currentChannels, channelNumber);
                            if (playingStreamId != Integer.parseInt(filteredVideos.get(position).getStreamId())) {
                                vlcPlayer.setState(channelIndex);
                                vlcPlayer.showStatus(filteredVideos.get(position).getNum() + " - " + filteredVideos.get(position).getName());
                                playingStreamId = Integer.parseInt(filteredVideos.get(position).getStreamId());
                                currentCategoryId = filteredVideos.get(position).getCategoryId();
                                currentCategoryName = filteredVideos.get(position).getCategoryName();
                                videoHandler.removeCallbacksAndMessages(null);
                                showProgramLoading();
                                videoHandler.postDelayed(() -> {
                                    updateProgramInfo(currentProgramEpgId, logo);
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoadingLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(() -> loadEpgGuide(currentProgramEpgId), 500);
                                    selectedIndex = channelIndex;
                                    vlcPlayer.cancelHideCallbacks();
                                    vlcPlayer.initAndPlay(playbackUrl, Integer.parseInt(filteredVideos.get(position).getStreamId()), allowedFormat, fullscreen);
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                    hideSeekbarTime();
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(filteredVideos.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(channelIndex));
                                    playingPositionEditor.apply();
                                }
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }
                        } else {
                            int channelNumber = Integer.parseInt(currentChannels.get(position).getNum());
                            currentProgramEpgId = currentChannels.get(position).getEpgChannelId();
                            final String logo = currentChannels.get(position).getStreamIcon();
                            if (playingStreamId != Integer.parseInt(currentChannels.get(position).getStreamId())) {
                                // With no filter active, the row position already is the index
                                // into currentChannels, so it goes straight to the player and
                                // selectedIndex.
                                vlcPlayer.setState(position);
                                vlcPlayer.showStatus(currentChannels.get(position).getNum() + " - " + currentChannels.get(position).getName());
                                playingStreamId = Integer.parseInt(currentChannels.get(position).getStreamId());
                                currentCategoryId = currentChannels.get(position).getCategoryId();
                                currentCategoryName = currentChannels.get(position).getCategoryName();
                                selectedIndex = position;
                                vlcPlayer.cancelHideCallbacks();
                                vlcPlayer.initAndPlay(playbackUrl, Integer.parseInt(currentChannels.get(position).getStreamId()), allowedFormat, fullscreen);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                                videoHandler.removeCallbacksAndMessages(null);
                                showProgramLoading();
                                videoHandler.postDelayed(() -> {
                                    updateProgramInfo(currentProgramEpgId, logo);
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoadingLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(() -> loadEpgGuide(currentProgramEpgId), 500);
                                hideSeekbarTime();
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                    playingPositionEditor.apply();
                                }
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }
                        }
                    }
                });

                // Opens a per-channel menu with record, external players and add or remove
                // favourite. Only one of the favourite entries is made visible, depending on
                // whether this stream and category are already saved.
                channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        String categoryId;
                        int streamId;
                        String name;
                        ArrayList<StreamItem> filteredVideos = channelAdapter.getFilteredList();

                        if (filteredVideos != null) {
                            categoryId = filteredVideos.get(position).getCategoryId();
                            streamId = Integer.parseInt(filteredVideos.get(position).getStreamId());
                            name = filteredVideos.get(position).getName();
                        } else {
                            categoryId = currentChannels.get(position).getCategoryId();
                            streamId = Integer.parseInt(currentChannels.get(position).getStreamId());
                            name = currentChannels.get(position).getName();
                        }

                        PopupMenu popupMenu = new PopupMenu(NSTVLCPlayerSkyActivity.this, view);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_players_selection_with_fav, popupMenu.getMenu());
                        ArrayList<FavouriteEntry> favourites = favouritesStore.getFavouritesFor(streamId, categoryId, "live");
                        if (favourites != null && favourites.size() > 0) {
                            // Menu items are reached by position: index 3 is made visible for
                            // saved channels and index 2 for the rest. This depends on the item
                            // order in menu_players_selection_with_fav.
                            popupMenu.getMenu().getItem(3).setVisible(true);
                        } else {
                            popupMenu.getMenu().getItem(2).setVisible(true);
                        }

                        // The file name turns spaces into underscores, then the next line strips
                        // every character that is not a letter or digit, including those
                        // underscores. For example, "News 24 HD!" becomes "news24hd".
                        String sanitizedName = name.replaceAll(" ", "_").toLowerCase();
                        String finalFileName = sanitizedName.replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
                        String finalCategoryId = categoryId;
                        int finalStreamId = streamId;
                        String finalChannel = name;

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.nav_recording:


                                        // Recording runs only once storage permission is already
                                        // granted. If a download is marked "processing" in the
                                        // downloadStatus preference, the new recording is queued
                                        // instead of started.
                                        boolean isPermitted = checkStoragePermission();
                                        if (isPermitted) {
                                            downloadStatusPrefs = getSharedPreferences("downloadStatus", Context.MODE_PRIVATE);
                                            String downloadStatus = downloadStatusPrefs.getString("downloadStatus", "");
                                            UrlUtils recorder = new UrlUtils();
                                            if (downloadStatus.equals("processing")) {
                                                recorder.queueRecording(NSTVLCPlayerSkyActivity.this, finalFileName, allowedFormat, playbackUrl, finalStreamId);
                                            } else {
                                                recorder.startRecording(NSTVLCPlayerSkyActivity.this, finalFileName, allowedFormat, playbackUrl, finalStreamId);
                                            }
                                        }

                                        break;
                                    // Before handing the stream to an external player, the
                                    // internal player is released and the adapter detached.
                                    // selectedIndex remembers the row.
                                    case R.id.nav_play_with_mx:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.releasePlayer();
                                        }
                                        channelList.setAdapter(null);
                                        selectedIndex = position;
                                        UrlUtils.launchExternalPlayer(context, context.getResources().getString(
                                                R.string.mx_player), finalStreamId, "live", "", "",
                                                "", "", "", "", "");
                                        break;
                                    case R.id.nav_play_with_vlc:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.releasePlayer();
                                        }
                                        channelList.setAdapter(null);
                                        selectedIndex = position;
                                        UrlUtils.launchExternalPlayer(context, context.getResources().getString(
                                                R.string.vlc_player), finalStreamId, "live", "", "",
                                                "", "", "", "", "");
                                        break;
                                    case R.id.nav_add_to_fav:
                                        addToFavourites(finalCategoryId, finalStreamId, finalChannel);
                                        break;
                                    case R.id.nav_remove_from_fav:
                                        removeFromFavourites(finalCategoryId, finalStreamId, finalChannel);
                                        break;
                                    default:
                                        break;
                                }
                                // Returning false leaves the click unconsumed for any other
                                // handlers.
                                return false;
                            }
                        });
                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if (vlcPlayer != null) {
                                    vlcPlayer.enterImmersiveMode();
                                }
                            }
                        });
                        popupMenu.show();
                        return true;
                    }
                });

                // Filters the adapter on each keystroke in the search field. The search view's
                // query listener uses the same filter.
                searchEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (channelAdapter != null) {
                            channelAdapter.getFilter().filter(s.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) { }
                });
            }
        } else {
            // A null list still gets an adapter, so the ListView never keeps a stale one.
            favouriteChannels = new ArrayList<>();
            channelAdapter = new ChannelListAdapter(NSTVLCPlayerSkyActivity.this, favouriteChannels);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
            }
        }


    }

    /**
     * On Android 6 and later, read-storage permission is checked at runtime. If it is missing, a
     * request with code 1 is made and false is returned at once, so the record or browse action
     * does not run on that press. Earlier versions grant it at install time and return true.
     */
    public boolean checkStoragePermission () {
        boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                isGranted = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isGranted = false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * Used when the chosen category has no channels. It hides the controls and the video surface
     * and shows the no-channel status in the video area.
     */
    public void showNoChannelMessage() {
        AppState.channelMode = true;
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
        epgLoadingLayout.setVisibility(View.GONE);

    }
    /**
     * Same scheme as adjustAudioDelay, applied to the subtitle (SPU) delay in microseconds.
     */
    public void adjustSubtitleDelay(long deltaMicros) {
        long currentDelay = vlcPlayer.mediaPlayer.getSpuDelay();
        long newDelay = currentDelay + deltaMicros;
        vlcPlayer.mediaPlayer.setSpuDelay(newDelay);
        updateDelayLabel("subtitle");
    }

    /**
     * favouriteChannels is reset to an empty list before loading, and loadFavouriteData replaces
     * it only when it finds at least one stream. So no favourites leave currentChannels empty, and
     * onResume shows the no-channel message. As in loadAllChannels, isReady delays building the
     * adapter by 1 second.
     */
    public void loadFavouriteChannels(Boolean isReady) {
        if (currentChannels != null && favouriteStreams != null) {
            currentChannels.clear();
            favouriteStreams.clear();

        }

        favouriteChannels = new ArrayList<>();
        loadFavouriteData();

        if (categoriesLabel != null) {
            categoriesLabel.setText(getResources().getString(R.string.favourites));
            categoriesLabel.setSelected(true);
        }
        currentChannels = favouriteChannels;
        if (isReady) {
            if(listLoadingProgress!=null) {
                listLoadingProgress.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(() -> {
                setChannelList(currentChannels);
                if (listLoadingProgress != null) {
                    listLoadingProgress.setVisibility(View.GONE);
                }
            }, 1000);
        } else {
            setChannelList(currentChannels);
        }

    }

    /**
     * Called from the ClockTicker thread about twice a second. The text update is posted to the UI
     * thread, and formatting errors are swallowed so the clock loop keeps running.
     */
    public void updateClock() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String date = Calendar.getInstance().getTime().toString();
                    final String mTime = UrlUtils.formatTime(context);
                    final String mDate = UrlUtils.formatDate(date);

                    if(timeText!=null) {
                        timeText.setText(mTime);
                    }
                    if(dateText!=null) {
                        dateText.setText(mDate);
                    }
                    } catch (Exception e) { }
                }
        });
    }

    /**
     * Loads live streams for currentCategoryId and shows currentCategoryName as the label. If the
     * database is null, categoryChannels keeps its previous contents. isReady has the same 1
     * second delay as the other loaders.
     */
    public void loadCategoryChannels(Boolean isReady) {
        if (currentChannels != null && favouriteStreams != null) {
            currentChannels.clear();
            favouriteStreams.clear();
        }

        if (database != null) {
            categoryChannels = database.getStreams(currentCategoryId, "live");
        }

        if(categoriesLabel!=null){
            categoriesLabel.setText(currentCategoryName);
            categoriesLabel.setSelected(true);
        }
        currentChannels = categoryChannels;
        if(isReady){
            if(listLoadingProgress!=null) {
                listLoadingProgress.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(() ->  {
                setChannelList(currentChannels);
                if(listLoadingProgress!=null) {
                    listLoadingProgress.setVisibility(View.GONE);
                }
            },1000);

        }else{
            setChannelList(currentChannels);
        }

    }

    /**
     * Collapses any search first so the new list is not filtered, then steps the index back and
     * wraps. For example, with six entries, 0 becomes 5. All is reloaded only when it is not
     * already the current category.
     */
    public void previousCategory() {

        collapseSearchView();
        if (categoryIndex != 0) {
            categoryIndex--;
        } else {
            categoryIndex = categoryCycle.size() - 1;
        }

        if (categoryIndex == 0 && currentChannels != null) {
            if(!currentCategoryId.equals("0")) {
                currentCategoryId = "0";
                currentCategoryName = getResources().getString(R.string.all);
                loadAllChannels(false);
            }
        } else {
            if (categoryCycle != null && categoryCycle.size() > 0 && categoryIndex < categoryCycle.size()) {
                String categoryId = categoryCycle.get(categoryIndex).getId();
                String categoryName = categoryCycle.get(categoryIndex).getName();

                currentCategoryId = categoryId;
                currentCategoryName = categoryName;

                // "-1" loads favourites. Any other id, including "-2", goes through the category
                // query.
                if (currentCategoryId == null || currentCategoryId.equals("") || !currentCategoryId.equals("-1")) {
                    loadCategoryChannels(false);
                } else {
                    loadFavouriteChannels(false);
                }

            }
        }
    }

    /**
     * Sends MENU key events straight to onKeyDown or onKeyUp, where the key-up opens the
     * R.id.empty menu item. All other keys take the default path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        boolean isKeyDown = (action == KeyEvent.ACTION_DOWN);

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return isKeyDown ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
        }

        return super.dispatchKeyEvent(event);

    }

    /**
     * Mirror of previousCategory, stepping forward. With six entries, 5 wraps to 0. Landing on
     * index 0 always reloads All, even when it is already showing.
     */
    public void nextCategory() {

        collapseSearchView();
        if (categoryIndex != categoryCycle.size() - 1) {
            categoryIndex++;
        } else {
            categoryIndex = 0;
        }

        if (categoryIndex == 0 && currentChannels != null) {
            currentCategoryId = "0";
            currentCategoryName = getResources().getString(R.string.all);
            loadAllChannels(false);

        } else {
            if (categoryCycle != null && categoryCycle.size() > 0 && categoryIndex < categoryCycle.size()) {
                String categoryId = categoryCycle.get(categoryIndex).getId();
                String categoryName = categoryCycle.get(categoryIndex).getName();


                currentCategoryId = categoryId;
                currentCategoryName = categoryName;

                if (currentCategoryId == null || currentCategoryId.equals("") || !currentCategoryId.equals("-1")) {
                    loadCategoryChannels(false);
                } else {
                    loadFavouriteChannels(false);
                }

            }

        }
    }

    /**
     * Builds favouriteChannels from stored live favourites. It refreshes the locked ids, drops
     * favourites in locked categories, and looks up each remaining one by category and stream id.
     * Favourites whose stream is no longer in the database are skipped.
     */
    public void loadFavouriteData() {
        ArrayList<FavouriteEntry> favouriteItems = new ArrayList<>();
        if (favouritesStore != null) {
            favouriteItems = favouritesStore.getFavourites("live");

            ArrayList<FavouriteEntry> activeFavouriteItems = favouriteItems;
            // This local list hides the field of the same name, so the excludeChannels buffer is
            // not touched here.
            ArrayList<StreamItem> favouriteStreams = new ArrayList<>();
            StreamItem streamItem;

            if (restrictedCategoryIds != null) {
                restrictedCategoryIds = loadRestrictedCategoryIds();
            }

            // The filter only runs when there are locked ids and at least one favourite. Otherwise
            // every favourite is looked up.
            if (restrictedCategoryIds != null && restrictedCategoryIds.size() > 0 && favouriteItems != null && favouriteItems.size() > 0) {
                activeFavouriteItems = filterFavouriteItems(favouriteItems, restrictedCategoryIds);
            }

            for (FavouriteEntry favourite : activeFavouriteItems) {
                String categoryId = favourite.getCategoryId();
                int streamId = favourite.getStreamId();
                // A new database object is made for each favourite instead of using the activity's
                // database field.
                ChannelDatabase channelDb = new ChannelDatabase(context);
                streamItem = channelDb.getStream(categoryId, String.valueOf(streamId));
                if (streamItem != null) {
                    favouriteStreams.add(streamItem);
                }

            }

            // The field is replaced only when something was found, so with no matches it stays the
            // empty list set by the caller.
            if (favouriteStreams != null && favouriteStreams.size() != 0) {
                favouriteChannels = favouriteStreams;
            }
        }

    }

    /**
     * Shows the top box, the control bar and the seek-bar row together. Its pairing with
     * hideControls is what the first-press check in onClick reads.
     */
    public void showControls(){

        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }
/**
 * Hides only the seek-bar row. In fullscreen the top box is shown again, so channel info stays on
 * screen while the seek bar is gone.
 */
public void hideSeekbarTime(){
    findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    if(fullscreen) {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
    }
}
    /**
     * Hides all three control areas. onClick and the enter key read the top box and control bar
     * visibility to decide whether a press only reveals them.
     */
    public void hideControls(){
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Starts at the external storage root and allows any file type. The result comes back through
     * onFileSelection.
     */
    public void openFilePicker() {
        boolean isPermitted = checkStoragePermission();
        if (isPermitted) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .mimeType("*/*")
                    .show(NSTVLCPlayerSkyActivity.this);
        }
    }

    /**
     * Works only in channel mode, which a list click sets. It hides the toolbar, side panels,
     * footer and settings, makes the video box fill its parent, and removes the box's click
     * listener so a tap does not enter fullscreen again. The controls are then shown for 7
     * seconds, with focus on pause while playing and on play otherwise.
     */
    public void enterFullscreen() {
        if (AppState.channelMode) {
            if (rlToolbar != null) {
                rlToolbar.setVisibility(View.GONE);
            }

            vlcPlayer.enterImmersiveMode();
            findViewById(R.id.app_video_box).setOnClickListener(null);

            hideLayout1.setVisibility(View.GONE);
            hideLayout4.setVisibility(View.GONE);
            hideLayout5.setVisibility(View.GONE);
            hideLayout6.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            LinearLayout.LayoutParams videoBoxParams = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
            videoBoxParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            videoBoxParams.height =  LinearLayout.LayoutParams.MATCH_PARENT;
            videoBoxLayout.setLayoutParams(videoBoxParams);
// Get screen dimensions
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

// Set SurfaceView dimensions
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            videoSurface.setLayoutParams(layoutParams);
            settingsLayout.setVisibility(View.GONE);
            fullscreen = true;
            vlcPlayer.setPaused(fullscreen);

            cancelHideControls();
            showControls();
            scheduleHideControls();
            if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                pauseButton.requestFocus();
            } else {
                playButton.requestFocus();
            }
        }
    }
    /**
     * In fullscreen, back works in two steps: the first press hides visible controls, and a press
     * with controls hidden brings back the toolbar and the list layout. Outside fullscreen it
     * closes the screen with a fade.
     */
    @Override
    public void onBackPressed() {
        if(fullscreen){
            if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                hideControls();

            } else {
                if (rlToolbar != null) {
                    rlToolbar.setVisibility(View.VISIBLE);
                }
                restoreVideoLayout();
                hideControls();
            }
        }else{
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * For most player buttons, a press while the control bar is hidden only shows it and restarts
     * the 7 second timer, and the button's action runs only when the bar was already showing. For
     * example, pressing pause on a bare picture shows the controls, and a second press pauses.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_video_box:

                enterFullscreen();
                break;
            case R.id.btn_category_back:

                previousCategory();
                break;
            case R.id.btn_category_fwd:

                nextCategory();
                break;
            case R.id.btn_list:

                // Shows or hides the app bar and moves focus to it.
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        // Aspect ratio only changes while media is actually playing.
                        vlcPlayer.cycleAspectRatio();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_play:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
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
                    if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_subtitle:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    showSubtitleAudioPopup(context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            // Marks the list for reload on fullscreen exit, steps the player index forward, and
            // shows the new channel's number and name at once. The stream itself starts 1.5
            // seconds later on controlsHandler, which is cleared first. So three quick presses
            // from index 2 show 3, 4 and 5, but only channel 5's stream is started.
            case R.id.exo_next:

                if(findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if(vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        controlsHandler.removeCallbacksAndMessages(null);
                        pendingCategoryReloadFlag = true;
                        playNextChannel();
                        int channelIndex = vlcPlayer.getState();

                        // The index came from the player state and may not match a shorter
                        // currentChannels list. Only indexes inside the list go on to start
                        // playback.
                        if(currentChannels != null && channelIndex <= currentChannels.size()-1) {
                            selectedIndex = channelIndex;
                            String nextChannelName = currentChannels.get(channelIndex).getName();
                            String nextChannelNumber = currentChannels.get(channelIndex).getNum();
                            vlcPlayer.showStatus(nextChannelNumber + " - " + nextChannelName);
                            vlcPlayer.cancelHideCallbacks();

                            // The delayed start reads currentChannels when it runs, not when it
                            // was scheduled, so a list reload in those 1.5 seconds changes which
                            // stream starts.
                            controlsHandler.postDelayed(() ->  {
                                vlcPlayer.initAndPlay(playbackUrl, Integer.parseInt(currentChannels.get(channelIndex).getStreamId()), allowedFormat, fullscreen);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                            },1500);

                            videoHandler.removeCallbacksAndMessages(null);
                            showProgramLoading();
                            videoHandler.postDelayed(() -> {
                                updateProgramInfo(currentChannels.get(channelIndex).getEpgChannelId(),
                                        currentChannels.get(channelIndex).getStreamIcon());
                            }, 300);
                            epgHandler.removeCallbacksAndMessages(null);
                            epgLoadingLayout.setVisibility(View.VISIBLE);
                            epgHandler.postDelayed(() -> loadEpgGuide(currentChannels.get(channelIndex).getEpgChannelId()), 500);
                            playingStreamId = Integer.parseInt(currentChannels.get(channelIndex).getStreamId());
                            if(playingVideoEditor != null){
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(channelIndex).getStreamId()));
                                playingVideoEditor.apply();
                            }

                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(channelIndex));
                                playingPositionEditor.apply();
                            }
                            channelAdapter.notifyDataSetChanged();
                        }

                    }
                }else{
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            // Mirror of the next case using playPreviousChannel. The same 1.5 second delay and
            // cancelling give the same result when the button is pressed repeatedly.
            case R.id.exo_prev:
                if(findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if(vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        controlsHandler.removeCallbacksAndMessages(null);
                        playPreviousChannel();
                        pendingCategoryReloadFlag = true;
                        int channelIndex = vlcPlayer.getState();

                        if(currentChannels != null && channelIndex <= currentChannels.size()-1) {
                            selectedIndex = channelIndex;
                            String nextChannelName = currentChannels.get(channelIndex).getName();
                            String nextChannelNumber = currentChannels.get(channelIndex).getNum();
                            vlcPlayer.showStatus(nextChannelNumber + " - " + nextChannelName);
                            vlcPlayer.cancelHideCallbacks();

                            controlsHandler.postDelayed(() -> {
                                vlcPlayer.initAndPlay(playbackUrl, Integer.parseInt(currentChannels.get(channelIndex).getStreamId()), allowedFormat, fullscreen);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                            },1500);

                            videoHandler.removeCallbacksAndMessages(null);
                            showProgramLoading();
                            videoHandler.postDelayed(() -> {
                                updateProgramInfo(currentChannels.get(channelIndex).getEpgChannelId(),
                                        currentChannels.get(channelIndex).getStreamIcon());
                            }, 300);
                            epgHandler.removeCallbacksAndMessages(null);
                            epgLoadingLayout.setVisibility(View.VISIBLE);
                            epgHandler.postDelayed(() -> loadEpgGuide(currentChannels.get(channelIndex).getEpgChannelId()), 500);
                            playingStreamId = Integer.parseInt(currentChannels.get(channelIndex).getStreamId());
                            if(playingVideoEditor != null){
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(channelIndex).getStreamId()));
                                playingVideoEditor.apply();
                            }

                            if(playingPositionEditor != null){
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(channelIndex));
                                playingPositionEditor.apply();
                            }

                            channelAdapter.notifyDataSetChanged();
                        }
                    }
                }else{
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * requestWindowFeature must run before setContentView, so it comes first. ButterKnife binding
     * comes right after setContentView, because it binds rlToolbar from the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlcplayer_sky);
        ButterKnife.bind(this);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // epgPrefs reads the same "loginPrefs" file. updateProgramInfo only checks that it is not
        // null.
        epgPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");

        String baseUrl = loginPrefs.getString("serverUrl", "");
        String port = loginPrefs.getString("serverPort", "");

        // Extras from the screen that opened this one. Only OPENED_STREAM_ID and OPENED_CAT_ID are
        // used later, to pick the starting category.
        int streamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        int categoryId = getIntent().getIntExtra("OPENED_CAT_ID", 0);
        int channelNumber = getIntent().getIntExtra("VIDEO_NUM", 0);
        String streamType = getIntent().getStringExtra("STREAM_TYPE");
        String channelName = getIntent().getStringExtra("VIDEO_TITLE");
        String currentProgramEpgId = getIntent().getStringExtra("EPG_CHANNEL_ID");
        final String channelLogoUrl = getIntent().getStringExtra("EPG_CHANNEL_LOGO");

        serverBaseUrl = "http://" + baseUrl + ":" + port + "/" + "live" + "/" + username + "/" + password + "/";
        playbackUrl = UrlUtils.normalizeUrl(serverBaseUrl);

        database = new ChannelDatabase(this);
        favouritesStore = new DataManager(context);
        // Created on the main thread, so every delayed task posted to these handlers runs on the
        // UI thread.
        controlsHandler = new Handler();
        hideHandler = new Handler();
        epgHandler = new Handler();
        videoHandler = new Handler();
        channelJumpHandler = new Handler();
        loadingProgress = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgram = findViewById(R.id.tv_current_program);
        currentTime = findViewById(R.id.tv_current_time);
        nextProgram = findViewById(R.id.tv_next_program);
        nextProgramTime = findViewById(R.id.tv_next_program_time);
        categoryBackButton = findViewById(R.id.btn_category_back);
        categoryFwdButton = findViewById(R.id.btn_category_fwd);
        categoriesLabel = findViewById(R.id.tv_categories_view);
        recyclerView = findViewById(R.id.my_recycler_view);
        pageLoader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        playerLayout = findViewById(R.id.rl_nst_player_sky_layout);
        hideLayout1 = findViewById(R.id.ll_layout_to_hide_1);
        hideLayout4 = findViewById(R.id.ll_layout_to_hide_4);
        hideLayout5 = findViewById(R.id.rl_layout_to_hide_5);
        hideLayout6 = findViewById(R.id.rl_layout_to_hide_6);
        footerLayout = findViewById(R.id.rl_footer_info);
        videoBoxLayout = findViewById(R.id.rl_video_box);
        epg1Layout = findViewById(R.id.ll_epg1_box);
        epg2Layout = findViewById(R.id.ll_epg2_box);
        epg3Layout = findViewById(R.id.ll_epg3_box);
        epg4Layout = findViewById(R.id.ll_epg4_box);
        noGuideLayout = findViewById(R.id.ll_no_guide);
        epgLoadingLayout = findViewById(R.id.ll_epg_loader);
        epg1DateText = findViewById(R.id.tv_epg1_date);
        epg2DateText = findViewById(R.id.tv_epg2_date);
        epg3DateText = findViewById(R.id.tv_epg3_date);
        epg4DateText = findViewById(R.id.tv_epg4_date);
        epg1ProgramText = findViewById(R.id.tv_epg1_program);
        epg2ProgramText = findViewById(R.id.tv_epg2_program);
        epg3ProgramText = findViewById(R.id.tv_epg3_program);
        epg4ProgramText = findViewById(R.id.tv_epg4_program);
        dateText = findViewById(R.id.date);
        timeText = findViewById(R.id.time);
        videoWidthText = findViewById(R.id.tv_video_width);
        videoHeightText = findViewById(R.id.tv_video_height);
        videoMarginText = findViewById(R.id.tv_video_margin_right);
        overlayInfoText = findViewById(R.id.player_overlay_info);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        listLoadingProgress = findViewById(R.id.pb_listview_loader);

        surfaceHolder = videoSurface.getHolder();

        // The wrapper gets the video surface, its holder, the subtitle surface, the text display
        // and the seek bar. It keeps the channel index through setState and getState.
        vlcPlayer = new VideoPlayer3(this, videoSurface, surfaceHolder, displayText, seekBar,subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search);

        appBar.requestFocusFromTouch();

        setSupportActionBar(toolbar);
        // The clock thread runs until onDestroy interrupts it.
        ClockTicker clockTicker = new ClockTicker();
        clockThread = new Thread(clockTicker);
        clockThread.start();
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String selectedFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(selectedFormat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        // Starting in list mode, so the video box click that enters fullscreen is registered.
        fullscreen=false;
        if(!fullscreen){
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }
        channelList = findViewById(R.id.lv_ch);
        searchEdit = findViewById(R.id.et_search);
        categoriesLayout = findViewById(R.id.rl_categories_view);
        categoryBackButton.setOnClickListener(this);
        categoryFwdButton.setOnClickListener(this);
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
        displayCategories = new ArrayList<>();
        filteredCategories = new ArrayList<>();
        categoryCycle = new ArrayList<>();
        // Every list is created before any loader runs, because the loaders call clear() on
        // currentChannels and favouriteStreams.
        favouriteStreams = new ArrayList<>();
        filteredChannels = new ArrayList<>();
        currentChannels = new ArrayList<>();
        tempChannels = new ArrayList<>();
        categoryChannels = new ArrayList<>();
        searchResults = new ArrayList<>();
        extraChannels = new ArrayList<>();

        ArrayList<CategoryEntry> categoryList = database.getCategories();

        CategoryEntry allCategory = new CategoryEntry();
        CategoryEntry favouritesCategory = new CategoryEntry();
        CategoryEntry uncategorizedCategory = new CategoryEntry();
        allCategory.setId("0");
        allCategory.setName(getResources().getString(R.string.all));
        favouritesCategory.setId("-1");
        favouritesCategory.setName(getResources().getString(R.string.favourites));
        uncategorizedCount = database.countStreams("-2", "live");
        // The uncategorised entry "-2" is appended last, and only when live streams exist under
        // it.
        if(uncategorizedCount!=0 && uncategorizedCount>0) {
            uncategorizedCategory.setId("-2");
            uncategorizedCategory.setName(getResources().getString(R.string.uncategories));
            categoryList.add(categoryList.size(), uncategorizedCategory);
        }
        int restrictedCount = database.getRestrictedCount();
        restrictedCategoryIds = loadRestrictedCategoryIds();

        // Both branches end with All at index 0 and Favourites at index 1 of categoryCycle. With
        // locked categories, excludeCategories returns displayCategories itself, so inserting into
        // displayCategories also puts the entries into the list that categoryCycle ends up
        // pointing to.
        if (restrictedCount > 0 && categoryList != null) {
            if (restrictedCategoryIds != null) {
                filteredCategories = excludeCategories(categoryList, restrictedCategoryIds);
            }
            displayCategories.add(0, allCategory);
            displayCategories.add(1, favouritesCategory);

            categoryCycle = filteredCategories;
        } else if (categoryList != null) {
            categoryList.add(0, allCategory);
            categoryList.add(1, favouritesCategory);

            categoryCycle = categoryList;
        }

        // The intent category picks the starting category and index: 0 means All, -1 Favourites,
        // -2 the last entry of the cycle where uncategorised was appended. Any other value looks
        // up the opened stream to find its category and that category's position. If the category
        // is not found, categoryIndex keeps its value.
        if (categoryId == 0) {
            currentCategoryId = "0";
            currentCategoryName = getResources().getString(R.string.all);
            categoryIndex = 0;
        } else if (categoryId == -1) {
            currentCategoryId = "-1";
            currentCategoryName = getResources().getString(R.string.favourites);
            categoryIndex = 1;
        } else if (categoryId == -2) {
            currentCategoryId = "-2";
            currentCategoryName = getResources().getString(R.string.uncategories);
            categoryIndex = categoryCycle.size() - 1;
        } else {
            ArrayList<StreamItem> openedStreams = database.getStreamsById(streamId);
            if (openedStreams != null && openedStreams.size() > 0) {
                currentCategoryId = openedStreams.get(0).getCategoryId();
                currentCategoryName = openedStreams.get(0).getCategoryName();
                if (categoryCycle != null) {
                    for (int i = 0; i < categoryCycle.size(); i++) {
                        if (categoryCycle.get(i).getId().equals(currentCategoryId)) {
                            categoryIndex = i;
                            break;
                        }
                    }
                }
            }
        }

        // Taps on the player layout also enter fullscreen. enterFullscreen does nothing unless
        // channel mode is on.
        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterFullscreen();
            }
        });

    }


    /**
     * Inflates the search menu into the toolbar and keeps the menu so the MENU key can open
     * R.id.empty. menuItem is read from the submenu of item 1, which depends on menu_search's item
     * order. Action views in the toolbar are centred vertically.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        toolbar.inflateMenu(R.menu.menu_search);
        this.menu = menu;
        menuItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View childView = toolbar.getChildAt(i);
            if (childView instanceof ActionMenuView) {
                Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) childView.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
            }
        }
        return true;

    }
    /**
     * Interrupting the thread ends the ClockTicker loop. The player is released and the adapter
     * detached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockThread.interrupt();
        if(vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
        if(channelList!=null) {
            channelList.setAdapter(null);
        }
    }

    /**
     * Channel up and down act only in fullscreen. The controls are made visible before the click,
     * so the click routed through onClick takes the action branch instead of only revealing the
     * controls. Outside fullscreen these keys are consumed with no action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_CHANNEL_UP:
            {
                if(fullscreen) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    findViewById(R.id.exo_next).performClick();

                }
            }
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            {
                if(fullscreen) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    findViewById(R.id.exo_prev).performClick();

                }
            }
                break;
            default:
                returnValue = super.onKeyDown(keyCode, event);
        }

        return (returnValue);
    }

    /**
     * Most remote handling runs on key-up. isInitialPress is true only when the event has a repeat
     * count of 0, so the media keys below ignore repeat events.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isInitialPress;
        if (event.getRepeatCount() == 0) {
            isInitialPress = true;
        } else {
            isInitialPress = false;
        }

        boolean returnValue = true;

        switch (keyCode) {
            // Going up into the toolbar sets toolbarFocusable to false, so left and right stop
            // switching categories while the search toolbar has focus. In fullscreen, up plays the
            // next channel.
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (toolbar.hasFocus()) {
                    toolbarFocusable = false;
                }
                if (fullscreen) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    findViewById(R.id.exo_next).performClick();
                }
            }
            break;
            // In fullscreen, down plays the previous channel. Otherwise, coming down from the
            // toolbar collapses the search, turns category switching back on and moves focus to
            // the list.
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (fullscreen) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    findViewById(R.id.exo_prev).performClick();
                } else {
                    if (!toolbarFocusable) {
                        collapseSearchView();
                    }
                    toolbarFocusable = true;
                    channelList.requestFocus();
                }
            }
            break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            {

               // In fullscreen, left only restarts the hide timer and does not change the channel.
               // In the list view it moves to the previous category.
               if(toolbarFocusable){
                   if(fullscreen){
                       cancelHideControls();
                       scheduleHideControls();
                   }else{
                       previousCategory();
                   }
               }
            }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                if(toolbarFocusable){

                    if(fullscreen){
                        cancelHideControls();
                        scheduleHideControls();
                    }else{
                        nextCategory();
                    }
                }
            }
                break;
            // Opens the menu entry with id R.id.empty when the options menu has been created.
            case KeyEvent.KEYCODE_MENU: {
                if (menu != null) {
                    menu.performIdentifierAction(R.id.empty, 0);
                }
            }
            break;
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_1:
            // In fullscreen, each digit is added to channelNumberBuffer and shown, and the 3
            // second timer starts again. Typing 1, 2, 3 within that time looks up channel "123"
            // once, 3 seconds after the last key. Outside fullscreen, digits are consumed and
            // ignored.
            case KeyEvent.KEYCODE_0: {
                if (fullscreen) {
                    channelJumpHandler.removeCallbacksAndMessages(null);

                    if (keyCode == KeyEvent.KEYCODE_0) {
                        channelNumberBuffer.append(0);
                    } else {
                        if (keyCode == KeyEvent.KEYCODE_1) {
                            channelNumberBuffer.append(1);
                        } else {
                            if (keyCode == KeyEvent.KEYCODE_2) {
                                channelNumberBuffer.append(2);
                            } else {
                                if (keyCode == KeyEvent.KEYCODE_3) {
                                    channelNumberBuffer.append(3);
                                } else {
                                    if (keyCode == KeyEvent.KEYCODE_4) {
                                        channelNumberBuffer.append(4);
                                    } else {
                                        if (keyCode == KeyEvent.KEYCODE_5) {
                                            channelNumberBuffer.append(5);
                                        } else {
                                            if (keyCode == KeyEvent.KEYCODE_6) {
                                                channelNumberBuffer.append(6);
                                            } else {
                                                if (keyCode == KeyEvent.KEYCODE_7) {
                                                    channelNumberBuffer.append(7);
                                                } else {
                                                    if (keyCode == KeyEvent.KEYCODE_8) {
                                                        channelNumberBuffer.append(8);
                                                    } else {
                                                        if (keyCode == KeyEvent.KEYCODE_9) {
                                                            channelNumberBuffer.append(9);
                                                        }

                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }
                    channelJumpText.setText(channelNumberBuffer.toString());
                    channelJumpLayout.setVisibility(View.VISIBLE);
                    channelJumpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            typedChannelNumber = channelNumberBuffer.toString();
                            channelJumpText.setText("");
                            channelJumpLayout.setVisibility(View.GONE);

                            // This local list hides the tempChannels field. The buffer is emptied
                            // right after the search, so the next digit starts a new number.
                            ArrayList<StreamItem> tempChannels = database.searchStreams(typedChannelNumber, "live");
                            channelNumberBuffer.setLength(0);

                            // No match shows the not-found message for 1 second and changes
                            // nothing else.
                            if (tempChannels == null || tempChannels.size() == 0) {
                                channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                channelJumpLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        channelJumpText.setText("");
                                        channelJumpLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            } else {

                                    // Only play the channel when it is not in a restricted category
                                    boolean isChannelAllowed = false;

                                    // If any search result belongs to a locked category, the whole
                                    // jump is refused and the not-found message is shown.
                                    if (database.getRestrictedCount() > 0 && tempChannels != null && restrictedCategoryIds != null) {
                                        isChannelAllowed = !containsChannel(tempChannels, restrictedCategoryIds);
                                    } else {
                                        isChannelAllowed = true;
                                    }

                                    if (isChannelAllowed) {
                                        // Sets the flags and category "0" so that leaving
                                        // fullscreen loads the All list and selects the typed
                                        // number. Only the stream id preference is written here.
                                        // The position preference and the player's index are left
                                        // as they were.
                                        channelJumpPendingFlag = true;
                                        pendingCategoryReloadFlag = true;
                                        currentCategoryId = "0";
                                        cancelHideControls();
                                        showControls();
                                        scheduleHideControls();

                                        String streamId = tempChannels.get(0).getStreamId();
                                        String channelName = tempChannels.get(0).getName();
                                        String epgChannelId = tempChannels.get(0).getEpgChannelId();
                                        final String streamLogo = tempChannels.get(0).getStreamIcon();

                                        vlcPlayer.showStatus(typedChannelNumber + " - " + channelName);
                                        vlcPlayer.cancelHideCallbacks();

                                        vlcPlayer.initAndPlay(playbackUrl, Integer.parseInt(streamId), allowedFormat, fullscreen);
                                        vlcPlayer.retryCount = 0;
                                        vlcPlayer.retrying = false;
                                        videoHandler.removeCallbacksAndMessages(null);
                                        showProgramLoading();
                                        // Here the now/next strip and guide are updated at once,
                                        // with no 300/500 ms delay, because this already runs
                                        // after the 3 second wait.
                                        updateProgramInfo(epgChannelId,streamLogo);
                                        epgHandler.removeCallbacksAndMessages(null);
                                        epgLoadingLayout.setVisibility(View.VISIBLE);
                                        loadEpgGuide(epgChannelId);
                                        playingStreamId = Integer.parseInt(streamId);

                                        if (playingVideoEditor != null) {
                                            playingVideoEditor.putString("currentlyPlayingVideo", streamId);
                                            playingVideoEditor.apply();

                                        }
                                        channelAdapter.notifyDataSetChanged();

                                        tempChannels.clear();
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
                        }
                    }, 3000);

                }
            }
            break;

                    // In fullscreen, enter and centre hide the controls when shown. When hidden,
                    // they show them for 7 seconds and focus pause or play depending on whether
                    // media is playing.
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                    if (fullscreen) {
                        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                            hideControls();

                        } else {

                            cancelHideControls();
                            showControls();
                            scheduleHideControls();
                            if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                                pauseButton.requestFocus();
                            } else {
                                playButton.requestFocus();
                            }
                        }
                    }
                }
            break;
            // Toggles between play and pause on the first press only, and shows the controls each
            // time so the button state can be seen.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                if (isInitialPress && vlcPlayer.mediaPlayer != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                                cancelHideControls();
                                showControls();
                                scheduleHideControls();
                                vlcPlayer.mediaPlayer.play();
                                showPauseButton();
                                pauseButton.requestFocus();
                            }else if (isInitialPress && vlcPlayer.mediaPlayer != null) {
                                cancelHideControls();
                                showControls();
                                scheduleHideControls();
                                vlcPlayer.mediaPlayer.pause();
                                showPlayButton();
                                playButton.requestFocus();
                            }
            }
            break;

            // Play only starts playback. It does nothing while media is already playing.
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                if (isInitialPress) {
                    if (vlcPlayer.mediaPlayer != null) {
                        if (!vlcPlayer.mediaPlayer.isPlaying()) {
                            cancelHideControls();
                            showControls();
                            scheduleHideControls();
                            vlcPlayer.mediaPlayer.play();
                            showPauseButton();
                            pauseButton.requestFocus();
                        }
                    }
                }
            }
            break;

            // Stop is treated the same as pause. Both pause playback and leave the player loaded.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (isInitialPress) {
                    if (vlcPlayer.mediaPlayer != null) {
                        if (vlcPlayer.mediaPlayer.isPlaying()) {
                            cancelHideControls();
                            showControls();
                            scheduleHideControls();
                            vlcPlayer.mediaPlayer.pause();
                            showPlayButton();
                            playButton.requestFocus();

                        }
                    }
                }
            }
            break;

            default:
                returnValue = super.onKeyUp(keyCode, event);
        }
        return (returnValue);
    }
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * Collapses the search before handling any item. Home opens the dashboard and closes this
     * screen. Logout and the two refresh items ask for confirmation first. Search sets up its
     * listener and returns true early, so it skips the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        collapseSearchView();
        menuItem=item;
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            startActivity(new Intent(this, NewDashboardActivity.class));
            finish();
        }

        if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }

           if(id == R.id.action_logout1 && context!=null) {
        new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.logout_title))
                .setMessage(getResources().getString(R.string.logout_message))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       UrlUtils.logout(context);
                    }
                })

                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    if (id == R.id.action_search) {

            searchView =
                (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Skips the one callback caused by collapseSearchView.
                    if (suppressQueryChange) {
                        suppressQueryChange = false;
                        return false;
                    }
                    noRecordText.setVisibility(View.GONE);
                    if (channelAdapter != null) {
                        // Filtering is skipped while the no-stream text is visible.
                        if (noStreamText != null && noStreamText.getVisibility() != View.VISIBLE) {
                            channelAdapter.getFilter().filter(query);
                        }
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        return true;
    }


        if (id == R.id.menu_load_channels_vod1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UrlUtils.refreshChannels(context);

                }
            });

            builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
        if (id == R.id.menu_load_tv_guide1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UrlUtils.refreshGuide(context);
                }
            });

            builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Reloads the list for currentCategoryId on every return to the screen: "-1" loads favourites,
     * "0" loads everything, any other id loads that category. Then it starts the channel at
     * selectedIndex. An empty list turns channel mode off, so enterFullscreen does nothing, and
     * shows the no-channel message. onStop released the player and detached the list, so this is
     * also how playback comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UrlUtils.refreshSession(context);
        collapseSearchView();
        if(vlcPlayer!=null) {
            vlcPlayer.enterImmersiveMode();
        }
        if (currentCategoryId == null || currentCategoryId.equals("") || !currentCategoryId.equals("0")) {
            if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
                loadFavouriteChannels(true);
                if(currentChannels == null || currentChannels.size()==0){
                    AppState.channelMode=false;

                }
                if (currentChannels == null || currentChannels.size() == 0) {
                    showNoChannelMessage();

                } else {
                    playSelectedChannel(currentChannels);

                }
            } else {
                loadCategoryChannels(true);
                if(currentChannels == null || currentChannels.size()==0){
                    AppState.channelMode=false;
                }
                if (currentChannels == null || currentChannels.size() == 0) {
                    showNoChannelMessage();

                } else {
                    playSelectedChannel(currentChannels);

                }
            }
        } else {
            loadAllChannels(true);
            if(currentChannels == null || currentChannels.size()==0){
                AppState.channelMode=false;
            }
            if (currentChannels == null || currentChannels.size() == 0) {
                showNoChannelMessage();

            } else {
                playSelectedChannel(currentChannels);

            }
        }
    }

    /**
     * Cancels any delayed next/prev stream start, passes the fullscreen state to setPaused,
     * releases the player and detaches the list adapter before the superclass stop.
     */
    @Override
    protected void onStop() {
        controlsHandler.removeCallbacksAndMessages(null);
        vlcPlayer.setPaused(fullscreen);
        if(vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
        if(channelList!=null) {
            channelList.setAdapter(null);
        }
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { }

    /**
     * Switches only between GONE and VISIBLE. A view that is INVISIBLE is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Focus feedback for the track radio buttons. Gaining focus sets the checkbox selector as
     * background. Losing focus animates both scales back to 1.0 over 150 ms.
     */
    private class FocusHighlightListener implements View.OnFocusChangeListener {
        private final View targetView;

        public FocusHighlightListener(View targetView) {
            this.targetView = targetView;
        }

        private void applyScaleY(float scale) {
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(targetView, "scaleY", scale);
            scaleYAnimator.setDuration(150);
            scaleYAnimator.start();
        }

        private void applyScaleX(float scale) {
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(targetView, "scaleX", scale);
            scaleXAnimator.setDuration(150);
            scaleXAnimator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(final View view, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + targetView.getTag());
                view.setBackground(getResources().getDrawable(R.drawable.selector_checkbox));
            } else if (!hasFocus) {
                applyScaleX(1.0F);
                applyScaleY(1.0F);
            }
        }
    }

    /**
     * Updates the clock about every 500 ms until the thread is interrupted. An interrupt during
     * sleep clears the interrupt flag, so it is set again here and the while condition then ends
     * the loop. Other exceptions are ignored and the loop keeps going.
     */
    class ClockTicker implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch(Exception e) { }
            }
        }
    }
}
