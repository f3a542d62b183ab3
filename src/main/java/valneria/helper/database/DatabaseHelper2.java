/*
 * Keeps a SQLite schema of seven tables (a record table, four kind tables, an account table and an
 * item table) and moves rows between this database and the one reached through a
 * ValneRiaDatabaseHelper. The import methods read a whole table from the ValneRiaDatabaseHelper
 * and insert it here. The export and copy methods read this database through queryTable and insert
 * into the other one, copying columns by position up to the smaller column count. Each method
 * builds one ContentValues per row keyed by source column names, renames legacy columns, fills
 * defaults and inserts all rows of a table in a single transaction. Record dates are kept here as
 * epoch seconds, and the progress variants report a percentage through DialogUtilis while
 * rec_table rows are moved.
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

/**
 * Opens the app database and moves table rows between it and a ValneRiaDatabaseHelper, renaming legacy
 * columns and filling defaults along the way.
 */
public class DatabaseHelper2 extends SQLiteOpenHelper {
	/**
	 * Set by queryTable and openReadableDatabase to the handle they last opened. It stays null
	 * until one of them runs, and closeDatabase closes whatever it holds.
	 */
	private SQLiteDatabase db;
    /**
     * Static, so all instances share it: each constructor call overwrites it with its own name and
     * the last instance built wins. The literal applies only before any instance exists.
     */
    public static String databaseName="valneria_db";
	/**
	 * Name and version go straight to SQLiteOpenHelper with no cursor factory. The file is not
	 * opened here but on the first getReadableDatabase call.
	 */
	public DatabaseHelper2(Context context, String name, int version) {
		super(context, name, null, version);
		databaseName=name;
	}

	/**
	 * Called by SQLiteOpenHelper when the database has no schema yet; all tables are built in the
	 * handle it passes in.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        createTables(db);
	}

	/**
	 * A version increase changes no tables, so the schema stays as createTables built it.
	 */
	@Override public void onUpgrade(SQLiteDatabase db, int i, int i1)
	{
	 }
	
	/**
	 * Every row in all seven tables is lost, and the tables are rebuilt empty; IF EXISTS lets this
	 * run on a database where some of them are missing.
	 */
	public void dropAllTables(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS rec_table");
		db.execSQL("DROP TABLE IF EXISTS kind_table");
		db.execSQL("DROP TABLE IF EXISTS kinds_table");
		db.execSQL("DROP TABLE IF EXISTS acc_table");
		db.execSQL("DROP TABLE IF EXISTS item_table");
		db.execSQL("DROP TABLE IF EXISTS in_kind_table");
		db.execSQL("DROP TABLE IF EXISTS in_kinds_table");
		// Recreation has to follow the drops, since a CREATE TABLE on a table that still exists
		// fails inside createTables.
		onCreate(db);
	}

