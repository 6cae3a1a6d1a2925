/*
 * Stand-in for the site servers (not the real service). It reads a tab-separated sites file
 * (site id, name, main colour, colour mode, latitude, longitude) and answers on 127.0.0.1:
 *   GET /{siteId}            302 to /{siteId}/ (the site path, followed by the app), 404 for an unknown site
 *   GET /{siteId}/           the site's page
 *   GET /design/{siteId}     {"color":"<hex>","colorMode":<n>}, 404 for an unknown site
 *   GET /search/{query}/?[lat=&lng=&]skip=&take=
 *                            the sites whose name holds the query (any case), in file order, as
 *                            [{"siteId","locationName"[,"distance" in metres]}], the page skip..skip+take
 *   GET /nearby?lat=&longi=&radius=&skip=&take=
 *                            {"locations":[...]}: the sites within radius metres, nearest first, paged the same
 *   GET /l/{siteId}?size=n   the site's icon: an n x n PNG in its main colour
 *   GET /tapps/{siteId}      the site's tapps from site-tapps.tsv beside the sites file (site id, tapp id, name), as
 *                            [{"tappId","url"}], 404 for an unknown site; GET /tapps/{siteId}/{tappId}: the tapp's page
 * The app uses it with -Dslitte.siteUrl=http://127.0.0.1:<port>/ -Dslitte.siteSearchUrl=http://127.0.0.1:<port>/search/
 * -Dslitte.siteNearbyUrl=http://127.0.0.1:<port>/nearby? -Dslitte.siteIconUrl=http://127.0.0.1:<port>/l/
 * -Dslitte.siteTappsUrl=http://127.0.0.1:<port>/tapps/
 *
 * Start: java stubs/servers/SiteServer.java <port> stubs/servers/sites.tsv
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class SiteServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("SiteServer on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, Path sitesFile) throws IOException {
        Map<String, String[]> sites = new LinkedHashMap<>();
        for (String line : Files.readAllLines(sitesFile)) {
            String[] site = line.split("\t");
            if (site.length >= 4 && !line.startsWith("#")) sites.put(site[0], site);
        }
        List<String[]> tapps = new ArrayList<>();
        for (String line : Files.readAllLines(sitesFile.resolveSibling("site-tapps.tsv"))) {
            if (!line.startsWith("#")) tapps.add(line.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean design = path.startsWith("/design/");
            String[] site = sites.get(path.substring(design ? 8 : 1).replace("/", ""));
            if (site == null) {
                answer(exchange, 404, "text/plain", "unknown site");
            } else if (design) {
                answer(exchange, 200, "application/json", "{\"color\":\"" + site[2] + "\",\"colorMode\":" + site[3] + "}");
            } else if (!path.endsWith("/")) {
                exchange.getResponseHeaders().add("Location", "/" + site[0] + "/");
                answer(exchange, 302, "text/plain", "");
            } else {
                answer(exchange, 200, "text/html", "<html><head><title>" + site[1] + "</title></head><body>" + site[1] + "</body></html>");
            }
        });
        server.createContext("/search/", exchange -> {
            String query = exchange.getRequestURI().getPath().substring(8).replace("/", "").toLowerCase(Locale.ROOT);
            Map<String, String> params = params(exchange);
            List<String[]> found = new ArrayList<>();
            for (String[] site : sites.values()) {
                if (site[1].toLowerCase(Locale.ROOT).contains(query)) found.add(site);
            }
            answer(exchange, 200, "application/json", page(found, params, params.containsKey("lat") ? "lng" : null));
        });
        server.createContext("/nearby", exchange -> {
            Map<String, String> params = params(exchange);
            double radius = Double.parseDouble(params.get("radius"));
            List<String[]> near = new ArrayList<>();
            for (String[] site : sites.values()) {
                if (site.length >= 6 && distance(site, params, "longi") <= radius) near.add(site);
            }
            near.sort(Comparator.comparingDouble(site -> distance(site, params, "longi")));
            answer(exchange, 200, "application/json", "{\"locations\":" + page(near, params, "longi") + "}");
        });
        server.createContext("/l/", exchange -> {
            String[] site = sites.get(exchange.getRequestURI().getPath().substring(3));
            if (site == null) {
                answer(exchange, 404, "text/plain", "unknown site");
                return;
            }
            int size = Integer.parseInt(params(exchange).getOrDefault("size", "60"));
            BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < size * size; i++) icon.setRGB(i % size, i / size, Integer.parseInt(site[2], 16));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", png);
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.createContext("/tapps/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().substring(7).split("/");
            if (!sites.containsKey(path[0])) {
                answer(exchange, 404, "text/plain", "unknown site");
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/tapps/" + path[0] + "/";
            StringBuilder json = new StringBuilder("[");
            for (String[] tapp : tapps) {
                if (!tapp[0].equals(path[0])) continue;
                if (path.length > 1 && tapp[1].equals(path[1])) {
                    answer(exchange, 200, "text/html", "<html><head><title>" + tapp[2] + "</title></head><body>" + tapp[2] + "</body></html>");
                    return;
                }
                json.append(json.length() > 1 ? "," : "").append("{\"tappId\":").append(tapp[1]).append(",\"url\":\"").append(base).append(tapp[1]).append("\"}");
            }
            if (path.length > 1) answer(exchange, 404, "text/plain", "unknown tapp");
            else answer(exchange, 200, "application/json", json.append("]").toString());
        });
        server.start();
        return server;
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) params.put(keyValue[0], keyValue[1]);
        }
        return params;
    }

    // metres between the site and the position lat/<longitudeKey> of the request (haversine)
    private static double distance(String[] site, Map<String, String> params, String longitudeKey) {
        double lat1 = Math.toRadians(Double.parseDouble(site[4]));
        double lat2 = Math.toRadians(Double.parseDouble(params.get("lat")));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(params.get(longitudeKey)) - Double.parseDouble(site[5]));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // the sites skip..skip+take as a JSON array; with a longitude key, each with its distance from the position
    private static String page(List<String[]> sites, Map<String, String> params, String longitudeKey) {
        int skip = Integer.parseInt(params.getOrDefault("skip", "0"));
        int take = Integer.parseInt(params.getOrDefault("take", "20"));
        StringBuilder json = new StringBuilder("[");
        for (int i = skip; i < Math.min(sites.size(), skip + take); i++) {
            String[] site = sites.get(i);
            json.append(i > skip ? "," : "").append("{\"siteId\":\"").append(site[0]).append("\",\"locationName\":\"").append(site[1]).append("\"");
            if (longitudeKey != null && site.length >= 6) json.append(",\"distance\":").append(Math.round(distance(site, params, longitudeKey)));
            json.append("}");
        }
        return json.append("]").toString();
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
