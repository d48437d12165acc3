/*
 * Plays a series' episodes full screen through a VlcPlayer2 wrapper, driven by TV-remote keys and
 * on-screen buttons. onCreate builds the series base URL from login preferences, takes the episode
 * list from the VideoRepository singleton and wires the views. onResume then starts the episode
 * whose id is in openedStreamId and shows the controls, and onStop saves the playback time and
 * releases the player. Previous and next step an index kept in the player through setState and
 * getState, wrapping at both ends, and start the chosen episode after a short debounce. Rewind and
 * forward gather ten-second steps into one pending seek. A popup lists subtitle and audio tracks
 * with delay buttons and saves each choice to shared preferences.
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
import com.brivetor.tvorb.model.VideoRepository;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.model.database.DataManager;
import com.brivetor.tvorb.model.pojo.VideoItem;
import com.brivetor.tvorb.view.player.VlcPlayer2;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import org.videolan.libvlc.Media;
import com.oscarsoftware.focus.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NSTVLCPlayerSeriesActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SurfaceHolder.Callback,
        View.OnClickListener, FileChooserDialog.FileCallback {

    boolean isLoading = false;
    ProgressBar progressBar;
    RecyclerView recyclerView;

    /**
     * Runs the delayed start of a newly chosen episode. It is cleared before each previous/next
     * switch and in onStop, so at most the last requested switch fires.
     */
    Handler switchHandler;
    /**
     * Id of the last episode picked with previous/next, parsed from the item's id; it starts as
     * the VIDEO_NUM intent extra.
     */
    private int lastVideoNum = 0;
    /**
     * Id of the episode that onResume plays. It starts as the OPENED_STREAM_ID intent extra and
     * follows every previous/next switch, so returning to the activity reopens the last chosen
     * episode rather than the first one opened.
     */
    private int openedStreamId = -1;
    private ArrayList<String> pendingTrackNames = new ArrayList<>();
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    /**
     * Pending seek in milliseconds. Each rewind press adds -10000 and each forward press adds
     * +10000; the total is applied and reset to zero once no press has come for one second.
     */
    private int seekOffset = 0;
    /**
     * Carries only the auto-hide runnable posted by scheduleHide, so clearing all of its callbacks
     * stops exactly that hide.
     */
    Handler hideHandler;
    /**
     * Hides the seek overlay 3 seconds after a pending seek has been applied.
     */
    Handler seekResetHandler;
    /**
     * Holds the single pending seek; each rewind/forward press removes it and posts it again.
     */
    Handler seekHandler;
    private PopupWindow subtitlePopup;
    /**
     * Episodes in play order. The index that vlcPlayer.setState and getState hold refers to a
     * position in this list.
     */
    private List<VideoItem> videoList = new ArrayList<>();
    private String seriesUrl = "";
    LinearLayout statusLayout;
    TextView statusText;
    TextView subtitleDisplay;
    SeekBar seekBar;
    /**
     * Normalized series base URL, passed with each episode id and url value to vlcPlayer.play.
     */
    public String streamBaseUrl;
    VlcPlayer2 vlcPlayer;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    public View playView;
    public View pauseView;
    public View nextView;
    public View prevView;
    public View rewindView;
    public View forwardView;
    public View listButton;
    public View aspectRatioView;
    public View subtitleView;
    public View audioView;
    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    public boolean controlsVisible = true;
    public long hideDelay = 2500L;
    ProgressBar loaderBar;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    //For Audio
    TextView noAudioText;
    //For Subtitles
    TextView noSubtitleText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    /**
     * Overlay that shows the running seek total, such as "-20s", while presses are still being
     * gathered.
     */
    LinearLayout seekOverlay;
    TextView seekOverlayText;
    public boolean resumeEnabled = true;
    public boolean startPaused = true;
    public boolean seekPending = false;
    public boolean autoPlayEnabled = true;
    /**
     * Parsed id of the episode currently loaded; playVideo and each previous/next switch update
     * it.
     */
    public int currentStreamId;
    public Context context;
    private SharedPreferences loginPrefs;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences loginPrefsCopy;
    private SharedPreferences playingVideoPrefs;
    /**
     * Editor created once in onCreate and reused for every write of the current episode id under
     * currentlyPlayingVideo.
     */
    private SharedPreferences.Editor videoEditor;
    private SharedPreferences playingPositionPrefs;
    /**
     * Editor from onCreate for the current list index, saved as a string under
     * currentlyPlayingVideoPosition.
     */
    private SharedPreferences.Editor positionEditor;
    ChannelDatabase database;
    private DataManager favouritesStore;
    private ArrayList<CategoryEntry> channelList;

    /**
     * Static, so every instance of the activity shares it, and each onCreate assigns it again.
     */
    private static SharedPreferences timeFormatPrefs;
    private SimpleDateFormat timeFormatter;

    /**
     * Builds and shows a full-screen popup listing the player's subtitle and audio tracks as radio
     * buttons, with buttons for each delay and a subtitle file browser. It does nothing unless a
     * media player exists and is playing at the moment of the call.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleMenu(Context context) {

        if (vlcPlayer != null && vlcPlayer.mediaPlayer != null) {
            if (vlcPlayer.mediaPlayer.isPlaying()) {

                RadioButton rb;
                RadioGroup rg = findViewById(R.id.subtitle_radio_group);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;

                @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.subtitle_layout, rg);
                subtitlePopup = new PopupWindow(context);
                subtitlePopup.setContentView(popupView);
                subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                // A focusable popup receives key events, so a remote's D-pad can move between its
                // radio buttons and delay buttons.
                subtitlePopup.setFocusable(true);

                // However the popup closes, this re-hides the system bars through the player.
                subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (vlcPlayer != null) {
                            vlcPlayer.hideSystemUi();
                        }
                    }
                });

                RadioGroup subtitleRadioGroup;
                RadioGroup audioRadioGroup;
                RelativeLayout subtitleRl;
                subtitleRl = popupView.findViewById(R.id.rl_subtitle_layout);
                subtitleRadioGroup = popupView.findViewById(R.id.subtitle_radio_group);
                audioRadioGroup = popupView.findViewById(R.id.audio_radio_group);
                noAudioText = popupView.findViewById(R.id.tv_no_audio_track);
                noSubtitleText = popupView.findViewById(R.id.tv_no_subtitle_track);
                audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
                audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
                audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);
                subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
                subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
                subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);
                browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

                // Saved track ids are stored as strings. A button starts checked when the string
                // form of its track id equals the saved value, so a saved "-1" re-checks the
                // disabled entry.
                subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                String savedSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

                audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                String savedAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

                boolean hasSubtitle = false;
                boolean hasAudio = false;

                if (vlcPlayer != null) {
                    if (vlcPlayer.subtitleTracks != null) {
                        if (vlcPlayer.subtitleTracks.length > 0) {
                            hasSubtitle = true;
                            // One button per track, in the player's order. The button's view id is
                            // the track id, so the change listener can pass checkedID straight to
                            // setSubtitleTrack.
                            for (int i = 0; i < vlcPlayer.subtitleTracks.length; i++) {
                                rb = new RadioButton(context);
                                rb.setText(vlcPlayer.subtitleTracks[i].name);
                                // Track id -1 ("disabled") gets a placeholder view id
                                if (vlcPlayer.subtitleTracks[i].id == -1) {
                                    rb.setId(111111);
                                } else {
                                    rb.setId(vlcPlayer.subtitleTracks[i].id);
                                }
                                rb.setTextSize(18);
                                rb.setTextColor(getResources().getColor(R.color.black));
                                rb.setPadding(20, 10, 0, 0);
                                rb.setOnFocusChangeListener(new FocusScaler(rb));
                                // Checking a button here, before the change listener is attached
                                // below, does not reapply or resave the track.
                                if (savedSubtitleTrack != null && savedSubtitleTrack.equals(String.valueOf(vlcPlayer.subtitleTracks[i].id))) {
                                    rb.setChecked(true);
                                }
                                subtitleRadioGroup.addView(rb);
                            }
                        }
                    }
                }

                if (vlcPlayer != null) {
                    if (vlcPlayer.audioTracks != null) {
                        if (vlcPlayer.audioTracks.length > 0) {
                            hasAudio = true;
                            for (int i = 0; i < vlcPlayer.audioTracks.length; i++) {
                                rb = new RadioButton(context);
                                rb.setText(vlcPlayer.audioTracks[i].name);
                                // Audio uses its own special id for track -1, different from the
                                // subtitle one, so the two disabled entries do not share a view
                                // id.
                                if (vlcPlayer.audioTracks[i].id == -1) {
                                    rb.setId(1111111);
                                } else {
                                    rb.setId(vlcPlayer.audioTracks[i].id);
                                }
                                rb.setTextColor(getResources().getColor(R.color.black));
                                rb.setTextSize(18);
                                rb.setOnFocusChangeListener(new FocusScaler(rb));
                                if (savedAudioTrack != null && savedAudioTrack.equals(String.valueOf(vlcPlayer.audioTracks[i].id))) {
                                    rb.setChecked(true);
                                }
                                audioRadioGroup.addView(rb);
                            }
                        }
                    }
                }

                // A "no track" label shows when the player's list is null or empty; null label
                // views are skipped.
                if (!hasSubtitle) {
                    if (noSubtitleText != null) {
                        noSubtitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noSubtitleText != null) {
                        noSubtitleText.setVisibility(View.GONE);
                    }
                }
                if (!hasAudio) {
                    if (noAudioText != null) {
                        noAudioText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noAudioText != null) {
                        noAudioText.setVisibility(View.GONE);
                    }
                }

                // Fills both delay labels from the player's current values before any press. Each
                // call also writes that delay to its preferences file.
                updateDelayText("audio");
                updateDelayText("subtitle");

                // Each press shifts the audio delay by 50000 player units. updateDelayText divides
                // by 1000, so the label moves 50 ms per press; for example, two presses from 0
                // show "100 ms".
                audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustAudioDelay(+50000);
                    }
                });

                audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustAudioDelay(-50000);
                    }
                });

                // Same 50000-unit steps for the subtitle delay; three minus presses from 0 show
                // "-150 ms".
                subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(+50000);
                    }
                });

                subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(-50000);
                    }
                });

                // Choosing a subtitle applies it to the player and saves it straight away, then
                // closes the popup 500 ms later on a new Handler.
                subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                        subtitleTrackEditor = subtitleTrackPrefs.edit();

                        // The special button id maps back to track -1. Both the player call and
                        // the saved string use -1, which lets the check above find the entry again
                        // next time.
                        if (checkedID == 111111) {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                            vlcPlayer.setSubtitleTrack(-1);
                        } else {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedID));
                            vlcPlayer.setSubtitleTrack(checkedID);
                        }
                        // The saved id is what the next opening of the popup uses to pre-check a
                        // button.
                        subtitleTrackEditor.apply();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500);

                    }
                });

                audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                        audioTrackEditor = audioTrackPrefs.edit();

                        // Same mapping for audio: the audio special id becomes track -1 for the
                        // player and for the saved value.
                        if (checkedID == 1111111) {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                            vlcPlayer.setAudioTrack(-1);
                        } else {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedID));
                            vlcPlayer.setAudioTrack(checkedID);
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

                // A tap on the popup's root layout closes it without changing any track.
                subtitleRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subtitlePopup.dismiss();
                    }
                });

                // Opens the file chooser; a picked file comes back through onFileSelection and is
                // attached as a subtitle.
                browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openFilePicker();
                    }
                });

                subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);

            }
        }
    }

    /**
     * Shows the player's current audio or subtitle delay in the matching label and saves the raw
     * value, not divided, as a string in that delay's own preferences file. Any type other than
     * "audio" or "subtitle" shows "0 ms" in both labels without reading the player. The labels are
     * looked up in showSubtitleMenu, so call this only after that method has run.
     */
    private void updateDelayText(String type) {

        if (type.equals("audio")) {
            String toDisplay = "";

            // Integer division truncates toward zero. A delay of -75000 shows "-75 ms", and 125400
            // shows "125 ms".
            String ms = toDisplay + vlcPlayer.mediaPlayer.getAudioDelay() / 1000;

            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            ms += " ms";
            audioDelayText.setText(ms);
        } else if (type.equals("subtitle")) {
            String toDisplay = "";

            String ms = toDisplay + vlcPlayer.mediaPlayer.getSpuDelay() / 1000;

            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();

            ms += " ms";
            subtitleDelayText.setText(ms);
        } else {
            String ms = "0 ms";
            subtitleDelayText.setText(ms);
            audioDelayText.setText(ms);
        }
    }

    /**
     * Starts the episode whose id equals streamId, or the first episode when no id matches, and
     * records it as current. Example: for ids "101", "102", "103" and streamId 102, the index is
     * 1, the title becomes "102 - " plus its title, and the saved values are "102" and "1". Every
     * id must parse as an int, or Integer.parseInt throws.
     */
    private void playVideo(List<VideoItem> videos, int streamId) {
        if (videos != null && videos.size() > 0) {
            int playPosition = indexOfStream(videos, streamId);
            String videoTitle = videos.get(playPosition).getTitle();
            String videoNo = videos.get(playPosition).getId();
            int episodeId = Integer.parseInt(videos.get(playPosition).getId());
            String extension = videos.get(playPosition).getUrl();

            // Stores the index in the player; playNext and playPrevious step from this value.
            vlcPlayer.setState(playPosition);
            if (videoEditor != null) {
                videoEditor.putString("currentlyPlayingVideo", String.valueOf(videos.get(playPosition).getId()));
                videoEditor.apply();
            }


            if (positionEditor != null) {
                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(playPosition));
                positionEditor.apply();
            }

            currentStreamId = episodeId;

            vlcPlayer.setTitle(videoNo + " - " + videoTitle);
            // The item's getUrl value is passed as the extension argument, together with the base
            // URL and the parsed id.
            vlcPlayer.play(streamBaseUrl, episodeId, extension, startPaused);
            vlcPlayer.seekPending = true;
            vlcPlayer.maxSet = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.restoreOnStart = false;
            // Controls start hidden here; onResume calls restartPlayback right after, which shows
            // them again with a fresh timer.
            hideControls();
        }
    }

    /**
     * Linear search for the first item whose parsed id equals streamId. It returns 0 when nothing
     * matches, including a 0 from a missing intent extra, unless some item's id is 0.
     */
    private int indexOfStream(List<VideoItem> videos, int streamId) {
        for (int i = 0; i < videos.size(); i++) {
            if (Integer.parseInt(videos.get(i).getId()) == streamId) {
                return i;
            }
        }
        return 0;
    }

    // Hides the controls after a delay
    private void scheduleHide() {
        // Runs 7000 ms after the call. Callers call cancelHide first, so only one hide is pending
        // at a time.
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000L);
    }

    /**
     * Removes every callback on hideHandler. Only scheduleHide posts there, so this cancels the
     * pending hide alone.
     */
    private void cancelHide() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    // Pause / Play buttons
    private void showPauseButton() {
        // Only one of play/pause is visible at a time; while playing, pause is the one shown.
        playView.setVisibility(View.GONE);
        pauseView.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseView.setVisibility(View.GONE);
        playView.setVisibility(View.VISIBLE);
    }


    /**
     * Moves the player's stored index back one, wrapping from 0 to the last episode; with 5
     * episodes, 0 becomes 4 and 3 becomes 2. Only the index changes here, and the caller starts
     * playback.
     */
    private void playPrevious() {
        int currentState = vlcPlayer.getState();
        if (currentState == 0) {
            vlcPlayer.setState(videoList.size() - 1);
        } else {
            vlcPlayer.setState(currentState - 1);
        }
    }

    /**
     * Moves the index forward one, wrapping from the last index to 0; with 5 episodes, 4 becomes 0
     * and 2 becomes 3.
     */
    private void playNext() {
        int currentState = vlcPlayer.getState();
        if (currentState == videoList.size() - 1) {
            vlcPlayer.setState(0);
        } else {
            vlcPlayer.setState(currentState + 1);
        }
    }

    /**
     * Adds delta to the player's current audio delay, with no bound, then refreshes and saves the
     * label.
     */
    public void adjustAudioDelay(long delta) {
        long delay = vlcPlayer.mediaPlayer.getAudioDelay() + delta;
        vlcPlayer.mediaPlayer.setAudioDelay(delay);
        updateDelayText("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    /**
     * Attaches the chosen file to the current media as a subtitle slave; the final true asks
     * libVLC to select it at once.
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        vlcPlayer.mediaPlayer.addSlave(Media.Slave.Type.Subtitle, Uri.fromFile(file), true);
    }

    /**
     * Returns true when read access to external storage is held, which is always the case below
     * API 23. Otherwise it requests the permission with request code 1 and returns false, so the
     * caller shows nothing on that call.
     */
    public boolean checkStoragePermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {
                granted = false;
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
        }
        return granted;
    }

    /**
     * Used when there are no episodes: it hides the controls and the video surface and shows the
     * no-channel text in the status area.
     */
    public void showNoChannel() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Same as adjustAudioDelay, applied to the subtitle (SPU) delay.
     */
    public void adjustSubtitleDelay(long delta) {
        long delay = vlcPlayer.mediaPlayer.getSpuDelay() + delta;
        vlcPlayer.mediaPlayer.setSpuDelay(delay);
        updateDelayText("subtitle");
    }

    /**
     * Shows the top bar, the control row and the seek/time row together. onClick tests the
     * visibility of R.id.controls to decide whether a press acts or only reveals the controls.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the same three views. onBackPressed and the Enter/centre keys test the top box's
     * visibility to choose between hiding and showing.
     */
    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Opens a file chooser rooted at external storage that accepts any MIME type, but only once
     * storage permission is held. The choice returns through the FileCallback methods.
     */
    public void openFilePicker() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .mimeType("*/*")
                    .show(this);
        }
    }

    /**
     * Restores the playing screen: system bars hidden, video surface filling its parent, settings
     * panel gone, controls shown with a fresh 7-second hide timer. Focus goes to pause while
     * playing and to play otherwise, so a remote's centre key presses the matching button.
     */
    public void restartPlayback() {
        vlcPlayer.hideSystemUi();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // MATCH_PARENT for width and height makes the video surface fill its parent frame.
        FrameLayout.LayoutParams relativeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(relativeParams);
        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setStartPaused(startPaused);
        cancelHide();
        showControls();
        scheduleHide();
        if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
            pauseView.requestFocus();
        } else {
            playView.requestFocus();
        }
    }

    /**
     * Every back press resets the saved seek time to "0". A press while the controls show only
     * hides them; a press while they are hidden leaves the activity with a fade.
     */
    @Override
    public void onBackPressed() {
        if (context != null) {
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }

        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Handles the on-screen buttons. For most of them, a press while the controls are hidden only
     * reveals them and restarts the hide timer. The button's action runs only if R.id.controls was
     * already visible, so a first press on a remote wakes the UI and a second press acts. The list
     * button toggles the app bar in either state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    // Resumes playback and swaps to the pause button, moving focus there so the
                    // next centre press pauses.
                    if (vlcPlayer.mediaPlayer != null && playView != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPauseButton();
                        pauseView.requestFocus();
                    }
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                }
                break;

            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    // Pauses and swaps to the play button, moving focus so the next centre press
                    // resumes.
                    if (vlcPlayer.mediaPlayer != null && pauseView != null) {
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playView.requestFocus();
                    }
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                }
                break;

            // The title and saved values change at once, but the episode starts 1500 ms later.
            // Each press clears switchHandler first, so a quick run of presses plays only the last
            // pick. Example: with 5 episodes at index 0, three presses within 1.5 s go to 4, 3 and
            // 2, and only index 2 starts.
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide();
                    showControls();
                    scheduleHide();

                    if (vlcPlayer.mediaPlayer != null) {
                        prevView.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);

                        playPrevious();
                        seekPending = true;
                        int playPosition = vlcPlayer.getState();
                        // Skips the switch when videoList is null or the stored index is past its
                        // end.
                        if (videoList != null && playPosition <= videoList.size() - 1) {
                            String videoTitle = videoList.get(playPosition).getTitle();
                            String videoNo = videoList.get(playPosition).getId();
                            lastVideoNum = Integer.parseInt(videoNo);
                            // Updating openedStreamId makes a later onResume reopen this episode.
                            openedStreamId = Integer.parseInt(videoNo);
                            vlcPlayer.setTitle(videoNo + " - " + videoTitle);
                            // playPosition is a local captured by the runnable, so it plays the
                            // index chosen by this press even if the player's index moves again
                            // before it runs.
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    vlcPlayer.play(streamBaseUrl, Integer.parseInt(videoList.get(playPosition).getId())
                                            , videoList.get(playPosition).getUrl(), startPaused);
                                    vlcPlayer.seekPending = false;
                                    vlcPlayer.maxSet = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.restoreOnStart = false;
                                }
                            }, 1500);

                            currentStreamId = Integer.parseInt(videoList.get(playPosition).getId());
                            if (videoEditor != null) {
                                videoEditor.putString("currentlyPlayingVideo", String.valueOf(videoList.get(playPosition).getId()));
                                videoEditor.apply();
                            }
                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(playPosition));
                                positionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                }
                break;

            // Mirrors the previous-button case with playNext, including the 1500 ms debounce on
            // switchHandler. With 5 episodes at index 3, two quick presses go to 4 and then 0, and
            // only index 0 starts.
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextView.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        seekPending = true;
                        playNext();
                        int playPosition = vlcPlayer.getState();
                        if (videoList != null && playPosition <= videoList.size() - 1) {
                            String videoTitle = videoList.get(playPosition).getTitle();
                            String videoNo = videoList.get(playPosition).getId();
                            lastVideoNum = Integer.parseInt(videoNo);
                            openedStreamId = Integer.parseInt(videoNo);

                            vlcPlayer.setTitle(videoNo + " - " + videoTitle);
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.play(streamBaseUrl, Integer.parseInt(videoList.get(playPosition).getId())
                                            , videoList.get(playPosition).getUrl(), startPaused);
                                    vlcPlayer.seekPending = false;
                                    vlcPlayer.maxSet = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.restoreOnStart = false;
                                }
                            }, 1500);

                            currentStreamId = Integer.parseInt(videoList.get(playPosition).getId());
                            if (videoEditor != null) {
                                videoEditor.putString("currentlyPlayingVideo", String.valueOf(videoList.get(playPosition).getId()));
                                videoEditor.apply();
                            }
                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(playPosition));
                                positionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                }
                break;

            // Works only while playing. Each press subtracts 10 s from seekOffset, shows the
            // running total and restarts a 1-second timer, and the total is applied once presses
            // stop. Example: three presses from 0 show "-10s", "-20s", "-30s", then the time moves
            // back 30000 ms.
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffset -= 10000;
                        // Only a positive total gets a "+" prefix; forward then rewind gives 0 and
                        // shows "0s".
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + seekOffset / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffset / 1000 + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);

                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clamps at the start: at 12000 ms with an offset of -30000, the
                                // target -18000 is not positive, so the time is set to 0.
                                if (vlcPlayer.mediaPlayer.getTime() + seekOffset > 0) {
                                    vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffset);
                                } else {
                                    vlcPlayer.mediaPlayer.setTime(0);
                                }
                                // Zeroed after applying so the next run of presses starts from
                                // nothing. The overlay stays 3 s longer, and a newer seek restarts
                                // that 3-second timer.
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                }
                break;

            // Same gathering as rewind with +10 s per press. Two presses show "+10s" and then
            // "+20s", and after the one-second pause the time moves 20000 ms ahead.
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffset += 10000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + seekOffset / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffset / 1000 + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);

                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffset);
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                }
                break;

            // Toggles the app bar on each press, whether or not the controls show, and moves focus
            // into it.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;

            // Cycles the player's aspect ratio, but only while playing.
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.cycleAspectRatio();
                    }
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                }
                break;

            // Opens the track popup; showSubtitleMenu itself does nothing unless playback is
            // running.
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    showSubtitleMenu(context);
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                }
                break;

        }
    }

    /**
     * Switches between VISIBLE and GONE; an INVISIBLE view is left unchanged.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets things up in a fixed order: preferences and editors, login values, intent extras and
     * the episode list, the views, the player, and then the click listeners. Playback itself
     * starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because the platform rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = this;

        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsCopy = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        videoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        positionEditor = playingPositionPrefs.edit();

        final String username = loginPrefs.getString("username", "");
        final String password = loginPrefs.getString("password", "");
        final String address = loginPrefs.getString("serverUrl", "");
        final String port = loginPrefs.getString("serverPort", "");

        // Both extras default to 0 when absent; an id of 0 then falls back to the first episode in
        // playVideo.
        openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        lastVideoNum = getIntent().getIntExtra("VIDEO_NUM", 0);


        // Episodes come from the VideoRepository singleton, not the intent. A null or empty list
        // makes onResume show the no-channel message.
        videoList = VideoRepository.getInstance().getVideos();
        // The base URL joins the stored server address and port with a series path that carries
        // the stored username and password. UrlUtils then normalizes it.
        seriesUrl = "http://" + address + ":" + port + "/series/" +
                username + "/" + password + "/";

        streamBaseUrl = UrlUtils.normalizeUrl(seriesUrl);
        database = new ChannelDatabase(this);
        favouritesStore = new DataManager(context);
        // Separate handlers mean that clearing one kind of pending work (episode switch, hide,
        // seek apply, overlay reset) leaves the others queued.
        switchHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        subtitleDisplay = findViewById(R.id.txtDisplay);

        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();
        // The player is created only after the surface, its holder, the subtitle views and the
        // seek bar are found, since it receives them here.
        vlcPlayer = new VlcPlayer2(this, videoSurface, surfaceHolder, subtitleDisplay, seekBar, subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);

        appBar.requestFocusFromTouch();

        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(timeFormat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);


        // Each control is wired to onClick only if the layout contains it.
        playView = this.findViewById(R.id.exo_play);
        if (playView != null) {
            playView.setOnClickListener(this);
        }

        pauseView = this.findViewById(R.id.exo_pause);
        if (pauseView != null) {
            pauseView.setOnClickListener(this);
        }

        prevView = this.findViewById(R.id.exo_prev);
        if (prevView != null) {
            prevView.setOnClickListener(this);
        }

        nextView = this.findViewById(R.id.exo_next);
        if (nextView != null) {
            nextView.setOnClickListener(this);
        }

        forwardView = this.findViewById(R.id.exo_ffwd);
        if (forwardView != null) {
            forwardView.setOnClickListener(this);
        }

        rewindView = this.findViewById(R.id.exo_rew);
        if (rewindView != null) {
            rewindView.setOnClickListener(this);
        }

        listButton = this.findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }

        aspectRatioView = this.findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioView != null) {
            aspectRatioView.setOnClickListener(this);
        }

        subtitleView = this.findViewById(R.id.exo_subtitle);
        if (subtitleView != null) {
            subtitleView.setOnClickListener(this);
        }

        audioView = this.findViewById(R.id.vlc_exo_audio);
        if (audioView != null) {
            audioView.setOnClickListener(this);
        }

        middleLayout = findViewById(R.id.middle);
        channelList = new ArrayList<>();

        // A fresh activity clears any seek time saved by an earlier onStop.
        seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();

    }

    /**
     * Releases the player if the field is still set; onStop also calls release on it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
    }

    /**
     * Channel up and down switch episodes on key down. The controls are shown first so that the
     * simulated click finds them visible and onClick performs next or previous instead of only
     * revealing them. Other keys fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHide();
                showControls();
                scheduleHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHide();
                showControls();
                scheduleHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // True when the repeat count is 0, so held keys do not toggle playback again and again in
        // the cases that test it.
        boolean isFirstPress = (event.getRepeatCount() == 0);
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
            // Stop and pause keys both only pause, and only when playing and not on a repeat.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstPress && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playView.requestFocus();
                }
                break;
            // Play resumes only from a paused state and only on a first press.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseView.requestFocus();
                }
                break;
            // Left and right only restart the hide timer, so moving among visible controls keeps
            // them up; these keys do not show hidden controls.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHide();
                scheduleHide();
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHide();
                scheduleHide();
                break;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            // Toggles playback: a first press while not playing starts it, and any other press,
            // including a repeat while not playing, pauses.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (isFirstPress && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseView.requestFocus();
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playView.requestFocus();
                }
                break;

            // Media rewind and forward keys reuse the button logic through performClick after
            // showing the controls, so each key-up adds one 10-second step.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHide();
                showControls();
                scheduleHide();
                findViewById(R.id.exo_rew).performClick();
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHide();
                showControls();
                scheduleHide();
                findViewById(R.id.exo_ffwd).performClick();
                break;

            // Up and down switch episodes through the next and previous buttons, the same way as
            // the channel keys.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHide();
                showControls();
                scheduleHide();
                findViewById(R.id.exo_next).performClick();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHide();
                showControls();
                scheduleHide();
                findViewById(R.id.exo_prev).performClick();
                break;

            // Enter and centre hide the controls if they show. Otherwise they show them and focus
            // pause or play based on the playback state.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelHide();
                    showControls();
                    scheduleHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseView.requestFocus();
                    } else {
                        playView.requestFocus();
                    }
                }
                break;

            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Navigation items are not handled; returning false leaves the item unselected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each resume restarts the episode in openedStreamId, or shows the no-channel message when the
     * list is null or empty, and then restores the playing layout and controls. It pairs with
     * onStop, which saves the time and releases the player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();

            if (videoList != null && videoList.size() != 0) {
                playVideo(videoList, openedStreamId);
            } else {
                showNoChannel();
            }

            restartPlayback();
        }
    }

    /**
     * The bundle is emptied after the framework fills it, so a recreated activity gets no saved
     * view or fragment state back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    /**
     * Cancels a pending episode switch, saves the current time in milliseconds as a string under
     * currentSeekTime, and releases the player. The time is read before release because it comes
     * from the media player.
     */
    @Override
    protected void onStop() {
        switchHandler.removeCallbacksAndMessages(null);
        if (vlcPlayer != null && vlcPlayer.mediaPlayer != null) {
            long currentTime = vlcPlayer.mediaPlayer.getTime();
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(currentTime));
            seekEditor.apply();
            vlcPlayer.release();
        }
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Animates a view to 107% scale when it gains focus and back to 100% when it loses it, over
     * 150 ms on each axis. It is attached to every track radio button in the popup.
     */
    private class FocusScaler implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaler(View view) {
            this.view = view;
        }

        private void animateScaleX(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view,"scaleX",scale);
            animator.setDuration(150);
            animator.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view,"scaleY",scale);
            animator.setDuration(150);
            animator.start();
        }

        /**
         * Each animator starts from the view's current scale, so quick focus changes blend toward
         * the latest target. The view's tag is logged on each focus gain.
         */
        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + view.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            }
            else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }
}
