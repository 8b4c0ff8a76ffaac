/*
 * Part of the stand-in for the app's backend servers: maps a request path (the host name is
 * ignored) to its handler. Each area class (CallApi, FortuneApi, ...) registers its paths; a later
 * area registers its own through BackendServer.router() without touching these files. Registering
 * a path again replaces the earlier handler.
 */
package com.dormero.horotalk.standin.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Router {

    /** Answers one request; runs while holding the state's lock. Returns a Json or a Json.Raw. */
    public interface Handler {
        Object handle(Request request, BackendState state) throws Exception;
    }

    private final Map<String, Handler> exact = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixes = new ConcurrentHashMap<>();

    public Router register(String path, Handler handler) {
        exact.put(normalise(path), handler);
        return this;
    }

    /** A handler for every path under prefix (e.g. "/uploads/"). */
    public Router registerPrefix(String prefix, Handler handler) {
        prefixes.put(prefix, handler);
        return this;
    }

    public Handler find(String path) {
        Handler handler = exact.get(normalise(path));
        if (handler != null) {
            return handler;
        }
        String best = null;
        for (String prefix : prefixes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : prefixes.get(best);
    }

    /** "//member//detail/" and "/member/detail" are the same path. */
    static String normalise(String path) {
        String p = path == null ? "/" : path.replaceAll("/{2,}", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }
}
