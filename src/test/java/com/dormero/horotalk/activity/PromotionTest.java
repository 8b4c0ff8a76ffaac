/*
 * Covers the promotion screen (invitation QR code, saving it to Downloads, copying its link, gift
 * codes), the fortune-teller application form and the customer's usage history, all against the
 * BackendServer state reset in boot with member 1001 logged in. Screens are reached from the
 * MainActivity settings tab through fromSettings, which checks the started intent before launching
 * it, or are built directly. QR images are read back with ZXing through qr and decode, and saves
 * are checked by counting files in the public Downloads folder. Several tests swap a Router
 * handler for one that fails or alters the reply, then restore the saved handler in finally so
 * later tests see the normal route.
 */
package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.backend.BackendState;
import com.dormero.horotalk.standin.backend.Json;
import com.dormero.horotalk.standin.backend.Router;
import com.dormero.horotalk.standin.device.Device;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

/** Promotion (invitation, gift codes), applying as a fortune teller and the customer's usage history. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    private BackendState state;

    @Before
    public void boot() {
        // the gender spinner tells its listener the selected view, as on a device (not null)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The spinner property is set before the Device boots, and it is cleared again in spinners
        // after each test so it does not leak into other test classes.
        Device.boot();
        state = BackendServer.state();
        state.reset();
        Device.app().getSharedPreferences("LoginPref", 0).edit()
                .putString("memberId", "1001").putString("memberType", "MEMBER").commit();
    }

    @After
    public void spinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The settings tab of the hub, then the screen its row opens. */
    private static <T extends Activity> T fromSettings(int row, Class<T> screen) {
        // Device.step lets the tab switch take effect before the settings row is clicked. The
        // started intent must name the expected screen, and Device.launch then builds that screen
        // from the intent.
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub.findViewById(R.id.tab_customer_more).performClick();
        Device.step();
        hub.findViewById(row).performClick();
        Intent next = Device.nextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Device.launch(next);
    }

    private static PromotionActivity promotion(Intent intent) {
        return Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
    }

    private static String qr(Activity screen) throws Exception {
        ImageView image = screen.findViewById(R.id.qrCodeImage);
        // The QR image becomes visible only once the invitation code has loaded, so the test waits
        // before decoding its drawable.
        Device.waitFor(() -> image.getVisibility() == View.VISIBLE, 10000);
        return decode(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    private static String decode(Bitmap b) throws Exception {
        // Copies the pixels row by row, with the width as stride, into a luminance source;
        // HybridBinarizer turns it black and white, and MultiFormatReader throws when it finds no
        // code, which fails the test.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    private static File[] downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] files = dir.listFiles();
        // listFiles returns null when Downloads does not exist or cannot be read, and that case
        // counts as zero files.
        return files == null ? new File[0] : files;
    }

    /** Taps the view and checks that one new picture of the QR code was saved in Downloads. */
    private static void tapSaves(View view, String link) throws Exception {
        // Exactly one file must be added by the tap, for example 2 before and 3 after. The newest
        // file by lastModified is taken as the new picture, and on equal times the later one in
        // the array wins because of the >= comparison.
        int before = downloads().length;
        view.performClick();
        File[] after = downloads();
        assertEquals(before + 1, after.length);
        File newest = after[0];
        for (File f : after) {
            newest = f.lastModified() >= newest.lastModified() ? f : newest;
        }
        assertEquals(link, decode(BitmapFactory.decodeFile(newest.getPath())));
    }

    private static AlertDialog submit(PromotionActivity screen) {
        // Remembers the dialog already shown so the wait below ends only when a new dialog
        // appears, not on one left from an earlier submit.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.submitCodeTxt).performClick();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void invitationQrCodeIsShownSavedAndItsLinkCopiedAndTheQrPageShowsItToo() throws Exception {
        PromotionActivity screen = fromSettings(R.id.promotionText, PromotionActivity.class);
        // The invitation QR code holds the horotalk promotion Uri ending in the logged-in member
        // id 1001.
        assertEquals("horotalk://promotion/1001", qr(screen));
        assertEquals("1001", ((TextView) screen.findViewById(R.id.memberIdTxt)).getText().toString());

        // no storage permission yet: it is asked for and nothing is saved
        int before = downloads().length;
        // Without storage permission, the tap asks for it with request code 123 and writes
        // nothing.
        screen.findViewById(R.id.qrCodeImage).performClick();
        assertEquals(123, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(before, downloads().length);
        // Both permissions are granted at once; with them in place the next tap must save exactly
        // one readable picture.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        tapSaves(screen.findViewById(R.id.qrCodeImage), "horotalk://promotion/1001");

        // The copy action puts the full promotion Uri on the clipboard, not just the member id
        // shown beside it.
        screen.findViewById(R.id.memberIdCopyTxt).performClick();
        ClipboardManager clipboard = (ClipboardManager) Device.app().getSystemService(Context.CLIPBOARD_SERVICE);
        Device.waitFor(clipboard::hasPrimaryClip, 10000);
        assertEquals("horotalk://promotion/1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // qrPage opens PromotionQrCodeActivity, which loads and shows the same code, and its
        // scanQrCodeLink saves it like the image on the promotion screen.
        screen.findViewById(R.id.qrPage).performClick();
        Intent next = Device.nextStartedActivity();
        assertEquals(PromotionQrCodeActivity.class.getName(), next.getComponent().getClassName());
        Activity page = Device.launch(next);
        assertEquals("horotalk://promotion/1001", qr(page));
        tapSaves(page.findViewById(R.id.scanQrCodeLink), "horotalk://promotion/1001");
        synchronized (state) {
            // Every request for the invitation, from either screen, was flagged secure by the
            // server.
            assertTrue(state.requests.stream().filter(r -> "/promotion/webinvitation".equals(r.path)).allMatch(r -> r.secure));
        }
    }

    @Test
    public void aSaveThatCannotBeWrittenIsNotToldAsDoneAndTheQrPageSavesNothingBeforeItsCode() throws Exception {
        // Permission is granted first, so the tap goes as far as the write and the failure comes
        // from the file system.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        PromotionActivity screen = promotion(new Intent());
        ImageView image = screen.findViewById(R.id.qrCodeImage);
        Device.waitFor(() -> image.getVisibility() == View.VISIBLE, 10000);
        // Downloads points at a folder nothing can be written in, not even by root
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Deleting Downloads only succeeds when it exists and is empty. Putting a symlink to /proc
        // in its place makes file creation there fail, so the screen must show the failure toast
        // and not report a save.
        assertTrue(dir.delete());
        java.nio.file.Files.createSymbolicLink(dir.toPath(), new File("/proc").toPath());
        try {
            image.performClick();
            assertEquals("บันทึกไม่สำเร็จ", ShadowToast.getTextOfLatestToast());
        } finally {
            // File.delete on a symbolic link removes the link itself, which leaves Downloads
            // absent for the rest of the test.
            dir.delete();
        }

        // The real handler is kept so finally can restore it. The replacement answers 503 with an
        // empty body, so the QR page never gets a code and must show the communication failure
        // toast.
        Router.Handler invitation = BackendServer.router().find("/promotion/webinvitation");
        BackendServer.router().register("/promotion/webinvitation", (q, s) -> new Json.Raw(503, "text/plain", new byte[0]));
        try {
            Activity page = Robolectric.buildActivity(PromotionQrCodeActivity.class).setup().get();
            Device.waitFor(() -> "Failure to communicate with server".equals(ShadowToast.getTextOfLatestToast()), 10000);
            page.findViewById(R.id.scanQrCodeLink).performClick();
            // Downloads was removed above, so the count stays 0 only if the tap created no folder
            // and no file.
            assertEquals(0, downloads().length);
        } finally {
            BackendServer.router().register("/promotion/webinvitation", invitation);
        }
    }

    @Test
    public void giftCodeGivesItsCreditOnceAndAnUnknownCodeIsRefused() {
        PromotionActivity screen = promotion(new Intent());
        ((EditText) screen.findViewById(R.id.giftCode)).setText("HORO50");
        AlertDialog ok = submit(screen);
        assertEquals("You received 50 credits", message(ok));
        assertEquals(350, state.members.get("1001").credit);
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.step();
        assertTrue(screen.isFinishing());

        // A fresh screen for the same member: the used code is refused, NOPE is refused as
        // invalid, and confirming that refusal only dismisses the dialog while the screen stays
        // open and the credit stays 350.
        screen = promotion(new Intent());
        ((EditText) screen.findViewById(R.id.giftCode)).setText("HORO50");
        assertEquals("You have already used this code", message(submit(screen)));
        ((EditText) screen.findViewById(R.id.giftCode)).setText("NOPE");
        AlertDialog refused = submit(screen);
        assertEquals("This code is not valid", message(refused));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.step();
        assertFalse(refused.isShowing());
        assertFalse(screen.isFinishing());
        assertEquals(350, state.members.get("1001").credit);
    }

    @Test
    public void aCodeArrivesFromALinkAndAScannedTextKeepsWhatFollowsTheLastEquals() {
        // The manifest routes this VIEW intent to PromotionActivity, and the code after promotion/
        // fills the gift code field.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("horotalk://promotion/NEWYEAR100"));
        assertEquals(PromotionActivity.class.getName(),
                Device.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        PromotionActivity screen = promotion(link);
        assertEquals("NEWYEAR100", ((EditText) screen.findViewById(R.id.giftCode)).getText().toString());
        assertEquals("You received 100 credits", message(submit(screen)));
        // NEWYEAR100 adds 100 to the starting 300, giving 400.
        assertEquals(400, state.members.get("1001").credit);

        // what QrCodeReaderActivity opens for a QR code holding a web address
        screen = promotion(new Intent(Intent.ACTION_VIEW,
                Uri.parse("horotalk://promotion/https://horotalk.example/invite?ref=app&code=HORO50")));
        // The Uri carries a web address with a query; only the text after the last "=" is kept, so
        // code=HORO50 gives HORO50 and the ref part is dropped.
        assertEquals("HORO50", ((EditText) screen.findViewById(R.id.giftCode)).getText().toString());
    }

    // ---- applying as a fortune teller

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the photo slot and plays the camera: a picture written where the app asked. */
    private static void photo(FortuneRegisterActivity screen, int slot, int colour) throws Exception {
        // The slot starts ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT file Uri. The test writes a
        // one-colour 96 by 96 JPEG there, making parent folders first, then answers RESULT_OK with
        // no data, as the photo is at the output path.
        screen.findViewById(slot).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        File out = new File(capture.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        out.getParentFile().mkdirs();
        int[] pixels = new int[96 * 96];
        java.util.Arrays.fill(pixels, colour);
        try (FileOutputStream o = new FileOutputStream(out)) {
            Bitmap.createBitmap(pixels, 96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /** The colour in the middle of the picture the image view shows. */
    private static int shown(Activity screen, int id) {
        Bitmap b = ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
        // Reads the middle pixel of the shown bitmap; JPEG changes colours slightly, which is why
        // callers compare a channel with a tolerance of 8.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static FortuneRegisterActivity fillForm(FortuneRegisterActivity screen, String email) {
        type(screen, R.id.register_email_text, email);
        type(screen, R.id.register_first_name, "Pim");
        type(screen, R.id.register_last_name, "Saeng");
        type(screen, R.id.register_phone_text, "0812345678");
        screen.findViewById(R.id.register_birthdate).performClick();
        // The birthdate field opens a DatePickerDialog; the month is given as Calendar.MARCH,
        // which is 2, and is later stored as 3.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1985, Calendar.MARCH, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ((Spinner) screen.findViewById(R.id.gender)).setSelection(1);
        Device.step();
        return screen;
    }

    private long sent(String path) {
        synchronized (state) {
            // Counts requests for the path while holding the state lock, so the list is not read
            // while it changes.
            return state.requests.stream().filter(r -> path.equals(r.path)).count();
        }
    }

    @Test
    public void applicationIsRefusedOnItsFieldsThenSentWithTwoPhotos() throws Exception {
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        FortuneRegisterActivity screen = fromSettings(R.id.fortuneRegister, FortuneRegisterActivity.class);
        fillForm(screen, "pim@mail");
        screen.findViewById(R.id.btn_signup).performClick();
        assertNotNull(((EditText) screen.findViewById(R.id.register_email_text)).getError());
        type(screen, R.id.register_email_text, "pim@mail.example");
        // An empty phone is refused next, and the e-mail error from the first try is cleared.
        type(screen, R.id.register_phone_text, "");
        screen.findViewById(R.id.btn_signup).performClick();
        assertNull(((EditText) screen.findViewById(R.id.register_email_text)).getError());
        assertNotNull(((EditText) screen.findViewById(R.id.register_phone_text)).getError());
        type(screen, R.id.register_phone_text, "0812345678");
        Spinner gender = screen.findViewById(R.id.gender);
        // Position 0 is the gender prompt. The refused click writes "Please select Gender" into
        // the selected view, and the second click is still refused, so the check is on the
        // position, not on the view's text.
        gender.setSelection(0);
        Device.step();
        screen.findViewById(R.id.btn_signup).performClick();
        assertEquals("Please select Gender", ((TextView) gender.getSelectedView()).getText().toString());
        screen.findViewById(R.id.btn_signup).performClick();   // still no gender, though the view has a text now
        Device.run(200);
        // No upload and no application request may have been sent while any field was refused.
        assertEquals(0, sent("/member/uploadrecruit") + sent("/recruitfortune"));

        // Photos go into slots one and three, red and blue; each image view must show its own
        // colour within 8 on that channel.
        photo(screen, R.id.register_img_layout, 0xffd04040);
        photo(screen, R.id.register_img_layout3, 0xff4040d0);
        assertEquals(0xd0, Color.red(shown(screen, R.id.register_img)), 8);
        assertEquals(0xd0, Color.blue(shown(screen, R.id.register_img3)), 8);
        // Position 2 is stored as gender "M", as the assertion on the kept application shows.
        gender.setSelection(2);
        Device.step();
        screen.findViewById(R.id.btn_signup).performClick();
        // A successful send closes the form and opens MainActivity.
        Device.waitFor(screen::isFinishing, 10000);
        assertEquals(MainActivity.class.getName(), Device.nextStartedActivity().getComponent().getClassName());

        BackendState.Recruit kept = state.recruits.get(0);
        assertEquals("pim@mail.example", kept.email);
        // With the picker set to March 5, 1985, the month is stored one-based and nothing is
        // zero-padded, giving "1985-3-5".
        assertEquals("1985-3-5", kept.birthdate);
        assertEquals("M", kept.gender);
        // Exactly two recruit uploads exist, and the application lists their URLs in the same
        // order.
        List<String> uploaded = state.uploads.values().stream().filter(u -> u.path.startsWith("/uploads/recruit/"))
                .map(u -> u.url).collect(Collectors.toList());
        assertEquals(2, uploaded.size());
        assertEquals(uploaded, kept.photos);
        List<String> order;
        synchronized (state) {
            order = state.requests.stream().map(r -> r.path).filter(p -> p.contains("recruit"))
                    .collect(Collectors.toList());
            assertTrue(state.requests.stream().filter(r -> r.path.contains("recruit")).allMatch(r -> r.secure));
        }
        // Both photo uploads come before the application request, and all of them were flagged
        // secure.
        assertEquals(List.of("/member/uploadrecruit", "/member/uploadrecruit", "/recruitfortune"), order);
    }

    /** Sends the form; the progress dialog shows, the toast comes and the dialog is gone again. */
    private static void sendAndExpect(FortuneRegisterActivity screen, String toast) {
        screen.findViewById(R.id.btn_signup).performClick();
        // Right after the click the latest dialog must be a showing ProgressDialog; once the toast
        // arrives it must be gone and the form must still be open.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Device.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(progress.isShowing());
        assertFalse(screen.isFinishing());
    }

    private void sendWhileTheServerFails(FortuneRegisterActivity screen) {
        // Swaps the application route for a 503 reply and restores it in finally, even when the
        // expectation fails.
        Router.Handler recruit = BackendServer.router().find("/recruitfortune");
        BackendServer.router().register("/recruitfortune", (q, s) -> new Json.Raw(503, "text/plain", new byte[0]));
        try {
            sendAndExpect(screen, "Failure to communicate with server");
        } finally {
            BackendServer.router().register("/recruitfortune", recruit);
        }
    }

    @Test
    public void aFailedOrRefusedApplicationShowsItsMessageAndClosesTheProgressDialog() {
        FortuneRegisterActivity screen = fillForm(
                Robolectric.buildActivity(FortuneRegisterActivity.class).setup().get(), "pim@mail.example");
        // The form has no photos. The first send fails at the server; then an earlier application
        // with the same e-mail is put in the state, so the second send is refused.
        sendWhileTheServerFails(screen);
        BackendState.Recruit earlier = new BackendState.Recruit();
        earlier.email = "pim@mail.example";
        state.recruits.add(earlier);
        sendAndExpect(screen, "An application with this e-mail was already sent");
        // Only the planted application is stored, so the refused one left nothing behind.
        assertEquals(1, state.recruits.size());
    }

    @Test
    public void anUnreadablePhotoIsSkippedAndATryAfterAFailureSendsEachPhotoOnce() throws Exception {
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // With invalid image data not allowed, decoding the three-byte file gives no bitmap, so
        // that photo must be skipped.
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: no picture, no bitmap
        FortuneRegisterActivity screen = fillForm(
                Robolectric.buildActivity(FortuneRegisterActivity.class).setup().get(), "pim@mail.example");
        screen.findViewById(R.id.register_img_layout).performClick();   // the camera leaves a file that is no picture
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        File out = new File(capture.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        out.getParentFile().mkdirs();
        java.nio.file.Files.write(out.toPath(), new byte[] {1, 2, 3});
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        photo(screen, R.id.register_img_layout2, 0xff40d040);
        // The send fails after the photo upload; the retry must not upload it again, so the stored
        // application ends with one photo.
        sendWhileTheServerFails(screen);
        screen.findViewById(R.id.btn_signup).performClick();
        Device.waitFor(screen::isFinishing, 10000);
        assertEquals(1, state.recruits.get(0).photos.size());
    }

    // ---- usage history

    private void call(String fortuneId, String customerId, String type, int day, int hour, int minutes) {
        // Builds a complete call record in March of a fixed year, with the given day and hour. The
        // call starts 10 seconds after it is created and ends after the given minutes; credit is
        // 10 per minute, so 4 minutes costs 40.
        long at = new GregorianCalendar(2024, Calendar.MARCH, day, hour, 0, 0).getTimeInMillis();
        BackendState.CallRecord r = new BackendState.CallRecord();
        r.sessionId = "s-" + fortuneId + "-" + day + "-" + hour;
        r.customerId = customerId;
        r.fortuneId = fortuneId;
        r.callType = type;
        r.status = "complete";
        r.createdAt = at;
        r.startedAt = at + 10_000;
        r.endedAt = at + 10_000 + minutes * 60_000L;
        r.minutes = minutes;
        r.credit = minutes * 10;
        synchronized (state) {
            state.callRecords.add(r);
        }
    }

    @Test
    public void usageHistoryListsTheCustomersCallsNewestFirstUnderOneHeaderPerDay() {
        // Clears the seeded records so only the four below exist; one belongs to customer 1002 and
        // must not be listed.
        state.callRecords.clear();
        call("2002", "1001", "audio", 3, 9, 4);
        call("2001", "1001", "video", 4, 20, 7);
        call("2003", "1002", "video", 4, 21, 2);   // another customer's
        call("2003", "1001", "video", 3, 18, 3);
        CdrHistoryActivity screen = fromSettings(R.id.historyUsage, CdrHistoryActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.main_fortune_bottom_tab).getVisibility());
        RecyclerView list = screen.findViewById(R.id.products_list);
        // Member 1001's calls are at day 4 20:00, day 3 18:00 and day 3 9:00. Newest first with
        // one header per day, that gives header, call, header, call, call: five items.
        Device.waitFor(() -> list.getAdapter().getItemCount() == 5, 10000);

        // rows: header, call, header, call, call (a header's day and month are compared: its weekday and
        // year come from the date shifted by 543 years)
        String[][] rows = {{"h", "ที่ 04 มีนาคม"}, {"c", "หมอพลอย"}, {"h", "ที่ 03 มีนาคม"},
                {"c", "แม่หมอจันทร์"}, {"c", "อาจารย์ดำ"}};
        for (int i = 0; i < rows.length; i++) {
            // Scrolling first makes the row get a view holder before its views are read.
            list.scrollToPosition(i);
            final int p = i;
            Device.waitFor(() -> list.findViewHolderForAdapterPosition(p) != null, 10000);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            boolean header = rows[i][0].equals("h");
            // Header and call rows share one layout: a header shows item_header and hides
            // item_detail, and a call row does the reverse.
            assertEquals(header ? View.VISIBLE : View.GONE, row.findViewById(R.id.item_header).getVisibility());
            assertEquals(header ? View.GONE : View.VISIBLE, row.findViewById(R.id.item_detail).getVisibility());
            TextView text = row.findViewById(header ? R.id.date_title : R.id.purchase_title);
            String shown = text.getText().toString();
            assertTrue(shown, header ? shown.contains(rows[i][1]) : shown.equals(rows[i][1]));
        }

        // The shopping tab closes history and opens MainActivity with buyPackage set to true.
        screen.findViewById(R.id.tab_customer_shopping).performClick();
        Intent next = Device.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("buyPackage", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void usageHistoryLeavesOutARecordWhoseTimeCannotBeRead() {
        state.callRecords.clear();
        call("2002", "1001", "audio", 3, 9, 4);
        call("2001", "1001", "video", 4, 20, 7);
        Router.Handler cdrs = BackendServer.router().find("/call/listcdrbycustomer");
        // Wraps the real handler: it builds the normal reply, then rewrites the first record's
        // createtime into a form the screen cannot read. The real handler is restored in finally.
        BackendServer.router().register("/call/listcdrbycustomer", (q, s) -> {
            Json reply = (Json) cdrs.handle(q, s);
            ((List<Json>) reply.get("cdr_list")).get(0).put("createtime", "2024-03-04T20:00:00");
            return reply;
        });
        try {
            CdrHistoryActivity screen = Robolectric.buildActivity(CdrHistoryActivity.class).setup().get();
            RecyclerView list = screen.findViewById(R.id.products_list);
            // Two records with one unreadable leaves one call under one header, so two items.
            Device.waitFor(() -> list.getAdapter().getItemCount() == 2, 10000);
        } finally {
            BackendServer.router().register("/call/listcdrbycustomer", cdrs);
        }
    }
}
