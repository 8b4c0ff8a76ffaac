/*
 * Shows the fortune tellers and refreshes them on demand. onCreateView reads the member id from
 * preferences, builds the two-column grid over fortuneList and calls loadFortunes; each swipe
 * calls it again. AsyncHttpResponseHandler runs its callbacks on the thread that created it, here
 * the main thread, so they can touch the list, adapter and spinner directly. A reply with status 0
 * replaces the list in place and notifies the adapter. An error status, an unreadable reply or a
 * failed connection stops the spinner and shows a toast, with no change to the list.
 */
package com.dormero.horotalk.ui.fragment;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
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
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.ui.adapter.FortuneAdapter;
import com.dormero.horotalk.ui.pojo.Fortune;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * The live tab: the fortune tellers from /fortune/list, asked with the member id so that the
 * favourites are the member's, in two columns of FortuneAdapter cards; a swipe reloads them.
 */
public class FortuneListFragment extends Fragment {
    /**
     * Preferences file that onCreateView reads memberId from.
     */
    private static final String PREFS_NAME = "LoginPref";
    private static final String TAG = FortuneListFragment.class.getSimpleName();
    private static final int COLUMNS = 2;

    /**
     * Final and shared with the adapter, which reads this same instance. Loads clear and refill it
     * in place; assigning a new list would leave the adapter showing the old one.
     */
    private final List<Fortune> fortuneList = new ArrayList<Fortune>();
    private FortuneAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Sent as memberid with every load; fixed when the view is created.
     */
    private String memberId;

    public FortuneListFragment() {
        // Required empty public constructor
    }

    public static FortuneListFragment newInstance() {
        return new FortuneListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_fortune_list, container, false);
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        // "-1" is the guest, for whom FortuneAdapter hides the favourite heart.
        memberId = settings.getString("memberId", "-1");

        // Each card is given an equal share of the screen width; a 1080-pixel-wide screen gives
        // 540 per column.
        float width = getResources().getDisplayMetrics().widthPixels / (float) COLUMNS;
        adapter = new FortuneAdapter(getContext(), fortuneList, width, memberId, null);
        RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        recyclerView.setAdapter(adapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFortunes();
            }
        });
        // The first load shows no refresh spinner, since setRefreshing(true) is never called here;
        // the spinner appears only when the user swipes.
        loadFortunes();
        return mainView;
    }

    private void loadFortunes() {
        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberId);
        new AsyncHttpClient().post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/fortune/list",
                paramReq, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // Stopped first, so it also stops when the reply is rejected or fails to
                        // parse below.
                        mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            // A null body or malformed JSON throws here and is caught below,
                            // leaving the list as it was.
                            FortuneList list = new Gson().fromJson(new String(response), FortuneList.class);
                            // A non-zero status shows the server's own message and keeps the
                            // previous list on screen.
                            if (list.statusCode != 0) {
                                CommonUtility.toast(FortuneListFragment.this, list.statusDesc);
                                return;
                            }
                            // Cleared only after the reply was accepted, so a bad load never
                            // empties a list that is already shown.
                            fortuneList.clear();
                            for (FortuneList.FortuneDto dto : list.fortunes) {
                                Fortune fortune = new Fortune(dto.fortuneId, dto.fortuneName, dto.fortuneStatus,
                                        dto.fortuneThumbnail, dto.fortuneTopic, dto.fortuneFavorite, 0);
                                fortune.fortuneRate = dto.fortuneRate;
                                fortune.fortuneVdo = dto.fortuneVdo;
                                fortuneList.add(fortune);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                            // CommonUtility.toast does nothing once the fragment is detached, so a
                            // reply after leaving the screen shows nothing.
                            CommonUtility.toast(FortuneListFragment.this, "Fail to load information");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.e(TAG, "Http return :: " + statusCode, e);
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Any connection failure or error HTTP status lands here; the list keeps
                        // what the previous load left.
                        CommonUtility.toast(FortuneListFragment.this, "Can't connect to server. Please try again");
                    }
                });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
