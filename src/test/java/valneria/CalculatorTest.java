/*
 * Drives three calculator front ends by clicking their key views: the CalculatorPopup dialog, the
 * CalcView activity and the keypad inside the expense entry screen. press clicks ids in order
 * under a root view, so each id list reads as the keys typed. The tests check the evaluated
 * number, the text left in the panel, and that a number takes only one decimal point. That rule is
 * also checked after backspace, after equals and after a page change.
 */
package valneria;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.lib.valneria.R;
import com.lib.valneria.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import valneria.view.CalculatorPopup;
import valneria.viewcontroller.CalcView;
import valneria.viewcontroller.ExpenseManagerController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * Each id is looked up under root and clicked in the order given; an id not found under root
     * makes performClick fail with a NullPointerException.
     */
    static void press(android.view.View root, int... ids) {
        for (int id : ids) root.findViewById(id).performClick();
    }

    @Test
    public void popupEvaluatesTheTypedExpressionAndHandsBackTheNumber() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A one-element array lets the lambda store the result; starting at NaN makes the
        // assertion fail if the callback never runs.
        final double[] result = {Double.NaN};
        CalculatorPopup.show3(activity, "", res -> result[0] = res);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.view.View root = dialog.getWindow().getDecorView();
        // The keys type 12+3x2. The expected 18 means multiplication binds first: 12 + 6, not (12
        // + 3) x 2 = 30.
        press(root, R.id.calc1, R.id.calc2, R.id.calcPlus, R.id.calc3, R.id.calcX, R.id.calc2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(18.0, result[0], 0.0001);
        // After this one evaluation the default preferences hold ",18" under "keyCALC".
        assertEquals(",18", PreferenceManager.getDefaultSharedPreferences(activity).getString("keyCALC", ""));
        // one dot per number, also once backspace has taken the operator
        CalculatorPopup.show3(activity, "", res -> result[0] = res);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The keys type 1.5+, then backspace removes the plus. The panel is back inside the number
        // 1.5, so the next dot is refused and the 2 is appended, giving 1.52.
        press(dialog.getWindow().getDecorView(), R.id.calc1, R.id.calcDot, R.id.calc5, R.id.calcPlus, R.id.calcBK, R.id.calcDot, R.id.calc2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.52, result[0], 0.0001);
    }

    @Test
    public void calcViewReturnsTheEvaluatedNumber() {
        // The "input" extra starts the panel at 7.
        Intent start = new Intent().putExtra("input", "7");
        ActivityController<CalcView> controller = Robolectric.buildActivity(CalcView.class, start).setup();
        CalcView activity = controller.get();
        android.view.View root = activity.getWindow().getDecorView();
        // 7 / 2.5 = 2.8. The OK key sets RESULT_OK with "2.8" under "Number" and also leaves that
        // text in the panel.
        press(root, R.id.calcDiv, R.id.calc2, R.id.calcDot, R.id.calc5, R.id.calcOK);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("2.8", shadowOf(activity).getResultIntent().getStringExtra("Number"));
        assertEquals("2.8", ((EditText) activity.findViewById(R.id.panel)).getText().toString());
    }

    @Test
    public void calcViewReducesAMinusAfterAnOperatorAndKeepsOneDotAfterEquals() {
        CalcView activity = Robolectric.buildActivity(CalcView.class, new Intent()).setup().get();
        android.view.View root = activity.getWindow().getDecorView();
        EditText panel = activity.findViewById(R.id.panel);
        // 5, plus, minus, 3 and equals must give 2. Both 5 - 3 and 5 + (-3) equal 2, so only the
        // final value is pinned down, not how the minus was taken.
        press(root, R.id.calc5, R.id.calcPlus, R.id.calcMin, R.id.calc3, R.id.calcAns);
        assertEquals("2", panel.getText().toString());
        // After clear, 1.5 and equals, the panel holds 1.5. The dot pressed after equals must not
        // add a second point, so the text stays "1.5".
        press(root, R.id.calcClr, R.id.calc1, R.id.calcDot, R.id.calc5, R.id.calcAns, R.id.calcDot);
        assertEquals("1.5", panel.getText().toString());
    }

    @Test
    public void entryKeypadTakesOneDotPerNumberAfterBackspaceAndAPageChange() {
        // Preferences are loaded into main before the entry screen is built. The RecordEntryTest
        // helpers then start it and click the money field on page 1, which opens the keypad.
        main.loadPreferences(RuntimeEnvironment.getApplication());
        ExpenseManagerController activity = RecordEntryTest.start(RecordEntryTest.add("1001", 1));
        RecordEntryTest.click(RecordEntryTest.page(activity, 1).findViewById(R.id.iMoney));
        android.view.View keypad = activity.findViewById(R.id.calculator_view);
        EditText panel = keypad.findViewById(R.id.panel);
        // These are the same keystrokes as in the popup test and give the same 1.52, so both
        // keypads apply the one-dot rule after backspace.
        press(keypad, R.id.calc1, R.id.calcDot, R.id.calc5, R.id.calcPlus, R.id.calcBK, R.id.calcDot, R.id.calc2);
        assertEquals("1.52", panel.getText().toString());
        // moving to the income page clears the open keypad
        ((ViewPager) activity.findViewById("VP".hashCode())).setCurrentItem(2);
        press(keypad, R.id.calcDot, R.id.calc5);
        // A dot typed into the cleared panel is entered as "0.", so dot then 5 reads "0.5".
        assertEquals("0.5", panel.getText().toString());
    }
}
