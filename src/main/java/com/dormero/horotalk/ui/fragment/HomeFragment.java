/*
 * Shows the daily horoscope items and refreshes them on a swipe. onCreateView builds a vertical
 * list over horoDailyList and calls loadDaily. The response handler was created on the main
 * thread, so its callbacks run there and can update the list, adapter and spinner. A reply with
 * status 0 replaces the items in place. An error status, unreadable body or failed connection
 * leaves them unchanged and shows a toast.
 */
package com.dormero.horotalk.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.HoroDailyList;
import com.dormero.horotalk.ui.adapter.HoroDailyAdapter;
import com.dormero.horotalk.ui.pojo.HoroDaily;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * The news tab: the daily horoscope content from /horo/daily in HoroDailyAdapter cards (a video
 * item plays in VideoPlayerActivity); a swipe reloads it.
 */
public class HomeFragment extends Fragment {
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Final and handed to the adapter. loadDaily refills this same instance, so the adapter keeps
     * seeing it after each notifyDataSetChanged.
     */
    private final List<HoroDaily> horoDailyList = new ArrayList<HoroDaily>();
    private HoroDailyAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_home, container, false);
        adapter = new HoroDailyAdapter(getContext(), horoDailyList);
        RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
        // Items are shown one per row in a vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDaily();
            }
        });
        // The first load runs without the spinner; only a swipe shows it.
        loadDaily();
        return mainView;
    }

    private void loadDaily() {
        new AsyncHttpClient().post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/horo/daily",
                new RequestParams(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // Done before parsing, so the spinner also stops when the reply is
                        // rejected.
                        mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            // Decoded with the default charset. A null body or malformed JSON
                            // throws and is caught below, keeping the current items.
                            HoroDailyList list = new Gson().fromJson(new String(response), HoroDailyList.class);
                            // A non-zero status shows the server's statusDesc and leaves the
                            // current items on screen.
                            if (list.statusCode != 0) {
                                CommonUtility.toast(HomeFragment.this, list.statusDesc);
                                return;
                            }
                            // Cleared only once the reply was accepted, so a failed reload never
                            // blanks the screen.
                            horoDailyList.clear();
                            for (HoroDailyList.HoroDailyDto dto : list.horoDailies) {
                                horoDailyList.add(new HoroDaily(dto.detail, dto.contentStatus, dto.contentUrl,
                                        dto.subject, dto.contentType, dto.imageThunbnail));
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                            // Does nothing if the fragment is no longer attached.
                            CommonUtility.toast(HomeFragment.this, "Fail to load information");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.e(TAG, "Http return :: " + statusCode, e);
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Covers both error HTTP statuses and no connection at all; only the toast
                        // text tells the user.
                        CommonUtility.toast(HomeFragment.this, "Can't connect to server. Please try again");
                    }
                });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
