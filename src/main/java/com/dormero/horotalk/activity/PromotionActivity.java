/*
 * Runs the promotion screen: it shows the member's invitation link as a QR code, copies that link
 * to the clipboard, and submits gift codes, which can be typed, pre-filled from an opening deep
 * link, or read by a scanner screen. onCreate reads the member id and device token from shared
 * preferences, starts the invitation request, then wires every view. The invitation request, the
 * copy action and the submit action each post to the promotion service with AsyncHttpClient. They
 * parse the JSON with Gson and act only when the HTTP status is 200 and the body's statusCode is 0
 * (submit also handles negative codes). QR images are saved as PNG files in the public Downloads
 * folder under a name built from the current time.
 */
package com.dormero.horotalk.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.domain.PromotionAddResponse;
import com.dormero.horotalk.common.domain.WebInvitation;
import com.dormero.horotalk.common.util.PermissionUtility;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.glxn.qrgen.android.QRCode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PromotionActivity extends AppCompatActivity {

    private static final String TAG = "PromotionActivity";
    public static final String PREFS_NAME = "LoginPref";

    private ImageView qrCodeImage;
    private TextView memberIdCopyTxt;
    private EditText giftCode;
    private Button submitBtn;
    private TextView submitCodeTxt;
    private TextView qrPage;
    private TextView memberIdTxt;
    private String memberid;
    private String refreshedToken;
    private BottomBar mBottomBar;

    /**
     * Reads the file one byte at a time and casts each byte to a char. It builds the text this
     * way, so only single-byte content comes back unchanged. On any exception it prints the stack
     * trace and returns null. The stream is closed in the finally block whether or not reading
     * succeeded.
     */
    private String getdata(File myfile)
    {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(myfile);
            StringBuffer fileContent = new StringBuffer("");
            int n;
            while ((n = fis.read()) != -1)
            {
                fileContent.append((char) n);
            }
            return fileContent.toString();
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        // Read once here and reused by every later submit. It can be null when no token was ever
        // stored.
        refreshedToken = getToken();

        mBottomBar = (BottomBar) findViewById(R.id.main_customer_bottom_tab);
        mBottomBar.setVisibility(View.VISIBLE);
        // The "more" tab is highlighted because this screen belongs to it. Only the three tabs
        // checked below navigate away.
        mBottomBar.setDefaultTab(R.id.tab_customer_more);
        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // All three tabs open MainActivity and finish this screen. The live tab adds no
                // extra. The news and shopping tabs set CLEAR_TOP and pass the "horoLive" or
                // "buyPackage" flag so MainActivity can choose what to show.
                if(tabId == R.id.tab_customer_live){
                    Intent i = new Intent(PromotionActivity.this.getApplication(), MainActivity.class);
                    startActivity(i);
                    finish();
                }
                if(tabId == R.id.tab_customer_news){
                    Intent i = new Intent(PromotionActivity.this.getApplication(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("horoLive",true);
                    startActivity(i);
                    finish();
                }
                if(tabId == R.id.tab_customer_shopping){
                    Intent i = new Intent(PromotionActivity.this.getApplication(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("buyPackage",true);
                    startActivity(i);
                    finish();
                }

            }
        });
        mBottomBar.onSaveInstanceState();

        qrCodeImage = (ImageView) findViewById(R.id.qrCodeImage);
        // The image stays hidden until loadPromotion receives a valid invitation and puts a QR
        // bitmap in it.
        qrCodeImage.setVisibility(View.GONE);
        qrCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image is written only when PermissionUtility grants storage access.
                // Otherwise the tap does nothing.
                if (PermissionUtility.checkPermission(PromotionActivity.this)) {
                    String filename = "";
                    // The cast assumes the drawable is a bitmap. That holds when loadPromotion has
                    // set a QR bitmap, which is also the only point where the image becomes
                    // visible.
                    Bitmap bitmap = ((BitmapDrawable) qrCodeImage.getDrawable()).getBitmap();
                    filename = getFilename();
                    File file = new File(filename);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // The bitmap is written as PNG at quality 100; PNG ignores the quality
                        // value. The name from getFilename ends in ".png" to match.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        Toast.makeText(getApplicationContext(), "บันทึกเรียบร้อย", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "บันทึกไม่สำเร็จ", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        // Mode 0 is private mode. The member id may be null if nothing was stored under
        // "memberId", and it is still passed on to both requests.
        SharedPreferences settings = getApplication().getSharedPreferences(PREFS_NAME, 0);
        memberid = settings.getString("memberId", null);

        loadPromotion(memberid);

        memberIdTxt = (TextView) findViewById(R.id.memberIdTxt);
        memberIdTxt.setText(memberid);

        memberIdCopyTxt = (TextView) findViewById(R.id.memberIdCopyTxt);
        // Tapping the member-id text fetches the same invitation again rather than reusing the QR
        // result. It then copies the sharing link with the member id put in place of the
        // placeholder.
        memberIdCopyTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String targetUrl = "https://api2.promo-service.example/promotion/webinvitation";
                RequestParams paramReq = new RequestParams();
                paramReq.add("memberid", memberid);
                paramReq.add("ftflag", "N");

                AsyncHttpClient client = new AsyncHttpClient();
                client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Log.v(TAG, "index=" + new String(response));
                        if (statusCode == 200) {
                            Gson gson = new Gson();
                            WebInvitation webInvitation = gson.fromJson(new String(response), WebInvitation.class);
                            if (webInvitation != null) {
                                if (webInvitation.statusCode == 0) {
                                    String url = webInvitation.horoPromotion.webSharing.replace("<memeber_id>", memberid);
                                    // The toast is shown before the clipboard is written. Both
                                    // happen only for a body statusCode of 0.
                                    Toast.makeText(getApplicationContext(), "Coppied!", Toast.LENGTH_LONG).show();
                                    ClipboardManager clipboard = (ClipboardManager)
                                            getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("label", url);
                                    clipboard.setPrimaryClip(clip);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.e(TAG, errorResponse == null ? "" : new String(errorResponse), e);
                        Toast.makeText(getApplicationContext(), "Failure to communicate with server", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });

            }
        });

        giftCode = (EditText) findViewById(R.id.giftCode);


        Uri uri = getIntent().getData();
        Log.v(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ uri : " + uri);
        if(uri != null) {
            String giftCodeV = uri.toString().replace("horotalk://promotion/", "");
            Log.v(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ giftCodeV : " + giftCodeV);
            giftCodeV = giftCodeV.toString().replace("://m/", "");
            // The '=' watcher below is not added yet, so keep only the part after the last '=' here
            giftCodeV = giftCodeV.substring(giftCodeV.lastIndexOf("=") + 1);
            Log.v(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ giftCodeV : " + giftCodeV);
            giftCode.setText(giftCodeV);
        }

            submitCodeTxt = (TextView) findViewById(R.id.submitCodeTxt);
            submitCodeTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The code is sent exactly as typed. An empty code is still posted.
                    String code = giftCode.getText().toString();

                    String targetUrl = "https://api2.promo-service.example/promotion/submit";
                    RequestParams paramReq = new RequestParams();
                    paramReq.add("memberid", memberid);
                    paramReq.add("promotioncode", code);
                    paramReq.add("devicetoken", refreshedToken);
                    // The device token may be null here if getToken found none.
                    paramReq.add("appver", "1.1");

                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            Log.v(TAG, "index=" + new String(response));
                            if (statusCode == 200) {
                                Gson gson = new Gson();
                                PromotionAddResponse addResponse = gson.fromJson(new String(response), PromotionAddResponse.class);
                                if (addResponse != null) {
                                    // A statusCode of 0 shows the success dialog, which closes
                                    // this screen. A negative code shows the error dialog and
                                    // keeps the screen open. A positive non-zero code shows
                                    // nothing.
                                    if (addResponse.statusCode == 0) {
                                        makeSuccessDialog(addResponse.statusCode, addResponse.description);
                                    } else if (addResponse.statusCode < 0) {
                                        makeErrorDialog(addResponse.statusCode, addResponse.description);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            Log.e(TAG, errorResponse == null ? "" : new String(errorResponse), e);
                            Toast.makeText(getApplicationContext(), "Failure to communicate with server", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onRetry(int retryNo) {
                        }
                    });
                }
            });

            qrPage = (TextView)findViewById(R.id.qrPage);
            qrPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(PromotionActivity.this.getApplication(), PromotionQrCodeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("promotionQrCode", true);
                    startActivity(i);
                }
            });

            giftCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Keep only the part after the last '='
                    if((giftCode.getText().toString() != null) && (giftCode.getText().toString().indexOf("=") > -1)) {
                        // setText fires onTextChanged again. After the first cut no '=' is left,
                        // so the second call changes nothing and the recursion stops. Example:
                        // "abc=X1" becomes "X1".
                        giftCode.setText(giftCode.getText().toString().substring(giftCode.getText().toString().lastIndexOf("=") + 1));
                    }

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            TextView scanQrCodeLink = (TextView)findViewById(R.id.scanQrCodeLink);
            scanQrCodeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The scanner is started with startActivity, not for a result. Any scanned
                    // code therefore does not come back through onActivityResult.
                    Intent i = new Intent(PromotionActivity.this.getApplication(), QrCodeReaderActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("promotionQrCodeReader", true);
                    startActivity(i);
                }
            });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private String getToken(){
        String token = null;
        try {
            // The token is read from the default shared preferences, not from the "LoginPref" file
            // that holds the member id. Only its presence is logged, never its value.
            token = PreferenceManager.getDefaultSharedPreferences(this).getString("devicetoken", null);
            Log.i(TAG, "GCM Registration Token present: " + (token != null));

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
        return token;
    }

    private void makeSuccessDialog(int statusCode, String statusDesc ) {
        // The HTTP callback can arrive after the activity has started finishing. In that case no
        // dialog is built.
        if(isFinishing()){ return; }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.POPUP_SUCCESS_TITLE);
        alertDialogBuilder
                .setMessage(statusDesc)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming a successful submission closes the promotion screen.
                        PromotionActivity.this.finish();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void makeErrorDialog(int statusCode, String statusDesc ) {
        // Same guard as the success dialog. Here the OK button only dismisses the dialog and
        // leaves the screen open, so the user can correct the code.
        if(isFinishing()){ return; }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.CALL_NOTICE_TITLE);
        alertDialogBuilder
                .setMessage(statusDesc)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void loadPromotion(String memberidStr){
        String targetUrl = "https://api2.promo-service.example/promotion/webinvitation";
        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberidStr);
        paramReq.add("ftflag", "N");

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "index=" + new String(response));
                // The QR image is set and shown only when the HTTP status is 200 and the body's
                // statusCode is 0. Any other reply leaves the image hidden with no message.
                // Network failures show a toast.
                if (statusCode == 200) {
                    Gson gson = new Gson();
                    WebInvitation webInvitation = gson.fromJson(new String(response), WebInvitation.class);
                    if (webInvitation != null) {
                        if (webInvitation.statusCode == 0) {
                            String url = webInvitation.horoPromotion.webSharing.replace("<memeber_id>", memberidStr);
                            // QRGen encodes the final URL, with the member id substituted, into a
                            // bitmap. That bitmap is what the click handler and onActivityResult
                            // later read back from the ImageView.
                            Bitmap qrBitmap = QRCode.from(url).bitmap();
                            qrCodeImage.setImageBitmap(qrBitmap);
                            qrCodeImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, errorResponse == null ? "" : new String(errorResponse), e);
                Toast.makeText(getApplicationContext(), "Failure to communicate with server", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only a RESULT_OK is handled. For request code 1000 the returned image URI first replaces
        // the QR image. For any OK result, whatever bitmap the view currently holds is then saved
        // through saveImageFile.
        if(resCode == RESULT_OK){
            if(reqCode == 1000){
                Uri uri = data.getData();
                qrCodeImage.setImageURI(uri);
            }
            Bitmap bm = ((BitmapDrawable)qrCodeImage.getDrawable()).getBitmap();
            saveImageFile(bm);
        }
    }

    /**
     * Returns the absolute path of the written PNG, or null when opening or writing the file
     * throws an IOException.
     */
    public String saveImageFile(Bitmap bitmap) {
        String filename = "";
        filename = getFilename();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return filename;
    }

    private String getFilename() {
        // Files go to the shared Downloads directory. It is created, with any missing parents, if
        // it does not exist yet.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!file.exists()) {
            file.mkdirs();
        }

        // The name is the current time in milliseconds plus ".png". Saves made at different times
        // therefore get different files.
        File destination = new File(file, "/" + System.currentTimeMillis() + ".png");

        return destination.getAbsolutePath();
    }
}
