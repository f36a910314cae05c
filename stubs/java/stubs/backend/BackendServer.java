// Stand-in for the app's backend (its REST server is not in the repo): a small HTTP server on the base_url setting
// that answers the app's API, the uploads and the IM paths (contracts.md) from state kept in memory (Backend).
package stubs.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start: {@code BackendServer.start("http://127.0.0.1:18090/")}, end with {@link #stop()}; or {@link #main}.
 * SMS codes go to the java.util.logging Logger "backend" as "SMS code for &lt;phone&gt;: &lt;code&gt;".
 */
public final class BackendServer {
    private static final Gson GSON = new Gson();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;
    private final String root;

    private BackendServer(String baseUrl) throws IOException {
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        URI uri = URI.create(base);
        root = uri.getPath();
        backend = new Backend(base);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
        http.createContext(root, this::serve);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts serving on baseUrl (the app's base_url setting); the data is seeded anew. */
    public static BackendServer start(String baseUrl) throws IOException {
        return new BackendServer(baseUrl);
    }

    /** Publishes a new release of the app, forced or not: common/getVersion offers it from then on. */
    public void release(int versionCode, String versionName, boolean enforce) {
        synchronized (backend) {
            backend.versionCode = versionCode;
            backend.versionName = versionName;
            backend.enforce = enforce ? 1 : 0;
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Serves until killed, on args[0] or else the base_url of src/main/res/values/strings.xml. */
    public static void main(String[] args) throws IOException, InterruptedException {
        String base = args.length > 0 ? args[0] : null;
        if (base == null) {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("name=\"base_url\"[^>]*>([^<]+)<").matcher(xml);
            if (!m.find()) throw new IllegalStateException("no base_url in strings.xml");
            base = m.group(1).trim();
        }
        start(base);
        Backend.LOG.info("Backend stand-in serving " + base);
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(Math.min(root.length(), ex.getRequestURI().getPath().length()));
            if (path.startsWith("files/")) {
                Backend.Part f;
                synchronized (backend) {
                    f = backend.files.get(path.substring(6));
                }
                if (f == null) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, f.type, f.bytes);
                return;
            }
            Backend.Req r = new Backend.Req();
            r.path = path;
            r.header = ex.getRequestHeaders().getFirst("token");
            r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
            form(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), r.p);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.replaceAll("^.*boundary=\"?([^\";]+)\"?.*$", "$1"), r);
            }
            Object data = backend.handle(r);
            json(ex, envelope(2000, "", data));
        } catch (Backend.Refusal e) {
            json(ex, envelope(e.code, e.getMessage(), null));
        } catch (RuntimeException e) {
            Backend.LOG.log(Level.WARNING, "backend: " + ex.getRequestURI(), e);
            json(ex, envelope(500, "服务器错误", null));
        }
    }

    private static Map<String, Object> envelope(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("data", data);
        return m;
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void form(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: plain parts into the fields, parts with a filename into the files. */
    private static void multipart(byte[] body, String boundary, Backend.Req r) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0) {
            int start = at + delimiter.length - (at == 0 ? 2 : 0);
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') return;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headEnd);
            if (headEnd < 0 || next < 0) return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            if (filename == null) {
                r.p.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                Matcher m = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
                String type = m.find() ? m.group(1).trim() : "application/octet-stream";
                if (type.equals("application/octet-stream") && URLConnection.guessContentTypeFromName(filename) != null) {
                    type = URLConnection.guessContentTypeFromName(filename);
                }
                r.files.put(name, new Backend.Part(filename.replaceAll("^.*[/\\\\]", ""), type, content));
            }
            at = next;
        }
    }

    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile(";\\s*" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
