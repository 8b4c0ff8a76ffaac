// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): the
// receiving end of another client's stream, connected through Session.subscribe.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        /**
         * This stub never calls onVideoDisableWarning or onVideoDisableWarningLifted, whereas the
         * SDK calls them as the stream's network quality drops or recovers.
         */
        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    static final String REASON_PUBLISH_VIDEO = "publishVideo";
    static final String REASON_SUBSCRIBE_TO_VIDEO = "subscribeToVideo";

    private final Context context;
    private final Stream stream;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private View view;
    private volatile boolean subscribeToVideo = true;
    SubscriberListener subscriberListener;
    VideoListener videoListener;
    // Set by Session on the main thread while subscribed; videoShown is what the listener last saw.
    Session session;
    boolean videoShown;

    protected SubscriberKit(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public Stream getStream() {
        return stream;
    }

    /**
     * The view is a plain View with nothing drawn on it, whereas the SDK's view shows the received
     * video.
     */
    public View getView() {
        if (view == null) {
            view = new View(context);
        }
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
        Session.post(() -> updateVideo(REASON_SUBSCRIBE_TO_VIDEO));
    }

    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    /** Main thread: tells the video listener when video starts or stops reaching this subscriber. */
    void updateVideo(String reason) {
        if (session == null) {
            return;
        }
        boolean shown = subscribeToVideo && stream.hasVideo();
        if (shown == videoShown) {
            return;
        }
        videoShown = shown;
        if (videoListener != null) {
            if (shown) {
                videoListener.onVideoEnabled(this, reason);
            } else {
                videoListener.onVideoDisabled(this, reason);
            }
        }
    }
}
