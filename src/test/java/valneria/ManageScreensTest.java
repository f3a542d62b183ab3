/*
 * Robolectric tests for the management screens: accounts, categories with budgets, projects, the
 * settings screen and its effect on the home screen, and the reminder service. Each test starts
 * with English as the language, re-enables ButterKnife's tap debouncer and opens a database
 * helper. It seeds records straight into the tables, then drives the screen with taps, list-dialog
 * choices and typed dialog input. It checks both the views and the stored rows. The click and
 * choose helpers idle after each action, so a dialog or refresh it starts has finished before the
 * next step reads the screen.
 */
package valneria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import me.itangqi.waveloadingview.WaveLoadingView;

import replacementserver.ReplacementServer;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.model.ExtendedItem;
import valneria.service.RemindService;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.viewcontroller.AccView;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.ItemView;
import valneria.viewcontroller.PrefView;
import valneria.viewcontroller.PreView;
import valneria.viewcontroller.adapter.AccountAdapter;
import valneria.viewcontroller.adapter.PreAdapter;

@RunWith(RobolectricTestRunner.class)
public class ManageScreensTest {

    /**
     * The Robolectric application, shared by the database helper, the preferences and the direct
     * queries.
     */
    Context context = RuntimeEnvironment.getApplication();
    ValneRiaDatabaseHelper db;

