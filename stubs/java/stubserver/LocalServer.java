/*
 * Stand-in for the servers the app talks to (Constants.site on downloads.example, the news feed,
 * the news search, api.geonames.org, names-site.example): one small HTTP server on 127.0.0.1. The
 * app reaches it unchanged through the JVM's proxy settings (http.proxyHost/http.proxyPort), so it
 * sees every absolute URL with its host and routes by host and path to the handler of that call.
 * The handlers keep what they are sent and answer from it and from their data files in stubs/data.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class LocalServer {

    /** One call as the server received it: host, path, query and form fields, uploaded files. */
    public static class Request {
        public String method, host, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        public String get(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        public int getInt(String name, int def) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }
    }

    /** An answer: status, content type and body. */
    public static class Answer {
        public final int status;
        public final String type;
        public final byte[] body;

        public Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Answer json(Object json) {
            return new Answer(200, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Answer text(String text) {
            return new Answer(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Answer handle(Request request) throws Exception;
    }

    private static LocalServer running;

    public final Map<String, Handler> routes = new HashMap<>();
    /** Every call received, oldest first, for a look at what the app sent. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    public HttpServer http;

    /** Starts the server once, with every area's handlers, and points the JVM's proxy at it. */
    public static synchronized LocalServer start() throws IOException {
        if (running == null) {
            LocalServer server = new LocalServer();
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.http.createContext("/", server::serve);
            server.http.setExecutor(Executors.newFixedThreadPool(4));
            server.http.start();
            // Each area of the app registers the calls it answers here.
            ForumArea.register(server);
            AccountsArea.register(server);
            NewsArea.register(server);
            NamesArea.register(server);
            MusicArea.register(server);
            running = server;
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.http.getAddress().getPort()));
        return running;
    }

    public void route(String hostAndPath, Handler handler) {
        routes.put(hostAndPath, handler);
    }

    /** The data file of an area, under stubs/data of the project. */
    public static File data(String name) {
        File dir = new File("stubs/data");
        if (!dir.isDirectory()) dir = new File(System.getProperty("user.dir"), "../stubs/data");
        return new File(dir, name);
    }

    public static String read(String name) throws IOException {
        return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = parse(exchange);
            received.add(request);
            Handler handler = routes.get(request.host + request.path);
            answer = handler == null ? new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8))
                    : handler.handle(request);
        } catch (Exception e) {
            answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        URI uri = exchange.getRequestURI();
        request.method = exchange.getRequestMethod();
        request.host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        request.path = uri.getRawPath();
        form(uri.getRawQuery(), request.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void form(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated name (arr[]=1&arr[]=2) keeps all its values, comma-joined.
            into.merge(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"), (a, b) -> a + "," + b);
        }
    }

    /** Splits a multipart body into its text fields and its files. */
    private static void multipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=\"")) request.files.put(name, bytes);
            else request.params.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
