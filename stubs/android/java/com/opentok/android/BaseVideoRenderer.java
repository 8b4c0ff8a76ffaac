// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): the
// renderer of a publisher or subscriber. Nothing is drawn; a style is only logged.
package com.opentok.android;

import android.util.Log;

public class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    /**
     * The SDK's BaseVideoRenderer is abstract, for custom renderers to extend; this one cannot be
     * subclassed outside its package.
     */
    BaseVideoRenderer() {
    }

    public void setStyle(String key, String value) {
        Log.v("BaseVideoRenderer", "setStyle " + key + "=" + value);
    }
}
