// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): a
// client's outgoing stream. Published through Session.publish; its view is a plain View.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Context context;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private View view;
    private volatile boolean publishVideo = true;
    PublisherListener publisherListener;
    // Set and cleared by Session on the main thread while this publisher is published.
    Session session;
    Stream stream;

    protected PublisherKit(Context context) {
        this.context = context;
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public View getView() {
        if (view == null) {
            view = new View(context);
        }
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /** Subscribers to this publisher's stream hear of the change (onVideoDisabled/Enabled). */
    public void setPublishVideo(boolean publishVideo) {
        if (this.publishVideo == publishVideo) {
            return;
        }
        this.publishVideo = publishVideo;
        Session.publisherVideoChanged(this);
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    /** No sound is sent or received here: nothing changes. */
    public void setPublishAudio(boolean publishAudio) {
    }

    /** Unpublishes this publisher if it is published. */
    public void destroy() {
        Session published = session;
        if (published != null) {
            published.unpublish(this);
        }
    }
}