    //copy each record's account rate into its i_rate column
    public  void refreshRecordRates(ValneRiaDatabaseHelper dbsource){
        // The join and the updates run on the ValneRiaDatabaseHelper's database, not on this
        // helper's own.
        SQLiteDatabase destDB=dbsource.openDatabase();
        // Inner join, so a record whose i_account matches no acc_table _id is not returned and
        // keeps its current i_rate.
        String sql="SELECT A._id,B.accrate FROM rec_table A INNER JOIN acc_table B on A.i_account=B._id";

        // Each row read here becomes one UPDATE, run one at a time without a transaction, so a
        // failure midway leaves earlier records already changed.
        Cursor c1=destDB.rawQuery(sql,null);
        if(c1.moveToFirst()){
            do{
                String uprate=c1.getString(1);
                String id=c1.getString(0);
                String usql="UPDATE rec_table SET i_rate=? WHERE _id=?";
                // The rate and id are bound as arguments rather than pasted into the SQL, so rate
                // text containing quotes cannot break the statement.
                destDB.execSQL(usql,new Object[]{uprate,id});//update row
            }while(c1.moveToNext());
        }
        c1.close();

    }
	/**
	 * Creates all tables of the database
	 * @param database
	 */
	public void createTables(SQLiteDatabase database)
	{
		// All seven statements share one try block. If one fails, for example because its table
		// already exists, the tables after it are not created.
		try {
			// i_date and i_create are declared datetime, but the progress methods store positions
			// 2 and 8 of this table as epoch seconds; i_rate defaults to '1' and i_gps to ''.
			database.execSQL("CREATE TABLE rec_table (_id INTEGER primary key autoincrement, i_money text, i_date datetime, " +
					"i_kind Text, i_kinds Text, i_account Text, i_remark Text, " +
					" i_item Text, i_create datetime , i_type Text, i_photo Text," +
					" i_invoice Text, i_rev1 Text, i_gps Text DEFAULT '', i_rev2 Text  DEFAULT '', i_rev3 TEXT  DEFAULT '', i_rev4 TEXT  DEFAULT '', i_rev5 TEXT  DEFAULT '', i_rev6 TEXT  DEFAULT '', i_rate TEXT  DEFAULT '1')");
			
			// The four kind tables share the premoney, rate, pic and sort columns that the import
			// and copy methods fill per row; kinds_table and in_kinds_table add kindid.
			database.execSQL("CREATE TABLE kind_table (_id INTEGER primary key autoincrement,  kindtext text," +
                    "premoney Integer DEFAULT 0,rate text DEFAULT '1',pic text DEFAULT '', sort Integer DEFAULT 0,rev1 text DEFAULT '', " +
                    "rev2 text DEFAULT '', rev3 text DEFAULT '')");
			
			database.execSQL("CREATE TABLE kinds_table (_id INTEGER primary key autoincrement,  kindid INTEGER,kindstext TEXT," +
                    "premoney Integer DEFAULT 0,rate text DEFAULT '1',pic text DEFAULT '',sort Integer DEFAULT 0,rev1 text DEFAULT '', " +
                    "rev2 text DEFAULT '', rev3 text DEFAULT '')");

			database.execSQL("CREATE TABLE in_kind_table (_id INTEGER primary key autoincrement,  kindtext text," +
                    "premoney Integer DEFAULT 0,rate text  DEFAULT '1',pic text  DEFAULT '',sort Integer  DEFAULT 0," +
                    "rev1 text  DEFAULT '', rev2 text DEFAULT '', rev3 text DEFAULT '')");

			database.execSQL("CREATE TABLE in_kinds_table (_id INTEGER primary key autoincrement,  kindid INTEGER,kindstext TEXT," +
                    "premoney Integer DEFAULT 0,rate text DEFAULT '1',pic text DEFAULT '',sort Integer DEFAULT 0,rev1 text DEFAULT '', " +
                    "rev2 text DEFAULT '', rev3 text DEFAULT '')");

			// accpic and accsort are rewritten on every import, export and copy: accpic gets an
			// "m" prefix and accsort becomes an integer.
			database.execSQL("CREATE TABLE acc_table (_id INTEGER primary key autoincrement,  acctext text,accrate TEXT,accnote TEXT,accmoney TEXT," +
                    "accsort INTEGER DEFAULT 0,accpic TEXT,accinit TEXT DEFAULT '1',rev1 text DEFAULT '', " +
                    "rev2 text DEFAULT '', rev3 text DEFAULT '')");

			// rev1 receives the legacy itemsort value on import and copy.
			database.execSQL("CREATE TABLE item_table (_id INTEGER primary key autoincrement,  itemtext text, rev1 text DEFAULT '', " +
                    "rev2 text  DEFAULT '', rev3 text DEFAULT '')");
		}
		catch(Exception e)
		{
			// The error is printed and swallowed, so onCreate returns normally even when some
			// tables are missing.
			e.printStackTrace();	
		}
	}
    //import Table with content values from a cursor
    public void importLegacyTable( ValneRiaDatabaseHelper srcHelper,DatabaseHelper2 destHelper,String tableName){
        // Copies every row of tableName from srcHelper into destHelper with no progress report.
        // Unlike importTableWithProgress, rec_table rows pass through unchanged, dates included,
        // and insert results are not checked.
        Cursor cursor=srcHelper.getTableCursor(tableName);
        try {
        // Opening through openReadableDatabase also stores this handle in destHelper's db field.
        SQLiteDatabase db=destHelper.openReadableDatabase();
        // An empty source table skips the transaction entirely; the outer finally still closes the
        // cursor and srcHelper.
        if (cursor.moveToFirst()) {
            // One transaction covers the whole table, so its rows are committed together only if
            // the loop ends without throwing.
            db.beginTransaction();
            try {
            do {
                //Create a new content values object for each step.
                ContentValues values = new ContentValues();
                // Every value is read as a string and keyed by its source column name, so a source
                // column missing from the destination table makes that row's insert fail.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String v1 = cursor.getString(i);
                    values.put(cursor.getColumnName(i), v1);
                }
                if (tableName.equalsIgnoreCase("item_table")) {
                    // The legacy itemsort value moves into rev1, for example itemsort "3" becomes
                    // rev1 "3". Without it, rev1 takes the table default ''.
                    if (values.containsKey("itemsort")) {
                        String vv = values.getAsString("itemsort");
                        values.remove("itemsort");
                        values.put("rev1", vv);
                    }
                } else if (tableName.equalsIgnoreCase("acc_table")) {
                    // A picture with no "m" anywhere gets one prepended: "5" becomes "m5", while
                    // "m5", "am2" and null are kept. A missing column is set to "m1".
                    if (values.containsKey("accpic")) {
                        String vv = values.getAsString("accpic");
                        values.remove("accpic");
                        if (vv == null || vv.indexOf("m") >= 0) {
                            values.put("accpic", vv);
                        } else {
                            values.put("accpic", "m" + vv);
                        }
                    } else {
                        values.put("accpic", "m1");
                    }

                    // Empty accsort becomes 0 and "7" becomes 7. A non-numeric string makes
                    // Integer.valueOf throw, which rolls back the whole table and reaches the
                    // caller after the cursor and srcHelper are closed.
                    if (values.containsKey("accsort")) {
                        String vv = values.getAsString("accsort");
                        values.remove("accsort");
                        int sort_int = AppUtils.isEmpty(vv) ? 0 : Integer.valueOf(vv);
                        values.put("accsort", sort_int);
                    } else {
                        values.put("accsort", 0);
                    }
                } else if (tableName.equalsIgnoreCase("kind_table") || tableName.equalsIgnoreCase("kinds_table") || tableName.equalsIgnoreCase("in_kind_table") || tableName.equalsIgnoreCase("in_kinds_table")) {
                    // An empty or null premoney is stored as "0" and any other text is kept; a
                    // missing column gets 0.
                    if (values.containsKey("premoney")) {
                        String vv = values.getAsString("premoney");
                        values.remove("premoney");
                        vv = AppUtils.isEmpty(vv) ? "0" : vv;
                        values.put("premoney", vv);
                    } else {
                        values.put("premoney", 0);
                    }

                    // rate ends up "1" whether or not the source row had one, so source rates are
                    // not carried over.
                    if (values.containsKey("rate")) {
                        values.put("rate", "1");
                    } else {
                        values.put("rate", "1");
                    }
                    // Empty sort becomes 0; otherwise getAsInteger converts the stored text, for
                    // example "4" to 4.
                    if (values.containsKey("sort")) {
                        int sort_int = AppUtils.isEmpty(values.getAsString("sort")) ? 0 : values.getAsInteger("sort");
                        values.put("sort", sort_int);
                    } else {
                        values.put("sort", 0);
                    }

                    // kind_table rows with an empty or missing pic get "k99"; a non-empty pic is
                    // kept as is.
                    if (tableName.equalsIgnoreCase("kind_table")) {
                        if (values.containsKey("pic")) {
                            if (AppUtils.isEmpty(values.getAsString("pic"))) {
                                values.remove("pic");
                                values.put("pic", "k99");
                            }
                        } else {
                            values.put("pic", "k99");
                        }
                    }

                    // in_kind_table follows the same rule with "i99"; kinds_table and
                    // in_kinds_table keep whatever pic they carry.
                    if (tableName.equalsIgnoreCase("in_kind_table")) {
                        if (values.containsKey("pic")) {
                            if (AppUtils.isEmpty(values.getAsString("pic"))) {
                                values.remove("pic");
                                values.put("pic", "i99");
                            }
                        } else {
                            values.put("pic", "i99");
                        }
                    }
                }


                //Insert the values into the table
                db.insert(tableName, null, values);
            } while (cursor.moveToNext()); //Move to the next cursor position
            // Reached only after every row has been handled, so an exception thrown earlier makes
            // endTransaction roll back all rows of this table.
            db.setTransactionSuccessful();
            } finally {
            db.endTransaction();
            }
        }
        } finally {
        cursor.close();
        // srcHelper is closed here on both success and failure.
        srcHelper.close();
        }
    }

    //import Table with content values from a cursor
    public void importTableWithProgress(Context context,ValneRiaDatabaseHelper srcHelper,
                                        DatabaseHelper2 destHelper,String tableName) throws Exception{
        // Works like importLegacyTable, but for rec_table it also converts dates, renames legacy
        // rev columns, fills i_gps, i_rev2 and i_rate, and reports progress. Here any failed
        // insert aborts the whole table.
        Cursor cursor=srcHelper.getTableCursor(tableName);
        SQLiteDatabase db=destHelper.openReadableDatabase();
        // total is only used after moveToFirst has succeeded, so it is at least 1 and the
        // percentage never divides by zero.
        int total=cursor.getCount();
        int index=0;
        if (cursor.moveToFirst()) {
            db.beginTransaction();
            try{
                do {
                    //Create a new content values object for each step.
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String v1 = cursor.getString(i);
                        if (tableName.equalsIgnoreCase("rec_table")) {
                            //date columns are stored as seconds
                            if (i == 2 || i == 8) {
                                // Positions 2 and 8 are chosen by index, not by name, so they are
                                // i_date and i_create only when the source columns follow this
                                // schema's order.
                                try {
                                    if (!AppUtils.isEmpty(v1)) {
                                        // The string is parsed to milliseconds and divided by 1000
                                        // with truncation, so 90,500 ms is stored as "90". An
                                        // empty value stays as it is. A parse failure is printed
                                        // and the original string is kept.
                                        long val = AppUtils.parseDateToMillis(v1);
                                        String sdate = DateFormat.format("MM/dd/yyyy", new Date(val)).toString();
                                        v1 = Long.toString(val / 1000);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        values.put(cursor.getColumnName(i), v1);
                    }

                    // The rec_table adjustments run after the whole row is collected, because they
                    // read and rewrite several columns together.
                    if (tableName.equalsIgnoreCase("rec_table")) {
                        //gps
                        if (values.containsKey("i_gps")) {
                            String vv = values.getAsString("i_gps");
                            values.remove("i_gps");
                            // An empty or null location becomes "0,0", and a missing column is
                            // added with "0,0".
                            vv = AppUtils.isEmpty(vv) ? "0,0" : vv;
                            values.put("i_gps", vv);
                        } else {
                            values.put("i_gps", "0,0");
                        }

                        if (values.containsKey("i_rev2")) {
                            // A null or empty i_rev2 becomes "", so the column is never left null;
                            // a missing column is added as "".
                            String vv = AppUtils.isEmpty(values.getAsString("i_rev2")) ? "" : values.getAsString("i_rev2");
                            values.put("i_rev2", vv);
                        } else {
                            values.put("i_rev2", "");
                        }

                        // Legacy rev3 to rev6 move to i_rev3 to i_rev6. If a row carries both rev3
                        // and i_rev3, the rev3 value wins.
                        if (values.containsKey("rev3")) {
                            String vv = values.getAsString("rev3");
                            values.remove("rev3");
                            values.put("i_rev3", vv);
                        }
                        if (values.containsKey("rev4")) {
                            String vv = values.getAsString("rev4");
                            values.remove("rev4");
                            values.put("i_rev4", vv);
                        }

                        if (values.containsKey("rev5")) {
                            String vv = values.getAsString("rev5");
                            values.remove("rev5");
                            values.put("i_rev5", vv);
                        }
                        if (values.containsKey("rev6")) {
                            String vv = values.getAsString("rev6");
                            values.remove("rev6");
                            values.put("i_rev6", vv);
                        }
                        // rev7 is the preferred rate source; only when it is absent is an existing
                        // i_rate checked.
                        if (values.containsKey("rev7")) {
                            String vv = values.getAsString("rev7");
                            values.remove("rev7");
                            values.put("i_rate", vv);
                        }else if(values.containsKey("i_rate")){
                            String types=values.getAsString("i_kind");
                            // For i_kind "0", both i_rate and i_gps
                            // are removed, so the table defaults ('1' and '') apply. This also
                            // discards the "0,0" set above.
                            if (AppUtils.isEmpty(values.getAsString("i_rate")) && !"0".equalsIgnoreCase(types)) {
                                // An empty rate on a record whose i_kind is not "0" becomes 1, and
                                // a non-empty rate is kept unchanged.
                                values.put("i_rate",1);
                            }else if("0".equalsIgnoreCase(types)){
                                values.remove("i_rate");
                                values.remove("i_gps");
                            }
                        }

                        // Reports the share of rows done before this one: with 4 rows it shows 0,
                        // 25, 50 and 75, never 100. Only rec_table reports progress.
                        DialogUtilis.updateLoadingMessage(context, (index * 100) / total);
                        index += 1;
                    }


                    // A negative row id from insert aborts the import, and the transaction is
                    // rolled back in the finally block.
                    long row_id = db.insert(tableName, null, values);
                    if (row_id < 0)
                        throw new Exception("Could not insert row");

                } while (cursor.moveToNext()); //Move to the next cursor position
                db.setTransactionSuccessful();
            }catch(Exception e){
                // The cursor and srcHelper are closed before rethrowing, because the closing lines
                // after this block are skipped on failure. The new Exception carries only the
                // message.
                cursor.close();
                srcHelper.close();
                throw new Exception(e.getMessage());
            }finally {
                db.endTransaction();
            }

        }
        // Reached after a successful import and after an empty source; no transaction was opened
        // in the empty case.
        cursor.close();
        srcHelper.close();
    }

    //export table to old version
    public void exportTableWithProgress(Context context,DatabaseHelper2  srcHelper,ValneRiaDatabaseHelper destHelper,String tableName) throws Exception{
        // Reads every column of tableName from this database, in the table's own column order, and
        // inserts into destHelper's database.
        Cursor cursor=srcHelper.queryTable(tableName);
        SQLiteDatabase destDB=destHelper.openDatabase();

        // Only this cursor's column count is used. Columns are copied by position up to the
        // smaller count: with 20 source and 14 destination columns, the first 14 source columns go
        // over, keyed by their source names.
        Cursor cursor1=destHelper.getTableCursor(tableName);
        int destColumnCount=cursor.getColumnCount();
        if(cursor1.getColumnCount()<cursor.getColumnCount())
            destColumnCount=cursor1.getColumnCount();
        cursor1.close();
        // total is only used after moveToFirst has succeeded, so it is at least 1.
        int total=cursor.getCount();
        int index=0;
        if (cursor.moveToFirst()) {
            destDB.beginTransaction();
            try{
                do {
                    //Create a new content values object for each step.
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < destColumnCount; i++) {
                        String buffer=cursor.getString(i);

                        if(tableName.equalsIgnoreCase("rec_table")){
                            // Here the source follows this schema, so positions 2 and 8 are i_date
                            // and i_create. Seconds times 1000 give milliseconds (90 becomes
                            // 90,000), formatted as yyyy/MM/dd in the default time zone. Null
                            // dates go over as null.
                            if((i==2 || i==8) && !cursor.isNull(i)){//date
                                long temp=cursor.getLong(i)*1000;
                                String sdate=DateFormat.format("yyyy/MM/dd",new Date(temp)).toString();
                                buffer=sdate;
                            }

                        }
                        values.put(cursor.getColumnName(i), buffer);
                    }

                    if(tableName.equalsIgnoreCase("rec_table")) {
                        // Same progress rule as on import: 0, 25, 50, 75 for four rows.
                        DialogUtilis.updateLoadingMessage(context, (index * 100) / total);
                        index+=1;

                    }else if(tableName.equalsIgnoreCase("acc_table")){
                        // Same accpic rule as on import: "5" becomes "m5", a value containing "m"
                        // or null is kept, and a missing column gets "m1".
                        if (values.containsKey("accpic")) {
                            String vv = values.getAsString("accpic");
                            values.remove("accpic");
                            if(vv == null || vv.indexOf("m")>=0){
                                values.put("accpic", vv);
                            }else{
                                values.put("accpic", "m"+vv);
                            }
                        } else {
                            values.put("accpic", "m1");
                        }

                        // Empty accsort becomes 0. Non-numeric text throws and aborts the export
                        // of the whole table.
                        if (values.containsKey("accsort")) {
                            String vv = values.getAsString("accsort");
                            values.remove("accsort");
                            int sort_int= AppUtils.isEmpty(vv)?0:Integer.valueOf(vv);
                            values.put("accsort", sort_int);
                        } else {
                            values.put("accsort", 0);
                        }

                    }

                    //Insert the values into the table
                    long row_id=destDB.insert(tableName, null, values);
                    // A failed insert throws, so no row of this table is committed.
                    if(row_id<0)
                        throw new Exception(String.format("Could not insert %s row",tableName));

                } while (cursor.moveToNext()); //Move to the next cursor position
                destDB.setTransactionSuccessful();

            }catch(Exception e){
                // Only the message survives the rethrow. The finally block ends the transaction
                // and closes the cursor and destHelper whatever the outcome.
                throw new Exception(e.getMessage());
            }finally{
                destDB.endTransaction();
                cursor.close();
                destHelper.close();
            }

        }else{
            // With no rows nothing is written, but the cursor and destHelper are still closed.
            cursor.close();
            destHelper.close();
        }

    }

    //copy from old version to new
    public  void copyTableWithProgress(Context context,DatabaseHelper2  srcHelper,ValneRiaDatabaseHelper destHelper,String tableName) throws Exception{
        // Moves rows the same way as exportTableWithProgress, from this database to destHelper's,
        // but leaves dates as stored and applies the same legacy renames and defaults as the
        // import methods.
        Cursor cursor=srcHelper.queryTable(tableName);
        SQLiteDatabase destDB=destHelper.openDatabase();

        // The column count is the smaller of the two tables' counts, so extra trailing source
        // columns are dropped by position.
        Cursor cursor1=destHelper.getTableCursor(tableName);
        int destColumnCount=cursor.getColumnCount();
        if(cursor1.getColumnCount()<cursor.getColumnCount())
            destColumnCount=cursor1.getColumnCount();
        cursor1.close();
        int total=cursor.getCount();
        int index=0;
        if (cursor.moveToFirst()) {
            destDB.beginTransaction();
            try{
                do {
                    //Create a new content values object for each step.
                    ContentValues values = new ContentValues();
                    // No date conversion: i_date and i_create go over as their stored text.
                    for (int i = 0; i < destColumnCount; i++) {
                        String buffer=cursor.getString(i);

                        values.put(cursor.getColumnName(i), buffer);
                    }

                    if(tableName.equalsIgnoreCase("rec_table")) {
                        //gps
                        if (values.containsKey("i_gps")) {
                            String vv = values.getAsString("i_gps");
                            values.remove("i_gps");
                            // An empty or null location becomes "0,0".
                            vv = AppUtils.isEmpty(vv) ? "0,0" : vv;
                            values.put("i_gps", vv);
                        } else {
                            values.put("i_gps", "0,0");
                        }

                        if (values.containsKey("i_rev2")) {
                            String vv = AppUtils.isEmpty(values.getAsString("i_rev2")) ? "" : values.getAsString("i_rev2");
                            values.put("i_rev2", vv);
                        } else {
                            values.put("i_rev2", "");
                        }
                        // rev3 to rev6 are renamed here just as on import.
                        if (values.containsKey("rev3")) {
                            String vv = values.getAsString("rev3");
                            values.remove("rev3");
                            values.put("i_rev3", vv);
                        }

                        if (values.containsKey("rev4")) {
                            String vv = values.getAsString("rev4");
                            values.remove("rev4");
                            values.put("i_rev4", vv);
                        }

                        if (values.containsKey("rev5")) {
                            String vv = values.getAsString("rev5");
                            values.remove("rev5");
                            values.put("i_rev5", vv);
                        }
                        if (values.containsKey("rev6")) {
                            String vv = values.getAsString("rev6");
                            values.remove("rev6");
                            values.put("i_rev6", vv);
                        }
                        // Without rev7, i_rate is always set to "1", so any i_rate already in the
                        // row is replaced, unlike in importTableWithProgress.
                        if (values.containsKey("rev7")) {
                            String vv = values.getAsString("rev7");
                            values.remove("rev7");
                            values.put("i_rate", vv);
                        } else {
                            values.put("i_rate", "1");
                        }

                        // Progress counts rows before the current one, so it stays below 100.
                        DialogUtilis.updateLoadingMessage(context, (index * 100) / total);
                        index += 1;
                    }else if(tableName.equalsIgnoreCase("item_table")){
                        // itemsort moves into rev1 as on import.
                        if (values.containsKey("itemsort")) {
                            String vv = values.getAsString("itemsort");
                            values.remove("itemsort");
                            values.put("rev1", vv);
                        }
                    } else if (tableName.equalsIgnoreCase("acc_table")) {
                        // Same accpic prefix rule as on import and export.
                        if (values.containsKey("accpic")) {
                            String vv = values.getAsString("accpic");
                            values.remove("accpic");
                            if (vv == null || vv.indexOf("m") >= 0) {
                                values.put("accpic", vv);
                            } else {
                                values.put("accpic", "m" + vv);
                            }
                        } else {
                            values.put("accpic", "m1");
                        }

                        // Same accsort conversion; non-numeric text aborts the whole table.
                        if (values.containsKey("accsort")) {
                            String vv = values.getAsString("accsort");
                            values.remove("accsort");
                            int sort_int = AppUtils.isEmpty(vv) ? 0 : Integer.valueOf(vv);
                            values.put("accsort", sort_int);
                        } else {
                            values.put("accsort", 0);
                        }
                    } else if (tableName.equalsIgnoreCase("kind_table") || tableName.equalsIgnoreCase("kinds_table") || tableName.equalsIgnoreCase("in_kind_table") || tableName.equalsIgnoreCase("in_kinds_table")) {
                        // Kind tables get the same premoney, rate and sort defaults as on import.
                        if (values.containsKey("premoney")) {
                            String vv = values.getAsString("premoney");
                            values.remove("premoney");
                            vv = AppUtils.isEmpty(vv) ? "0" : vv;
                            values.put("premoney", vv);
                        } else {
                            values.put("premoney", 0);
                        }

                        // rate is always "1" in the copied row.
                        if (values.containsKey("rate")) {
                            values.put("rate", "1");
                        } else {
                            values.put("rate", "1");
                        }
                        if (values.containsKey("sort")) {
                            int sort_int = AppUtils.isEmpty(values.getAsString("sort")) ? 0 : values.getAsInteger("sort");
                            values.put("sort", sort_int);
                        } else {
                            values.put("sort", 0);
                        }

                        // Empty or missing pic becomes "k99" for kind_table and "i99" for
                        // in_kind_table below.
                        if (tableName.equalsIgnoreCase("kind_table")) {
                            if (values.containsKey("pic")) {
                                if (AppUtils.isEmpty(values.getAsString("pic"))) {
                                    values.remove("pic");
                                    values.put("pic", "k99");
                                }
                            } else {
                                values.put("pic", "k99");
                            }
                        }

                        if (tableName.equalsIgnoreCase("in_kind_table")) {
                            if (values.containsKey("pic")) {
                                if (AppUtils.isEmpty(values.getAsString("pic"))) {
                                    values.remove("pic");
                                    values.put("pic", "i99");
                                }
                            } else {
                                values.put("pic", "i99");
                            }
                        }
                    }



                    //Insert the values into the table
                    long row_id=destDB.insert(tableName, null, values);
                    // A negative row id aborts the copy; the transaction is rolled back.
                    if(row_id<0)
                        throw new Exception(String.format("Can't insert %s row",tableName));

                } while (cursor.moveToNext()); //Move to the next cursor position
                destDB.setTransactionSuccessful();

            }catch(Exception e){
                // Only the message is kept; the finally block ends the transaction and closes the
                // cursor and destHelper.
                throw new Exception(e.getMessage());
            }finally{
                destDB.endTransaction();
                cursor.close();
                destHelper.close();
            }

        }else{
            // An empty source still closes the cursor and destHelper.
            cursor.close();
            destHelper.close();
        }
    }





	/**
	 * Returns all rows and all columns in the table's own column order, which the export and copy
	 * methods rely on for positional copying. The handle is stored in db, and the caller closes
	 * the cursor.
	 */
	public Cursor queryTable(String tableName){
        db=this.getReadableDatabase();
		Cursor query = db.query(tableName, null, null, null, null, null, null);
		return query;
	}
	
	/**
	 * Returns the same handle it stores in db, so a later closeDatabase call closes it.
	 */
	public SQLiteDatabase openReadableDatabase(){
        db=this.getReadableDatabase();
        return db;
    }
    /**
     * Does nothing until queryTable or openReadableDatabase has stored a handle.
     */
    public void closeDatabase(){
        if(db!=null)
            db.close();
    }

}
