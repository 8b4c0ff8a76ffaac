/*
 * Collects a registration form (email, names, phone, birthdate, gender, skill) and up to five
 * camera photos, then registers the user with a remote server. Each of the five photo slots
 * records its number in currentFortuneImage and launches the camera with a per-slot DCIM file.
 * onActivityResult then decodes that file into the matching circle preview. The sign-up button
 * runs validate; when every check passes, doRegister queues the existing slot files and
 * uploadProcess uploads them one at a time, collecting the returned media paths in fileList. Once
 * the queue is empty, the form is posted with those paths, and a reply statusCode of 0 opens
 * MainActivity.
 */
package com.dormero.horotalk.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.domain.Login;
import com.dormero.horotalk.common.domain.Media;
import com.dormero.horotalk.common.util.PermissionUtility;
import com.dormero.horotalk.service.HoroTalkWsResultReceiver;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Installed as the receiver of mReceiver in onCreate; its callback only logs, so no step of the
 * registration flow waits on it.
 */
public class FortuneRegisterActivity extends AppCompatActivity implements HoroTalkWsResultReceiver.Receiver {
	private static final String TAG = FortuneRegisterActivity.class.getName();

	/**
	 * Files waiting to be uploaded, added by doRegister in slot order 1 to 5 and taken one per
	 * call from the head by uploadProcess, so photo paths reach the server in slot order.
	 */
	private Queue<File> uploadQueue = new LinkedList<File>();

	/**
	 * Swapped with mFormView by showProgress, one shown while the other is hidden.
	 */
	private View mProgressView;
	private View mFormView;
	private LinearLayout registerView;
	private LinearLayout agreementLayout;
	private RelativeLayout registerMainLayout;

	private RelativeLayout registerImg;
	private CircleImageView fortuneImage;

	private RelativeLayout registerImg2;
	private CircleImageView fortuneImage2;

	private RelativeLayout registerImg3;
	private CircleImageView fortuneImage3;

	private RelativeLayout registerImg4;
	private CircleImageView fortuneImage4;

	private RelativeLayout registerImg5;
	private CircleImageView fortuneImage5;

	private EditText registerEmailText;
	private EditText registerFirstName;
	private EditText registerLastName;
	private EditText registerPhone;
	private EditText registerBirthdate;
	private EditText registerSkill;
	private Calendar calendar;
	private Spinner gender;
	private Toolbar toolbar;
	private Button btnSignup;
	private ImageView agreedImage;
	private ImageView disAgreedImage;

	private ProgressDialog pd;

	/**
	 * Becomes true only when the agreement dialog's button is pressed.
	 */
	private boolean agree = false;
	/**
	 * Last spinner position reported by the listener; 0 is the blank placeholder entry.
	 */
	private Integer genderSelected = null;


	/**
	 * year, month and day are filled by setDate from today's date, with month zero-based as
	 * Calendar gives it.
	 */
	private int year;
	private int month;
	private int day;

	/**
	 * Spinner entries; the order matters because uploadProcess maps position 1 to F and 2 to M,
	 * and validate refuses position 0.
	 */
	private List<String> list = new ArrayList<String>();

	private HoroTalkWsResultReceiver mReceiver;


	/**
	 * REQUEST_CAMERA and SELECT_FILE must differ, since onActivityResult tells camera results from
	 * gallery results only by this code.
	 */
	private int REQUEST_CAMERA = 3001;

	private int SELECT_FILE = 3002;
	/**
	 * Read by onRequestPermissionsResult to resume the action that was waiting on the permission
	 * prompt; the slot click handlers set it to "Take Photo".
	 */
	private String userChoosenTask = "";

	/**
	 * One capture file per slot, null until that slot is first tapped; doRegister queues only the
	 * non-null ones whose file exists.
	 */
	private File output1=null;
	private File output2=null;
	private File output3=null;
	private File output4=null;
	private File output5=null;
	/**
	 * Slot number "1" to "5" of the latest camera launch; onActivityResult uses it to choose both
	 * the file and the preview view, so only the most recent launch is tracked.
	 */
	private String currentFortuneImage;

