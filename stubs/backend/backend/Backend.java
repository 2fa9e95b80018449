/*
 * Stand-in for the app's backend server: a small HTTP server on 127.0.0.1 that the app reaches as its
 * HTTP proxy (http.proxyHost/http.proxyPort), so every request carries the app's own absolute URL and
 * is routed by host and path. It keeps accounts, sessions, auth keys, tracks, geo-tags with their
 * images, relations and relation requests, map sharing state, chat messages, call-home events and an
 * optional update file, and computes every answer from them (Accounts, Tracks, Images). It grants no
 * paid licence: licence fields always say free, and what a licence gates (track download) is refused.
 */
package backend;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class Backend {
    /** One stored location of an account; altitude is null when none was sent. */
    public record Point(int time, double lat, double lng, int accuracy, Integer altitude, boolean unfiltered) {}
    /** One stored geo-tag; image is its id in the geo-tag image URL (null for a text tag). */
    public record GeoTag(int time, double lat, double lng, int accuracy, int locationTime, String text, String image, byte[] imageBytes, int orientation) {}
    public record Message(String from, String to, int time, String text) {}

    static final String UPDATE_URL = "m.mapsite.example/update/app-";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    byte[] updateFile;
    int updateVersion;
    String updateMd5;
    int imageCount;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;

    private Backend() throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "backend");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public static Backend start() {
        try {
            return new Backend();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Gives the server an update file: logins then announce its version, URL and md5. */
    public synchronized void setUpdate(byte[] file, int version) {
        updateFile = file.clone();
        updateVersion = version;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(file)) hex.append(String.format("%02x", b & 0xff));
            updateMd5 = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets an account's map private (shared by an expiring access key) or public, as the account's owner would. */
    public synchronized void setMapPrivate(String user, boolean mapPrivate) {
        Account account = accounts.get(lower(user));
        account.mapPrivate = mapPrivate;
        account.accessKey = null;
    }

    public synchronized boolean hasAccount(String user) {
        return accounts.containsKey(lower(user));
    }

    public synchronized List<Point> points(String user) {
        Account account = accounts.get(lower(user));
        return account == null ? List.of() : new ArrayList<>(account.points.values());
    }

    public synchronized List<GeoTag> geotags(String user) {
        Account account = accounts.get(lower(user));
        return account == null ? List.of() : new ArrayList<>(account.geotags.values());
    }

    public synchronized List<String> relations(String user) {
        Account account = accounts.get(lower(user));
        return account == null ? List.of() : Account.names(account.relations);
    }

    /** Names of the accounts whose relation request to user waits for an answer. */
    public synchronized List<String> requests(String user) {
        Account account = accounts.get(lower(user));
        return account == null ? List.of() : Account.names(account.requestsFrom);
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    /** Call-home reports as "account: event" ("?" when the session is unknown). */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    static String lower(String name) {
        return name == null ? "" : name.toLowerCase(Locale.US);
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            host = lower(host).replaceFirst(":\\d+$", "");
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(uri.getRawQuery(), params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/") && boundary.find()) {
                parseMultipart(body, boundary.group(1), params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (this) {
                reply = route(host, uri.getPath(), params, files);
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String host, String path, Map<String, String> params, Map<String, byte[]> files) {
        switch (host + path) {
            case "m.mapsite.example/login.php": return Accounts.login(this, params);
            case "m.mapsite.example/register.php": return Accounts.register(this, params);
            case "m.mapsite.example/callhome.php": return Accounts.callHome(this, params);
            case "m.mapsite.example/share.php": return Accounts.share(this, params);
            case "m.mapsite.example/relations.php": return Accounts.relations(this, params);
            case "m.mapsite.example/chat.php": return Accounts.chat(this, params);
            case "m.mapsite.example/locations.php": return Tracks.locations(this, params);
            case "m.mapsite.example/map.php": return Tracks.map(this, params);
            case "m.mapsite.example/generate_204": return new Reply(204, "text/plain", new byte[0]);
            case "m.locof.com/flag.php": return Tracks.flag(this, params);
            case "m.locof.com/flagimage.php": return Tracks.flagImage(this, params, files.get("image"));
            case "cdn01.mapservice.example/geotags/flag.php": return Tracks.geotagImage(this, params);
            case "cdn01.mapsite.example/avatars/mobile.php": return Reply.png(Images.avatar(number(params.get("d"), 1)));
            case "cdn01.mapsite.example/avatars/marker.php": return Reply.png(Images.marker(params.get("c"), number(params.get("d"), 1)));
            default:
                if (host.matches("cdn0[1-4]\\.mapsite\\.example") && path.equals("/osm.php")) {
                    BufferedImage tile = Images.tile(params.get("d"));
                    return tile == null ? Reply.notFound() : Reply.png(tile);
                }
                if (updateFile != null && (host + path).equals(UPDATE_URL + updateVersion + ".apk")) {
                    return new Reply(200, "application/vnd.android.package-archive", updateFile);
                }
                return Reply.notFound();
        }
    }

    static double number(String text, double fallback) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** Text parts go to fields, file parts (those with a filename) to files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int contentStart = indexOf(body, headerEnd, start);
            if (next < 0 || contentStart < 0 || contentStart > next) break;
            String headers = new String(body, start, contentStart - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, contentStart + 4, Math.max(contentStart + 4, next - 2));
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) files.put(name.group(1), content);
                else fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** An HTTP answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JsonElement json) {
            return json(200, json);
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply png(BufferedImage image) {
            return image(image, "png", "image/png");
        }

        static Reply image(BufferedImage image, String format, String type) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, format, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, type, out.toByteArray());
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}
