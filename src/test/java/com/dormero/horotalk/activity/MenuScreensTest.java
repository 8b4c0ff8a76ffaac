/*
 * Drives the suggestion, change-password and video-player screens under Robolectric and checks
 * their effects in the BackendServer state, which keeps members, suggestions and the requests it
 * receives. Each test starts from a booted Device and a reset backend state, so no suggestion,
 * password change or request carries over from one test to the next. Tests that need a member
 * write its id into the LoginPref preferences before building the screen. The tests then click the
 * screen and read the outcome from the backend state, the EditText errors, the latest AlertDialog
 * or whether the screen is finishing.
 */
package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.VideoView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.backend.BackendState;
import com.dormero.horotalk.standin.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings menu's suggestion and change password, and the video player. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Before
    public void boot() {
        Device.boot();
        // Reset empties what earlier tests left, which is why the suggestion test can read its own
        // suggestion at index 0.
        BackendServer.state().reset();
    }

    private static void logIn(String memberId) {
        // commit writes the preference synchronously, so the screen built on the next line already
        // sees this member id.
        Device.app().getSharedPreferences("LoginPref", 0).edit().putString("memberId", memberId).commit();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * True when any recorded request used exactly this path. The stream runs while holding the
     * BackendState.get() monitor, so the read is serialized with other code that locks the same
     * object.
     */
    private static boolean sent(String path) {
        synchronized (BackendState.get()) {
            return BackendServer.state().requests.stream().anyMatch(r -> path.equals(r.path));
        }
    }

    @Test
    public void suggestionReachesTheServerWithTheMemberIdAndTheScreenCloses() {
        logIn("1001");
        SuggestUsActivity screen = Robolectric.buildActivity(SuggestUsActivity.class).setup().get();
        type(screen, R.id.suggestText, "อยากให้มีหมอดูไพ่ทาโรต์เพิ่ม");
        screen.findViewById(R.id.sendSuggestBtn).performClick();
        // The send finishes after the click returns, so the test waits for the screen to close,
        // with 10000 as the limit, before reading the stored suggestion.
        Device.waitFor(screen::isFinishing, 10000);
        BackendState.Suggestion kept = BackendServer.state().suggestions.get(0);
        assertEquals("1001", kept.memberId);
        assertEquals("อยากให้มีหมอดูไพ่ทาโรต์เพิ่ม", kept.text);
    }

    @Test
    public void emptySuggestionIsRefused() {
        SuggestUsActivity screen = Robolectric.buildActivity(SuggestUsActivity.class).setup().get();
        // Only spaces: the screen must count this as empty, so the text is checked after trimming,
        // not just for length zero.
        type(screen, R.id.suggestText, "   ");
        screen.findViewById(R.id.sendSuggestBtn).performClick();
        // The short run gives a wrongly started send time to reach the server, so the assertFalse
        // on the request path below would catch it.
        Device.run(300);
        assertNotNull(((EditText) screen.findViewById(R.id.suggestText)).getError());
        assertFalse(sent("/member/suggestion"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void wrongOldPasswordShowsTheServersTextThenTheRightOneChangesIt() {
        // Member 1002 starts with the password "password" in the reset state, as the assertion
        // after the refusal shows.
        logIn("1002");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(screen, R.id.oldPassword, "wrong");
        type(screen, R.id.newPassword, "secret2");
        type(screen, R.id.confirmPassword, "secret2");
        screen.findViewById(R.id.changePasswordBtn).performClick();
        // The refusal arrives from the server, so the test waits for the first dialog; its message
        // must be the server's text shown unchanged.
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The old password is not correct", shadowOf(refused).getMessage().toString());
        assertEquals("password", BackendServer.state().members.get("1002").password);

        // Dismissing the refusal and correcting only the old password; the new and confirm fields
        // still hold secret2 from before.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(screen, R.id.oldPassword, "password");
        screen.findViewById(R.id.changePasswordBtn).performClick();
        // The success dialog is recognised as any dialog other than the refusal, since
        // getLatestAlertDialog keeps returning the refusal until a new one is shown.
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != refused, 10000);
        assertEquals("secret2", BackendServer.state().members.get("1002").password);
        // The screen closes only after the success dialog's positive button is pressed, not when
        // the password is stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(screen::isFinishing, 10000);
    }

    @Test
    public void notMatchingNewPasswordsAreRefused() {
        logIn("1002");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(screen, R.id.oldPassword, "password");
        type(screen, R.id.newPassword, "secret2");
        // The confirm field differs from the new one: the error must land on confirmPassword only,
        // and nothing may be sent.
        type(screen, R.id.confirmPassword, "secret3");
        screen.findViewById(R.id.changePasswordBtn).performClick();
        Device.run(300);
        assertNotNull(((EditText) screen.findViewById(R.id.confirmPassword)).getError());
        assertNull(((EditText) screen.findViewById(R.id.newPassword)).getError());
        assertFalse(sent("/member/changepassword"));
    }

    @Test
    public void videoPlayerPlaysThePathItIsGiven() {
        String path = "http://service.example/uploads/daily/horo-today.mp4";
        // The screen takes the video location from the "path" extra.
        Intent intent = new Intent(Device.app(), VideoPlayerActivity.class).putExtra("path", path);
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = (VideoView) screen.findViewById(R.id.videoView);
        // The shadow of the VideoView reports the URI it was given, so this shows the extra
        // reaches the view unchanged.
        assertEquals(path, shadowOf(video).getVideoURIString());
        // Playing right after setup means the screen starts playback itself, with no tap needed.
        assertTrue(video.isPlaying());
    }
}
