// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): the
// renderer of a publisher or subscriber. Nothing is drawn; styles are only recorded.
package com.opentok.android;

import java.util.HashMap;
import java.util.Map;

public class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private final Map<String, String> styles = new HashMap<>();

    BaseVideoRenderer() {
    }

    public void setStyle(String key, String value) {
        styles.put(key, value);
    }

    public String getStyle(String key) {
        return styles.get(key);
    }
}
