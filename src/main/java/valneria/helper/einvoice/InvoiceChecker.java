/*
 * Answers whether a stored expense record already carries a given invoice number.
 */
package valneria.helper.einvoice;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.AppUtils;

public class InvoiceChecker {

    /**
     * Returns true when any rec_table row's i_invoice starts with invoice. Empty input returns
     * false without opening the database.
     */
    public static boolean hasRecord(Context context, String invoice){
        boolean result=false;
        if(AppUtils.isEmpty(invoice)){
            return false;
        }
        ValneRiaDatabaseHelper helper = new ValneRiaDatabaseHelper(context);
        SQLiteDatabase db = helper.openDatabase();
        String sql2="select * from rec_table WHERE i_invoice like ? ";
        Cursor cs = db.rawQuery(sql2, new String[]{invoice + "%"});

        if(cs.moveToNext()){
            result=true;
        }
        cs.close();
        db.close();
        return result;
    }
}
