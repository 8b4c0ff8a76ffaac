/*
 * Checks the profile edit, notification settings and QR reader screens against the BackendServer
 * state, each test starting from a booted Device, a reset state and member 1001 logged in with
 * memberType MEMBER. The state field holds that reset BackendState, so tests read members,
 * uploads, requests and notifySettings directly. Screens that pick a picture are answered through
 * their started-for-result intent with a file Uri written by picture as a PNG. That is how both
 * the avatar and the QR code reach the code under test.
 */
package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Switch;

import com.dormero.horotalk.R;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.backend.BackendState;
import com.dormero.horotalk.standin.device.Device;

import net.glxn.qrgen.android.QRCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/** MemberModifyActivity, NotifyConfigActivity and QrCodeReaderActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    private BackendState state;

    @Before
    public void boot() {
        Device.boot();
        state = BackendServer.state();
        state.reset();
        // Both values are committed before any screen is built, so each screen reads member 1001
        // as the logged-in member.
        Device.app().getSharedPreferences("LoginPref", 0).edit()
                .putString("memberId", "1001").putString("memberType", "MEMBER").commit();
    }

    @Test
    public void memberModifyUploadsTheAvatarAndSavesTheProfile() throws IOException {
        Intent intent = new Intent(Device.app(), MemberModifyActivity.class).putExtra("memberId", "1001");
        MemberModifyActivity activity = Robolectric.buildActivity(MemberModifyActivity.class, intent).setup().get();
        EditText firstname = activity.findViewById(R.id.firstname);
        // The form fills from the server after setup; "Somchai" is member 1001's first name in the
        // reset state, so seeing it means loading is done.
        Device.waitFor(() -> "Somchai".equals(firstname.getText().toString()), 10000);

        activity.findViewById(R.id.changeImage).performClick();
        // changeImage starts a picker for result; the test answers it with a 64 by 64 bitmap made
        // from a fresh int array, written as a PNG file.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(picture(Bitmap.createBitmap(new int[64 * 64], 64, 64, Bitmap.Config.ARGB_8888))));
        // The upload and the profile update happen after the picker result, so the test waits
        // until the member's stored image is a URL under the avatar uploads path.
        Device.waitFor(() -> state.members.get("1001").image.startsWith("http://service.example/uploads/avatar/"), 10000);
        String avatar = state.members.get("1001").image;
        // The stored avatar must be the URL of a recorded upload that carried at least one byte,
        // so the image was really sent and not only renamed.
        assertTrue(state.uploads.values().stream().anyMatch(u -> u.url.equals(avatar) && u.bytes.length > 0));

        // An empty first name must be refused on the device: the field gets an error and, after a
        // short run, no /member/modify request exists.
        firstname.setText("");
        activity.findViewById(R.id.saveButton).performClick();
        Device.run(300);
        assertNotNull(firstname.getError());
        assertTrue(state.requests.stream().noneMatch(r -> r.path.equals("/member/modify")));

        firstname.setText("Somsak");
        ((EditText) activity.findViewById(R.id.phone)).setText("0899999999");
        activity.findViewById(R.id.saveButton).performClick();
        // A valid save stores both fields, closes the screen and hands RESULT_OK back to the
        // caller.
        Device.waitFor(activity::isFinishing, 10000);
        assertEquals("Somsak", state.members.get("1001").firstName);
        assertEquals("0899999999", state.members.get("1001").phone);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void notifyConfigShowsTheItemsAndAToggleIsSaved() {
        NotifyConfigActivity activity = Robolectric.buildActivity(NotifyConfigActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.notifyList);
        // The list fills asynchronously from the server; three rows means the reset state's three
        // notification items are shown.
        Device.waitFor(() -> list.getChildCount() == 3, 10000);
        // Row at position 1 is the promotions item, and it starts switched on.
        Switch promotions = list.getChildAt(1).findViewById(R.id.item_switch);
        assertEquals("แจ้งเตือนโปรโมชั่น", promotions.getText().toString());
        assertTrue(promotions.isChecked());

        promotions.performClick();
        // Switching it off must store "N" under item id "2" for member 1001; getOrDefault with an
        // empty map avoids a null while the member has no settings yet.
        Device.waitFor(() -> "N".equals(state.notifySettings.getOrDefault("1001", Map.of()).get("2")), 10000);
        // Member 1002's settings stay untouched, so the save is keyed by the logged-in member.
        assertNull(state.notifySettings.getOrDefault("1002", Map.of()).get("2"));
    }

    @Test
    public void qrCodeReaderOpensThePromotionWithTheDecodedCode() throws IOException {
        QrCodeReaderActivity activity = Robolectric.buildActivity(QrCodeReaderActivity.class).setup().get();
        // The reader opens the picker as soon as it is set up; the started intent is a chooser
        // that wraps an ACTION_GET_CONTENT intent in EXTRA_INTENT.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(picture(QRCode.from("HORO50").bitmap())));
        Intent next = Device.nextStartedActivity();
        assertEquals(Uri.parse("horotalk://promotion/HORO50"), next.getData());
        assertEquals("com.dormero.horotalk.activity.PromotionActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPictureWithoutACodeIsRefused() throws IOException {
        QrCodeReaderActivity activity = Robolectric.buildActivity(QrCodeReaderActivity.class).setup().get();
        // A plain white 120 by 120 picture holds no code for the reader to find.
        int[] white = new int[120 * 120];
        Arrays.fill(white, Color.WHITE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picture(Bitmap.createBitmap(white, 120, 120, Bitmap.Config.ARGB_8888))));
        Device.run(100);
        // The screen reports the not-found string as a toast.
        assertEquals(activity.getString(R.string.qr_reader_not_found), ShadowToast.getTextOfLatestToast());
        // only the gallery was opened
        assertEquals(Intent.ACTION_CHOOSER, Device.nextStartedActivity().getAction());
        // After the chooser, nothing else was started, and the screen stays open.
        assertNull(Device.nextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /** The bitmap as a PNG file, as the gallery hands it over. */
    private static Uri picture(Bitmap bitmap) throws IOException {
        // Writes the bitmap to a fresh temp file as a PNG and returns a file Uri; for PNG the
        // quality value 100 is ignored, since the format is lossless.
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
