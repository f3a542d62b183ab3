/*
 * Robolectric tests that drive the record entry screens through their views: saving an expense as
 * a template, applying it, and editing, deleting and reordering templates from the list on page 0.
 * A further test adds, edits and deletes a recurring item from CycleView. Each test builds its
 * state through the UI or straight through TempletStore, then checks the result by reading
 * TempletStore, CycleHelper or rec_table. The static helpers wrap the dialog and list steps the
 * tests repeat, and they run the main looper so that dialogs and posted work are in place before
 * the next step reads them.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.RecordEntryTest.*;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valneria.helper.CycleHelper;
import valneria.helper.TempletStore;
import valneria.model.TransactionRecord;
import valneria.viewcontroller.CycleView;
import valneria.viewcontroller.ExpenseManagerController;

@RunWith(RobolectricTestRunner.class)
public class TemplatesAndCyclesTest {

    /** Answers the template name dialog. */
    static void name(String name) {
        // latestDialog runs the looper first, so a dialog opened by the preceding click is found.
        // Its whole view must be an EditText, or the cast fails.
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        ok(dialog);
    }

    static void template(int id, String name, String money) {
        // Seeds a template straight through TempletStore, bypassing the entry screen, so list
        // tests start from known rows. Type 1 is the type the first test finds on a template saved
        // from an expense, and the remark repeats the name.
        TransactionRecord t = new TransactionRecord();
        t.recordId = id; t.name = name; t.money = money; t.type = 1;
        t.kindId = 2; t.subKindId = 7; t.accountId = 1; t.itemId = 1; t.remark = name;
        new TempletStore().saveTemplet(RuntimeEnvironment.getApplication(), t, true);
    }

    static List<String> names() {
        List<String> names = new ArrayList<String>();
        // Names come back in the order getTempletList returns them, which the delete and reorder
        // asserts depend on.
        for (TransactionRecord t : TempletStore.getTempletList(RuntimeEnvironment.getApplication())) names.add(t.name);
        return names;
    }

    /** Taps the row of the template list in edit mode and picks the menu action (0 edit, 1 delete). */
    static void menu(ListView list, int row, int action) {
        // The row index is passed as both position and id. After the looper runs, the item at
        // action is chosen in the list dialog the click opened.
        list.performItemClick(null, row, row);
        idle();
        shadowOf(latestDialog()).clickOnItem(action);
        idle();
    }

    @Test
    public void savesAnExpenseAsATemplateAndAppliesItToANewRecord() {
        ExpenseManagerController activity = start(add("1001", 1));
        // When a new record is added, page 1 holds the entry form and page 0 holds the template
        // list.
        View page = page(activity, 1);
        text(page, R.id.iMoney, "45");
        pick(page, R.id.iKind, 1);
        pick(page, R.id.iKind_small, 1);
        pick(page, R.id.iAccount, 1);
        text(page, R.id.iRemark, "Coffee");
        // btnInvoice starts the save-as-template flow, and the dialog it opens is answered by
        // name.
        click(page.findViewById(R.id.btnInvoice));
        name("Morning coffee");
        List<TransactionRecord> templates = TempletStore.getTempletList(activity);
        assertEquals(1, templates.size());
        TransactionRecord saved = templates.get(0);
        assertEquals("Morning coffee", saved.name);
        assertEquals(1, saved.type);

        ExpenseManagerController next = start(add("1001", 1));
        ListView list = page(next, 0).findViewById(R.id.listview);
        // Row 0 is a header, so the single stored template is row 1.
        assertEquals(2, list.getAdapter().getCount());   // the expense header and the template
        list.performItemClick(null, 1, 1);
        idle();
        // The page is looked up again because the earlier view belongs to the first activity.
        page = page(next, 1);
        assertEquals("45", text(page, R.id.iMoney));
        click(page.findViewById(R.id.btnSave_in));
        // Kind, subkind and account are checked as stored ids, not as the picker positions chosen
        // earlier. For example, account position 1 is stored as 2.
        assertRow(query(next, "SELECT i_money, i_kind, i_kinds, i_account, i_remark FROM rec_table"), "45", "2", "7", "2", "Coffee");
    }

    @Test
    public void editsATemplateOpenedFromTheTemplateList() {
        template(1, "Bus", "15");
        ExpenseManagerController list = start(add("1001", 1));
        View templets = page(list, 0);
        click(templets.findViewById(R.id.btn_edit));
        // Edit mode must be on so the row click offers the menu. Action 0 on row 1 opens the Bus
        // template for editing.
        menu((ListView) templets.findViewById(R.id.listview), 1, 0);
        ExpenseManagerController activity = start(startedForResult(list));
        // When a template is edited, the form is on page 0 rather than page 1.
        View page = page(activity, 0);
        assertEquals("15", text(page, R.id.iMoney));
        text(page, R.id.iMoney, "18");
        pick(page, R.id.iAccount, 2);
        click(page.findViewById(R.id.btnSave_in));
        // Saving an edited template asks for a name again. The new name is stored on the same id
        // 1, so the store still holds one template.
        name("Bus fare");
        TransactionRecord t = new TempletStore().findTemplet(activity, 1);
        assertEquals("Bus fare", t.name);
        assertEquals("18", t.money);
        // Account position 2 is stored as id 3, the same one-step offset as position 1 becoming 2
        // in the first test.
        assertEquals(3, t.accountId);
        assertEquals(1, TempletStore.getTempletList(activity).size());
        // The edit screen reports RESULT_OK back to the list and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletesAndReordersTemplatesInTheList() {
        template(1, "Bus", "15");
        template(2, "Coffee", "45");
        template(3, "Lunch", "120");
        ExpenseManagerController activity = start(add("1001", 1));
        View page = page(activity, 0);
        ListView list = page.findViewById(R.id.listview);
        click(page.findViewById(R.id.btn_edit));
        // Row 2 is Coffee, since row 0 is the header and Bus is row 1, so only Bus and Lunch
        // remain.
        menu(list, 2, 1);
        assertEquals(Arrays.asList("Bus", "Lunch"), names());

        // drag Bus by the left edge of its row down onto Lunch
        float from = (list.getChildAt(1).getTop() + list.getChildAt(1).getBottom()) / 2f;
        float to = (list.getChildAt(2).getTop() + list.getChildAt(2).getBottom()) / 2f;
        // Child 0 is the header view, so children 1 and 2 are the Bus and Lunch rows. The touches
        // go down, move and up at x 10 with event times 0, 10 and 20.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, to, 0));
        idle();
        assertEquals(Arrays.asList("Lunch", "Bus"), names());
    }

    @Test
    public void theTemplateListStaysInEditModeAfterSwipingAwayAndBack() {
        template(1, "Bus", "15");
        ExpenseManagerController activity = start(add("1001", 1));
        click(page(activity, 0).findViewById(R.id.btn_edit));
        // the pager drops page 0's view while the last page shows and builds it anew on return
        ViewPager pager = activity.findViewById("VP".hashCode());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        pager.setCurrentItem(0, false);
        idle();
        // The rebuilt button still shows the done label, so edit mode was not lost when page 0's
        // view was rebuilt.
        assertEquals(activity.getString(R.string.btn_edit_done), ((TextView) page(activity, 0).findViewById(R.id.btn_edit)).getText().toString());
    }

    @Test
    public void addsEditsAndDeletesARecurringItemFromCycleView() {
        // setup takes CycleView through create, start and resume.
        ActivityController<CycleView> controller = Robolectric.buildActivity(CycleView.class).setup();
        CycleView cycles = controller.get();
        click(cycles.findViewById(R.id.btn_add));
        // The entry screen opened by btn_add has its form on page 0, as when a template is edited.
        ExpenseManagerController activity = start(startedForResult(cycles));
        View page = page(activity, 0);
        text(page, R.id.iMoney, "500");
        text(page, R.id.iDate, "2026/03/01");
        text(page, R.id.iEndDate, "2026/12/31");
        pick(page, R.id.iFrequency, 2);
        // a recurring item needs a remark
        click(page.findViewById(R.id.btnSave_in));
        // Saving without a remark shows out_hint6 and leaves the screen open.
        assertEquals(activity.getString(R.string.out_hint6), ShadowToast.getTextOfLatestToast());
        text(page, R.id.iRemark, "Rent");
        click(page.findViewById(R.id.btnSave_in));
        assertTrue(activity.isFinishing());
        TransactionRecord rent = new CycleHelper().getCycleItems(cycles).get(0);
        assertEquals("500", rent.money);
        assertEquals("2026/03/01", rent.date);
        assertEquals("2026/12/31", rent.endDate);
        // Frequency position 2 is stored unchanged as cycle 2.
        assertEquals(2, rent.cycle);
        assertEquals("Rent", rent.remark);
        assertEquals(1, rent.type);
        // The recurring item lives only with CycleHelper, so rec_table stays empty.
        assertEquals(0, count(cycles, "SELECT count(*) FROM rec_table"));

        // The list is checked only after a pause and resume, when it shows the new item.
        controller.pause().resume();
        ListView list = cycles.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        menu(list, 0, 0);
        activity = start(startedForResult(cycles));
        page = page(activity, 0);
        assertEquals("500", text(page, R.id.iMoney));
        text(page, R.id.iMoney, "550");
        // Saving the edit replaces the item instead of adding a second one, and the cycle of 2 is
        // kept.
        click(page.findViewById(R.id.btnSave_in));
        List<TransactionRecord> items = new CycleHelper().getCycleItems(cycles);
        assertEquals(1, items.size());
        assertEquals("550", items.get(0).money);
        assertEquals(2, items.get(0).cycle);

        controller.pause().resume();
        // Action 1 deletes the item. With none left the adapter is empty and title_remind becomes
        // visible.
        menu(list, 0, 1);
        assertEquals(0, new CycleHelper().getCycleItems(cycles).size());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, cycles.findViewById(R.id.title_remind).getVisibility());
    }
}
