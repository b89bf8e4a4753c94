// Replaces the map services that the app asks over HTTP (Google's geocode XML and directions JSON,
// Nominatim's reverse JSON): a small HTTP server on 127.0.0.1 that answers from the table of places
// it ships (geo-places.txt), by the nearest place or by name.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /maps/api/geocode/xml?latlng=lat,lng or ?address=text, /reverse?lat=&lon=&format=json and
 * /maps/api/directions/json?origin=lat,lng&destination=lat,lng. A point farther than MAX_METRES from
 * every place, or a text that names no road or place of the table, has no answer.
 */
public class GeoServer extends LoopbackHttpServer {
    static final String DATA = "geo-places.txt";
    static final double MAX_METRES = 5000;
    /** The cars' speed on a route, metres a second (30 km/h). */
    static final double ROUTE_SPEED = 30000 / 3600.0;

    /** One address of the table. */
    static class Place {
        String county, town, road, number, name;
        double lat, lon;

        String address() {
            return county + town + road + number + "號";
        }
    }

    final List<Place> places = new ArrayList<>();

    GeoServer(int port) throws IOException {
        load();
        listen(port);
    }

    public static GeoServer start(int port) throws IOException {
        return new GeoServer(port);
    }

    void load() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(DispatchServer.open(DATA),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                String[] f = line.split("\\|", -1);
                Place p = new Place();
                p.county = f[0];
                p.town = f[1];
                p.road = f[2];
                p.number = f[3];
                p.lat = Double.parseDouble(f[4]);
                p.lon = Double.parseDouble(f[5]);
                p.name = f[6];
                places.add(p);
            }
        }
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String body;
        String type = "application/json; charset=UTF-8";
        if (path.equals("/maps/api/geocode/xml")) {
            Place p = q.containsKey("latlng") ? nearest(point(q.get("latlng"))) : byName(q.getOrDefault("address", ""));
            body = geocodeXml(p);
            type = "text/xml; charset=UTF-8";
        } else if (path.equals("/reverse")) {
            body = nominatim(nearest(new double[] {number(q.get("lat")), number(q.get("lon"))}));
        } else if (path.equals("/maps/api/directions/json")) {
            body = directions(point(q.get("origin")), point(q.get("destination")));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        reply(exchange, type, ascii(body, type.startsWith("text/xml")));
    }

    // ---- look-ups ----

    /** The nearest place within MAX_METRES, or null. */
    Place nearest(double[] point) {
        Place best = null;
        double bestMetres = MAX_METRES;
        for (Place p : places) {
            double d = metres(point[0], point[1], p.lat, p.lon);
            if (d <= bestMetres) {
                best = p;
                bestMetres = d;
            }
        }
        return best;
    }

    /** The place that the text names best: its name, or its road (with its town, county and number weighing in), or null. */
    Place byName(String text) {
        String t = text.replace(" ", "").replace('台', '臺');
        Place best = null;
        int bestScore = 0;
        for (Place p : places) {
            int score = 0;
            if (!p.name.isEmpty() && t.contains(p.name.replace('台', '臺'))) score += 16;
            int road = t.indexOf(p.road);
            if (road != -1) {
                score += 8;
                if (t.startsWith(p.number + "號", road + p.road.length())) score += 4;
            }
            if (score == 0) continue;
            if (t.contains(p.town)) score += 2;
            if (t.contains(p.county)) score += 1;
            if (score > bestScore) {
                best = p;
                bestScore = score;
            }
        }
        return best;
    }

    // ---- answers ----

    static String geocodeXml(Place p) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n");
        if (p == null) {
            return sb.append(" <status>ZERO_RESULTS</status>\n</GeocodeResponse>\n").toString();
        }
        sb.append(" <status>OK</status>\n <result>\n  <type>street_address</type>\n");
        sb.append("  <formatted_address>台灣").append(p.address()).append("</formatted_address>\n");
        component(sb, p.number, p.number, "street_number");
        component(sb, p.road, p.road, "route");
        component(sb, p.town, p.town, "administrative_area_level_3");
        component(sb, p.county, p.county, "administrative_area_level_1");
        component(sb, "台灣", "TW", "country");
        sb.append("  <geometry>\n   <location>\n    <lat>").append(p.lat).append("</lat>\n    <lng>").append(p.lon)
                .append("</lng>\n   </location>\n   <location_type>ROOFTOP</location_type>\n  </geometry>\n");
        return sb.append(" </result>\n</GeocodeResponse>\n").toString();
    }

    static void component(StringBuilder sb, String longName, String shortName, String type) {
        sb.append("  <address_component>\n   <long_name>").append(longName).append("</long_name>\n   <short_name>")
                .append(shortName).append("</short_name>\n   <type>").append(type).append("</type>\n");
        if (!type.equals("street_number") && !type.equals("route")) sb.append("   <type>political</type>\n");
        sb.append("  </address_component>\n");
    }

    static String nominatim(Place p) {
        if (p == null) {
            return "{\"error\":\"Unable to geocode\"}";
        }
        return "{\"lat\":\"" + p.lat + "\",\"lon\":\"" + p.lon + "\",\"display_name\":\"" + p.number + ", " + p.road
                + ", " + p.town + ", " + p.county + ", 臺灣\",\"address\":{\"house_number\":\"" + p.number
                + "\",\"road\":\"" + p.road + "\",\"suburb\":\"" + p.town + "\",\"city\":\"" + p.county
                + "\",\"country\":\"臺灣\",\"country_code\":\"tw\"}}";
    }

    /** A street-grid route: along the latitude first, then along the longitude. */
    static String directions(double[] from, double[] to) {
        if (from == null || to == null) {
            return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        double[][] path = {from, {to[0], from[1]}, to};
        long metres = Math.round(metres(from[0], from[1], to[0], from[1]) + metres(to[0], from[1], to[0], to[1]));
        long seconds = Math.round(metres / ROUTE_SPEED);
        String distance = "{\"text\":\"" + String.format(Locale.ROOT, "%.1f", metres / 1000.0) + " 公里\",\"value\":" + metres + "}";
        String duration = "{\"text\":\"" + Math.max(1, seconds / 60) + " 分鐘\",\"value\":" + seconds + "}";
        String step = "{\"polyline\":{\"points\":\"" + encode(path).replace("\\", "\\\\") + "\"},\"distance\":" + distance
                + ",\"duration\":" + duration + "}";
        return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"distance\":" + distance + ",\"duration\":" + duration
                + ",\"steps\":[" + step + "]}]}]}";
    }

    /** Google's encoded polyline of the points (lat, lng). */
    static String encode(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - lastLat);
            encodeValue(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    static void encodeValue(StringBuilder sb, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---- helpers ----

    /** The text with every character past ASCII escaped (&#N; in XML, \\uXXXX in JSON), so no charset can garble it. */
    static String ascii(String text, boolean xml) {
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch < 128) {
                sb.append(ch);
            } else if (xml) {
                sb.append("&#").append((int) ch).append(';');
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static double[] point(String latLng) {
        if (latLng == null) return null;
        String[] f = latLng.split(",");
        return f.length == 2 ? new double[] {number(f[0]), number(f[1])} : null;
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                map.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
