/*
 * Stand-in for a Logstash HTTP input (not the real server). It takes POSTs on 127.0.0.1, plain or gzip bodies as
 * LogstashLog sends them (JSON records written one after the other), checks the Basic Authorization header against
 * the user and password it was started with (401 otherwise) and appends each record, one per line, to its file.
 *
 * Start: java stubs/servers/LogstashServer.java <port> <user> <password> <records file>
 */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class LogstashServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("LogstashServer on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, String user, String password, Path records) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                StringBuilder lines = new StringBuilder();
                for (String record : split(new String(body.readAllBytes(), StandardCharsets.UTF_8))) {
                    lines.append(record).append('\n');
                }
                synchronized (LogstashServer.class) {
                    Files.writeString(records, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                status = 200;
            }
            byte[] answer = (status == 200 ? "ok" : "refused").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Splits concatenated JSON objects at depth 0, honouring strings and escapes. */
    static List<String> split(String body) {
        List<String> records = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inString = false, escaped = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}' && --depth == 0) {
                records.add(body.substring(start, i + 1));
            }
        }
        return records;
    }
}
