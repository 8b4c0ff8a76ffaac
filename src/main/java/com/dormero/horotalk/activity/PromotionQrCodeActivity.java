/*
 * Shows the logged-in member's promotion QR code and lets them save it as an image or copy their
 * invitation link. onCreate wires bottom-bar navigation back to MainActivity, reads the member id
 * from the LoginPref preferences and calls loadPromotion. loadPromotion posts that id to the
 * web-invitation service, puts the id into the returned sharing template, draws the link as a QR
 * bitmap and only then makes the image visible. The save link writes that bitmap as a PNG into the
 * public Downloads folder through getFilename. The copy link sends the same request again and puts
 * the filled-in link on the clipboard.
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
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import com.dormero.horotalk.common.domain.WebInvitation;
import com.dormero.horotalk.common.util.PermissionUtility;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.glxn.qrgen.android.QRCode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PromotionQrCodeActivity extends AppCompatActivity {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ImageView qrCodeImage;
    private EditText giftCode;
    private TextView scanQrCodeLink;
    private TextView submitCodeTxt;
    private TextView memberIdTxt;
    private TextView memberIdCopyTxt;

    /**
     * Device token read by getToken during onCreate; null when none is stored or reading fails.
     */
    private String refreshedToken;

    private BottomBar mBottomBar;

    /**
     * Preferences file that holds the logged-in member's id under the key "memberId"; onCreate
     * reads it with mode 0, which is MODE_PRIVATE.
     */
    public static final String PREFS_NAME = "LoginPref";
    private String memberid;

    private static final String TAG = "PromotionActivity";

    /**
     * Reads the file one byte at a time and casts each byte to a char, so only single-byte text
     * comes back unchanged; a multi-byte UTF-8 character becomes several chars. Any exception is
     * printed and turns into a null result, and the stream is closed in finally either way.
     */
    private String getdata(File myfile) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(myfile);
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = fis.read()) != -1) {
                sb.append((char) ch);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_qr_code);
        // getToken must run after the activity has a context, because it opens the default shared
        // preferences.
        refreshedToken = getToken();

        //Bottom Bar
        mBottomBar = (BottomBar) findViewById(R.id.main_customer_bottom_tab);
        mBottomBar.setVisibility(View.VISIBLE);
        // Preselects the tab_customer_more entry so this screen shows under that tab.
        mBottomBar.setDefaultTab(R.id.tab_customer_more);

        // Every handled tab opens MainActivity and then calls finish(), which removes this screen
        // from the back stack; news and shopping also set CLEAR_TOP and pass a true boolean extra,
        // "horoLive" or "buyPackage".
        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {

                if (tabId == R.id.tab_customer_live) {

                    Intent horoTalkIntent = new Intent(getApplication(), MainActivity.class);
                    startActivity(horoTalkIntent);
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



        qrCodeImage = findViewById(R.id.qrCodeImage);
        // Hidden until loadPromotion has drawn a real code; the save handler below treats VISIBLE
        // as the sign that there is a bitmap worth saving.
        qrCodeImage.setVisibility(View.GONE);


        scanQrCodeLink = findViewById(R.id.scanQrCodeLink);
        scanQrCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nothing to save until loadPromotion shows the QR code (the layout's placeholder is no code)
                if (qrCodeImage.getVisibility() == View.VISIBLE && PermissionUtility.checkPermission(PromotionQrCodeActivity.this)) {
                    // The drawable is the one loadPromotion set through setImageBitmap, so the
                    // cast to BitmapDrawable holds whenever the image is visible.
                    Bitmap bitmap = ((BitmapDrawable) qrCodeImage.getDrawable())
                            .getBitmap();

                    // Each save gets a fresh millisecond-stamped name, so saving twice keeps both
                    // files.
                    String savedFileName = getFilename();
                    File file = new File(savedFileName);

                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                        Toast.makeText(getApplicationContext(), "บันทึกเรียบร้อย", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "บันทึกไม่สำเร็จ", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });



        SharedPreferences settings = getApplication().getSharedPreferences(PREFS_NAME, 0);
        // The final local, not the field of the same name, is what the copy handler captures; it
        // is null when no member has logged in.
        final String memberid = settings.getString("memberId", null);

        // Safe to call before the text views are bound, because the response callback only touches
        // qrCodeImage, which is already bound above.
        loadPromotion(memberid);

        memberIdTxt = findViewById(R.id.memberIdTxt);
        memberIdTxt.setText(memberid);

        memberIdCopyTxt = findViewById(R.id.memberIdCopyTxt);
        memberIdCopyTxt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Sends the same memberid and ftflag pair as loadPromotion. On a good reply it
                // copies the link instead of drawing it.
                String targetUrl = "https://service.example/promotion/webinvitation";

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
                        // Only HTTP 200 is handled; any other success code ends with no feedback
                        // to the user.
                        if (statusCode == 200) {
                            Gson gson = new Gson();
                            WebInvitation webInvitation = gson.fromJson(new String(response), WebInvitation.class);
                            // A statusCode of 0 in the JSON body marks success; any other value is
                            // ignored silently.
                            if (webInvitation != null && webInvitation.statusCode == 0) {
                                // String.replace swaps every "<memeber_id>" token, so for member
                                // 12345 a template ending "?id=<memeber_id>" becomes "?id=12345".
                                String url = webInvitation.horoPromotion.webSharing.replace("<memeber_id>", memberid);

                                //copy promotion url to clip board
                                Toast.makeText(getApplicationContext(), "Coppied!", Toast.LENGTH_LONG).show();

                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("label", url);
                                clipboard.setPrimaryClip(clip);

                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // errorResponse is null when the failure has no body, so an empty string
                        // is logged in its place.
                        Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
                        Toast.makeText(PromotionQrCodeActivity.this.getApplicationContext(), "Failure to communicate with server", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onRetry(int retryNo) {

                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its configured fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Reads "devicetoken" from the default shared preferences and returns null if the key is
     * missing or the read throws. The info log is written even when the value is null.
     */
    private String getToken() {
        String token = null;

        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            token = sharedPreferences.getString("devicetoken", null);
            Log.i(TAG, "GCM Registration Token loaded");

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }

        return token;
    }

    /**
     * Shows a dialog that cannot be cancelled, whose OK button finishes the activity. It is
     * skipped while the activity is finishing, because showing a dialog on a closing window fails.
     */
    private void makeSuccessDialog(int code, String msg) {

        //Show Alert dialog
        if (!isFinishing()) {
            // build alert dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set dialog title
            alertDialogBuilder.setTitle(R.string.POPUP_SUCCESS_TITLE);

            // show alert
            alertDialogBuilder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {

                            finish();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show alert dialog
            alertDialog.show();
        }
    }

    /**
     * Same guard as makeSuccessDialog, but OK only closes the dialog and the activity stays open.
     */
    private void makeErrorDialog(int code, String msg) {

        //Show Alert dialog
        if (!isFinishing()) {
            // build alert dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set dialog title
            alertDialogBuilder.setTitle(R.string.CALL_NOTICE_TITLE);

            // show alert
            alertDialogBuilder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {


                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show alert dialog
            alertDialog.show();
        }
    }

    private void loadPromotion(final String memberid){
        String targetUrl = "https://service.example/promotion/webinvitation";

        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberid);
        paramReq.add("ftflag", "N");

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

            @Override public void onStart() {
            }

            @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "index=" + new String(response));
                if (statusCode == 200) {
                    Gson gson = new Gson();
                    WebInvitation webInvitation = gson.fromJson(new String(response), WebInvitation.class);
                    if (webInvitation != null && webInvitation.statusCode == 0) {
                        String url = webInvitation.horoPromotion.webSharing.replace("<memeber_id>", memberid);
                        // QRGen encodes the filled-in link at its default bitmap size.
                        Bitmap myBitmap = QRCode.from(url).bitmap();
                        qrCodeImage.setImageBitmap(myBitmap);
                        // Made visible only after the bitmap is set, which enables the save link.
                        qrCodeImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
                Toast.makeText(PromotionQrCodeActivity.this.getApplicationContext(), "Failure to communicate with server", Toast.LENGTH_LONG).show();
            }

            @Override public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Any RESULT_OK reply saves the image. For request code 1000 the returned URI first replaces
     * the image, and other codes save whatever the view already holds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case 1000:
                    qrCodeImage.setImageURI(data.getData());
                    break;
            }

            // The cast requires the current drawable to be a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) qrCodeImage.getDrawable())
                    .getBitmap();

            saveImageFile(bitmap);
        }
    }

    /**
     * Returns the absolute path written, or null when opening or writing the file throws
     * IOException.
     */
    public String saveImageFile(Bitmap bitmap) {

        String savedFileName = getFilename();

        try {
            FileOutputStream outputStream = new FileOutputStream(savedFileName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return savedFileName;
    }

    /**
     * Builds a path in the public Downloads directory and creates the directory if it is absent.
     * The name is the current epoch milliseconds plus ".png", for example "<millis>.png", and File
     * joins the leading "/" as a plain child path.
     */
    private String getFilename() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!file.exists()) {
            file.mkdirs();
        }

        File destination = new File(file, "/" + System.currentTimeMillis() + ".png");

        return destination.getAbsolutePath();
    }
}
