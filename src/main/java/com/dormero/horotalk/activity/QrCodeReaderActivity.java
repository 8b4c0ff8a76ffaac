package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Reads a QR code from a picture of the gallery (zxing core) and opens PromotionActivity with
 * data horotalk://promotion/&lt;decoded text&gt;, where the code is filled in.
 */
public class QrCodeReaderActivity extends AppCompatActivity {

    private static final String TAG = QrCodeReaderActivity.class.getName();
    private static final int SELECT_FILE = 1;

    private ImageView qrImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_reader);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.qr_reader_title);

        qrImage = (ImageView) findViewById(R.id.qrImage);
        findViewById(R.id.pickImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                galleryIntent();
            }
        });
        // The gallery opens at once; the link picks another picture.
        if (savedInstanceState == null) {
            // This is skipped when the activity is restored from saved state, so recreating it,
            // for instance after a rotation, does not open a second chooser.
            galleryIntent();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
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
        // A cancelled chooser or a different request code leaves the screen as it is, with no
        // message.
        if (requestCode != SELECT_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "read " + data.getData(), e);
        }
        // decode runs only on a real bitmap. The picture is shown even when no code is found, so
        // the user can see which image was read.
        String text = bitmap == null ? null : decode(bitmap);
        if (bitmap != null) {
            qrImage.setImageBitmap(bitmap);
        }
        if (text == null) {
            CommonUtility.toast(getApplicationContext(), getString(R.string.qr_reader_not_found));
            return;
        }
        Log.v(TAG, "QR code :: " + text);
        // The decoded text is appended as it is. setClass makes the intent explicit, so
        // PromotionActivity receives it directly while keeping the ACTION_VIEW action and the
        // data; finish() then removes the reader, so Back from the promotion does not return here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("horotalk://promotion/" + text));
        intent.setClass(this, PromotionActivity.class);
        startActivity(intent);
        finish();
    }

    /** The text of the QR code in the picture, or null when there is none. */
    private static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels fills one ARGB int per pixel, row by row with a stride of width, which is the
        // layout RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting the formats to QR_CODE keeps MultiFormatReader from trying other barcode types,
        // and TRY_HARDER makes it search more thoroughly at some cost in speed.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
