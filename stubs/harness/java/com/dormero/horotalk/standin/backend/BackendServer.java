/*
 * Stand-in for the app's backend servers (every *.example host the app calls; unreachable from
 * here). One HTTP server on 127.0.0.1:80 and one HTTPS server on 127.0.0.1:443 (key store
 * target/standin/server.p12, made at build time) share one handler that routes by path, ignoring
 * the host name; stubs/hosts maps the names to 127.0.0.1. State: BackendState. Test scope.
 *
 * start() is idempotent. Under Robolectric each sandbox loads its own copy of these classes; the
 * servers are bound once per JVM and answer with the state of the copy whose start() ran last, so
 * a test calls start() (Device.boot() does) and then sees its own state().
 * System property standin.backend.log=true prints each request.
 */
package com.dormero.horotalk.standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final String ACTIVE_KEY = "com.dormero.horotalk.standin.backend.active";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Router ROUTER = new Router();
    private static final HttpHandler HANDLER = BackendServer::dispatch;

    static {
        CallApi.register(ROUTER);
        FortuneApi.register(ROUTER);
        MemberApi.register(ROUTER);
        PurchaseApi.register(ROUTER);
        PromotionApi.register(ROUTER);
        ContentApi.register(ROUTER);
        ProfileApi.register(ROUTER);
        PriceApi.register(ROUTER);
        AccountApi.register(ROUTER);
    }

    private BackendServer() {
    }

    /** The paths this stand-in answers; later areas register theirs here. */
    public static Router router() {
        return ROUTER;
    }

    public static BackendState state() {
        return BackendState.get();
    }

    /** Binds the servers if no copy has yet, and makes this copy's state the one served. */
    @SuppressWarnings("unchecked")
    public static void start() {
        Properties global = System.getProperties();
        synchronized (global) {
            AtomicReference<HttpHandler> active = (AtomicReference<HttpHandler>) global.get(ACTIVE_KEY);
            if (active == null) {
                AtomicReference<HttpHandler> created = new AtomicReference<>(HANDLER);
                bind(exchange -> created.get().handle(exchange));
                global.put(ACTIVE_KEY, created);
                active = created;
            }
            active.set(HANDLER);
        }
    }

    private static void bind(HttpHandler root) {
        List<HttpServer> servers = new ArrayList<>();
        try {
            ExecutorService executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "standin-backend");
                thread.setDaemon(true);
                return thread;
            });
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : List.of(http, https)) {
                server.createContext("/", root);
                server.setExecutor(executor);
                servers.add(server);
            }
            // The servers' dispatcher threads take the daemon flag of the thread that starts them.
            Thread starter = new Thread(() -> servers.forEach(HttpServer::start), "standin-backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            servers.forEach(server -> server.stop(0));
            throw new IllegalStateException("backend stand-in could not start: " + e, e);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        Path keyStore = Paths.get("target/standin/server.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (GeneralSecurityException e) {
            context = SSLContext.getInstance("TLS");
        }
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** One request: parse, route, answer under the state's lock, write JSON (or raw bytes). */
    private static void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            Request request = Request.parse(exchange);
            Router.Handler handler = ROUTER.find(request.path);
            BackendState state = BackendState.get();
            synchronized (state) {
                state.log(request);
                if (handler == null) {
                    status = 404;
                    reply = Json.status(-404, "No such path: " + request.path);
                } else {
                    reply = handler.handle(request, state);
                }
            }
            if (Boolean.getBoolean("standin.backend.log")) {
                System.err.println("[backend] " + request + " -> " + (reply instanceof Json ? ((Json) reply).toJson() : reply));
            }
        } catch (Exception e) {
            status = 500;
            reply = Json.status(-500, String.valueOf(e));
            e.printStackTrace();
        }
        byte[] body;
        String type;
        if (reply instanceof Json.Raw) {
            Json.Raw raw = (Json.Raw) reply;
            status = raw.status;
            type = raw.contentType;
            body = raw.body;
        } else {
            type = "application/json; charset=utf-8";
            body = Json.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
