package com.dormero.horotalk;

import com.dormero.horotalk.standin.device.Device;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A callback interface of the app whose calls are kept by method name (last argument wins). */
public final class Recorder<T> {

    private final Map<String, Object> calls = new ConcurrentHashMap<>();
    public final T callback;

    public Recorder(Class<T> type) {
        callback = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    // Object methods are answered here so the proxy can sit in maps or be printed
                    // without being recorded.
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals": return proxy == args[0];
                            case "hashCode": return System.identityHashCode(proxy);
                            default: return type.getSimpleName() + " recorder";
                        }
                    }
                    // ConcurrentHashMap rejects null values, so a call without arguments or with a
                    // null first argument is kept as "".
                    calls.put(method.getName(), args == null || args.length == 0 || args[0] == null ? "" : args[0]);
                    return null;
                }));
    }

    /** Waits (running the device) for a call of the method, and returns its first argument. */
    @SuppressWarnings("unchecked")
    public <A> A await(String method) {
        Device.waitFor(() -> calls.containsKey(method), 10000);
        // The call is removed, so a second await for the same name waits for a new call.
        return (A) calls.remove(method);
    }
}
