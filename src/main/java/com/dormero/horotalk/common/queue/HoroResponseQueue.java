/*
 * Buffers incoming AbstractResponse objects in a single shared queue that getInstance creates on
 * first call, mirroring HoroRequestQueue. Whoever receives a response pushes it, and a consumer
 * drains it with pop, oldest first, getting null once nothing is queued.
 */
package com.dormero.horotalk.common.queue;

import android.util.Log;

import com.dormero.horotalk.common.queue.response.AbstractResponse;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class HoroResponseQueue {

    private static HoroResponseQueue instance;
    private static final String LOG_TAG = HoroResponseQueue.class.getSimpleName();
    /**
     * The bound is 100 entries. Past that, push throws IllegalStateException from add rather than
     * waiting for space.
     */
    private BlockingQueue<AbstractResponse> queue = new ArrayBlockingQueue<>(100);


    public static void initInstance() {
        if (instance == null) {
            instance = new HoroResponseQueue();
        }
    }

    public static HoroResponseQueue getInstance() {
        HoroResponseQueue.initInstance();
        return instance;
    }


    public void push(AbstractResponse abstractResponse){
        queue.add(abstractResponse);
    }

    public AbstractResponse pop(){
        AbstractResponse abstractResponse = null;
        try {
            // The size guard keeps pop from parking on take() when the queue is empty, so null
            // means "nothing yet".
            if(queue.size() > 0) {
                abstractResponse = queue.take();
            }
        } catch (InterruptedException e){
            e.printStackTrace();
            Log.e(LOG_TAG,e.getMessage());
        }
        return abstractResponse;

    }
}