	public static final String PREFS_NAME = "LoginPref";
	/**
	 * Media path from the latest successful upload reply; each one is also appended to fileList.
	 */
	private String avatar;
	/**
	 * Read once in onCreate and sent as devicetoken with the form; null when preferences hold no
	 * token.
	 */
	private String refreshedToken;
	private String viewId;
	/**
	 * Server media paths in the order their uploads succeeded; entry i is sent as path_photo(i+1).
	 */
	private List<String> fileList=new ArrayList<String>();


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up after setContentView, because findViewById returns null before the
        // layout is inflated.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fortune_register);
        mFormView = findViewById(R.id.register_form);
        mProgressView = findViewById(R.id.register_progress);
		// A Handler built here is bound to the main thread's looper, so the receiver's callbacks
		// run on the UI thread.
		mReceiver = new HoroTalkWsResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		// The token is read up front, so a value written to preferences after this point is not
		// sent.
		refreshedToken = getToken();
		viewId = UUID.randomUUID().toString();

		registerBirthdate = (EditText) findViewById(R.id.register_birthdate);
		registerEmailText = (EditText) findViewById(R.id.register_email_text);
		registerFirstName = (EditText) findViewById(R.id.register_first_name);
		registerLastName = (EditText) findViewById(R.id.register_last_name);
		registerPhone = (EditText) findViewById(R.id.register_phone_text);
		registerSkill = (EditText) findViewById(R.id.register_skill_frm);


