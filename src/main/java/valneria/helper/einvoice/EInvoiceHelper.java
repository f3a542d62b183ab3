/*
 * Pulls a carrier's invoices from the e-invoice InvServ API and stores each new one as an expense
 * record in the local database. A sync entry point fills a parameter map with card number,
 * verification code and card type. startSync adds the category ids, and requestInvoiceList fetches
 * invoice headers for a date range. Headers not yet stored become InvoiceRequest objects; for
 * each, downloadDetails fetches the items, saveInvoice inserts the record and deducts the amount
 * from the linked account, and MoneyApi uploads it. The counters, progress dialog, silent flag and
 * callback are instance fields that a sync run uses until its last detail response.
 */
package valneria.helper.einvoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.HttpHelper;
import valneria.helper.MoneyApi;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.model.einvoice.InvoiceRequest;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.Logger;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class EInvoiceHelper {
    /**
     * Chooses the date window in requestInvoiceList and, in startSync, which flow runs. The two
     * verify values always query from one day back; the other two follow EInvoiceDateRangeMode.
     */
    protected enum EInvoiceDataMode {
        EInvoiceVerifyBarcode, EInvoiceBarcode, EInvoiceVerifyEasycard, EInvoiceEasycard
    }
    /**
     * How far back a sync query reaches: Normal is seven days, and the others subtract one, three
     * or six calendar months from today.
     */
    public enum EInvoiceDateRangeMode {
        Normal, OneMonth, ThreeMonth, SixMonth
    }

    /**
     * message carries the raw JSON response on most paths and is null after HTTP errors or
     * exceptions.
     */
    public interface ResultCallback {
        public void onResult(boolean success, String message);
    }

    /**
     * Used for toasts, analytics and resources inside callbacks. getOrCreateKindsId reads its
     * resources from this field rather than from its own context parameter.
     */
    private Context context;
    /**
     * Holds a single dialog reference; each showProgress replaces it, so dismissProgress closes
     * the most recently shown dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in startSync; parseInvoiceList and saveInvoice read it, so they rely on startSync
     * having run first.
     */
    private ValneRiaDatabaseHelper dbHelper;
    /**
     * Number of outstanding detail requests. It is set to the list size before any request is
     * sent, and every detail response, success or error, decrements it; the summary runs when it
     * reaches zero.
     */
    private int pendingCount = 0;
    /**
     * Incremented for each detail saved. Like failCount, it only ever increases in this code, so
     * both counters accumulate across runs on the same instance.
     */
    private int successCount = 0;
    private int failCount = 0;
    /**
     * Set by the sync entry points and called once all details of a run are handled;
     * verifyEasycard passes its callback directly instead.
     */
    private ResultCallback callback;
    /**
     * When true, progress dialogs and the failure and up-to-date toasts are suppressed, but the
     * success-count toast in downloadDetails still appears.
     */
    private boolean silent = false;

    public EInvoiceHelper(Context context) {
        this.context = context;
    }

    /**
     * Checks a card number and verification code with a one-day query and reports the API result
     * through callback. Nothing is stored, and the silent and callback fields are left as they
     * were.
     */
    public void verifyEasycard(Context context, String key, String verifyCode, ResultCallback callback) {
        HashMap<String, String> invoice = new HashMap<String, String>();
        invoice.put("cardNo", key);
        invoice.put("cardPass", verifyCode);
        invoice.put("cardType", "3J0002");
        requestInvoiceList(context, invoice, EInvoiceDataMode.EInvoiceVerifyEasycard, EInvoiceDateRangeMode.Normal, callback);
    }

    /**
     * The caller's map is modified in place: cardType is overwritten here and startSync adds the
     * two category ids. cardNo, cardPass and cardAccountId must already be present, since
     * saveInvoice reads them.
     */
    public void syncEasycard(Context context, HashMap<String, String> invoice, EInvoiceDateRangeMode dateRangeMode, boolean silent, ResultCallback callback) {
        invoice.put("cardType", "1K0001");
        this.silent = silent;
        this.callback = callback;
        startSync(context, invoice, dateRangeMode);
    }

    /**
     * Reads the stored mobile barcode, verification code and bound account from
     * EInvoiceBarcodeDialog, so a carrier must be saved there before syncing.
     */
    public void syncCarrier(Context context, EInvoiceDateRangeMode dateRangeMode, boolean silent, ResultCallback callback) {
        HashMap<String, String> invoice = new HashMap<String, String>();
        invoice.put("cardNo", EInvoiceBarcodeDialog.getMobileCode(context));
        invoice.put("cardPass", EInvoiceBarcodeDialog.getVerifyCode(context));
        invoice.put("cardAccountId", String.valueOf(EInvoiceBarcodeDialog.getEinvAccount(context)));
        invoice.put("cardType", "3J0002");
        this.callback = callback;
        this.silent = silent;
        startSync(context, invoice, dateRangeMode);
    }

    /**
     * Order matters: dbHelper must exist before parseInvoiceList runs, and the category ids must
     * be in the map before saveInvoice reads them when inserting records.
     */
    private void startSync(final Context context, final HashMap<String, String> invoice, EInvoiceDateRangeMode dateRangeMode) {
        dbHelper = new ValneRiaDatabaseHelper(context);
        String syncKindId = String.valueOf(getOrCreateKindId(context));
        invoice.put("syncKindID", syncKindId);
        invoice.put("syncSubKindID", String.valueOf(getOrCreateKindsId(context, syncKindId)));
        Logger.logError("SyncKindID " +  syncKindId);
        // Calls getOrCreateKindsId a second time only for the log. The row exists after the first
        // call, so the same id comes back.
        Logger.logError("SyncSubKindID " + getOrCreateKindsId(context, syncKindId));
        // The mode is picked from cardType: "1K0001" selects the Easycard flow and any other value
        // the barcode flow. Both pass dateRangeMode on for the window.
        requestInvoiceList(context, invoice, invoice.get("cardType").equalsIgnoreCase("1K0001") ? EInvoiceDataMode.EInvoiceEasycard : EInvoiceDataMode.EInvoiceBarcode, dateRangeMode, new ResultCallback() {

            @Override
            public void onResult(boolean success, String response) {
                // Here, success already means HTTP 200 and an API code of 200, as decided in
                // requestInvoiceList.
                if (success) {
                    try {
                        ArrayList<InvoiceRequest> invoiceList = parseInvoiceList(invoice, response);
                        // null means the body could not be parsed as far as creating the list. An
                        // empty list means every returned invoice is already stored or none were
                        // returned.
                        if (invoiceList == null) {
                            // some error, no update
                            callback.onResult(false, response);
                        } else if (invoiceList.size() <= 0) {
                            // no new invoice, no update
                            if (!silent) {
                                main.showToast(EInvoiceHelper.this.context, "目前已是最新資料");
                            }
                            callback.onResult(false, response);
                        } else {
                            // Set before the first request, so early responses cannot drive the
                            // count to zero while later requests are still being sent.
                            pendingCount = invoiceList.size();
                            if (!silent) {
                                showProgress(context, "正在取得電子發票資訊中...");
                            }
                            // Requests go out one after another on the thread running this
                            // callback, spaced by the sleep; their results arrive through the
                            // callbacks in downloadDetails.
                            for (InvoiceRequest entry : invoiceList) {
                                // download invoice detail
                                downloadDetails(entry, invoice);

                                // pause between detail requests
                                Thread.sleep(150);
                            }
                        }
                    } catch (Exception ex) {
                        // A failure while parsing or sending closes any dialog this run opened.
                        ex.printStackTrace();
                        if (!silent) {
                            dismissProgress(context);
                        }
                    }
                } else {
                    // Failure reported by requestInvoiceList: response is null for transport
                    // errors, or the JSON body when the API code was not 200.
                    callback.onResult(false, response);
                }
            }
        });
    }

    /**
     * Builds and sends one carrierInvChk query for the card in entry. callback gets true only when
     * the HTTP status is 200 and parseResultCode reads 200; other API codes raise an alert dialog
     * for an Activity context.
     */
    private void requestInvoiceList(final Context context, HashMap<String, String> entry, EInvoiceDataMode mode, EInvoiceDateRangeMode dateRangeMode, final ResultCallback callback) {
        String cardNo = entry.get("cardNo");
        String cardPass = entry.get("cardPass");
        String cardType = entry.get("cardType");

        // 3600000 = 1 hour, 60000 = 1 minute
        long timeStamp = System.currentTimeMillis() + 180000;

        // generate UUID
        String uuid = UUID.randomUUID().toString();

        // compute date range
        Calendar startDate = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so month + 1 is formatted. Today becomes the end date as
        // yyyy/MM/dd, for example month index 0 with day 5 gives "01/05".
        Integer year = startDate.get(Calendar.YEAR);
        Integer month = startDate.get(Calendar.MONTH);
        Integer date = startDate.get(Calendar.DATE);
        StringBuilder endTemp = new StringBuilder()
                .append(year)
                    .append("/")
                .append(main.padTwoDigits(month+1))
                    .append("/")
                .append(main.padTwoDigits(date));
        // Moves startDate back from today: one day for verification, and for sync seven days or
        // one, three or six months. Calendar.add carries across month and year boundaries, and
        // subtracting months into a shorter month clamps the day to that month's last day.
        switch(mode) {
            case EInvoiceVerifyBarcode:
            case EInvoiceVerifyEasycard:
                startDate.add(Calendar.DATE, -1);
                break;
            case EInvoiceBarcode:
            case EInvoiceEasycard:
                switch (dateRangeMode) {
                    case Normal:
                        startDate.add(Calendar.DATE, -7);
                        break;
                    case OneMonth:
                        startDate.add(Calendar.MONTH, -1);
                        break;
                    case ThreeMonth:
                        startDate.add(Calendar.MONTH, -3);
                        break;
                    case SixMonth:
                        startDate.add(Calendar.MONTH, -6);
                        break;
                }
                break;
        }

        // The fields are re-read after the shift so that startTemp reflects the moved date,
        // formatted the same way as endTemp.
        year = startDate.get(Calendar.YEAR);
        month = startDate.get(Calendar.MONTH);
        date = startDate.get(Calendar.DATE);
        StringBuilder startTemp = new StringBuilder()
                .append(year)
                    .append("/")
                .append(main.padTwoDigits(month+1))
                    .append("/")
                .append(main.padTwoDigits(date));

        // generate url
        String url = "https://api.einvoice.nat.gov.tw/PB2CAPIVAN/invServ/InvServ?" +
                "version=0.3&" +
                "cardType=" + cardType + "&" +
                "cardNo=" + Uri.encode(cardNo) + "&" +
                "expTimeStamp=" + Integer.MAX_VALUE + "&" +
                "action=carrierInvChk&" +
                "timeStamp=" + timeStamp + "&" +
                "startDate=" + startTemp + "&" +
                "endDate=" + endTemp + "&" +
                "onlyWinningInv=N&" +
                "uuid=" + uuid + "&" +
                "appID=YOUR_EINVOICE_APP_ID&" +
                "cardEncrypt=" + Uri.encode(cardPass);

        // the verification code is left out of the log
        Log.v("com.lib.valneria", url.substring(0, url.indexOf("&cardEncrypt=")));
        try {
            // Progress is shown before the request and dismissed in every outcome path below.
            showProgress(context, context.getString(R.string.einvoice_verfiying));
            HttpHelper.get(url, new HttpHelper.HttpCallback() {

                @Override
                public void onError(int status, String message) {
                    // Transport failure: a busy alert and a null message.
                    EInvoiceHelper.this.showBusyAlert(context);
                    callback.onResult(false, null);
                    dismissProgress(context);
                }

                @Override
                public void onSuccess(int status, String response) {
                    dismissProgress(context);
                    // A non-200 HTTP status is handled like a transport error. For 200, the API's
                    // own code in the JSON decides success, and the full body is passed on.
                    if (status == 200) {
                        int error = EInvoiceHelper.this.parseResultCode(context, response, true);
                        callback.onResult(error==200, response);
                    } else {
                        EInvoiceHelper.this.showBusyAlert(context);
                        callback.onResult(false, null);
                    }
                }
            });
        } catch(Exception ex) {
            // Exceptions thrown while starting the request take the same path as an HTTP error.
            ex.printStackTrace();
            showBusyAlert(context);
            callback.onResult(false, null);
            dismissProgress(context);
        }
    }

    /**
     * Fetches the items of one invoice with carrierInvDetail and counts the response toward
     * pendingCount. The last response of a run shows a summary toast, closes the dialog and calls
     * callback with true even when every detail failed. The card type sent is the query's type
     * stored on invoiceRequest, not invCardType.
     */
    private void downloadDetails(final InvoiceRequest invoiceRequest, final HashMap<String, String> entry) {
        String cardNo = entry.get("cardNo");
        String cardPass = entry.get("cardPass");

        // 3600000 = 1 hour, 60000 = 1 minute
        long timeStamp = System.currentTimeMillis() + 180000;

        // generate UUID
        String uuid = UUID.randomUUID().toString();

        // generate url
        String url = "https://api.einvoice.nat.gov.tw/PB2CAPIVAN/invServ/InvServ?" +
                "version=0.3&" +
                "cardType=" + invoiceRequest.cardType + "&" +
                "cardNo=" + Uri.encode(cardNo) + "&" +
                "expTimeStamp=" + Integer.MAX_VALUE + "&" +
                "action=carrierInvDetail&" +
                "timeStamp=" + timeStamp + "&" +
                "invNum=" + invoiceRequest.invNum + "&" +
                "invDate=" + invoiceRequest.invDate + "&" +
                "uuid=" + uuid + "&" +
                "appID=YOUR_EINVOICE_APP_ID&" +
                "cardEncrypt=" + Uri.encode(cardPass);
        // the verification code is left out of the log
        Logger.logError("Einvoice : " + url.substring(0, url.indexOf("&cardEncrypt=")));
        // Each handler decrements pendingCount once per response, so the count reaches zero after
        // the list's last response.
        HttpHelper.get(url, new HttpHelper.HttpCallback() {

            @Override
            public void onError(int status, String message) {
                AnalyticsTracker.trackGeneral(EInvoiceHelper.this.context, "同步手機條碼財政部明細失敗");
                failCount++;
                pendingCount--;
                if (pendingCount <= 0) {
                    // A success toast appears whenever at least one detail was saved, regardless
                    // of silent. A failure toast appears only when none succeeded and the run is
                    // not silent.
                    if (successCount > 0) {
                        main.showToast(context, String.format("成功同步%d筆電子發票", successCount));
                    } else if (failCount > 0 && !silent) {
                        main.showToast(context, String.format("同步%d筆電子發票失敗", failCount));
                    }
                    EInvoiceHelper.this.dismissProgress(context);
                    if(callback != null){
                        callback.onResult(true, null);
                    }
                }

            }

            @Override
            public void onSuccess(int status, String response) {
                int error = EInvoiceHelper.this.parseResultCode(context, response, false);
                // Both the HTTP status and the API code must be 200. parseResultCode is called
                // with alert false, so detail failures never open a dialog.
                if (status == 200 && error == 200) {
                    // success
                    AnalyticsTracker.trackGeneral(EInvoiceHelper.this.context, "同步手機條碼財政部明細成功");
                    // The invoice is saved locally first and then uploaded. The upload result is
                    // only logged and does not affect successCount.
                    saveInvoice(invoiceRequest, entry, response);
                    Logger.logError("Einvoice : " + invoiceRequest.barcode);
                    MoneyApi.uploadInvoiceRaw(EInvoiceHelper.this.context, invoiceRequest, new MoneyApi.ObjectCallback() {
                        @Override
                        public void onResult(boolean success, JSONObject response) {
                            if(success){
                                Logger.logError("Einvoice upload Money success");
                            } else {
                                Logger.logError("Einvoice upload Money fail");
                            }
                        }
                    });
                    successCount++;
                    pendingCount--;
                } else {
                    AnalyticsTracker.trackGeneral(EInvoiceHelper.this.context, "同步手機條碼財政部明細失敗");
                    Logger.logError("Einvoice : " + response);
                    failCount++;
                    pendingCount--;
                }

                // Same completion block as in onError; it runs once the outstanding count reaches
                // zero.
                if (pendingCount <= 0) {
                    if (successCount > 0) {
                        main.showToast(context, String.format("成功同步%d筆電子發票", successCount));
                    } else if (failCount > 0 && !silent) {
                        main.showToast(context, String.format("同步%d筆電子發票失敗", failCount));
                    }
                    EInvoiceHelper.this.dismissProgress(context);
                    if(callback != null){
                        callback.onResult(true, null);
                    }
                }
            }
        });
    }

    /**
     * Shows an indeterminate dialog only for an Activity context when not silent; other contexts
     * get nothing. The work is posted to the UI thread so this can be called from HTTP callbacks.
     */
    private void showProgress(final Context context, final String message) {
        if (!silent) {
            if (context instanceof Activity) {
                // run on the UI thread
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog = ProgressDialog.show(context, "", message, true);
                    }
                });
            }
        }
    }

    /**
     * Mirrors showProgress with the same silent and Activity checks. Exceptions from dismiss are
     * caught and printed.
     */
    private void dismissProgress(final Context context) {
        if (!silent) {
            if (context instanceof Activity) {
                // run on the UI thread
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (progressDialog != null) progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the barcode only when invoiceRequest.barcode is empty, and stores it there. When the
     * field already has content, nothing is built and an empty string is returned. If parsing
     * fails midway, the partial buffer is returned and the field keeps its old value.
     */
    private String buildBarcode(InvoiceRequest invoiceRequest) {
        // invoice number + ROC date (yyyMMdd) + random number + "00000000" + amount as 8 hex digits
        // + "00000000" + seller ban + 24 x '*'
        StringBuffer barcode = new StringBuffer();
        if (invoiceRequest.barcode.isEmpty()) {
            try {
                // compute Year + Month + Day
                String invDate = invoiceRequest.invDate;
                // invDate is expected as yyyy/MM/dd, the form produced by parseInvoiceList, so the
                // year is at index 0-4, the month at 5-7 and the day at 8-10.
                int year = Integer.parseInt(invDate.substring(0, 4));
                int month = Integer.parseInt(invDate.substring(5, 7));
                int date = Integer.parseInt(invDate.substring(8, 10));
                barcode.append(invoiceRequest.invNum);
                // Evaluation runs left to right, so 1911 is subtracted as an int first and the
                // padded month and day are then appended as text.
                barcode.append((year - 1911 + padTwoDigits(month) + padTwoDigits(date)));
                barcode.append(invoiceRequest.randomNumber);
                barcode.append("00000000");
                // The amount becomes lowercase hex, left-padded to eight characters: "255" gives
                // "ff", then "      ff", then "000000ff". A non-integer amount such as "12.5"
                // throws and is caught below.
                String amount = String.format("%8s", Integer.toHexString(Integer.parseInt(invoiceRequest.amount)));
                amount = amount.replaceAll(" ", "0");
                barcode.append(amount);
                barcode.append("00000000");
                barcode.append(invoiceRequest.sellerBan);
                barcode.append("************************");
                invoiceRequest.barcode = barcode.toString();
            } catch (Exception ex) {
                // incorrect invoiceRequest
                ex.printStackTrace();
            }
        }

        return barcode.toString();
    }

    /**
     * Adds a leading zero only to single-character results, so 7 gives "07" and 12 stays "12".
     */
    private static String padTwoDigits(int value) {
        String string = String.valueOf(value);
        if (string.length() == 1) {
            return "0" + string;
        } else {
            return string;
        }
    }

    /**
     * Shown only for an Activity context and posted to the UI thread; other contexts get no
     * feedback.
     */
    private void showBusyAlert(final Context context) {
        if (context instanceof Activity) {
            // run on the UI thread
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title), context.getString(R.string.einvoice_err_busy));
                }
            });
        }
    }

    /**
     * Returns the API's numeric code from the JSON body, or -1 when the body is not JSON or lacks
     * an int code. With alert true and a non-200 code, it tracks the code in analytics and shows a
     * dialog built from code and msg for an Activity context.
     */
    private int parseResultCode(final Context context, String response, boolean alert) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            final int code = jsonObject.getInt("code");
            if (code == 200) {
                // no error
            } else {
                // msg is read before the alert check, so a non-200 body without msg makes the
                // method return -1 even when alert is false.
                final String msg = jsonObject.getString("msg");
                // 919錯誤更詳細
                if (alert) {
                    AnalyticsTracker.trackFinance(context, "手機條碼-綁定失敗,代碼:" + code);
                    if (context instanceof Activity) {
                        // run on the UI thread
                        ((Activity) context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (code == 919) {
                                    DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title), String.format(context.getString(R.string.einvoice_err_919), code, msg));
                                } else {
                                    DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title), String.format("%d:%s", code, msg));
                                }
                            }
                        });
                    }
                }
            }
            return code;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Synchronized on the helper, so overlapping detail callbacks cannot interleave the duplicate
     * check with the insert. Any exception is caught, tracked and shown as a toast, so callers
     * never see one.
     */
    synchronized private void saveInvoice(InvoiceRequest invoiceRequest, HashMap<String, String> dropdown, String response) {
        String cardAccount = dropdown.get("cardAccountId");
        String syncKindID  = dropdown.get("syncKindID");
        String syncSubKindID = dropdown.get("syncSubKindID");
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            if (!AppUtils.isEmpty(invoiceRequest.invCardType) && !invoiceRequest.invCardType.equalsIgnoreCase("3J0002")) {
                // 如果是悠遊卡或是Icash或其他消費,使用財政部提供的卡號解析毛錢的帳戶id
                String accQuery = "SELECT _id FROM acc_table WHERE rev1 like ?";
                // The LIKE pattern matches rev1 values that begin with invCardNo. The first match
                // replaces the map's account id; with no match the map's value is kept.
                Cursor accCursor = db.rawQuery(accQuery, new String[] { invoiceRequest.invCardNo + "%" });
                if (accCursor.getCount() != 0) {
                    accCursor.moveToFirst();
                    cardAccount = accCursor.getString(0);
                }
                accCursor.close();
            }

            // Checked again right before inserting, so a duplicate by number and date is skipped
            // entirely, including the balance change.
            if (!dbHelper.hasInvoiceNumber(invoiceRequest.invNum, invoiceRequest.invDate)) {
                InvoiceRequest invoiceDetail = parseInvoiceDetail(invoiceRequest, response);

                // i_invoice stores "invNum,randomNumber", which is the prefix
                // InvoiceChecker.hasRecord searches by. i_rev3 holds "(sellerName,sellerAddress)",
                // i_rev4 the raw detail JSON, and i_create today's date from DateUtils.
                db.execSQL("INSERT INTO rec_table (i_Money,i_invoice, i_date, i_kind,i_kinds,i_account,i_remark,i_create,i_item,i_type,i_rate,i_rev3,i_rev4,i_gps)" +
                                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new String[] {
                        invoiceRequest.amount,
                        invoiceRequest.invNum + "," + invoiceRequest.randomNumber,
                        invoiceRequest.invDate,
                        syncKindID,
                        syncSubKindID,
                        cardAccount,
                        invoiceDetail.remark,
                        DateUtils.formatToday(1),
                        "1",
                        "1",
                        "1",
                        "(" + invoiceRequest.sellerName + "," + invoiceRequest.sellerAddress + ")",
                        response,
                        "0,0"
                });
                // Example: accMoney 1000.0 with amount "120" leaves 880.0, written back as text.
                // If no acc_table row has that id, no balance changes.
                float money = Float.parseFloat(invoiceRequest.amount);

                // 該筆發票餘額更新
                String[] ids = new String[1];
                ids[0] = String.valueOf(cardAccount);
                Cursor cs_acc = db.rawQuery("SELECT _id,accMoney FROM acc_table WHERE _id = ?", ids);
                if (cs_acc.getCount() != 0) {
                    cs_acc.moveToFirst();
                    float account = cs_acc.getFloat(1);
                    account -= money;
                    // updateColumn takes the id as an Integer, so cardAccount must be a numeric
                    // string here.
                    dbHelper.updateColumn("acc_table", Integer.valueOf(cardAccount), "accMoney", Float.toString(account));
                }
                cs_acc.close();
            }
        } catch (Exception e) {
            AnalyticsTracker.trackGeneral(context, "同步手機條碼財政部明細解析失敗");
            main.showToast(context, "同步失敗 Crash");
        }
    }

    /**
     * Turns a carrierInvChk response into InvoiceRequest objects for invoices not yet stored.
     * Returns null when the body is not JSON, the code is not 200, or details cannot be read.
     */
    private ArrayList<InvoiceRequest> parseInvoiceList(HashMap<String, String> entry, String response) {
        ArrayList<InvoiceRequest> list = null;
        try {
            JSONObject temp = new JSONObject(response);
            int code = temp.getInt("code");
            if (code == 200) {
                // no error
                String details = temp.getString("details");
                JSONArray detailArray = new JSONArray(details);
                String cardNo = entry.get("cardNo");
                String cardPass = entry.get("cardPass");
                String cardType = entry.get("cardType");
                list = new ArrayList<InvoiceRequest>();
                for (int i = 0; i < detailArray.length(); i++) {
                    InvoiceRequest invoiceRequest = new InvoiceRequest();
                    // invDate arrives as an object whose time field is epoch milliseconds. It is
                    // formatted in the device's default time zone as yyyy/MM/dd, the form that
                    // hasInvoiceNumber and buildBarcode receive.
                    long time = detailArray.getJSONObject(i).getJSONObject("invDate").getLong("time");
                    Timestamp timeToShow = new Timestamp(time);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(timeToShow);
                    SimpleDateFormat userDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    // The card fields come from the query entry. The invoice's own cardType and
                    // cardNo go to invCardType and invCardNo, which saveInvoice uses to resolve
                    // the account.
                    invoiceRequest.cardNo = cardNo;
                    invoiceRequest.cardPass = cardPass;
                    invoiceRequest.cardType = cardType;
                    invoiceRequest.invDate =  userDateFormat.format(calendar.getTime());
                    invoiceRequest.invNum = detailArray.getJSONObject(i).getString("invNum");
                    invoiceRequest.invCardType = detailArray.getJSONObject(i).getString("cardType");
                    invoiceRequest.invCardNo = detailArray.getJSONObject(i).getString("cardNo");
                    invoiceRequest.amount = detailArray.getJSONObject(i).getString("amount");
                    invoiceRequest.sellerBan = detailArray.getJSONObject(i).getString("sellerBan");
                    invoiceRequest.sellerName = detailArray.getJSONObject(i).getString("sellerName");
                    invoiceRequest.sellerAddress = detailArray.getJSONObject(i).getString("sellerAddress");

                    // check if table contains duplicate invoice number
                    if (!dbHelper.hasInvoiceNumber(invoiceRequest.invNum, invoiceRequest.invDate)) {
                        list.add(invoiceRequest);
                    }
                }
            }
        } catch (Exception ex) {
            // malformed response, keep the entries parsed so far
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Fills detailJson, barcode and a text remark from a carrierInvDetail response and returns the
     * same object. With a non-200 code these fields stay as they were; remark is assigned only
     * after the whole item list parses.
     */
    private InvoiceRequest parseInvoiceDetail(InvoiceRequest invoiceRequest, String response) {
        try {
            JSONObject temp = new JSONObject(response);
            int code = temp.getInt("code");
            if (code == 200) {
                // no error
                invoiceRequest.detailJson = response;
                invoiceRequest.barcode = buildBarcode(invoiceRequest);
                String details = temp.getString("details");
                JSONArray detailArray = new JSONArray(details);
                StringBuffer remark = new StringBuffer();
                for (int i = 0; i < detailArray.length(); i++) {
                    JSONObject object = detailArray.getJSONObject(i);
                    // Each item adds description, "x", quantity, "=", amount and a newline; for
                    // example "Tea", 2 and 60 give "Teax2=60". The seller line and the translated
                    // card type with card number follow as two closing lines.
                    remark.append(object.get("description")).append("x");
                    remark.append(object.get("quantity")).append("=");
                    remark.append(object.get("amount")).append("\n");
                }
                remark.append("(").append(invoiceRequest.sellerBan).append(",").append(invoiceRequest.sellerName).append(")\n");
                remark.append("[").append(translateType(context, invoiceRequest.invCardType)).append(",").append(invoiceRequest.invCardNo).append("]");
                invoiceRequest.remark = remark.toString();
            }
        } catch (Exception ex) {
            // malformed response
            ex.printStackTrace();
        }
        return invoiceRequest;
    }

    /**
     * Returns the _id of the kind_table row whose kindtext equals the einv_kind string, inserting
     * it with rate "1" and pic "k10" when absent. Each call opens the database through its own
     * helper.
     */
    public int getOrCreateKindId(Context context) {
        // Database
        String sql;
        ValneRiaDatabaseHelper dbHelper = new ValneRiaDatabaseHelper(context);
        SQLiteDatabase dbsql = dbHelper.openDatabase();
        Cursor cs_kind = dbsql.rawQuery("select _id FROM kind_table WHERE kindtext =? ", new String[]{context.getResources().getString(R.string.einv_kind)});
        int kindNum = 0;
        if (cs_kind.getCount() == 0) {
            sql = "insert  INTO ";
            sql += "kind_table" + " (";
            sql += "kindtext" + ",";
            sql += "rate" + ",";
            sql += "pic" + ") VALUES (?,?,?)  ";

            dbsql.execSQL(sql, new String[]{context.getResources().getString(R.string.einv_kind), "1", "k10"});
            // Reads the largest _id, relying on the just-inserted row having the largest id.
            String strSQL = "SELECT _id FROM kind_table order by _id desc";

            Cursor cs_Last = dbsql.rawQuery(strSQL, null);
            cs_Last.moveToFirst();
            kindNum = cs_Last.getInt(0);
            cs_Last.close();
        } else {
            cs_kind.moveToFirst();
            kindNum = cs_kind.getInt(0);
        }
        cs_kind.close();
        return kindNum;
    }

    /**
     * Same lookup-or-create for kinds_table, linking a new row to kindId. The lookup matches on
     * text only, so an existing row is returned even if its kindid differs.
     */
    public int getOrCreateKindsId(Context context, String kindId) {
        String sql;
        // Database
        ValneRiaDatabaseHelper dbHelper = new ValneRiaDatabaseHelper(context);
        SQLiteDatabase dbsql = dbHelper.openDatabase();
        Cursor cs_kinds = dbsql.rawQuery("select _id FROM kinds_table WHERE kindstext =? ", new String[]{this.context.getResources().getString(R.string.einv_kind)});
        int kindsNum = 0;
        if (cs_kinds.getCount() == 0) {
            sql = "insert  INTO ";
            sql += "kinds_table" + " (";
            sql += "kindid" + ",";
            sql += "kindstext" + ",";
            sql += "rate" + ",";
            sql += "pic" + ") VALUES (?,?,?,?)  ";

            dbsql.execSQL(sql, new String[]{kindId, this.context.getResources().getString(R.string.einv_kind), "1", "k10"});
            String strSQL = "SELECT _id FROM kinds_table order by _id desc";

            Cursor cs_Last = dbsql.rawQuery(strSQL, null);
            cs_Last.moveToFirst();
            kindsNum = cs_Last.getInt(0);
            cs_Last.close();
        } else {
            cs_kinds.moveToFirst();
            kindsNum = cs_kinds.getInt(0);
        }
        cs_kinds.close();
        return kindsNum;
    }

    /**
     * Replaces each known code with its localized label by substring replacement. Other values
     * pass through unchanged, and a null type throws.
     */
    private String translateType(Context context, String type) {
        type = type.replace("3J0002", context.getResources().getString(R.string.einvoice_type1));
        type = type.replace("1K0001", context.getResources().getString(R.string.einvoice_type2));
        type = type.replace("2G0001", context.getResources().getString(R.string.einvoice_type3));
        return type;
    }
}
