/*
 * A stand-in for the SDK's ad server, not the real ad service: a small server on this machine
 * that answers what RequestTask posts and serves the ad images, so that the SDK's code runs in
 * tries and tests. It listens on 127.0.0.1:4004, which TapForTap.urlFor gives with
 * TapForTap.environment = "development" once dev.adsdk.example resolves here (stubs/hosts).
 *
 * Run it by itself from the project's root with `java stubs/adserver/AdServer.java`; tests start
 * and stop it in-process.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    public static final int PORT = 4004;
    public static final int ASSET_VERSION = 1;
    public static final String BASE = "http://dev.adsdk.example:" + PORT;

    private static final Path IMAGES = Paths.get("stubs", "images").toAbsolutePath();
    private static final Path PAGES = Paths.get("stubs", "pages");

    /** A request that reached the server: its path below /v2/ (images: below /) and its form. */
    public static final class Received {
        public final String path;
        public final Map<String, String> params;

        Received(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<Received>();

    private final Set<String> apiKeys = Collections.synchronizedSet(new HashSet<String>());
    private final AtomicInteger impressions = new AtomicInteger();
    private final Map<String, Long> lastBanners = new ConcurrentHashMap<String, Long>();
    private final HttpServer server;

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Ad server stand-in listening on " + BASE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            received.add(new Received(path.substring(1), Collections.<String, String>emptyMap()));
            Path file = IMAGES.resolve(path.substring(8)).normalize();
            if (file.startsWith(IMAGES) && Files.isRegularFile(file)) {
                reply(exchange, 200, "image/png", Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        if (!path.startsWith("/v2/") || !exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }

        String name = path.substring(4);
        Map<String, String> params = decode(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
        received.add(new Received(name, params));

        List<String> lines = new ArrayList<String>();
        lines.add("ok");
        if (name.equals("check-in")) {
            if (Integer.parseInt(params.get("asset_version")) < ASSET_VERSION) {
                lines.add("assets " + ASSET_VERSION + " " + encode("app", page("app"),
                        "interstitial", page("interstitial"), "app-wall", page("app-wall")));
            }
            if (apiKeys.add(params.get("api_key"))) {
                lines.add("created");
            }
        } else if (name.startsWith("ad/") && !apiKeys.contains(params.get("api_key"))) {
            lines = List.of("fail", "reason=" + URLEncoder.encode("invalid api key", StandardCharsets.UTF_8));
        } else if (name.equals("ad/banner") && rateLimited(params)) {
            lines = List.of("fail", "reason=" + URLEncoder.encode("rate limit", StandardCharsets.UTF_8));
        } else if (name.equals("ad/banner")) {
            // A view's first load gets a pitch and an app wall ad, its later loads two web ads
            String first = impressionId(), second = impressionId();
            if (!"true".equals(params.get("has-ads"))) {
                lines.add(banner(first, "pitch", "pitch", "json", appJson(first, "pitch")));
                lines.add(banner(second, "app-wall", "app-wall", "json", wallJson(second, params)));
            } else {
                lines.add(banner(first, "web", "internal", "url", image("internal"), "internal", "true"));
                lines.add(banner(second, "web", "external", "url", market("external"), "internal", "false"));
            }
            lines.add("refresh 30");
        } else if (name.equals("ad/interstitial") || name.equals("ad/app-wall")) {
            String id = impressionId();
            String json = name.equals("ad/app-wall") ? wallJson(id, params) : appJson(id, "interstitial");
            lines.add(encode("type", name.substring(3), "impression_id", id, "json", json));
        } else if (!name.startsWith("tap/") && !name.equals("impressions")) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        reply(exchange, 200, "text/plain; charset=utf-8",
                String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private static String banner(String id, String target, String imageName, String... more) {
        List<String> pairs = new ArrayList<String>(List.of("type", "banner", "target", target,
                "impression_id", id, "image_url", image(imageName), "width", "0.5"));
        pairs.addAll(List.of(more));
        return encode(pairs.toArray(new String[0]));
    }

    private static String appJson(String id, String imageName) {
        return "{\"impression_id\":\"" + id + "\",\"name\":\"Example " + imageName + "\",\"url\":\""
                + market(imageName) + "\",\"image_url\":\"" + image(imageName) + "\"}";
    }

    // the wall's apps are rated 13+: a younger user's wall lists none
    private static String wallJson(String id, Map<String, String> params) {
        String year = params.getOrDefault("device[year_of_birth]", "");
        boolean child = !year.isEmpty() && Year.now().getValue() - Integer.parseInt(year) < 13;
        StringBuilder json = new StringBuilder("{\"impression_id\":\"" + id + "\",\"apps\":[");
        for (int i = 1; !child && i <= 3; i++) {
            json.append(i > 1 ? "," : "").append("{\"name\":\"App ").append(i).append("\",\"url\":\"")
                    .append(market("app" + i)).append("\",\"image_url\":\"").append(image("app" + i)).append("\"}");
        }
        return json.append("]}").toString();
    }

    // a device gets one banner load a second at most
    private boolean rateLimited(Map<String, String> params) {
        long now = System.currentTimeMillis();
        Long last = lastBanners.put(params.get("api_key") + " " + params.get("device[android_id]"), now);
        return last != null && now - last < 1000;
    }

    private String impressionId() {
        return "imp-" + impressions.incrementAndGet();
    }

    private static String image(String name) {
        return BASE + "/images/" + name + ".png";
    }

    private static String market(String name) {
        return "market://details?id=com.example." + name.replace("-", "");
    }

    private static String page(String name) throws IOException {
        return Files.readString(PAGES.resolve(name + ".html")).trim();
    }

    private static String encode(String... pairs) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            line.append(i > 0 ? "&" : "").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
                    .append("=").append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return line.toString();
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
