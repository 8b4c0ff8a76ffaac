// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry) and its
// media server: Sessions with the same session id in one process are one room. They see each
// other's streams and signals. Every operation runs, and every listener is called, on the main
// thread (posted to the main Looper), in the order the calls were made.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    /** The connected Sessions of this process, by session id. */
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final String apiKey;
    private final String sessionId;
    private volatile SessionListener sessionListener;
    private volatile SignalListener signalListener;
    private volatile Connection connection;
    private boolean connected;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    /**
     * The context argument is ignored in this stub, whereas the SDK's Session uses it to reach the
     * device and its resources.
     */
    public Session(Context context, String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    /** This client's connection once connected (kept after a disconnect), else null. */
    public Connection getConnection() {
        return connection;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    /** Joins the room: onConnected, then onStreamReceived for each stream already published. */
    public void connect(final String token) {
        post(() -> {
            if (connected) {
                return;
            }
            if (sessionId == null || sessionId.isEmpty() || apiKey == null || apiKey.isEmpty()) {
                sessionError(OpentokError.ErrorCode.InvalidSessionId, "No session id or api key");
                return;
            }
            // Any non-empty token is accepted in this stub; the SDK's service checks the token
            // against the session id and api key and reports an authorization failure when it does
            // not match.
            if (token == null || token.isEmpty()) {
                sessionError(OpentokError.ErrorCode.AuthorizationFailure, "No token");
                return;
            }
            List<Session> others = peers();
            connection = new Connection(UUID.randomUUID().toString());
            connected = true;
            synchronized (ROOMS) {
                List<Session> room = ROOMS.get(sessionId);
                if (room == null) {
                    room = new ArrayList<>();
                    ROOMS.put(sessionId, room);
                }
                room.add(this);
            }
            SessionListener listener = sessionListener;
            if (listener != null) {
                listener.onConnected(this);
            }
            for (Session other : others) {
                for (PublisherKit publisher : new ArrayList<>(other.publishers)) {
                    streamReceived(publisher.stream);
                }
            }
        });
    }

    /** Leaves the room: own streams end (peers get onStreamDropped), then onDisconnected. */
    public void disconnect() {
        post(() -> {
            if (!connected) {
                return;
            }
            for (PublisherKit publisher : new ArrayList<>(publishers)) {
                endStream(publisher);
            }
            for (SubscriberKit subscriber : subscribers) {
                subscriber.session = null;
            }
            subscribers.clear();
            connected = false;
            synchronized (ROOMS) {
                List<Session> room = ROOMS.get(sessionId);
                if (room != null) {
                    room.remove(this);
                    if (room.isEmpty()) {
                        ROOMS.remove(sessionId);
                    }
                }
            }
            SessionListener listener = sessionListener;
            if (listener != null) {
                listener.onDisconnected(this);
            }
        });
    }

    /** Makes a stream of the publisher that every other client in the room receives. */
    public void publish(final PublisherKit publisher) {
        post(() -> {
            if (!connected) {
                if (publisher.publisherListener != null) {
                    publisher.publisherListener.onError(publisher, new OpentokError(
                            OpentokError.Domain.PublisherErrorDomain,
                            OpentokError.ErrorCode.SessionDisconnected, "Session not connected"));
                }
                return;
            }
            if (publisher.session != null) {
                return;
            }
            publisher.session = this;
            publisher.stream = new Stream(UUID.randomUUID().toString(), publisher);
            publishers.add(publisher);
            if (publisher.publisherListener != null) {
                publisher.publisherListener.onStreamCreated(publisher, publisher.stream);
            }
            for (Session other : peers()) {
                other.streamReceived(publisher.stream);
            }
        });
    }

    /** Ends the publisher's stream here (peers get onStreamDropped). */
    public void unpublish(final PublisherKit publisher) {
        post(() -> {
            if (publisher.session == this) {
                endStream(publisher);
            }
        });
    }

    /** Connects the subscriber to its stream, if that stream is still in this room. */
    public void subscribe(final SubscriberKit subscriber) {
        post(() -> {
            Stream stream = subscriber.getStream();
            OpentokError.ErrorCode failure = null;
            if (!connected) {
                failure = OpentokError.ErrorCode.SessionDisconnected;
            } else if (stream == null || stream.publisher.stream != stream
                    || !sessionId.equals(stream.publisher.session.sessionId)) {
                failure = OpentokError.ErrorCode.SubscriberServerCannotFindStream;
            }
            if (failure != null) {
                if (subscriber.subscriberListener != null) {
                    subscriber.subscriberListener.onError(subscriber, new OpentokError(
                            OpentokError.Domain.SubscriberErrorDomain, failure, "Cannot subscribe"));
                }
                return;
            }
            if (subscriber.session != null) {
                return;
            }
            subscriber.session = this;
            subscriber.videoShown = subscriber.getSubscribeToVideo() && stream.hasVideo();
            subscribers.add(subscriber);
            if (subscriber.subscriberListener != null) {
                subscriber.subscriberListener.onConnected(subscriber);
            }
            // In this stub onVideoDataReceived comes once, right at subscribe, and no video frames
            // follow; the SDK calls it when the first frame of the subscribed video has arrived.
            if (subscriber.videoShown && subscriber.videoListener != null && subscriber.session == this) {
                subscriber.videoListener.onVideoDataReceived(subscriber);
            }
        });
    }

    /** Sends a signal to every client in the room, this one included. */
    public void sendSignal(final String type, final String data) {
        post(() -> {
            if (!connected) {
                sessionError(OpentokError.ErrorCode.SessionDisconnected, "Session not connected");
                return;
            }
            List<Session> room = peers();
            room.add(0, this);
            for (Session target : room) {
                SignalListener listener = target.signalListener;
                if (target.connected && listener != null) {
                    listener.onSignalReceived(target, type, data, connection);
                }
            }
        });
    }

    /** For test harnesses: forgets every room (sessions left connected by an earlier test). */
    public static void clearAllSessions() {
        synchronized (ROOMS) {
            ROOMS.clear();
        }
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /** A publisher turned its video on or off: subscribers of its stream hear of it. */
    static void publisherVideoChanged(final PublisherKit publisher) {
        post(() -> {
            Session owner = publisher.session;
            if (owner == null) {
                return;
            }
            List<Session> room = owner.peers();
            room.add(owner);
            for (Session session : room) {
                for (SubscriberKit subscriber : new ArrayList<>(session.subscribers)) {
                    if (subscriber.getStream() == publisher.stream) {
                        subscriber.updateVideo(SubscriberKit.REASON_PUBLISH_VIDEO);
                    }
                }
            }
        });
    }

    /** The other connected Sessions with this session id. */
    private List<Session> peers() {
        List<Session> result = new ArrayList<>();
        synchronized (ROOMS) {
            List<Session> room = ROOMS.get(sessionId);
            if (room != null) {
                result.addAll(room);
            }
        }
        result.remove(this);
        return result;
    }

    private void streamReceived(Stream stream) {
        SessionListener listener = sessionListener;
        if (connected && listener != null) {
            listener.onStreamReceived(this, stream);
        }
    }

    private void endStream(PublisherKit publisher) {
        Stream stream = publisher.stream;
        publishers.remove(publisher);
        publisher.session = null;
        publisher.stream = null;
        if (publisher.publisherListener != null) {
            publisher.publisherListener.onStreamDestroyed(publisher, stream);
        }
        for (Session other : peers()) {
            other.streamDropped(stream);
        }
    }

    private void streamDropped(Stream stream) {
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            if (subscriber.getStream() == stream) {
                subscribers.remove(subscriber);
                subscriber.session = null;
            }
        }
        SessionListener listener = sessionListener;
        if (connected && listener != null) {
            listener.onStreamDropped(this, stream);
        }
    }

    private void sessionError(OpentokError.ErrorCode code, String message) {
        SessionListener listener = sessionListener;
        if (listener != null) {
            listener.onError(this, new OpentokError(OpentokError.Domain.SessionErrorDomain, code, message));
        }
    }
}
