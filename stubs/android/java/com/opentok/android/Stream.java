// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): the
// media stream one publisher sends into a session.
package com.opentok.android;

public class Stream {

    private final String streamId;
    final PublisherKit publisher;

    Stream(String streamId, PublisherKit publisher) {
        this.streamId = streamId;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean hasVideo() {
        return publisher.getPublishVideo();
    }
}
