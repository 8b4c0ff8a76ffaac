// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): the
// media stream one publisher sends into a session.
package com.opentok.android;

public class Stream {

    private final String streamId;
    private final Connection connection;
    final PublisherKit publisher;

    Stream(String streamId, Connection connection, PublisherKit publisher) {
        this.streamId = streamId;
        this.connection = connection;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    /** The connection of the client that publishes this stream. */
    public Connection getConnection() {
        return connection;
    }

    public boolean hasVideo() {
        return publisher.getPublishVideo();
    }

    public boolean hasAudio() {
        return publisher.getPublishAudio();
    }
}
