/*
 * Drives the record list, pie chart and bar chart screens through Robolectric against a database
 * seeded before each test, and checks counts, totals, percentages, sort orders and the intents
 * each screen starts. Screens pass a search to each other as Intent extras such as start and end
 * dates, kind, mode and a year offset. Most tests therefore build a Bundle, launch the activity
 * and idle the main looper before reading its views. Drill-downs are followed by taking the next
 * intent the shadow activity started for a result and launching it. Editor results are fed back
 * through receiveResult to check that totals refresh.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.viewcontroller.BarChart;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.PieChart;
import valneria.viewcontroller.PasswordActivity;
import valneria.viewcontroller.RecView;

/**
 * The counts, totals and percentages asserted below assume each test starts with only the rows
 * seeded in setUp plus the rows the test inserts itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsAndChartsTest {

    Application app;
    ValneRiaDatabaseHelper db;

    @Before
    public void setUp() {
        // Kept in a field so helpers can build intents with it and the shared TestSupport queries
        // can read the same database.
        app = RuntimeEnvironment.getApplication();
        // The activities read the database this helper writes, so a row inserted here or later in
        // a test shows up when a screen is launched or refreshed afterwards. The rows get ids 1 to
        // 4 in insertion order, and the list assertions rely on that: March holds ids 1, 2 and 3,
        // and April holds id 4.
        db = new ValneRiaDatabaseHelper(app);
        // March: expense 120 (food, account 1, project 1, invoice ...678), expense 80 (home, account 4),
        // income 1000 (account 1); April: expense 50 (food)
        db.insertRecord("120", "2026/03/05", "1", "1", "1", "lunch with Ann", "1", "2026/03/05 12:00", "", "AB12345678", "", "", "0", "1", "", "", "");
        db.insertRecord("80", "2026/03/10", "2", "9", "4", "bus", "", "2026/03/10 08:00", "", "", "", "", "0", "1", "", "", "");
        // Its date of 03/07 falls between the two March expenses, which is what makes each sort
        // order below distinct.
        db.insertRecordOfType2("1000", "2026/03/07", "1", "1", "1", "salary", "", "2026/03/01 09:00", "", "", "", "", "0", "1");
        // This expense lies outside every March search and shows only in the April and year views.
        db.insertRecord("50", "2026/04/02", "1", "1", "1", "", "", "2026/04/02 10:00", "", "", "", "", "0", "1", "", "", "");
    }

    /**
     * Runs the record list through create, start and resume with the given search extras, then
     * idles the looper so the list adapter and totals are filled before they are read.
     */
    private RecView records(Bundle extras) {
        RecView view = Robolectric.buildActivity(RecView.class, new Intent(app, RecView.class).putExtras(extras)).setup().get();
        idle();
        return view;
    }

    /** The bar chart of 2026 by month, in mode 1 (expenses), 2 (income) or 3 (net). */
    private BarChart yearBars(int mode) {
        Bundle b = new Bundle();
        b.putString("kind", "-1");
        b.putInt("mode", mode);
        // The chart takes a year offset from the current year, so 2026 minus this year makes it
        // show 2026 whatever year the test runs in.
        b.putInt("add", 2026 - Calendar.getInstance().get(Calendar.YEAR));
        return launch(BarChart.class, new Intent(app, BarChart.class).putExtras(b));
    }

    /**
     * Tests copy this and add or remove keys. Removing "wedget" lets a stored password gate the
     * list, as the password test shows.
     */
    private static Bundle march() {
        Bundle b = new Bundle();
        b.putInt("wedget", 1);
        b.putString("startDate", "2026/03/01");
        b.putString("endDate", "2026/03/31");
        return b;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and returns the text as currently
     * shown.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The base March search finds ids 1, 2 and 3, and its total ends with 800, the net of 1000 -
     * 120 - 80. Each narrower search starts from a fresh copy of march(), so filters do not pile
     * up. Account 1 keeps the 120 expense and the income. Kind 1 with type 1 keeps only the 120
     * expense. The remark fragment, the invoice fragment "678" and the item search each match one
     * row, so remark and invoice match partial text.
     */
    @Test
    public void recordSearchCountsAndTotalsByRangeAccountKindRemarkAndInvoice() {
        RecView view = records(march());
        assertEquals("Records: 3", text(view, R.id.totalCount));
        // The message argument prints the actual text when the check fails. Only the suffix is
        // checked, so any label or currency text before it is free.
        assertTrue(text(view, R.id.totalRec), text(view, R.id.totalRec).endsWith(" 800"));

        Bundle b = march();
        b.putString("account", "1");
        assertEquals("Records: 2", text(records(b), R.id.totalCount));
        b = march();
        b.putInt("type", 1);
        b.putString("kind", "1");
        assertEquals("Records: 1", text(records(b), R.id.totalCount));
        b = march();
        b.putString("remark", "Ann");
        assertEquals("Records: 1", text(records(b), R.id.totalCount));
        b = march();
        b.putString("invoice", "678");
        assertEquals("Records: 1", text(records(b), R.id.totalCount));
        b = march();
        b.putString("item", "1");
        assertEquals("Records: 1", text(records(b), R.id.totalCount));
    }

    /**
     * For this list the adapter's item at each position is the record id, so the lists compared in
     * the tests are ids in display order.
     */
    private static List<Object> ids(RecView view) {
        ListView list = view.findViewById(R.id.reclist);
        List<Object> ids = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(list.getAdapter().getItem(i));
        return ids;
    }

    @Test
    public void recordSearchSortsByDateAndAmount() {
        RecView view = records(march());
        // By default the list is newest first: 03/10 (id 2), 03/07 (id 3), 03/05 (id 1).
        assertEquals(Arrays.asList(2, 3, 1), ids(view));
        // oldest first, largest amount first, smallest amount first
        List<List<Integer>> orders = Arrays.asList(Arrays.asList(1, 3, 2), Arrays.asList(3, 1, 2), Arrays.asList(2, 1, 3));
        // The sort dialog is reopened before each pick, and its items 1, 2 and 3 are picked in
        // turn. For example, largest amount first orders 1000, 120, 80, which gives ids 3, 1, 2.
        for (int sort = 1; sort <= 3; sort++) {
            view.findViewById(R.id.mBtnSort).performClick();
            shadowOf(latestDialog()).clickOnItem(sort);
            idle();
            assertEquals(orders.get(sort - 1), ids(view));
        }
    }

    /**
     * Opened without extras, the record list shows its search dialog first. The test sets both
     * dates through the date pickers, chooses a kind, and confirms.
     */
    @Test
    public void recordSearchDialogFiltersByTheChosenRangeAndKind() {
        RecView view = Robolectric.buildActivity(RecView.class, new Intent(app, RecView.class)).setup().get();
        AlertDialog search = latestDialog();
        search.findViewById(R.id.s_startDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so (2026, 2, 1) is 1 March and (2026, 3, 30)
        // below is 30 April.
        picker.updateDate(2026, 2, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        search.findViewById(R.id.s_endDate).performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 3, 30);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // the first expense category, food (id 1)
        Spinner kinds = search.findViewById(R.id.oKind);
        // The spinner is searched by its shown name rather than by a fixed index, and the loop
        // starts at 1, so it never selects the first entry.
        for (int i = 1; i < kinds.getCount(); i++) if ("食品酒水".equals(kinds.getItemAtPosition(i))) kinds.setSelection(i);
        // Idling lets any selection callback the spinner posted run before OK is pressed.
        idle();
        ok(search);
        assertEquals("Period: 2026/03/01~2026/04/30", text(view, R.id.queryRange));
        // With the food kind and March to April, the April expense of 50 (id 4) and the March
        // expense of 120 (id 1) match, newest first.
        assertEquals(Arrays.asList(4, 1), ids(view));
    }

    /**
     * A list in mode 1003 with dateAdd 0 is given a leftward drag from x 400 to x 100: one down
     * event, two moves and one up. The list answers by starting a new record list for the
     * following month, from its first day to its last, with dateAdd 1, and by finishing itself.
     */
    @Test
    public void swipingAMonthListOpensTheMonthAfter() {
        Bundle b = new Bundle();
        b.putInt("wedget", 1);
        b.putInt("mode", 1003);
        b.putString("startDate", DateUtils.formatMonthRange(app, 2));
        b.putString("endDate", DateUtils.formatMonthRange(app, 3));
        b.putInt("dateAdd", 0);
        RecView view = records(b);
        ListView list = view.findViewById(R.id.reclist);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 100, 0));

        // The expected range is computed from today. Setting day 1 before adding a month gives the
        // expected start date and avoids the day clamping add does when the next month is shorter.
        // The end is then set to that month's actual last day.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Intent started = shadowOf(view).getNextStartedActivity();
        assertEquals(RecView.class.getName(), started.getComponent().getClassName());
        assertEquals(format.format(next.getTime()), started.getStringExtra("startDate"));
        next.set(Calendar.DAY_OF_MONTH, next.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(format.format(next.getTime()), started.getStringExtra("endDate"));
        assertEquals(1, started.getIntExtra("dateAdd", 0));
        assertTrue(view.isFinishing());
    }

    /**
     * In the newest-first list, position 1 is the income (id 3). Clicking it opens the editor with
     * request 1002 and modeType 2.
     */
    @Test
    public void editingARecordOpensTheEditorAndItsResultUpdatesTheTotal() {
        RecView view = records(march());
        ListView list = view.findViewById(R.id.reclist);
        shadowOf(list).performItemClick(1); // the income of 1000 (id 3)
        ShadowActivity.IntentForResult editor = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(ExpenseManagerController.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(1002, editor.requestCode);
        assertEquals("3", editor.intent.getStringExtra("modeid"));
        assertEquals(2, editor.intent.getIntExtra("modeType", 0));

        // These result extras rewrite the income as 1500. The list reloads, so the net becomes
        // 1500 - 120 - 80 = 1300.
        Intent result = new Intent().putExtra("_ID", "3").putExtra("Money", "1500").putExtra("Date", "2026/03/07")
                .putExtra("Kind", 1).putExtra("Kinds", 1).putExtra("AccountDialog", 1).putExtra("Remark", "bonus");
        shadowOf(view).receiveResult(editor.intent, Activity.RESULT_OK, result);
        idle();
        assertTrue(text(view, R.id.totalRec), text(view, R.id.totalRec).endsWith(" 1300"));
    }

    /**
     * The balance of account 1 is first set to 500. Deleting the 120 expense puts that amount
     * back, giving 620. The list is left with ids 2 and 3, for a net of 1000 - 80 = 920.
     */
    @Test
    public void deletingARecordRemovesItAndReversesItsAccountBalance() {
        db.updateColumn("acc_table", 1, "accmoney", "500");
        RecView view = records(march());
        ListView list = view.findViewById(R.id.reclist);
        // The listener is called directly with a null view. Position 2 in the default order is id
        // 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2); // the expense of 120 (id 1)
        // The option at index 2 is picked from the long-click menu, and the confirmation that
        // follows is accepted.
        shadowOf(latestDialog()).clickOnItem(2);
        ok(latestDialog());
        assertEquals(0, count(app, "SELECT count(*) FROM rec_table WHERE _id = 1"));
        Cursor c = query(app, "SELECT accmoney FROM acc_table WHERE _id = 1");
        assertEquals(620f, c.getFloat(0), 0.001);
        c.close();
        assertEquals("Records: 2", text(view, R.id.totalCount));
        assertTrue(text(view, R.id.totalRec), text(view, R.id.totalRec).endsWith(" 920"));
    }

    /**
     * With a password stored and "wedget" removed, the list starts PasswordActivity for a result
     * and leaves its adapter unset. Once RESULT_OK comes back, it loads the March rows in the
     * default order.
     */
    @Test
    public void aSetPasswordGuardsTheRecordListUnlessOpenedFromTheHomeScreen() {
        AppUtils.putStringPref(app, "keyPWD", "1234");
        Bundle b = march();
        b.remove("wedget");
        RecView view = records(b);
        ShadowActivity.IntentForResult gate = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), gate.intent.getComponent().getClassName());
        assertNull(((ListView) view.findViewById(R.id.reclist)).getAdapter());
        shadowOf(view).receiveResult(gate.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(Arrays.asList(2, 3, 1), ids(view));
    }

    /**
     * Builds a fresh row view from the adapter with no recycled view, so its texts reflect the
     * data at the time of the call.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * General form of records(): runs any activity through setup with the given intent and idles
     * the looper so posted work has run.
     */
    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Adding a food expense of 200 in item 2 (id 5) makes March spending 320 on food and 80 on
     * home, 400 in all, so the month pie shows 80% and 20%. Clicking the food row starts a sub-pie
     * (request 1004) for kind "1", which splits 320 into 120 (37.5%) and 200 (62.5%). Clicking the
     * second subcategory opens a record list (request 2001) that holds only id 5.
     */
    @Test
    public void monthPieDrillsDownToSubcategoriesAndTheirRecords() {
        db.insertRecord("200", "2026/03/20", "1", "2", "1", "", "", "2026/03/20 12:00", "", "", "", "", "0", "1", "", "", "");
        Bundle b = march();
        b.remove("wedget");
        b.putInt("piemode", PieChart.PieMode.Month.getValue());
        b.putString("kind", "-1");
        b.putInt("add", 0);
        PieChart pie = launch(PieChart.class, new Intent(app, PieChart.class).putExtras(b));
        ListView list = pie.findViewById(R.id.chartlist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("食品酒水 (80%)", row(list, 0, R.id.chartTitle));
        assertEquals("居家物業 (20%)", row(list, 1, R.id.chartTitle));
        assertTrue(text(pie, R.id.text_total).endsWith(" 400"));

        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult sub = shadowOf(pie).getNextStartedActivityForResult();
        assertEquals(1004, sub.requestCode);
        assertEquals("1", sub.intent.getStringExtra("kind"));
        // The started intent is launched unchanged, so the sub-pie gets exactly the extras its
        // parent chose.
        PieChart subPie = launch(PieChart.class, sub.intent);
        list = subPie.findViewById(R.id.chartlist);
        assertEquals("早餐 (37.5%)", row(list, 0, R.id.chartTitle));
        assertEquals("午餐 (62.5%)", row(list, 1, R.id.chartTitle));

        shadowOf(list).performItemClick(1);
        ShadowActivity.IntentForResult recs = shadowOf(subPie).getNextStartedActivityForResult();
        assertEquals(2001, recs.requestCode);
        assertEquals(RecView.class.getName(), recs.intent.getComponent().getClassName());
        assertEquals(Arrays.asList(5), ids(launch(RecView.class, recs.intent)));
    }

    /**
     * Checking the second segment starts a new pie with mode 1 rather than redrawing in place.
     */
    @Test
    public void pieSwitchesToIncome() {
        Bundle b = march();
        b.putInt("piemode", PieChart.PieMode.Month.getValue());
        b.putString("kind", "-1");
        PieChart pie = launch(PieChart.class, new Intent(app, PieChart.class).putExtras(b));
        ((RadioGroup) pie.findViewById(R.id.segmented_control)).check(R.id.opt_2);
        Intent income = shadowOf(pie).getNextStartedActivity();
        assertEquals(1, income.getIntExtra("mode", 0));
        // The March dates are put back on the new intent before launching it. March then has one
        // income row, and its amount shows with a thousands separator.
        ListView list = launch(PieChart.class, income.putExtra("startDate", "2026/03/01").putExtra("endDate", "2026/03/31")).findViewById(R.id.chartlist);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(row(list, 0, R.id.chartOut).endsWith(" 1,000"));
    }

    /**
     * A month whose only expense is 0.5 must still count as having data: the empty-state group is
     * hidden and the one category takes 100%.
     */
    @Test
    public void aMonthWhoseOnlyExpenseIsUnderOneShowsItsPieAtFullShare() {
        db.insertRecord("0.5", "2026/05/03", "1", "1", "1", "", "", "2026/05/03 10:00", "", "", "", "", "0", "1", "", "", "");
        Bundle b = march();
        b.putString("startDate", "2026/05/01");
        b.putString("endDate", "2026/05/31");
        b.putInt("piemode", PieChart.PieMode.Month.getValue());
        b.putString("kind", "-1");
        PieChart pie = launch(PieChart.class, new Intent(app, PieChart.class).putExtras(b));
        assertEquals(View.GONE, pie.findViewById(R.id.group_empty).getVisibility());
        assertEquals("食品酒水 (100%)", row((ListView) pie.findViewById(R.id.chartlist), 0, R.id.chartTitle));
    }

    /**
     * Year 2026 in expense mode gives 12 month rows. March spends 200 of the year's 250, so its
     * row reads 80%, and April's row ends with 50.
     */
    @Test
    public void monthBarChartShowsAYearAndDrillsDownToDaysAndRecords() {
        BarChart bars = yearBars(1);
        ListView list = bars.findViewById(R.id.barchartlist);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("2026/03/01~2026/03/31 (80%)", row(list, 2, R.id.barchartTitle));
        assertTrue(row(list, 3, R.id.barchartOut).endsWith(" 50"));

        // Clicking March first offers a dialog. After skipping it, a day chart (request 1004)
        // opens with 31 rows. Day 5 holds 120 of March's 200, which is 60%, and clicking it opens
        // a record list (request 2001) with id 1 alone.
        shadowOf(list).performItemClick(2);
        AlertDialog offer = latestDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Skip
        idle();
        ShadowActivity.IntentForResult days = shadowOf(bars).getNextStartedActivityForResult();
        assertEquals(1004, days.requestCode);
        BarChart dayBars = launch(BarChart.class, days.intent);
        list = dayBars.findViewById(R.id.barchartlist);
        assertEquals(31, list.getAdapter().getCount());
        assertEquals("2026/03/05 (60%)", row(list, 4, R.id.barchartTitle));

        shadowOf(list).performItemClick(4);
        ShadowActivity.IntentForResult recs = shadowOf(dayBars).getNextStartedActivityForResult();
        assertEquals(2001, recs.requestCode);
        assertEquals(Arrays.asList(1), ids(launch(RecView.class, recs.intent)));
    }

    /**
     * Checking the third segment starts a new chart in mode 3, the net. March gives 1000 - 200 =
     * 800, and April, with no income, gives -50.
     */
    @Test
    public void barChartSwitchesToIncomeAndNet() {
        BarChart bars = yearBars(1);
        ((RadioGroup) bars.findViewById(R.id.segmented_control)).check(R.id.opt_3);
        Intent net = shadowOf(bars).getNextStartedActivity();
        assertEquals(3, net.getIntExtra("mode", 0));
        ListView list = launch(BarChart.class, net).findViewById(R.id.barchartlist);
        assertTrue(row(list, 2, R.id.barchartOut).endsWith(" 800"));
        assertTrue(row(list, 3, R.id.barchartOut).endsWith(" -50"));
    }

    /**
     * In income mode, the add button's list item at index 1 starts the editor with request 1002.
     */
    @Test
    public void anIncomeAddedFromTheBarChartRefreshesItsTotals() {
        BarChart bars = yearBars(2);
        bars.findViewById(R.id.mBtnAdd).performClick();
        shadowOf(latestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult add = shadowOf(bars).getNextStartedActivityForResult();
        assertEquals(1002, add.requestCode);
        // the editor saves an income of 500 in April
        db.insertRecordOfType2("500", "2026/04/10", "1", "1", "1", "bonus", "", "2026/04/10 09:00", "", "", "", "", "0", "1");
        // The test writes the income itself and returns RESULT_OK with an empty intent. April can
        // show 500 only if the chart reloads from the database on that result.
        shadowOf(bars).receiveResult(add.intent, Activity.RESULT_OK, new Intent());
        idle();
        String april = row((ListView) bars.findViewById(R.id.barchartlist), 3, R.id.barchartOut);
        assertTrue(april, april.endsWith(" 500"));
    }

    /**
     * With first use already done, the report menu's item at index 3 first shows a dialog titled
     * with buyex_title and starts nothing. Once a SubscribeDatas entry is stored, the same item
     * starts a year pie from 1 January of the current year. That pie shows the start and end it
     * was given, joined by a tilde.
     */
    @Test
    public void yearPieStaysBehindTheEditionGateUntilAPaidSubscription() {
        AppUtils.putIntPref(app, "Pref_FirstUse", 1);
        MainMenu menu = launch(MainMenu.class, new Intent(app, MainMenu.class));
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        // The loop before this drains every intent the menu started while opening, so the later
        // null check sees only what the report item starts.
        menu.findViewById(R.id.mainBtnReport).performClick();
        shadowOf(latestDialog()).clickOnItem(3);
        assertEquals(app.getString(R.string.buyex_title), shadowOf(latestDialog()).getTitle());
        assertNull(shadowOf(menu).getNextStartedActivity());

        AppUtils.putStringPref(app, "SubscribeDatas", "[{\"serial_id\":\"1\",\"end_at\":\"4102444800\"}]");
        menu.findViewById(R.id.mainBtnReport).performClick();
        shadowOf(latestDialog()).clickOnItem(3);
        Intent year = shadowOf(menu).getNextStartedActivity();
        assertEquals(PieChart.class.getName(), year.getComponent().getClassName());
        assertEquals(PieChart.PieMode.Year.getValue(), year.getIntExtra("piemode", -1));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "/01/01", year.getStringExtra("startDate"));
        assertEquals(year.getStringExtra("startDate") + "~" + year.getStringExtra("endDate"), text(launch(PieChart.class, year), R.id.chart_queryRange));
    }
}
