/*
 * Gathers the static helpers that the screens call. They build panel URLs from the account stored
 * in the loginPrefs preferences, parse and format guide times, and fetch the catalogue, the guide
 * and the account status on background threads. Each fetch goes through download, turns the reply
 * into ContentValues rows or JSON, hands the rows to ChannelDatabase, and reports back through
 * post, which shows a toast on the main looper via the shared mainHandler. Recordings copy a
 * stream to the external Recordings folder: startRecording sets downloadStatus to processing, and
 * when a copy ends, a main-thread callback clears it and runs the next Runnable from
 * recordingQueue.
 */
package com.brivetor.tvorb.miscelleneious.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.view.activity.NewDashboardActivity;
import com.oscarsoftware.focus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The app's helpers: URLs and guide times, the panel's downloads, recordings and messages. */
public class UrlUtils {
    /**
     * Bound to the main looper so that background threads can show toasts, log out and start
     * queued recordings on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending recordings, polled only inside the mainHandler callback that ends a recording, one
     * per finished recording, in the order they were added.
     */
    private static final ArrayDeque<Runnable> recordingQueue = new ArrayDeque<>();

    /** The base URL as a playback prefix, ending in "/". */
    public static String normalizeUrl(String url) {
        // Appends a slash only when one is missing, so both a base with a trailing slash and one
        // without give the same prefix.
        return url.endsWith("/") ? url : url + "/";
    }

    /** Epoch milliseconds of an XMLTV time ("yyyyMMddHHmmss Z"); 0 when it does not parse. */
    public static Long parseTimestamp(String time) {
        try {
            // A new formatter is built on each call, so no formatter state is shared between
            // threads.
            return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            // Unparsable text throws ParseException and a null time makes parse throw
            // NullPointerException; both give 0, which any comparison with the current time treats
            // as long past.
            return 0L;
        }
    }

    public static boolean isAiring(Long start, Long end, Context context) {
        long now = System.currentTimeMillis();
        // Half-open range: true from the start millisecond up to, but not including, end, so
        // back-to-back programmes never both count as airing.
        return start <= now && now < end;
    }

    /** The percentage of the programme still to run. */
    public static int getProgress(Long start, Long end, Context context) {
        // Remaining time over total length, in long arithmetic with the multiplication first: for
        // a 60-minute programme watched 15 minutes in, 45*100/60 gives 75. When now lies outside
        // start..end the result falls outside 0..100, and end must differ from start, since equal
        // values make the division throw ArithmeticException.
        return (int) ((end - System.currentTimeMillis()) * 100 / (end - start));
    }

