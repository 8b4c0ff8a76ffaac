// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): one
// client's connection to a session, with its id and the data it connected with.
package com.opentok.android;

public class Connection {

    private final String connectionId;
    private final String data;

    Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getData() {
        return data;
    }
}
