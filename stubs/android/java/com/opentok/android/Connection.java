// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): one
// client's connection to a session, with its id.
package com.opentok.android;

public class Connection {

    private final String connectionId;

    Connection(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
