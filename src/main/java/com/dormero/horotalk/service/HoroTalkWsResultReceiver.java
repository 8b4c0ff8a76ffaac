package com.dormero.horotalk.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries the results of HoroTalkWsService back to a screen. The Handler given to the
 * constructor decides the thread onReceiveResult runs on; results that arrive while no Receiver
 * is set are dropped.
 */
public class HoroTalkWsResultReceiver extends ResultReceiver {

    /**
     * Setting it to null drops later results, since the ResultReceiver itself can outlive the
     * screen inside the service's Intent.
     */
    private Receiver mReceiver;

    /**
     * A Handler on the main looper brings results to the main thread; with null they run on the
     * thread that sends them.
     */
    public HoroTalkWsResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
