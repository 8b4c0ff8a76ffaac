/*
 * Lets a member edit their profile. On creation it fetches the record from /member/detail and
 * fills four text fields and the picture. The save button checks the fields and posts them to
 * /member/modify. Picking a gallery picture starts a second chain: the picture is decoded and
 * recompressed, uploaded to /member/uploadavatar, and the returned address is kept in
 * uploadedAvatar. MemberServiceClient is then asked to make that address the avatar, with this
 * activity passed as the CallbackMember whose modifyAvatarCallBack completes the change. memberId
 * is set once in onCreate and every request carries it, and each answer is parsed with Gson, where
 * a statusCode of 0 means success.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.callback.CallbackMember;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.Login;
import com.dormero.horotalk.common.domain.Response;
import com.dormero.horotalk.common.domain.Upload;
import com.dormero.horotalk.common.service.MemberServiceClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Edits the member's profile (extra "memberId"): loads it from /member/detail, saves the changed
 * fields to /member/modify and ends with RESULT_OK. A picture from the gallery is uploaded as the
 * "media" part of /member/uploadavatar and then set as the avatar through MemberServiceClient.
 */
public class MemberModifyActivity extends AppCompatActivity implements CallbackMember {

    private static final String TAG = MemberModifyActivity.class.getName();
    public static final String PREFS_NAME = "LoginPref";
    private static final int SELECT_FILE = 1;

