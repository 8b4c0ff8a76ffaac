/*
 * Part of the stand-in for the app's backend servers (unreachable from here): a reply body. A
 * handler returns a Json (an ordered map that Gson writes as a JSON object; null values are left
 * out, as the servers' missing keys are) or a Raw body (bytes with a content type).
 */
package com.dormero.horotalk.standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;

public final class Json extends LinkedHashMap<String, Object> {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A status reply. The text goes under both keys the app's reply classes use for it. */
    public static Json status(int code, String text) {
        return new Json().with("statuscode", code).with("statusdesc", text).with("description", text);
    }

    public static Json ok() {
        return status(0, "success");
    }

    /** An object from key, value pairs. */
    public static Json of(Object... keysAndValues) {
        Json json = new Json();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    public Json with(String key, Object value) {
        put(key, value);
        return this;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /** A non-JSON body (an uploaded file served back). */
    public static final class Raw {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
