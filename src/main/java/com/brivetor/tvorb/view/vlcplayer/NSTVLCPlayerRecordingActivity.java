/*
 * Plays locally stored recording files full screen through a VLC-backed player wrapper, with an
 * overlay of transport controls that works with a TV remote. onCreate wires the views and click
 * listeners and loads the recording list from UrlUtils.getFiles. onResume starts playback at the
 * index from the launching intent, and onStop stores the playback time in shared preferences and
 * releases the player. For most buttons and keys, the first press shows the overlay and restarts a
 * 7-second auto-hide timer, and the button's action runs only once the controls are already
 * visible. Previous and next move a wrap-around index held by the player and restart playback
 * after a 1.5-second pause, while rewind and forward add up 10-second steps and jump 1 second
 * after the last press; a popup lists audio and subtitle tracks, saves the chosen ids and delays,
 * and can attach an external subtitle file.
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
import com.brivetor.tvorb.view.player.VlcPlayer;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import org.videolan.libvlc.Media;
import com.oscarsoftware.focus.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is also the click listener for every control button and the callback for the file
 * chooser that picks an external subtitle file.
 */
public class NSTVLCPlayerRecordingActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    public boolean firstLoad = true;
    public long overlayDelay = 2500;
    public boolean autoStart = true;
    /**
     * Passed to every player.startPlayer call and to player.setStartPaused in resumePlayer, so it
     * governs both the first start in onResume and each previous/next switch.
     */
    public boolean startPaused = true;
    public boolean switchingVideo = false;
    public boolean subtitleVisible = true;
    public Context context;
    VlcPlayer player;
    ChannelDatabase database;
    ProgressBar progressBar;
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView, subtitlesSurface;
    TextView statusText;
    LinearLayout statusLayout;
    ProgressBar loader;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBarLayout;
    public RelativeLayout middleLayout;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    TextView noAudioTrackText, noSubtitleTrackText;
    View audioDelayPlus, audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus, subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlay;
    TextView seekOverlayText;
    /**
     * switchHandler delays the restart after previous/next, and hideHandler runs the auto-hide of
     * the overlay. Both are created in onCreate on the main thread, so their runnables touch views
     * on the UI thread.
     */
    Handler switchHandler, hideHandler;
    RecyclerView recyclerView;
    SeekBar seekBar;
    TextView displayText;
    private ArrayList<CategoryEntry> items;
    private SharedPreferences allowedFormatPrefs, subtitleTrackPrefs, audioTrackPrefs,
            audioDelayPrefs, subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleTrackEditor, audioTrackEditor,
            audioDelayEditor, subtitleDelayEditor;
    private ArrayList<StreamItem> cachedItems, selectedItems;
    private PopupWindow trackPopup;
    private SharedPreferences playingVideoPrefs, playingPositionPrefs;
    private SharedPreferences.Editor playingVideoEditor, playingPositionEditor;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    private SharedPreferences loginPrefs, loginPrefsAlt;
    private static SharedPreferences timeFormatPrefs;
    private SimpleDateFormat timeFormat;
    /**
     * Once loadRecordingFiles finds files, this refers to the same list object as fileList;
     * otherwise it stays the empty list made in onCreate. The bounds checks in onClick use its
     * size.
     */
    private ArrayList<File> recordingFiles;
    private ArrayList<StreamItem> pendingItems;
    public String videoPath;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View forwardButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout seekbarTimeLayout;

    boolean surfaceReady = false;
    /**
     * Pending seek in milliseconds, summed over rewind and forward presses and set back to 0 when
     * the jump is applied. For example, two forward presses and one rewind leave +10000.
     */
    private int seekOffset = 0;
    /**
     * Index of the recording that onResume plays. It starts from the VIDEO_NUM extra and follows
     * the player's index after each previous/next switch.
     */
    private int currentIndex = 0;
    /**
     * Hides the seek overlay 3000 ms after a jump.
     */
    Handler seekResetHandler;
    /**
     * Holds the single pending jump; each rewind or forward press clears it and posts a new one
     * 1000 ms later.
     */
    Handler seekHandler;
    /**
     * Filled by loadRecordingFiles, which only appends to it.
     */
    ArrayList<File> fileList = new ArrayList<>();

    /**
     * Builds a full-screen, focusable popup with one radio button per subtitle and audio track,
     * pre-checks the saved choices, refreshes the delay labels, and only then attaches the
     * listeners. It does nothing unless the media player exists and is playing, so a paused video
     * gets no popup.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(final Context context) {

        if (player == null || player.mediaPlayer == null || !player.mediaPlayer.isPlaying()) {
            return;
        }

        RadioGroup rg = findViewById(R.id.subtitle_radio_group);
        LayoutInflater li = (LayoutInflater)
                context.getSystemService(LAYOUT_INFLATER_SERVICE);
        assert li != null;
        final View popupView = li.inflate(R.layout.subtitle_layout, rg);

        // A new popup is made on each call and kept in trackPopup, so the delayed dismiss
        // runnables and the background click close the current one.
        trackPopup = new PopupWindow(context);
        trackPopup.setContentView(popupView);
        trackPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        trackPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        trackPopup.setFocusable(true);
        // Every kind of dismissal, whether by choice, background tap or back, calls
        // player.hideSystemUi again.
        trackPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (player != null) {
                    player.hideSystemUi();
                }
            }
        });
        RelativeLayout subtitleLayout = popupView.findViewById(R.id.rl_subtitle_layout);
        RadioGroup subtitleRadioGroup = popupView.findViewById(R.id.subtitle_radio_group);
        RadioGroup audioRadioGroup = popupView.findViewById(R.id.audio_radio_group);

        noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);
        audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
        audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);
        subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);
        browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);
        // Saved ids are strings of the track id. Comparing them with String.valueOf(id) pre-checks
        // the last chosen track; for example, a saved "3" checks the button for track id 3.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
        audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
        String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");
        boolean subtitlesAvailable = false;
        boolean audioAvailable = false;

        if (player != null) {
            if (player.spuTracks != null && player.spuTracks.length > 0) {
                subtitlesAvailable = true;
                for (int i = 0; i < player.spuTracks.length; i++) {
                    RadioButton subtitleRadioButton = new RadioButton(context);
                    subtitleRadioButton.setText(player.spuTracks[i].name);
                    // A track id of -1 equals View.NO_ID, so the button gets the fixed id 111111
                    // instead, and the subtitle listener maps it back to -1.
                    if (player.spuTracks[i].id == -1) {
                        subtitleRadioButton.setId(111111);
                    } else {
                        subtitleRadioButton.setId(player.spuTracks[i].id);
                    }
                    subtitleRadioButton.setTextSize(18);
                    subtitleRadioButton.setTextColor(getResources().getColor(R.color.black));
                    subtitleRadioButton.setPadding(20, 10, 0, 0);
                    subtitleRadioButton.setOnFocusChangeListener(new FocusScaleListener(subtitleRadioButton));
                    // The check is set before the button is added and before the group's listener
                    // exists, so restoring the saved track neither calls selectSubtitleTrack nor
                    // schedules a dismiss.
                    if (currentSubtitleTrack != null && currentSubtitleTrack.equals(String.valueOf(player.spuTracks[i].id))) {
                        subtitleRadioButton.setChecked(true);
                    }
                    subtitleRadioGroup.addView(subtitleRadioButton);
                }
            }
        }

        if (player != null) {
            if (player.audioTracks != null && player.audioTracks.length > 0) {
                audioAvailable = true;
                for (int i = 0; i < player.audioTracks.length; i++) {
                    RadioButton audioRadioButton = new RadioButton(context);
                    audioRadioButton.setText(player.audioTracks[i].name);
                    // Audio uses its own placeholder id, 1111111, which the audio listener maps
                    // back to -1.
                    if (player.audioTracks[i].id == -1) {
                        audioRadioButton.setId(1111111);
                    } else {
                        audioRadioButton.setId(player.audioTracks[i].id);
                    }
                    audioRadioButton.setTextColor(getResources().getColor(R.color.black));
                    audioRadioButton.setTextSize(18);
                    audioRadioButton.setOnFocusChangeListener(new FocusScaleListener(audioRadioButton));
                    if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(player.audioTracks[i].id))) {
                        audioRadioButton.setChecked(true);
                    }
                    audioRadioGroup.addView(audioRadioButton);
                }
            }
        }

        // The empty-state labels show only when the player reported no tracks of that kind; the
        // null checks let a layout without these labels still work.
        if (!subtitlesAvailable) {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }

        if (!audioAvailable) {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }

        // Reading the player's current delays here also writes them to the delay preferences.
        updateDelayDisplay("audio");
        updateDelayDisplay("subtitle");

        // Each press moves the delay by 50000 microseconds, which is 50 ms, relative to its
        // current value. For example, two plus presses and one minus press from 0 leave the label
        // at "50 ms".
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

        // The choice is saved to preferences and applied to the player, and the popup closes 500
        // ms later.
        subtitleRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        subtitleTrackEditor = subtitleTrackPrefs.edit();
                        if (checkedId == 111111) {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                            player.selectSubtitleTrack(-1);
                        } else {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                            player.selectSubtitleTrack(checkedId);
                        }
                        subtitleTrackEditor.apply();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                trackPopup.dismiss();
                            }
                        }, 500);
                    }
                });

        // Same flow for audio: save the id, select it on the player, and dismiss after 500 ms.
        audioRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        audioTrackEditor = audioTrackPrefs.edit();
                        if (checkedId == 1111111) {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                            player.selectAudioTrack(-1);
                        } else {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                            player.selectAudioTrack(checkedId);
                        }
                        audioTrackEditor.apply();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                trackPopup.dismiss();
                            }
                        }, 500);
                    }
                });
        // Tapping the popup's background layout closes it without changing any track.
        subtitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackPopup.dismiss();
            }
        });
        // Opens the file chooser; a picked file reaches onFileSelection, which attaches it as a
        // subtitle.
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileBrowser();
            }
        });
        trackPopup.setBackgroundDrawable(new BitmapDrawable());
        trackPopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * The libVLC delays are in microseconds. The label uses integer division by 1000 to show
     * milliseconds, so 75500 shows "75 ms", while the preference stores the raw microsecond value
     * as a string. Any track name other than "audio" or "subtitle" sets both labels to "0 ms"
     * without reading the player. This needs the delay TextViews that showTrackPopup looks up, so
     * it can only run after those lookups.
     */
    private void updateDelayDisplay(String track) {
        String currentDelay;
        if (track.equals("audio")) {
            currentDelay = "" + player.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(currentDelay + " ms");
        } else if (track.equals("subtitle")) {
            currentDelay = "" + player.mediaPlayer.getSpuDelay() / 1000;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(currentDelay + " ms");
        } else {
            currentDelay = "" + "0 ms";
            subtitleDelayText.setText(currentDelay);
            audioDelayText.setText(currentDelay);
        }
    }

    /**
     * Does nothing for a null or empty list; index must be inside the list, or get throws. It
     * clears the player's retry and duration state and sets seekOnResume to true, whereas
     * previous/next set it to false, and then hides the overlay.
     */
    private void playRecordingAt(ArrayList<File> recordingFiles, int index) {
        if (recordingFiles != null && recordingFiles.size() > 0) {
            String file = recordingFiles.get(index).getName();
            // The title shows the file name here. startPlayer receives videoPath, which stays the
            // intent path until prev or next changes it.
            player.setCurrentIndex(index);
            player.setTitle(file);
            player.startPlayer(videoPath, startPaused);
            player.seekOnResume = true;
            player.durationKnown = false;
            player.retryCount = 0;
            player.retrying = false;
            hideControls();
        }
    }

    /**
     * Posts a hide 7000 ms ahead. Callers cancel first, so only one hide is pending and the 7
     * seconds count from the latest interaction.
     */
    private void scheduleHideControls() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * Removes everything queued on hideHandler, which only ever holds the hide task.
     */
    private void cancelHideControls() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Swaps the toggle so the pause button shows while playing.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the toggle so the play button shows while paused.
     */
    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only moves the player's index, wrapping from the first position to the last; onClick reads
     * the new index back and starts playback. With 4 files, 0 becomes 3 and 2 becomes 1. With an
     * empty list the result is -1, which onClick's bounds check rejects.
     */
    private void playPrevious() {
        int listItemPosition;
        int currentItemPosition = player.getCurrentIndex();
        if (currentItemPosition == 0) {
            listItemPosition = recordingFiles.size() - 1;
            player.setCurrentIndex(listItemPosition);
        } else {
            listItemPosition = currentItemPosition - 1;
            player.setCurrentIndex(listItemPosition);
        }
    }

    /**
     * Wraps from the last position to 0; with 4 files, 3 becomes 0 and 1 becomes 2. With an empty
     * list, 0 becomes 1, which the caller's check also rejects.
     */
    private void playNext() {
        int listItemPosition;
        int currentItemPosition = player.getCurrentIndex();
        if (currentItemPosition == recordingFiles.size() - 1) {
            listItemPosition = 0;
            player.setCurrentIndex(listItemPosition);
        } else {
            listItemPosition = currentItemPosition + 1;
            player.setCurrentIndex(listItemPosition);
        }
    }

    /**
     * Takes a relative change in microseconds. It needs the popup's labels, because
     * updateDelayDisplay writes to them.
     */
    public void adjustAudioDelay(long delay) {
        long currentDelay = player.mediaPlayer.getAudioDelay();
        player.mediaPlayer.setAudioDelay(currentDelay + delay);
        updateDelayDisplay("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    /**
     * The true argument asks libVLC to select the added subtitle track at once.
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        player.mediaPlayer.addSlave(Media.Slave.Type.Subtitle, Uri.fromFile(file), true);
    }

    /**
     * On API 23 and later this checks the runtime permission. When the permission is missing, it
     * starts the request with request code 1 and returns false straight away, without waiting for
     * the answer. Below API 23 the permission is granted at install time, so it returns true.
     */
    public boolean checkStoragePermission() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                result = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                result = false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            result = true;
        }
        return result;
    }

    /**
     * Used when no recordings were found: it hides the overlay and the video surface and shows the
     * status message instead.
     */
    public void showNoChannelFound() {
        hideControls();
        surfaceView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    public void adjustSubtitleDelay(long delay) {
        long currentDelay = player.mediaPlayer.getSpuDelay();
        player.mediaPlayer.setSpuDelay(currentDelay + delay);
        updateDelayDisplay("subtitle");
    }
    /**
     * Appends each file from UrlUtils.getFiles to fileList and then points recordingFiles at that
     * same list. When the array is null or empty, recordingFiles keeps its previous value.
     */
    public void loadRecordingFiles() {
        File[] dirFiles = UrlUtils.getFiles();

        if (dirFiles != null && dirFiles.length > 0) {
            for (int i = 0; i < dirFiles.length; i++) {
                fileList.addAll(Arrays.asList(dirFiles[i]));
            }
            recordingFiles = fileList;
        }
    }
    /**
     * The visibility of the top box is what onBackPressed and the Enter key test to decide whether
     * the overlay is showing.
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
     * Opens only when permission is already granted. Otherwise the request is made and the user
     * must press browse again. The chooser starts at the external storage root, accepts any MIME
     * type, and returns the file to this activity's onFileSelection.
     */
    public void openFileBrowser() {
        if (checkStoragePermission())
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .mimeType("*/*")
                    .show(this);

    }

    /**
     * Runs at the end of onResume. It makes the surface fill its parent, hides the settings panel,
     * shows the controls with a fresh auto-hide timer, and focuses pause or play according to the
     * playing state, so a remote's centre key hits the visible toggle.
     */
    public void resumePlayer() {
        player.hideSystemUi();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams surfacesParams;
        surfacesParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(surfacesParams);
        settingsLayout.setVisibility(View.GONE);
        player.setStartPaused(startPaused);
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
     * The saved seek time is reset to "0" before anything else, even when the press only hides the
     * controls. A press with the overlay showing hides it; the next press leaves the activity with
     * a fade.
     */
    @Override
    public void onBackPressed() {

        if (context != null) {
            seekPrefs = context.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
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
     * For most buttons, a click while the controls are hidden only shows them and restarts the
     * auto-hide; the action runs only when the controls were already visible. The list button is
     * the exception and acts at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Starts playback and moves focus to the pause button, so the next centre
                    // press pauses.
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

            // Pending delayed starts are cancelled first, so rapid presses start only the final
            // choice. The title changes at once, and playback starts 1500 ms after the last press.
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {
                        prevButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        playPrevious();
                        switchingVideo = true;
                        final int currentIndex = player.getCurrentIndex();

                        // An index outside the list returns before videoPath or the title are
                        // touched.
                        if (recordingFiles == null || currentIndex < 0 || currentIndex > recordingFiles.size() - 1) {

                            return;
                        }

                        final String videoName = recordingFiles.get(currentIndex).getName();

                        // Storing the index keeps onResume on this recording after the activity is
                        // stopped and resumed.
                        this.currentIndex = currentIndex;
                        videoPath = recordingFiles.get(currentIndex).getAbsolutePath();

                        player.setTitle(videoName);
                        // The runnable reads videoPath when it runs, so it starts whatever path
                        // the latest press stored.
                        switchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                player.startPlayer(videoPath, startPaused);
                                player.seekOnResume = false;
                                player.durationKnown = false;
                                player.retryCount = 0;
                                player.retrying = false;
                            }
                        }, 1500);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Same flow as previous, using the wrapped-forward index from playNext.
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {
                        nextButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        switchingVideo = true;
                        playNext();

                        final int currentIndex = player.getCurrentIndex();

                        if (recordingFiles == null || currentIndex > recordingFiles.size() - 1) {

                            return;
                        }

                        final String videoName = recordingFiles.get(currentIndex).getName();

                        this.currentIndex = currentIndex;
                        videoPath = recordingFiles.get(currentIndex).getAbsolutePath();

                        player.setTitle(videoName);
                        switchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                player.startPlayer(videoPath, startPaused);
                                player.seekOnResume = false;
                                player.durationKnown = false;
                                player.retryCount = 0;
                                player.retrying = false;
                            }
                        }, 1500);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // The popup itself returns early unless a video is playing.
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    showTrackPopup(context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Each press adds -10000 ms and restarts the 1000 ms timer, so only the summed jump is
            // applied. Example: three presses at time 25000 give -30000 and the overlay shows
            // "-30s"; because 25000 - 30000 is below 0, the jump goes to 0.
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffset -= 10000;

                        // A positive offset gets a leading "+"; zero or negative offsets print as
                        // is, for example "0s" or "-10s".
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (player.mediaPlayer.getTime() + seekOffset > 0) {
                                    player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffset);
                                } else {
                                    player.mediaPlayer.setTime(0);
                                }
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                // The offset is cleared with the jump, the overlay 3000 ms after it.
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
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Mirrors rewind with +10000 per press. For example, two presses show "+20s", and a
            // position of 60000 jumps to 80000 one second after the second press.
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffset += 10000;

                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffset);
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
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Changes the aspect ratio only while playing.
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

            // Toggles the app bar whether or not the controls are showing, then gives it focus.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * requestWindowFeature comes before setContentView, because window features must be requested
     * before content is added. The intent supplies the start index, a title and the path to play.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsAlt = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();

        String name = loginPrefs.getString("username", "");
        String pass = loginPrefs.getString("password", "");
        String url = loginPrefs.getString("serverUrl", "");
        String portId = loginPrefs.getString("serverPort", "");

        // Defaults to 0 when the extra is absent. It must be a valid index into the loaded list,
        // because onResume passes it to playRecordingAt, whose get throws for an out-of-range
        // index.
        currentIndex = getIntent().getIntExtra("VIDEO_NUM", 0);
        String currentVideoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        videoPath = getIntent().getStringExtra("VIDEO_PATH");

        database = new ChannelDatabase(this);
        switchHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        surfaceView = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitlesSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        surfaceHolder = surfaceView.getHolder();
        // The player draws video on surfaceView and subtitles on subtitlesSurface, and updates
        // displayText and the seek bar.
        player = new VlcPlayer(this, surfaceView, surfaceHolder, displayText, seekBar, subtitlesSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();

        timeFormatPrefs = context.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeformat = timeFormatPrefs.getString("timeFormat", "");

        // The pattern comes from preferences; an invalid pattern makes SimpleDateFormat throw
        // IllegalArgumentException here.
        timeFormat = new SimpleDateFormat(timeformat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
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
        items = new ArrayList<>();
        // The list is created empty before loading, so onResume sees an empty list rather than
        // null when no files exist and shows the no-channel message.
        recordingFiles = new ArrayList<>();
        pendingItems = new ArrayList<>();
        cachedItems = new ArrayList<>();
        selectedItems = new ArrayList<>();

        loadRecordingFiles();

        // Each creation starts with the saved seek time reset to "0".
        seekPrefs = context.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();
    }

    /**
     * Releases the player once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.releasePlayer();
        }
    }

    /**
     * Channel up and down show the controls before performClick, so the visibility check in
     * onClick passes and the switch happens on the first press. These two keys report handled; all
     * others go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }


    /**
     * Most remote keys act on release. initialPress is true only when the event is not an
     * auto-repeat.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        boolean initialPress = event.getRepeatCount() == 0;
        switch (keyCode) {
            // Enter and the centre key toggle the overlay, focusing pause or play to match the
            // playing state when the overlay is shown.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;

            // Down and up map to previous and next; as with the channel keys, the controls are
            // shown first so the click acts at once.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                break;

            // Left and right only restart the hide timer on release, so moving focus across the
            // controls keeps the overlay up.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                break;

            // Stop and pause act only on a first, non-repeated event while playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (initialPress && player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (initialPress && !player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;

            // Plays when the event is the first one and playback is paused. Every other case
            // pauses, including a repeated event while paused.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_SPACE:
                if (initialPress && !player.mediaPlayer.isPlaying()) {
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
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Returning false leaves no drawer item shown as selected.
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
     * Runs on every resume, including after onStop released the player. It starts the recording at
     * currentIndex again, or shows the no-channel message for an empty list, and then restores the
     * overlay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.hideSystemUi();
            if (recordingFiles == null || recordingFiles.size() == 0) {
                showNoChannelFound();
            } else {
                playRecordingAt(recordingFiles, currentIndex);
            }
            resumePlayer();
        }
    }

    /**
     * Pending previous/next starts are cancelled so none runs after the release. The current time
     * in milliseconds is stored as a string; on a back exit this runs after onBackPressed, so it
     * replaces the "0" written there.
     */
    @Override
    protected void onStop() {

        switchHandler.removeCallbacksAndMessages(null);
        if (player != null && player.mediaPlayer != null) {
            long currentTime = player.mediaPlayer.getTime();

            seekPrefs = context.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(currentTime));
            seekEditor.apply();
            player.releasePlayer();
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
     * Switches only between GONE and VISIBLE; an INVISIBLE view is left as it is.
     */
    public void toggleView(View view) {

        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Enlarges a focused view by 7% over 150 ms and shrinks it back to normal size when it loses
     * focus. Separate animators for X and Y start together.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {

        private final View target;

        public FocusScaleListener(View target) {
            this.target = target;
        }

        private void animateScaleX(float targetScale) {
            ObjectAnimator growAnimatorX = ObjectAnimator.ofFloat(target, "scaleX", targetScale);
            growAnimatorX.setDuration(150);
            growAnimatorX.start();
        }

        private void animateScaleY(float targetScale) {
            ObjectAnimator growAnimatorY = ObjectAnimator.ofFloat(target, "scaleY", targetScale);
            growAnimatorY.setDuration(150);
            growAnimatorY.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View view, boolean gotFocus) {
            if (gotFocus) {
                Log.e("id is", "" + target.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!gotFocus) {
                animateScaleX(1f);
                animateScaleY(1f);
            }
        }
    }
}
