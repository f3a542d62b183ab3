/*
 * Covers the app's start: the cover screen's timed hand-over to the main menu, the home page
 * totals and calendar, the drawer, and Back pressed twice to exit. It also covers the password
 * lock, the first-use pages with the version and language dialogs, and the update guide. Before
 * each test the preferences are set for an app past first use, and the static click state is reset
 * so taps and Back presses count as fresh. Helpers step the looper by hand and walk view trees for
 * visible text.
 */
package valneria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.lib.valneria.CoverView;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.viewcontroller.PasswordActivity;
import valneria.viewcontroller.fragment.FirstUsePager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Preferences written through this context before start() are what MainMenu reads when it
     * launches.
     */
    Context context = RuntimeEnvironment.getApplication();

    /** The prefs of an app that is past its first-use screens. */
    @Before
    public void settled() {
        // as on a device: an app targeting Android 14 must say who may send to its receivers
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // Setting first use to 1 keeps MainMenu from opening the first-use pages. Storing the
        // current app_ver as keyAlertVer matches what the version note writes once shown, as the
        // first-start test checks.
        AppUtils.putIntPref(context, "Pref_FirstUse", 1);
        AppUtils.putStringPref(context, "keyLang", "en");
        AppUtils.putStringPref(context, "keyAlertVer", context.getString(R.string.app_ver));
        AppUtils.putLongPref(context, "keyBackupTime", System.currentTimeMillis());
        // static state an earlier test may leave: ButterKnife's pending tap, the last Back press
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(AppUtils.class, "lastClickTime", 0L);
    }

    @After
    public void deviceChecksOff() {
        // System properties are global to the JVM, so this is cleared to keep the receiver check
        // from carrying into other test classes.
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /**
     * Collects the text of visible TextViews depth first. Visibility is checked only on each
     * TextView itself, so a visible TextView inside a hidden parent is still collected.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Runs the drawer's slide to its end: nothing draws frames here, so its scroll is stepped. */
    static void settle(Activity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Fifty steps of 20 ms give the slide one second of looper time, and each computeScroll
        // advances the drawer to that time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    static boolean drawerOpen(Activity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
    }

    /**
     * Calls onKeyDown directly instead of dispatching the event, so only the activity's own Back
     * handling runs.
     */
    static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** A password is set and the start's one-time password clean-ups are done. */
    void locked() {
        AppUtils.putStringPref(context, "keyPWD", "Secret");
        AppUtils.putIntPref(context, "Pref_clean_passwd", 1);
        AppUtils.putIntPref(context, "Pref_clean_passwd_en", 1);
    }

    /**
     * Builds MainMenu without an intent and idles the looper so start-up work and any dialogs it
     * posts have run.
     */
    static MainMenu start() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        idle();
        return menu;
    }

    /**
     * Nothing is started until 500 ms of looper time pass. Then MainMenu is started and the cover
     * finishes.
     */
    @Test
    public void coverHandsOverToMainMenu() {
        CoverView cover = Robolectric.setupActivity(CoverView.class);
        assertNull(shadowOf(cover).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(cover).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(cover.isFinishing());
    }

    /**
     * Back and a full teardown inside the 500 ms mean the delayed hand-over must not start
     * MainMenu once the time is up.
     */
    @Test
    public void leavingTheCoverBeforeItsTimeOpensNothing() {
        ActivityController<CoverView> cover = Robolectric.buildActivity(CoverView.class).setup();
        cover.get().onBackPressed();
        cover.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(cover.get()).getNextStartedActivity());
    }

    /**
     * Today gets an expense of 120 and an income of 300, and the 999 expense in January 2000 lies
     * outside every period. Each of the four rows, today, week, month and year, therefore shows -
     * $ 120 and + $ 300. The calendar button moves the pager to page 1, which names the current
     * month and year and shows a net of 300 - 120 = 180. Pressing the button again returns to page
     * 0.
     */
    @Test
    public void homePageShowsTheFourTotalsAndTheCalendarTheMonth() {
        ValneRiaDatabaseHelper db = new ValneRiaDatabaseHelper(context);
        String today = DateUtils.formatToday(0);
        db.insertRecord("120", today, "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        db.insertRecordOfType2("300", today, "1", "1", "1", "", "0", "", "", "", "", "", "0", "1");
        db.insertRecord("999", "2000/01/05", "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        MainMenu menu = start();

        ListView sums = (ListView) menu.findViewById(R.id.sumlist);
        assertEquals(4, sums.getAdapter().getCount());
        String[] titles = {"Today", "This week", "This month", "This year"};
        for (int i = 0; i < 4; i++) {
            List<String> row = texts(sums.getAdapter().getView(i, null, sums));
            assertTrue(row.toString(), row.contains(titles[i]));
            assertTrue(row.toString(), row.contains("- $ 120"));
            assertTrue(row.toString(), row.contains("+ $ 300"));
        }

        ViewPager pager = (ViewPager) menu.findViewById(R.id.viewpager);
        menu.findViewById(R.id.btn_calendar).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        Calendar now = Calendar.getInstance();
        // monlist is split on commas and indexed by Calendar.MONTH, which counts January as 0.
        String[] months = menu.getString(R.string.monlist).split(",");
        assertEquals(months[now.get(Calendar.MONTH)], ((TextView) menu.findViewById(R.id.cal_queryRange)).getText().toString());
        assertEquals("" + now.get(Calendar.YEAR), ((TextView) menu.findViewById(R.id.cal_year)).getText().toString());
        assertEquals("Total: +$180", ((TextView) menu.findViewById(R.id.text_money)).getText().toString());
        menu.findViewById(R.id.btn_calendar).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * The menu button opens the drawer, whose rows include the menu_cyclepay_remind and
     * menu_database texts, and the first Back closes it. With the drawer closed, one Back only
     * shows the exit toast, and a second Back finishes the menu.
     */
    @Test
    public void drawerOpensWithItsRowsAndASecondBackExits() {
        MainMenu menu = start();
        menu.findViewById(R.id.rl_menu).performClick();
        settle(menu);
        assertTrue(drawerOpen(menu));
        List<String> rows = texts(menu.findViewById(R.id.listview_menu));
        assertTrue(rows.toString(), rows.contains(menu.getString(R.string.menu_cyclepay_remind)));
        assertTrue(rows.toString(), rows.contains(menu.getString(R.string.menu_database)));
        back(menu);
        settle(menu);
        assertFalse(drawerOpen(menu));

        // This press counts as the first only because settled() reset lastClickTime.
        back(menu);
        idle();
        assertFalse(menu.isFinishing());
        assertEquals(menu.getString(R.string.msg_click_exit), ShadowToast.getTextOfLatestToast());
        back(menu);
        assertTrue(menu.isFinishing());
    }

    /**
     * A stored password makes MainMenu start PasswordActivity with request 9001, and appReady
     * stays false while the lock shows. A wrong entry is cleared, the empty_pwd toast appears and
     * the screen stays open. The long numeric entry is refused too and leaves keyPWD unchanged.
     * "sECRET" differs from "Secret" only in case and is accepted, so the check ignores case. The
     * lock then finishes with RESULT_OK and sets appReady, and MainMenu stays open on that result.
     */
    @Test
    public void passwordLockRefusesAWrongPasswordAndOpensForTheRightOne() {
        locked();
        MainMenu menu = start();
        ShadowActivity.IntentForResult lock = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(9001, lock.requestCode);

        PasswordActivity pass = Robolectric.buildActivity(PasswordActivity.class, lock.intent).setup().get();
        assertFalse(MainMenu.appReady);
        EditText field = (EditText) pass.findViewById(R.id.iPass);
        field.setText("secrets");
        pass.findViewById(R.id.mPassOK).performClick();
        assertFalse(pass.isFinishing());
        assertEquals("", field.getText().toString());
        assertEquals(pass.getString(R.string.empty_pwd), ShadowToast.getTextOfLatestToast());
        field.setText("3895237923481");    // no code built into the app opens the lock
        pass.findViewById(R.id.mPassOK).performClick();
        assertFalse(pass.isFinishing());
        assertEquals("Secret", AppUtils.getStringPref(pass, "keyPWD", ""));
        field.setText("sECRET");
        pass.findViewById(R.id.mPassOK).performClick();
        assertTrue(pass.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pass).getResultCode());
        assertTrue(MainMenu.appReady);
        shadowOf(menu).receiveResult(lock.intent, Activity.RESULT_OK, null);
        assertFalse(menu.isFinishing());
    }

    /**
     * Cancel returns RESULT_CANCELED. The menu is paused and stopped before it receives that
     * result, as when the lock covers it. Once restarted it is finishing, so leaving the lock
     * closes the app.
     */
    @Test
    public void leavingThePasswordLockClosesTheApp() {
        locked();
        ActivityController<MainMenu> home = Robolectric.buildActivity(MainMenu.class).setup();
        ShadowActivity.IntentForResult lock = shadowOf(home.get()).getNextStartedActivityForResult();
        PasswordActivity pass = Robolectric.buildActivity(PasswordActivity.class, lock.intent).setup().get();
        pass.findViewById(R.id.mPassCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pass).getResultCode());
        home.pause().stop();
        shadowOf(home.get()).receiveResult(lock.intent, Activity.RESULT_CANCELED, null);
        home.restart().start();
        assertTrue(home.get().isFinishing());
    }

    /**
     * With every preference cleared, MainMenu starts FirstUsePager, which has six pages. Returning
     * from it, even with RESULT_CANCELED, stores Pref_FirstUse as 1.
     */
    @Test
    public void firstStartShowsTheFirstUsePagesTheVersionNoteAndAsksTheLanguage() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        MainMenu menu = start();
        ShadowActivity.IntentForResult guide = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(FirstUsePager.class.getName(), guide.intent.getComponent().getClassName());
        FirstUsePager pager = Robolectric.buildActivity(FirstUsePager.class, guide.intent).setup().get();
        assertEquals(6, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
        shadowOf(menu).receiveResult(guide.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, (int) AppUtils.getIntPref(context, "Pref_FirstUse", 0));

        // Dialogs are found by their order in the shown list. The version note is the last shown
        // and the language choice the one before it, so the language dialog sits beneath the note
        // until the note is dismissed.
        List<Dialog> dialogs = ShadowAlertDialog.getShownDialogs();
        AlertDialog version = (AlertDialog) dialogs.get(dialogs.size() - 1);
        assertEquals(context.getString(R.string.soft_vertitle), shadowOf(version).getTitle().toString());
        assertEquals(context.getString(R.string.app_ver), AppUtils.getStringPref(context, "keyAlertVer", ""));
        version.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog language = (AlertDialog) dialogs.get(dialogs.size() - 2);
        // The item at index 1 is stored as "en". Accepting the confirmation that follows starts a
        // new MainMenu and finishes this one.
        shadowOf(language).clickOnItem(1);
        ok(language);
        assertEquals("en", AppUtils.getStringPref(context, "keyLang", ""));
        ok(latestDialog());
        assertEquals(MainMenu.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    /**
     * With keyLang set to zh_TW, the body gets an extra view as its last child. Tapping it hides
     * it and opens the drawer.
     */
    @Test
    public void updateGuideShowsOnceAndOpensTheDrawer() {
        AppUtils.putStringPref(context, "keyLang", "zh_TW");
        MainMenu menu = start();
        RelativeLayout body = (RelativeLayout) menu.findViewById(R.id.body);
        View guide = body.getChildAt(body.getChildCount() - 1);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        settle(menu);
        assertEquals(View.GONE, guide.getVisibility());
        assertTrue(drawerOpen(menu));

        // A second start() in the same test reads the preferences the first one left, and its body
        // has only its single child, so the guide is added only once.
        assertEquals(1, ((RelativeLayout) start().findViewById(R.id.body)).getChildCount());
    }
}
