/*
 * Inflates each layout in a table and checks that every listed view id is found, with the type the
 * screen code expects. The layouts are inflated inside a Robolectric-built AppCompatActivity. For
 * each (id, class) pair in a row, the test asserts that the found view is an instance of that
 * class, so a missing id or a changed view type fails with the layout and id names. After the
 * table, it checks two more things: the gender spinner item inflates to a TextView, and the
 * customer bottom bar of the purchase-history layout holds the four customer tab ids. Covering a
 * new layout means adding one row to LAYOUTS.
 */
package com.dormero.horotalk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.dormero.horotalk.ui.component.VideoViewKeepSize;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Inflates every layout of the first commit in a themed activity and checks that each view id its
 * code looks up is there, with the type the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Short aliases keep the table rows readable. The check is isInstance, so a subclass passes: a
     * row with V only proves the id exists, and a row with BTN also accepts any subclass of
     * Button.
     */
    private static final Class<?> TV = TextView.class, IV = ImageView.class, IB = ImageButton.class,
            LL = LinearLayout.class, RL = RelativeLayout.class, FL = FrameLayout.class, V = View.class,
            SW = Switch.class, BTN = Button.class, ET = EditText.class, BAR = BottomBar.class,
            RV = RecyclerView.class, SRL = SwipeRefreshLayout.class;

    /**
     * These four ids are looked up inside main_customer_bottom_tab of activity_purchase_hist at
     * the end of the test. Order does not matter, since each id is checked on its own.
     */
    private static final int[] CUSTOMER_TABS = {R.id.tab_customer_live, R.id.tab_customer_news,
            R.id.tab_customer_shopping, R.id.tab_customer_more};

    /** Each row: a layout, then pairs of (view id, class the code casts it to). */
    private static final Object[][] LAYOUTS = {
            {R.layout.activity_call_prepare, R.id.fortuneNameTitle, TV, R.id.roundedImageView, IV,
                    R.id.roundedVideoView, VideoView.class, R.id.playIcon, IV, R.id.relativeLayout2, RL,
                    R.id.currentCredit, TV, R.id.buyPackage, BTN, R.id.fortuneHistory, BTN, R.id.fortuneReview, BTN,
                    R.id.fortuneSchedule, BTN, R.id.fortuneStatus, IV, R.id.videoCallButton, IB,
                    R.id.audioCallButton, IB},
            {R.layout.activity_call_summary_customer, R.id.summaryHeaderText, TV, R.id.timeUsedText, TV,
                    R.id.topicText, TV, R.id.timeRemainText, TV, R.id.commentBox, ET, R.id.submitCommentBtn, BTN,
                    R.id.ratingBar, RatingBar.class, R.id.toolbar, Toolbar.class},
            {R.layout.activity_call_summary_fortune, R.id.summaryHeaderText, TV, R.id.timeUsedText, TV,
                    R.id.topicText, TV, R.id.commentBox, ET, R.id.submitCommentBtn, BTN, R.id.toolbar, Toolbar.class},
            {R.layout.activity_cdr_history, R.id.main_customer_bottom_tab, BAR, R.id.main_fortune_bottom_tab, BAR,
                    R.id.products_list, RV, R.id.activity_purchase_swipe_refresh_layout, SRL,
                    R.id.tab_customer_live, V, R.id.tab_customer_news, V, R.id.tab_customer_shopping, V,
                    R.id.tab_customer_more, V, R.id.tab_fortune_home, V, R.id.tab_fortune_exit, V},
            {R.layout.activity_customer_call, R.id.callStatusText, TV, R.id.timeCounter, TV, R.id.customerName, TV,
                    R.id.controllBar, LL, R.id.publisher_container, FL, R.id.subscriber_container, FL,
                    R.id.button_bar, LL, R.id.cameraToggle, IB, R.id.videoToggle, IB, R.id.videoToggleLayout, LL,
                    R.id.liveCallToggleLayout, LL, R.id.voiceCallSwapLayout, LL, R.id.enCall, IB, R.id.muteButton, IB,
                    R.id.voiceCallButton, IB, R.id.voiceCallSwapButton, IB, R.id.imgVideoOff, IV,
                    R.id.publisherImg, IV},
            {R.layout.activity_fortune_call, R.id.controllBar, LL, R.id.enCallLayout, LL, R.id.receiveCallLayout, LL,
                    R.id.callStatusText, TV, R.id.timeCounter, TV, R.id.customerName, TV, R.id.publisher_container, FL,
                    R.id.subscriber_container, FL, R.id.button_bar, LL, R.id.cameraToggle, IB, R.id.enCall, IB,
                    R.id.receiveCall, IB, R.id.publisherImg, IV},
            {R.layout.activity_fortune_register, R.id.register_form, V, R.id.register_progress, V,
                    R.id.register_birthdate, ET, R.id.register_email_text, ET, R.id.register_first_name, ET,
                    R.id.register_last_name, ET, R.id.register_phone_text, ET, R.id.register_skill_frm, ET,
                    R.id.register_view, LL, R.id.agreementLayout, LL, R.id.toolbar, Toolbar.class,
                    R.id.btn_signup, BTN, R.id.agreedImage, IV, R.id.disAgreedImage, IV, R.id.register_main_layout, RL,
                    R.id.gender, Spinner.class, R.id.register_img_layout, RL, R.id.register_img, CircleImageView.class,
                    R.id.register_img_layout2, RL, R.id.register_img2, CircleImageView.class,
                    R.id.register_img_layout3, RL, R.id.register_img3, CircleImageView.class,
                    R.id.register_img_layout4, RL, R.id.register_img4, CircleImageView.class,
                    R.id.register_img_layout5, RL, R.id.register_img5, CircleImageView.class},
            {R.layout.content_agreement, R.id.btn_agreement, BTN},
            {R.layout.activity_promotion, R.id.main_customer_bottom_tab, BAR, R.id.qrCodeImage, IV,
                    R.id.memberIdTxt, TV, R.id.memberIdCopyTxt, TV, R.id.giftCode, ET, R.id.submitCodeTxt, TV,
                    R.id.qrPage, TV, R.id.scanQrCodeLink, TV},
            {R.layout.activity_promotion_qr_code, R.id.main_customer_bottom_tab, BAR, R.id.qrCodeImage, IV,
                    R.id.scanQrCodeLink, TV, R.id.memberIdTxt, TV, R.id.memberIdCopyTxt, TV},
            {R.layout.activity_purchase_hist, R.id.main_customer_bottom_tab, BAR, R.id.products_list, RV,
                    R.id.activity_purchase_swipe_refresh_layout, SRL},
            {R.layout.activity_schedule_setting, R.id.switchMon, SW, R.id.switchTue, SW, R.id.switchWed, SW,
                    R.id.switchThu, SW, R.id.switchFri, SW, R.id.switchSat, SW, R.id.switchSun, SW,
                    R.id.timeMon, LL, R.id.timeTue, LL, R.id.timeWed, LL, R.id.timeThu, LL, R.id.timeFri, LL,
                    R.id.timeSat, LL, R.id.timeSun, LL, R.id.dayMon, LL, R.id.dayTue, LL, R.id.dayWed, LL,
                    R.id.dayThu, LL, R.id.dayFri, LL, R.id.daySat, LL, R.id.daySun, LL,
                    R.id.txtMon, TV, R.id.txtTue, TV, R.id.txtWed, TV, R.id.txtThu, TV, R.id.txtFri, TV,
                    R.id.txtSat, TV, R.id.txtSun, TV, R.id.txtallMon, TV, R.id.txtallTue, TV, R.id.txtallWed, TV,
                    R.id.txtallThu, TV, R.id.txtallFri, TV, R.id.txtallSat, TV, R.id.txtallSun, TV,
                    R.id.closeBtn, TV},
            {R.layout.fragment_call_prepare, R.id.fortuneName, TV, R.id.fortune_image, IV, R.id.fortuneStatus, IV,
                    R.id.videoCallButton, IB, R.id.audioCallButton, IB, R.id.fortuneHistory, IB, R.id.buyPackage, IB,
                    R.id.cancelBtn, BTN},
            {R.layout.fragment_fortune_status, R.id.statusOn, IB, R.id.statusOff, IB, R.id.fortuneName, TV,
                    R.id.fortuneHistory, TV, R.id.fortuneImage, IV, R.id.onlineStatusText, TV,
                    R.id.offlineStatusText, TV, R.id.status, TV},
            {R.layout.fragment_shopping, R.id.products_list, RV, R.id.remainMinute, TV,
                    R.id.activity_purchase_swipe_refresh_layout, SRL, R.id.purchase_progress, ProgressBar.class},
            {R.layout.fragment_setting, R.id.remainMinuteLayout, V, R.id.remainMinute, TV,
                    R.id.editPersonalImgLine, IV, R.id.changePasswordImgLine, IV, R.id.notifyImgLine, IV,
                    R.id.contactUsImgLine, IV, R.id.suggestUsImgLine, IV, R.id.howToUseImgLine, IV,
                    R.id.historyUsageImgLine, IV, R.id.historyPurchaseImgLine, IV, R.id.priceSettingLine, IV,
                    R.id.scheduleSettingLine, IV, R.id.fortuneRegisterImgLine, IV, R.id.fortuneInfoLine, IV,
                    R.id.editPersonal, V, R.id.changePassword, V, R.id.notify, V, R.id.contactUs, V, R.id.suggestUs, V,
                    R.id.fortuneRegister, V, R.id.howToUse, V, R.id.logout, V, R.id.historyPurchase, V,
                    R.id.historyUsage, V, R.id.fortuneInfo, V, R.id.promotionText, V, R.id.priceSetting, V,
                    R.id.scheduleSetting, V},
            {R.layout.listitem_purchase_hist, R.id.date_title, TV, R.id.purchase_title, TV, R.id.purchase_time, TV,
                    R.id.purchase_unit, TV, R.id.purchase_status, TV, R.id.purchase_title2, TV,
                    R.id.product_layout, ViewGroup.class, R.id.item_header, V, R.id.item_detail, V,
                    R.id.imageView4, IV},
            {R.layout.fortune_card, R.id.title, TV, R.id.count, TV, R.id.dailyThumbnail, IV, R.id.clickArea, FL,
                    R.id.statusIcon, IV, R.id.favoriteIcon, IV, R.id.fortuneName, TV, R.id.fortuneTopic, TV},
            {R.layout.fortune_review_card, R.id.title, TV, R.id.count, TV, R.id.dailyThumbnail, IV,
                    R.id.clickArea, FL, R.id.statusIcon, IV, R.id.favoriteIcon, IV, R.id.fortuneName, TV,
                    R.id.fortuneTopic, TV, R.id.firstNode, LL, R.id.secondNode, LL, R.id.ratingBar, RatingBar.class,
                    R.id.name, TV, R.id.dateTime, TV, R.id.comment, TV, R.id.fortuneNameTitle, TV, R.id.sumScore, TV,
                    R.id.totalReview, TV, R.id.roundedImageView, IV},
            {R.layout.listitem_horo_daily, R.id.title, TV, R.id.count, TV, R.id.dailyThumbnail, IV,
                    R.id.item_layout, RL, R.id.statusIcon, IV, R.id.videoView, VideoViewKeepSize.class,
                    R.id.playIcon, IV},
            {R.layout.listitem_notify_config, R.id.item_switch, SW},
            {R.layout.listitem_product, R.id.product_title, TV, R.id.purchase_status, BTN, R.id.product_desc, TV,
                    R.id.product_layout, ViewGroup.class},
    };

    /**
     * A single test walks every row. The first failing pair stops it, so a later layout's problems
     * show only after the earlier ones are resolved.
     */
    @Test
    public void everyLayoutHasTheViewsItsCodeLooksUp() {
        // setup() takes the activity through create, start and resume. Inflating from this
        // activity's context carries its theme, which the support and library views read their
        // attributes from.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Object[] row : LAYOUTS) {
            // row[0] is always the layout resource id, stored boxed in the Object array, hence the
            // Integer cast.
            int layout = (Integer) row[0];
            // The entry name, such as "activity_call_prepare", is used only in the failure
            // message.
            String name = activity.getResources().getResourceEntryName(layout);
            // The throwaway FrameLayout parent lets the root's layout params be resolved. Passing
            // false keeps root as the inflated layout itself rather than the parent.
            View root = inflater.inflate(layout, new FrameLayout(activity), false);
            // Ids sit at odd indexes and classes right after them, so every row must have odd
            // length. An even-length row would throw ArrayIndexOutOfBoundsException at row[i + 1].
            for (int i = 1; i < row.length; i += 2) {
                // findViewById searches root and all its descendants, and yields null when the id
                // is absent.
                View view = root.findViewById((Integer) row[i]);
                String id = activity.getResources().getResourceEntryName((Integer) row[i]);
                // A message reads like "activity_call_prepare: buyPackage is
                // android.widget.ImageButton" for a wrong type, or "... is missing".
                // isInstance(null) is false, so a missing view fails even for a V row.
                assertTrue(name + ": " + id + " is " + (view == null ? "missing" : view.getClass().getName()),
                        ((Class<?>) row[i + 1]).isInstance(view));
            }
        }
        // ArrayAdapter needs the spinner item to be a TextView.
        assertTrue(inflater.inflate(R.layout.spinner_gender_item, null) instanceof TextView);
        // the customer bar of the purchase history has its four tabs
        View bar = inflater.inflate(R.layout.activity_purchase_hist, null).findViewById(R.id.main_customer_bottom_tab);
        // bar is non-null here because the activity_purchase_hist row above already asserted
        // main_customer_bottom_tab is a BottomBar. Each tab must then be found inside that bar as
        // a TextView; instanceof is false for null, so a missing tab fails too.
        for (int tab : CUSTOMER_TABS) {
            assertTrue(bar.findViewById(tab) instanceof TextView);
        }
    }
}
