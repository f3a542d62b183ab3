package valneria;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import valneria.view.CalculatorPopup;
import valneria.viewcontroller.CalcView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    static void press(android.view.View root, int... ids) {
        for (int id : ids) root.findViewById(id).performClick();
    }

    @Test
    public void popupEvaluatesTheTypedExpressionAndHandsBackTheNumber() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final double[] result = {Double.NaN};
        CalculatorPopup.show3(activity, "", res -> result[0] = res);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.view.View root = dialog.getWindow().getDecorView();
        press(root, R.id.calc1, R.id.calc2, R.id.calcPlus, R.id.calc3, R.id.calcX, R.id.calc2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(18.0, result[0], 0.0001);
        assertEquals(",18", PreferenceManager.getDefaultSharedPreferences(activity).getString("keyCALC", ""));
    }

    @Test
    public void calcViewReturnsTheEvaluatedNumber() {
        Intent start = new Intent().putExtra("input", "7");
        ActivityController<CalcView> controller = Robolectric.buildActivity(CalcView.class, start).setup();
        CalcView activity = controller.get();
        android.view.View root = activity.getWindow().getDecorView();
        press(root, R.id.calcDiv, R.id.calc2, R.id.calcDot, R.id.calc5, R.id.calcOK);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("2.8", shadowOf(activity).getResultIntent().getStringExtra("Number"));
        assertEquals("2.8", ((EditText) activity.findViewById(R.id.panel)).getText().toString());
    }
}
