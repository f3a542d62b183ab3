/*
 * Checks the app's SQLite layer under Robolectric: the seed contents of a new database, how a
 * transaction maps onto rec_table columns, deletes that carry records away with their account or
 * kind, copying a table from an older database, and restoring a whole database whose dates are
 * epoch seconds. Every test reads its outcome back with plain SQL rather than through the helper
 * methods it exercises. The record counts after inserts and deletes rely on rec_table starting
 * empty in each test.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valneria.TestSupport.count;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper2;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.model.TransactionRecord;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The Robolectric application context, through which both the helpers and the count queries
     * reach the app database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newDatabaseHasSevenTablesAndSeedRows() {
        // In SQL LIKE the underscore matches any single character, so '%_table' counts every table
        // whose name ends in "table" after at least one character, not only names with a literal
        // underscore.
        assertEquals(7, count(context, "SELECT count(*) FROM sqlite_master WHERE type='table' AND name LIKE '%_table'"));
        assertEquals(10, count(context, "SELECT count(*) FROM kind_table"));
        assertEquals(41, count(context, "SELECT count(*) FROM kinds_table"));
        // Counted by distinct text, so a name seeded more than once counts once; 5 is the number
        // of different names.
        assertEquals(5, count(context, "SELECT count(DISTINCT itemtext) FROM item_table"));
        assertEquals(6, count(context, "SELECT count(*) FROM acc_table"));
        assertEquals(2, count(context, "SELECT count(*) FROM in_kind_table"));
        assertEquals(7, count(context, "SELECT count(*) FROM in_kinds_table"));
        // Checks that one specific seeded subcategory sits under kind 2, so the seed's parent
        // links are verified and not only its row counts.
        assertEquals(1, count(context, "SELECT count(*) FROM kinds_table WHERE kindid = 2 AND kindstext = '房租房貸'"));
    }

    @Test
    public void insertTransactionKeepsPhotoPlaceAndInvoiceDetail() {
        ValneRiaDatabaseHelper helper = new ValneRiaDatabaseHelper(context);
        TransactionRecord r = new TransactionRecord();
        r.money = "120"; r.date = "2026/12/01"; r.kindId = 1; r.subKindId = 3; r.accountId = 2; r.type = 1;
        r.photoPath = "/sdcard/p.jpg"; r.latLng = "25.03 , 121.56"; r.address = "Taipei"; r.invoiceJson = "{\"n\":1}"; r.rate = "1";
        // Each field set above lands in its own column, read back below: subKindId in i_kinds,
        // photoPath in i_photo, latLng in i_gps, address in i_rev3, invoiceJson in i_rev4 and type
        // in i_type.
        long id = helper.insertTransaction(r);
        // The returned id is the new row's _id; values come back through getString, so the
        // integers 3 and 1 read as the strings "3" and "1".
        Cursor c = helper.openDatabase().rawQuery("SELECT i_kinds, i_photo, i_gps, i_rev3, i_rev4, i_type FROM rec_table WHERE _id = ?", new String[]{"" + id});
        c.moveToFirst();
        assertEquals("3", c.getString(0));
        assertEquals("/sdcard/p.jpg", c.getString(1));
        assertEquals("25.03 , 121.56", c.getString(2));
        assertEquals("Taipei", c.getString(3));
        assertEquals("{\"n\":1}", c.getString(4));
        assertEquals("1", c.getString(5));
        c.close();
    }

    @Test
    public void deletingAnAccountOrKindDeletesItsRecords() {
        ValneRiaDatabaseHelper helper = new ValneRiaDatabaseHelper(context);
        // Argument order matches insertTransaction's fields: money, date, kind, subkind, account.
        // This record is kind 1 on account 2; the next is kind 2 on account 3.
        helper.insertRecord("10", "2026/12/01", "1", "1", "2", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        helper.insertRecord("20", "2026/12/01", "2", "6", "3", "", "0", "", "", "", "", "", "0", "1", "", "", "");
        // A type-2 record of kind 1 on account 3.
        helper.insertRecordOfType2("30", "2026/12/01", "1", "1", "3", "", "0", "", "", "", "", "", "0", "1");
        // Only the first record uses account 2, so the three rows drop to two.
        helper.deleteAccount(2);
        assertEquals(2, count(context, "SELECT count(*) FROM rec_table"));
        // Removing kind 1 with mode 2 empties in_kinds_table of kindid 1 and removes the type-2
        // kind-1 record, leaving only the kind-2 record.
        helper.deleteKind(1, 2);
        assertEquals(0, count(context, "SELECT count(*) FROM in_kinds_table WHERE kindid = 1"));
        assertEquals(1, count(context, "SELECT count(*) FROM rec_table"));
    }

    @Test
    public void legacyTableIsCopiedIntoTheLiveDatabase() throws Exception {
        // A database in the older layout, given one account whose picture is a bare number and
        // whose sort value is empty.
        DatabaseHelper2 legacy = new DatabaseHelper2(context, "legacy_db", 1);
        legacy.openReadableDatabase().execSQL("INSERT INTO acc_table (acctext, accrate, accmoney, accpic, accsort) VALUES ('Old wallet', '1', '55', '3', '')");
        ValneRiaDatabaseHelper live = new ValneRiaDatabaseHelper(context);
        // Emptied so that the single row counted afterwards can only be the copied one.
        live.openDatabase().execSQL("DELETE FROM acc_table");
        legacy.copyTableWithProgress(context, legacy, live, "acc_table");
        Cursor c = new ValneRiaDatabaseHelper(context).openDatabase().rawQuery("SELECT acctext, accpic, accsort, accmoney FROM acc_table", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Old wallet", c.getString(0));
        // The copy rewrites the bare picture number '3' as 'm3' and the empty sort as 0, while
        // text and money pass through unchanged.
        assertEquals("m3", c.getString(1));
        assertEquals(0, c.getInt(2));
        assertEquals("55", c.getString(3));
        c.close();
    }

    @Test
    public void anIosDatabaseReplacesTheLiveTablesWithItsDatesConverted() throws Exception {
        java.io.File ios = context.getDatabasePath("ios_backup.sqlite");
        // A database with the same tables under another file name, where dates are stored as epoch
        // seconds, the form the restore has to convert.
        SQLiteDatabase db = new DatabaseHelper2(context, ios.getPath(), 1).openReadableDatabase();
        // Account 7 carries rate 0.25; the record below points at it through i_account '7', and
        // after the restore its i_rate reads 0.25.
        db.execSQL("INSERT INTO acc_table (_id, acctext, accrate, accmoney, accpic) VALUES (7, 'Yen', '0.25', '900', 'm2')");
        // Local midnight of the day in seconds since the epoch; the restore must turn this number
        // back into the same yyyy/MM/dd text.
        long seconds = new java.text.SimpleDateFormat("yyyy/MM/dd").parse("2025/06/30").getTime() / 1000;
        db.execSQL("INSERT INTO rec_table (i_money, i_date, i_kind, i_kinds, i_account, i_create, i_type) VALUES ('100', ?, '1', '1', '7', ?, '1')",
                new Object[]{seconds, seconds});
        // Closed so that no connection from this test stays open on the file while restoreFromPath
        // reads it.
        db.close();
        ValneRiaDatabaseHelper live = new ValneRiaDatabaseHelper(context);
        // A live record that must not survive: afterwards rec_table holds only the one imported
        // row, so the tables are replaced, not merged.
        live.insertRecord("5", "2026/01/01", "1", "1", "1", "", "0", "", "", "", "", "", "0", "1", "", "", "");

        assertTrue(new DBMethod(live).restoreFromPath(context, ios.getPath()));
        // Only account 7 remains, although the new database started with six seed accounts.
        assertEquals(1, count(context, "SELECT count(*) FROM acc_table"));
        Cursor c = TestSupport.query(context, "SELECT i_date, i_money, i_rate FROM rec_table");
        assertEquals(1, c.getCount());
        assertEquals("2025/06/30", c.getString(0));
        assertEquals("100", c.getString(1));
        assertEquals("0.25", c.getString(2));
        c.close();
    }
}
