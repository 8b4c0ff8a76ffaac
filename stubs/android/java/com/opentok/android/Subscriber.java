// Stand-in for the OpenTok Android SDK (com.opentok.android, not served by any registry): the
// subscriber with a (plain View) renderer.
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
