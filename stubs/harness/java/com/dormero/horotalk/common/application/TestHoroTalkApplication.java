/*
 * Device harness (test scope, not app code): Robolectric runs this instead of the app's
 * HoroTalkApplication (its "Test" + name rule). On a device Google Play services answers the
 * Facebook SDK's advertising-id bind; under Robolectric that bind gets a null binder and throws on
 * the main looper, and the SDK starts it from HoroTalkApplication.onCreate, before any test's
 * Device.boot(). So the action is declared unbindable first, then the app's own onCreate runs.
 */
package com.dormero.horotalk.common.application;

import static org.robolectric.Shadows.shadowOf;

public class TestHoroTalkApplication extends HoroTalkApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
