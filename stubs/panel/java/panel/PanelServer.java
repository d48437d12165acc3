// Stand-in for the IPTV panel server whose URLs the app builds (player_api.php, xmltv.php and the
// /live, /movie, /series and /timeshift streams). JDK only; it serves the data folder beside it:
// account.properties, catalogue.tsv, schedule.tsv and the media file every stream plays. A stream
// asked for as .m3u8 answers an HLS playlist whose one segment, under /hls, is that media as MPEG-TS.
// Run: java stubs/panel/java/panel/PanelServer.java [port] [data folder]
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the account and the catalogue once, when the server is built, and answers every request
 * through handle. handle checks the credentials in the path or query and that the asked-for id is
 * in the catalogue. It then answers with JSON from playerApi, XMLTV from xmltv, an HLS playlist,
 * or the media file through sendFile.
 */
public class PanelServer {
    /**
     * The optional group takes the timeshift duration and start segments but keeps neither. Unlike
     * a real panel, which plays the archive from the asked-for start, a timeshift request here
     * gets the same media as live.
     */
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series|timeshift|hls)/([^/]+)/([^/]+)/(?:\\d+/[^/]+/)?(\\d+)\\.(\\w+)");
    /** The length of media.ts, the one segment of every playlist. */
    private static final int SEGMENT_SECONDS = 60;
    private final File data;
    private final Properties account = new Properties();
    private final List<String[]> catalogue = new ArrayList<>();
    private final HttpServer server;

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public PanelServer(int port, File data) throws IOException {
        this.data = data;
        try (InputStream in = new FileInputStream(new File(data, "account.properties"))) {
            account.load(in);
        }
        for (String line : Files.readAllLines(new File(data, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                catalogue.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PanelServer panel = new PanelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/panel/data"));
        System.out.println("Panel on 127.0.0.1:" + panel.getPort() + ", account "
                + panel.account.getProperty("username") + "/" + panel.account.getProperty("password"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Matcher stream = STREAM.matcher(path);
            if (path.equals("/player_api.php")) {
                send(exchange, 200, "application/json", playerApi(query, exchange.getRequestHeaders().getFirst("Host")));
            } else if (path.equals("/xmltv.php") && allowed(query.get("username"), query.get("password"))) {
                send(exchange, 200, "text/xml", xmltv());
            } else if (path.equals("/logo.png")) {
                sendFile(exchange, new File(data, "logo.png"), "image/png");
            } else if (stream.matches() && allowed(stream.group(2), stream.group(3))
                    && find(stream.group(1).matches("timeshift|hls") ? "live" : stream.group(1).replace("series", "episode"),
                    stream.group(4)) != null) {
                // Whatever the stream id, every stream serves the one media.mkv or media.ts, where
                // a real panel serves each stream its own media.
                if (stream.group(5).equals("m3u8")) {
                    send(exchange, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                            + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:" + SEGMENT_SECONDS + ",\n/hls/"
                            + stream.group(2) + "/" + stream.group(3) + "/" + stream.group(4) + ".ts\n#EXT-X-ENDLIST\n");
                } else if (stream.group(1).equals("hls")) {
                    sendFile(exchange, new File(data, "media.ts"), "video/mp2t");
                } else {
                    sendFile(exchange, new File(data, "media.mkv"), "video/x-matroska");
                }
            } else {
                boolean refused = stream.matches() ? !allowed(stream.group(2), stream.group(3)) : path.equals("/xmltv.php");
                send(exchange, refused ? 401 : 404, "text/plain", "");
            }
        } finally {
            exchange.close();
        }
    }

    private boolean allowed(String username, String password) {
        return account.getProperty("username").equals(username) && account.getProperty("password").equals(password);
    }

    /** The catalogue row of a kind with an id, or null. */
    private String[] find(String kind, String id) {
        for (String[] row : catalogue) {
            if (row[0].equals(kind) && row[1].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private String playerApi(Map<String, String> query, String host) {
        if (!allowed(query.get("username"), query.get("password"))) {
            return "{\"user_info\":{\"auth\":0}}";
        }
        String action = query.getOrDefault("action", "");
        StringBuilder json = new StringBuilder("[");
        for (String[] row : catalogue) {
            String item = null;
            if (action.equals("get_live_categories") && row[0].equals("category")) {
                item = fields("category_id", row[1], "category_name", row[2], "parent_id", "0");
            } else if (action.equals("get_live_streams") && row[0].equals("live")) {
                item = fields("num", row[2], "name", row[3], "stream_type", "live", "stream_id", row[1],
                        "stream_icon", "http://" + host + "/logo.png", "epg_channel_id", row[5], "category_id", row[4]);
            } else if (action.equals("get_vod_streams") && row[0].equals("movie")) {
                item = fields("num", row[2], "name", row[3], "stream_type", "movie", "stream_id", row[1],
                        "stream_icon", "http://" + host + "/logo.png", "category_id", row[4], "container_extension", row[5]);
            } else if (action.equals("get_series") && row[0].equals("series")) {
                item = fields("num", row[2], "name", row[3], "series_id", row[1]);
            } else if (action.equals("get_series_info") && row[0].equals("episode") && row[2].equals(query.get("series_id"))) {
                item = fields("id", row[1], "title", row[3], "container_extension", row[4]);
            }
            if (item != null) {
                json.append(json.length() > 1 ? "," : "").append(item);
            }
        }
        json.append("]");
        if (action.equals("get_series_info")) {
            String[] series = find("series", query.get("series_id"));
            // All episodes go under season "1", and the info object holds only the name, whatever
            // seasons a series has.
            return series == null ? "[]" : "{\"info\":" + fields("name", series[3]) + ",\"episodes\":{\"1\":" + json + "}}";
        }
        if (action.isEmpty()) {
            // A valid account always reports auth 1 and status Active, whereas a real panel
            // reports the account's own state.
            return "{\"user_info\":{\"auth\":1," + fields("username", query.get("username"), "status", "Active").substring(1) + "}";
        }
        return json.toString();
    }

    private static String fields(String... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i > 0 ? "," : "").append('"').append(pairs[i]).append("\":\"")
                    .append(pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append("}").toString();
    }

    /** The schedule as XMLTV, its offsets taken from this minute, so programmes are on now, next and just past. */
    private String xmltv() throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Offsets in schedule.tsv count in minutes from the current minute, so unlike a real guide
        // the programme times move with each request.
        long now = System.currentTimeMillis() / 60000 * 60000;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String line : Files.readAllLines(new File(data, "schedule.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] row = line.split("\t");
            long start = now + Long.parseLong(row[1]) * 60000;
            long stop = start + Long.parseLong(row[2]) * 60000;
            xml.append("  <programme start=\"").append(format.format(new Date(start))).append("\" stop=\"")
                    .append(format.format(new Date(stop))).append("\" channel=\"").append(escape(row[0]))
                    .append("\">\n    <title>").append(escape(row[3])).append("</title>\n  </programme>\n");
        }
        return xml.append("</tv>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    /** Sends a file, or the one byte range asked for (206 with Content-Range). */
    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (bytes != null && bytes.matches()) {
            if (bytes.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(bytes.group(2)));
            } else {
                start = Long.parseLong(bytes.group(1));
                end = bytes.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(bytes.group(2)));
            }
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : end - start + 1);
        if (head) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // The player closed the connection, as it does when it seeks.
        }
    }
}
