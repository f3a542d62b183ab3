/*
 * Exercises ExpenseManagerController end to end: typing or scanning an amount, picking categories
 * and accounts, saving, editing, deleting, transfers with fees, photos and map points, plus
 * RecordAdapter's day list and the ShortCut launcher. Each test starts from the loaded settings
 * with both accounts at 1000, so saved rows and balance changes can be checked with exact numbers.
 * Helpers build the editor's launch extras, reach a page's view through its fragment, tap and pick
 * with idle after each, and compare cursor rows column by column.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.ShortCut;
import com.lib.valneria.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.CameraActivity;
import valneria.viewcontroller.BarcodeCaptureActivity;
import valneria.viewcontroller.CashMap;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.adapter.RecordAdapter;

@RunWith(RobolectricTestRunner.class)
public class RecordEntryTest {

    /**
     * Opened on the application context in setUp and used to seed accounts and records straight
     * into the database.
     */
    ValneRiaDatabaseHelper db;

    @Before
    public void setUp() {
        // the settings as the app loads them at its start
        main.loadPreferences(RuntimeEnvironment.getApplication());
        db = new ValneRiaDatabaseHelper(RuntimeEnvironment.getApplication());
        // Accounts 1 and 2 start at 1000 each, the base every balance check below adds to or
        // subtracts from.
        db.updateColumn("acc_table", 1, "accmoney", "1000");
        db.updateColumn("acc_table", 2, "accmoney", "1000");
    }

    static ExpenseManagerController start(Intent extras) {
        // a save within two seconds (wall clock) of the last one is taken for a double tap
        ReflectionHelpers.setStaticField(AppUtils.class, "lastClickTime", 0L);
        // Robolectric's setup runs create, start and resume, so the pages and their fragments
        // exist on return.
        return Robolectric.buildActivity(ExpenseManagerController.class, extras).setup().get();
    }

    /** The extras MainFragment and CalendarFragment pass for a new record. */
    static Intent add(String kind, int modeType) {
        return new Intent().putExtra("kind", kind).putExtra("modeType", modeType).putExtra("Mode_Recording", 0);
    }

    /** The extras RecordAdapter passes to edit a record. */
    static Intent edit(long id, int modeType) {
        // The record id travels as a string, and mode "1" asks for editing rather than adding.
        return new Intent().putExtra("mode", "1").putExtra("modeid", "" + id).putExtra("modeType", modeType);
    }

    /** The view of the pager's page, from the fragment RecordPagerAdapter holds for it. */
    static View page(Activity activity, int position) {
        ViewPager pager = activity.findViewById("VP".hashCode());
        return ((Fragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position)).getView();
    }

    static void click(View view) {
        // idle() follows every tap so the work the click posts has run before the test looks.
        view.performClick();
        idle();
    }

    static void text(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Opens the CWSpinner's list and taps the row. */
    static void pick(View page, int spinner, int row) {
        click(page.findViewById(spinner));
        // The spinner's choices show in a dialog whose list has the id listview; the row index
        // doubles as the item id.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        list.performItemClick(null, row, row);
        idle();
    }

    static Intent startedForResult(Activity activity) {
        // Each call takes the next launch from the shadow, so repeated calls return successive
        // launches.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Checks the cursor's row, then moves to the next one; the last row closes the cursor. */
    static void assertRow(Cursor c, String... values) {
        // Compares columns by position as strings, so the cursor must already be on a row and
        // values must follow the SELECT order; extra columns are not checked.
        for (int i = 0; i < values.length; i++) assertEquals("column " + c.getColumnName(i), values[i], c.getString(i));
        // The cursor closes only when no row follows; a caller that stops early leaves it open.
        if (!c.moveToNext()) c.close();
    }

    long expense(String money, String account) {
        // Returns the new row's id, which edit() hands to the editor.
        return db.insertRecord(money, "2026/03/04", "2", "7", account, "Lunch", "1", "2026/03/04 12:00:00", "", "", "", "", "0", "1", "", "", "");
    }

    @Test
    public void addsAnExpenseTypedOnTheKeypad() {
        ExpenseManagerController activity = start(add("1001", 1));
        View page = page(activity, 1);
        // Tapping the amount opens the in-app calculator instead of typing.
        click(page.findViewById(R.id.iMoney));
        View keypad = activity.findViewById(R.id.calculator_view);
        // Keys 1, 2 and 5 in turn build the amount 125.
        for (int key : new int[]{R.id.calc1, R.id.calc2, R.id.calc5}) click(keypad.findViewById(key));
        pick(page, R.id.iKind, 1);
        pick(page, R.id.iKind_small, 1);
        pick(page, R.id.iAccount, 1);
        pick(page, R.id.iItem, 2);
        text(page, R.id.iDate, "2026/03/04");
        text(page, R.id.iRemark, "Lunch");
        click(page.findViewById(R.id.btnSave_in));
        assertRow(query(activity, "SELECT i_money, i_date, i_kind, i_kinds, i_account, i_item, i_remark, i_type, count(*) FROM rec_table"),
                "125", "2026/03/04", "2", "7", "2", "3", "Lunch", "1", "1");
        // Account 2 pays the expense: 1000 - 125 = 875.
        assertEquals(875, count(activity, "SELECT accmoney FROM acc_table WHERE _id = 2"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addsAnIncomeOnTheCalendarDayAndAsksBeforeSavingNothing() {
        // as CalendarFragment opens it for a day
        ExpenseManagerController activity = start(new Intent().putExtra("kind", "1002").putExtra("exdate", "2026/03/04").putExtra("modeType", 2));
        // For a new record the page index follows modeType, so the income form is page 2.
        View page = page(activity, 2);
        click(page.findViewById(R.id.btnSave_in));
        // nothing typed: the zero amount must be confirmed
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, count(activity, "SELECT count(*) FROM rec_table"));
        text(page, R.id.iMoney, "300");
        click(page.findViewById(R.id.btnSave_in));
        // With no account picked the income goes to account 1, on the day passed as exdate; its
        // balance becomes 1000 + 300 = 1300.
        assertRow(query(activity, "SELECT i_money, i_date, i_type, i_account FROM rec_table"), "300", "2026/03/04", "2", "1");
        assertEquals(1300, count(activity, "SELECT accmoney FROM acc_table WHERE _id = 1"));
    }

    @Test
    public void transfersWithAFeeBetweenAccountsOfDifferentRates() {
        // Account 2 gets rate 30 while account 1 keeps rate 1, as its saved row later shows, so
        // the transfer converts.
        db.updateColumn("acc_table", 2, "accrate", "30");
        ExpenseManagerController activity = start(new Intent().putExtra("exdate", "2026/03/04").putExtra("modeType", 3));
        View page = page(activity, 3);
        // An empty transfer is refused with the tran_alert toast.
        click(page.findViewById(R.id.btnSave_trans));
        assertEquals(activity.getString(R.string.tran_alert), ShadowToast.getTextOfLatestToast());
        // Source row 1 is account 2 and destination row 0 is account 1, as the saved rows show.
        pick(page, R.id.tSource, 1);
        pick(page, R.id.tDest, 0);
        text(page, R.id.tMoney, "10");
        text(page, R.id.tMoneyFee, "5");
        text(page, R.id.tRemark, "To cash");
        // the first transfer asks for the fee category; one without subcategories is refused
        long gifts = db.insertKind("Gifts", "k1");
        click(page.findViewById(R.id.btnSave_trans));
        AlertDialog fee = latestDialog();
        Spinner feeKind = fee.findViewById(R.id.k_kind);
        feeKind.setSelection(feeKind.getCount() - 1);
        idle();
        assertEquals("Gifts", feeKind.getSelectedItem());
        ok(fee);
        assertEquals(activity.getString(R.string.err_msg_reselect_fee), ShadowToast.getTextOfLatestToast());
        // The refused kind is not kept as main.feeKind.
        assertTrue(main.feeKind != gifts);
        click(page.findViewById(R.id.btnFee_trans));
        fee = latestDialog();
        ((Spinner) fee.findViewById(R.id.k_kind)).setSelection(7);
        idle();
        ((Spinner) fee.findViewById(R.id.k_kinds)).setSelection(1);
        ok(fee);
        // The second subcategory of kind 8, ordered by sort descending then _id, matches position
        // 1 of the sub spinner.
        int feeKinds = count(activity, "SELECT _id FROM kinds_table WHERE kindid = 8 ORDER BY sort DESC, _id LIMIT 1 OFFSET 1");
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(activity).getInt("keyFeeKind", 0));
        assertEquals(feeKinds, PreferenceManager.getDefaultSharedPreferences(activity).getInt("keyFeeSKind", 0));

        click(page.findViewById(R.id.btnSave_trans));
        ok(latestDialog());
        // One transfer with a fee writes three records on the day: the outgoing amount, the fee
        // and the incoming amount.
        assertEquals(3, count(activity, "SELECT count(*) FROM rec_table WHERE i_date = '2026/03/04'"));
        Cursor c = query(activity, "SELECT i_money, i_account, i_type, i_rev1, i_kind, i_kinds, i_rate, i_remark FROM rec_table ORDER BY _id");
        // The outgoing 10 leaves account 2 as type 1 at the source rate 30.
        assertRow(c, "10", "2", "1", "1", "0", "0", "30", "To cash");
        // The fee is a type-1 record in account 2 with i_rev1 2, the chosen fee category, and the
        // remark prefixed with the bracketed msg_fee text.
        assertRow(c, "5", "2", "1", "2", "8", "" + feeKinds, "30", "[" + activity.getString(R.string.msg_fee) + "]To cash");
        // The incoming side is type 2 into account 1 at rate 1, converted as 10 x 30 = 300.00.
        assertRow(c, "300.00", "1", "2", "1", "0", "0", "1", "To cash");
        // Account 2 pays amount and fee: 1000 - 10 - 5 = 985.
        assertEquals(985, count(activity, "SELECT accmoney FROM acc_table WHERE _id = 2"));
        assertEquals(1300, count(activity, "SELECT accmoney FROM acc_table WHERE _id = 1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editsARecordAndMovesItsAmountToTheNewAccount() {
        long id = expense("100", "1");
        ExpenseManagerController activity = start(edit(id, 1));
        // An edited record's form is on page 0, loaded with the stored amount and remark.
        View page = page(activity, 0);
        assertEquals("100", text(page, R.id.iMoney));
        assertEquals("Lunch", text(page, R.id.iRemark));
        text(page, R.id.iMoney, "40");
        pick(page, R.id.iAccount, 1);
        click(page.findViewById(R.id.btnSave_in));
        assertRow(query(activity, "SELECT i_money, i_account, i_type, count(*) FROM rec_table"), "40", "2", "1", "1");
        // Account 1 gets the old 100 back (1000 + 100 = 1100) and account 2 pays the new 40 (1000
        // - 40 = 960), still as one record.
        assertEquals(1100, count(activity, "SELECT accmoney FROM acc_table WHERE _id = 1"));
        assertEquals(960, count(activity, "SELECT accmoney FROM acc_table WHERE _id = 2"));
    }

    @Test
    public void deletesTheEditedRecordAndRestoresTheBalance() {
        long id = expense("100", "1");
        ExpenseManagerController activity = start(edit(id, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_delete).getVisibility());
        click(activity.findViewById(R.id.btn_delete));
        ok(latestDialog());
        assertEquals(0, count(activity, "SELECT count(*) FROM rec_table"));
        // Deleting the 100 expense returns it to account 1: 1000 + 100 = 1100, and the result
        // intent carries delete set to true.
        assertEquals(1100, count(activity, "SELECT accmoney FROM acc_table WHERE _id = 1"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("delete", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordAdapterListsADayDeletesARecordAndOpensTheEditor() {
        expense("100", "1");
        // An income of 50 into account 2 on the expense's day; the editor must be opened with its
        // id.
        long income = db.insertRecordOfType2("50", "2026/03/04", "1", "1", "2", "Gift", "1", "2026/03/04 13:00:00", "", "", "", "", "0", "1");
        // A record on another day, so the day's list holds only the first two.
        db.insertRecord("70", "2026/03/05", "2", "7", "1", "", "1", "2026/03/05 12:00:00", "", "", "", "", "0", "1", "", "", "");
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecordAdapter adapter = new RecordAdapter(activity);
        Bundle day = new Bundle();
        day.putString("curDate", "2026/03/04");
        day.putString("startDate", "2026/03/01");
        day.putString("endDate", "2026/03/31");
        // The bundle names the day and its month; reload fills the adapter for that day.
        adapter.reload(activity, day);
        assertEquals(2, adapter.getCount());
        // Row 0 is the income, shown with its date, an amount ending in 50 and the kind text of
        // income kind 1.
        View row = adapter.getView(0, null, null);
        assertEquals("2026/03/04", ((TextView) row.findViewById(R.id.fDate)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.fMoney)).getText().toString().endsWith("50"));
        assertRow(query(activity, "SELECT kindstext FROM in_kinds_table WHERE _id = 1"), ((TextView) row.findViewById(R.id.fKind)).getText().toString());

        // Opening row 0 starts the editor for a result with the income's id as a string and
        // modeType 2.
        adapter.openRecordEditor(activity, 0);
        Intent editor = startedForResult(activity);
        assertEquals(ExpenseManagerController.class.getName(), editor.getComponent().getClassName());
        assertEquals("" + income, editor.getStringExtra("modeid"));
        assertEquals(2, editor.getIntExtra("modeType", 0));

        adapter.deleteRecord(activity, 0);
        assertEquals(1, adapter.getCount());
        assertEquals(0, count(activity, "SELECT count(*) FROM rec_table WHERE _id = ?", "" + income));
        // Deleting the income takes its 50 back off account 2: 1000 - 50 = 950, and the list drops
        // to one row.
        assertEquals(950, count(activity, "SELECT accmoney FROM acc_table WHERE _id = 2"));
    }

    @Test
    public void aCroppedPhotoIsKeptWithTheRecord() throws Exception {
        ExpenseManagerController activity = start(add("1001", 1));
        View page = page(activity, 1);
        click(page.findViewById(R.id.iPhoto));
        // Choice 0 of the photo dialog is the camera.
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        Intent camera = startedForResult(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its picture to the given file
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A 300x400 PNG is written to the file the capture intent named before the result comes
        // back.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera's OK result carries no data; the editor goes by the file it named.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle();
        // Once the photo arrives the editor starts CameraActivity to crop it, passing the photo
        // path as image_path.
        Intent crop = startedForResult(activity);
        assertEquals(CameraActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.getPath(), crop.getStringExtra("image_path"));
        CameraActivity cropper = Robolectric.buildActivity(CameraActivity.class, crop).setup().visible().get();
        cropper.findViewById(R.id.btnOK).performClick();
        // The cropper's own result code and intent are handed back to the editor.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        text(page, R.id.iMoney, "20");
        click(page.findViewById(R.id.btnSave_in));
        // crop_catch_path on the crop intent names where the cropped file goes; the record's
        // i_photo must point there and the file must hold data.
        String cropped = crop.getStringExtra("crop_catch_path");
        assertRow(query(activity, "SELECT i_photo FROM rec_table"), cropped);
        assertTrue(new File(cropped).length() > 0);
    }

    /** A gallery whose rows have no file path column, as some providers give. */
    public static class PathlessGallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No columns and one empty row, so any path column the picker asks for is missing.
            MatrixCursor cursor = new MatrixCursor(new String[0]);
            cursor.addRow(new Object[0]);
            return cursor;
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPictureWithoutAFilePathFromTheAlbumIsRefused() {
        // Registers the gallery under test.gallery so the content URI below resolves to it.
        Robolectric.setupContentProvider(PathlessGallery.class, "test.gallery");
        ExpenseManagerController activity = start(add("1001", 1));
        click(page(activity, 1).findViewById(R.id.iPhoto));
        // Choice 1 of the photo dialog is the album, started with ACTION_PICK.
        shadowOf(latestDialog()).clickOnItem(1);
        idle();
        Intent album = startedForResult(activity);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/1")));
        idle();
        assertEquals(activity.getString(R.string.msg_album_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePointPickedOnTheMapIsStoredWithTheRecord() {
        ExpenseManagerController activity = start(add("1001", 1));
        View page = page(activity, 1);
        click(page.findViewById(R.id.btnLocation));
        Intent map = startedForResult(activity);
        assertEquals(CashMap.class.getName(), map.getComponent().getClassName());
        // a point on the equator: GeocodeHelper answers it without asking the network for an address
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("Bundle_GPS_Lat", 0.0).putExtra("Bundle_GPS_Lon", 121.5));
        idle();
        // The field shows the raw coordinates joined by a comma, while the record stores them as
        // "lat , lon".
        assertEquals("0.0,121.5", text(page, R.id.iLocation));
        text(page, R.id.iMoney, "20");
        click(page.findViewById(R.id.btnSave_in));
        assertRow(query(activity, "SELECT i_gps FROM rec_table"), "0.0 , 121.5");
    }

    @Test
    public void aPointTappedOnTheMapIsKeptWhenTheDeviceLocationArrivesLater() {
        ExpenseManagerController activity = start(add("1001", 1));
        click(page(activity, 1).findViewById(R.id.btnLocation));
        // The picker is built from the editor's own launch intent.
        CashMap picker = Robolectric.buildActivity(CashMap.class, startedForResult(activity)).setup().get();
        idle();
        // a tap on the map's centre, where the picker opens with no point chosen
        click(picker.getFragmentManager().findFragmentById(R.id.map).getView());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        // A device fix that arrives after the tap must not move the chosen point.
        shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        click(picker.findViewById(R.id.mBtnDone));
        Intent result = shadowOf(picker).getResultIntent();
        // The result holds the tapped point, not the 25.03, 121.56 fix, within 0.0001.
        assertEquals(23.69781, result.getDoubleExtra("Bundle_GPS_Lat", 0), 0.0001);
        assertEquals(120.9605149, result.getDoubleExtra("Bundle_GPS_Lon", 0), 0.0001);
    }

    @Test
    public void aScannedInvoiceFillsTheExpenseAndADuplicateIsWarnedOf() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the scan has to work offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A stored record holds invoice AB12345678 with random code 1234, the pair the scanned QR
        // repeats.
        db.insertRecord("315", "2026/03/04", "2", "7", "1", "", "1", "2026/03/04 12:00:00", "", "AB12345678,1234", "", "", "0", "1", "", "", "");
        ExpenseManagerController activity = start(add("1001", 1));
        View page = page(activity, 1);
        click(page.findViewById(R.id.btnQRCodeScan));
        Intent scan = startedForResult(activity);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Content that is not an invoice QR gives the scan-failure toast and leaves the amount at
        // 0.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("content", "https://example.com"));
        idle();
        assertEquals(activity.getString(R.string.msg_scan_invoice_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(page, R.id.iMoney));
        click(page.findViewById(R.id.btnQRCodeScan));
        scan = startedForResult(activity);
        // The invoice number, the date digits, the random code 1234 and further fixed-width
        // fields, then colon-separated fields ending in one item: Coffee, quantity 1, amount 315.
        String qr = "AB12345678" + "1150304" + "1234" + "0000012C" + "0000013B" + "00000000" + "12345678"
                + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:1:1:1:Coffee:1:315";
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("content", qr));
        idle();
        assertEquals("AB12345678", text(page, R.id.iInvoice));
        assertEquals("2026/03/04", text(page, R.id.iDate));
        assertEquals("315", text(page, R.id.iMoney));
        // Each item goes into the remark as name x quantity = amount, then a comma and a newline.
        assertEquals("Coffeex1=315,\n", text(page, R.id.iRemark));
        // The invoice number and random code match the stored record, so the duplicate toast
        // shows.
        assertEquals(activity.getString(R.string.msg_invoice_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortCutAnswersTheShortcutRequestAndOpensTheExpensePage() {
        ShortCut creator = Robolectric.buildActivity(ShortCut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // Asked to create a shortcut, ShortCut answers RESULT_OK with a name, an icon resource and
        // an intent back to itself.
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        Intent result = shadowOf(creator).getResultIntent();
        assertEquals(creator.getString(R.string.widget_QuickName), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortCut.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(result.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));

        // Launching that intent opens the new-expense form (kind 1001, modeType 1) for a result
        // and finishes ShortCut.
        ShortCut launched = Robolectric.buildActivity(ShortCut.class, shortcut).setup().get();
        Intent expense = startedForResult(launched);
        assertEquals(ExpenseManagerController.class.getName(), expense.getComponent().getClassName());
        assertEquals("1001", expense.getStringExtra("kind"));
        assertEquals(1, expense.getIntExtra("modeType", 0));
        assertTrue(launched.isFinishing());
    }
}
