/*
 * Stand-in for the outside hosts (tile servers and the app's web service): a small HTTP server on
 * this machine, started by the tests and by the start command. The app reaches it through the
 * setting pref_service_base_url (app.util.HostRedirect): a request for https://host/path arrives
 * here as /https/host/path. A tile request is answered with a tile drawn for its z/x/y. The app's
 * web service is reached at /<mode>/<id>: id 5 (?ld=<layer>) describes a layer's tiles as an osm
 * scheme at a tile host of this server. The geocoders Photon (/api/, /reverse) and Nominatim (/search,
 * /reverse) answer from the small place list PLACES below: a search gives the places whose name
 * starts with the query, a reverse lookup the place nearest to the point. The routing mediator, whose
 * address the app keeps hidden (it arrives as /hidden/<hidden address><lon,lat;lon,lat...>&profile=...),
 * answers with a route through the given points: straight legs walked in steps of about 50 m, its
 * length, the time at the profile's speed, and a turn instruction at each point.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StandInServer {

    private static StandInServer running;

    /** The paths asked for so far (path and query). */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per process and gives it. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            System.setProperty("java.awt.headless", "true");
            running = new StandInServer();
        }
        return running;
    }

    /** The address to put in the setting pref_service_base_url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        requests.add(uri);
        Matcher layer = LAYER_INFO.matcher(uri);
        Matcher geocoder = GEOCODER.matcher(uri);
        int[] zxy = tileOf(uri);
        Matcher mediator = MEDIATOR.matcher(uri);
        if (mediator.find()) {
            reply(ex, 200, "application/json", route(mediator.group(1), mediator.group(2)).getBytes("UTF-8"));
        } else if (geocoder.find()) {
            reply(ex, 200, "application/json", geocode(geocoder.group(1), geocoder.group(2), query(uri)).getBytes("UTF-8"));
        } else if (layer.find()) {
            String ld = layer.group(1);
            String json = "{\"result\":[{\"tsUrl\":\"https://tiles.vendor.example/" + ld + "/\",\"suffix\":\".png\","
                + "\"params\":{\"type\":\"ts\",\"subtype\":\"osm\"}}],\"ld\":[\"" + ld + "\"]}";
            reply(ex, 200, "application/json", json.getBytes("UTF-8"));
        } else if (zxy == null) {
            reply(ex, 404, "text/plain", ("no stand-in for " + uri).getBytes("UTF-8"));
        } else {
            reply(ex, 200, "image/png", drawTile(zxy[0], zxy[1], zxy[2]));
        }
    }

    private static final Pattern GEOCODER =
        Pattern.compile("^/https?/(photon\\.komoot\\.io|nominatim\\.openstreetmap\\.org)/(api|search|reverse)/?\\?");

    /** The places the geocoders know: name, latitude, longitude, class, type, state, town. */
    static final Object[][] PLACES = {
        {"Uluru", -25.3444, 131.0369, "natural", "peak", "Northern Territory", "Yulara"},
        {"Mount Kosciuszko", -36.4559, 148.2634, "natural", "peak", "New South Wales", "Thredbo"},
        {"Bondi Beach", -33.8908, 151.2743, "natural", "beach", "New South Wales", "Sydney"},
        {"Cradle Mountain", -41.6849, 145.9510, "natural", "peak", "Tasmania", "Cradle Mountain"},
        {"Wilpena Pound", -31.5317, 138.6047, "natural", "valley", "South Australia", "Hawker"},
        {"Katherine Gorge", -14.3167, 132.4167, "natural", "gorge", "Northern Territory", "Katherine"},
        {"Fraser Island", -25.2398, 153.1281, "place", "island", "Queensland", "Hervey Bay"},
        {"Rottnest Island", -32.0060, 115.5120, "place", "island", "Western Australia", "Perth"},
    };

    /** The query parameters of a request. */
    private static java.util.Map<String, String> query(String uri) throws IOException {
        java.util.Map<String, String> params = new java.util.HashMap<>();
        for (String pair : uri.substring(uri.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** A Photon (GeoJSON) or Nominatim (JSON) answer: the places named so, or the place nearest to lat/lon. */
    static String geocode(String host, String op, java.util.Map<String, String> params) {
        List<Object[]> found = new java.util.ArrayList<>();
        if (op.equals("reverse")) {
            double lat = Double.parseDouble(params.get("lat")), lon = Double.parseDouble(params.get("lon"));
            Object[] nearest = null;
            for (Object[] p : PLACES) {
                if (nearest == null || Math.hypot((double) p[1] - lat, (double) p[2] - lon)
                        < Math.hypot((double) nearest[1] - lat, (double) nearest[2] - lon)) nearest = p;
            }
            found.add(nearest);
        } else {
            String q = params.getOrDefault("q", "").trim().toLowerCase(java.util.Locale.ROOT);
            for (Object[] p : PLACES) {
                if (!q.isEmpty() && ((String) p[0]).toLowerCase(java.util.Locale.ROOT).startsWith(q)) found.add(p);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Object[] p : found) {
            if (sb.length() > 0) sb.append(',');
            if (host.startsWith("photon")) {
                sb.append(String.format(java.util.Locale.ROOT, "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\","
                    + "\"coordinates\":[%s,%s]},\"properties\":{\"name\":\"%s\",\"city\":\"%s\",\"state\":\"%s\",\"country\":\"Australia\"}}",
                    p[2], p[1], p[0], p[6], p[5]));
            } else {
                sb.append(String.format(java.util.Locale.ROOT, "{\"lat\":\"%s\",\"lon\":\"%s\",\"class\":\"%s\",\"type\":\"%s\","
                    + "\"display_name\":\"%s, %s, %s, Australia\",\"address\":{\"city\":\"%s\",\"state\":\"%s\",\"country\":\"Australia\"}}",
                    p[1], p[2], p[3], p[4], p[0], p[6], p[5], p[6], p[5]));
            }
        }
        if (host.startsWith("photon")) return "{\"type\":\"FeatureCollection\",\"features\":[" + sb + "]}";
        return op.equals("reverse") ? sb.toString() : "[" + sb + "]";
    }

    private static final Pattern MEDIATOR =
        Pattern.compile("^/hidden/.*?(-?[\\d.]+,-?[\\d.]+(?:;-?[\\d.]+,-?[\\d.]+)+)&profile=(\\w+)");

    /** The mediator's answer: one route through the points (lon,lat;lon,lat...) for the profile. */
    static String route(String points, String profile) {
        String[] pts = points.split(";");
        double[][] p = new double[pts.length][];
        for (int i = 0; i < pts.length; i++) {
            String[] ll = pts[i].split(",");
            p[i] = new double[] {Double.parseDouble(ll[1]), Double.parseDouble(ll[0])};
        }
        double speed = profile.startsWith("Foot") ? 1.4 : profile.startsWith("Cycling") ? 4.2 : 13.9; // m/s
        List<double[]> path = new java.util.ArrayList<>();
        StringBuilder instr = new StringBuilder();
        double total = 0;
        path.add(p[0]);
        for (int i = 1; i < p.length; i++) {
            double d = distance(p[i - 1], p[i]);
            int steps = Math.max(1, Math.min(200, (int) (d / 50)));
            int from = path.size() - 1;
            for (int s = 1; s <= steps; s++) {
                path.add(new double[] {p[i - 1][0] + (p[i][0] - p[i - 1][0]) * s / steps, p[i - 1][1] + (p[i][1] - p[i - 1][1]) * s / steps});
            }
            int sign = 16;
            String text = "Depart";
            if (i > 1) {
                double turn = (bearing(p[i - 1], p[i]) - bearing(p[i - 2], p[i - 1]) + 540) % 360 - 180;
                sign = Math.abs(turn) < 20 ? 1 : turn < 0 ? 3 : 7;
                text = sign == 1 ? "Continue" : sign == 3 ? "Turn left" : "Turn right";
            }
            instr.append(String.format(java.util.Locale.ROOT, "{\"interval\":[%d,%d],\"type\":%d,\"duration\":%d,\"text\":\"%s\",\"distance\":%.1f},",
                from, path.size() - 1, sign, (long) (d / speed * 1000), text, d));
            total += d;
        }
        instr.append(String.format("{\"interval\":[%d,%d],\"type\":15,\"duration\":0,\"text\":\"Arrive\",\"distance\":0}", path.size() - 1, path.size() - 1));
        StringBuilder poly = new StringBuilder();
        long lat = 0, lon = 0;
        for (double[] q : path) {
            long la = Math.round(q[0] * 1e5), lo = Math.round(q[1] * 1e5);
            polyValue(la - lat, poly);
            polyValue(lo - lon, poly);
            polyValue(0, poly); // elevation: unknown here
            lat = la;
            lon = lo;
        }
        return String.format(java.util.Locale.ROOT, "{\"success\":true,\"routes\":[{\"provider\":\"standin\",\"instructionsReference\":\"%s\","
            + "\"distance\":%.1f,\"time\":%d,\"pathEncoded\":\"%s\",\"instructions\":[%s],\"ascent\":0,\"descent\":0}]}",
            profile, total, (long) (total / speed * 1000), poly.toString().replace("\\", "\\\\"), instr);
    }

    /** Appends one value of an encoded polyline. */
    private static void polyValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** Great-circle distance in metres between two lat/lon points. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double bearing(double[] a, double[] b) {
        double y = Math.sin(Math.toRadians(b[1] - a[1])) * Math.cos(Math.toRadians(b[0]));
        double x = Math.cos(Math.toRadians(a[0])) * Math.sin(Math.toRadians(b[0]))
            - Math.sin(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.cos(Math.toRadians(b[1] - a[1]));
        return Math.toDegrees(Math.atan2(y, x));
    }

    private static final Pattern LAYER_INFO = Pattern.compile("^/\\d+/5\\?(?:.*&)?ld=([\\w.-]+)");
    private static final Pattern WMTS = Pattern.compile("(?i)TileMatrix=(\\d+).*?TileRow=(\\d+).*?TileCol=(\\d+)");
    private static final Pattern ARCGIS = Pattern.compile("/tile/(\\d+)/(\\d+)/(\\d+)");
    private static final Pattern XYZ = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?(\\?.*)?$");

    /** The z, x, y of a tile request (ArcGIS z/y/x, WMTS parameters or z/x/y paths), or null. */
    public static int[] tileOf(String uri) {
        Matcher m = ARCGIS.matcher(uri);
        if (m.find()) return new int[]{num(m, 1), num(m, 3), num(m, 2)};
        m = WMTS.matcher(uri);
        if (m.find()) return new int[]{num(m, 1), num(m, 3), num(m, 2)};
        m = XYZ.matcher(uri);
        if (m.find()) return new int[]{num(m, 1), num(m, 2), num(m, 3)};
        return null;
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    /** A 256 px tile: a colour from its position, a border and its z/x/y written in it. */
    static byte[] drawTile(int z, int x, int y) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(((x * 7 + y * 13 + z * 3) % 36) / 36f, 0.25f, 0.95f)));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(z + "/" + x + "/" + y, 16, 132);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
