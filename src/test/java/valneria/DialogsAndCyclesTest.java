/*
 * Drives the account and category dialogs and the recurring-payment prompt inside bare Robolectric
 * activities, then checks what reached the database and the ResultListener. Each dialog is taken
 * as the latest shown, filled with type and confirmed with ok, while idle lets queued main-thread
 * work such as spinner callbacks run between steps. Result keeps the last list a dialog delivered,
 * and the tests read the item just added from it. The recurring test stores its cycle list as Gson
 * JSON in a preference before calling CycleHelper.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valneria.helper.AccountDialog;
import valneria.helper.CycleHelper;
import valneria.helper.KindDialog;
import valneria.helper.database.DBMethod;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.model.BaseItem;
import valneria.model.ExtendedItem;
import valneria.model.MoneyItem;
import valneria.model.RecordList;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DialogsAndCyclesTest {

    /** Collects what a dialog hands back to its ResultListener. */
    static class Result implements KindDialog.ResultListener {
        /**
         * The last list handed to onListLoaded; each later delivery overwrites it, and it stays
         * null if none arrives.
         */
        List<? extends BaseItem> list;
        public void onListLoaded(List<? extends BaseItem> list) { this.list = list; }
        public void onCancelled() {}
        public void onInvalidInput() {}
    }

    @Test
    public void accountDialogAddsAnAccountAndEditsACardAccount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Result result = new Result();
        // The true flag with an empty item opens the dialog for a new account; the new entry is
        // read as the last element of the delivered list.
        new AccountDialog().show(activity, true, new ExtendedItem(), result);
        AlertDialog dialog = latestDialog();
        type(dialog, R.id.edit_type, "Wallet");
        type(dialog, R.id.edit_init, "250");
        ok(dialog);
        ExtendedItem wallet = (ExtendedItem) result.list.get(result.list.size() - 1);
        assertEquals("Wallet", wallet.title);
        // A new account with no chosen picture gets m1, and its total starts at the initial amount
        // typed.
        assertEquals("m1", wallet.icon);
        assertEquals("250", wallet.total);

        // edit it into an EasyCard account with its card number and verify code
        new AccountDialog().show(activity, false, wallet, result);
        dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_type)).setSelection(2);
        idle();
        ((Spinner) dialog.findViewById(R.id.spinner_card_type)).setSelection(1);
        idle();
        type(dialog, R.id.edit_card_no, "1234567890");
        type(dialog, R.id.edit_card_verify, "A1B2");
        type(dialog, R.id.edit_init, "300");
        // A record of 20 on this account, stored before saving, so the balance saved is the
        // initial amount less it: 300 - 20 = 280.
        new ValneRiaDatabaseHelper(activity).insertRecord("20", "2026/12/01", "1", "1", "" + wallet.recordId, "", "0", "", "", "", "", "", "0", "1", "", "", "");
        ok(dialog);
        Cursor c = query(activity, "SELECT accpic, rev1, rev2, accinit, accmoney FROM acc_table WHERE _id = ?", "" + wallet.recordId);
        assertEquals("m5", c.getString(0));
        // rev1 holds the number and label joined, rev2 the verify code; loadAccounts splits rev1
        // back into extra and label and puts rev2 into note.
        assertEquals("1234567890[EasyCard]", c.getString(1));
        assertEquals("A1B2", c.getString(2));
        assertEquals("300", c.getString(3));
        assertEquals(280f, c.getFloat(4), 0.001);
        c.close();
        ExtendedItem card = null;
        // Found by recordId among all loaded accounts; card stays null if the saved account is
        // missing.
        for (ExtendedItem item : new DBMethod().loadAccounts(activity)) if (item.recordId == wallet.recordId) card = item;
        assertEquals("1234567890", card.extra);
        assertEquals("[EasyCard]", card.label);
        assertEquals("A1B2", card.note);

        // an emptied initial amount counts as 0
        new AccountDialog().show(activity, false, card, result);
        dialog = latestDialog();
        // accinit is then stored as "" but the balance treats it as 0, giving 0 - 20 = -20, and
        // the card details in rev1 are kept.
        type(dialog, R.id.edit_init, "");
        ok(dialog);
        c = query(activity, "SELECT rev1, accinit, accmoney FROM acc_table WHERE _id = ?", "" + wallet.recordId);
        assertEquals("1234567890[EasyCard]", c.getString(0));
        assertEquals("", c.getString(1));
        assertEquals(-20f, c.getFloat(2), 0.001);
        c.close();
    }

    @Test
    public void kindDialogAddsAndEditsCategoriesSubcategoriesAndProjects() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Result result = new Result();
        KindDialog kindDialog = new KindDialog();
        // A new income category with no chosen icon gets i99; it is read as the last item of the
        // delivered list.
        kindDialog.showAddKindDialog(activity, result, DBMethod.EKindMode.income);
        type(latestDialog(), R.id.input_kind, "Rent income");
        ok(latestDialog());
        MoneyItem rent = (MoneyItem) result.list.get(result.list.size() - 1);
        assertEquals("Rent income", rent.title);
        assertEquals("i99", rent.icon);

        // false opens the same dialog for editing; the new text overwrites the in_kind_table row
        // with rent's recordId.
        kindDialog.showKindInputDialog(activity, false, rent, result, DBMethod.EKindMode.income);
        type(latestDialog(), R.id.input_kind, "Rents");
        ok(latestDialog());
        Cursor c = query(activity, "SELECT kindtext FROM in_kind_table WHERE _id = ?", "" + rent.recordId);
        assertEquals("Rents", c.getString(0));
        c.close();

        // The delivered list holds only rent's subcategories, so a fresh category yields exactly
        // the one just added.
        kindDialog.showSubKindInputDialog(activity, result, DBMethod.EKindMode.income, rent);
        type(latestDialog(), R.id.input, "Flat");
        ok(latestDialog());
        assertEquals(1, result.list.size());
        assertEquals("Flat", result.list.get(0).title);

        // The item dialog appends its new entry at the end of the delivered list.
        kindDialog.showItemInputDialog(activity, result);
        type(latestDialog(), R.id.input, "Wedding");
        ok(latestDialog());
        assertEquals("Wedding", result.list.get(result.list.size() - 1).title);
    }

    @Test
    public void duePaymentsOfARecurringItemAreRecordedOnTheirOwnDates() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Account 1 starts at 1000 so three payments can be checked as 1000 - 3 × 100 = 700.
        new ValneRiaDatabaseHelper(activity).updateColumn("acc_table", 1, "accmoney", "1000");
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Calendar day = Calendar.getInstance();
        // Start 15 days back; with cycle 1 the step is 7 days, so payments fall due on days -15,
        // -8 and -1, while the next, day +6, is not yet due.
        day.add(Calendar.DAY_OF_MONTH, -15);
        TransactionRecord rent = new TransactionRecord();
        rent.recordId = 1; rent.type = 1; rent.money = "100"; rent.accountId = 1; rent.kindId = 2; rent.subKindId = 8;
        rent.cycle = 1; rent.remark = "Cleaner"; rent.rate = "1";
        rent.date = format.format(day.getTime());
        rent.endDate = "2099/12/31";
        RecordList list = new RecordList();
        list.records.add(rent);
        // CycleHelper reads the recurring items from this preference as a Gson-serialised
        // RecordList.
        AppUtils.putStringPref(activity, "CycleDatas", new Gson().toJson(list));

        final boolean[] done = {false};
        // The callback runs once the due-payment dialog is confirmed; the one-element array lets
        // the lambda set the flag.
        CycleHelper.showDuePayments(activity, () -> done[0] = true);
        ok(latestDialog());
        assertTrue(done[0]);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            expected.add(format.format(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 7);
        }
        // yyyy/MM/dd strings sort in date order, so ORDER BY i_date lists the payments
        // chronologically; query returns its cursor already on the first row, which the do-while
        // relies on.
        Cursor c = query(activity, "SELECT i_date, i_money, i_remark FROM rec_table ORDER BY i_date");
        List<String> dates = new ArrayList<String>();
        do dates.add(c.getString(0)); while (c.moveToNext());
        c.close();
        assertEquals(expected, dates);
        c = query(activity, "SELECT accmoney FROM acc_table WHERE _id = 1");
        assertEquals(700f, c.getFloat(0), 0.001);
        c.close();
        // nothing is due again at the next start
        CycleHelper.showDuePayments(activity, null);
        assertEquals(3, count(activity, "SELECT count(*) FROM rec_table"));
    }
}
