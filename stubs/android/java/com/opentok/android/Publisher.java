// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): the
// camera publisher. There is no camera; cycleCamera only records which one is in use.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    private int cameraId = 1;

    public Publisher(Context context) {
        super(context);
    }

    /** Switches between the two cameras (1 front, 0 back). */
    public void cycleCamera() {
        cameraId = cameraId == 1 ? 0 : 1;
    }

    public int getCameraId() {
        return cameraId;
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }
}
