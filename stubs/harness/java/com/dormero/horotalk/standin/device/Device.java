/*
 * Stand-in for the Android device around the app under Robolectric: what Android itself would do
 * beyond Robolectric. It runs the services the app starts (HoroTalkWsService), launches the
 * activities it starts, delivers the pushes the backend stand-in sends (plays GCM), registers the
 * ringing tone's media, and lets the main looper run while real network replies arrive. Shared by
 * the tests and the start example; not app code.
 */
package com.dormero.horotalk.standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.dormero.horotalk.R;
import com.dormero.horotalk.service.HoroTalkWsService;
import com.dormero.horotalk.service.MyGcmListenerService;
import com.dormero.horotalk.standin.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

public final class Device {

    /** HoroTalkWsService as Android runs an IntentService: one instance, its intents one after another. */
    private static HoroTalkWsService wsService;
    private static Application wsServiceApp;
    private static int wsStartId;

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the backend stand-in and prepares what the device provides: media, billing. */
    public static void boot() {
        BackendServer.start();
        Application app = app();
        Uri ringing = Uri.parse("android.resource://" + app.getPackageName() + "/raw/ringing");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringing),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        BillingStandIn.register(app);
    }

    /** Runs the main looper and the started services until the condition holds (or fails after timeoutMs). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            sleep(10);
        }
    }

    /** Lets the device run for a while (network replies, polling threads). */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep(10);
        }
    }

    /** One turn: drains the main looper and runs every service the app started meanwhile. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            // Android would start any service the app asks for. Here only HoroTalkWsService runs;
            // every other started service is taken off the queue and dropped.
            if (service.getComponent() != null
                    && HoroTalkWsService.class.getName().equals(service.getComponent().getClassName())) {
                if (wsService == null || wsServiceApp != app()) {
                    wsService = Robolectric.buildService(HoroTalkWsService.class).create().get();
                    wsServiceApp = app();
                }
                ResultReceiver receiver = service.getParcelableExtra("receiver");
                if (receiver != null) {
                    service = new Intent(service).putExtra("receiver", new BinderReceiver(receiver));
                }
                wsService.onStartCommand(service, 0, ++wsStartId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays GCM: hands each push the backend holds for this device token to MyGcmListenerService; returns how many. */
    public static int deliverPushes(String token) {
        List<Bundle> pushes = BackendServer.state().takePushes(token);
        for (Bundle data : pushes) {
            Robolectric.buildService(MyGcmListenerService.class).create().get()
                    .onMessageReceived(app().getString(R.string.gcm_defaultSenderId), data);
        }
        return pushes.size();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStartedActivity() {
        step();
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Launches the activity the given intent names, as Android would. Play's purchase screen is not
     * the app's: it is played by BillingStandIn.deliverBuyResult instead.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        if (BillingStandIn.isPurchaseScreen(intent)) {
            throw new IllegalArgumentException("Play's purchase screen: use BillingStandIn.deliverBuyResult");
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            step();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What Android's binder does with a ResultReceiver sent to a service: the result reaches the
     * receiver through its Handler (Robolectric's ResultReceiver.send calls it on the sender's thread).
     */
    private static final class BinderReceiver extends ResultReceiver {
        private final ResultReceiver target;

        BinderReceiver(ResultReceiver target) {
            super(null);
            this.target = target;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Handler handler = ReflectionHelpers.getField(target, "mHandler");
            if (handler == null) {
                target.send(resultCode, resultData);
            } else {
                handler.post(() -> target.send(resultCode, resultData));
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
