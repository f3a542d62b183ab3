package valneria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import valneria.helper.database.ValneRiaDatabaseHelper;

/**
 * Shared steps of the tests: running the main looper, answering dialogs, reading the database.
 */
public class TestSupport {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that finishes on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Robolectric's SystemClock stands still while the looper is idle, so the time is real time.
        long end = System.currentTimeMillis() + 30000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    public static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first row of the query, positioned; the caller closes it. */
    public static Cursor query(Context context, String sql, String... args) {
        Cursor c = new ValneRiaDatabaseHelper(context).openDatabase().rawQuery(sql, args);
        c.moveToFirst();
        return c;
    }

    public static int count(Context context, String sql, String... args) {
        Cursor c = query(context, sql, args);
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
