package valneria.helper;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.lib.valneria.R;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.einvoice.EInvoiceHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import com.lib.valneria.main;

/**
 * Records the e-invoice of a bill paid in the pay centre. The result page's URL carries the
 * invoice as invNum, invDate (yyyy/MM/dd), amount and sellerName; it becomes an expense of the
 * e-invoice category on the account bound for e-invoices (keyEinvAccount), as a synced invoice
 * does, and the account's balance goes down by the amount. An invoice already stored is skipped.
 */
public class EInvoiceImporter {

    public void importEInvoice(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        String invNum = uri.getQueryParameter("invNum");
        String amount = uri.getQueryParameter("amount");
        if (AppUtils.isEmpty(invNum) || AppUtils.isEmpty(amount)) return;
        ValneRiaDatabaseHelper dbHelper = new ValneRiaDatabaseHelper(activity);
        if (dbHelper.hasInvoiceNumber(invNum, null)) return;

        EInvoiceHelper einvoiceHelper = new EInvoiceHelper(activity);
        int kindId = einvoiceHelper.getOrCreateKindId(activity);
        int subKindId = einvoiceHelper.getOrCreateKindsId(activity, String.valueOf(kindId));

        String date = uri.getQueryParameter("invDate");
        int accountId = AppUtils.getIntPref(activity, "keyEinvAccount", 0);
        String seller = uri.getQueryParameter("sellerName");
        dbHelper.insertRecord(amount, AppUtils.isEmpty(date) ? DateUtils.formatToday(0) : date,
                String.valueOf(kindId), String.valueOf(subKindId), String.valueOf(accountId),
                seller == null ? "" : seller, "0", DateUtils.formatToday(1), "", invNum + ",", "0,0",
                "", "0", "1", "", "", "");

        Cursor account = dbHelper.openDatabase().rawQuery("SELECT accmoney FROM acc_table WHERE _id = ?", new String[]{String.valueOf(accountId)});
        if (account.moveToFirst()) {
            float balance = account.getFloat(0) - Float.parseFloat(amount);
            dbHelper.updateColumn("acc_table", accountId, "accmoney", Float.toString(balance));
        }
        account.close();
        main.showToast(activity, activity.getString(R.string.einv_imported));
    }
}
