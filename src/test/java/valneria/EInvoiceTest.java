/*
 * Exercises the e-invoice features end to end under Robolectric: binding a mobile barcode, the
 * apply-form web page, the barcode dialog on the main screen, the help screens, carrier and card
 * invoice sync, the prize check and reading items after a QR scan. A ReplacementServer is started
 * before each test, and steps that finish asynchronously are awaited with waitFor, which polls
 * until a condition holds. Screens are built with buildActivity(...).setup(), activities a screen
 * starts are taken from its shadow and rebuilt from their intents, and outcomes are read from
 * preferences, the database, widgets and views.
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
import android.view.View;
import android.widget.ListView;
import android.appwidget.AppWidgetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.WidgetBarcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;

import replacementserver.ReplacementServer;
import valneria.helper.database.DBMethod;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.einvoice.EInvoiceHelper;
import valneria.model.ExtendedItem;
import valneria.utils.AppUtils;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.PrefView;
import valneria.viewcontroller.RecView;
import valneria.viewcontroller.einvoice.EInvoiceDescViewController;
import valneria.viewcontroller.einvoice.EInvoiceRegViewController;
import valneria.viewcontroller.einvoice.EInvoiceViewController;
import valneria.viewcontroller.einvoice.TeachAssignActivity;
import valneria.viewcontroller.einvoice.TeachWidgetActivity;

@RunWith(RobolectricTestRunner.class)
public class EInvoiceTest {

    @Before
    public void server() {
        // Started before each test, ahead of any screen the test builds.
        ReplacementServer.start();
    }

    /**
     * Builds the bind screen and declines its opening prompt, so later dialogs found by
     * latestDialog are the ones the test triggers.
     */
    private static EInvoiceViewController openScreen() {
        EInvoiceViewController screen = Robolectric.buildActivity(EInvoiceViewController.class).setup().get();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();    // "log in first?" no
        return screen;
    }

    private static EInvoiceViewController bindScreen(String barcode, String verify) {
        EInvoiceViewController screen = openScreen();
        ((EditText) screen.findViewById(R.id.edit_barcode)).setText(barcode);
        ((EditText) screen.findViewById(R.id.edit_verify)).setText(verify);
        // Runs pending main-thread work from the text changes before the bind button is clicked.
        idle();
        screen.findViewById(R.id.btn_binder).performClick();
        return screen;
    }

    @Test
    public void mobileBarcodeBindingIsVerifiedStoredAndShownOnTheWidget() {
        // A barcode widget is registered first so the binding can be seen to refresh its text.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widget = widgets.createWidget(WidgetBarcode.class, R.layout.widget_barcode);
        // Typed in lower case; the stored code and widget text below are upper case, so binding
        // upper-cases the code.
        EInvoiceViewController screen = bindScreen("/abc1234", "1234");
        waitFor(() -> latestDialog().findViewById(R.id.a_account) != null);    // the account picker
        Spinner accounts = latestDialog().findViewById(R.id.a_account);
        // Spinner position 5 is stored below as account 6, one above the position.
        accounts.setSelection(5);
        assertTrue(accounts.getSelectedItem().toString().startsWith("悠遊卡"));
        ok(latestDialog());
        assertEquals(6, (int) AppUtils.getIntPref(screen, "keyEinvAccount", 0));
        // After a valid pick the screen finishes with RESULT_OK, having saved both codes and
        // switched auto sync on.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("/ABC1234", AppUtils.getStringPref(screen, "keyMobileCode", ""));
        assertEquals("1234", AppUtils.getStringPref(screen, "keyVerifyCode", ""));
        assertTrue(AppUtils.getBooleanPref(screen, "Pref_AutoSyncBarcode", false));
        assertEquals("/ABC1234", ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_barcode_text)).getText().toString());
    }

    @Test
    public void aWrongVerifyCodeIsRefused() {
        EInvoiceViewController screen = bindScreen("/ABC1234", "9999");
        // The wrong code ends in a dialog whose message contains 919; once it appears nothing has
        // been stored and the screen is still open.
        waitFor(() -> shadowOf(latestDialog()).getMessage() != null && shadowOf(latestDialog()).getMessage().toString().contains("919"));
        assertFalse(screen.isFinishing());
        assertEquals("", AppUtils.getStringPref(screen, "keyMobileCode", ""));
    }

    @Test
    public void theApplyFormsGatewayResultIsStoredAndFillsTheBindScreen() {
        EInvoiceViewController screen = openScreen();
        // The apply button starts the form for result with request code 20002; that intent is
        // reused to build the form activity.
        screen.findViewById(R.id.btn_reg).performClick();
        ShadowActivity.IntentForResult apply = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(20002, apply.requestCode);
        EInvoiceRegViewController form = Robolectric.buildActivity(EInvoiceRegViewController.class, apply.intent).setup().get();
        WebView web = form.findViewById(R.id.webView);
        // The first page carries an access token as a query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://cloud.example/einvoice/apply_form.php?access_token="));

        // Calling the page client's override hook with the finishing address acts as the page
        // navigating there; the form reads mobile, barcode and verifycode from its query.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://cloud.example/einvoice/gateway_finish.php?mobile=0912345678&barcode=/ABC1234&verifycode=1234");
        assertEquals("0912345678", AppUtils.getStringPref(form, "keyMobileNumber", ""));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The result carries null data, so the bind screen fills both fields without any intent
        // extras.
        shadowOf(screen).receiveResult(apply.intent, Activity.RESULT_OK, null);
        assertEquals("/ABC1234", ((EditText) screen.findViewById(R.id.edit_barcode)).getText().toString());
        assertEquals("1234", ((EditText) screen.findViewById(R.id.edit_verify)).getText().toString());
    }

    @Test
    public void theApplyFormKeepsItsPageWhenTheAppComesBackFromTheBackground() {
        EInvoiceViewController screen = openScreen();
        screen.findViewById(R.id.btn_reg).performClick();
        ActivityController<EInvoiceRegViewController> form = Robolectric.buildActivity(EInvoiceRegViewController.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup();
        WebView web = form.get().findViewById(R.id.webView);
        String next = "https://cloud.example/einvoice/apply_form.php?step=2";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        // A full background-and-return cycle; the last loaded address must still be step 2, so
        // resuming does not reload the start page.
        form.pause().stop().restart().start().resume();
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
    }

    /** The main screen, its barcode button tapped with a linked carrier: the barcode dialog is the latest. */
    private static MainMenu barcodeDialog() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Stores a linked carrier, its verify code and account 1, and sets the two first-use
        // preferences to 1, before MainMenu is built.
        AppUtils.putStringPref(activity, "keyMobileCode", "/ABC1234");
        AppUtils.putStringPref(activity, "keyVerifyCode", "1234");
        AppUtils.putIntPref(activity, "keyEinvAccount", 1);
        AppUtils.putIntPref(activity, "Pref_FirstUse", 1);
        AppUtils.putIntPref(activity, "Pref_FirstMobileBarcodeHint", 1);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.btn_news).performClick();
        return menu;
    }

    @Test
    public void theBarcodeDialogShowsTheCodeAsCode39AndStoresItsSwitches() throws Exception {
        // Brightness starts at 90 so the later 255 shows that the switch raised it.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 90);
        barcodeDialog();
        AlertDialog dialog = latestDialog();
        assertEquals("/ABC1234", ((TextView) dialog.findViewById(R.id.barcode_text)).getText().toString());
        // The dialog's bitmap is read pixel by pixel and decoded with ZXing's Code 39 reader,
        // proving the image is a scannable barcode of the same text and not merely a picture.
        Bitmap image = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.einv_barcode)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals("/ABC1234", new Code39Reader().decode(scanned).getText());

        ((CompoundButton) dialog.findViewById(R.id.btn_auto_syn)).setChecked(true);
        assertTrue(AppUtils.getBooleanPref(dialog.getContext(), "Pref_AutoSyncBarcode", false));
        // The switch both stores keyBarcodeSwitch and sets system brightness to full, 255.
        dialog.findViewById(R.id.einv_switch).performClick();
        assertTrue(AppUtils.getBooleanPref(dialog.getContext(), "keyBarcodeSwitch", false));
        assertEquals(255, Settings.System.getInt(dialog.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void relinkingClearsTheCodesAndOpensTheBindScreen() {
        MainMenu menu = barcodeDialog();
        // Relinking, once confirmed, clears the stored code and starts the bind screen for result
        // with request code 20001.
        latestDialog().findViewById(R.id.einv_link).performClick();
        ok(latestDialog());    // "link another barcode?"
        assertEquals("", AppUtils.getStringPref(menu, "keyMobileCode", ""));
        ShadowActivity.IntentForResult bind = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(EInvoiceViewController.class.getName(), bind.intent.getComponent().getClassName());
        assertEquals(20001, bind.requestCode);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theFaqAndTeachScreensShowTheirTexts() {
        EInvoiceViewController screen = openScreen();
        screen.findViewById(R.id.btn_faq).performClick();
        // Rebuilt from the plain intent the FAQ button started.
        Activity faq = Robolectric.buildActivity(EInvoiceDescViewController.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(text(faq, R.id.text_pay).contains("：信用卡、金融卡、iCash、悠遊卡、一卡通、台灣智慧卡…等"));    // markup rendered

        MainMenu menu = barcodeDialog();
        latestDialog().findViewById(R.id.einv_assign).performClick();
        // The teach screens are rebuilt from the intents the barcode dialog's buttons start; the
        // assign screen shows two fixed sentences.
        Activity assign = Robolectric.buildActivity(TeachAssignActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals("Open Mobile barcode and tap Account to choose the account that synced invoices are recorded in.", text(assign, R.id.text_message1));
        assertEquals("Each sync records new invoices as expenses of that account.", text(assign, R.id.text_message2));
        latestDialog().findViewById(R.id.einv_teach_widget).performClick();
        Intent widget = shadowOf(menu).getNextStartedActivity();
        assertEquals(TeachWidgetActivity.class.getName(), widget.getComponent().getClassName());
        // Built only to show that the widget help screen starts from its intent without throwing.
        Robolectric.buildActivity(TeachWidgetActivity.class, widget).setup();
    }

    /**
     * Reads an account's current balance; query returns a cursor already on its row.
     */
    private static float balance(Activity activity, long account) {
        Cursor c = query(activity, "SELECT accmoney FROM acc_table WHERE _id = ?", "" + account);
        float money = c.getFloat(0);
        c.close();
        return money;
    }

    /** Runs a sync the way MainMenu's automatic sync does (silent) and returns its result. */
    private static boolean sync(java.util.function.Consumer<EInvoiceHelper.ResultCallback> start) {
        // A one-element array lets the callback lambda store the outcome; null means the sync has
        // not reported yet, which waitFor polls on.
        Boolean[] result = new Boolean[1];
        start.accept((success, message) -> result[0] = success);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void carrierSyncRecordsTheWeeksInvoicesOnceAndLowersTheBoundAccount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AppUtils.putStringPref(activity, "keyMobileCode", "/ABC1234");
        AppUtils.putStringPref(activity, "keyVerifyCode", "1234");
        AppUtils.putIntPref(activity, "keyEinvAccount", 1);
        // Balance before syncing; each recorded invoice lowers it by its amount.
        float before = balance(activity, 1);

        // Normal range with the silent flag true, as the automatic sync runs it.
        assertTrue(sync(cb -> new EInvoiceHelper(activity).syncCarrier(activity, EInvoiceHelper.EInvoiceDateRangeMode.Normal, true, cb)));
        // i_invoice starts with the invoice number followed by a comma; the join yields the
        // category name, which must be the e-invoice category string.
        Cursor c = query(activity, "SELECT r.i_invoice, r.i_money, r.i_account, k.kindtext, r.i_remark FROM rec_table r "
                + "JOIN kind_table k ON k._id = r.i_kind WHERE r.i_invoice LIKE 'AB12345678,%'");
        assertEquals("85", c.getString(1));
        assertEquals("1", c.getString(2));
        assertEquals(activity.getString(R.string.einv_kind), c.getString(3));
        // The remark lists the invoice's items one per line as name x quantity = amount.
        assertTrue(c.getString(4), c.getString(4).startsWith("綠茶x2=50\n"));
        c.close();
        assertEquals(1, count(activity, "SELECT COUNT(*) FROM rec_table WHERE i_invoice LIKE 'CD23456789,%'"));
        assertEquals(0, count(activity, "SELECT COUNT(*) FROM rec_table WHERE i_invoice LIKE 'EF34567890%'"));    // 20 days ago
        // Two invoices were recorded, 85 and 185, so the balance falls by 270.
        assertEquals(before - 85 - 185, balance(activity, 1), 0.001);

        // again: nothing new, nothing lowered twice
        assertFalse(sync(cb -> new EInvoiceHelper(activity).syncCarrier(activity, EInvoiceHelper.EInvoiceDateRangeMode.Normal, true, cb)));
        assertEquals(2, count(activity, "SELECT COUNT(*) FROM rec_table WHERE i_invoice <> ''"));
        assertEquals(before - 85 - 185, balance(activity, 1), 0.001);
    }

    @Test
    public void cardSyncRecordsTheCardsInvoicesOnItsAccount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A card account whose rev1 joins a 16-digit number with [EasyCard] and whose rev2 holds
        // the password; loadAccounts splits them into extra, label and note.
        new ValneRiaDatabaseHelper(activity).openDatabase().execSQL("INSERT INTO acc_table (acctext, accrate, accmoney, accpic, rev1, rev2) "
                + "VALUES ('EasyCard', '1', '500', 'm5', '1234567890123456[EasyCard]', '5678')");
        ExtendedItem card = null;
        // Picked by its label; card stays null if no account carries it.
        for (ExtendedItem item : new DBMethod().loadAccounts(activity)) if ("[EasyCard]".equals(item.label)) card = item;
        // as MainMenu.autoSyncEasyCard builds it from the account
        HashMap<String, String> info = new HashMap<>();
        info.put("cardNo", card.extra);
        info.put("cardPass", card.note);
        info.put("cardAccountId", String.valueOf(card.recordId));

        assertTrue(sync(cb -> new EInvoiceHelper(activity).syncEasycard(activity, info, EInvoiceHelper.EInvoiceDateRangeMode.Normal, true, cb)));
        assertEquals(2, count(activity, "SELECT COUNT(*) FROM rec_table WHERE i_account = ? AND (i_invoice LIKE 'GH45678901,%' OR i_invoice LIKE 'JK56789012,%')", "" + card.recordId));
        // Both card invoices land on the card's account: 500 - 55 - 90 = 355.
        assertEquals(500 - 55 - 90, balance(activity, card.recordId), 0.001);

        // again, as a sync the user asks for: nothing new, and the caller still gets its answer
        assertFalse(sync(cb -> new EInvoiceHelper(activity).syncEasycard(activity, info, EInvoiceHelper.EInvoiceDateRangeMode.Normal, false, cb)));
    }

    @Test
    public void winningCheckFetchesTheTermsNumbersAndListsTheMatchingInvoices() {
        PrefView prefs = Robolectric.buildActivity(PrefView.class).setup().get();
        // Opens the winning-number dialog the way a tap on the keyInvoice preference does.
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("keyInvoice"));
        AlertDialog dialog = latestDialog();
        ValneRiaDatabaseHelper db = new ValneRiaDatabaseHelper(prefs);
        // PrefView keeps the term start dates, prize lists and check button in static fields, so
        // the test reads them straight from the class.
        String day = PrefView.startDates.get(0);    // in the newest drawn term, first in the list
        for (String invoice : new String[]{"AB12345678,1234", "GH45678901,3456", "CD23456789,5678"}) {
            // All three records share one day inside the newest drawn term, so each is a candidate
            // for the check.
            db.insertRecord("10", day, "1", "1", "1", invoice, "0", "", "", invoice, "", "", "0", "1", "", "", "");
        }
        // The search fetches the term's numbers without blocking; the check button is enabled once
        // they arrive, which waitFor polls.
        dialog.findViewById(R.id.inv_Search).performClick();
        waitFor(() -> PrefView.checkButton.isEnabled());
        assertTrue(PrefView.prizeListB.contains("90223678"));
        assertTrue(PrefView.prizeListC.contains("901"));
        assertEquals("12005678", PrefView.prizeListD.get(0));

        dialog.findViewById(R.id.inv_Check).performClick();
        Intent records = shadowOf(prefs).getNextStartedActivity();
        // RecView is rebuilt from the intent the check started and lists only the matching
        // records.
        RecView rec = Robolectric.buildActivity(RecView.class, records).setup().get();
        ListView list = rec.findViewById(R.id.reclist);
        assertEquals(2, list.getAdapter().getCount());    // ...678 (first prize) and ...901 (sixth prize)
    }

    @Test
    public void aScannedInvoicesItemsComeFromItsDetailQuery() {
        ExpenseManagerController activity = Robolectric.buildActivity(ExpenseManagerController.class,
                new Intent().putExtra("kind", "1001").putExtra("modeType", 1).putExtra("Mode_Recording", 0)).setup().get();
        // The pager's view id is the hash code of the string VP, so it is looked up the same way.
        ViewPager pager = activity.findViewById("VP".hashCode());
        // The view of the adapter's page 1 holds the QR scan button used next.
        View page = ((Fragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1)).getView();
        page.findViewById(R.id.btnQRCodeScan).performClick();
        idle();
        // The scan is started for result; its intent is reused to hand back the scanned content.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The remark asserted below lists two items whose amounts sum to 85 (45 + 40), matching
        // the money field, and neither name appears in this text, so the items come from the
        // invoice's detail query.
        String qr = "LM67890123" + "1151217" + "2468" + "00000055" + "00000055" + "00000000" + "67890123"
                + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:1:1:1:Pen:1:85";
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("content", qr));
        EditText remark = page.findViewById(R.id.iRemark);
        // The detail query answers asynchronously, so the remark is polled until its first item
        // appears.
        waitFor(() -> remark.getText().toString().startsWith("原子筆"));
        assertEquals("原子筆x3=45,\n筆記本x1=40,\n", remark.getText().toString());
        assertEquals("85", ((EditText) page.findViewById(R.id.iMoney)).getText().toString());
    }
}
