/*
 * Stand-in for Google's URL-shortener API, which is gone and which this machine can't reach. A small
 * working server on the JDK's own HTTP server, for runs and tests of the app here:
 *   POST /urlshortener/v1/url?key=<any key> with JSON {"longUrl": "..."} stores the URL under a new
 *        code and answers {"kind": "urlshortener#url", "id": "http://goo.gl/<code>", "longUrl": "..."};
 *        without a key or a longUrl it answers 400 with an error and no id.
 *   GET /<code> of an issued code answers 301 to its long URL; anything else is 404.
 * Start it with `java stubs/UrlShortenerServer.java <port>`. The app reaches it through the system
 * properties googleapis.scheme=http and googleapis.authority=127.0.0.1:<port>; a short link it
 * issued is followed through it when http.proxyHost=127.0.0.1 and http.proxyPort=<port> are set.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlShortenerServer {

    private static final String API_PATH = "/urlshortener/v1/url";
    private static final Pattern LONG_URL = Pattern.compile("\"longUrl\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern KEY = Pattern.compile("(?:^|&)key=([^&]+)");

    private final Map<String, String> longUrls = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("URL-shortener stand-in on port " + server.getAddress().getPort());
    }

    /** Starts a server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        UrlShortenerServer shortener = new UrlShortenerServer();
        server.createContext("/", shortener::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the whole address, so only its path is read.
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals(API_PATH)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher longUrl = LONG_URL.matcher(body);
            if (uri.getRawQuery() == null || !KEY.matcher(uri.getRawQuery()).find()) {
                reply(exchange, 400, "{\"error\": {\"code\": 400, \"message\": \"Required parameter: key\"}}");
            } else if (!longUrl.find()) {
                reply(exchange, 400, "{\"error\": {\"code\": 400, \"message\": \"Required: longUrl\"}}");
            } else {
                String url = unescape(longUrl.group(1));
                String code = Integer.toString(longUrls.size() + 1, 36);
                longUrls.put(code, url);
                reply(exchange, 200, "{\"kind\": \"urlshortener#url\", \"id\": \"http://goo.gl/" + code
                        + "\", \"longUrl\": \"" + escape(url) + "\"}");
            }
        } else if (exchange.getRequestMethod().equals("GET") && longUrls.containsKey(path.substring(1))) {
            exchange.getResponseHeaders().set("Location", longUrls.get(path.substring(1)));
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        } else {
            reply(exchange, 404, "{\"error\": {\"code\": 404, \"message\": \"Not Found\"}}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads a JSON string's escapes; Gson, for one, writes '=' and '&' as \u003d and \u0026. */
    private static String unescape(String json) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c != '\\') {
                text.append(c);
                continue;
            }
            char e = json.charAt(++i);
            int control = "bfnrt".indexOf(e);
            if (e == 'u') {
                text.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                i += 4;
            } else if (control >= 0) {
                text.append("\b\f\n\r\t".charAt(control));
            } else {
                text.append(e);
            }
        }
        return text.toString();
    }

    private static String escape(String text) {
        StringBuilder json = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.toString();
    }
}
