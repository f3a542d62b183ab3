/*
 * Every query runs on the single ValneRiaDatabaseHelper in dbHelper, which is created on first use
 * from whichever Context is passed. Read methods turn each cursor row into one of the screens'
 * item models and close the cursor before returning. Backups and exports work on files in the
 * external valneria/backup folder. Restores first use isBackup to check that a file holds all
 * seven TABLES. They then either copy the file over the live database or empty each live table and
 * refill it through DatabaseHelper2.
 */
package valneria.helper.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.model.ExtendedItem;
import valneria.model.MoneyItem;
import valneria.model.RateItem;
import valneria.model.SimpleItem;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the accounts, categories, subcategories and projects as the screens list them, counts the
 * records that hang on them, keeps account balances, and restores a database from other forms.
 * Lists come in the order the screens sort them in: by their sort column, highest first, then by
 * id, so a new row comes last.
 */
public class DBMethod {

    /**
     * Chooses the expense tables (kind_table, kinds_table) or the income ones (in_kind_table,
     * in_kinds_table) for the queries below.
     */
    public enum EKindMode {
        expense, income
    }

    /**
     * Serves as the restore order, the list of tables that checkDatabase migrates, and the seven
     * bind arguments of isBackup's query, so its length must stay equal to that query's
     * placeholders.
     */
    private static final String[] TABLES = {"kind_table", "kinds_table", "in_kind_table", "in_kinds_table", "acc_table", "item_table", "rec_table"};

    private ValneRiaDatabaseHelper dbHelper;

    public DBMethod() {
    }

