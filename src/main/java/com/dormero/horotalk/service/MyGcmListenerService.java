/*
 * Turns incoming push messages into either an incoming-call screen or a status-bar notification.
 * When the bundle's "ringing" value is "1", the payload fields are copied into a map. An
 * acknowledgment with the session and fortune ids is then posted through a blocking HTTP client.
 * FortuneCallActivity is opened with that map only if it is not already active, and it gets a
 * customer image when the response has one. Any other push is URL-decoded, announced by a local
 * "misscall" broadcast and posted as a notification. A title containing "Session" also wipes the
 * stored login, logs out of Facebook and starts the login screen.
 */
package com.dormero.horotalk.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.dormero.horotalk.R;
import com.dormero.horotalk.activity.FortuneCallActivity;
import com.dormero.horotalk.activity.LoginActivity;
import com.dormero.horotalk.common.domain.HoroSession;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // message is only logged; all handling below reads other keys of the bundle.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        // only key names are logged; values may hold credentials
        Set<String> keys = data.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Log.v(TAG, "key: " + key);
        }

        // A key missing from the bundle yields null; these two ids go into the acknowledgment
        // request unchanged.
        final String sessionid = data.getString("sessionid");
        final String fortuneid = data.getString("fortuneid");

        // This map travels as the call screen's "pushData" extra; a HashMap is Serializable, which
        // putExtra needs, and absent keys are stored with null values.
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("apikey", data.getString("apikey"));
        hashMap.put("sessionid", data.getString("sessionid"));
        hashMap.put("fortunetoken", data.getString("fortunetoken"));
        hashMap.put("calltype", data.getString("calltype"));
        hashMap.put("title", data.getString("title"));
        hashMap.put("body", data.getString("body"));
        hashMap.put("fortuneid", data.getString("fortuneid"));
        hashMap.put("customerid", data.getString("customerid"));
        hashMap.put("customername", data.getString("customername"));
        hashMap.put("ringing", data.getString("ringing"));

        // Only whether apikey and fortunetoken exist is logged, matching the key-only logging
        // above.
        Log.d(TAG, "apikey present: " + (data.getString("apikey") != null));
        Log.d(TAG, "sessionid: " + data.getString("sessionid"));
        Log.d(TAG, "fortunetoken present: " + (data.getString("fortunetoken") != null));
        Log.d(TAG, "calltype: " + data.getString("calltype"));
        Log.d(TAG, "ringing: " + data.getString("ringing"));

        // The compare ignores case and returns false for a missing key, so anything but "1" (null
        // included) takes the notification path.
        if ("1".equalsIgnoreCase(data.getString("ringing"))) {
            Log.v(TAG, "FortuneCallActivity.isActive() : " + FortuneCallActivity.isActive());

            // Both paths acknowledge the ring; the flag only decides whether the call screen is
            // started, so a ring arriving while it is shown is acknowledged without opening
            // another one.
            if (!FortuneCallActivity.isActive()) {

                requestAckringing(sessionid, fortuneid, hashMap, true);

            }
            else {
                requestAckringing(sessionid, fortuneid, hashMap, false);
            }
        } else {

            String title = data.getString("title");
            // For type "notice" (any case) the body comes from subject instead of detail; e.g.
            // type "Notice" with subject "Hi%20there" ends up as the body "Hi there" after
            // decoding.
            String type = data.getString("type");
            String messagePush = data.getString("detail");
            if ("notice".equalsIgnoreCase(type)) {
                messagePush = data.getString("subject");
            }

            // Decoding turns "+" into a space and %XX sequences into UTF-8 bytes; null becomes ""
            // so the indexOf checks below always have a string. A malformed % sequence throws
            // IllegalArgumentException, which this catch does not handle.
            try {
                if (title != null) {
                    title = java.net.URLDecoder.decode(title, "UTF-8");
                } else {
                    title = "";
                }
                if (messagePush != null) {
                    messagePush = java.net.URLDecoder.decode(messagePush, "UTF-8");
                } else {
                    messagePush = "";
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // These log the raw, still-encoded bundle values, not the decoded title and body.
            Log.d(TAG, "title: " + data.getString("title"));
            Log.d(TAG, "type: " + data.getString("type"));
            Log.d(TAG, "subject: " + data.getString("subject"));
            Log.d(TAG, "detail: " + data.getString("detail"));
            // Every non-ringing push sends this in-process broadcast before any notification; its
            // only extra is the constant "data".
            Intent intent = new Intent("misscall");
            // You can also include some extra data.
            intent.putExtra("message", "data");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Each logs -1 when the word is absent; indexOf is case-sensitive, so a title with
            // "session" in lower case does not trigger the logout path.
            Log.d(TAG, "expire: " + title.indexOf("Expire"));
            Log.d(TAG, "Session: " + title.indexOf("Session"));


            // Checks the decoded title (empty when the push has none). A title containing
            // "Session" clears the login and sends the user to the login screen.
            if (title.indexOf("Session") > -1) {
                Log.d(TAG, "push: sendNotificationWithLogout");
                sendNotificationWithLogout(title, messagePush);
            } else {
                Log.d(TAG, "push: sendNotification");
                sendNotification(title, messagePush);
            }
        }
    }

    /**
     * SyncHttpClient blocks the calling thread and runs the handler before post returns, so any
     * activity start happens inside this call; the POST is sent whether or not openActivity is
     * set.
     */
    public void requestAckringing(String sessionId, String fortuneid, final HashMap<String, String> hashMap, final boolean openActivity) {

        SyncHttpClient client = new SyncHttpClient();
        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid", fortuneid);
        paramReq.add("sessionid", sessionId);
        client.post("https://api2.service.example/call/ackringing", paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // The handler's onSuccess covers 2xx replies, but only exactly 200 is acted on;
                // e.g. 204 neither logs nor opens anything.
                if (statusCode == 200) {
                    Log.v(TAG, "requestAckringing response text=" + new String(response));

                    if (openActivity) {
                        Gson gson = new Gson();
                        // The body is read with the platform's default charset and parsed as a
                        // HoroSession; an empty body gives null, while malformed JSON throws from
                        // fromJson.
                        HoroSession horoSession = gson.fromJson(new String(response), HoroSession.class);


                        // The image is added to the same map captured from the caller, so the call
                        // screen gets it only when the response carried one.
                        if (horoSession != null && horoSession.customerImage != null)
                            hashMap.put("customerImage", horoSession.customerImage);

                        Intent fortuneCalling = new Intent(getApplicationContext(), FortuneCallActivity.class);
                        fortuneCalling.putExtra("pushData", hashMap);
                        // NEW_TASK is required because the activity is started from a service
                        // rather than from an activity.
                        fortuneCalling.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(fortuneCalling);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // The call still rings on this device; the screen opens without the customer image.
                if (openActivity) {
                    Intent fortuneCalling = new Intent(getApplicationContext(), FortuneCallActivity.class);
                    fortuneCalling.putExtra("pushData", hashMap);
                    fortuneCalling.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fortuneCalling);
                }
            }
        });


    }

    /**
     * The content title is always "HoroTalk" and the text is the decoded body; no content intent
     * is set here, unlike the logout variant.
     */
    private void sendNotification(String title, String message) {

        Context context = getBaseContext();
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("HoroTalk")
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{1000, 1000})
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setLights(0xffff0000, 3000, 3000);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is shared with sendNotificationWithLogout, so each new push replaces the previous
        // notification instead of adding another.
        mNotificationManager.notify(0, mBuilder.build());


    }

    /**
     * Wipes every entry in "LoginPref", logs out of Facebook, posts a notification that opens the
     * login screen, and then starts the login screen at once.
     */
    private void sendNotificationWithLogout(String title, String message) {

        SharedPreferences settings = getApplicationContext().getSharedPreferences("LoginPref", Context.MODE_PRIVATE);

        // commit writes synchronously, so the preferences are already empty when LoginActivity
        // starts below.
        settings.edit().clear().commit();

        try {

            // Catching Throwable keeps any failure in the Facebook logout from stopping the
            // notification and the redirect.
            com.facebook.login.LoginManager.getInstance().logOut();

        } catch (Throwable e) {

            Log.e(TAG, "", e);

        }


        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; CLEAR_TOP removes activities
        // above an existing LoginActivity in its task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("HoroTalk")
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{1000, 1000})
                .setContentText(message)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(0xffff0000, 3000, 3000)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());

        // The login screen opens right away rather than waiting for a tap; NEW_TASK is needed
        // because the application context is not an activity.
        Intent intentLogin = new Intent(getApplication(), LoginActivity.class);
        intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentLogin);
    }

    /**
     * Returns the token cached under "devicetoken" in the default preferences, or else asks
     * InstanceID for a GCM token for the sender id resource; any exception is logged and yields
     * null.
     */
    private String getToken() {
        String deviceToken = null;
        try {
            deviceToken = PreferenceManager.getDefaultSharedPreferences(this).getString("devicetoken", null);
            Log.i(TAG, "GCM Registration Token: " + deviceToken);
            if (deviceToken == null) {
                InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                deviceToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            }

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            deviceToken = null;
        }

        return deviceToken;

    }
}
