/*
 * Keeps recurring income and expense records as one JSON RecordList in the preference CycleDatas
 * and turns their due occurrences into real transactions. The instance methods add, replace and
 * read records, getNextCycleId picks an id above the largest stored one, and getCycleTitles lists
 * four cycle labels. showDuePayments walks each record forward from its lastUpdateDate in steps of
 * its cycle and stores the advanced dates. It then asks in a dialog whether to book the collected
 * occurrences into the database and account balances. Each method that uses records rereads the
 * preference, so no state is kept between calls.
 */
package valneria.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.model.ExtendedItem;
import valneria.model.RecordList;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DecimalUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CycleHelper {

    /**
     * With isAdd the item is appended without checking its id; otherwise it replaces the first
     * record with the same recordId. The preference is written only when something changed, and
     * false means no record matched.
     */
    public boolean saveCycleItem(Context c, TransactionRecord item, boolean isAdd) {
        boolean saveOK = false;
        Gson gson = new Gson();
        String preData = AppUtils.getStringPref(c, "CycleDatas", "");
        // Gson returns null for an empty preference, hence the fallback to a new RecordList here
        // and in the methods below.
        RecordList list = gson.fromJson(preData, RecordList.class);
        if (list == null)
            list = new RecordList();
        if( isAdd ){
            list.records.add(item);
            saveOK = true;
        }else{
            for( int i=0; i< list.records.size(); ++i ){
                TransactionRecord r = list.records.get(i);
                if( r.recordId == item.recordId ){
                    list.records.set(i, item);
                    saveOK = true;
                    break;
                }
            }
        }

        if( saveOK ) {
            String newData = gson.toJson(list);
            AppUtils.putStringPref(c, "CycleDatas", newData);
        }
        return saveOK;
    }

    public TransactionRecord getCycleItemById(Context c, int id){
        TransactionRecord item = null;
        Gson gson = new Gson();
        String preData = AppUtils.getStringPref(c, "CycleDatas", "");
        try {
            RecordList list = gson.fromJson(preData, RecordList.class);
            if (list == null)
                list = new RecordList();

            for (TransactionRecord r : list.records) {
                if (r.recordId == id) {
                    item = r;
                    break;
                }
            }
        }catch (Exception e){
        }

        // Null when no record has this id or the stored JSON cannot be read, since exceptions are
        // swallowed.
        return item;
    }

    public ArrayList<TransactionRecord> getCycleItems(Context c) {
        Gson gson = new Gson();
        String preData = AppUtils.getStringPref(c, "CycleDatas", "");
        ArrayList<TransactionRecord> items;
        try {
            RecordList list = gson.fromJson(preData, RecordList.class);
            if (list == null)
                list = new RecordList();

            items = list.records;
        }catch (IllegalArgumentException e){
            items = new RecordList().records;
        }

        return items;
    }

    public static int getNextCycleId(Context c) {
        int nextId = 1;
        // maxId starts at 1, so an empty list yields 2 and ids 3 and 7 yield 8; 1 comes back only
        // when parsing throws.
        int maxId = 1;
        Gson gson = new Gson();
        String preData = AppUtils.getStringPref(c, "CycleDatas", "");
        try {
            RecordList list = gson.fromJson(preData, RecordList.class);
            if (list == null)
                list = new RecordList();

            for (TransactionRecord r : list.records) {
                if (r.recordId > maxId)
                    maxId = r.recordId;
            }
            nextId = maxId + 1;
        } catch (Exception e) {
        }

        return nextId;
    }

    public static List<String> getCycleTitles(Context c) {
        // Four labels at indexes 0 to 3, the same range of cycle values that showDuePayments steps
        // by.
        ArrayList<String> titles = new ArrayList<String>();
        titles.add( c.getString(R.string.title_cycle1));
        titles.add( c.getString(R.string.title_cycle2));
        titles.add( c.getString(R.string.title_cycle3));
        titles.add( c.getString(R.string.title_cycle4));
        return titles;
    }

    public static void showDuePayments(final Context c, final CycleDoneListener doneListener){
        Gson gson = new Gson();
        String preData = AppUtils.getStringPref(c, "CycleDatas", "");
        RecordList list = gson.fromJson(preData, RecordList.class);
        final List<TransactionRecord> paidList = new ArrayList<TransactionRecord>();
        int count = 0;
        Date current = Calendar.getInstance().getTime();
        if( list == null )
            list = new RecordList();
        // Null entries are removed and i is stepped back, so the element that shifts into this
        // index is not skipped.
        for( int i=0; i< list.records.size(); ++i ) {
            TransactionRecord item = list.records.get(i);
            if( item == null ){
                list.records.remove(i);
                --i;
                continue;
            }
            Date startDate = DateUtils.parseDate(item.date);
            Date endDate = DateUtils.parseDate(item.endDate);
            int cycle = item.cycle;
            // A record never processed gets the day before its start date, so its first step can
            // land on the start date itself.
            if( AppUtils.isEmpty(item.lastUpdateDate) )
                item.lastUpdateDate = new SimpleDateFormat("yyyy/MM/dd").format(DateUtils.parseDateAddDays(item.date, -1));

            try {
                // Caps each record at 100 occurrences per call; the rest are caught up on later
                // calls because the advanced lastUpdateDate is saved.
                int continue_count = 100;
                boolean needAddOne = false;
                do {
                    continue_count--;
                    String calDate = item.lastUpdateDate;
                    Date checkDate;
                    Date lastUpdateDate;
                    if( !needAddOne ){
                        lastUpdateDate = DateUtils.parseDate(item.lastUpdateDate);
                        // Rechecked before every step: when this day count is positive the next
                        // step is a single day rather than a full cycle.
                        if( DateUtils.daysBetween(startDate.getTime(), lastUpdateDate.getTime()) > 0 ){
                            needAddOne = true;
                        }
                    }
                    if(needAddOne) {
                        needAddOne = false;
                        checkDate = DateUtils.parseDateAddDays( calDate, 1 );
                    }
                    else if (cycle == 0)
                        checkDate = DateUtils.parseDateAddDays( calDate, 1 );
                    else if (cycle == 1)
                        checkDate = DateUtils.parseDateAddWeeks( calDate, 1 );
                    else if (cycle == 2)
                        checkDate = DateUtils.parseDateAddMonths( calDate, 1 );
                    else if (cycle == 3)
                        checkDate = DateUtils.parseDateAddYears(calDate, 1 );
                    else
                        checkDate = null;

                    // The walk stops at the first candidate date whose day count to the end date
                    // or to today is positive; that date is not recorded.
                    if( DateUtils.daysBetween(checkDate.getTime(), endDate.getTime()) > 0 ) {
                        break;
                    }

                    if (DateUtils.daysBetween(checkDate.getTime(), current.getTime()) > 0 ){
                        break;
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    item.lastUpdateDate = sdf.format(checkDate);
                    ++count;
                    // Each occurrence is cloned, so every entry keeps its own lastUpdateDate while
                    // item keeps advancing; three due weeks give three clones with three
                    // successive dates.
                    paidList.add((TransactionRecord) item.clone());
                    list.records.set(i, item);
                } while (continue_count > 0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Saved before the dialog appears, so advanced dates and removed nulls persist whichever
        // button is pressed, and skipped occurrences are not offered again.
        String newData = gson.toJson(list);
        AppUtils.putStringPref(c, "CycleDatas", newData);

        if( count > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format(c.getString(R.string.cycle_notice_msg1), count));
            sb.append("\n\n");
            for(int i=0; i<paidList.size(); ++i){
                TransactionRecord r = paidList.get(i);
                // Type 1 shows the outgoing sign; any other type shows the incoming one.
                sb.append(String.format("[%s] %s : %s%s%s \n\n", r.lastUpdateDate, r.remark, (r.type==1)? main.outSign:main.inSign, main.signName, r.money));
            }
            AnalyticsTracker.trackEvent(c, "首頁-提醒固定收支");
            AlertDialog dialog = new AlertDialog.Builder(c)
                    .setTitle(c.getString(R.string.title_cycle_pay))
                    .setMessage(sb.toString())
                    .setPositiveButton(c.getString(R.string.cycle_notice_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ValneRiaDatabaseHelper cwmdb = new ValneRiaDatabaseHelper(c);
                            DBMethod dbM = new DBMethod();
                            // Loaded once, and each new total is written back into this list, so
                            // several occurrences on one account build on each other's totals.
                            List<ExtendedItem> accounts = dbM.loadAccounts(c);
                            for( TransactionRecord r : paidList ) {
                                // Only types 1 and 2 move money; other types are neither inserted
                                // nor applied to balances.
                                if (r.type != 1 && r.type != 2)       //通常應該不會發生
                                    continue;
                                // Books the occurrence on its due date rather than on today's
                                // date.
                                r.date = r.lastUpdateDate;
                                cwmdb.insertTransaction(r);
                                int index = KindDialog.findIndexByCode(accounts, r.accountId);
                                String total = accounts.get(index).total;
                                if (r.type == 1)
                                    total = DecimalUtils.subtract2(total, r.money);
                                else if (r.type == 2)
                                    total = DecimalUtils.add2(total, r.money);

                                accounts.get(index).total = total;
                                // Keeps the stored account balance in step with the in-memory
                                // total.
                                cwmdb.updateColumn("acc_table", r.accountId, "accMoney", total);
                            }
                            main.playReminderRing(c);
                            main.showToastWithDuration(c, c.getString(R.string.cycle_notice_msg2), true);
                            if( doneListener != null )
                                doneListener.onDone();
                        }
                    }).setNegativeButton(c.getString(R.string.cycle_notice_btn_pass), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            main.showToast(c, c.getString(R.string.cycle_notice_pass));
                        }
                    })
                    .setCancelable(false).create();
            dialog.show();
        }
    }

    /**
     * Called after the positive button has booked all occurrences and shown its toast.
     */
    public interface CycleDoneListener{
        void onDone();
    }
}
