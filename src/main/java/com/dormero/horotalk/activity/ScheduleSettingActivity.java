/*
 * Shows a member's weekly working schedule as seven day rows and keeps it in step with a remote
 * service. Each row has an on/off switch and a summary of its hours. onCreate reads the member id
 * from shared preferences, binds the views and attaches listeners. loadScheduleSetting then posts
 * a query and fills each day's switch and hour texts from the JSON reply; onResume repeats that
 * query, so the first start sends it twice. Flipping a switch restyles its row and, if the day has
 * hours, posts the new status through ToggleChgStatus, which reloads everything when the reply is
 * refused or empty. Tapping a day's hour row opens ScheduleSettingTimeActivity with that day's
 * full hour list.
 */
package com.dormero.horotalk.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.domain.ScheduleSetting;

import cz.msebera.android.httpclient.Header;

public class ScheduleSettingActivity extends AppCompatActivity {


    /**
     * Same preference file name the splash screen writes its login state to; the member id is read
     * from it here.
     */
    public static final String PREFS_NAME = "LoginPref";
    private static final String TAG = ScheduleSettingActivity.class.getSimpleName();

    /**
     * Member id read from the "memberId" preference in onCreate, sent as the fortuneid parameter
     * in every request and passed to the hour editor. It is null if that preference was never
     * written; the splash screen stores "-1" for an anonymous user.
     */
    private String fortuneid;

    /**
     * Only assigned in OnClickLinktoTime, once per launch of the hour editor.
     */
    private Intent intent;

    /**
     * One switch per day, Monday to Sunday; a checked switch stands for status "A".
     */
    private Switch switchMon,switchTue,switchWed,switchThu,switchFri,switchSat,switchSun;
    /**
     * Per-day hour rows, shown while the day is switched on and hidden when it is off; tapping one
     * opens the hour editor.
     */
    private LinearLayout linTMon,linTTue,linTWed,linTThu,linTFri,linTSat,linTSun;
    /**
     * Per-day outer rows; the border drawable on one of these marks a switched-off day.
     */
    private LinearLayout linDMon,linDTue,linDWed,linDThu,linDFri,linDSat,linDSun;
    /**
     * Shortened hour summaries (at most 24 characters plus "..."); whether one is non-empty
     * decides if a switch change is posted.
     */
    private TextView txtMon,txtTue,txtWed,txtThu,txtFri,txtSat,txtSun;
    /**
     * Full hour lists per day, handed unchanged to the hour editor as workhour.
     */
    private TextView txtallMon,txtallTue,txtallWed,txtallThu,txtallFri,txtallSat,txtallSun;
    private TextView closeBtn;

    @Override
    public void onResume() {
        super.onResume();
        loadScheduleSetting(fortuneid);
        Log.e(TAG, "loadScheduleSetting");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_setting);

        // Mode 0 is private mode, the same file and key set the splash screen uses.
        SharedPreferences settings = getApplication().getSharedPreferences(PREFS_NAME, 0);
        fortuneid = settings.getString("memberId", null);
        Log.e(TAG, "fortuneid ["+fortuneid+"]");

        // Views must be bound before listeners are attached and before a query reply writes into
        // them.
        bindWidgets();
        Log.e(TAG, "bindWidgets");

        setWidgetsEvent();
        Log.e(TAG, "setWidgetsEvent");

