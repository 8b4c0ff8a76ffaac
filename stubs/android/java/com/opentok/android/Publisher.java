// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): the
// camera publisher. There is no camera; cycleCamera does nothing.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public Publisher(Context context) {
        super(context);
    }

    /** Would switch between the front and back camera; there is none. */
    public void cycleCamera() {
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
