// Stand-in for com.google.android.gms:play-services-gcm's GcmListenerService (not served by any
// registry): the base of the app's push receiver. There is no network side; a push is delivered
// by calling onMessageReceived(from, data) on the service (the test/run harness does this).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** Called for each downstream message; from is the sender id or a "/topics/..." name. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
