package com.dormero.horotalk.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Hands the video-session connection data (API key, session id, token) of a call to its screen.
 * The call screens get the data from the backend's call replies, so no further request is made:
 * the data is checked and passed on, always on the main thread.
 */
public class WebServiceCoordinator {

    private final Context context;
    private final Listener delegate;

    /**
     * Both arguments may be null: context falls back to the main looper, and a null delegate drops
     * every result.
     */
    public WebServiceCoordinator(Context context, Listener delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    public interface Listener {
        void onSessionConnectionDataReady(String apiKey, String sessionId, String token);
        void onWebServiceCoordinatorError(Exception error);
    }

    /**
     * Posts the data to onSessionConnectionDataReady, or an error to onWebServiceCoordinatorError
     * when a value is missing. Either runs after the caller returns.
     */
    public void fetchSessionConnectionData(final String apiKey, final String sessionId, final String token) {
        // Both loopers are the main thread; the context one is used when given.
        Handler mainHandler = new Handler(context != null ? context.getMainLooper() : Looper.getMainLooper());
        // Posting, even from the main thread, delays the callback until the caller returns, so the
        // caller can finish its own setup first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(token)) {
                    // The message only says which values are set or missing; the key, session id
                    // and token themselves never go into it.
                    delegate.onWebServiceCoordinatorError(new Exception("Missing session connection data: apiKey="
                            + (TextUtils.isEmpty(apiKey) ? "none" : "set") + ", sessionId="
                            + (TextUtils.isEmpty(sessionId) ? "none" : "set") + ", token="
                            + (TextUtils.isEmpty(token) ? "none" : "set")));
                } else {
                    delegate.onSessionConnectionDataReady(apiKey, sessionId, token);
                }
            }
        });
    }
}
