/*
 * Stand-in for the site servers (not the real service). It reads a tab-separated sites file
 * (site id, name, main colour, colour mode) and answers on 127.0.0.1:
 *   GET /{siteId}            302 to /{siteId}/ (the site path, followed by the app), 404 for an unknown site
 *   GET /{siteId}/           the site's page
 *   GET /design/{siteId}     {"color":"<hex>","colorMode":<n>}, 404 for an unknown site
 *
 * Start: java stubs/servers/SiteServer.java <port> stubs/servers/sites.tsv
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SiteServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("SiteServer on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, Path sitesFile) throws IOException {
        Map<String, String[]> sites = new HashMap<>();
        for (String line : Files.readAllLines(sitesFile)) {
            String[] site = line.split("\t");
            if (site.length >= 4 && !line.startsWith("#")) sites.put(site[0], site);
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
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
