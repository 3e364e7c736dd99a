// Stand-in for the app's backend server, which can't be had here: a small HTTPS replacement on localhost
// that answers the app's calls from an in-memory store (see README.md beside the sources).
package com.calvirio.backend;

import com.calvirio.backend.Http.Fail;
import com.calvirio.backend.Http.Raw;
import com.calvirio.backend.Http.Req;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern VERSION = Pattern.compile("^/v2/(\\d+/)?");
    private static final Pattern PATH_ID = Pattern.compile("/(\\d+)/");

    interface Handler { Object handle(Req r) throws Exception; }

    private record Route(boolean auth, Handler handler) {}

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Route> routes = new HashMap<>();
    private final Store store;

    private BackendServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        store = new Store(host());
        SecurityRoutes.register(this);
        PatientRoutes.register(this);
        CalendarRoutes.register(this);
    }

    /** Starts a server on the port (0 picks a free one). */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("Backend replacement did not start", e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** Host and port as the preamble lists it: the app puts "https://" in front. */
    public String host() { return "localhost:" + port(); }

    public Store store() { return store; }

    public String lastActivationCode() { return store.lastActivationCode(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    void route(String method, String path, boolean auth, Handler handler) {
        routes.put(method + " " + path, new Route(auth, handler));
    }

    /** Makes this JVM's HTTPS clients (HttpsURLConnection, so Volley's HurlStack) trust the server's certificate. */
    public static synchronized void trustForClients() {
        try {
            SSLContext ctx = sslContext(false);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            SSLContext.setDefault(ctx);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static InputStream resource(String name) {
        InputStream in = BackendServer.class.getResourceAsStream(name);
        if (in == null) in = BackendServer.class.getResourceAsStream("/" + name);
        if (in == null) throw new IllegalStateException("Missing resource " + name);
        return in;
    }

    private static SSLContext sslContext(boolean server) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource("backend.p12")) {
            keys.load(in, PASSWORD);
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        if (server) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            ctx.init(kmf.getKeyManagers(), null, null);
        } else {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("backend", keys.getCertificate(keys.aliases().nextElement()));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            ctx.init(null, tmf.getTrustManagers(), null);
        }
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = new Req(ex);
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Object result;
            synchronized (store) {
                if (path.startsWith("/files/") && method.equals("GET")) {
                    Store.FileData f = store.files.get(path.substring(path.lastIndexOf('/') + 1));
                    if (f == null) throw new Fail(404, "No such file");
                    result = new Raw(f.bytes(), f.type());
                } else {
                    Matcher v = VERSION.matcher(path);
                    String rel = v.find() ? path.substring(v.end()) : null;
                    Route route = rel == null ? null : routes.get(method + " " + rel);
                    Matcher id = rel == null ? null : PATH_ID.matcher(rel);
                    if (route == null && id != null && id.find()) {
                        r.pathId = id.group(1);
                        route = routes.get(method + " " + id.replaceFirst("/{id}/"));
                    }
                    if (route == null) throw new Fail(404, "No endpoint " + method + " " + path);
                    if (route.auth) store.authenticate(r);
                    result = route.handler.handle(r);
                }
            }
            if (result instanceof Raw raw) {
                out = raw.bytes();
                type = raw.type();
            } else {
                out = Http.envelope(200, result, null, null, List.of());
            }
        } catch (Fail f) {
            status = f.status;
            out = Http.envelope(status, null, f.getMessage(), f.errorResult, f.validation);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = Http.envelope(status, null, "Server error: " + e, null, List.of());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Runs the replacement alone: java ... com.calvirio.backend.BackendServer [port] (default 8443). */
    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("BACKEND https://" + s.host() + " (activation codes are printed below as they are issued)");
        Thread.currentThread().join();
    }
}
