// Stand-in for the dating server, which cannot be had: a small in-memory server in stubs/ that
// answers every call of the app's ApiClient on this machine (loopback only), seeded from
// stubs/seed.json; it also stands in for Giphy's /v1/gifs/{id}. Not the real services.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP side: binds 127.0.0.1, reads each call (query, form, JSON body or multipart upload,
 * the "sid" session cookie), hands it to {@link DatingService} and writes the reply as JSON, or as
 * XML when the call's Accept header asks for it. Each start has its own state, so several may run.
 */
public final class StubServer {

    /** How long a long poll is held when nothing happens, unless given otherwise. */
    public static final long DEFAULT_POLL_HOLD_MS = 25_000;
    public static final String DEFAULT_SEED = "stubs/seed.json";
    static final String COOKIE = "sid";

    private final HttpServer http;
    private final ExecutorService executor;
    private final DatingService service;
    private final String url;

    private StubServer(HttpServer http, ExecutorService executor, DatingService service) {
        this.http = http;
        this.executor = executor;
        this.service = service;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts on the port (0: any free one) with the default seed and poll hold. */
    public static StubServer start(int port) throws IOException {
        return start(port, DEFAULT_SEED, DEFAULT_POLL_HOLD_MS);
    }

    /**
     * Starts on the port (0: any free one), seeded from the file (relative to the working
     * directory), holding a long poll at most pollHoldMs when nothing happens.
     */
    public static StubServer start(int port, String seedPath, long pollHoldMs) throws IOException {
        final String seed = new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(seedPath)), StandardCharsets.UTF_8);
        final HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final ExecutorService executor = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        final DatingService service = new DatingService(pollHoldMs);
        final StubServer server = new StubServer(http, executor, service);
        service.load(seed, server.url);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public String getUrl() {
        return url;
    }

    /** The device registrations received so far, oldest first, each its form fields. */
    public List<Map<String, String>> devices() {
        synchronized (service.lock) {
            return new ArrayList<>(service.devices);
        }
    }

    /** Releases held long polls and the port. */
    public void stop() {
        service.close();
        http.stop(0);
        executor.shutdownNow();
    }

    /** Standalone run: {@code java stubserver.StubServer [port [seed.json [pollHoldMs]]]}. */
    public static void main(String[] args) throws IOException {
        final StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : DEFAULT_SEED,
                args.length > 2 ? Long.parseLong(args[2]) : DEFAULT_POLL_HOLD_MS);
        System.out.println(server.getUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final Call call = read(exchange);
            final String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                final byte[][] file = service.file(path.substring(7));
                if (file == null) {
                    send(exchange, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, new String(file[0], StandardCharsets.UTF_8), file[1]);
                }
                return;
            }
            final Node reply = service.handle(path, call);
            if (reply == null) {
                send(exchange, 404, "text/plain", ("No endpoint " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (call.newSession != null) {
                exchange.getResponseHeaders().add("Set-Cookie",
                        COOKIE + "=" + call.newSession + "; Path=/");
            }
            if (call.xml) {
                send(exchange, 200, "application/xml; charset=utf-8",
                        reply.toXml("response").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8",
                        reply.toJson().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Call read(HttpExchange exchange) throws IOException {
        final Call call = new Call();
        final String accept = exchange.getRequestHeaders().getFirst("Accept");
        // Any Accept value that contains "xml" anywhere picks XML. Quality values and the order of
        // the listed types are not weighed as HTTP content negotiation defines.
        call.xml = accept != null && accept.contains("xml");
        final String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                final String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    call.session = pair[1];
                }
            }
        }
        form(exchange.getRequestURI().getRawQuery(), call.params);
        final byte[] body = readAll(exchange.getRequestBody());
        final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), call.params);
        } else if (type.startsWith("application/json")) {
            call.json = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
        } else if (type.startsWith("multipart/")) {
            final Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                multipart(body, m.group(1), call);
            }
        }
        return call;
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            final String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void multipart(byte[] body, String boundary, Call call) {
        final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        final byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            start += 2;
            final int next = indexOf(body, delimiter, start);
            final int headersEnd = indexOf(body, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return;
            }
            final String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            final byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            final String name = header(headers, "name=\"([^\"]*)\"");
            final String filename = header(headers, "filename=\"([^\"]*)\"");
            if (filename == null) {
                call.params.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                final String type = header(headers, "(?i)content-type:\\s*([^\\r\\n]+)");
                call.files.put(name, new Upload(filename,
                        type == null ? "application/octet-stream" : type.trim(), content));
            }
            pos = next;
        }
    }

    private static String header(String headers, String regex) {
        final Matcher m = Pattern.compile(regex).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** One incoming call as the service sees it. */
    static final class Call {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        Map<String, Object> json;
        String session;
        boolean xml;
        /** Set by a login or registration: the cookie to give back. */
        String newSession;

        String param(String name) {
            final String value = params.get(name);
            if (value == null && json != null) {
                return Json.str(json, name);
            }
            return value;
        }

        long longParam(String name, long def) {
            try {
                final String value = param(name);
                return value == null ? def : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int intParam(String name, int def) {
            return (int) longParam(name, def);
        }

        boolean boolParam(String name) {
            return Boolean.parseBoolean(param(name));
        }

        double doubleParam(String name, double def) {
            try {
                final String value = param(name);
                return value == null ? def : Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** An uploaded file. */
    static final class Upload {
        final String filename;
        final String type;
        final byte[] data;

        Upload(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }
}
