/*
 * Stand-in for the app's backend server: location uploads (HandlerB's blocks, single or batched), geo-tag
 * uploads (text batches and multipart images), the map data the map screen reads, and geo-tag images.
 * The track download is a paid-licence feature: it is refused (HTTP 402, {"error":"lic"}).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Tracks {
    private static final Pattern BATCHED = Pattern.compile("b\\[(\\d+)\\]\\[(\\w+)\\](.*)");
    private static final Pattern ENTRY = Pattern.compile("l\\[(\\d+)\\]");
    private static final Pattern TAG = Pattern.compile("b\\[\\d+\\]");
    private static final int WATCHING_SECONDS = 600;

    private Tracks() {
    }

    /**
     * i + z + l[n] (+ v) or i + b[m][z] + b[m][l][n] (+ b[m][v]) -> "ok", or "icr". Each entry is
     * "lat/lng[/hexacc[/time]][|alt]": the first of a block has its absolute time, later ones the seconds
     * since the previous entry (1 when left out); an empty accuracy repeats the previous one.
     */
    static Backend.Reply locations(Backend backend, Map<String, String> params) {
        Account account = backend.sessions.get(params.get("i"));
        if (account == null) return Backend.Reply.text("icr");
        TreeMap<Integer, TreeMap<Integer, String>> blocks = new TreeMap<>();
        Set<Integer> unfiltered = new HashSet<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            int block = -1;
            Matcher matcher = BATCHED.matcher(key);
            if (matcher.matches()) {
                block = Integer.parseInt(matcher.group(1));
                key = matcher.group(2) + matcher.group(3);
            }
            if (key.equals("v")) unfiltered.add(block);
            else if ((matcher = ENTRY.matcher(key)).matches()) {
                if (!blocks.containsKey(block)) blocks.put(block, new TreeMap<Integer, String>());
                blocks.get(block).put(Integer.parseInt(matcher.group(1)), param.getValue());
            }
        }
        for (Map.Entry<Integer, TreeMap<Integer, String>> block : blocks.entrySet()) {
            int time = 0;
            int accuracy = 0;
            boolean first = true;
            for (String entry : block.getValue().values()) {
                try {
                    String[] altitude = entry.split("\\|", 2);
                    String[] fields = altitude[0].split("/", -1);
                    if (fields.length > 2 && !fields[2].isEmpty()) accuracy = Integer.parseInt(fields[2], 16);
                    boolean timed = fields.length > 3 && !fields[3].isEmpty();
                    time = first ? (timed ? Integer.parseInt(fields[3]) : Backend.now()) : time + (timed ? Integer.parseInt(fields[3]) : 1);
                    first = false;
                    account.points.putIfAbsent(time, new Backend.Point(time, Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), accuracy,
                            altitude.length > 1 ? Integer.valueOf(altitude[1].trim()) : null, unfiltered.contains(block.getKey())));
                } catch (RuntimeException e) {
                    // a malformed entry is skipped
                }
            }
        }
        return Backend.Reply.text("ok");
    }

    /** i + b[n] = "time|lat/lng/acc/locationTime|text" (GeoTagActivity's form) -> "ok", or "icr". */
    static Backend.Reply flag(Backend backend, Map<String, String> params) {
        Account account = backend.sessions.get(params.get("i"));
        if (account == null) return Backend.Reply.text("icr");
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!TAG.matcher(param.getKey()).matches()) continue;
            Backend.GeoTag tag = parseTag(param.getValue(), null, null);
            if (tag != null) account.geotags.putIfAbsent(param.getValue(), tag);
        }
        return Backend.Reply.text("ok");
    }

    /** Multipart i + d = "time|lat/lng/acc/locationTime/imageTime/orientation|text" + image -> "ok"; a later (large) image replaces the earlier one. */
    static Backend.Reply flagImage(Backend backend, Map<String, String> params, byte[] image) {
        Account account = backend.sessions.get(params.get("i"));
        if (account == null) return Backend.Reply.text("icr");
        String data = params.getOrDefault("d", "");
        Backend.GeoTag known = account.geotags.get(data);
        Backend.GeoTag tag = parseTag(data, known != null ? known.image() : Integer.toString(++backend.imageCount), image);
        if (tag == null || image == null) return Accounts.error("bad geo-tag");
        account.geotags.put(data, tag);
        return Backend.Reply.text("ok");
    }

    private static Backend.GeoTag parseTag(String data, String image, byte[] imageBytes) {
        try {
            String[] parts = data.split("\\|", 3);
            String[] fields = parts[1].split("/");
            return new Backend.GeoTag(Integer.parseInt(parts[0]), Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), Integer.parseInt(fields[2]),
                    Integer.parseInt(fields[3]), parts[2], image, imageBytes, fields.length > 5 ? Integer.parseInt(fields[5]) : 0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** f = image id + w + h -> the stored image, turned by its orientation and scaled to fit w x h (JPEG). */
    static Backend.Reply geotagImage(Backend backend, Map<String, String> params) {
        for (Account account : backend.accounts.values()) {
            for (Backend.GeoTag tag : account.geotags.values()) {
                if (tag.image() == null || !tag.image().equals(params.get("f"))) continue;
                try {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(tag.imageBytes()));
                    if (image == null) break;
                    return Backend.Reply.image(Images.fit(image, tag.orientation(), (int) Backend.number(params.get("w"), 160),
                            (int) Backend.number(params.get("h"), 160)), "jpg", "image/jpeg");
                } catch (IOException e) {
                    break;
                }
            }
        }
        return Backend.Reply.notFound();
    }

    /**
     * i + f (from) + t (to, unix s; default the last 24 hours) -> the map JSON (see the report's format);
     * d=1 (track download, paid licence only) -> HTTP 402 {"error":"lic"}; {"error":"icr"} for a stale session.
     */
    static Backend.Reply map(Backend backend, Map<String, String> params) {
        Account self = backend.sessions.get(params.get("i"));
        if (self == null) return Accounts.error("icr");
        if ("1".equals(params.get("d"))) {
            JsonObject refused = new JsonObject();
            refused.addProperty("error", "lic");
            return Backend.Reply.json(402, refused);
        }
        int now = Backend.now();
        int to = (int) Backend.number(params.get("t"), now);
        int from = (int) Backend.number(params.get("f"), to - 24 * 3600);
        self.lastMapView = now;
        NavigableMap<Integer, Backend.Point> own = self.points.subMap(from, true, to, true);

        JsonObject json = new JsonObject();
        json.addProperty("u", self.name);
        json.addProperty("l", 0);
        if (!own.isEmpty()) json.addProperty("c", own.lastEntry().getValue().accuracy());
        JsonArray track = new JsonArray();
        Integer previous = null;
        for (Backend.Point point : own.descendingMap().values()) {
            track.add(entry(point.lat(), point.lng(), previous == null ? point.time() : previous - point.time(), point.accuracy()));
            previous = point.time();
        }
        json.add("p", track);
        json.add("g", geotags(self, from, to));

        JsonArray relations = new JsonArray();
        JsonArray watching = new JsonArray();
        int colour = 0;
        for (Account other : self.relations) {
            JsonObject relation = new JsonObject();
            relation.addProperty("u", other.name);
            relation.addProperty("l", 0);
            relation.addProperty("y", "_def_");
            relation.addProperty("k", colour++ % 5);
            position(relation, other, to);
            NavigableMap<Integer, Backend.Point> points = other.points.subMap(from, true, to, true);
            JsonArray plot = new JsonArray();
            for (Backend.Point point : points.values()) plot.add(entry(point.lat(), point.lng()));
            if (!points.isEmpty()) {
                relation.addProperty("f", points.firstKey());
                relation.addProperty("t", points.lastKey());
            }
            relation.add("p", plot);
            relation.add("g", geotags(other, from, to));
            relations.add(relation);
            if (other.lastMapView > now - WATCHING_SECONDS) watching.add(other.name);
        }
        json.add("r", relations);
        json.add("w", watching);

        JsonArray requests = new JsonArray();
        for (Account other : self.requestsFrom) {
            JsonObject request = new JsonObject();
            request.addProperty("u", other.name);
            request.addProperty("y", "_def_");
            position(request, other, to);
            requests.add(request);
        }
        json.add("q", requests);
        return Backend.Reply.json(json);
    }

    /** The account's last point at or before time: "a" lat, "o" lng, "c" accuracy, "z" time. */
    private static void position(JsonObject into, Account account, int time) {
        Map.Entry<Integer, Backend.Point> last = account.points.floorEntry(time);
        if (last == null) return;
        into.addProperty("a", last.getValue().lat());
        into.addProperty("o", last.getValue().lng());
        into.addProperty("c", last.getValue().accuracy());
        into.addProperty("z", last.getKey());
    }

    private static JsonArray geotags(Account account, int from, int to) {
        JsonArray list = new JsonArray();
        for (Backend.GeoTag tag : account.geotags.values()) {
            if (tag.time() < from || tag.time() > to) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("a", tag.lat());
            entry.addProperty("o", tag.lng());
            entry.addProperty("t", tag.time());
            entry.addProperty("c", tag.accuracy());
            entry.addProperty("v", tag.text());
            if (tag.image() != null) entry.addProperty("y", tag.image());
            list.add(entry);
        }
        return list;
    }

    private static JsonArray entry(Number... values) {
        JsonArray array = new JsonArray();
        for (Number value : values) array.add(value);
        return array;
    }
}