    /** Now, in the time format the user chose. */
    public static String formatTime(Context context) {
        // The pattern comes from the timeFormat preferences, which logIn fills with "HH:mm" when
        // unset; the same default applies if it was never saved.
        String pattern = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", "HH:mm");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** The date part of a Date.toString() text, for the clock. */
    public static String formatDate(String date) throws ParseException {
        // Parses the English layout that Date.toString() produces (hence Locale.US) and reformats
        // only the day, with names in the device language; text in any other layout throws
        // ParseException to the caller.
        Date parsed = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date);
        return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(parsed);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Loads the live categories, live streams and movies from the panel, off the main thread. */
    public static void refreshChannels(final Context context) {
        // The application context outlives the calling screen, so the thread and the toasts it
        // posts hold no activity.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ContentValues> categories = new ArrayList<>();
                    // Categories are fetched first. Any IO or JSON failure below skips the
                    // database write entirely, so the previous catalogue stays as it was.
                    JSONArray liveCategories = new JSONArray(download(playerApi(app, "&action=get_live_categories")));
                    for (int i = 0; i < liveCategories.length(); i++) {
                        categories.add(values(liveCategories.getJSONObject(i), "category_id", "category_name"));
                    }
                    List<ContentValues> streams = new ArrayList<>();
                    // One pass per stream type; the type is stored on each row so that
                    // ChannelDatabase queries can tell live channels from movies.
                    for (String type : new String[]{"live", "movie"}) {
                        String action = type.equals("live") ? "get_live_streams" : "get_vod_streams";
                        JSONArray items = new JSONArray(download(playerApi(app, "&action=" + action)));
                        for (int i = 0; i < items.length(); i++) {
                            // values copies only keys that are present and not null, so a stream
                            // lacking container_extension or a category leaves that column null.
                            ContentValues row = values(items.getJSONObject(i), "num", "name", "stream_id", "stream_icon",
                                    "epg_channel_id", "category_id", "container_extension");
                            row.put("type", type);
                            streams.add(row);
                        }
                    }
                    // Both tables are replaced in one transaction, so a reader never sees new
                    // categories paired with old streams.
                    ChannelDatabase database = new ChannelDatabase(app);
                    database.replaceCatalogue(categories, streams);
                    database.close();
                    post(app, R.string.channels_loaded);
                } catch (IOException | JSONException e) {
                    post(app, R.string.refresh_failed);
                }
            }
        }).start();
    }

    /** Loads the guide (XMLTV) from the panel, off the main thread. */
    public static void refreshGuide(final Context context) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // account URL-encodes the stored name and password so that spaces or & in them
                    // cannot break the query.
                    String query = account(app);
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new java.io.StringReader(download(server(app) + "/xmltv.php?" + query)));
                    List<ContentValues> programmes = new ArrayList<>();
                    ContentValues programme = null;
                    // A single pass over the parser's events, acting only on start tags. Each
                    // programme tag opens a new row, and a title tag fills the title of the most
                    // recent programme, so a title seen before the first programme is ignored.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event != XmlPullParser.START_TAG) {
                            continue;
                        }
                        if (parser.getName().equals("programme")) {
                            programme = new ContentValues();
                            programme.put("channel_id", parser.getAttributeValue(null, "channel"));
                            programme.put("start", parser.getAttributeValue(null, "start"));
                            programme.put("stop", parser.getAttributeValue(null, "stop"));
                            programmes.add(programme);
                        } else if (parser.getName().equals("title") && programme != null) {
                            // nextText reads the element's text; a second title inside one
                            // programme overwrites the first, since ContentValues keeps one value
                            // per key.
                            programme.put("title", parser.nextText());
                        }
                    }
                    ChannelDatabase database = new ChannelDatabase(app);
                    database.replaceGuide(programmes);
                    database.close();
                    post(app, R.string.guide_loaded);
                } catch (Exception e) {
                    post(app, R.string.refresh_failed);
                }
            }
        }).start();
    }

    /** Asks the panel for the stored account, off the main thread; logs out when it is refused. */
    public static void refreshSession(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty query asks player_api.php for the account itself. Only an auth
                    // value of 0 in user_info leads to logout.
                    JSONObject info = new JSONObject(download(playerApi(context, ""))).getJSONObject("user_info");
                    if (info.getInt("auth") == 0) {
                        // logout starts an activity, so it is posted to the main thread instead of
                        // running on this one.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                logout(context);
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    // Offline: the account stays.
                }
            }
        }).start();
    }

    /** Forgets the account and opens the dashboard as a new task. */
    public static void logout(Context context) {
        // Only the credentials are removed; serverUrl and serverPort stay, so the dashboard can
        // prefill them again.
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .remove("username").remove("password").apply();
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops every screen
        // of the old session so that Back cannot return to them.
        context.startActivity(new Intent(context, NewDashboardActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Opens the stream in the named player app (MX Player or VLC). */
    public static void launchExternalPlayer(Context context, String playerName, int streamId, String type, String... unused) {
        // The container defaults to ts when the preference was never set.
        String format = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", "ts");
        SharedPreferences login = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // For type live, stream 42 and format ts, the path after the server is live, then the user
        // name, then the password, then 42.ts.
        String url = server(context) + "/" + type + "/" + login.getString("username", "") + "/"
                + login.getString("password", "") + "/" + streamId + "." + format;
        // Any name other than the mx_player string selects the second package.
        String playerPackage = playerName.equals(context.getString(R.string.mx_player))
                ? "com.mxtech.videoplayer.ad" : "org.videolan.vlc";
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                    .setPackage(playerPackage));
        } catch (ActivityNotFoundException e) {
            // Reached when no app with that package can handle the intent; the toast shows the
            // player's name followed by the not_installed text.
            showMessage(context, playerName + context.getString(R.string.not_installed));
        }
    }

    /** Saves baseUrl + streamId + "." + ext into the recordings folder as fileName.ext, off the main thread. */
    public void startRecording(final Activity activity, final String fileName, final String ext, final String baseUrl, final int streamId) {
        final SharedPreferences status = activity.getSharedPreferences("downloadStatus", Context.MODE_PRIVATE);
        // Set on the calling thread before the copy starts and cleared only after it ends, so the
        // value reads processing for as long as a copy runs.
        status.edit().putString("downloadStatus", "processing").apply();
        showMessage(activity, activity.getString(R.string.recording_started));
        new Thread(new Runnable() {
            @Override
            public void run() {
                File folder = recordingsFolder();
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileOutputStream below throws into the catch.
                folder.mkdirs();
                // The URL is baseUrl, the stream id and the extension joined directly, so baseUrl
                // must already end in a slash (see normalizeUrl). Both streams close
                // automatically, also on failure.
                try (InputStream in = new URL(baseUrl + streamId + "." + ext).openStream();
                     OutputStream out = new FileOutputStream(new File(folder, fileName + "." + ext))) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1, that is, until the server ends
                    // the stream.
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // A failure still falls through to the cleanup below, so the queue keeps
                    // moving.
                    post(activity, R.string.recording_failed);
                }
                // Runs on the main thread whether the copy succeeded or failed: it clears the
                // status, then starts the next queued recording, which calls startRecording and
                // sets processing again.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        status.edit().putString("downloadStatus", "").apply();
                        Runnable next = recordingQueue.poll();
                        if (next != null) {
                            next.run();
                        }
                    }
                });
            }
        }).start();
    }

    /** Queues a recording to start when the running one ends. */
    public void queueRecording(final Activity activity, final String fileName, final String ext, final String baseUrl, final int streamId) {
        // The Runnable only captures the arguments. It runs when the completion callback of a
        // recording polls the queue, not here.
        recordingQueue.add(new Runnable() {
            @Override
            public void run() {
                startRecording(activity, fileName, ext, baseUrl, streamId);
            }
        });
        showMessage(activity, activity.getString(R.string.recording_queued));
    }

    /** The recordings, by name. */
    public static File[] getFiles() {
        // listFiles returns null when the folder is missing or unreadable, and that null is
        // returned as it is; the dashboard checks for it.
        File[] files = recordingsFolder().listFiles();
        if (files != null) {
            // File ordering compares path names, and all files share one folder, so they come out
            // alphabetically by file name.
            Arrays.sort(files);
        }
        return files;
    }

    private static File recordingsFolder() {
        // Writing in startRecording and listing in getFiles both go through this, so they always
        // use the same folder.
        return new File(Environment.getExternalStorageDirectory(), "Recordings");
    }

    private static String server(Context context) {
        SharedPreferences login = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // Host and port come straight from the login form, already trimmed by logIn; only plain
        // http is built.
        return "http://" + login.getString("serverUrl", "") + ":" + login.getString("serverPort", "");
    }

    private static String account(Context context) throws IOException {
        SharedPreferences login = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // URLEncoder turns spaces into + and escapes & and =, so the values cannot split the
        // query.
        return "username=" + URLEncoder.encode(login.getString("username", ""), "UTF-8")
                + "&password=" + URLEncoder.encode(login.getString("password", ""), "UTF-8");
    }

    /** The panel's player_api.php URL for the stored account, with more query text. */
    public static String playerApi(Context context, String query) throws IOException {
        // query is appended without encoding, so callers pass text that starts with & and holds
        // only safe characters, such as "&action=get_series".
        return server(context) + "/player_api.php?" + account(context) + query;
    }

    /** The body of a GET, as text. */
    public static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A 10-second connect timeout and a 30-second read timeout; when either expires, an
        // IOException reaches the caller.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // getInputStream throws for HTTP error statuses, so only successful replies are returned;
        // the whole body is held in memory as one string.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            // Runs after the stream is closed, on success or failure, and releases the connection.
            connection.disconnect();
        }
    }

    private static ContentValues values(JSONObject item, String... keys) {
        // Every value is stored as text via optString, so numbers such as num and stream_id arrive
        // as strings, which is why StreamItem keeps them as String.
        ContentValues row = new ContentValues();
        for (String key : keys) {
            if (item.has(key) && !item.isNull(key)) {
                row.put(key, item.optString(key));
            }
        }
        return row;
    }

    private static void post(final Context context, final int message) {
        // Lets any thread show a string resource as a toast by posting it to the main handler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showMessage(context, context.getString(message));
            }
        });
    }
}