        loadScheduleSetting(fortuneid);
        Log.e(TAG, "loadScheduleSetting");
    }

    private void bindWidgets() {
        switchMon = (Switch) findViewById(R.id.switchMon);
        switchTue = (Switch) findViewById(R.id.switchTue);
        switchWed = (Switch) findViewById(R.id.switchWed);
        switchThu = (Switch) findViewById(R.id.switchThu);
        switchFri = (Switch) findViewById(R.id.switchFri);
        switchSat = (Switch) findViewById(R.id.switchSat);
        switchSun = (Switch) findViewById(R.id.switchSun);

        linTMon = (LinearLayout) findViewById(R.id.timeMon);
        linTTue = (LinearLayout) findViewById(R.id.timeTue);
        linTWed = (LinearLayout) findViewById(R.id.timeWed);
        linTThu = (LinearLayout) findViewById(R.id.timeThu);
        linTFri = (LinearLayout) findViewById(R.id.timeFri);
        linTSat = (LinearLayout) findViewById(R.id.timeSat);
        linTSun = (LinearLayout) findViewById(R.id.timeSun);

        linDMon = (LinearLayout) findViewById(R.id.dayMon);
        linDTue = (LinearLayout) findViewById(R.id.dayTue);
        linDWed = (LinearLayout) findViewById(R.id.dayWed);
        linDThu = (LinearLayout) findViewById(R.id.dayThu);
        linDFri = (LinearLayout) findViewById(R.id.dayFri);
        linDSat = (LinearLayout) findViewById(R.id.daySat);
        linDSun = (LinearLayout) findViewById(R.id.daySun);

        txtMon = (TextView)findViewById(R.id.txtMon);
        txtTue = (TextView)findViewById(R.id.txtTue);
        txtWed = (TextView)findViewById(R.id.txtWed);
        txtThu = (TextView)findViewById(R.id.txtThu);
        txtFri = (TextView)findViewById(R.id.txtFri);
        txtSat = (TextView)findViewById(R.id.txtSat);
        txtSun = (TextView)findViewById(R.id.txtSun);

        txtallMon = (TextView)findViewById(R.id.txtallMon);
        txtallTue = (TextView)findViewById(R.id.txtallTue);
        txtallWed = (TextView)findViewById(R.id.txtallWed);
        txtallThu = (TextView)findViewById(R.id.txtallThu);
        txtallFri = (TextView)findViewById(R.id.txtallFri);
        txtallSat = (TextView)findViewById(R.id.txtallSat);
        txtallSun = (TextView)findViewById(R.id.txtallSun);

        closeBtn = (TextView) findViewById(R.id.closeBtn);
    }

    /**
     * Listeners are attached once; the close label just finishes the activity.
     */
    private void setWidgetsEvent() {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        switchMon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // On: clear the row border and show the hour row. Off: restore the border and hide
                // the hour row. Every day below follows the same pattern.
                if(switchMon.isChecked()){
                    linDMon.setBackgroundResource(0);
                    linTMon.setVisibility(View.VISIBLE);

                    // The status is posted only when the day already has an hour summary, so a day
                    // with no hours changes only on screen. This listener also fires when
                    // loadScheduleSetting calls setChecked with a different state; the hour texts
                    // are set after that call, so on the first load nothing is posted, but on a
                    // reload the previous text is still there and the new state is posted.
                    if(txtMon.length() > 0){
                        ToggleChgStatus("MON","A");
                    }
                }else{
                    linDMon.setBackgroundResource(R.drawable.border);
                    linTMon.setVisibility(View.GONE);

                    if(txtMon.length() > 0){
                        ToggleChgStatus("MON","I");
                    }
                }
            }
        });

        switchTue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(switchTue.isChecked()){
                    linDTue.setBackgroundResource(0);
                    linTTue.setVisibility(View.VISIBLE);

                    if(txtTue.length() > 0){
                        ToggleChgStatus("TUE","A");
                    }
                }else{
                    linDTue.setBackgroundResource(R.drawable.border);
                    linTTue.setVisibility(View.GONE);

                    if(txtTue.length() > 0){
                        ToggleChgStatus("TUE","I");
                    }
                }
            }
        });

        switchWed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(switchWed.isChecked()){
                    linDWed.setBackgroundResource(0);
                    linTWed.setVisibility(View.VISIBLE);

                    if(txtWed.length() > 0){
                        ToggleChgStatus("WED","A");
                    }

                }else{
                    linDWed.setBackgroundResource(R.drawable.border);
                    linTWed.setVisibility(View.GONE);

                    if(txtWed.length() > 0){
                        ToggleChgStatus("WED","I");
                    }

                }
            }
        });

        switchThu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(switchThu.isChecked()){
                    linDThu.setBackgroundResource(0);
                    linTThu.setVisibility(View.VISIBLE);

                    if(txtThu.length() > 0){
                        ToggleChgStatus("THU","A");
                    }
                }else{
                    linDThu.setBackgroundResource(R.drawable.border);
                    linTThu.setVisibility(View.GONE);

                    if(txtThu.length() > 0){
                        ToggleChgStatus("THU","I");
                    }

                }
            }
        });

        switchFri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(switchFri.isChecked()){
                    linDFri.setBackgroundResource(0);
                    linTFri.setVisibility(View.VISIBLE);

                    if(txtFri.length() > 0){
                        ToggleChgStatus("FRI","A");
                    }
                }else{
                    linDFri.setBackgroundResource(R.drawable.border);
                    linTFri.setVisibility(View.GONE);

                    if(txtFri.length() > 0){
                        ToggleChgStatus("FRI","I");
                    }
                }
            }
        });

        switchSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(switchSat.isChecked()){
                    linDSat.setBackgroundResource(0);
                    linTSat.setVisibility(View.VISIBLE);

                    if(txtSat.length() > 0){
                        ToggleChgStatus("SAT","A");
                    }
                }else{
                    linDSat.setBackgroundResource(R.drawable.border);
                    linTSat.setVisibility(View.GONE);

                    if(txtSat.length() > 0){
                        ToggleChgStatus("SAT","I");
                    }

                }
            }
        });

        switchSun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(switchSun.isChecked()){
                    linDSun.setBackgroundResource(0);
                    linTSun.setVisibility(View.VISIBLE);

                    if(txtSun.length() > 0){
                        ToggleChgStatus("SUN","A");
                    }
                }else{
                    linDSun.setBackgroundResource(R.drawable.border);
                    linTSun.setVisibility(View.GONE);

                    if(txtSun.length() > 0){
                        ToggleChgStatus("SUN","I");
                    }

                }
            }
        });



        // Passes the day code and the full hour list, not the shortened summary, to the hour
        // editor.
        linTMon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickLinktoTime("MON",(String) txtallMon.getText());
            }
        });

        linTTue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickLinktoTime("TUE",(String) txtallTue.getText());
            }
        });

        linTWed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickLinktoTime("WED",(String) txtallWed.getText());
            }
        });

        linTThu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickLinktoTime("THU",(String) txtallThu.getText());
            }
        });

        linTFri.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickLinktoTime("FRI",(String) txtallFri.getText());
            }
        });

        linTSat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickLinktoTime("SAT",(String) txtallSat.getText());
            }
        });

        linTSun.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickLinktoTime("SUN",(String) txtallSun.getText());
            }
        });

    }

    /**
     * Starts ScheduleSettingTimeActivity with the member id, the day code ("MON" to "SUN") and the
     * comma-separated hour list as string extras. This activity is not finished, and its onResume
     * reloads the schedule when it comes back.
     */
    private void OnClickLinktoTime(String workday,String workhour){

        intent = new Intent(getApplicationContext(), ScheduleSettingTimeActivity.class);
        intent.putExtra("fortuneid", fortuneid);
        intent.putExtra("workday",workday);
        intent.putExtra("workhour",workhour);
        startActivity(intent);
    }

    /**
     * Posts a day's new status, "A" for on or "I" for off, without waiting. The switch has already
     * changed on screen, so a refused or empty reply triggers a full reload to show the server's
     * state again. A network failure only shows a toast and leaves the switch as the user set it.
     */
    private void ToggleChgStatus(String workday,String workstatus){

        String targetUrl = "https://api2.fortune-service.example/fortune/schedulesetstatus";

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid", fortuneid);
        paramReq.add("workday", workday);
        paramReq.add("workstatus", workstatus);

        client = new AsyncHttpClient();

        client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Decodes the body with the platform default charset.
                String json = new String(response);
                Log.v(TAG, "index=" + json);
                // Only an HTTP 200 reply is examined; other success codes are ignored.
                if (statusCode==200) {
                    Gson gson = new Gson();
                    ScheduleSetting scheduleSetting = gson.fromJson(json, ScheduleSetting.class);

                    // refused or empty: show the days as the server holds them
                    if (scheduleSetting == null || scheduleSetting.statusCode != 0) {
                        // The reload resets every returned day's switch. If it flips a switch
                        // back, the listener fires and, with hour text present, posts that state
                        // again.
                        loadScheduleSetting(fortuneid);
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                  Throwable e) {
                // The error body is guarded, so an empty string is logged when no body arrived.
                Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
                Toast.makeText(getApplicationContext(), "Failure to communicate with server", Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });

    }

    /**
     * Posts the member id to the query endpoint. For each schedule entry in the JSON reply, it
     * sets the matching day's switch, the visibility of its hour row and both hour texts. Days
     * missing from the reply keep their current views, and an empty or missing list changes
     * nothing.
     */
    private void loadScheduleSetting(String memberidStr) {

        String targetUrl = "https://api2.fortune-service.example/fortune/schedulequery";

        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid", fortuneid);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response);
                if (statusCode == 200) {
                    Gson gson = new Gson();
                    ScheduleSetting scheduleSetting = gson.fromJson(json, ScheduleSetting.class);

                    // A null parse result or missing list counts as zero entries, so the loop is
                    // skipped.
                    int size = (scheduleSetting != null && scheduleSetting.schedules != null)
                            ? scheduleSetting.schedules.size() : 0;
                    if (scheduleSetting != null && scheduleSetting.schedules != null && size > 0) {

                        // Two-digit hour codes 00 to 23; the server's workhour joins such codes
                        // with "|".
                        String[] workhour = {"00","01","02","03","04","05","06","07",
                                "08","09","10","11","12","13","14","15","16","17",
                                "18","19","20","21","22","23"};

                        for(int i=0 ; i < size ; i++){
                            ScheduleSetting.ScheduleDto scheduleDto = scheduleSetting.schedules.get(i);

                            Boolean blnstatus ;
                            // Only "A" counts as on; "I" or any other value turns the day off.
                            if(scheduleDto.workstatus.equals("A")){
                                blnstatus = true;
                            }else{
                                blnstatus = false;
                            }

                            // turn "HH|HH" into "HH:00-HH:59,HH:00-HH:59"
                            String strhour = scheduleDto.workhour+"|";
                            // Appending "|" lets each code be found as "HH|", a whole entry.
                            // Example: "09|13" becomes "09|13|", then "09:00-09:59|13|", then
                            // "09:00-09:59|13:00-13:59|", then commas replace the bars.
                            for(int h=0;h<workhour.length;h++){
                                if(strhour.indexOf(workhour[h]+"|") > -1){
                                    strhour = strhour.replace(workhour[h],workhour[h]+":00-"+workhour[h]+":59");
                                }
                            }
                            strhour = strhour.replace("|",",");
                            // Drops the trailing comma. An empty workhour goes from "|" to "," to
                            // "", leaving both texts empty, so that day's switch changes are not
                            // posted.
                            strhour = strhour.substring(0,strhour.length()-1);

                            String showhour = "";
                            // Two ranges plus their comma take 23 characters and fit. Three ranges
                            // take 35 characters and show as the first 24 (two ranges and a comma)
                            // followed by "...".
                            if(strhour.length() > 24){
                                showhour = strhour.substring(0,24)+"...";
                            }else{
                                showhour = strhour;
                            }

                            // Day codes must match exactly; an unknown code is skipped. setChecked
                            // runs before the texts change, which the switch listeners depend on.
                            // The hour row is only made visible here; hiding it is left to the
                            // listener when the state turns off.
                            if(scheduleDto.workday.equals("MON")){
                                switchMon.setChecked(blnstatus);
                                if(blnstatus == true) { linTMon.setVisibility(View.VISIBLE); }
                                txtallMon.setText(strhour);
                                txtMon.setText(showhour);
                            }else if(scheduleDto.workday.equals("TUE")){
                                switchTue.setChecked(blnstatus);
                                if(blnstatus == true) { linTTue.setVisibility(View.VISIBLE); }
                                txtallTue.setText(strhour);
                                txtTue.setText(showhour);
                            }else if(scheduleDto.workday.equals("WED")){
                                switchWed.setChecked(blnstatus);
                                if(blnstatus == true) { linTWed.setVisibility(View.VISIBLE); }
                                txtallWed.setText(strhour);
                                txtWed.setText(showhour);
                            }else if(scheduleDto.workday.equals("THU")){
                                switchThu.setChecked(blnstatus);
                                if(blnstatus == true) { linTThu.setVisibility(View.VISIBLE); }
                                txtallThu.setText(strhour);
                                txtThu.setText(showhour);
                            }else if(scheduleDto.workday.equals("FRI")){
                                switchFri.setChecked(blnstatus);
                                if(blnstatus == true) { linTFri.setVisibility(View.VISIBLE); }
                                txtallFri.setText(strhour);
                                txtFri.setText(showhour);
                            }else if(scheduleDto.workday.equals("SAT")){
                                switchSat.setChecked(blnstatus);
                                if(blnstatus == true) { linTSat.setVisibility(View.VISIBLE); }
                                txtallSat.setText(strhour);
                                txtSat.setText(showhour);
                            }else if(scheduleDto.workday.equals("SUN")){
                                switchSun.setChecked(blnstatus);
                                if(blnstatus == true) { linTSun.setVisibility(View.VISIBLE); }
                                txtallSun.setText(strhour);
                                txtSun.setText(showhour);
                            }

                        }
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                  Throwable e) {
                Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
                // Shows the same toast as a failed status post; the views keep whatever they
                // showed before.
                Toast.makeText(getApplicationContext(),"Failure to communicate with server",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });

    }
}
