/*
 * Stand-ins, on this machine, for the servers the app talks to (plain JDK HTTP servers):
 * - routing: a Valhalla routing server, GET /route?json=<request>. Not a routing engine: each leg runs in straight
 *   lines through its locations, with lengths from great-circle distances and times from a fixed speed per costing;
 * - geocoding: a Nominatim server, GET /search and /reverse, over the place list places.csv next to this file;
 * - files: the map download mirrors, the roadbook cloud and the GPX folder, GET /<path> from a folder.
 * Manual run from the project folder:
 *   java -cp target/classes standin.StandInServers <routingPort> <geocodingPort> <filesPort> <folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs three loopback HTTP servers on daemon threads, and start() turns any RuntimeException from
 * a handler into a 400 reply with the exception text. route() splits the locations into legs and
 * interpolates ten shape points per segment, encoded as a precision-6 polyline. geocode() answers
 * from the place rows read once at start-up, and file() serves only regular files inside one
 * folder.
 */
public class StandInServers {
    public static final Path PLACES = Paths.get("stubs/java/standin/places.csv");
    private static final Map<String, Double> SPEED_KMH = Map.of("auto", 60.0, "motorcycle", 55.0);
    private static final double DEFAULT_SPEED_KMH = 40.0;
    private static final int STEPS_PER_SEGMENT = 10;     // shape points per straight segment
    private static final String[] COMPASS = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};

    public static void main(String[] args) throws IOException {
        System.out.println("routing:   " + url(startRouting(Integer.parseInt(args[0]))) + "route?json=");
        System.out.println("geocoding: " + url(startGeocoding(Integer.parseInt(args[1]))));
        System.out.println("files:     " + url(startFiles(Integer.parseInt(args[2]), Paths.get(args[3]))));
    }

    /**
     * Port 0 takes a free port; url() gives the base URL of the started server.
     */
    public static HttpServer startRouting(int port) throws IOException {
        return start(port, StandInServers::route);
    }

    public static HttpServer startGeocoding(int port) throws IOException {
        List<String[]> places = new ArrayList<>();
        List<String> lines = Files.readAllLines(PLACES);
        for (String line : lines.subList(1, lines.size()))      // the first line names the columns
            places.add(line.split(",", -1));
        return start(port, exchange -> geocode(exchange, places));
    }

    public static HttpServer startFiles(int port, Path folder) throws IOException {
        return start(port, exchange -> file(exchange, folder));
    }

    public static String url(HttpServer server) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    private static HttpServer start(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, e.toString());
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    // ---- routing

    private static void route(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/route")) {
            send(exchange, 404, "Not found");
            return;
        }
        String request = query(exchange).getOrDefault("json", "");
        Matcher locations = Pattern.compile("\"locations\"\\s*:\\s*\\[(.*?)]").matcher(request);
        List<double[]> points = new ArrayList<>();
        List<Boolean> legEnds = new ArrayList<>();
        Matcher location = Pattern.compile("\\{([^{}]*)}").matcher(locations.find() ? locations.group(1) : "");
        while (location.find()) {
            points.add(new double[]{Double.parseDouble(field(location.group(1), "lat")), Double.parseDouble(field(location.group(1), "lon"))});
            String type = field(location.group(1), "type");
            // As in Valhalla, "through" and "via" locations lie inside a leg; the others end one.
            legEnds.add(!"through".equals(type) && !"via".equals(type));
        }
        if (points.size() < 2) {
            send(exchange, 400, "{\"error_code\":120,\"error\":\"Insufficient number of locations provided\",\"status_code\":400}");
            return;
        }
        double speed = SPEED_KMH.getOrDefault(field(request, "costing"), DEFAULT_SPEED_KMH);
        StringBuilder legs = new StringBuilder();
        double length = 0;
        int first = 0;
        for (int i = 1; i < points.size(); i++) {
            if (!legEnds.get(i) && i < points.size() - 1) continue;
            List<double[]> shape = new ArrayList<>();
            double legLength = 0;
            for (int p = first; p < i; p++) {
                legLength += distanceKm(points.get(p), points.get(p + 1));
                for (int s = 0; s < STEPS_PER_SEGMENT; s++) {
                    double f = (double) s / STEPS_PER_SEGMENT;
                    shape.add(new double[]{points.get(p)[0] + f * (points.get(p + 1)[0] - points.get(p)[0]), points.get(p)[1] + f * (points.get(p + 1)[1] - points.get(p)[1])});
                }
            }
            shape.add(points.get(i));
            int last = shape.size() - 1;
            // Each leg gets only a start and an arrival maneuver, unlike Valhalla, which lists a
            // maneuver per turn. Cost is set equal to time, where Valhalla weights cost by its
            // costing model.
            String start = "Drive " + COMPASS[(int) Math.round(bearing(points.get(first), points.get(first + 1)) / 45) % 8] + ".";
            legs.append(legs.length() == 0 ? "" : ",").append("{\"shape\":\"").append(encode(shape).replace("\\", "\\\\"))
                    .append("\",\"summary\":").append(summary(legLength, speed)).append(",\"maneuvers\":[")
                    .append(maneuver(1, start, 0, last, legLength, speed)).append(",")
                    .append(maneuver(4, "You have arrived at your destination.", last, last, 0, speed)).append("]}");
            length += legLength;
            first = i;
        }
        send(exchange, 200, "{\"trip\":{\"status\":0,\"units\":\"kilometers\",\"summary\":" + summary(length, speed) + ",\"legs\":[" + legs + "]}}");
    }

    private static String summary(double lengthKm, double speed) {
        double time = lengthKm / speed * 3600;
        return String.format(Locale.ROOT, "{\"length\":%.3f,\"time\":%.1f,\"cost\":%.1f}", lengthKm, time, time);
    }

    private static String maneuver(int type, String instruction, int begin, int end, double lengthKm, double speed) {
        double time = lengthKm / speed * 3600;
        return String.format(Locale.ROOT, "{\"type\":%d,\"instruction\":\"%s\",\"begin_shape_index\":%d,\"end_shape_index\":%d,\"length\":%.3f,\"time\":%.1f,\"cost\":%.1f}",
                type, instruction, begin, end, lengthKm, time, time);
    }

    /**
     * Value of a string or number field in flat JSON text, or null.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * Encoded polyline of precision 6.
     */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e6), lon = Math.round(point[1] * 1e6);
            for (long value : new long[]{lat - lastLat, lon - lastLon}) {
                value = value < 0 ? ~(value << 1) : value << 1;
                for (; value >= 0x20; value >>= 5)
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    private static double distanceKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]), dLon = Math.toRadians(b[1] - a[1]);
        double degrees = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        return (degrees + 360) % 360;
    }

    // ---- geocoding: places.csv columns name,type,lat,lon,road,postcode,town,country

    private static void geocode(HttpExchange exchange, List<String[]> places) throws IOException {
        Map<String, String> query = query(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/reverse")) {
            double[] point = {Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))};
            String[] nearest = null;
            for (String[] place : places)
                if (nearest == null || distanceKm(point, position(place)) < distanceKm(point, position(nearest))) nearest = place;
            send(exchange, 200, nearest != null ? place(nearest) : "{\"error\":\"Unable to geocode\"}");
        } else if (path.equals("/search")) {
            String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[\\s,]+");
            int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
            String[] box = "1".equals(query.get("bounded")) ? query.get("viewbox").split(",") : null;
            StringBuilder found = new StringBuilder();
            int count = 0;
            for (String[] place : places) {
                // A place matches when every query word is a substring of its joined columns, a
                // far plainer test than Nominatim's search. Once limit places are found, match
                // starts false, so the rest are skipped.
                String text = String.join(" ", place).toLowerCase(Locale.ROOT);
                boolean match = count < limit;
                for (String word : words) match &= text.contains(word);
                if (match && box != null) {
                    double lat = position(place)[0], lon = position(place)[1];
                    double x1 = Double.parseDouble(box[0]), y1 = Double.parseDouble(box[1]), x2 = Double.parseDouble(box[2]), y2 = Double.parseDouble(box[3]);
                    match = lon >= Math.min(x1, x2) && lon <= Math.max(x1, x2) && lat >= Math.min(y1, y2) && lat <= Math.max(y1, y2);
                }
                if (match) found.append(count++ == 0 ? "" : ",").append(place(place));
            }
            send(exchange, 200, "[" + found + "]");
        } else send(exchange, 404, "Not found");
    }

    private static double[] position(String[] place) {
        return new double[]{Double.parseDouble(place[2]), Double.parseDouble(place[3])};
    }

    private static String place(String[] p) {
        String displayName = String.join(", ", p[0], p[4], p[6], p[5], p[7]);
        return String.format("{\"lat\":\"%s\",\"lon\":\"%s\",\"type\":\"%s\",\"display_name\":\"%s\",\"address\":{\"road\":\"%s\",\"postcode\":\"%s\",\"town\":\"%s\",\"country\":\"%s\"}}",
                p[2], p[3], p[1], displayName, p[4], p[5], p[6], p[7]);
    }

    // ---- files

    private static void file(HttpExchange exchange, Path folder) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found: " + exchange.getRequestURI().getPath());
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    // ---- HTTP helpers

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
