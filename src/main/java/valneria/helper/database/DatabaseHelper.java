/*
 * Creates a seven-table SQLite schema and copies table rows from one database helper into another,
 * adjusting column names and values on the way. migrateTable and migrateTableWithProgress each
 * read every row of one table through the old helper's queryTable and build a ContentValues per
 * row. They rewrite that row's columns and insert it through the new helper's getDb, then close
 * the cursor and the old helper when done. queryTable, getDb and getRecordCount store the handle
 * they open in a field that closeDb later closes. Every constructor call overwrites the shared
 * static databaseName.
 */
package valneria.helper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;

import java.sql.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so it is shared by all instances; each constructor call replaces it, and the value
     * holds the name given to the most recently built helper.
     */
    public static String databaseName = "valneria_db";
    private boolean upgraded = false;
    /**
     * Last handle opened by queryTable, getDb or getRecordCount; closeDb closes only this one.
     */
    private SQLiteDatabase db;

    /**
     * Passes a null cursor factory, so SQLiteOpenHelper uses its default cursors; the version
     * number decides whether onCreate or onUpgrade runs when the database is first opened.
     */
    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        databaseName = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgraded = true; // only records that an upgrade happened; no schema change here
    }

    /**
     * Returns every column of every row of the named table; the caller owns the cursor and must
     * close it.
     */
    public Cursor queryTable(String tableName) {
        db = this.getReadableDatabase();
        Cursor c = db.query(tableName, null, null, null, null, null, null);
        return c;
    }

    /**
     * Opens (or reopens after a close) a readable handle and remembers it for closeDb.
     */
    public SQLiteDatabase getDb() {
        db = this.getReadableDatabase();
        return db;
    }

    /**
     * Does nothing if no handle has been opened yet through this helper.
     */
    public void closeDb() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Returns -1 only when the query yields no cursor; otherwise returns the row count of
     * rec_table, which is 0 for an empty table.
     */
    public int getRecordCount() {
        int iCount = -1;

        db = this.getReadableDatabase();
        Cursor c = db.query(
                "rec_table",  // The table to query
                null,       // The columns to return
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null
        );

        if (c != null) {
            // getCount forces the cursor to walk all rows, so the cost grows with table size.
            iCount = c.getCount();
            c.close();
        }
        return iCount;
    }

    /**
     * Plain CREATE TABLE fails if a table already exists; the catch then only prints the error, so
     * tables created before the failing statement remain and the later ones are skipped.
     */
    public void createTables(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE rec_table (_id INTEGER primary key autoincrement, i_money text, i_date datetime, i_kind Text, i_kinds Text, i_account Text, i_remark Text,  i_item Text, i_create datetime , i_type Text, i_photo Text, i_invoice Text, i_rev1 Text, i_gps Text DEFAULT '', i_rev2 Text  DEFAULT '', i_rev3 TEXT  DEFAULT '', i_rev4 TEXT  DEFAULT '', i_rev5 TEXT  DEFAULT '', i_rev6 TEXT  DEFAULT '', i_rate TEXT  DEFAULT '1')");
            db.execSQL("CREATE TABLE kind_table (_id INTEGER primary key autoincrement,  kindtext text,premoney Integer DEFAULT 0,rate text DEFAULT '1',pic text DEFAULT '', sort Integer DEFAULT 0,rev1 text DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
            db.execSQL("CREATE TABLE kinds_table (_id INTEGER primary key autoincrement,  kindid INTEGER,kindstext TEXT,premoney Integer DEFAULT 0,rate text DEFAULT '1',pic text DEFAULT '',sort Integer DEFAULT 0,rev1 text DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
            db.execSQL("CREATE TABLE in_kind_table (_id INTEGER primary key autoincrement,  kindtext text,premoney Integer DEFAULT 0,rate text  DEFAULT '1',pic text  DEFAULT '',sort Integer  DEFAULT 0,rev1 text  DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
            db.execSQL("CREATE TABLE in_kinds_table (_id INTEGER primary key autoincrement,  kindid INTEGER,kindstext TEXT,premoney Integer DEFAULT 0,rate text DEFAULT '1',pic text DEFAULT '',sort Integer DEFAULT 0,rev1 text DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
            db.execSQL("CREATE TABLE acc_table (_id INTEGER primary key autoincrement,  acctext text,accrate TEXT,accnote TEXT,accmoney TEXT,accsort INTEGER DEFAULT 0,accpic TEXT,accinit TEXT DEFAULT '1',rev1 text DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");
            db.execSQL("CREATE TABLE item_table (_id INTEGER primary key autoincrement,  itemtext text, rev1 text DEFAULT '', rev2 text  DEFAULT '', rev3 text DEFAULT '')");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes all seven tables with their data and rebuilds them empty through onCreate and
     * createTables.
     */
    public void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "rec_table");
        db.execSQL("DROP TABLE IF EXISTS " + "kind_table");
        db.execSQL("DROP TABLE IF EXISTS " + "kinds_table");
        db.execSQL("DROP TABLE IF EXISTS " + "acc_table");
        db.execSQL("DROP TABLE IF EXISTS " + "item_table");
        db.execSQL("DROP TABLE IF EXISTS " + "in_kind_table");
        db.execSQL("DROP TABLE IF EXISTS " + "in_kinds_table");
        onCreate(db);
    }

    /**
     * Copies every row without a transaction, so an exception partway leaves the rows already
     * inserted in the new table.
     */
    public void migrateTable(DatabaseHelper oldDB, DatabaseHelper newDB, String tableName) {
       Cursor c = oldDB.queryTable(tableName);
       SQLiteDatabase db = newDB.getDb();

       try {
            // An empty source table skips the loop, and nothing is inserted.
            if(c.moveToFirst()) {
                do {
                    ContentValues content = new ContentValues();
                    // populate values from cursor;
                    for(int i=0; i<c.getColumnCount();i++) {
                        //get values from cursor and populate in the ContentValues
                        String sData = c.getString(i);
                        content.put(c.getColumnName(i), sData);
                    }

                    // Moves the old itemsort value into rev1, since item_table in the new schema
                    // has no itemsort column.
                    if (tableName.equalsIgnoreCase("item_table")) {
                        if (content.containsKey("itemsort")) {
                            String sData = content.getAsString("itemsort");
                            content.remove("itemsort");
                            // 目前先放rev1
                            content.put("rev1", sData);
                        }
                    }
                    else if (tableName.equalsIgnoreCase("acc_table")) {
                        // A missing or null accpic becomes "m1"; a value already containing an "m"
                        // anywhere is kept, otherwise one is prefixed, so "3" becomes "m3".
                        if (content.containsKey("accpic") && content.getAsString("accpic") != null) {
                            String sData = content.getAsString("accpic");
                            content.remove("accpic");
                            if (sData.indexOf("m") >= 0) {
                                content.put("accpic", sData);
                            }
                            else {
                                content.put("accpic", "m" + sData);
                            }
                        }
                        else {
                            content.put("accpic", "m1");
                        }

                        if (content.containsKey("accsort")) {
                            String sData = content.getAsString("accsort");
                            content.remove("accsort");
                            int iSortNumber = 0;
                            if (!AppUtils.isEmpty(sData)) {
                                // A non-numeric accsort throws NumberFormatException; the finally
                                // block still closes the cursor and old helper, and the exception
                                // leaves the method.
                                iSortNumber = Integer.valueOf(sData);
                            }
                            content.put("accsort", iSortNumber);
                        }
                        else {
                            content.put("accsort", 0);
                        }
                    }
                    else if (tableName.equalsIgnoreCase("kind_table") ||
                             tableName.equalsIgnoreCase("kinds_table") ||
                             tableName.equalsIgnoreCase("in_kind_table") ||
                             tableName.equalsIgnoreCase("in_kinds_table")
                            ) {
                        // An empty premoney is stored as the string "0", a missing one as the
                        // integer 0.
                        if (content.containsKey("premoney")) {
                            String sData = content.getAsString("premoney");
                            content.remove("premoney");
                            if (AppUtils.isEmpty(sData)) {
                                sData = "0";
                            }
                            content.put("premoney", sData);
                        }
                        else {
                            content.put("premoney", 0);
                        }

                        // Both branches set rate to "1", so whatever rate the old row held is
                        // replaced.
                        if (content.containsKey("rate")) {
                            content.put("rate", "1");
                        }
                        else {
                            content.put("rate", "1");
                        }

                        if (content.containsKey("sort")) {
                            String sData = content.getAsString("sort");
                            int iSortNumber = 0;
                            if (!AppUtils.isEmpty(sData)) {
                                // Reads the same value again as an Integer to store a number
                                // instead of the text form; an empty or absent sort becomes 0.
                                iSortNumber = content.getAsInteger("sort");
                            }
                            content.put("sort", iSortNumber);

                        }
                        else {
                            content.put("sort", 0);
                        }

                        // An empty or missing pic in kind_table becomes "k99"; a non-empty pic is
                        // kept unchanged.
                        if (tableName.equalsIgnoreCase("kind_table")) { // 分類圖示預設為k99
                            if (content.containsKey("pic")) {
                                String sData = content.getAsString("pic");
                                if (AppUtils.isEmpty(sData)) {
                                    content.remove("pic");
                                    content.put("pic", "k99");
                                }
                            }
                            else {
                                content.put("pic", "k99");
                            }
                        }

                        // Same defaulting for in_kind_table, using "i99" instead.
                        if (tableName.equalsIgnoreCase("in_kind_table")) { // 分類圖示預設為i99
                            if (content.containsKey("pic")) {
                                String sData = content.getAsString("pic");
                                if (AppUtils.isEmpty(sData)) {
                                    content.remove("pic");
                                    content.put("pic", "i99");
                                }

                            }
                            else {
                                content.put("pic", "i99");
                            }
                        }


                    }

                    // The insert result is not checked here, so a row that fails to insert is
                    // silently skipped.
                    db.insert(tableName, null, content);

                } while (c.moveToNext());
            }
       } finally {
          c.close();
          // Closing the old helper after each table still lets a later call reopen it, because
          // getReadableDatabase opens a closed database again.
          oldDB.close();
       }
      }

    /**
     * Unlike migrateTable, inserts all rows of the table inside one transaction and reports
     * progress for rec_table; any failure rolls the whole table back and is rethrown.
     */
    public void migrateTableWithProgress(Context context, DatabaseHelper oldDB, DatabaseHelper newDB, String tableName) throws Exception {
        Cursor c = oldDB.queryTable(tableName);
        SQLiteDatabase db = newDB.getDb();
        try {
        // moveToFirst below succeeds only when there is at least one row, so totalRecord is
        // non-zero wherever it is used as a divisor.
        int totalRecord = c.getCount();
        int iLoopCount = 0;
        if (c.moveToFirst()) {
            // endTransaction in the inner finally commits only if setTransactionSuccessful was
            // reached; otherwise every row inserted for this table is rolled back.
            db.beginTransaction();
            try {
                do {
                    ContentValues content = new ContentValues();
                    // populate values from cursor;
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        //get values from cursor and populate in the ContentValues
                        String sData = c.getString(i);
                        if (tableName.equalsIgnoreCase("rec_table")) {
                            // i_date and i_create are converted to seconds since epoch
                            if (i == 2 || i == 8) {
                                try {
                                    // Empty values and values that fail to parse are kept as they
                                    // were, because the catch only prints the error.
                                    if (!AppUtils.isEmpty(sData)) {
                                        long lcdateinmillis = AppUtils.parseDateToMillis(sData);
                                        DateFormat.format("MM/dd/yyyy", new Date(lcdateinmillis)).toString();
                                        // Integer division truncates, so a value of 1500
                                        // milliseconds is stored as "1".
                                        long ldateinsec = lcdateinmillis / 1000;
                                        String sSQLiteNewDate = Long.toString(ldateinsec);
                                        sData = sSQLiteNewDate;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        content.put(c.getColumnName(i), sData);
                    }

                    if (tableName.equalsIgnoreCase("rec_table")) {
                        // An empty or missing i_gps becomes "0,0".
                        if (content.containsKey("i_gps")) {
                            String sData = content.getAsString("i_gps");
                            content.remove("i_gps");
                            if (AppUtils.isEmpty(sData)) {
                                sData = "0,0";
                            }
                            content.put("i_gps", sData);
                        }
                        else {
                            content.put("i_gps", "0,0");
                        }

                        if (content.containsKey("i_rev2")) {
                            String sData = content.getAsString("i_rev2");
                            if (AppUtils.isEmpty(sData)) {
                                sData = "";
                            }
                            content.put("i_rev2", sData);
                        }
                        else {
                            content.put("i_rev2", "");
                        }

                        // The old names rev3 to rev6 are renamed to i_rev3 to i_rev6 to match the
                        // new rec_table columns.
                        if (content.containsKey("rev3")) {
                            String sData = content.getAsString("rev3");
                            content.remove("rev3");
                            content.put("i_rev3", sData);
                        }

                        if (content.containsKey("rev4")) {
                            String sData = content.getAsString("rev4");
                            content.remove("rev4");
                            content.put("i_rev4", sData);
                        }

                        if (content.containsKey("rev5")) {
                            String sData = content.getAsString("rev5");
                            content.remove("rev5");
                            content.put("i_rev5", sData);
                        }

                        if (content.containsKey("rev6")) {
                            String sData = content.getAsString("rev6");
                            content.remove("rev6");
                            content.put("i_rev6", sData);
                        }

                        // If the old row has rev7, its value becomes i_rate; otherwise an existing
                        // i_rate is checked against i_kind.
                        if (content.containsKey("rev7")) {
                            String sData = content.getAsString("rev7");
                            content.remove("rev7");
                            content.put("i_rate", sData);
                        }
                        else {
                            if (content.containsKey("i_rate")) {
                                String sData = content.getAsString("i_kind");
                                String sDatai_rate = content.getAsString("i_rate");
                                // With i_kind "0", i_rate and i_gps are removed, so the column
                                // defaults apply on insert: i_rate becomes '1' and i_gps becomes
                                // '' even though "0,0" was set above; otherwise an empty i_rate
                                // becomes 1.
                                if (AppUtils.isEmpty(sDatai_rate) && !"0".equalsIgnoreCase(sData)) {
                                    content.put("i_rate", 1);
                                }
                                else if ("0".equalsIgnoreCase(sData)) {
                                    content.remove("i_rate");
                                    content.remove("i_gps");
                                }
                            }
                        }

                        // Called only for rec_table rows and before the counter is increased, so
                        // the first row reports 0; with 250 rows, the 126th row reports 125 * 100
                        // / 250 = 50.
                        DialogUtilis.updateLoadingMessage(context, iLoopCount * 100 / totalRecord);
                        iLoopCount++;
                    }


                    Long insertId = db.insert(tableName, null, content);
                    // insert returns -1 on failure; throwing here skips setTransactionSuccessful,
                    // so the whole table is rolled back.
                    if (insertId < 0) {
                        throw new Exception("Could not insert row");
                    }

                } while (c.moveToNext());
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                // Only the message is kept in the rethrown Exception; the original exception type
                // and stack trace are not passed on.
                throw new Exception(ex.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        } finally {
            // Runs even when the transaction fails, so the cursor and the old helper are closed on
            // every path.
            c.close();
            oldDB.close();
        }
    }

}
