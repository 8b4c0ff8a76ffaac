package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.billing.IabHelper;
import com.dormero.horotalk.billing.IabResult;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.ui.fragment.FortuneListFragment;
import com.dormero.horotalk.ui.fragment.FortuneStatusFragment;
import com.dormero.horotalk.ui.fragment.HomeFragment;
import com.dormero.horotalk.ui.fragment.PurchaseFragment;
import com.dormero.horotalk.ui.fragment.SettingFragment;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub: a toolbar, the selected tab's fragment and a bottom bar. A FORTUNE member gets the
 * fortune bar (status, more); everyone else, the guest included, the customer bar (live, news,
 * shopping, more). The other screens return here with the extras "buyPackage" (shopping tab),
 * "horoLive" (news tab) and "changeFortuneStatus" (status tab, asking to go online). It owns the
 * in-app billing helper that PurchaseFragment takes from getmHelper().
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The same preferences file the other activities read the login from.
     */
    public static final String PREFS_NAME = "LoginPref";
    private static final String TAG = "MainActivity";

    /** Static so the fragments reach it; it is the helper of the MainActivity created last. */
    private static IabHelper mHelper;
    /**
     * This activity's own helper, kept apart from the static one so that onDestroy always disposes
     * the helper this instance created.
     */
    private IabHelper ownHelper;

    private TextView toolbarTitle;
    /** "YES" asks FortuneStatusFragment to go online; used for the first status tab only. */
    private String changeFortuneStatus = "NO";

    public static IabHelper getmHelper() {
        return mHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden; showTab writes each tab's title into toolbarTitle instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        // The public key ships empty, so every purchase fails IabHelper's signature check.
        ownHelper = new IabHelper(this, getString(R.string.billing_public_key));
        // Publish it for the fragments; a MainActivity created later overwrites it.
        mHelper = ownHelper;
        ownHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "In-app billing setup: " + result);
            }
        });

        // With no stored login, memberType is null and the customer bar is shown.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String memberType = settings.getString("memberType", null);
        Intent intent = getIntent();
        BottomBar customerBar = (BottomBar) findViewById(R.id.main_customer_bottom_tab);
        BottomBar fortuneBar = (BottomBar) findViewById(R.id.main_fortune_bottom_tab);

        // Called on the constant, so a null memberType is simply not equal.
        if (HoroTalkConstant.MEMBER_TYPE_FORTUNE.equalsIgnoreCase(memberType)) {
            customerBar.setVisibility(View.GONE);
            fortuneBar.setVisibility(View.VISIBLE);
            // Only the first creation asks; a recreated hub keeps the status the user has set since.
            if (savedInstanceState == null && intent.getBooleanExtra("changeFortuneStatus", false)) {
                changeFortuneStatus = "YES";
            }
            fortuneBar.setDefaultTab(R.id.tab_fortune_home);
            // The bar reports the selected tab at once, which shows the first fragment.
            fortuneBar.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelected(@IdRes int tabId) {
                    if (tabId == R.id.tab_fortune_home) {
                        showTab(FortuneStatusFragment.newInstance(null, changeFortuneStatus), R.string.hub_title_fortune_home);
                        // Reset after the first status fragment, so later returns to this tab do
                        // not ask to go online again.
                        changeFortuneStatus = "NO";
                    } else if (tabId == R.id.tab_fortune_exit) {
                        showTab(SettingFragment.newInstance(null, null), R.string.hub_title_more);
                    }
                }
            });
        } else {
            fortuneBar.setVisibility(View.GONE);
            customerBar.setVisibility(View.VISIBLE);
            // When both extras are set, "buyPackage" wins over "horoLive".
            if (intent.getBooleanExtra("buyPackage", false)) {
                customerBar.setDefaultTab(R.id.tab_customer_shopping);
            } else if (intent.getBooleanExtra("horoLive", false)) {
                customerBar.setDefaultTab(R.id.tab_customer_news);
            } else {
                customerBar.setDefaultTab(R.id.tab_customer_live);
            }
            customerBar.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelected(@IdRes int tabId) {
                    if (tabId == R.id.tab_customer_live) {
                        showTab(FortuneListFragment.newInstance(), R.string.hub_title_live);
                    } else if (tabId == R.id.tab_customer_news) {
                        showTab(HomeFragment.newInstance(), R.string.hub_title_news);
                    } else if (tabId == R.id.tab_customer_shopping) {
                        // The static helper is read when the tab is selected, not when the
                        // listener was made.
                        showTab(PurchaseFragment.newInstance(null, null, mHelper), R.string.hub_title_shopping);
                    } else if (tabId == R.id.tab_customer_more) {
                        showTab(SettingFragment.newInstance(null, null), R.string.hub_title_more);
                    }
                }
            });
        }
    }

    /**
     * replace keeps one tab fragment in the container. Nothing goes on the back stack, so Back
     * leaves the hub rather than stepping through the tabs.
     */
    private void showTab(Fragment fragment, int titleId) {
        toolbarTitle.setText(titleId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    /** A purchase's result goes to the billing helper first; anything else to the fragments. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result the helper does not take, or any result when there is no helper, reaches
        // super and so the fragments.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer MainActivity may have replaced the static helper; clearing it then would cut
        // that one off.
        if (mHelper == ownHelper) {
            mHelper = null;
        }
        ownHelper.dispose();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets Calligraphy apply its fonts to the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