    private String memberId;
    /** The address of the last uploaded picture, until the server has set it as the avatar. */
    private String uploadedAvatar;
    private ImageView memberImage;
    private EditText firstname;
    private EditText lastname;
    private EditText email;
    private EditText phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_modify);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.member_modify_title);

        // The intent extra takes precedence; without it, the signed-in member's id stored in
        // LoginPref is used, so the screen can also be opened with no extra at all.
        memberId = getIntent().getStringExtra("memberId");
        if (memberId == null) {
            memberId = getSharedPreferences(PREFS_NAME, 0).getString("memberId", null);
        }

        memberImage = (ImageView) findViewById(R.id.memberImage);
        firstname = (EditText) findViewById(R.id.firstname);
        lastname = (EditText) findViewById(R.id.lastname);
        email = (EditText) findViewById(R.id.email);
        phone = (EditText) findViewById(R.id.phone);

        // One listener serves both the picture and the change link, so either one opens the same
        // chooser.
        View.OnClickListener pickImage = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                galleryIntent();
            }
        };
        memberImage.setOnClickListener(pickImage);
        findViewById(R.id.changeImage).setOnClickListener(pickImage);
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });

        // The fields start empty and are filled only when /member/detail answers; anything typed
        // before that answer arrives is overwritten by setText.
        loadProfile();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void loadProfile() {
        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberId);
        new AsyncHttpClient().post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/member/detail",
                paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "member/detail response :: " + new String(response));
                Login login = new Gson().fromJson(new String(response), Login.class);
                // Three failures share one toast: a body that Gson turns into null gives "SERVER
                // ERROR", while a nonzero statusCode or a missing member shows the server's
                // statusDesc. In every case the fields are left as they were.
                if (login == null || login.statusCode != 0 || login.member == null) {
                    CommonUtility.toast(getApplicationContext(), login == null ? "SERVER ERROR" : login.statusDesc);
                    return;
                }
                firstname.setText(login.member.memberFirstname);
                lastname.setText(login.member.memberLastname);
                email.setText(login.member.memberEmail);
                phone.setText(login.member.memberPhone);
                showImage(login.member.memberImage);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "member/detail :: " + statusCode, e);
                CommonUtility.toast(getApplicationContext(), getString(R.string.server_unreachable));
            }
        });
    }

    private void showImage(String url) {
        // An empty or null address keeps the layout's default picture. Nothing is loaded once the
        // activity is finishing, because the answer can arrive after the user has left the screen.
        if (!TextUtils.isEmpty(url) && !isFinishing()) {
            Glide.with(this).load(url).into(memberImage);
        }
    }

    /** Checks the fields (errors go on the field, nothing is sent), then posts them. */
    private void saveProfile() {
        String first = firstname.getText().toString().trim();
        String mail = email.getText().toString().trim();
        if (first.isEmpty()) {
            firstname.setError(getString(R.string.member_modify_error_firstname));
            firstname.requestFocus();
            return;
        }
        if (!mail.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            email.setError(getString(R.string.member_modify_error_email));
            email.requestFocus();
            return;
        }

        // Every field is sent trimmed on each save, changed or not, including an empty email or
        // phone; last name and phone are not checked.
        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberId);
        paramReq.add("firstname", first);
        paramReq.add("lastname", lastname.getText().toString().trim());
        paramReq.add("email", mail);
        paramReq.add("phone", phone.getText().toString().trim());
        new AsyncHttpClient().post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/member/modify",
                paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "member/modify response :: " + new String(response));
                Response result = new Gson().fromJson(new String(response), Response.class);
                if (result != null && result.statusCode == 0) {
                    CommonUtility.toast(getApplicationContext(), getString(R.string.member_modify_saved));
                    // RESULT_OK tells the caller that the profile changed, and finish() returns to
                    // it only after the server has accepted the save. A refusal keeps the screen
                    // open with the entered values.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    CommonUtility.toast(getApplicationContext(), result == null ? "SERVER ERROR" : result.statusDesc);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "member/modify :: " + statusCode, e);
                CommonUtility.toast(getApplicationContext(), getString(R.string.server_unreachable));
            }
        });
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.profile_select_picture)), SELECT_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser started by galleryIntent is handled, and only when a picture was
        // actually picked; a cancelled chooser comes back without data and changes nothing.
        if (requestCode == SELECT_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadImage(data.getData());
        }
    }

    /** Shrinks the picture to a JPEG in the cache and uploads it as the "media" part. */
    private void uploadImage(Uri uri) {
        Bitmap bitmap = null;
        // Decoding can fail in two ways: by exception (an unreadable stream, or a RuntimeException
        // such as SecurityException from the resolver), or by BitmapFactory returning null for
        // data that is not an image. Both leave bitmap null.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "read " + uri, e);
        }
        if (bitmap == null) {
            CommonUtility.toast(getApplicationContext(), "Cannot read the picture");
            return;
        }
        // The picked picture is shown at once, before the upload, so the preview does not tell
        // whether the server accepted it.
        memberImage.setImageBitmap(bitmap);

        // The millisecond timestamp gives each upload its own file name in the cache directory;
        // both upload callbacks delete the file again.
        final File destination = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        RequestParams paramReq = new RequestParams();
        // Try-with-resources closes the stream before the post starts, so the whole JPEG at
        // quality 80 is on disk before it is attached. put throws FileNotFoundException, an
        // IOException, if the file cannot be found, and the method then stops without uploading.
        try (FileOutputStream out = new FileOutputStream(destination)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            paramReq.put("media", destination, "image/jpeg");
        } catch (IOException e) {
            Log.e(TAG, "write " + destination, e);
            return;
        }
        new AsyncHttpClient().post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/member/uploadavatar",
                paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                destination.delete();
                Log.v(TAG, "uploadavatar response :: " + new String(response));
                Upload upload = new Gson().fromJson(new String(response), Upload.class);
                if (upload != null && upload.statusCode == 0 && upload.avatar != null) {
                    // The address is kept before the second request because modifyAvatarCallBack
                    // receives only a Response and needs the address to update the stored login
                    // picture.
                    uploadedAvatar = upload.avatar;
                    new MemberServiceClient().requestModifyAvatar(MemberModifyActivity.this, memberId, upload.avatar);
                } else {
                    CommonUtility.toast(getApplicationContext(), upload == null ? "SERVER ERROR" : upload.description);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                destination.delete();
                Log.e(TAG, "uploadavatar :: " + statusCode, e);
                CommonUtility.toast(getApplicationContext(), getString(R.string.server_unreachable));
            }
        });
    }

    /** The avatar is set: the stored login picture follows it and the caller is told of a change. */
    @Override
    public void modifyAvatarCallBack(Response response) {
        if (response != null && response.statusCode == 0) {
            // commit() writes the preference synchronously. setResult without finish lets the user
            // keep editing, while the caller still learns of the change when the screen closes.
            getSharedPreferences(PREFS_NAME, 0).edit().putString("image", uploadedAvatar).commit();
            setResult(RESULT_OK);
            CommonUtility.toast(getApplicationContext(), getString(R.string.member_modify_avatar_saved));
        } else {
            CommonUtility.toast(getApplicationContext(), response == null ? "SERVER ERROR" : response.statusDesc);
        }
    }
}
