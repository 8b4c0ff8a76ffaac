/*
 * Shows the member's notification switches and saves each toggle as soon as it happens. onCreate
 * reads memberId from LoginPref, binds NotifyConfigListAdapter to notifyList with this activity as
 * its CallbackListSelected, and loads the list. The adapter calls onItemSelected on a toggle,
 * which posts only that item. A refused or failed save reloads the whole list, so the switches
 * fall back to what the server returns.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.callback.CallbackListSelected;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.NotifyConfig;
import com.dormero.horotalk.common.domain.Response;
import com.dormero.horotalk.ui.adapter.NotifyConfigListAdapter;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The member's notification settings from /member/notifyconfig, one switch per item; a toggle
 * posts the item's new status ("Y" or "N") to /member/setnotifyconfig.
 */
public class NotifyConfigActivity extends AppCompatActivity implements CallbackListSelected {

    private static final String TAG = NotifyConfigActivity.class.getName();
    public static final String PREFS_NAME = "LoginPref";

    private String memberId;
    // The adapter wraps this list; loads change it in place.
    private final List<NotifyConfig.NotifyConfigItem> notifyList = new ArrayList<>();
    private NotifyConfigListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.notify_config_title);

        memberId = getSharedPreferences(PREFS_NAME, 0).getString("memberId", null);

        // The adapter is given this same list object, which is why each load clears and refills it
        // rather than assigning a new list.
        listAdapter = new NotifyConfigListAdapter(this, notifyList, this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.notifyList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(listAdapter);

        loadNotifyConfig();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void loadNotifyConfig() {
        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberId);
        new AsyncHttpClient().post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/member/notifyconfig",
                paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "notifyconfig response :: " + new String(response));
                NotifyConfig config = new Gson().fromJson(new String(response), NotifyConfig.class);
                // On a null or nonzero answer the rows already on screen stay; only a successful
                // answer replaces them.
                if (config == null || config.statusCode != 0) {
                    CommonUtility.toast(getApplicationContext(), config == null ? "SERVER ERROR" : config.statusDesc);
                    return;
                }
                // The list is cleared before the null check, so a successful answer without
                // notifyList empties the screen instead of keeping old rows. notifyDataSetChanged
                // then redraws every row, because the whole content may have changed.
                notifyList.clear();
                if (config.notifyList != null) {
                    notifyList.addAll(config.notifyList);
                }
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "notifyconfig :: " + statusCode, e);
                CommonUtility.toast(getApplicationContext(), getString(R.string.server_unreachable));
            }
        });
    }

    /** A switch was toggled: the adapter has already put the new status on the item. */
    @Override
    public void onItemSelected(Object itemSelected) {
        // The cast relies on the adapter passing NotifyConfigItem objects; any other type throws
        // ClassCastException here.
        NotifyConfig.NotifyConfigItem item = (NotifyConfig.NotifyConfigItem) itemSelected;
        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberId);
        paramReq.add("notifyid", item.notifyId);
        // notifyStatus is read after the adapter has changed it, so the posted status is the
        // switch's new position, for example "N" right after a switch is turned off.
        paramReq.add("status", item.notifyStatus);
        new AsyncHttpClient().post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/member/setnotifyconfig",
                paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "setnotifyconfig response :: " + new String(response));
                Response result = new Gson().fromJson(new String(response), Response.class);
                // On success nothing is redrawn, since the item already holds the saved status.
                if (result == null || result.statusCode != 0) {
                    // Not saved: show the message and the server's settings again.
                    CommonUtility.toast(getApplicationContext(), result == null ? "SERVER ERROR" : result.statusDesc);
                    loadNotifyConfig();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "setnotifyconfig :: " + statusCode, e);
                CommonUtility.toast(getApplicationContext(), getString(R.string.server_unreachable));
                // A network failure is handled like a refusal and reloads the list from the
                // server.
                loadNotifyConfig();
            }
        });
    }
}
