/*
 * Drives MainActivity's shopping flow under Robolectric against BackendServer and BillingStandIn,
 * then checks both the screens and the invoices and credit recorded in BackendState. Each test
 * boots the device, resets the state, and logs a member or the guest in by writing LoginPref
 * before MainActivity is built. Product rows are read only after the list helper has waited for
 * them to be laid out. The buy helper links tapping a price, Play's purchase screen and the
 * delivered result to the invoice the app reports, so assertions read the backend's newest
 * invoice. Paid purchases need payWithATestKey first, so that the signature check uses the test's
 * own key.
 */
package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.billing.IabHelper;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.backend.BackendState;
import com.dormero.horotalk.standin.device.BillingStandIn;
import com.dormero.horotalk.standin.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/** The shopping tab: products, invoice, in-app purchase (unpaid or paid), payment report; the purchase history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PurchaseTest {

    /**
     * Fetched again after every boot. It is read and written under its own lock, because the app's
     * requests change it too.
     */
    private BackendState state;

    @Before
    public void boot() {
        // The device is booted before the state is fetched and reset, so each test starts from the
        // default products, members and credit rather than from what an earlier test left.
        Device.boot();
        state = BackendServer.state();
        state.reset();
    }

    private static SharedPreferences prefs() {
        // LoginPref is the file the app reads the login from; mode 0 is Context.MODE_PRIVATE.
        return Device.app().getSharedPreferences("LoginPref", 0);
    }

    private static MainActivity hub(String memberId, Intent intent) {
        // The login must be written before the activity exists, so MainActivity sees it on create.
        // The id "-1" is the guest and gets no memberType; any other id is stored as a MEMBER.
        // commit rather than apply makes sure the write has landed before setup runs.
        prefs().edit().putString("memberId", memberId)
                .putString("memberType", "-1".equals(memberId) ? null : "MEMBER").commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The test's own key pair: the stand-in signs with it, and MainActivity's helper checks with its public key. */
    private static void payWithATestKey(MainActivity hub) throws Exception {
        // A fresh RSA pair on each call, so the paid signature matches only the helper built here.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BillingStandIn.current().setPayWith(keys);
        IabHelper helper = new IabHelper(hub, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Binds the helper to billing with no setup listener; the Device.step at the end runs what
        // this queued before a purchase starts.
        helper.startSetup(null);
        // mHelper is static, hence set with a null target. Whatever helper MainActivity held is
        // replaced, so later purchases in the test are verified against this key.
        Field field = MainActivity.class.getDeclaredField("mHelper");
        field.setAccessible(true);
        field.set(null, helper);
        Device.step();
    }

    private static RecyclerView list(android.app.Activity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.products_list);
        // Waits for both the adapter's count and that many laid-out children, because callers read
        // rows through getChildAt and findViewHolderForAdapterPosition; the limit is 10000 ms.
        Device.waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() >= count, 10000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String remaining(MainActivity hub) {
        return ((TextView) hub.findViewById(R.id.remainMinute)).getText().toString();
    }

    private BackendState.Invoice lastInvoice() {
        synchronized (state) {
            BackendState.Invoice last = null;
            // Walks the whole map and keeps the final entry, so the result is the newest invoice
            // only if state.invoices iterates in insertion order. It returns null when there are
            // none.
            for (BackendState.Invoice invoice : state.invoices.values()) {
                last = invoice;
            }
            return last;
        }
    }

    /** Taps the package in this row and plays the user on Play's purchase screen; returns the reported invoice. */
    private BackendState.Invoice buy(MainActivity hub, RecyclerView products, int row) {
        // Counts the invoices before the tap, so the wait below can tell a new invoice from those
        // already there.
        int before = state.invoices.size();
        products.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.purchase_status).performClick();
        // The tap must start Play's purchase screen; isPurchaseScreen picks its intent out of the
        // ones the app started.
        Device.waitFor(() -> BillingStandIn.isPurchaseScreen(Device.nextStartedActivity()), 10000);
        // Plays the user's answer back into the activity. Without setPayWith the answer is unpaid,
        // as in the first purchase of the first test.
        BillingStandIn.current().deliverBuyResult(hub);
        // A new invoice starts as PENDING. The wait ends only once the app's report has given it
        // another status, so the invoice returned below carries the outcome.
        Device.waitFor(() -> state.invoices.size() > before && !"PENDING".equals(lastInvoice().status), 10000);
        return lastInvoice();
    }

    @Test
    public void productsAreSortedByPriceAndUnpaidOrUnverifiedPurchasesAreReportedFailed() throws Exception {
        // Adds a fourth, cheaper product under the lock; with the three default products this
        // makes the four rows expected below.
        synchronized (state) {
            BackendState.Product cheap = new BackendState.Product();
            cheap.id = "P020";
            cheap.name = "20 เครดิต";
            cheap.sku = "horotalk.credit.20";
            cheap.credit = 20;
            cheap.minute = 2;
            cheap.price = 19;
            state.products.put(cheap.id, cheap);
        }
        // The buyPackage extra opens MainActivity directly on the shopping tab, so no tab click is
        // needed here.
        MainActivity hub = hub("1001", new Intent().putExtra("buyPackage", true));
        RecyclerView products = list(hub, 4);
        // Sorted by price: the 19-baht product, added last, comes first, and the 279-baht one is
        // last of the four.
        assertEquals("20 เครดิต", text(products.getChildAt(0), R.id.product_title));
        assertEquals("279 บาท", text(products.getChildAt(3), R.id.purchase_status));
        // Member 1001 has 300 credit in the reset state, and the remaining-time label must show it
        // before buying.
        Device.waitFor(() -> remaining(hub).contains("300"), 10000);

        // Row 1 is P050 once P020 sorts ahead of it. No paying key has been set, so the app
        // reports FAIL with -3003.
        BackendState.Invoice invoice = buy(hub, products, 1);
        assertEquals("P050", invoice.productId);
        assertEquals("1001", invoice.customerId);
        assertFalse(invoice.anonymous);
        assertEquals("FAIL", invoice.status);
        assertEquals("-3003", invoice.reason);

        // Play is paid, but the signature fails the app's shipped (empty) key: not consumed, not credited
        BillingStandIn.current().setPayWith(KeyPairGenerator.getInstance("RSA").generateKeyPair());
        // Row 2 is the 100-credit package, whose SKU is the one left owned below.
        invoice = buy(hub, products, 2);
        assertEquals("FAIL", invoice.status);
        assertEquals("-3001", invoice.reason);
        assertEquals(300, state.credit("1001"));
        assertEquals("[horotalk.credit.100]", BillingStandIn.current().ownedSkus().toString());
    }

    @Test
    public void aPaidPurchaseIsConsumedReportedAndItsCreditShown() throws Exception {
        // Without the extra the hub opens elsewhere, so the shopping tab is clicked and
        // Device.step lets the switch run.
        MainActivity hub = hub("1001", new Intent());
        // Must precede the purchase, so the signature is checked against the test key.
        payWithATestKey(hub);
        hub.findViewById(R.id.tab_customer_shopping).performClick();
        Device.step();
        RecyclerView products = list(hub, 3);

        // With only the default products, row 1 is the 100-credit package: 300 + 100 gives the 400
        // checked below.
        BackendState.Invoice invoice = buy(hub, products, 1);
        assertEquals("OK", invoice.status);
        assertEquals("0", invoice.reason);
        assertTrue(invoice.transactionId.startsWith("GPA.STANDIN-"));
        assertEquals(400, state.credit("1001"));
        // No owned SKUs left means the purchase was consumed after verification.
        assertTrue(BillingStandIn.current().ownedSkus().isEmpty());
        Device.waitFor(() -> remaining(hub).contains("400"), 10000);
    }

    @Test
    public void aGuestBuysUnderItsAnonymousIdAndKeepsTheCreditLocally() throws Exception {
        // "-1" logs in as the guest, stored without memberType.
        MainActivity hub = hub("-1", new Intent());
        payWithATestKey(hub);
        hub.findViewById(R.id.tab_customer_shopping).performClick();
        Device.step();
        RecyclerView products = list(hub, 3);
        // The spaces around 0 make the check match a whole number rather than a digit of a larger
        // one.
        assertTrue(remaining(hub).contains(" 0 "));

        BackendState.Invoice invoice = buy(hub, products, 0);
        // The invoice must be booked to the anonymousId the app stored for the guest, with
        // anonymous set.
        String anonymousId = prefs().getString("anonymousId", null);
        assertNotNull(anonymousId);
        assertEquals(anonymousId, invoice.customerId);
        assertTrue(invoice.anonymous);
        assertEquals("OK", invoice.status);
        // Row 0 is the 50-credit package; the backend keeps the credit under the anonymous id, and
        // the label then shows it.
        assertEquals(50, state.credit(anonymousId));
        Device.waitFor(() -> remaining(hub).contains(" 50 "), 10000);
    }

    @Test
    public void historyListsTheMembersPaymentsNewestFirstWithOneHeaderPerDay() {
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        synchronized (state) {
            String[][] bought = {{"P050", "OK"}, {"P300", "FAIL"}, {"P100", "OK"}};
            // P050 (OK) was bought a day and a minute ago, P300 (FAIL) a minute ago, and P100 (OK)
            // a day ago. Newest first, with one header per day, that gives five rows: header,
            // P300, header, P100, P050.
            long[] at = {now - day - 60000, now - 60000, now - day};
            for (int i = 0; i < 3; i++) {
                BackendState.Invoice invoice = new BackendState.Invoice();
                invoice.id = "INV00000" + i;
                invoice.customerId = "1001";
                invoice.productId = bought[i][0];
                invoice.status = bought[i][1];
                // Failed invoices carry the same -3003 reason that the unpaid purchase gets in the
                // first test.
                invoice.reason = "OK".equals(bought[i][1]) ? "0" : "-3003";
                invoice.createdAt = at[i];
                state.invoices.put(invoice.id, invoice);
            }
        }
        MainActivity hub = hub("1001", new Intent());
        hub.findViewById(R.id.tab_customer_more).performClick();
        Device.step();
        hub.findViewById(R.id.historyPurchase).performClick();
        // The history is opened from the more tab's purchase-history entry; Device.launch builds
        // the activity from the intent MainActivity started.
        PurchaseHistActivity history = Device.launch(Device.nextStartedActivity());

        RecyclerView rows = list(history, 5);
        synchronized (state) {
            // Every request the history screen made for /purchase/listpayment must be flagged
            // secure.
            assertTrue(state.requests.stream().filter(r -> "/purchase/listpayment".equals(r.path)).allMatch(r -> r.secure));
        }
        String[] titles = new String[5];
        for (int i = 0; i < 5; i++) {
            View row = rows.getChildAt(i);
            // A row is a day header when item_header is visible. Headers have no title, so they
            // are recorded as "header".
            boolean header = row.findViewById(R.id.item_header).getVisibility() == View.VISIBLE;
            titles[i] = header ? "header" : text(row, R.id.purchase_title);
        }
        assertEquals("header", titles[0]);
        assertEquals("300 เครดิต", titles[1]);
        assertEquals("header", titles[2]);
        assertEquals("100 เครดิต", titles[3]);
        assertEquals("50 เครดิต", titles[4]);
        // Row 1 is the failed P300: its price line and its failure status text.
        assertEquals("ราคา 279 บาท", text(rows.getChildAt(1), R.id.purchase_title2));
        assertEquals("ยกเลิกการชำระ", text(rows.getChildAt(1), R.id.purchase_status));

        // the bottom bar leads back to the hub's shopping tab
        history.findViewById(R.id.tab_customer_shopping).performClick();
        Intent shop = Device.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBooleanExtra("buyPackage", false));
        // Leaving history for the shop starts MainActivity with buyPackage set and finishes the
        // history screen instead of leaving it under the hub.
        assertTrue(history.isFinishing());
    }

    @Test
    public void theFortuneProfilesBuyPackageButtonOpensTheShoppingTab() {
        MainActivity hub = hub("1001", new Intent());
        RecyclerView fortunes = hub.findViewById(R.id.recycler_view);
        Device.waitFor(() -> fortunes.getChildCount() > 0, 10000);
        // The first fortune teller's thumbnail opens CallPrepareActivity. Its buy button must send
        // the same buyPackage intent and finish that screen.
        fortunes.getChildAt(0).findViewById(R.id.dailyThumbnail).performClick();
        CallPrepareActivity prepare = Device.launch(Device.nextStartedActivity());
        prepare.findViewById(R.id.buyPackage).performClick();
        Intent shop = Device.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBooleanExtra("buyPackage", false));
        assertTrue(prepare.isFinishing());
    }
}
