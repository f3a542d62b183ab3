/*
 * Robolectric tests that drive several screens end to end: a category's subcategory list, the
 * store and achievement pages, link routing on the news page, the application's lifecycle events,
 * the achievement broadcast bar and the first-use pager. Each test seeds its state through the
 * database helper, shared preferences or the cloud account manager. It then builds the activity
 * with its intent extras, acts on views and dialogs, and checks both the views and the tables. The
 * TestSupport helpers reach dialogs through latestDialog, so each step that opens a dialog must
 * come before the step that fills it in.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.MyApplication;
import com.lib.valneria.R;
import com.rxbus.event.RxBus;
import com.rxbus.event.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valneria.config.event.LifeCycleEvent;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.receiver.AchievementReceiver;
import valneria.utils.AppUtils;
import valneria.viewcontroller.AchieveStoreActivity;
import valneria.viewcontroller.KindView;
import valneria.viewcontroller.NewsWebActivity;
import valneria.viewcontroller.WebViewController;
import valneria.viewcontroller.fragment.FirstUsePager;

@RunWith(RobolectricTestRunner.class)
public class Layer2ScreensTest {

    /**
     * Builds the row at the position without a recycled view and reads one TextView from it. The
     * text therefore reflects the adapter's current data, even for rows that are off screen.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Returns the names of category 1's subcategories as one comma-joined string, ordered by sort
     * descending in the subquery. This is the order in which the list shows them.
     */
    private static String names(KindView activity) {
        Cursor c = query(activity, "SELECT group_concat(kindstext) FROM (SELECT kindstext FROM kinds_table WHERE kindid = 1 ORDER BY sort DESC)");
        // Reads column 0 without moving the cursor, which relies on query returning a cursor
        // already positioned on its row.
        String s = c.getString(0);
        c.close();
        return s;
    }

    @Test
    public void kindViewListsAddsRenamesReordersAndDeletesSubcategories() {
        // The records are inserted before the screen is built, so the screen finds them when it is
        // created.
        ValneRiaDatabaseHelper db = new ValneRiaDatabaseHelper(RuntimeEnvironment.getApplication());
        // breakfast (subcategory 1 of food) on account 2 at rate 4.6 and on account 1; lunch on account 1
        db.insertRecord("100", "2026/01/05", "1", "1", "2", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        db.insertRecord("50", "2026/01/20", "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        // This February record falls outside the January range passed below and must not count
        // toward breakfast.
        db.insertRecord("30", "2026/02/01", "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        db.insertRecord("20", "2026/01/06", "1", "2", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        // The extras ask for category 1, type 1, over January 2026, so the list totals only this
        // range.
        Intent intent = new Intent().putExtra("kind", "1").putExtra("type", 1)
                .putExtra("startDate", "2026/01/01").putExtra("endDate", "2026/01/31").putExtra("dateAdd", 0);
        KindView activity = Robolectric.buildActivity(KindView.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.prelist_kind);
        // Category 1 starts with five subcategories, listed in descending sort order.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("早餐", rowText(list, 0, R.id.preTitle_Kind));
        assertEquals("[食品酒水]", rowText(list, 0, R.id.preKind_Kind));
        // Breakfast shows 510. The 100 on account 2 counts at that account's rate, 100 × 4.6 =
        // 460, plus the 50 on account 1; the 30 in February is out of range.
        assertTrue(rowText(list, 0, R.id.preOut_Kind), rowText(list, 0, R.id.preOut_Kind).endsWith(" 510"));
        // Lunch shows its single record of 20.
        assertTrue(rowText(list, 1, R.id.preOut_Kind).endsWith(" 20"));

        // add
        activity.findViewById(R.id.mBtnKind_kind).performClick();
        // The add dialog's text field; confirming it should add a sixth row and a matching
        // kinds_table row under category 1.
        type(latestDialog(), R.id.input, "Brunch");
        ok(latestDialog());
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(1, count(activity, "SELECT count(*) FROM kinds_table WHERE kindid = 1 AND kindstext = 'Brunch'"));

        // rename the second row through its item menu
        list.performItemClick(null, 1, 1);
        // Entry 0 of the row's item menu opens the rename dialog.
        shadowOf(latestDialog()).clickOnItem(0);
        AlertDialog dialog = latestDialog();
        // The rename dialog opens with the current name already filled in.
        assertEquals("午餐", ((TextView) dialog.findViewById(R.id.input)).getText().toString());
        type(dialog, R.id.input, "Lunch");
        ok(dialog);
        assertEquals("Lunch", rowText(list, 1, R.id.preTitle_Kind));
        // The rename is written to the kinds_table row with _id 2, the subcategory shown in row 1.
        assertEquals(1, count(activity, "SELECT count(*) FROM kinds_table WHERE _id = 2 AND kindstext = 'Lunch'"));

        // reorder: the third row goes above the first
        assertEquals("早餐,Lunch,晚餐,菸酒茶飲料,水果零食,Brunch", names(activity));
        // Edit mode must be on before the adapter accepts a move; while it is on, the button shows
        // the done label.
        activity.findViewById(R.id.mBtnEdit).performClick();
        // Calls the adapter's move callback as a drop of row 2 onto row 0 would. The stored sort
        // values then put the third name first.
        activity.kindAdapter.onSizeChanged(2, 0);
        assertEquals("晚餐,早餐,Lunch,菸酒茶飲料,水果零食,Brunch", names(activity));
        assertEquals(activity.getString(R.string.btn_edit_done), ((TextView) activity.findViewById(R.id.mBtnEdit)).getText().toString());

        // delete breakfast with its three records; balances are recomputed
        list = activity.findViewById(R.id.prelist_kind);
        // After the move, breakfast sits in row 1, so this tap opens its menu.
        list.performItemClick(null, 1, 1);
        // Entry 1 of the item menu is delete. Two dialogs follow, and both are confirmed in turn.
        shadowOf(latestDialog()).clickOnItem(1);
        ok(latestDialog());
        ok(latestDialog());
        assertEquals(0, count(activity, "SELECT count(*) FROM kinds_table WHERE _id = 1"));
        // Only lunch's record is left. All three breakfast records were removed, including the
        // February one.
        assertEquals(1, count(activity, "SELECT count(*) FROM rec_table"));
        Cursor c = query(activity, "SELECT accmoney FROM acc_table WHERE _id = 1");
        // Account 1 now holds only lunch's spending of 20, so its balance is −20. Account 2
        // returns to 0 because its only record is gone.
        assertEquals(-20f, c.getFloat(0), 0.001);
        c.close();
        c = query(activity, "SELECT accmoney FROM acc_table WHERE _id = 2");
        assertEquals(0f, c.getFloat(0), 0.001);
        c.close();
        // Back to five rows: the six from before minus breakfast.
        assertEquals(5, list.getAdapter().getCount());
    }

    /**
     * Stores a token and a user id and marks the account as bound. The pages below are expected to
     * carry the token tok123.
     */
    private static void logIn(Context context) {
        CloudAccountManager.saveTokens(context, "tok123", "u1");
        CloudAccountManager.setBound(context, true);
    }

    @Test
    public void storePageCarriesTheTokenOfTheLoggedInAccount() {
        logIn(RuntimeEnvironment.getApplication());
        // viewMode 0 opens the store as a web page.
        AchieveStoreActivity activity = Robolectric.buildActivity(AchieveStoreActivity.class,
                new Intent().putExtra("viewMode", 0)).setup().get();
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        // The token must sit in the store address as the access_token query parameter, with more
        // parameters after it.
        assertTrue(url, url.contains("/invoice/mall?access_token=tok123&"));
    }

    @Test
    public void achievementListComesFromThePrefAndATapReturnsItsResult() {
        Context app = RuntimeEnvironment.getApplication();
        logIn(app);
        // The achievement list is read from this preference: three entries, one of them with
        // status 0.
        AppUtils.putStringPref(app, "achievement_content", "["
                + "{\"title\":\"Scan 3\",\"status\":\"1\",\"person_use_times\":\"3\",\"used_times\":\"3\",\"app_path\":\"scan\",\"unit\":\"x\",\"img_dark\":\"\",\"img_light\":\"\"},"
                + "{\"title\":\"Off\",\"status\":\"0\",\"person_use_times\":\"1\",\"used_times\":\"0\",\"app_path\":\"barcode\",\"unit\":\"x\",\"img_dark\":\"\",\"img_light\":\"\"},"
                + "{\"title\":\"Record 5\",\"status\":\"1\",\"person_use_times\":\"5\",\"used_times\":\"2\",\"app_path\":\"record\",\"unit\":\"x\",\"img_dark\":\"\",\"img_light\":\"\"}]");
        AchieveStoreActivity activity = Robolectric.buildActivity(AchieveStoreActivity.class,
                new Intent().putExtra("viewMode", 1)).setup().get();
        RecyclerView list = activity.findViewById(R.id.lv_achievement);
        // The list fills asynchronously, so the test waits until the two entries with status 1 are
        // in.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Measuring and laying out the RecyclerView creates its child views, so they can be read
        // by position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // in progress first, the disabled one left out
        assertEquals("Record 5", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        // Progress is shown as used/target with the unit after each number: 2 of 5 for Record 5.
        assertEquals("2x/5x", ((TextView) list.getChildAt(0).findViewById(R.id.tv_progress)).getText().toString());
        assertEquals("Scan 3", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        // a completed one does nothing; "record" closes the screen with 711
        list.getChildAt(1).findViewById(R.id.btn_check).performClick();
        // Scan 3 has used_times equal to person_use_times, so it counts as completed and its
        // button leaves the screen open.
        assertFalse(activity.isFinishing());
        list.getChildAt(0).findViewById(R.id.btn_check).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(711, shadowOf(activity).getResultCode());
    }

    @Test
    public void newsPageHandsMallAndPayLinksToTheirScreens() {
        logIn(RuntimeEnvironment.getApplication());
        // Built without extras; the start address still carries the logged-in account's token.
        NewsWebActivity activity = Robolectric.buildActivity(NewsWebActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://www.money.com.tw/valneria/?access_token=tok123", shadowOf(webView).getLastLoadedUrl());
        // A mall link is taken over (the call returns true) and opens the store screen instead of
        // loading in the page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.money.com.tw/invoice/mall/item?id=3"));
        assertEquals(AchieveStoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A pay link is sent to the web view controller with the pay page and the token appended,
        // not with the link's own path, and with the pay-center mode.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.money.com.tw/pay/list");
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewController.class.getName(), pay.getComponent().getClassName());
        assertEquals("https://www.money.com.tw/pay?access_token=tok123", pay.getStringExtra("KEYS_URL"));
        assertEquals(WebViewController.WebMode.PayCenter, pay.getSerializableExtra("KEYS_MODE"));
        // any other link stays in the page
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.money.com.tw/news/1");
        // No screen is started; the web view itself received the address.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://www.money.com.tw/news/1", shadowOf(webView).getLastLoadedUrl());
    }

    /** Collects the lifecycle events MyApplication posts on the bus. */
    public static class Events {
        /**
         * Events in arrival order, compared as a whole against the expected lists.
         */
        final List<LifeCycleEvent> events = new ArrayList<>();
        /**
         * RxBus delivers each posted LifeCycleEvent to this method while the object is registered.
         */
        @Subscribe
        public void onEvent(LifeCycleEvent event) { events.add(event); }
    }

    @Test
    public void appPostsStartOrResumeIdleByTheFiveMinuteRule() throws Exception {
        Events bus = new Events();
        // Registered before any activity is built, so the launch events are caught. The finally
        // block unregisters it, so later tests do not reach this subscriber.
        RxBus.getDefault().register(bus);
        try {
            ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
            // the second screen of the launch (CoverView's hand-off) gets the lock check
            ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
            // Once the first screen stops, the launch has posted exactly START followed by
            // RESUME_IDLE.
            first.pause().stop();
            assertEquals(Arrays.asList(LifeCycleEvent.START, LifeCycleEvent.RESUME_IDLE), bus.events);
            bus.events.clear();
            // back within five minutes
            second.pause().stop();
            // A return just after the stop posts only START, without the idle check.
            second.restart().resume();
            assertEquals(Arrays.asList(LifeCycleEvent.START), bus.events);
            second.pause().stop();
            // The application keeps its last pause time in a private field, so reflection is used
            // to move it.
            Field pause = MyApplication.class.getDeclaredField("mLastPauseTime");
            pause.setAccessible(true);
            Object app = RuntimeEnvironment.getApplication();
            // Moving the stored pause time five minutes earlier makes the next return count as at
            // least five minutes away, which brings back RESUME_IDLE.
            pause.setLong(app, pause.getLong(app) - 5 * 60 * 1000);
            second.restart().resume();
            assertEquals(Arrays.asList(LifeCycleEvent.START, LifeCycleEvent.RESUME_IDLE), bus.events);
        } finally {
            RxBus.getDefault().unregister(bus);
        }
    }

    private static Intent achievement(String token, String msg) {
        // The intent carries the receiver's action plus the token and message extras that decide
        // whether a bar is shown and what it says.
        return new Intent("com.lib.valneria.ACHIEVEMENT").putExtra("access_token", token).putExtra("msg", msg);
    }

    @Test
    public void achievementBroadcastOfTheLoggedInAccountShowsTheTopBar() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        logIn(activity);
        // Registered with this activity, so the bar is added to this activity's content view.
        activity.registerReceiver(new AchievementReceiver(activity), new IntentFilter("com.lib.valneria.ACHIEVEMENT"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // A broadcast for a different token adds no child to the content view.
        activity.sendBroadcast(achievement("other", "Not mine"));
        // Broadcasts are delivered through the main looper, so the looper is idled before the
        // check.
        idle();
        assertEquals(before, content.getChildCount());
        activity.sendBroadcast(achievement("tok123", "Scanned 3 invoices: +10 points"));
        idle();
        // The bar is appended after the content view's existing children, at index before.
        TextView bar = (TextView) content.getChildAt(before);
        assertEquals("Scanned 3 invoices: +10 points", bar.getText().toString());
        // a tap opens the achievement list
        bar.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AchieveStoreActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("viewMode", 0));
        // The list is opened for result with request code 700, in viewMode 1.
        assertEquals(700, started.requestCode);
    }

    private static View page(FirstUsePager activity, int position) {
        // FragmentPagerAdapter tags each fragment as android:switcher:<pager id>:<position>, and
        // that tag is how a page's view is found here.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    @Test
    public void firstUsePagerPagesThroughItsImagesAndTheLastPageCloses() {
        FirstUsePager fromMenu = Robolectric.buildActivity(FirstUsePager.class).setup().get();
        // Opened without firstuse_mode, the close image is hidden.
        assertEquals(View.GONE, fromMenu.findViewById(R.id.image_close).getVisibility());

        FirstUsePager activity = Robolectric.buildActivity(FirstUsePager.class, new Intent().putExtra("firstuse_mode", 1)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_close).getVisibility());
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager holds six image pages.
        assertEquals(6, pager.getAdapter().getCount());
        // Each page is selected in turn and the looper idled, so its fragment and view exist
        // before pages 4 and 5 are tapped.
        for (int i = 1; i < 6; i++) {
            pager.setCurrentItem(i, false);
            idle();
        }
        page(activity, 4).performClick();
        // A tap on any page before the last leaves the screen open.
        assertFalse(activity.isFinishing());
        page(activity, 5).performClick();
        assertTrue(activity.isFinishing());
    }
}