    @Before
    public void settled() {
        // An English language setting makes labels such as "Out NT$ 120" and "Budget $ 500"
        // predictable for the text assertions.
        AppUtils.putStringPref(context, "keyLang", "en");
        db = new ValneRiaDatabaseHelper(context);
        // a ButterKnife tap left pending by an earlier test would swallow the next one
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a button; idling lets ButterKnife take the next tap. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks an entry of the latest list dialog (the long-press menus). */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void accountsShowTotalsAndAreAddedEditedRecalculatedReorderedAndDeleted() {
        // Account 1 opens with 100, and the recalculation below adds today's records to it.
        db.updateColumn("acc_table", 1, "accinit", "100");
        String today = DateUtils.formatToday(0);
        db.insertRecord("30", today, "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        // Account 1 gets an expense of 30 and an income of 50 today, so after recalculation it
        // holds 100 − 30 + 50 = 120.
        db.insertRecordOfType2("50", today, "1", "1", "1", "", "0", "", "", "", "", "", "0", "1");
        // kind 6 opens the account list, which starts with six accounts.
        AccView acc = Robolectric.buildActivity(AccView.class, new Intent(context, AccView.class).putExtra("kind", "6")).setup().get();
        ListView list = (ListView) acc.findViewById(R.id.acclist);
        assertEquals(6, list.getAdapter().getCount());

        // After recalculation, the total label and account 1's stored balance both read 120.
        click(acc, R.id.mBtnRecalc_acc);
        assertEquals("$120", text(acc, R.id.totalAcc));
        assertEquals("120", accountMoney(1));
        click(acc, R.id.mBtnSort);    // the recalculated list still takes the sort mode
        // In sort mode each row shows its sort controls.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.layoutBtnSort).getVisibility());
        // A second tap leaves sort mode before the account is added.
        click(acc, R.id.mBtnSort);

        // a liabilities account (icon m11) counts as a debt
        click(acc, R.id.mBtnAccount_acc);
        AlertDialog dialog = latestDialog();
        type(dialog, R.id.edit_type, "Card loan");
        ((Spinner) dialog.findViewById(R.id.spinner_type)).setSelection(3);
        // Idling after the selection lets the spinner's selection callback run before the fields
        // are filled.
        idle();
        // A liability opened with 800 is stored as a balance of −800.
        type(dialog, R.id.edit_init, "800");
        ok(dialog);
        assertEquals(7, list.getAdapter().getCount());
        ExtendedItem loan = (ExtendedItem) list.getAdapter().getItem(6);
        assertEquals("m11", loan.icon);
        assertEquals("-800", accountMoney(loan.recordId));
        // The total is 120 − 800 = −680. Assets show 120, and debts show 800 as a positive amount.
        assertEquals("$-680", text(acc, R.id.totalAcc));
        assertEquals("$120", text(acc, R.id.totalAssest));
        assertEquals("$800", text(acc, R.id.totalDept));

        // edit its opening amount: the balance follows
        list.performItemClick(null, 6, 6);
        // Entry 1 of the account's menu opens the edit dialog.
        choose(1);
        dialog = latestDialog();
        type(dialog, R.id.edit_init, "500");
        ok(dialog);
        // The loan has no records, so a new opening amount of 500 makes its balance −500 and its
        // debts 500.
        assertEquals("-500", accountMoney(loan.recordId));
        assertEquals("$500", text(acc, R.id.totalDept));

        // drop it on the first row: it comes first
        ((AccountAdapter) list.getAdapter()).onSizeChanged(6, 0);
        // Idling lets the adapter's move update the rows before they are read.
        idle();
        assertEquals("Card loan", ((ExtendedItem) list.getAdapter().getItem(0)).title);

        // delete the cash account with its records
        list.performItemClick(null, 1, 1);
        // Entry 3 of the account menu is delete. Two dialogs follow and both are confirmed.
        choose(3);
        ok(latestDialog());
        ok(latestDialog());
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(0, count(context, "SELECT count(*) FROM acc_table WHERE _id = 1"));
        // The account's records are removed with it, matched on i_account, which is stored as
        // text.
        assertEquals(0, count(context, "SELECT count(*) FROM rec_table WHERE i_account = '1'"));

        // The transfer button starts the expense controller for result with modeType 3.
        click(acc, R.id.mBtnTrans_acc);
        ShadowActivity.IntentForResult trans = shadowOf(acc).getNextStartedActivityForResult();
        assertEquals(ExpenseManagerController.class.getName(), trans.intent.getComponent().getClassName());
        assertEquals(3, trans.intent.getIntExtra("modeType", 0));
    }

    @Test
    public void aNewCardAccountIsListedOnceItsInvoiceSyncAnswers() {
        // Starts ReplacementServer so that the card account's sync request gets an answer.
        ReplacementServer.start();
        AccView acc = Robolectric.buildActivity(AccView.class, new Intent(context, AccView.class).putExtra("kind", "6")).setup().get();
        ListView list = (ListView) acc.findViewById(R.id.acclist);
        click(acc, R.id.mBtnAccount_acc);
        AlertDialog dialog = latestDialog();
        type(dialog, R.id.edit_type, "EasyCard");
        ((Spinner) dialog.findViewById(R.id.spinner_type)).setSelection(2);
        // The test idles after each spinner selection, so the dialog reacts before the next field
        // is filled.
        idle();
        ((Spinner) dialog.findViewById(R.id.spinner_card_type)).setSelection(1);
        idle();
        type(dialog, R.id.edit_card_no, "1234567890123456");
        type(dialog, R.id.edit_card_verify, "5678");
        ok(dialog);
        // The new account is listed only after its sync answers, so the test waits instead of
        // checking at once.
        waitFor(() -> list.getAdapter().getCount() == 7);
        assertEquals("EasyCard", ((ExtendedItem) list.getAdapter().getItem(6)).title);
    }

    /** Types a number into the latest calculator popup and presses OK. */
    static void calculate(String number) {
        AlertDialog calc = latestDialog();
        ((EditText) calc.findViewById(R.id.panel)).setText(number);
        ok(calc);
    }

    static String row(ListView list, int position, int id) {
        // Builds the row fresh from the adapter, so the text reflects the current data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesShowMonthTotalsAndBudgetsAndAreAddedEditedReorderedAndDeleted() {
        String today = DateUtils.formatToday(0);
        // Today holds 120 of spending in category 1 and 80 in category 2. The record from 2000
        // lies outside the month, and the 300 is income.
        db.insertRecord("120", today, "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        db.insertRecord("80", today, "2", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        db.insertRecord("999", "2000/01/05", "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        db.insertRecordOfType2("300", today, "1", "1", "1", "", "0", "", "", "", "", "", "0", "1");
        // kind 5 with type 1 shows expense categories for the current month. The start and end
        // come from modes 2 and 3 of the month range.
        Intent start = new Intent(context, PreView.class).putExtra("kind", "5").putExtra("type", 1)
                .putExtra("startDate", DateUtils.formatMonthRange(context, 2))
                .putExtra("endDate", DateUtils.formatMonthRange(context, 3));
        PreView pre = Robolectric.buildActivity(PreView.class, start).setup().get();
        ListView list = (ListView) pre.findViewById(R.id.prelist);
        assertEquals("- $ 120", row(list, 0, R.id.preOut));
        assertEquals("- $ 80", row(list, 1, R.id.preOut));
        // The month's spending is 120 + 80 = 200.
        assertEquals("200", text(pre, R.id.budget_expense));

        // a category budget raises the monthly budget to the sum of them
        list.performItemClick(null, 0, 0);
        // Entry 3 of the category menu sets that category's budget through the calculator popup.
        choose(3);
        calculate("500");
        // count reads the first column as a number, so it also serves to read premoney.
        assertEquals(500, count(context, "SELECT premoney FROM kind_table WHERE _id = 1"));
        assertEquals("Budget $ 500", row(list, 0, R.id.preMoney));
        // The monthly budget is stored as a float under keyBudgetMonth.
        assertEquals(500f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("keyBudgetMonth", 0), 0.001);

        // the monthly budget: not below the category budgets; the gauge shows what is left
        click(pre, R.id.input_budget);
        // 300 is below the 500 already set by category budgets, so the stored monthly budget stays
        // at 500.
        calculate("300");
        assertEquals(500f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("keyBudgetMonth", 0), 0.001);
        click(pre, R.id.input_budget);
        // 1000 is accepted. What is left is 1000 − 200 = 800, and the gauge shows 800 / 1000 =
        // 80%.
        calculate("1000");
        assertEquals(1000f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("keyBudgetMonth", 0), 0.001);
        assertEquals("800", text(pre, R.id.budget_last));
        WaveLoadingView wave = (WaveLoadingView) pre.findViewById(R.id.waveLoadingView);
        // The gauge's bottom title is a private field, so it is read through reflection.
        assertEquals("80%", ReflectionHelpers.getField(wave, "bottomTitle"));

        // income kinds
        ((RadioGroup) pre.findViewById(R.id.segmented_control)).check(R.id.opt_2);
        // The income tab lists the income of 300 under category 1.
        idle();
        assertEquals("+ $ 300", row(list, 0, R.id.preOut));
        ((RadioGroup) pre.findViewById(R.id.segmented_control)).check(R.id.opt_1);
        // Switches back to expenses before the add, rename, move and delete steps.
        idle();

        // add, rename, reorder, delete with its records
        int kinds = list.getAdapter().getCount();
        click(pre, R.id.mBtnKind_pre);
        type(latestDialog(), R.id.input_kind, "Pets");
        ok(latestDialog());
        list = (ListView) pre.findViewById(R.id.prelist);
        assertEquals(kinds + 1, list.getAdapter().getCount());
        assertEquals("Pets", row(list, kinds, R.id.preTitle));

        list.performItemClick(null, 0, 0);
        // Entry 1 of the category menu renames the category.
        choose(1);
        type(latestDialog(), R.id.input_kind, "Food");
        ok(latestDialog());
        assertEquals("Food", row(list, 0, R.id.preTitle));

        ((PreAdapter) list.getAdapter()).onSizeChanged(kinds, 0);
        // Moving the last row, Pets, onto position 0 puts it first once the looper has run.
        idle();
        assertEquals("Pets", row(list, 0, R.id.preTitle));

        // After the move, the renamed Food category is in row 1.
        list.performItemClick(null, 1, 1);
        // Entry 4 of the category menu deletes the category. Two dialogs follow and both are
        // confirmed.
        choose(4);
        ok(latestDialog());
        ok(latestDialog());
        assertEquals(kinds, list.getAdapter().getCount());
        assertEquals(0, count(context, "SELECT count(*) FROM kind_table WHERE _id = 1"));
        // Category 1's expense records are removed, but the income record with the same kind id
        // stays, because the delete matches i_type as well as i_kind.
        assertEquals(0, count(context, "SELECT count(*) FROM rec_table WHERE i_kind = '1' AND i_type = '1'"));
        assertEquals(1, count(context, "SELECT count(*) FROM rec_table WHERE i_kind = '1' AND i_type = '2'"));
        // Account 1 is left with the 300 income minus the 80 expense in category 2, which is 220.
        assertEquals("220", accountMoney(1));
    }

    @Test
    public void projectsShowMonthTotalsAndAreAddedRenamedReorderedAndDeleted() {
        String today = DateUtils.formatToday(0);
        // All three records use item 2: an expense of 40 today, an income of 60 today and an
        // expense of 500 from 2000.
        db.insertRecord("40", today, "1", "1", "1", "", "2", "", "", "", "", "", "0", "1", "", "", "");
        db.insertRecordOfType2("60", today, "1", "1", "1", "", "2", "", "", "", "", "", "0", "1");
        db.insertRecord("500", "2000/01/05", "1", "1", "1", "", "2", "", "", "", "", "", "0", "1", "", "", "");
        Intent start = new Intent(context, ItemView.class)
                .putExtra("startDate", DateUtils.formatMonthRange(context, 2))
                .putExtra("endDate", DateUtils.formatMonthRange(context, 3));
        ItemView items = Robolectric.buildActivity(ItemView.class, start).setup().get();
        ListView list = (ListView) items.findViewById(R.id.prelist_item);
        // Five projects are listed, with item 2 in row 1 showing this month's 40 out and 60 in.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("- $ 40", row(list, 1, R.id.preOut_Item));
        assertEquals("+ $ 60", row(list, 1, R.id.preIn_Item));

        list.performItemClick(null, 1, 1);
        // After menu entry 2, the row also counts the record from 2000: 40 + 500 = 540.
        choose(2);
        assertEquals("- $ 540", row(list, 1, R.id.preOut_Item));

        click(items, R.id.mBtnKind_item);
        type(latestDialog(), R.id.input, "Holiday");
        ok(latestDialog());
        // The new project takes the sixth row.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Holiday", row(list, 5, R.id.preTitle_Item));

        list.performItemClick(null, 5, 5);
        choose(1);
        type(latestDialog(), R.id.input, "Trip");
        ok(latestDialog());
        assertEquals("Trip", row(list, 5, R.id.preTitle_Item));
        // The rename is stored in item_table.
        assertEquals(1, count(context, "SELECT count(*) FROM item_table WHERE itemtext = 'Trip'"));

        ((ItemView.ItemAdapter) list.getAdapter()).onSizeChanged(1, 4);
        // After this move, the project with the 40 expense is read from row 3 of the refreshed
        // list.
        idle();
        list = (ListView) items.findViewById(R.id.prelist_item);
        assertEquals("- $ 40", row(list, 3, R.id.preOut_Item));

        list.performItemClick(null, 3, 3);
        // Entry 3 of the project menu deletes the project. Two dialogs follow and both are
        // confirmed.
        choose(3);
        ok(latestDialog());
        ok(latestDialog());
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(0, count(context, "SELECT count(*) FROM item_table WHERE _id = 2"));
        assertEquals(0, count(context, "SELECT count(*) FROM rec_table WHERE i_item = '2'"));
        // Every record of account 1 belonged to project 2, so its balance returns to 0.
        assertEquals("0", accountMoney(1));
    }

    static void pick(PrefView prefs, String key, String value) {
        // Applies a value the way a user's pick would. The change listener may refuse the value,
        // and only an accepted value is written.
        ListPreference list = (ListPreference) prefs.findPreference(key);
        Preference.OnPreferenceChangeListener check = list.getOnPreferenceChangeListener();
        if (check == null || check.onPreferenceChange(list, value)) list.setValue(value);
    }

    @Test
    public void settingsAreAppliedOnReturnToTheHomeScreen() {
        AppUtils.putIntPref(context, "Pref_FirstUse", 1);
        AppUtils.putStringPref(context, "keyAlertVer", context.getString(R.string.app_ver));
        AppUtils.putLongPref(context, "keyBackupTime", System.currentTimeMillis());
        db.insertRecord("120", DateUtils.formatToday(0), "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        ActivityController<MainMenu> home = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu menu = home.get();
        // Idling lets the home screen's start-up work finish before the settings button is tapped.
        idle();
        click(menu, R.id.mBtnSettingGroup);
        ShadowActivity.IntentForResult open = shadowOf(menu).getNextStartedActivityForResult();
        // Settings are opened for result with request code 4001, and that same intent builds the
        // settings screen.
        assertEquals(4001, open.requestCode);
        PrefView prefs = Robolectric.buildActivity(PrefView.class, open.intent).setup().get();

        pick(prefs, "keyBG", "7");
        // The listener refuses background 7, so the preference keeps its default of 0.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("keyBG", "0"));
        pick(prefs, "keyBG", "2");
        pick(prefs, "keyLang", "en_HK");
        pick(prefs, "keyMonthStart", "1");
        pick(prefs, "keySign", "1");
        pick(prefs, "keyOutInSign", "3");
        ((EditTextPreference) prefs.findPreference("keyPWD")).setText("Abc");
        ((CheckBoxPreference) prefs.findPreference("keyNotify")).setChecked(true);
        // Back finishes settings with RESULT_OK, the result the home screen acts on.
        prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());

        // The home screen is stopped and then given the result before it restarts, as happens when
        // returning from settings.
        home.pause().stop();
        shadowOf(menu).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
        home.restart().start().resume();
        idle();
        // Back on the home screen, the new settings appear in main's static fields.
        assertEquals("2", main.background);
        assertEquals(main.ELanguage.ENG_HK, main.currentLanguage);
        assertEquals("Abc", main.password);
        assertEquals(1, main.monthStart);
        ListView sums = (ListView) menu.findViewById(R.id.sumlist);
        // Row 0 of the home list shows the 120 recorded today, under the label style chosen in
        // settings.
        assertEquals("Out NT$ 120", row(sums, 0, R.id.fSum));
        assertEquals("This month (custom)", row(sums, 2, R.id.fName));

        // the reminder switched on is scheduled when the home screen closes; Android 12+ takes
        // only a PendingIntent that says whether it is mutable
        home.pause().stop().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(RemindService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isImmutable());
    }

    @Test
    public void reminderNotifiesWhenNothingWasRecordedForTheChosenHours() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reminders are on with a six-hour window, and the last record was seven hours ago, so the
        // service should notify.
        prefs.edit().putBoolean("keyNotify", true).putString("keyAlertHour", "6")
                .putLong("keyLastTrack", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();
        // Start id 1 is given to a freshly created service.
        Robolectric.buildService(RemindService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification arrives asynchronously, so the test waits until one is posted.
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.widget_reminder), shadowOf(reminder).getContentText().toString());
        // A tap on the notification opens the home screen.
        assertEquals(MainMenu.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(reminder.contentIntent).isImmutable());
        // A positive keyLastAlert shows that the service stored the time it alerted.
        assertTrue(prefs.getLong("keyLastAlert", 0) > 0);
    }

    String accountMoney(int id) {
        // The id is bound as a string argument, and accmoney is read as text, so balances compare
        // as strings such as "120" or "-800".
        Cursor c = query(context, "SELECT accmoney FROM acc_table WHERE _id = ?", "" + id);
        String money = c.getString(0);
        c.close();
        return money;
    }
}
