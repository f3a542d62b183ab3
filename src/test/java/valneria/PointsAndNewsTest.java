/*
 * Drives the news list, the new-news dot, address lookup, coupons, bonuses, drawer badges and the
 * paid-feature gates through Robolectric activities, checking views, dialogs and stored
 * preferences. The cloud tests first sign up and log in through CloudAndLoginTest. Results arrive
 * asynchronously, so checks poll with waitFor or run idle before asserting. Helpers open MainMenu
 * with the first-use pref set, tap a drawer entry by its action, and search a view tree for a view
 * of a given type.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import q.rorbin.badgeview.QBadgeView;
import replacementserver.ReplacementServer;
import valneria.helper.AchievementHelper;
import valneria.helper.MemberHelper;
import valneria.helper.MoneyApi;
import valneria.helper.badge.NewBadgeManager;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.hami.HamiVerifier;
import valneria.model.DataExpandModel;
import valneria.model.DataExpandModel.EAction;
import valneria.model.ShopItem;
import valneria.helper.cloud.UpdateCheckTask;
import valneria.utils.AppUtils;
import valneria.viewcontroller.AchieveStoreActivity;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.NewsView;

@RunWith(RobolectricTestRunner.class)
public class PointsAndNewsTest {

    @Before
    public void server() {
        // Started before every test, so the network calls of the code under test get the answers
        // these assertions expect.
        ReplacementServer.start();
    }

    @Test
    public void newsListShowsTheFeedNewestFirst() {
        NewsView news = Robolectric.buildActivity(NewsView.class).setup().get();
        ListView list = news.findViewById(R.id.newslist);
        // The adapter appears only once the feed has loaded, so its presence is the signal to read
        // it.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());    // the free edition's feed
        View first = list.getAdapter().getView(0, null, list);
        // Row 0 holds the newest item, whose date is the one the dot test later stores as seen.
        assertEquals("年終記帳：一張表看懂今年花費", ((TextView) first.findViewById(R.id.newsTitle)).getText().toString());
        assertEquals("2026/12/15 09:00", ((TextView) first.findViewById(R.id.newsDate)).getText().toString());
    }

    /** The new-news dot's check, as MainFragment runs it; the answer is whether the dot shows. */
    private static boolean newNews() {
        // A one-slot array lets the listener lambda write the answer; it stays null until the task
        // reports, which the wait polls for, and the return unboxes it.
        Boolean[] shown = new Boolean[1];
        UpdateCheckTask task = new UpdateCheckTask();
        task.setListener((hasNew, date) -> shown[0] = hasNew);
        task.execute();
        waitFor(() -> shown[0] != null);
        return shown[0];
    }

    @Test
    public void newNewsDotShowsUntilTheNewestItemHasBeenSeen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A seen date older than the newest item, so the dot should show; the prefs are reloaded
        // after each write, before the check.
        AppUtils.putStringPref(activity, "keyNotifyDate", "2026/12/08 18:30");
        main.loadPreferences(activity);
        assertTrue(newNews());
        AppUtils.putStringPref(activity, "keyNotifyDate", "2026/12/15 09:00");    // as MainFragment.openNews stores it
        main.loadPreferences(activity);
        assertFalse(newNews());
    }

    @Test
    public void aPickedLocationGetsItsAddress() {
        ExpenseManagerController activity = Robolectric.buildActivity(ExpenseManagerController.class,
                new Intent().putExtra("kind", "1001").putExtra("modeType", 1).putExtra("Mode_Recording", 0)).setup().get();
        // The pager's id is "VP".hashCode(), and page 1 holds the expense form for modeType 1.
        ViewPager pager = activity.findViewById("VP".hashCode());
        View page = ((Fragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1)).getView();
        page.findViewById(R.id.btnLocation).performClick();
        idle();
        // The location button starts the map for a result; its intent is taken so coordinates can
        // be returned against it.
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("Bundle_GPS_Lat", 25.034).putExtra("Bundle_GPS_Lon", 121.564));
        EditText location = page.findViewById(R.id.iLocation);
        waitFor(() -> location.getText().toString().equals("110台灣台北市信義區信義路五段7號"));
    }

    private static MainMenu mainMenu(Activity activity) {
        AppUtils.putIntPref(activity, "Pref_FirstUse", 1);
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    /** Taps the drawer item of the action (a header with items opens them). */
    private static void drawer(MainMenu menu, EAction action) {
        ListView list = menu.findViewById(R.id.listview_menu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DataExpandModel) list.getAdapter().getItem(i)).action != action) continue;
            // The DatabaseMneu header opens through its group1 view on a freshly built row, not
            // the list's item click; once open, its items such as ExportExcel are rows a later
            // call can find.
            if (action == EAction.DatabaseMneu) list.getAdapter().getView(i, null, list).findViewById(R.id.group1).performClick();
            else shadowOf(list).performItemClick(i);
            break;
        }
        idle();
    }

    @Test
    public void aCouponFromTheDrawerAddsPointsThatTheMenuShowsAndVipStaysUnpaid() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CloudAndLoginTest.signUpAndLogIn(activity);
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class);
        AppUtils.putIntPref(activity, "Pref_FirstUse", 1);
        MainMenu menu = controller.setup().get();
        drawer(menu, EAction.COUPON);
        // The coupon entry opens a text-input dialog whose view is the EditText the code is typed
        // into.
        AlertDialog input = latestDialog();
        ((EditText) shadowOf(input).getView()).setText("WELCOME100");
        ok(input);
        // The reply comes as a new dialog, so the wait needs a different dialog and the gift
        // message in it.
        waitFor(() -> latestDialog() != input && String.valueOf(shadowOf(latestDialog()).getMessage()).contains("新會員禮"));
        waitFor(() -> "[]".equals(AppUtils.getStringPref(menu, "SubscribeDatas", "")));    // the cloud status refreshed
        // An empty subscription list means no pro status, so the VIP icon stays hidden.
        assertFalse(MemberHelper.hasPro(menu));
        assertEquals(View.GONE, menu.findViewById(R.id.icon_main_vip).getVisibility());

        controller.pause().resume();    // the points are synced on resume: the coupon's 100 and the login achievement's 10
        TextView points = menu.findViewById(R.id.text_point);
        waitFor(() -> points.getVisibility() == View.VISIBLE && "110".equals(points.getText().toString()));
        assertEquals(110, AppUtils.getIntPref(menu, "Pref_Point", 0).intValue());
    }

    @Test
    public void aBonusShowsItsSnackbarAndTheAchievementListMarksItDone() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CloudAndLoginTest.signUpAndLogIn(activity);
        // The bonus result shows as a snackbar added to the activity's content view.
        AchievementHelper.submitBonus(activity, "EJJ5");
        ViewGroup content = activity.findViewById(android.R.id.content);
        waitFor(() -> content.getChildCount() > 0);
        assertTrue(((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString().contains("獲得 10 點"));

        AchieveStoreActivity store = Robolectric.buildActivity(AchieveStoreActivity.class, new Intent().putExtra("viewMode", 1)).setup().get();
        RecyclerView list = store.findViewById(R.id.lv_achievement);
        TextView points = store.findViewById(R.id.tv_point);
        // Five achievements and a 10-point balance mean both the list and the points have loaded.
        waitFor(() -> list.getAdapter().getItemCount() == 5 && "10".equals(points.getText().toString()));
        // The store caches the achievement list as JSON in the achievement_content pref; there the
        // login achievement comes first, used once.
        ShopItem[] items = new Gson().fromJson(AppUtils.getStringPref(store, "achievement_content", ""), ShopItem[].class);
        assertEquals("登入雲端帳號", items[0].getTitle());
        assertEquals("1", items[0].getUsedTimes());
        // done ones go last
        RecyclerView.ViewHolder last = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(last, 4);
        assertEquals("登入雲端帳號", ((TextView) last.itemView.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void queuedBonusesAreResentAndTheQueueEmpties() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CloudAndLoginTest.signUpAndLogIn(activity);
        AppUtils.putStringPref(activity, "achievement_queue", "6EMR,NOPE");    // NOPE: refused (403), dropped too
        AchievementHelper.resendQueuedBonuses(activity);
        // The "?" default keeps a missing key from passing; the wait needs the queue present and
        // empty.
        waitFor(() -> AppUtils.getStringPref(activity, "achievement_queue", "?").isEmpty());
        // The callback is ignored; the wait polls Pref_Point, which the sync writes, until it
        // reads 20.
        MoneyApi.syncPoints(activity, CloudAccountManager.getToken(activity), (ok, body) -> { });
        waitFor(() -> AppUtils.getIntPref(activity, "Pref_Point", 0) == 20);
    }

    @Test
    public void newItemCountsReachTheDrawerBadges() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CloudAndLoginTest.signUpAndLogIn(activity);
        MainMenu menu = mainMenu(activity);    // its background sync asks for the counts
        // The Market count arriving marks the sync as done; the Achievement count is then checked
        // at once.
        waitFor(() -> NewBadgeManager.getBadgeCount(menu, NewBadgeManager.NewBadgeMode.Market) == 3);
        assertEquals(5, NewBadgeManager.getBadgeCount(menu, NewBadgeManager.NewBadgeMode.Achievement));
        ListView list = menu.findViewById(R.id.listview_menu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            EAction action = ((DataExpandModel) list.getAdapter().getItem(i)).action;
            if (action == EAction.Store || action == EAction.Achievement) {
                View row = list.getAdapter().getView(i, null, list);
                // The badge's number field is read by reflection from the first QBadgeView found
                // in a freshly built row.
                int badge = ReflectionHelpers.getField(find(row, QBadgeView.class), "number");
                assertEquals(action == EAction.Store ? 3 : 5, badge);
            }
        }
    }

    /**
     * Depth-first: returns the view itself when it matches, else the first match among its
     * descendants in child order, or null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void hamiPassAndTheProductKeyAreRefusedAndTheGatesStayShut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        HamiVerifier hami = new HamiVerifier();
        hami.verify(activity);
        // The wait treats an empty errorMessage as no answer yet.
        waitFor(() -> !hami.errorMessage.isEmpty());
        assertEquals(activity.getString(R.string.CHT_ERR_011), hami.errorMessage);
        assertFalse(HamiVerifier.isVerified(activity));

        MainMenu menu = mainMenu(activity);    // its start checks the product key
        // The refused key sets keyProdErr to 1 and leaves keyProd stored as empty; the "?" default
        // shows it was written, not absent.
        waitFor(() -> AppUtils.getIntPref(menu, "keyProdErr", 0) == 1);
        assertEquals("", AppUtils.getStringPref(menu, "keyProd", "?"));
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        menu.findViewById(R.id.mainBtnReport).performClick();
        shadowOf(latestDialog()).clickOnItem(3);    // the yearly pie
        // The locked report shows the purchase dialog instead of a chart, and no activity starts.
        assertEquals(menu.getString(R.string.buyex_title), shadowOf(latestDialog()).getTitle());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        // The header is opened first so ExportExcel is in the list for the next tap.
        drawer(menu, EAction.DatabaseMneu);
        drawer(menu, EAction.ExportExcel);
        assertEquals(menu.getString(R.string.buyex_title), shadowOf(latestDialog()).getTitle());
    }
}
