/*
 * Stand-in for the promotion server, which is the library maker's and can't be had here. Uses only
 * the JDK: run it from the project's root as `java stubs/PromoServer.java [port]` (default 8080).
 *
 * GET /promotions?game=NAME answers a JSON array of the promotions in promotions.tsv (name,
 * priority, android_package, image file under images/), less the asking game's own entry; each
 * promoimage is a URL on this server, at the address and port that the request reached.
 * GET /images/FILE serves that file, or 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PromoServer {
    /** Starts the server on the port (0 for a free one), with the data of the folder dir. */
    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/promotions", exchange -> promotions(exchange, dir));
        server.createContext("/images/", exchange -> image(exchange, dir));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Paths.get("stubs"));
        System.out.println("Promotion server on http://localhost:" + port);
    }

    private static void promotions(HttpExchange exchange, Path dir) throws IOException {
        String game = "";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("game=")) {
                    game = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        StringBuilder json = new StringBuilder("[");
        for (String line : Files.readAllLines(dir.resolve("promotions.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length < 4 || f[0].equals("name") || f[0].equals(game)) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"name\":").append(quote(f[0]))
                    .append(",\"priority\":").append(Integer.parseInt(f[1]))
                    .append(",\"android_package\":").append(quote(f[2]))
                    .append(",\"promoimage\":").append(quote(base + f[3])).append('}');
        }
        send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void image(HttpExchange exchange, Path dir) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/images/".length());
        Path path = dir.resolve("images").resolve(file);
        if (!Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(path));
        }
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
