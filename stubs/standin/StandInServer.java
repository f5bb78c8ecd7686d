/*
 * Stand-in for the outside hosts (tile servers and the app's web service): a small HTTP server on
 * this machine, started by the tests and by the start command. The app reaches it through the
 * setting pref_service_base_url (app.util.HostRedirect): a request for https://host/path arrives
 * here as /https/host/path. A tile request is answered with a tile drawn for its z/x/y. The app's
 * web service is reached at /<mode>/<id>: id 5 (?ld=<layer>) describes a layer's tiles as an osm
 * scheme at a tile host of this server. The geocoders Photon (/api/, /reverse) and Nominatim (/search,
 * /reverse) answer from the small place list PLACES below: a search gives the places whose name
 * starts with the query, a reverse lookup the place nearest to the point. The shape conversion service
 * (POST /hidden/..., see convertShapes) turns an uploaded GeoJSON file into the zip of shapes the app reads.
 * The web service's point lookup, id 0 (?lat=&lon=), answers the height of the listed place nearest to the point.
 * Its layer suggestions (id 10) and WMS server index (id 11) list tile and WMS services of this server.
 * A WMS (any path with SERVICE=WMS): GetCapabilities describes one service with two layers whose GetMap
 * address is the one asked; GetMap draws an image of the asked size for the asked BBOX (see wms()).
 * A Mapsforge map file (any path ending in .map, e.g. a map chosen in the Mapsforge download page) is
 * answered with a map of the app's area made by mapsforgeMap().
 * The routing mediator, whose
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
        // as a web server does, requests are answered side by side (a slow one holds up no other)
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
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
        Matcher point = POINT_INFO.matcher(uri);
        int[] zxy = tileOf(uri);
        Matcher mediator = MEDIATOR.matcher(uri);
        Matcher suggestions = SUGGESTIONS.matcher(uri);
        if (uri.startsWith("/hidden/") && "POST".equals(ex.getRequestMethod())) {
            convertShapes(ex);
        } else if (uri.toUpperCase(java.util.Locale.ROOT).contains("SERVICE=WMS")) {
            wms(ex, uri);
        } else if (mediator.find()) {
            reply(ex, 200, "application/json", route(mediator.group(1), mediator.group(2)).getBytes("UTF-8"));
        } else if (geocoder.find()) {
            reply(ex, 200, "application/json", geocode(geocoder.group(1), geocoder.group(2), query(uri)).getBytes("UTF-8"));
        } else if (point.find()) {
            Object[] p = nearest(Double.parseDouble(point.group(1)), Double.parseDouble(point.group(2)));
            reply(ex, 200, "application/json", ("{\"result\":[{\"height\":" + p[7] + "}]}").getBytes("UTF-8"));
        } else if (layer.find()) {
            String ld = layer.group(1);
            String json = "{\"result\":[{\"tsUrl\":\"https://tiles.vendor.example/" + ld + "/\",\"suffix\":\".png\","
                + "\"params\":{\"type\":\"ts\",\"subtype\":\"osm\"}}],\"ld\":[\"" + ld + "\"]}";
            reply(ex, 200, "application/json", json.getBytes("UTF-8"));
        } else if (suggestions.find()) {
            reply(ex, 200, "application/json", ("10".equals(suggestions.group(1)) ? LAYER_SUGGESTIONS : WMS_INDEX).getBytes("UTF-8"));
        } else if (ex.getRequestURI().getPath().endsWith(".map")) {
            reply(ex, 200, "application/octet-stream", mapsforgeMap(-45, 110, -10, 155));
        } else if (zxy == null) {
            reply(ex, 404, "text/plain", ("no stand-in for " + uri).getBytes("UTF-8"));
        } else {
            reply(ex, 200, "image/png", drawTile(zxy[0], zxy[1], zxy[2]));
        }
    }

    private static final Pattern GEOCODER =
        Pattern.compile("^/https?/(photon\\.komoot\\.io|nominatim\\.openstreetmap\\.org)/(api|search|reverse)/?\\?");

    /** The places the geocoders know: name, latitude, longitude, class, type, state, town, height (m). */
    static final Object[][] PLACES = {
        {"Uluru", -25.3444, 131.0369, "natural", "peak", "Northern Territory", "Yulara", 863},
        {"Mount Kosciuszko", -36.4559, 148.2634, "natural", "peak", "New South Wales", "Thredbo", 2228},
        {"Bondi Beach", -33.8908, 151.2743, "natural", "beach", "New South Wales", "Sydney", 3},
        {"Cradle Mountain", -41.6849, 145.9510, "natural", "peak", "Tasmania", "Cradle Mountain", 1545},
        {"Wilpena Pound", -31.5317, 138.6047, "natural", "valley", "South Australia", "Hawker", 540},
        {"Katherine Gorge", -14.3167, 132.4167, "natural", "gorge", "Northern Territory", "Katherine", 110},
        {"Fraser Island", -25.2398, 153.1281, "place", "island", "Queensland", "Hervey Bay", 50},
        {"Rottnest Island", -32.0060, 115.5120, "place", "island", "Western Australia", "Perth", 20},
    };

    /** The listed place nearest to the point. */
    static Object[] nearest(double lat, double lon) {
        Object[] nearest = null;
        for (Object[] p : PLACES) {
            if (nearest == null || Math.hypot((double) p[1] - lat, (double) p[2] - lon)
                    < Math.hypot((double) nearest[1] - lat, (double) nearest[2] - lon)) nearest = p;
        }
        return nearest;
    }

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
            found.add(nearest(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon"))));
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

    /**
     * The shape conversion service (its address hidden in the app, reached as /hidden/...): takes the file of
     * a multipart upload (part "file") and answers with a zip of shapes: the uploaded GeoJSON as one
     * FeatureCollection named after the file (a Feature or bare geometry is wrapped into one) and meta.json
     * naming the folder. Anything but GeoJSON is refused with 415.
     */
    private static void convertShapes(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        String text = new String(body, java.nio.charset.StandardCharsets.UTF_8);
        Matcher part = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"[^\\n]*\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n([\\s\\S]*?)\\r?\\n--"
            + (b.find() ? Pattern.quote(b.group(1)) : "")).matcher(text);
        if (!part.find()) {
            reply(ex, 400, "text/plain", "no file".getBytes("UTF-8"));
            return;
        }
        String name = part.group(1).replaceAll("\\.[^.]*$", "");
        String json = part.group(2).trim();
        Matcher type = Pattern.compile("\"type\"\\s*:\\s*\"(\\w+)\"").matcher(json);
        if (!json.startsWith("{") || !type.find()) {
            reply(ex, 415, "text/plain", "not GeoJSON".getBytes("UTF-8"));
            return;
        }
        if (type.group(1).equals("Feature")) {
            json = "{\"type\":\"FeatureCollection\",\"features\":[" + json + "]}";
        } else if (!type.group(1).equals("FeatureCollection")) {
            json = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + json + "}]}";
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("meta.json"));
            out.write(("{\"folderName\":\"" + name.replace("\"", "") + "\"}").getBytes("UTF-8"));
            out.putNextEntry(new java.util.zip.ZipEntry(name + ".geojson"));
            out.write(json.getBytes("UTF-8"));
        }
        reply(ex, 200, "application/zip", zip.toByteArray());
    }

    private static final Pattern POINT_INFO = Pattern.compile("^/\\d+/0\\?lat=(-?[\\d.]+)&lon=(-?[\\d.]+)");
    /**
     * A WMS 1.3.0: GetCapabilities names the service, its GetMap address (the address asked, as the app's
     * host setting sent it: /https/host/path stands for https://host/path) and two layers; GetMap answers a
     * PNG of WIDTH x HEIGHT filled with a colour made from the BBOX, with the BBOX written in it.
     */
    private static void wms(HttpExchange ex, String uri) throws IOException {
        java.util.Map<String, String> q = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, String> e : query(uri).entrySet()) q.put(e.getKey().toUpperCase(java.util.Locale.ROOT), e.getValue());
        String request = q.getOrDefault("REQUEST", "");
        if (request.equalsIgnoreCase("GetCapabilities")) {
            String path = uri.substring(0, uri.indexOf('?'));
            Matcher m = Pattern.compile("^/(https?)/(.+)$").matcher(path);
            String getMap = (m.find() ? m.group(1) + "://" + m.group(2) : "http://127.0.0.1:" + ex.getLocalAddress().getPort() + path) + "?";
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
                + "<Service><Name>WMS</Name><Title>Stand-in WMS</Title></Service><Capability><Request>"
                + "<GetCapabilities><Format>text/xml</Format></GetCapabilities>"
                + "<GetMap><Format>image/png</Format><DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\""
                + getMap.replace("&", "&amp;") + "\"/></Get></HTTP></DCPType></GetMap></Request>"
                + "<Layer><Title>Stand-in layers</Title><CRS>EPSG:4326</CRS><CRS>EPSG:3857</CRS>"
                + "<Layer queryable=\"1\"><Name>relief</Name><Title>Relief</Title></Layer>"
                + "<Layer queryable=\"1\"><Name>rivers</Name><Title>Rivers</Title></Layer>"
                + "</Layer></Capability></WMS_Capabilities>";
            reply(ex, 200, "text/xml", xml.getBytes("UTF-8"));
            return;
        }
        if (!request.equalsIgnoreCase("GetMap") || !q.containsKey("BBOX")) {
            reply(ex, 400, "text/plain", ("no stand-in for WMS request " + request).getBytes("UTF-8"));
            return;
        }
        String[] bbox = q.get("BBOX").split(",");
        int w = Integer.parseInt(q.getOrDefault("WIDTH", "256")), h = Integer.parseInt(q.getOrDefault("HEIGHT", "256"));
        double cx = (Double.parseDouble(bbox[0]) + Double.parseDouble(bbox[2])) / 2;
        double cy = (Double.parseDouble(bbox[1]) + Double.parseDouble(bbox[3])) / 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((float) (Math.abs(cx * 7 + cy * 13) % 360 / 360), 0.4f, 0.9f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.drawString(q.getOrDefault("LAYERS", ""), 8, h / 2 - 8);
        g.drawString(q.get("BBOX"), 8, h / 2 + 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        reply(ex, 200, "image/png", out.toByteArray());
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

    /** The web service's layer suggestions (id 10) and WMS server index (id 11): services this server answers itself. */
    private static final Pattern SUGGESTIONS = Pattern.compile("^/\\d+/(1[01])(\\?.*)?$");
    static final String LAYER_SUGGESTIONS = "{\"result\":["
        + "{\"name\":\"Relief\",\"baseUrl\":\"https://tiles.vendor.example/relief/{z}/{x}/{y}\",\"urlSuffix\":\".png\","
        + "\"localCacheName\":\"relief\",\"cachingAllowed\":true,\"minz\":2,\"maxz\":14,\"imgExt\":\".png\",\"urlScheme\":\"xyz\"},"
        + "{\"name\":\"Tracks and trails\",\"baseUrl\":\"https://tiles.vendor.example/trails/{z}/{x}/{y}\",\"urlSuffix\":\".png\","
        + "\"localCacheName\":\"trails\",\"cachingAllowed\":true,\"minz\":0,\"maxZoomLevel\":16,\"imgExt\":\".png\",\"urlScheme\":\"xyz\"}]}";
    static final String WMS_INDEX = "{\"wmsindex\":["
        + "{\"server\":{\"gcurl\":\"https://wms.vendor.example/relief?SERVICE=WMS&REQUEST=GetCapabilities\",\"region\":\"au\","
        + "\"area\":\"Australia\",\"title\":\"Relief and rivers\",\"abstract\":\"Relief shading and rivers of Australia\","
        + "\"crs\":\"EPSG:4326, EPSG:3857\",\"bbox\":\"-10;155;-45;110\",\"formats\":\"image/png\"}},"
        + "{\"server\":{\"gcurl\":\"https://wms.vendor.example/coast?SERVICE=WMS&REQUEST=GetCapabilities\",\"region\":\"nsw\","
        + "\"area\":\"New South Wales\",\"title\":\"Coast\",\"abstract\":\"Coastline of New South Wales\","
        + "\"crs\":\"EPSG:3857\",\"bbox\":\"-28;154;-38;141\",\"formats\":\"image/png, image/jpeg\"}}]}";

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

    /**
     * A Mapsforge map file (format 3) of the box south/west/north/east (degrees): one sub-file (base zoom 0,
     * zooms 0-20) whose one block holds one closed way tagged natural=sea over the whole box.
     */
    public static byte[] mapsforgeMap(double south, double west, double north, double east) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (int zoom = 0; zoom <= 20; zoom++) { vbeU(block, 0); vbeU(block, zoom == 0 ? 1 : 0); } // zoom table: the way at every zoom
        vbeU(block, 0); // first way offset: no POIs
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(0xFF); way.write(0xFF); // sub-tile bitmask
        way.write(0x51); vbeU(way, 0); way.write(0); // layer 0 (+5), one tag: natural=sea; no features
        vbeU(way, 1); vbeU(way, 5); // one polygon of five nodes, relative to the base tile 0/0/0
        double tileLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI))), tileLon = -180;
        double[][] nodes = {{north, west}, {north, east}, {south, east}, {south, west}, {north, west}};
        long lat = 0, lon = 0;
        for (int i = 0; i < nodes.length; i++) {
            long la = Math.round((nodes[i][0] - tileLat) * 1e6), lo = Math.round((nodes[i][1] - tileLon) * 1e6);
            vbeS(way, la - lat); vbeS(way, lo - lon);
            lat = la; lon = lo;
        }
        vbeU(block, way.size());
        block.write(way.toByteArray());

        ByteArrayOutputStream head = new ByteArrayOutputStream();
        java.io.DataOutputStream h = new java.io.DataOutputStream(head);
        h.writeInt(3); // file version
        h.writeLong(0); // file size, set below
        h.writeLong(1700000000000L);
        h.writeInt((int) (south * 1e6)); h.writeInt((int) (west * 1e6)); h.writeInt((int) (north * 1e6)); h.writeInt((int) (east * 1e6));
        h.writeShort(256);
        vbeU(head, 8); head.write("Mercator".getBytes("UTF-8"));
        h.writeByte(0); // no optional fields
        h.writeShort(0); // POI tags
        h.writeShort(1); vbeU(head, 11); head.write("natural=sea".getBytes("UTF-8"));
        h.writeByte(1); h.writeByte(0); h.writeByte(0); h.writeByte(20); // one sub-file: base zoom 0, zooms 0-20
        int start = 24 + head.size() + 16;
        long subFileSize = 5 + block.size();
        h.writeLong(start); h.writeLong(subFileSize);
        byte[] header = head.toByteArray();
        java.nio.ByteBuffer.wrap(header, 4, 8).putLong(start + subFileSize);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(file);
        out.write("mapsforge binary OSM".getBytes("UTF-8"));
        out.writeInt(header.length);
        out.write(header);
        out.writeByte(0); out.writeInt(5); // index: the one block at offset 5
        out.write(block.toByteArray());
        return file.toByteArray();
    }

    /** Mapsforge's variable-length unsigned number. */
    private static void vbeU(ByteArrayOutputStream out, long v) {
        while (v > 0x7f) { out.write((int) (v & 0x7f) | 0x80); v >>>= 7; }
        out.write((int) v);
    }

    /** Mapsforge's variable-length signed number. */
    private static void vbeS(ByteArrayOutputStream out, long v) {
        long abs = Math.abs(v);
        while (abs > 0x3f) { out.write((int) (abs & 0x7f) | 0x80); abs >>>= 7; }
        out.write((int) abs | (v < 0 ? 0x40 : 0));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
