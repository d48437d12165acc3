/*
 * Lets the user enter the panel account and opens the app's other screens. The login button stores
 * the account in loginPrefs and starts the catalogue and guide downloads. Most other buttons read
 * what those downloads left in ChannelDatabase, or the recordings folder, and open a player screen
 * on the first item found, passing it through intent extras; when nothing is there they open
 * nothing. The series button alone fetches from the panel on demand, on its own thread, before
 * starting its player.
 */
package com.brivetor.tvorb.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.brivetor.tvorb.model.StreamItem;
import com.brivetor.tvorb.model.VideoRepository;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.model.pojo.EpgItem;
import com.brivetor.tvorb.model.pojo.VideoItem;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerArchiveActivity;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerEPGActivity;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerRecordingActivity;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerSeriesActivity;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.brivetor.tvorb.view.vlcplayer.NSTVLCPlayerVODActivity;
import com.oscarsoftware.focus.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** The launcher: the panel account, and one button a player screen. */
public class NewDashboardActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Form fields, prefilled from loginPrefs so that a saved account shows again on every launch.
     */
    private EditText serverText, portText, usernameText, passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        SharedPreferences loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        serverText = findViewById(R.id.et_server);
        portText = findViewById(R.id.et_port);
        usernameText = findViewById(R.id.et_username);
        passwordText = findViewById(R.id.et_password);
        serverText.setText(loginPrefs.getString("serverUrl", ""));
        portText.setText(loginPrefs.getString("serverPort", ""));
        usernameText.setText(loginPrefs.getString("username", ""));
        passwordText.setText(loginPrefs.getString("password", ""));
        // One listener serves every button; onClick picks the action by view id.
        for (int id : new int[]{R.id.bt_login, R.id.bt_live_tv, R.id.bt_tv_guide, R.id.bt_movies, R.id.bt_series,
                R.id.bt_catch_up, R.id.bt_recordings, R.id.bt_settings}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_login:
                logIn();
                break;
            case R.id.bt_live_tv:
                startActivity(new Intent(this, NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", 0));
                break;
            case R.id.bt_tv_guide:
                // Reads the database on the main thread; the guide opens on the lowest-numbered
                // live channel, since getStreams sorts by number.
                ArrayList<StreamItem> channels = new ChannelDatabase(this).getStreams("0", "live");
                if (!channels.isEmpty()) {
                    startActivity(new Intent(this, NSTVLCPlayerEPGActivity.class).putExtra("OPENED_CAT_ID", 0)
                            .putExtra("VIDEO_NUM", Integer.parseInt(channels.get(0).getNum())));
                }
                break;
            case R.id.bt_movies:
                // Likewise, the movie screen opens on the lowest-numbered movie.
                ArrayList<StreamItem> movies = new ChannelDatabase(this).getStreams("0", "movie");
                if (!movies.isEmpty()) {
                    startActivity(new Intent(this, NSTVLCPlayerVODActivity.class)
                            .putExtra("VIDEO_NUM", Integer.parseInt(movies.get(0).getNum())));
                }
                break;
            case R.id.bt_series:
                openFirstSeries();
                break;
            case R.id.bt_catch_up:
                openCatchUp(new ChannelDatabase(this));
                break;
            case R.id.bt_recordings:
                File[] recordings = UrlUtils.getFiles();
                // getFiles returns null when the folder is missing, hence both checks; the first
                // file by name is opened with VIDEO_NUM 0.
                if (recordings != null && recordings.length > 0) {
                    startActivity(new Intent(this, NSTVLCPlayerRecordingActivity.class).putExtra("VIDEO_NUM", 0)
                            .putExtra("VIDEO_TITLE", recordings[0].getName())
                            .putExtra("VIDEO_PATH", recordings[0].getAbsolutePath()));
                }
                break;
            case R.id.bt_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
        }
    }

    /** Saves the account (and the formats, where unset) and loads the catalogue and guide. */
    private void logIn() {
        // Server, port and user name are trimmed, while the password is kept exactly as typed.
        // apply updates the in-memory values at once, so the refresh threads started below already
        // read the new account.
        getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", serverText.getText().toString().trim())
                .putString("serverPort", portText.getText().toString().trim())
                .putString("username", usernameText.getText().toString().trim())
                .putString("password", passwordText.getText().toString()).apply();
        SharedPreferences format = getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        // Defaults are written only where a value is missing, so an existing choice survives a new
        // login.
        if (!format.contains("allowedFormat")) {
            format.edit().putString("allowedFormat", "ts").apply();
        }
        SharedPreferences time = getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        if (!time.contains("timeFormat")) {
            time.edit().putString("timeFormat", "HH:mm").apply();
        }
        // Both run on their own threads and report with toasts; the buttons see the new data only
        // after they finish.
        UrlUtils.refreshChannels(this);
        UrlUtils.refreshGuide(this);
    }

    /** Loads the first series' episodes into VideoRepository, then plays its first episode. */
    private void openFirstSeries() {
        // Created in onClick, so it is bound to the UI thread's looper, and the results below are
        // posted back to that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = NewDashboardActivity.this;
                    JSONArray series = new JSONArray(UrlUtils.download(UrlUtils.playerApi(context, "&action=get_series")));
                    // Only the first series is used; an empty list makes getJSONObject throw,
                    // which lands in the catch.
                    String seriesId = series.getJSONObject(0).getString("series_id");
                    JSONObject seasons = new JSONObject(UrlUtils.download(UrlUtils.playerApi(context,
                            "&action=get_series_info&series_id=" + seriesId))).getJSONObject("episodes");
                    final List<VideoItem> episodes = new ArrayList<>();
                    // Episodes of all seasons go into one flat list, season by season in the
                    // object's key iteration order.
                    for (Iterator<String> season = seasons.keys(); season.hasNext(); ) {
                        JSONArray list = seasons.getJSONArray(season.next());
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject episode = list.getJSONObject(i);
                            episodes.add(new VideoItem(episode.getString("id"), episode.getString("title"),
                                    episode.getString("container_extension")));
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The repository is filled before the player starts so the player can
                            // find the list; the first episode's text id is parsed to pick the
                            // stream to open.
                            VideoRepository.getInstance().setVideos(episodes);
                            startActivity(new Intent(NewDashboardActivity.this, NSTVLCPlayerSeriesActivity.class)
                                    .putExtra("OPENED_STREAM_ID", Integer.parseInt(episodes.get(0).getId())));
                        }
                    });
                } catch (Exception e) {
                    // Any network or JSON failure ends here and shows refresh_failed on the UI
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UrlUtils.showMessage(NewDashboardActivity.this, getString(R.string.refresh_failed));
                        }
                    });
                }
            }
        }).start();
    }

    /** Opens the first channel's latest programme that has ended. */
    private void openCatchUp(ChannelDatabase database) {
        // Only the first channel by number is considered; with no channel or no guide rows,
        // nothing opens.
        ArrayList<StreamItem> channels = database.getStreams("0", "live");
        ArrayList<EpgItem> programmes = channels.isEmpty() ? null : database.getEpgItems(channels.get(0).getEpgChannelId());
        if (programmes == null) {
            return;
        }
        EpgItem latest = null;
        // Programmes come sorted by start, so the last one whose end is not after now is the
        // latest that has ended; an unparsable end parses to 0 and also counts as ended.
        for (EpgItem programme : programmes) {
            if (UrlUtils.parseTimestamp(programme.getEnd()) <= System.currentTimeMillis()) {
                latest = programme;
            }
        }
        if (latest != null) {
            long start = UrlUtils.parseTimestamp(latest.getStart());
            // Duration in whole minutes, truncated: a programme of 90 minutes and 30 seconds gives
            // 90.
            long minutes = (UrlUtils.parseTimestamp(latest.getEnd()) - start) / 60000;
            // The start is formatted in the device's time zone as yyyy-MM-dd:HH-mm, while the stop
            // extra carries the duration in minutes, not an end time.
            startActivity(new Intent(this, NSTVLCPlayerArchiveActivity.class)
                    .putExtra("OPENED_STREAM_ID", Integer.parseInt(channels.get(0).getStreamId()))
                    .putExtra("VIDEO_NUM", Integer.parseInt(channels.get(0).getNum()))
                    .putExtra("VIDEO_TITLE", latest.getTitle())
                    .putExtra("STREAM_START_TIME", new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(start))
                    .putExtra("STREAM_STOP_TIME", String.valueOf(minutes)));
        }
    }
}
