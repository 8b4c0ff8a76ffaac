/*
 * Keeps outgoing AbstractRequest objects in one process-wide first-in, first-out buffer.
 * getInstance creates that buffer lazily on first use. Producers call push, and consumers call
 * pop, which returns the oldest waiting request or null, so callers poll instead of blocking.
 */
package com.dormero.horotalk.common.queue;

import android.util.Log;

import com.dormero.horotalk.common.queue.request.AbstractRequest;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class HoroRequestQueue {

    private static HoroRequestQueue instance;
    private static final String LOG_TAG = HoroRequestQueue.class.getSimpleName();
    /**
     * The capacity is fixed at 100, and add throws IllegalStateException when the queue is full,
     * so a 101st push with no pop in between fails.
     */
    private BlockingQueue<AbstractRequest> queue = new ArrayBlockingQueue<>(100);


    public static void initInstance() {
        if (instance == null) {
            instance = new HoroRequestQueue();
        }
    }

    public static HoroRequestQueue getInstance() {
        HoroRequestQueue.initInstance();
        return instance;
    }


    public void push(AbstractRequest abstractRequest){
        queue.add(abstractRequest);
    }

    public AbstractRequest pop(){
        AbstractRequest abstractRequest = null;
        try {
            // Checking the size first makes an empty queue return null at once instead of waiting
            // inside take().
            if(queue.size() > 0) {
                abstractRequest = queue.take();
            }
        } catch (InterruptedException e){
            e.printStackTrace();
            Log.e(LOG_TAG,e.getMessage());
        }
        return abstractRequest;

    }
}
