/*
 * Stand-in for the site's JSON API, which can't be had here. It answers every path of
 * com.belmetia.wallz.rest.ApiService from stubs/data.txt, two posts a page, and serves
 * stubs/placeholder.png for every image URL it hands out. It prints its port, then each request.
 * Run from the project's root: java stubs/WallzApi.java [port]   (default 8080, 0 for a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallzApi {
    private static final int PAGE_SIZE = 2;

    public static void main(String[] args) throws IOException {
        List<String[]> posts = new ArrayList<>();
        List<String[]> popular = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data.txt"))) {
            String[] fields = line.split("\\|");
            if (fields[0].equals("post")) {
                posts.add(fields);
            } else if (fields[0].equals("popular")) {
                popular.add(fields);
            }
        }
        byte[] png = Files.readAllBytes(Paths.get("stubs/placeholder.png"));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            System.out.println(uri);
            String path = uri.getPath();
            if (path.startsWith("/img/")) {
                send(exchange, "image/png", png);
                return;
            }
            String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
                }
            }
            List<String> items = new ArrayList<>();
            if (path.equals("/api/popular")) {
                for (String[] image : popular) {
                    String url = image[2].equals("yes") ? "\"" + images + slug(image[1]) + ".png\""
                            : "null";
                    items.add("{\"name\":\"" + image[1] + "\",\"image_url\":" + url + "}");
                }
            } else {
                for (String[] post : posts) {
                    boolean match = path.equals("/api/recent")
                            || path.equals("/api/featured") && post[3].equals("yes")
                            || path.equals("/api/search") && post[1].toLowerCase()
                                    .contains(query.getOrDefault("q", "").toLowerCase())
                            || path.equals("/api/category/" + post[2]);
                    if (match) {
                        String img = post[4].equals("yes")
                                ? "<img src='" + images + slug(post[1]) + ".png'>" : "";
                        items.add("{\"name\":\"" + post[1] + "\",\"content\":\"<p>" + post[1]
                                + "</p>" + img + "\"}");
                    }
                }
                int page = Integer.parseInt(query.getOrDefault("page", "1"));
                int from = Math.min((page - 1) * PAGE_SIZE, items.size());
                items = items.subList(from, Math.min(from + PAGE_SIZE, items.size()));
            }
            send(exchange, "application/json",
                    ("[" + String.join(",", items) + "]").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }

    private static void send(HttpExchange exchange, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String slug(String name) {
        return name.toLowerCase().replace(' ', '-');
    }
}
