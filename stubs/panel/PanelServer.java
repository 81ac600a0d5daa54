// Stand-in for an IPTV panel server (a server that is not rebuilt here). For a known username and
// password it serves get.php (an M3U playlist of its channels), xmltv.php (an XMLTV guide built for
// yesterday, today and tomorrow from its schedule) and the streams under /live/ (a few bytes; 404
// for a channel marked down). Run: java stubs/panel/PanelServer.java PORT DATA_FOLDER
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PanelServer implements HttpHandler {
    /** Data folder files: accounts ("user password"), channels ("id|name|group|tvg-id|up or
     * down") and schedule ("tvg-id|HH:mm|title", a day's programmes, each until the next). */
    private final List<String[]> accounts, channels, schedule;

    PanelServer(File data) throws IOException {
        accounts = read(new File(data, "accounts"), " ");
        channels = read(new File(data, "channels"), "\\|");
        schedule = read(new File(data, "schedule"), "\\|");
    }

    private static List<String[]> read(File file, String separator) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.trim().split(separator));
        }
        return rows;
    }

    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new PanelServer(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Panel stand-in at http://localhost:" + server.getAddress().getPort());
    }

    private boolean known(String user, String password) {
        for (String[] account : accounts) {
            if (account[0].equals(user) && account.length > 1 && account[1].equals(password)) return true;
        }
        return false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String[] live = path.startsWith("/live/") ? path.substring(6).split("/") : null;
        boolean allowed = live != null && live.length == 3 ? known(live[0], live[1])
                : known(query.get("username"), query.get("password"));
        if (!allowed) {
            send(exchange, 401, "Unknown username or password");
        } else if (path.equals("/get.php")) {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/live/"
                    + query.get("username") + "/" + query.get("password") + "/";
            for (String[] c : channels) {
                m3u.append("#EXTINF:-1 tvg-id=\"").append(c[3]).append("\" tvg-name=\"").append(c[1])
                        .append("\" tvg-logo=\"\" group-title=\"").append(c[2]).append("\",").append(c[1])
                        .append('\n').append(host).append(c[0]).append(".ts\n");
            }
            send(exchange, 200, m3u.toString());
        } else if (path.equals("/xmltv.php")) {
            send(exchange, 200, guide());
        } else if (live != null && live.length == 3) {
            String id = live[2].replaceAll("\\..*$", "");
            for (String[] c : channels) {
                if (c[0].equals(id) && !"down".equals(c[4])) {
                    send(exchange, 200, "\u0047 live stream stand-in");
                    return;
                }
            }
            send(exchange, 404, "Channel unavailable");
        } else {
            send(exchange, 404, "Not found");
        }
    }

    /** Yesterday's, today's and tomorrow's programmes, each until the channel's next one. */
    private String guide() {
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[] c : channels) {
            List<Long> starts = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (int day = -1; day <= 2; day++) {
                for (String[] entry : schedule) {
                    if (!entry[0].equals(c[3])) continue;
                    Calendar time = Calendar.getInstance();
                    time.add(Calendar.DAY_OF_MONTH, day);
                    String[] clock = entry[1].split(":");
                    time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(clock[0]));
                    time.set(Calendar.MINUTE, Integer.parseInt(clock[1]));
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);
                    starts.add(time.getTimeInMillis());
                    titles.add(entry[2]);
                }
            }
            for (int i = 0; i + 1 < starts.size(); i++) {
                if (starts.get(i) >= starts.get(i + 1)) continue;
                xml.append("<programme start=\"").append(xmltv.format(starts.get(i)))
                        .append("\" stop=\"").append(xmltv.format(starts.get(i + 1)))
                        .append("\" channel=\"").append(c[3]).append("\"><title>")
                        .append(titles.get(i).replace("&", "&amp;").replace("<", "&lt;"))
                        .append("</title></programme>\n");
            }
        }
        return xml.append("</tv>\n").toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
