/*
 * Lists the signed-in member's call records, newest first, grouped under Thai-formatted day
 * headers. onCreate reads memberType from the LoginPref preferences to pick which of two bottom
 * bars to show and how its tabs return to MainActivity. drawScreen then sets up the RecyclerView
 * and requests records from CallServiceClient. The reply comes back through
 * listCdrByCustomerCallBack or listCdrByFortuneCallBack, and both hand it to processData, which
 * rebuilds cdrRows in place and notifies the shared adapter. Pull-to-refresh repeats the same
 * request, and every reply stops the refresh spinner.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.callback.CallbackCustomerCall;
import com.dormero.horotalk.common.domain.BillingCatalogItem;
import com.dormero.horotalk.common.domain.CdrList;
import com.dormero.horotalk.common.domain.HoroSession;
import com.dormero.horotalk.common.service.CallServiceClient;
import com.dormero.horotalk.service.BillingServiceConnection;
import com.dormero.horotalk.ui.adapter.CdrHistoryAdapter;
import com.dormero.horotalk.ui.fragment.FortuneListFragment;
import com.dormero.horotalk.ui.pojo.Cdr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CdrHistoryActivity extends AppCompatActivity implements CallbackCustomerCall  {


  /**
   * Preferences file read for memberId and memberType.
   */
  private static final String PREFS_NAME = "LoginPref";
  private static final String TAG = CdrHistoryActivity.class.getName();
  private FortuneListFragment.OnFragmentInteractionListener mListener;
  private View contentView;
  private CallbackCustomerCall callbackCustomerCall;
  private CallServiceClient callServiceClient;
  private BottomBar mBottomBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cdr_history);
    // The adapter wraps cdrRows itself. Later loads change that list in place and then notify
    // the adapter, so the field must never be given a new list.
    listAdapter = new CdrHistoryAdapter( getBaseContext(), cdrRows, null);
    // This activity is the receiver passed to every CallServiceClient request, so record lists
    // come back to its own callback methods.
    callbackCustomerCall = this;
    callServiceClient = new CallServiceClient();

    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String memberType = settings.getString("memberType", null);
    // Only "FORTUNE", in any case, gets the fortune-teller bar; any other value, including null,
    // gets the customer bar. Both bars are in the layout, and the unused one is hidden.
    if ("FORTUNE".equalsIgnoreCase(memberType))
    {
      BottomBar mBottomBarC = (BottomBar) findViewById(R.id.main_customer_bottom_tab);
      mBottomBarC.setVisibility(View.GONE);
      mBottomBar = (BottomBar) findViewById(R.id.main_fortune_bottom_tab);
      mBottomBar.setVisibility(View.VISIBLE);
      // The exit tab is marked as current. The listener below acts only on the home tab, so
      // selecting any other tab does nothing.
      mBottomBar.setDefaultTab(R.id.tab_fortune_exit);
      mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
        @Override
        public void onTabSelected(@IdRes int tabId) {
          if (tabId == R.id.tab_fortune_home) {
            Intent intent = new Intent(getApplication(), MainActivity.class);
            startActivity(intent);
            finish();
          }
        }
      });
      mBottomBar.onSaveInstanceState();
    } else
    {
      BottomBar mBottomBarF = (BottomBar) findViewById(R.id.main_fortune_bottom_tab);
      mBottomBarF.setVisibility(View.GONE);
      mBottomBar = (BottomBar) findViewById(R.id.main_customer_bottom_tab);
      mBottomBar.setVisibility(View.VISIBLE);
      // The more tab is marked as current. Live, news and shopping each go to MainActivity and
      // finish this screen; news and shopping also use CLEAR_TOP and pass an extra naming the
      // section to open.
      mBottomBar.setDefaultTab(R.id.tab_customer_more);
      mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
        @Override
        public void onTabSelected(@IdRes int tabId) {
          if (tabId == R.id.tab_customer_live) {
            Intent intent = new Intent(getApplication(), MainActivity.class);
            startActivity(intent);
            finish();
          }
          if (tabId == R.id.tab_customer_news) {
            Intent intent = new Intent(getApplication(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("horoLive", true);
            startActivity(intent);
            finish();
          }
          if (tabId == R.id.tab_customer_shopping) {
            Intent intent = new Intent(getApplication(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("buyPackage", true);
            startActivity(intent);
            finish();
          }
        }
      });
      mBottomBar.onSaveInstanceState();

    }

    drawScreen();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  RecyclerView productListView;
  /**
   * Created in onCreate over cdrRows; drawScreen attaches it to the RecyclerView.
   */
  CdrHistoryAdapter listAdapter;

  ProgressBar purchaseProgressBar;
  BillingServiceConnection billingSrvConn = null;

  HashMap<String, BillingCatalogItem> billingCatalog = new HashMap<String, BillingCatalogItem>();
  /**
   * Field initializers run at construction, before onCreate, so this list exists when the adapter
   * is built. It holds header rows and record rows mixed together, in display order.
   */
  List<Cdr> cdrRows = new ArrayList<Cdr>();

  private SwipeRefreshLayout mSwipeRefreshLayout;

  private void drawScreen() {
    productListView = (RecyclerView) findViewById(R.id.products_list);
    // A one-column grid, which lays the rows out as a single vertical list.
    RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getBaseContext(), 1);

    productListView.setLayoutManager(mLayoutManager);
    productListView.setItemAnimator(new DefaultItemAnimator());
    productListView.setAdapter( listAdapter );

    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    final String memberId = settings.getString("memberId", null);
    final String memberType = settings.getString("memberType", null);

    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_purchase_swipe_refresh_layout);

    mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
              @Override
              public void onRefresh() {
                // Only "MEMBER" fetches records by customer; everything else, including null,
                // fetches by fortune-teller. This test differs from the "FORTUNE" check in
                // onCreate, so a null memberType shows the customer bar but asks for
                // fortune-teller records.
                if ("MEMBER".equalsIgnoreCase(memberType))
                {
                  callServiceClient.requestListCdrByCustomer(callbackCustomerCall, memberId);
                } else
                {
                  callServiceClient.requestListCdrByFortune(callbackCustomerCall, memberId);
                }
              }
            }
    );

    // On a fresh instance the list is always empty, so the first load always runs. The spinner is
    // turned on here directly because setRefreshing does not trigger onRefresh.
    if (cdrRows.size() == 0) {
      // initial load
      mSwipeRefreshLayout.setRefreshing(true);
      if ("MEMBER".equalsIgnoreCase(memberType))
      {
        callServiceClient.requestListCdrByCustomer(callbackCustomerCall, memberId);
      } else
      {
        callServiceClient.requestListCdrByFortune(callbackCustomerCall, memberId);
      }
    }

  }

  private void processData(CdrList cdrList)
  {
    // A null list or null cdrs skips the rebuild, so the previous rows stay on screen.
    if (cdrList != null && cdrList.cdrs != null)
    {
      // createTime is compared as a string, newest first. Because it is fixed-width yyyyMMddHHmmss
      // digits, string order matches time order. The sort makes each day's records contiguous,
      // which the header logic below relies on.
      Collections.sort(cdrList.cdrs, new Comparator<CdrList.CdrDto>() {
        @Override
        public int compare(CdrList.CdrDto cdrDto1, CdrList.CdrDto cdrDto2) {
          return cdrDto2.createTime.compareTo(cdrDto1.createTime);
        }
      });
      // Cleared in place rather than replaced, which keeps the adapter's reference valid.
      cdrRows.clear();
      // Day label of the last header added. It starts empty, so the first record always gets a
      // header.
      String date = "";

      Locale lc = new Locale("th", "TH");
      SimpleDateFormat sdfFromJson = new SimpleDateFormat("yyyyMMddHHmmss");
      SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE ที่ dd MMMM yyyy", lc);
      // The year is shifted below, so the format counts Gregorian years (a JVM's th_TH calendar is
      // Buddhist and would add 543 again; Android's is Gregorian).
      sdfDate.setCalendar(new GregorianCalendar(lc));
      // This format has no year field, so the shifted date still gives the same clock time.
      SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", lc);

      for (CdrList.CdrDto cdrDto : cdrList.cdrs) {

        Cdr cdr = new Cdr();
        cdr.setName(cdrDto.name);
        cdr.setCallType(cdrDto.callType);
        cdr.setStatus(cdrDto.status);
        cdr.setUsage(cdrDto.usage);
        cdr.setStartTime(cdrDto.startTime);
        // Record rows show only their body, while header rows show only the date.
        cdr.setShowHeader(false);
        cdr.setShowBody(true);
        Date tmpDate = null;

        try {
          tmpDate = sdfFromJson.parse(cdrDto.createTime);
          // shift to the Buddhist era year
          Calendar cal = Calendar.getInstance();
          cal.setTime(tmpDate);
          cal.add(Calendar.YEAR, 543);
          tmpDate = cal.getTime();
        } catch (ParseException e) {
          // no date to show it under: the record is left out
          e.printStackTrace();
          continue;
        }
        cdr.setPurchaseDisplayDate(sdfDate.format(tmpDate));
        cdr.setPurchaseDisplayTime(sdfTime.format(tmpDate));
        // A new header row is added each time the day label changes. Example: three records, two
        // on one day and one on an earlier day, produce five rows: header, record, record, header,
        // record.
        if (!date.equals(cdr.getPurchaseDisplayDate())) {
          date = cdr.getPurchaseDisplayDate();
          Cdr header = new Cdr();
          header.setPurchaseDisplayDate(sdfDate.format(tmpDate));
          header.setShowHeader(true);
          header.setShowBody(false);
          cdrRows.add(header);
        }
        cdrRows.add(cdr);
      }
      // notifyDataSetChanged is used because the whole list was rebuilt.
      listAdapter.notifyDataSetChanged();
    }
    // The spinner stops for every reply; a failed one leaves the rows as they were.
    mSwipeRefreshLayout.setRefreshing(false);

  }

  @Override
  public void makeCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void callConfirmCallBack(HoroSession horoSession)
  {

  }

  @Override
  public void interimCallBack(HoroSession horoSession) {

  }

  @Override
  public void hangupCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void sessionViewCallBack(HoroSession horoSession) {

  }

  @Override
  public void ringingCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void acceptCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void ratingCallCallBack(HoroSession horoSession) {

  }

  /**
   * Customer and fortune-teller replies share the same row building.
   */
  @Override
  public void listCdrByCustomerCallBack(CdrList p_list) {
    processData(p_list);

  }

  @Override
  public void listCdrByFortuneCallBack(CdrList p_list) {
    processData(p_list);
  }

  @Override
  public void rejectCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void connectCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void ackRingingCallBack(HoroSession horoSession) {

  }

  /**
   * Converts density-independent pixels to pixels for the current screen, rounded to the nearest
   * whole pixel; at a density of 2.0, 8 dp gives 16 px.
   */
  protected int dpToPx(int dp) {
    Resources r = getResources();
    int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    return px;
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

}
