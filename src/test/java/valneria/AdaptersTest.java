/*
 * Robolectric tests that build the app's list and grid adapters against a real database helper and
 * stored preferences. Each test then reads the views that getView returns and checks their counts,
 * texts and visibility. Records go in either through ValneRiaDatabaseHelper inserts or as Gson
 * JSON written to preferences, which the adapters load when constructed or reloaded. Tests that
 * change static fields of main put them back in finally blocks, so a failing assertion does not
 * leave them changed for later tests.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lib.valneria.R;
import com.lib.valneria.main;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import valneria.helper.CycleHelper;
import valneria.helper.TempletStore;
import valneria.helper.badge.NewBadgeManager;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.payment.PaymentStore;
import valneria.model.RecordList;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.viewcontroller.adapter.CalendarAdapter;
import valneria.viewcontroller.adapter.CycleAdapter;
import valneria.viewcontroller.adapter.MenuAdapter;
import valneria.viewcontroller.adapter.SummaryAdapter;
import valneria.viewcontroller.adapter.TemplateAdapter;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Passes no view to reuse, so each call inflates and binds a fresh row.
     */
    private static View row(BaseAdapter adapter, int position, ViewGroup parent) {
        return adapter.getView(position, null, parent);
    }

    /**
     * Fails with a NullPointerException when the row has no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a template or cycle record on account 1. Type 1 gets kind 2 and sub-kind 8, type 2
     * gets kind 1 and sub-kind 1, and type 3 gets destination account 4. The remark lines expected
     * in the template test are looked up from these ids.
     */
    private static TransactionRecord record(int id, int type, String money, String remark) {
        TransactionRecord r = new TransactionRecord();
        r.recordId = id; r.type = type; r.money = money; r.remark = remark; r.accountId = 1;
        if (type == 1) { r.kindId = 2; r.subKindId = 8; }
        if (type == 2) { r.kindId = 1; r.subKindId = 1; }
        if (type == 3) r.accountDestId = 4;
        return r;
    }

    /**
     * Wraps the records in a RecordList and serialises it with Gson, the form the adapters read
     * back from the TempletDatas and CycleDatas preferences.
     */
    private static String json(List<TransactionRecord> records) {
        RecordList list = new RecordList();
        list.records.addAll(records);
        return new Gson().toJson(list);
    }

    @Test
    public void summaryRowsAddUpTodayWeekMonthAndYear() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ValneRiaDatabaseHelper db = new ValneRiaDatabaseHelper(activity);
        // Only the first four characters of today's text are read as the year, so the 7 dated in
        // the previous year lands outside even the yearly row.
        String today = DateUtils.formatToday(0);
        int lastYear = Integer.parseInt(today.substring(0, 4)) - 1;
        db.insertRecord("100", today, "1", "1", "1", "", "0", "", "", "", "", "", "0", "0", "", "", "");
        db.insertRecordOfType2("40", today, "1", "1", "1", "", "0", "", "", "", "", "", "0", "0.5");
        // a transfer leg and last year's record count nowhere
        db.insertRecord("999", today, "1", "1", "1", "", "0", "", "", "", "", "", "1", "1", "", "", "");
        db.insertRecord("7", lastYear + "/06/30", "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        // The custom month runs from the 25th to the 24th. It is set both in preferences and on
        // main's static fields, and the finally block puts the statics back to 0.
        AppUtils.putStringPref(activity, "keyMonthStart", "25");
        AppUtils.putStringPref(activity, "keyMonthEnd", "24");
        main.monthStart = 25;
        main.monthEnd = 24;
        try {
            SummaryAdapter adapter = new SummaryAdapter(activity);
            ListView list = new ListView(activity);
            // All four rows expect a sum of 100 and income of 20. The 40 income, inserted with 0.5
            // in its last field, shows halved. The 100 expense, with "0" in that field, counts in
            // full.
            assertEquals(4, adapter.getCount());
            for (int i = 0; i < 4; i++) {
                View row = row(adapter, i, list);
                assertEquals(main.outSign + " " + main.signName + " 100", text(row, R.id.fSum));
                assertEquals(main.inSign + " " + main.signName + " 20", text(row, R.id.fIn));
            }
            // Row 2 is the month row: its range text must start on a 25th and end on a 24th, and
            // the whole range is used as the failure message.
            View month = row(adapter, 2, list);
            assertEquals("This month (custom)", text(month, R.id.fName));
            String range = text(month, R.id.fDate);
            assertEquals(range, "25", range.substring(8, 10));
            assertEquals(range, "24", range.substring(19, 21));
        } finally {
            main.monthStart = 0;
            main.monthEnd = 0;
        }
    }

    @Test
    public void calendarShowsTheDaysOfTheMonthWithTheirTotals() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ValneRiaDatabaseHelper db = new ValneRiaDatabaseHelper(activity);
        // The 5th holds expenses of 30 and 20 and an income of 200 at 0.5, so getBalance(5)
        // expects -30 - 20 + 100 = 50. The 9th has an expense of 12 and a transfer leg of 500 that
        // is not counted, giving -12. The next month's record stays out.
        db.insertRecord("30", "2026/02/05", "1", "1", "1", "", "0", "", "", "", "", "", "0", "0", "", "", "");
        db.insertRecord("20", "2026/02/05", "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        db.insertRecordOfType2("200", "2026/02/05", "1", "1", "1", "", "0", "", "", "", "", "", "0", "0.5");
        db.insertRecord("12", "2026/02/09", "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        db.insertRecord("500", "2026/02/09", "1", "1", "1", "", "0", "", "", "", "", "", "1", "1", "", "", "");
        db.insertRecord("7", "2026/03/01", "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        GridView grid = new GridView(activity);
        grid.setLayoutParams(new AbsListView.LayoutParams(480, 400));
        CalendarAdapter adapter = new CalendarAdapter(activity, grid, 2026, 2);
        assertEquals(12f, adapter.loadMonthRecords(activity, 2026, 2), 0.001);
        assertEquals(50f, adapter.getBalance(5), 0.001);
        assertEquals(-12f, adapter.getBalance(9), 0.001);
        // February 2026 starts on a Sunday and fits five weeks under the day names
        assertEquals(42, adapter.getCount());
        // The first row of cells holds the day names, so day d sits at cell 6 + d: the 1st at 7,
        // the 5th at 11, the 9th at 15 and the 28th at 34. Cell 35 onward stays blank.
        List<View> cells = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) cells.add(adapter.getView(i, null, grid));
        assertEquals("01", text(cells.get(7), R.id.DayText));
        assertEquals("05", text(cells.get(11), R.id.DayText));
        // The out and in spots follow each day's records. The 5th shows both. The 9th shows only
        // the out spot, because its transfer leg sets no in spot. The 6th shows neither.
        assertEquals(View.VISIBLE, cells.get(11).findViewById(R.id.DayOutSpot).getVisibility());
        assertEquals(View.VISIBLE, cells.get(11).findViewById(R.id.DayInSpot).getVisibility());
        assertEquals(View.VISIBLE, cells.get(15).findViewById(R.id.DayOutSpot).getVisibility());
        assertEquals(View.GONE, cells.get(15).findViewById(R.id.DayInSpot).getVisibility());
        assertEquals(View.GONE, cells.get(12).findViewById(R.id.DayOutSpot).getVisibility());
        assertEquals("28", text(cells.get(34), R.id.DayText));
        assertEquals("", text(cells.get(35), R.id.DayText));
    }

    @Test
    public void calendarCellsRedrawnWhileScrollingKeepTheirDates() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GridView grid = new GridView(activity);
        grid.setLayoutParams(new AbsListView.LayoutParams(480, 400));
        CalendarAdapter adapter = new CalendarAdapter(activity, grid, 2026, 2);
        // Rebinding the selected 5th's cell for position 12 must show 06 and a transparent DayBox
        // background, so neither the day nor a highlight carries over from the reused view.
        adapter.setSelectedDate("2026/02/05");
        List<View> cells = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) cells.add(adapter.getView(i, null, grid));
        // drawn again, the 5th's cell is reused for the 6th
        View redrawn = adapter.getView(12, cells.get(11), grid);
        assertEquals("06", text(redrawn, R.id.DayText));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) redrawn.findViewById(R.id.DayBox).getBackground()).getColor());
    }

    @Test
    public void menuRowsCarryTheBadgeCountsAndTheDatabaseRowExpands() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The server reply gives the market 1 old and 4 new items, and the achievements 0 old and
        // 2 new. The menu badges are expected to show 4 - 1 = 3 on row 1 and 2 on row 2.
        NewBadgeManager.updateFromServer(activity, new JSONObject("{\"statusCode\":\"200\","
                + "\"market\":{\"old_item\":1,\"new_item\":4},\"pay_center\":{\"old_item\":0,\"new_item\":9},"
                + "\"achievement\":{\"old_item\":0,\"new_item\":2}}"));
        MenuAdapter adapter = new MenuAdapter(activity);
        ListView list = new ListView(activity);
        assertEquals(7, adapter.getCount());
        View store = row(adapter, 1, list);
        assertEquals("點數商城", text(store, R.id.title));
        assertEquals(3, badgeNumber(store));
        assertEquals(2, badgeNumber(row(adapter, 2, list)));

        View database = row(adapter, 4, list);
        assertEquals(activity.getString(R.string.menu_database), text(database, R.id.title));
        // Clicking group1 of the database row expands the menu from 7 rows to 12, with the first
        // sub-row right under it at position 5. A second click on the row, drawn afresh, collapses
        // it again.
        database.findViewById(R.id.group1).performClick();
        assertEquals(12, adapter.getCount());
        assertEquals(activity.getString(R.string.main_menu4_7), text(row(adapter, 5, list), R.id.subTitle));
        row(adapter, 4, list).findViewById(R.id.group1).performClick();
        assertEquals(7, adapter.getCount());
        // the store row (badge 3) and the database row scroll off and come back as the cycle-pay row
        assertEquals(0, badgeNumber(adapter.getView(3, row(adapter, 1, list), list)));
        // The database row's group1 listener must be removed when its view is rebound as a plain
        // row.
        View plain = adapter.getView(3, row(adapter, 4, list), list);
        assertEquals(activity.getString(R.string.menu_cyclepay_remind), text(plain, R.id.title));
        assertFalse("the database row's click stays", plain.findViewById(R.id.group1).hasOnClickListeners());
    }

    /**
     * Reads the shown count by reflection from the field number of the second child of badge_view.
     */
    private static int badgeNumber(View row) {
        return ReflectionHelpers.getField(((ViewGroup) row.findViewById(R.id.badge_view)).getChildAt(1), "number");
    }

    @Test
    public void templatesAreGroupedByTypeAndReorderedAndDeleted() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<TransactionRecord> records = new ArrayList<TransactionRecord>();
        records.add(record(1, 2, "500", "Salary"));
        records.add(record(2, 1, "80", "Lunch"));
        records.add(record(3, 3, "1000", "To bank"));
        records.add(record(4, 1, "30", "Taxi"));
        // The stored order is Salary, Lunch, To bank, Taxi. The adapter regroups them under
        // Expense, Income and Transfer headers, giving 4 records + 3 headers = 7 rows, with Lunch
        // at 1, Taxi at 2, Salary at 4 and To bank at 6.
        AppUtils.putStringPref(activity, "TempletDatas", json(records));
        TemplateAdapter adapter = new TemplateAdapter(activity);
        ListView list = new ListView(activity);
        assertEquals(7, adapter.getCount());
        assertEquals("Expense", text(row(adapter, 0, list), R.id.text_section));
        assertEquals("Lunch", text(row(adapter, 1, list), R.id.title));
        // The remark line is built from the names looked up by the record's account and kind ids.
        // For the transfer, the source account and destination account are joined by "to".
        assertEquals("現金,房租房貸", text(row(adapter, 1, list), R.id.remark));
        assertEquals("Taxi", text(row(adapter, 2, list), R.id.title));
        assertEquals("Income", text(row(adapter, 3, list), R.id.text_section));
        assertEquals("Transfer", text(row(adapter, 5, list), R.id.text_section));
        assertEquals("現金 to 銀行簽帳卡", text(row(adapter, 6, list), R.id.remark));

        // Taxi goes above Lunch; a move onto another type is ignored
        adapter.onSizeChanged(2, 1);
        // After the first move, Lunch sits at 2 and position 4 is Salary, an income row, so this
        // move is refused and Lunch keeps type 1.
        adapter.onSizeChanged(2, 4);
        // The saved list comes back with Taxi and then Lunch at its head, ahead of Salary, which
        // was stored first, so a move rewrites the stored order and not only the rows.
        List<TransactionRecord> stored = TempletStore.getTempletList(activity);
        assertEquals("Taxi", stored.get(0).remark);
        assertEquals("Lunch", stored.get(1).remark);
        assertEquals(1, stored.get(1).type);

        // Position 4 is Salary's row, the only income. Deleting it leaves 3 saved templates and
        // drops the Income header as well. That gives 2 expense rows + 1 transfer row + 2 headers
        // = 5, with the Transfer header moving up to 3.
        adapter.deleteTemplate(4);
        assertEquals(3, TempletStore.getTempletList(activity).size());
        assertEquals(5, adapter.getCount());
        assertEquals("Transfer", text(row(adapter, 3, list), R.id.text_section));
    }

    @Test
    public void cycleListShowsTheRecurringItemsAndRemovesOne() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TransactionRecord rent = record(1, 1, "100", "Cleaner");
        rent.cycle = 2; rent.date = "2026/01/05"; rent.endDate = "2026/12/31";
        TransactionRecord pay = record(2, 2, "3000", "Pay");
        pay.cycle = 2; pay.date = "2026/01/10"; pay.endDate = "2027/12/31";
        List<TransactionRecord> records = new ArrayList<TransactionRecord>();
        records.add(rent);
        records.add(pay);
        AppUtils.putStringPref(activity, "CycleDatas", json(records));
        // reload brings in the two items stored under CycleDatas.
        CycleAdapter adapter = new CycleAdapter(activity);
        adapter.reload();
        ListView list = new ListView(activity);
        assertEquals(2, adapter.getCount());
        View row = row(adapter, 0, list);
        // Row 0's name joins the account name with the label for cycle 2, and its date line puts
        // the start and end dates in parentheses.
        assertEquals("現金,Every month", text(row, R.id.fName));
        assertEquals("(2026/01/05 ~ 2026/12/31)", text(row, R.id.fDate));
        assertEquals("Cleaner", text(row, R.id.fKind));
        assertEquals(main.outSign + " " + main.signName + " " + main.formatAmount("100"), text(row, R.id.fMoney));

        // removeCycle drops the item both from the adapter and from the stored list that
        // CycleHelper reads back.
        adapter.removeCycle(0);
        assertEquals(1, adapter.getCount());
        List<TransactionRecord> left = new CycleHelper().getCycleItems(activity);
        assertEquals(1, left.size());
        assertEquals("Pay", left.get(0).remark);
    }

    @Test
    public void paymentStoreReadsTheStoreListOfTheLanguage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String language = main.languageCode;
        try {
            // Store lists follow main.languageCode. Under zh_HK and en_HK, category 1, store 2
            // yields each language's own name at index 2. In English, a Chinese option name is not
            // found and gives -1.
            main.languageCode = "zh_HK";
            assertEquals("吉野家", PaymentStore.findStore(activity, 1, 2).items.get(2));
            assertEquals(1, PaymentStore.indexOfOption(activity, 1, 3, "必勝客"));
            main.languageCode = "en_HK";
            assertEquals("Yoshinoya", PaymentStore.findStore(activity, 1, 2).items.get(2));
            assertEquals(1, PaymentStore.indexOfOption(activity, 1, 3, "pizza hut"));
            assertEquals(-1, PaymentStore.indexOfOption(activity, 1, 3, "必勝客"));
            // Category 2, store 1 has no entry and gives null.
            assertEquals(null, PaymentStore.findStore(activity, 2, 1));
        } finally {
            main.languageCode = language;
        }
    }
}