    public DBMethod(ValneRiaDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * A DBMethod made with the no-argument constructor gets its helper here and keeps it for all
     * later calls.
     */
    private ValneRiaDatabaseHelper helper(Context context) {
        if (dbHelper == null) dbHelper = new ValneRiaDatabaseHelper(context);
        return dbHelper;
    }

    /**
     * key is the spinner label: the title, the rate when rates are shown, and the balance unless
     * it is hidden. rev1 holds the card number followed by its tag ("[EasyCard]" ...), rev2 the
     * card's verify code.
     */
    public List<ExtendedItem> loadAccounts(Context context) {
        List<ExtendedItem> list = new ArrayList<ExtendedItem>();
        Cursor c = helper(context).openDatabase().rawQuery(
                "SELECT _id, acctext, accrate, accnote, accmoney, accsort, accpic, accinit, rev1, rev2 FROM acc_table ORDER BY accsort DESC, _id", null);
        while (c.moveToNext()) {
            ExtendedItem item = new ExtendedItem();
            item.recordId = c.getInt(0);
            item.title = c.getString(1);
            item.version = c.getString(2);
            item.summary = c.getString(3);
            // A null balance is shown as "0" rather than null.
            item.total = c.getString(4) == null ? "0" : c.getString(4);
            item.level = c.getInt(5);
            item.icon = c.getString(6);
            // rate holds the initial amount accinit, not accrate; updateAccountMoney adds the
            // account's record flow to it.
            item.rate = main.parseFloatSafe(c.getString(7));
            String cardNo = c.getString(8) == null ? "" : c.getString(8);
            // The card number ends where the tag begins: "1234[EasyCard]" gives extra "1234" and
            // label "[EasyCard]", while a value with no '[' is all card number with an empty
            // label.
            int tag = cardNo.indexOf('[');
            item.extra = tag >= 0 ? cardNo.substring(0, tag) : cardNo;
            item.label = tag >= 0 ? cardNo.substring(tag) : "";
            item.note = c.getString(9) == null ? "" : c.getString(9);
            // The label is the title, then "(rate:1)," when rates are shown, then two spaces,
            // signName and the formatted balance read from accmoney.
            item.key = item.title + (main.showRate ? "(" + item.version + ":1)," : "")
                    + (main.hideBalance ? "" : "  " + main.signName + main.formatNumber("", c.getFloat(4)));
            list.add(item);
        }
        c.close();
        return list;
    }

    /**
     * amount is the category budget (premoney) and kind its sort value.
     */
    public List<MoneyItem> loadKinds(Context context, EKindMode mode) {
        List<MoneyItem> list = new ArrayList<MoneyItem>();
        // The table name is chosen by mode alone; the sort column decides the order and _id breaks
        // ties.
        Cursor c = helper(context).openDatabase().rawQuery("SELECT _id, kindtext, premoney, pic, sort FROM "
                + (mode == EKindMode.expense ? "kind_table" : "in_kind_table") + " ORDER BY sort DESC, _id", null);
        while (c.moveToNext()) {
            MoneyItem item = new MoneyItem();
            item.recordId = c.getInt(0);
            item.title = c.getString(1);
            item.amount = c.getFloat(2);
            item.icon = c.getString(3);
            item.kind = c.getInt(4);
            list.add(item);
        }
        c.close();
        return list;
    }

    public List<RateItem> loadSubKinds(Context context, EKindMode mode, MoneyItem kind) {
        // Only the subcategories whose kindid is the parent's recordId are returned.
        return querySubKinds(context, mode, " WHERE kindid = ?", new String[]{String.valueOf(kind.recordId)});
    }

    public List<RateItem> loadAllSubKinds(Context context, EKindMode mode) {
        // An empty where clause with null args lists every subcategory of the mode's table.
        return querySubKinds(context, mode, "", null);
    }

    /**
     * count is the parent category id.
     */
    private List<RateItem> querySubKinds(Context context, EKindMode mode, String where, String[] args) {
        List<RateItem> list = new ArrayList<RateItem>();
        // where must start with a space and carry exactly as many placeholders as args has.
        Cursor c = helper(context).openDatabase().rawQuery("SELECT _id, kindstext, pic, kindid FROM "
                + (mode == EKindMode.expense ? "kinds_table" : "in_kinds_table") + where + " ORDER BY sort DESC, _id", args);
        while (c.moveToNext()) {
            RateItem item = new RateItem();
            item.recordId = c.getInt(0);
            item.title = c.getString(1);
            // A null icon becomes an empty string.
            item.icon = c.getString(2) == null ? "" : c.getString(2);
            item.count = c.getInt(3);
            list.add(item);
        }
        c.close();
        return list;
    }

    public List<SimpleItem> loadItems(Context context) {
        List<SimpleItem> list = new ArrayList<SimpleItem>();
        Cursor c = helper(context).openDatabase().rawQuery("SELECT _id, itemtext, rev1 FROM item_table ORDER BY rev1 DESC, _id", null);
        while (c.moveToNext()) {
            SimpleItem item = new SimpleItem();
            item.recordId = c.getInt(0);
            item.title = c.getString(1);
            // rev1 is stored as text; it is parsed as a float and cut to an int.
            item.sortOrder = (int) main.parseFloatSafe(c.getString(2));
            list.add(item);
        }
        c.close();
        return list;
    }

    /**
     * One rec_table row; recordId stays 0 when there is no such row.
     */
    public TransactionRecord loadRecord(Context context, int id) {
        TransactionRecord record = new TransactionRecord();
        Cursor c = helper(context).openDatabase().rawQuery("SELECT _id, i_money, i_date, i_kind, i_kinds, i_account, i_remark, i_item, i_create, "
                + "i_type, i_photo, i_invoice, i_gps, i_rev3, i_rev4, i_rev5, i_rev6, i_rate FROM rec_table WHERE _id = ?", new String[]{String.valueOf(id)});
        // _id is the key, so at most one row can match.
        if (c.moveToFirst()) {
            record.recordId = c.getInt(0);
            record.money = c.getString(1);
            record.date = c.getString(2);
            record.kindId = c.getInt(3);
            record.subKindId = c.getInt(4);
            record.accountId = c.getInt(5);
            record.remark = c.getString(6);
            record.itemId = c.getInt(7);
            record.createDate = c.getString(8);
            record.type = c.getInt(9);
            record.photoPath = c.getString(10);
            record.invoice = c.getString(11);
            record.latLng = c.getString(12);
            record.address = c.getString(13);
            record.invoiceJson = c.getString(14);
            record.reserved5 = c.getString(15);
            record.reserved6 = c.getString(16);
            record.rate = c.getString(17);
        }
        c.close();
        return record;
    }

    public int countByKindsAndType(Context context, int subKindId, int type) {
        // A record is counted only when both its subcategory and its type match.
        return count(context, "SELECT count(*) FROM rec_table WHERE i_kinds = ? AND i_type = ?", String.valueOf(subKindId), String.valueOf(type));
    }

    public int countByKindAndType(Context context, int kindId, int type) {
        // Same as the subcategory count, but on the top-level category column i_kind.
        return count(context, "SELECT count(*) FROM rec_table WHERE i_kind = ? AND i_type = ?", String.valueOf(kindId), String.valueOf(type));
    }

    public int countByItem(Context context, int itemId) {
        return count(context, "SELECT count(*) FROM rec_table WHERE i_item = ?", String.valueOf(itemId));
    }

    private int count(Context context, String sql, String... args) {
        Cursor c = helper(context).openDatabase().rawQuery(sql, args);
        // When there is no result row, the count is 0.
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    /**
     * The balance is the initial amount (item.rate) plus the account's income less its expenses;
     * it is stored in accmoney and in item.total.
     */
    public void updateAccountMoney(Context context, ExtendedItem item) {
        SQLiteDatabase db = helper(context).openDatabase();
        // Records of type '2' add their amount and every other type subtracts it. total() yields
        // 0.0 when the account has no records, where sum() would give NULL.
        Cursor c = db.rawQuery("SELECT total(CASE WHEN i_type = '2' THEN i_money ELSE -i_money END) FROM rec_table WHERE i_account = ?",
                new String[]{String.valueOf(item.recordId)});
        double flow = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        // For example, an initial amount of 100 with 50 of income and 30 of expense gives a flow
        // of 20 and a balance of 120.
        item.total = main.formatNumber("", (float) (item.rate + flow));
        helper(context).updateColumn("acc_table", item.recordId, "accmoney", item.total);
    }

    /**
     * After an upgrade, adds to the live tables each column of the current schema that an older
     * database lacks, with its default.
     */
    public void checkDatabase(Context context) {
        SQLiteDatabase db = helper(context).openDatabase();
        // This in-memory database receives the current schema from createTables, giving a model to
        // compare the live tables against.
        SQLiteDatabase model = SQLiteDatabase.create(null);
        helper(context).createTables(model);
        for (String table : TABLES) {
            List<String> existing = new ArrayList<String>();
            // In table_info rows, column 1 is the column name, column 2 its declared type and
            // column 4 its default value. Names are compared in lower case because SQLite treats
            // them without regard to case.
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) existing.add(c.getString(1).toLowerCase());
            c.close();
            c = model.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                if (!existing.contains(c.getString(1).toLowerCase())) {
                    // Only the column's type and default carry over, since ALTER TABLE ADD COLUMN
                    // takes no primary key.
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + c.getString(1) + " " + c.getString(2)
                            + (c.isNull(4) ? "" : " DEFAULT " + c.getString(4)));
                }
            }
            c.close();
        }
        model.close();
    }

    private static File backupFolder() {
        // mkdirs runs on every call, so the folder exists before each read or write; its result is
        // not checked.
        File folder = new File(Environment.getExternalStorageDirectory(), "valneria/backup");
        folder.mkdirs();
        return folder;
    }

    /**
     * Whether path is a database holding every table of TABLES. It is opened read-only with an
     * error handler that leaves a file which is no database in place.
     */
    private static boolean isBackup(String path) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, new DatabaseErrorHandler() {
                public void onCorruption(SQLiteDatabase dbObj) {
                }
            });
            // Each name in TABLES fills one of the seven placeholders.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN (?, ?, ?, ?, ?, ?, ?)", TABLES);
            try {
                // The file counts as a backup only when all seven tables are present.
                return c.moveToFirst() && c.getInt(0) == TABLES.length;
            } finally {
                c.close();
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null) db.close();
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            // The file is copied in 8 KB chunks until read returns -1 at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    /**
     * Copies the live database file to the backup folder under fileName.
     */
    public void exportBackupFile(Context context, String fileName) {
        try {
            copy(context.getDatabasePath(ValneRiaDatabaseHelper.databaseName), new File(backupFolder(), fileName));
            main.showToast(context, context.getString(R.string.main_backup_ok) + fileName);
        } catch (IOException e) {
            main.showToast(context, context.getString(R.string.main_backup_fail) + e.getMessage());
        }
    }

    /**
     * Copies every database file of the app to the backup folder.
     */
    public void backupAllDatabases(Context context) {
        for (String name : context.databaseList()) {
            File file = context.getDatabasePath(name);
            // Directories and SQLite -journal side files are skipped. A database named "a.db" is
            // saved as "a.db_", then today's date in format 2, then ".iDB".
            if (file.isFile() && !name.endsWith("-journal")) {
                String fileName = name + "_" + DateUtils.formatToday(2) + ".iDB";
                try {
                    copy(file, new File(backupFolder(), fileName));
                    main.showToast(context, context.getString(R.string.main_backup_ok) + fileName);
                } catch (IOException e) {
                    main.showToast(context, context.getString(R.string.main_backup_fail) + e.getMessage());
                }
            }
        }
    }

    /**
     * Restores the backup folder's fileName: a ".iDB" file replaces the live database, the tables
     * of an older ".sdb" database are copied in with their columns renamed. A file that is no
     * backup fails with main_restore_fail and leaves the live data as it was.
     */
    public void restoreBackupFile(Context context, String fileName) {
        File backup = new File(backupFolder(), fileName);
        try {
            // The exception's message is the file name, so the failure toast names the file that
            // was refused.
            if (!isBackup(backup.getPath())) throw new IOException(fileName);
            // Any extension other than .sdb is handled as a whole-file copy.
            if (AppUtils.getFileExtension(fileName).equalsIgnoreCase(".sdb")) {
                DatabaseHelper2 source = new DatabaseHelper2(context, backup.getAbsolutePath(), 1);
                try {
                    for (String table : TABLES) {
                        // Each live table is emptied right before its rows are copied in, so old
                        // and restored rows never mix.
                        helper(context).openDatabase().delete(table, null, null);
                        source.copyTableWithProgress(context, source, helper(context), table);
                    }
                } finally {
                    // The source database is closed whether or not the copy succeeds.
                    source.close();
                }
            } else {
                // The helper is closed first, so the live file is not held open while the backup
                // is copied over it.
                helper(context).close();
                copy(backup, context.getDatabasePath(ValneRiaDatabaseHelper.databaseName));
            }
            main.showToast(context, context.getString(R.string.main_restore_ok));
        } catch (Exception e) {
            main.showToast(context, context.getString(R.string.main_restore_fail) + e.getMessage());
        }
    }

    public void showXmlExportDialog(Activity activity, String fileName, String startDate, String endDate) {
        showExportDialog(activity, fileName, startDate, endDate, true);
    }

    public void showCsvExportDialog(Activity activity, String fileName, String startDate, String endDate) {
        showExportDialog(activity, fileName, startDate, endDate, false);
    }

    /**
     * Asks before writing the records (between the dates when they are given) to fileName in the
     * backup folder, as an Excel XML sheet or as CSV.
     */
    private void showExportDialog(final Activity activity, final String fileName, final String startDate, final String endDate, final boolean xml) {
        // The dialog shows the full target path before anything is written.
        final File file = new File(backupFolder(), fileName);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.main_export_title)
                .setMessage(file.getPath())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            exportRecords(activity, file, startDate, endDate, xml);
                            main.showToast(activity, activity.getString(R.string.main_export_ok) + file.getPath());
                        } catch (IOException e) {
                            main.showToast(activity, activity.getString(R.string.main_export_fail) + e.getMessage());
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void exportRecords(Context context, File file, String startDate, String endDate, boolean xml) throws IOException {
        // A null start becomes "", which every date is at or after, and a null end becomes
        // "9999/12/31". Dates are compared as text, so this relies on the yyyy/MM/dd form.
        Cursor c = helper(context).openDatabase().rawQuery("SELECT r.i_date, r.i_type,"
                + " CASE WHEN r.i_type = '2' THEN ik.kindtext ELSE k.kindtext END, CASE WHEN r.i_type = '2' THEN iks.kindstext ELSE ks.kindstext END,"
                + " a.acctext, i.itemtext, r.i_money, r.i_remark, r.i_invoice FROM rec_table r"
                + " LEFT JOIN acc_table a ON a._id = r.i_account LEFT JOIN item_table i ON i._id = r.i_item"
                + " LEFT JOIN kind_table k ON k._id = r.i_kind LEFT JOIN in_kind_table ik ON ik._id = r.i_kind"
                + " LEFT JOIN kinds_table ks ON ks._id = r.i_kinds LEFT JOIN in_kinds_table iks ON iks._id = r.i_kinds"
                + " WHERE r.i_date >= ? AND r.i_date <= ? ORDER BY r.i_date",
                new String[]{startDate == null ? "" : startDate, endDate == null ? "9999/12/31" : endDate});
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            // The XML form is a spreadsheet workbook with a single sheet named Records.
            if (xml) out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                    + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n<Worksheet ss:Name=\"Records\"><Table>\n");
            // The header row comes from the export_columns string array.
            writeRow(out, context.getResources().getStringArray(R.array.export_columns), xml);
            String[] row = new String[c.getColumnCount()];
            while (c.moveToNext()) {
                // A NULL column is written as an empty cell.
                for (int i = 0; i < row.length; i++) row[i] = c.isNull(i) ? "" : c.getString(i);
                // The raw type becomes a label: "2" gives export_income and any other value gives
                // export_expense.
                row[1] = context.getString("2".equals(row[1]) ? R.string.export_income : R.string.export_expense);
                writeRow(out, row, xml);
            }
            if (xml) out.write("</Table></Worksheet>\n</Workbook>\n");
        } finally {
            c.close();
        }
    }

    private static void writeRow(Writer out, String[] cells, boolean xml) throws IOException {
        StringBuilder line = new StringBuilder(xml ? "<Row>" : "");
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i];
            if (xml) {
                // htmlEncode escapes characters such as <, > and &, so a remark containing them
                // cannot break the XML.
                line.append("<Cell><Data ss:Type=\"String\">").append(TextUtils.htmlEncode(cell)).append("</Data></Cell>");
            } else {
                // Every CSV cell is quoted and inner quotes are doubled, so a cell holding 5"
                // becomes "5""".
                line.append(i > 0 ? "," : "").append('"').append(cell.replace("\"", "\"\"")).append('"');
            }
        }
        out.write(line.append(xml ? "</Row>\n" : "\n").toString());
    }

    /**
     * Replaces the live tables with those of a database file in the iOS form, whose dates are in
     * epoch seconds, then gives each record its account's rate. A file that is no backup returns
     * false and leaves them as they were.
     */
    public boolean restoreFromPath(Context context, String path) {
        // A file that is not a backup is refused before any live table is touched.
        if (!isBackup(path)) return false;
        DatabaseHelper2 source = new DatabaseHelper2(context, new File(path).getAbsolutePath(), 1);
        try {
            for (String table : TABLES) {
                helper(context).openDatabase().delete(table, null, null);
                source.exportTableWithProgress(context, source, helper(context), table);
            }
            // Rates are set only after every table is in, so each record can find its account.
            source.refreshRecordRates(helper(context));
            return true;
        } catch (Exception e) {
            // The failure is logged and reported through the false return; no toast is shown here.
            Logger.logError("restoreFromPath: " + e.getMessage());
            return false;
        } finally {
            source.close();
        }
    }
}