        registerView = (LinearLayout) findViewById(R.id.register_view);
		agreementLayout = (LinearLayout) findViewById(R.id.agreementLayout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		btnSignup = (Button) findViewById(R.id.btn_signup);
		agreedImage = (ImageView) findViewById(R.id.agreedImage);
		disAgreedImage = (ImageView) findViewById(R.id.disAgreedImage);
		registerMainLayout = (RelativeLayout) findViewById(R.id.register_main_layout);
		// Tapping the form background closes the soft keyboard.
		mFormView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
			}
		});

		// Not focusable, so no keyboard opens; the click opens the date picker instead, and the
		// text is set only through showDate, which keeps the d/m/y shape that uploadProcess
		// splits.
		registerBirthdate.setFocusable(false);
		registerBirthdate.setClickable(true);
		registerBirthdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDate(v);
			}
		});

		btnSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validate();

			}
		});

		// A full-screen agreement dialog built once and shown again on each tap of
		// agreementLayout.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.content_agreement);
		final Button btnAgreement = (Button) dialog.findViewById(R.id.btn_agreement);
		btnAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agreedImage.setVisibility(View.VISIBLE);
				disAgreedImage.setVisibility(View.GONE);
				agree = true;
				dialog.dismiss();
			}
		});

		// Hidden here, so the agreement dialog cannot be opened from this layout until it is made
		// visible.
		agreementLayout.setVisibility(View.GONE);
		agreementLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});


		gender = (Spinner) findViewById(R.id.gender);
		// The blank first entry stands for "no choice" and keeps indexes 1 and 2 on female and
		// male.
		list.add("");
		list.add(getResources().getString(R.string.register_form_gender_female));
        list.add(getResources().getString(R.string.register_form_gender_male));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_gender_item, list);
		gender.setAdapter(dataAdapter);
		gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Placeholder text is drawn gray and a real choice black.
				genderSelected = position;
				// The cast below assumes spinner_gender_item's root is a TextView; any other root
				// type throws ClassCastException.
				if (position != 0) {
					((TextView) view).setTextColor(Color.BLACK);
				} else {
					((TextView) view).setTextColor(Color.GRAY);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The five slot handlers are identical except for the slot number they record.
		registerImg = (RelativeLayout) findViewById(R.id.register_img_layout);
		registerImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				// Recorded before the permission check, so that if a prompt is shown,
				// onRequestPermissionsResult can relaunch the camera for this same slot.
				userChoosenTask="Take Photo";
				currentFortuneImage = "1";
				// When checkPermission returns false nothing launches now; the camera then opens
				// only from the permission callback.
				boolean result = PermissionUtility.checkPermission(FortuneRegisterActivity.this);
				if (result) {
					cameraIntent(currentFortuneImage);
				}


			}
		});
		// Preview for slot 1; gallery picks are also shown here.
		fortuneImage = (CircleImageView) findViewById(R.id.register_img);


		registerImg2 = (RelativeLayout) findViewById(R.id.register_img_layout2);
		registerImg2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				userChoosenTask="Take Photo";
				currentFortuneImage = "2";
				boolean result = PermissionUtility.checkPermission(FortuneRegisterActivity.this);
				if (result) {
					cameraIntent(currentFortuneImage);
				}


			}
		});
		fortuneImage2 = (CircleImageView) findViewById(R.id.register_img2);

		registerImg3 = (RelativeLayout) findViewById(R.id.register_img_layout3);
		registerImg3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				userChoosenTask="Take Photo";
				currentFortuneImage = "3";
				boolean result = PermissionUtility.checkPermission(FortuneRegisterActivity.this);
				if (result) {
					cameraIntent(currentFortuneImage);
				}


			}
		});
		fortuneImage3 = (CircleImageView) findViewById(R.id.register_img3);

		registerImg4 = (RelativeLayout) findViewById(R.id.register_img_layout4);
		registerImg4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				userChoosenTask="Take Photo";
				currentFortuneImage = "4";
				boolean result = PermissionUtility.checkPermission(FortuneRegisterActivity.this);
				if (result) {
					cameraIntent(currentFortuneImage);
				}


			}
		});
		fortuneImage4 = (CircleImageView) findViewById(R.id.register_img4);

		registerImg5 = (RelativeLayout) findViewById(R.id.register_img_layout5);
		registerImg5.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				userChoosenTask="Take Photo";
				currentFortuneImage = "5";
				boolean result = PermissionUtility.checkPermission(FortuneRegisterActivity.this);
				if (result) {
					cameraIntent(currentFortuneImage);
				}


			}
		});
		fortuneImage5 = (CircleImageView) findViewById(R.id.register_img5);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first grant result is checked; on denial nothing happens, and the user must tap
		// the slot again.
		switch (requestCode) {
			case PermissionUtility.REQUEST_CODE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (userChoosenTask.equals("Take Photo")) {
						// Relaunches for the slot saved in currentFortuneImage before the prompt.
						cameraIntent(currentFortuneImage);
					} else if (userChoosenTask.equals("Choose from Library")) {
						galleryIntent();
					}
				}
				break;
		}
	}

	private void galleryIntent(){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
	}

	// Each picture slot gets its own output file in DCIM
	private void cameraIntent(String currentFortuneImage){
		// Only slot values "1" to "5" launch anything; any other value returns without starting
		// the camera. Slot "3", for example, writes to DCIM/CameraContentDemo_3.jpeg.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if ("1".equalsIgnoreCase(currentFortuneImage)){
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			output1 = new File(dir, "CameraContentDemo_"+currentFortuneImage+".jpeg");;
			// An earlier capture is deleted first, so a capture that writes nothing leaves no
			// file; the preview then stays unchanged and doRegister skips the slot.
			if (output1.exists()) {
				output1.delete();
			}
			// EXTRA_OUTPUT tells the camera app to write the full-size picture to this file
			// instead of returning a thumbnail.
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(output1));
			startActivityForResult(intent, REQUEST_CAMERA);
		} else if ("2".equalsIgnoreCase(currentFortuneImage)){
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			output2 = new File(dir, "CameraContentDemo_"+currentFortuneImage+".jpeg");;
			if (output2.exists()) {
				output2.delete();
			}
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(output2));
			startActivityForResult(intent, REQUEST_CAMERA);
		} else if ("3".equalsIgnoreCase(currentFortuneImage)){
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			output3 = new File(dir, "CameraContentDemo_"+currentFortuneImage+".jpeg");;
			if (output3.exists()) {
				output3.delete();
			}
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(output3));
			startActivityForResult(intent, REQUEST_CAMERA);
		}else if ("4".equalsIgnoreCase(currentFortuneImage)){
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			output4 = new File(dir, "CameraContentDemo_"+currentFortuneImage+".jpeg");;
			if (output4.exists()) {
				output4.delete();
			}
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(output4));
			startActivityForResult(intent, REQUEST_CAMERA);
		}else if ("5".equalsIgnoreCase(currentFortuneImage)){
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			output5 = new File(dir, "CameraContentDemo_"+currentFortuneImage+".jpeg");;
			if (output5.exists()) {
				output5.delete();
			}
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(output5));
			startActivityForResult(intent, REQUEST_CAMERA);
		}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on requestCode only; resultCode is not read, so whether a camera picture was
        // taken is judged by whether the slot file exists.
        Log.v(TAG, "ImageProfile Activity requestCode [" + requestCode + "] ");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_FILE) {
            onSelectFromGalleryResult(data);
        } else if (requestCode == REQUEST_CAMERA) {

			if ("1".equalsIgnoreCase(currentFortuneImage)){
				// output1 was assigned by cameraIntent before this slot's camera launch.
				Log.v(TAG, "FILE output [" + output1.getPath() + "] ");

				if (output1.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 8 decodes at 1/8 of the width and height, so a 4000x3000
					// capture becomes a 500x375 preview (1/64 of the pixels); uploadProcess
					// decodes the file again at full size.
					options.inSampleSize = 8;
					Bitmap bitmap = BitmapFactory.decodeFile(output1.getPath(), options);
					if (bitmap != null && sizeOf(bitmap) > 0) {
						fortuneImage.setImageBitmap(bitmap);

						RelativeLayout.LayoutParams params
								= (RelativeLayout.LayoutParams) fortuneImage.getLayoutParams();
						// After a picture is shown, the preview is moved to align with its
						// parent's right edge.
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
						fortuneImage.setLayoutParams(params);

					}
				}
			}else if ("2".equalsIgnoreCase(currentFortuneImage)){
				Log.v(TAG, "FILE output [" + output2.getPath() + "] ");

				if (output2.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 8;
					Bitmap bitmap = BitmapFactory.decodeFile(output2.getPath(), options);
					if (bitmap != null && sizeOf(bitmap) > 0) {
						fortuneImage2.setImageBitmap(bitmap);

						RelativeLayout.LayoutParams params
								= (RelativeLayout.LayoutParams) fortuneImage2.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
						fortuneImage2.setLayoutParams(params);

					}
				}

			}else if ("3".equalsIgnoreCase(currentFortuneImage)){
				Log.v(TAG, "FILE output [" + output3.getPath() + "] ");

				if (output3.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 8;
					Bitmap bitmap = BitmapFactory.decodeFile(output3.getPath(), options);
					if (bitmap != null && sizeOf(bitmap) > 0) {
						fortuneImage3.setImageBitmap(bitmap);

						RelativeLayout.LayoutParams params
								= (RelativeLayout.LayoutParams) fortuneImage3.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
						fortuneImage3.setLayoutParams(params);

					}
				}
			}else if ("4".equalsIgnoreCase(currentFortuneImage)){
				Log.v(TAG, "FILE output [" + output4.getPath() + "] ");

				if (output4.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 8;
					Bitmap bitmap = BitmapFactory.decodeFile(output4.getPath(), options);
					if (bitmap != null && sizeOf(bitmap) > 0) {
						fortuneImage4.setImageBitmap(bitmap);

						RelativeLayout.LayoutParams params
								= (RelativeLayout.LayoutParams) fortuneImage4.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
						fortuneImage4.setLayoutParams(params);

					}
				}
			} else if ("5".equalsIgnoreCase(currentFortuneImage)){
				Log.v(TAG, "FILE output [" + output5.getPath() + "] ");

				if (output5.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 8;
					Bitmap bitmap = BitmapFactory.decodeFile(output5.getPath(), options);
					if (bitmap != null && sizeOf(bitmap) > 0) {
						fortuneImage5.setImageBitmap(bitmap);

						RelativeLayout.LayoutParams params
								= (RelativeLayout.LayoutParams) fortuneImage5.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
						fortuneImage5.setLayoutParams(params);

					}
				}
			}

        }
    }





	/**
	 * Checks run in order: email, first name, last name, phone, birthdate, then gender. Only the
	 * first failure is flagged and focused, and every field that passed has its old error cleared.
	 * With a valid email and an empty last name, for example, the email and first-name errors are
	 * cleared, the last name is flagged, and phone is left as it was.
	 */
	private void validate(){
		String email = registerEmailText.getText().toString();
		// The empty check runs before the pattern match, so an empty field reports the same
		// message as a malformed one.
		if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
			Log.v(TAG, "Email is invalid");
			registerEmailText.setError("Email is invalid");
			registerEmailText.requestFocus();
		} else {
			registerEmailText.setError(null);
			if (TextUtils.isEmpty(registerFirstName.getText().toString())){
				Log.v(TAG, "Firstname is null");
				registerFirstName.setError("Firstname is null");
				registerFirstName.requestFocus();
			} else {
				registerFirstName.setError(null);
				if (TextUtils.isEmpty(registerLastName.getText().toString())){
					Log.v(TAG, "Lastname is null");
					registerLastName.setError("Lastname is null");
					registerLastName.requestFocus();
				} else {
					registerLastName.setError(null);
					if (TextUtils.isEmpty(registerPhone.getText().toString())){
						Log.v(TAG, "Phone is null");
						registerPhone.setError("Phone is null");
						registerPhone.requestFocus();
					} else {
						registerPhone.setError(null);
						if (TextUtils.isEmpty(registerBirthdate.getText().toString())){
							Log.v(TAG, "Birthdate is null");
							registerBirthdate.setError("Birthdate is null");
							registerBirthdate.requestFocus();
						} else {
							registerBirthdate.setError(null);
							// by position: the refusal below writes its text into the selected view
							if (gender.getSelectedItemPosition() == 0){
								Log.v(TAG, "Please select Gender");
								// getSelectedView is the TextView showing the blank entry; the
								// message replaces its text until another item is chosen.
								TextView errorText = (TextView)gender.getSelectedView();
								errorText.setTextColor(Color.RED);
								errorText.setText("Please select Gender");
								gender.requestFocus();
							} else {
								// The only call of doRegister, so a form post always follows a
								// full validation pass.
								doRegister();
							}
						}
					}
				}
			}
		}
	}

	private void doRegister(){
		// The progress dialog cannot be cancelled; it closes only from the form post's reply
		// handlers.
		pd = new ProgressDialog(this);
		pd.setTitle(R.string.profile_processing);
		pd.setCancelable(false);
		pd.show();

		// a new try sends the photos again: keep none of an earlier try's paths
		fileList.clear();
		// Slots are checked in order 1 to 5, and only slots with an existing capture are queued.
		if (output1 != null && output1.exists()){
			uploadQueue.add(output1);
		}

		if (output2 != null && output2.exists()){
			uploadQueue.add(output2);
		}

		if (output3 != null && output3.exists()){
			uploadQueue.add(output3);
		}

		if (output4 != null && output4.exists()){
			uploadQueue.add(output4);
		}

		if (output5 != null && output5.exists()){
			uploadQueue.add(output5);
		}


		// Starts the upload chain; the form itself is sent by the last call of uploadProcess, once
		// the queue is empty.
		uploadProcess();

	}

	// Uploads the queued pictures one by one, then sends the registration form
	private void uploadProcess(){


		// Each call handles one file, and the next call comes from that file's response handler,
		// so uploads run one after another. When the queue is empty, the form is sent instead.
		if (uploadQueue.size() > 0){
			File file = uploadQueue.poll();
			Log.v(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ process...  file[" + file + "], uploadQueue [" + uploadQueue.size() + "]");

			// Full-resolution decode; when it yields null, the else branch moves straight on to
			// the next file.
			Bitmap thumbnail = BitmapFactory.decodeFile(file.getPath());

			if (thumbnail != null && sizeOf(thumbnail) > 0) {

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Re-encoded as JPEG at quality 30 into memory, then written to a new DCIM file
				// named by the current millisecond count; the slot's own capture file is left in
				// place.
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 30, bytes);

				final File destination;
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				destination = new File(dir,System.currentTimeMillis() + ".jpg");
				// Write errors are only printed; the upload below still runs with whatever file
				// exists at that path.
				try {
					destination.createNewFile();
					FileOutputStream fo = new FileOutputStream(destination);
					fo.write(bytes.toByteArray());
					fo.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}


				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams paramReq = new RequestParams();

				try {

					// put with a File attaches it as a multipart file part named media; a missing
					// file raises FileNotFoundException and a toast.
					paramReq.put("media", destination);

				} catch (FileNotFoundException e) {

					e.printStackTrace();

					Toast.makeText(this.getApplicationContext(), "destination not found!!!!", Toast.LENGTH_LONG).show();

				}
				final String targetUrl = "https://api.fortune-portal.example/member/uploadrecruit";




				client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {





					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {

						// Only a 200 reply parses the Media JSON, records its media path and
						// continues the chain.
						if (statusCode == 200){
							Log.v(TAG, "uploadrecruit response text=" + new String(response));
							Gson gson = new Gson();
							Media upload = gson.fromJson(new String(response), Media.class);
							avatar = upload.media;
							fileList.add(avatar);
							// The temporary quality-30 copy is removed once the server has it.
							if (destination.exists()){
								destination.delete();
							}
							uploadProcess();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
						// A failed upload still moves on, so that photo is missing from fileList
						// and later photos shift down: with slots 1, 2 and 3 and slot 2 failing,
						// path_photo1 is slot 1 and path_photo2 is slot 3.
						Toast.makeText(getApplicationContext(), "upload failed, code[" + statusCode + "]", Toast.LENGTH_LONG).show();
						uploadProcess();
						if (destination.exists()){
							destination.delete();
						}
					}
				});
			} else {
				// An undecodable file is skipped without any upload.
				uploadProcess();
			}
		}else{


			// Reached when the queue is empty; by then fileList holds every path collected in this
			// attempt.
			final String email = registerEmailText.getText().toString();
			final String firstname=  registerFirstName.getText().toString();
			final String lastname=  registerLastName.getText().toString();
			final String fortuneSkill=registerSkill.getText().toString();
			final String fortunePhone= registerPhone.getText().toString();

			int checkedSexId = this.gender.getSelectedItemPosition();

			// d/m/y from the picker becomes y-m-d for the server
			String birthdate = registerBirthdate.getText().toString();
			// For picker text "7/3/Y" this gives "Y-3-7"; the parts are not zero-padded, because
			// showDate writes plain ints.
			if (birthdate !=  null && birthdate.indexOf("/") > -1){
				String[] brt = birthdate.split("/");
				birthdate = brt[2]+"-"+brt[1]+"-"+brt[0];
			}
			// N matches position 0, which validate has already refused, so in practice F or M is
			// sent.
			String gender = "N";
			if (checkedSexId == 1) {
				gender = "F";
			}else if (checkedSexId == 2) {
				gender = "M";
			}


			RequestParams paramReq = new RequestParams();
			paramReq.add("firstname",firstname);
			paramReq.add("lastname",lastname);
			paramReq.add("phone", fortunePhone);
			paramReq.add("email", email);
			paramReq.add("birthdate", birthdate);
			paramReq.add("gender", gender);
			paramReq.add("skill", fortuneSkill);
			// The token may be null when preferences held none at onCreate.
			paramReq.add("devicetoken", refreshedToken);
			paramReq.add("fortune_os", "android");

			if (fileList!= null && fileList.size()>0) {


				// Paths are numbered from 1 in fileList order: path_photo1, path_photo2 and so on.
				for (int i = 0; i < fileList.size(); i++) {
					paramReq.add("path_photo"+(i+1), fileList.get(i));

				}

			}

			Log.v(TAG, "username = " + email);
			Log.v(TAG, "firstname = " + firstname);
			Log.v(TAG, "lastname = " + lastname);
			Log.v(TAG, "gender = " + gender);
			Log.v(TAG, "email = " + email);
			Log.v(TAG, "refreshedToken = " + refreshedToken);
			Log.v(TAG, "os = android");
			Log.v(TAG, "Http Param :: " + paramReq.toString());
			String targetUrl = "https://api.fortune-portal.example/recruitfortune";
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {

					Log.v(TAG, "index=" + new String(response));
					// Gson returns null for an empty body, and then only the dialog is dismissed.
					if (statusCode == 200) {
						Gson gson = new Gson();
						Login login = gson.fromJson(new String(response), Login.class);
						pd.dismiss();
						if (login != null){
							// statusCode 0 in the reply body means registered; finish removes this
							// screen, so going back does not return to the form.
							if (login.statusCode == 0){
								Intent intent = new Intent(FortuneRegisterActivity.this, MainActivity.class);
								startActivity(intent);
								finish();
							} else {
								// Any other body status shows the server's statusDesc.
								showProgress(false);
								Toast.makeText(getApplicationContext(), "" + login.statusDesc, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						// A 2xx reply other than 200 gets a generic error toast.
						pd.dismiss();
						showProgress(false);
						Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_LONG).show();
					}
				}
				@Override
				public void onRetry(int retryNo) {}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
					pd.dismiss();
					showProgress(false);
					Toast.makeText(getApplicationContext(), "Failure to communicate with server", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	public void setDate(View view) {
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, myDateListener, year, month, day);
		datePickerDialog.show();
	}

	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
			// DatePicker months are zero-based, so picking March gives selectedMonth 2, and 3 is
			// displayed.
			showDate(selectedYear, selectedMonth+1, selectedDay);
		}
	};

	private void showDate(int year, int month, int day) {
		// Writes day/month/year unpadded, such as "5/3/Y"; uploadProcess depends on the "/"
		// separators and this order.
		registerBirthdate.setText(new StringBuilder().append(day).append("/").append(month).append("/").append(year));
		registerBirthdate.setTextColor(Color.BLACK);
	}

	private void hideKeyboard(View view) {
		if (view != null){
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected Dialog create() {

		// Builds a disclaimer dialog without showing it; the caller must call show.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("LEGAL DISCLAIMER: ... ")
				.setCancelable(false)
				.setPositiveButton("Agree", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						// commit writes the accepted flag to the "test" preferences file before
						// returning.
						SharedPreferences settings = getSharedPreferences("test", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("accepted", true);
						editor.commit();

					}
				})
				.setNegativeButton("Disagree", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						// System.exit ends the whole process, not just this screen.
						System.exit(0);
					}
				});

		AlertDialog alert = builder.create();

		return alert;

	}

	private void showProgress(final boolean show) {
		// From API 13 the form and the progress view fade over shortAnimTime. Visibility is set
		// both before and after the animation, so the final state holds even if the animation is
		// skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});
		} else {
			// Older APIs switch visibility at once, without fading.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is wrapped here, before any layout is inflated, so Calligraphy's font
		// handling reaches every view of this screen.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private String getToken(){
		String token = null;
		try {
			// Reads devicetoken from the default preferences; returns null when the key is absent
			// or the read throws.
			token = PreferenceManager.getDefaultSharedPreferences(this).getString("devicetoken", null);
			Log.i(TAG, "GCM Registration Token: " + token);
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token refresh", e);
		}
		return token;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		Log.v("INFO", "++++++++++++++++++++++++++++++ onReceiveResult ");

	}

	protected int sizeOf(Bitmap data) {
		// Before API 12, the size is row bytes times height; later, getByteCount. A 500x375
		// ARGB_8888 bitmap gives 500*4*375 = 750,000. Callers only test for a size above 0.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			return data.getRowBytes() * data.getHeight();
		} else {
			return data.getByteCount();
		}
	}

	@SuppressWarnings("deprecation")
	private void onSelectFromGalleryResult(Intent data) {
		Bitmap bm=null;
		// A null result Intent, such as from a cancelled pick, leaves bm null, and nothing is
		// shown or uploaded.
		if (data != null) {
			try {
				// Decodes the picked image at full size through the content resolver.
				bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (bm != null && sizeOf(bm) > 0){
			Log.v(TAG, "onSelectFromGalleryResult = onSelectFromGalleryResult");


			// A gallery pick is always shown in slot 1's preview and uploaded at once, apart from
			// the submit flow.
			fortuneImage.setImageBitmap(bm);
			uploadImage(bm);
		}

	}

	private void uploadImage(Bitmap thumbnail) {
		// Uploads the bitmap right away, on its own, outside the queue: a quality-30 JPEG in the
		// cache directory is posted as media, and on a 200 reply the returned path is added to
		// fileList.
		if (thumbnail != null && sizeOf(thumbnail) > 0){

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 30, bytes);
			final File destination;

			destination = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
			try {
				destination.createNewFile();
				FileOutputStream fo = new FileOutputStream(destination);
				fo.write(bytes.toByteArray());
				fo.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Replaces any earlier pd with an upload dialog that closes on either reply.
			pd = new ProgressDialog(this);
			pd.setTitle(R.string.profile_image_uploading);
			pd.setCancelable(false);
			pd.show();

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams paramReq = new RequestParams();
			try {
				paramReq.put("media", destination);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			final String targetUrl = "https://api.fortune-portal.example/member/uploadrecruit";
			client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					// Any other status in onSuccess leaves the dialog showing and the cache file
					// in place.
					if (statusCode == 200){
						Log.v(TAG, "uploadavatar response text=" + new String(response));
						Gson gson = new Gson();
						Media upload = gson.fromJson(new String(response), Media.class);
						avatar = upload.media;

						pd.dismiss();
						if (destination.exists()){
							destination.delete();
						}
						fileList.add(avatar);
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					pd.dismiss();
					if (destination.exists()){
						destination.delete();
					}
				}
			});

		}
	}

	private class UploadImageTask extends AsyncTask<String, Void, Bitmap> {
		File file;
		public UploadImageTask(File file) {
			super();
			this.file = file;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			Log.v(TAG, "UploadImageTask running.....");
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

		}
	}

}
