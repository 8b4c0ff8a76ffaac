/*
 * Covers member and fortune-teller login, the hub's tabs, favourites, the news list and logout.
 * Login state lives in the "LoginPref" preferences. Tests read them to check what login and logout
 * wrote, and write them directly to open MainActivity as a guest (memberId "-1") or as a member
 * without logging in. Lists are read only after their adapter counts are reached, and items are
 * scrolled into view first, because only laid-out items have views.
 */
package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.backend.BackendState;
import com.dormero.horotalk.standin.device.Device;
import com.dormero.horotalk.ui.fragment.FortuneStatusFragment;
import com.google.gson.Gson;
import com.roughike.bottombar.BottomBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, the hub's tabs (live, news, settings; the fortune teller's status) and logout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HubTest {

    private BackendState state;

    @Before
    public void boot() {
        // The backend is reset each time, so the members, fortunes and news checked below are
        // known.
        Device.boot();
        state = BackendServer.state();
        state.reset();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is private mode, so this is the same "LoginPref" file the app writes to.
        return Device.app().getSharedPreferences("LoginPref", 0);
    }

    /**
     * Returns right after the click without waiting, so each caller decides whether the activity
     * should finish.
     */
    private static LoginActivity login(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    /** Logs in through LoginActivity and launches the MainActivity it opens. */
    private static MainActivity loginAndOpenHub(String username) {
        LoginActivity activity = login(username, "password");
        Device.waitFor(activity::isFinishing, 10000);
        Intent next = Device.nextStartedActivity();
        // Fails early if login opened anything other than the hub.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Device.launch(next);
    }

    private static RecyclerView list(MainActivity hub, int count) {
        RecyclerView list = hub.findViewById(R.id.recycler_view);
        // Requires both the expected item count and at least one laid-out child before the list is
        // used.
        Device.waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0, 10000);
        return list;
    }

    /** The card at this position, scrolled into view. */
    private static View item(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions not laid out, so the item is
        // scrolled in and waited for first.
        list.scrollToPosition(position);
        Device.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean sent(String path) {
        synchronized (state) {
            // Matches any request with exactly this path.
            return state.requests.stream().anyMatch(r -> path.equals(r.path));
        }
    }

    private static String title(MainActivity hub) {
        return ((TextView) hub.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void memberLogsInToTheCustomerTabsAndSettingsShowTheCredit() {
        // Member somchai has id 1001, and the image stored is the one the backend has for that
        // member.
        MainActivity hub = loginAndOpenHub("somchai");
        SharedPreferences p = prefs();
        assertEquals("1001", p.getString("memberId", null));
        assertEquals("somchai", p.getString("username", null));
        assertEquals("MEMBER", p.getString("memberType", null));
        assertEquals("member", p.getString("loginType", null));
        assertEquals(state.members.get("1001").image, p.getString("image", null));

        BottomBar bar = hub.findViewById(R.id.main_customer_bottom_tab);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.main_fortune_bottom_tab).getVisibility());
        assertEquals(R.id.tab_customer_live, bar.getCurrentTabId());
        // The live tab lists three fortunes.
        list(hub, 3);

        hub.findViewById(R.id.tab_customer_more).performClick();
        Device.step();
        assertEquals(hub.getString(R.string.hub_title_more), title(hub));
        TextView credit = hub.findViewById(R.id.remainMinute);
        // Waits for the member's credit of 300 to load into the settings tab.
        Device.waitFor(() -> credit.getText().toString().contains("300"), 10000);
        // Pairs each settings row with the activity it must start.
        Object[][] rows = {{R.id.editPersonal, MemberModifyActivity.class},
                {R.id.changePassword, ChangePasswordActivity.class}, {R.id.notify, NotifyConfigActivity.class},
                {R.id.contactUs, ContactUsActivity.class}, {R.id.suggestUs, SuggestUsActivity.class},
                {R.id.howToUse, HowToActivity.class}, {R.id.historyPurchase, PurchaseHistActivity.class},
                {R.id.historyUsage, CdrHistoryActivity.class}, {R.id.promotionText, PromotionActivity.class},
                {R.id.fortuneRegister, FortuneRegisterActivity.class}};
        for (Object[] row : rows) {
            hub.findViewById((Integer) row[0]).performClick();
            Intent next = Device.nextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            // Launching each screen checks that it opens without finishing at once.
            assertFalse(Device.launch(next).isFinishing());
        }
    }

    @Test
    public void fortuneTellerLogsInToTheStatusScreen() {
        MainActivity hub = loginAndOpenHub("ajarndam");
        assertEquals("FORTUNE", prefs().getString("memberType", null));
        // The fortune data is stored as FortuneList JSON, and its first entry is the logged-in
        // fortune teller's own 2002.
        FortuneList data = new Gson().fromJson(prefs().getString("fortuneData", null), FortuneList.class);
        assertEquals("2002", data.fortunes.get(0).fortuneId);

        assertEquals(View.GONE, hub.findViewById(R.id.main_customer_bottom_tab).getVisibility());
        BottomBar bar = hub.findViewById(R.id.main_fortune_bottom_tab);
        assertEquals(R.id.tab_fortune_home, bar.getCurrentTabId());
        Fragment shown = hub.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof FortuneStatusFragment);
        assertEquals("อาจารย์ดำ", ((TextView) hub.findViewById(R.id.fortuneName)).getText().toString());

        // back from a call summary: the status screen asks the server to go online
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("changeFortuneStatus", true)).setup();
        // A hub built with changeFortuneStatus sets the backend's status to "a".
        Device.waitFor(() -> "a".equals(state.fortunes.get("2002").status), 10000);
    }

    @Test
    public void wrongPasswordShowsTheServersDescriptionAndEmptyFieldsAreRefused() {
        LoginActivity activity = login("somchai", "wrong");
        // The toast shows the server's own description, the login screen stays open, and no member
        // id is saved.
        Device.waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(activity.isFinishing());
        assertNull(prefs().getString("memberId", null));

        activity = login("", "password");
        // Gives any request a chance to be sent before the field error is checked.
        Device.run(200);
        assertTrue(((EditText) activity.findViewById(R.id.username)).getError() != null);
        activity = login("somchai", "");
        Device.run(200);
        assertTrue(((EditText) activity.findViewById(R.id.password)).getError() != null);
        synchronized (state) {
            // Only the wrong-password attempt reached the server, because empty fields are refused
            // on the device.
            assertEquals(1, state.requests.stream().filter(r -> "/member/login".equals(r.path)).count());
        }
    }

    @Test
    public void guestSeesNoHeartAndAMembersHeartTapChangesTheFavourite() {
        // Guest defaults are written directly, with the username spelled as the app writes it on
        // logout.
        prefs().edit().putString("memberId", "-1").putString("username", "annonymus").commit();
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView guestList = list(guest, 3);
        assertEquals(View.GONE, item(guestList, 0).findViewById(R.id.favoriteIcon).getVisibility());

        // Setting only the member id and type is enough for the hub to show hearts.
        prefs().edit().putString("memberId", "1001").putString("memberType", "MEMBER").commit();
        MainActivity member = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card at position 1 is fortune 2002, so tapping its heart must add 2002 to member
        // 1001's favourites.
        View heart = item(list(member, 3), 1).findViewById(R.id.favoriteIcon);
        assertEquals(View.VISIBLE, heart.getVisibility());
        heart.performClick();
        Device.waitFor(() -> {
            synchronized (state) {
                return state.favouritesOf("1001").contains("2002");
            }
        }, 10000);
    }

    @Test
    public void newsTabListsTheContentAndAVideoPlays() {
        prefs().edit().putString("memberId", "-1").commit();
        // The horoLive extra opens the news tab instead of the live tab.
        MainActivity hub = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("horoLive", true)).setup().get();
        assertEquals(hub.getString(R.string.hub_title_news), title(hub));
        RecyclerView news = list(hub, 3);
        View video = item(news, 1);
        // The video's title is shown in the field with id count.
        assertEquals("ดวงความรักสัปดาห์นี้", ((TextView) video.findViewById(R.id.count)).getText().toString());

        video.findViewById(R.id.playIcon).performClick();
        Intent play = Device.nextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The played path is the file of the backend's second daily item, which matches position 1
        // in the list.
        assertEquals(state.daily.get(1).file, play.getStringExtra("path"));
    }

    @Test
    public void logoutWritesTheGuestDefaultsAndReturnsToTheGuestsTabs() {
        MainActivity hub = loginAndOpenHub("somchai");
        hub.findViewById(R.id.tab_customer_more).performClick();
        Device.step();
        hub.findViewById(R.id.logout).performClick();
        // Logout first asks for confirmation, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.step();

        SharedPreferences p = prefs();
        // Logout writes the guest id and name, keeps the member login type and removes the member
        // type.
        assertEquals("-1", p.getString("memberId", null));
        assertEquals("annonymus", p.getString("username", null));
        assertEquals("member", p.getString("loginType", null));
        assertNull(p.getString("memberType", null));
        assertTrue(hub.isFinishing());
        // The logout request is sent to the server after the hub has already finished.
        Device.waitFor(() -> sent("/member/logout"), 10000);

        MainActivity guest = Device.launch(Device.nextStartedActivity());
        BottomBar bar = guest.findViewById(R.id.main_customer_bottom_tab);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(R.id.tab_customer_live, bar.getCurrentTabId());
        // The new hub is a guest's, so the first card has no heart.
        assertEquals(View.GONE, item(list(guest, 3), 0).findViewById(R.id.favoriteIcon).getVisibility());
    }
}
