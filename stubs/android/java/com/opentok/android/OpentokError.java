// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): an
// error handed to a session, publisher or subscriber listener.
package com.opentok.android;

public class OpentokError {

    public enum Domain {
        SessionErrorDomain, PublisherErrorDomain, SubscriberErrorDomain
    }

    /** Only the failures this stand-in can produce. */
    public enum ErrorCode {
        InvalidSessionId, AuthorizationFailure, SessionDisconnected, SubscriberServerCannotFindStream
    }

    private final Domain errorDomain;
    private final ErrorCode errorCode;
    private final String message;

    OpentokError(Domain errorDomain, ErrorCode errorCode, String message) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Domain getErrorDomain() {
        return errorDomain;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
