/*
 * Loads transaction records from rec_table into a set of parallel lists, one entry per record, and
 * renders them as list rows. Each row shows the amount, date, kind, account and an icon or
 * attached image. loadKinds first fills lookup lists of kinds, sub-kinds and accounts, and reload
 * then turns each record's ids into display names through them, which is why reload calls
 * loadKinds before reading any records. The per-record lists must stay the same length and in the
 * same order, because getView, the action methods and removeItem all index them by the same
 * position. deleteRecord, openMap and openRecordEditor act on a tapped position: they adjust an
 * account value, open a map, or hand the record to ExpenseManagerController.
 */
package valneria.viewcontroller.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.viewcontroller.CashMap;
import valneria.viewcontroller.ExpenseManagerController;

import java.util.ArrayList;
import java.util.List;

/**
 * 記錄視窗內容的Adapter
 */
public class RecordAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    /**
     * Each cursor is closed in the method that opens it, so it holds valid data only while that
     * method runs.
     */
    public Cursor recCursor,kindCursor,kindsCursor,inKindCursor,inKindsCursor,accCursor,itemCursor;
    /**
     * Kept across reload calls, so a reload with a null bundle reuses the last range.
     */
    private String startDate, endDate;
    /**
     * Per-record lists filled together by reload and shortened together by removeItem; one index
     * refers to the same record in every list.
     */
    private List<Integer> recordIds = new ArrayList<Integer>();
    private List<String> recordTypes = new ArrayList<String>();
    private List<String> displayNames = new ArrayList<String>();
    /**
     * Raw amount strings from column 1 of rec_table, parsed with parseFloatSafe wherever money is
     * computed.
     */
    private List<String> amounts = new ArrayList<String>();
    private List<String> dates = new ArrayList<String>();
    private List<String> recordKindNames = new ArrayList<String>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> accountNotes = new ArrayList<String>();
    private List<String> accountIds = new ArrayList<String>();
    private List<String> kindIcons = new ArrayList<String>();
    private List<String> imagePaths = new ArrayList<String>();
    private List<String> locations = new ArrayList<String>();
    /**
     * A value of "1" marks a transfer record. The value comes from column 12 of rec_table and may
     * be null, so readers check for null first.
     */
    private List<String> transFlags = new ArrayList<String>();
    /**
     * Rate from column 19 of rec_table; a stored 0 is replaced by 1 in reload.
     */
    private List<Float> rates = new ArrayList<Float>();
    private List<String> notes = new ArrayList<String>();

    /**
     * Expense kinds from kind_table, with names, ids and icon names at matching indexes, looked up
     * by id through main.findStringByValue.
     */
    private List<String> expenseKindNames = new ArrayList<String>();
    private List<Integer> expenseKindIds = new ArrayList<Integer>();
    private List<String> expenseKindIcons = new ArrayList<String>();

    /**
     * Sub-kinds from kinds_table, used for the kind text of expense rows.
     */
    private List<String> kindNames = new ArrayList<String>();
    private List<Integer> kindIds = new ArrayList<Integer>();

    /**
     * Column 4 of acc_table for each account, aligned with accountIdList; deleteRecord parses this
     * value as the account's current sum.
     */
    private List<String> accountTypes = new ArrayList<String>();
    private List<String> itemNames = new ArrayList<String>();
    private List<Integer> itemIds = new ArrayList<Integer>();

    /**
     * Income kinds from in_kind_table, the counterpart of the expense kind lists.
     */
    private List<String> inKindNames = new ArrayList<String>();
    private List<Integer> inKindIds = new ArrayList<Integer>();
    private List<String> inKindIcons = new ArrayList<String>();

    /**
     * Sub-kinds from in_kinds_table, used for the kind text of income rows.
     */
    private List<String> inKindNamesAlt = new ArrayList<String>();
    private List<Integer> inKindIdsAlt = new ArrayList<Integer>();

    private Context context = null;
    /**
     * Accounts from acc_table, with ids, names and notes at matching indexes; reload maps each
     * record's account id to a name through these lists.
     */
    private List<Integer> accountIdList = new ArrayList<Integer>();
    private List<String> accountNameList = new ArrayList<String>();
    private List<String> accountNoteList = new ArrayList<String>();

    public RecordAdapter(Context c) {
        super();
        inflater = LayoutInflater.from(c);
        context = c;
        // Only the lookups are loaded here, so the list stays empty until reload is called.
        loadKinds(c);
    }

    /**
     * 刪除這筆記錄
     *
     * @param c
     * @param position
     */
    public void deleteRecord(Activity c, int position) {
        float currentSum = 0;
        float deleteSum = 0;
        ValneRiaDatabaseHelper djh = new ValneRiaDatabaseHelper(c);
        int recordId = recordIds.get(position);
        String amount = amounts.get(position);
        // A type "1" record reduced the account, so deleting it adds its amount back; deleting a
        // type "2" record takes its amount off. With a stored value of 100 and an amount of 30, a
        // type 1 deletion writes 130 and a type 2 deletion writes 70.
        if (recordTypes.get(position).equalsIgnoreCase("1")) {
            currentSum = main.parseFloatSafe(main.findStringByValue(accountIdList, accountTypes, Integer.parseInt(accountIds.get(position))));
            deleteSum = main.parseFloatSafe(amount);
            djh.updateColumn("acc_table", Integer.parseInt(accountIds.get(position)), "accMoney", Float.toString(currentSum + deleteSum));
        }
        if (recordTypes.get(position).equalsIgnoreCase("2")) {
            currentSum = main.parseFloatSafe(main.findStringByValue(accountIdList, accountTypes, Integer.parseInt(accountIds.get(position))));
            deleteSum = main.parseFloatSafe(amount);
            djh.updateColumn("acc_table", Integer.parseInt(accountIds.get(position)), "accMoney", Float.toString(currentSum - deleteSum));
        }
        //從列表中刪除
        removeItem(position);
        // recordId was read before removeItem, because after removal this position refers to the
        // next record.
        djh.deleteRow("rec_table", recordId);
        Toast.makeText(c, c.getResources().getString(R.string.rec_delete1), Toast.LENGTH_SHORT).show();
        // The account lookup lists are rebuilt from acc_table, so a later deletion reads the value
        // just written.
        accountNameList.clear();
        accountIdList.clear();
        accountTypes.clear();
        accountNoteList.clear();
        accCursor = djh.getTableCursor("acc_table");
        if (accCursor.moveToFirst()) {
            do {
                accountNameList.add(accCursor.getString(1));
                accountIdList.add(accCursor.getInt(0));
                accountTypes.add(accCursor.getString(4));
                accountNoteList.add(accCursor.getString(2));
            } while (accCursor.moveToNext());
        }
        accCursor.close();
        djh.close();
    }

    /**
     * 如果有地點資料，就開啟CashMap畫面
     *
     * @param c
     * @param position
     */
    public void openMap(Activity c, int position) {
        // The location is stored as "lat,lon". Spaces are removed before splitting, so "25.03,
        // 121.56" gives 25.03 and 121.56. An empty location shows a hint instead of opening the
        // map.
        if (!AppUtils.isEmpty(locations.get(position))) {
            Intent intent = new Intent();
            intent.setClass(c, CashMap.class);
            Bundle b = new Bundle();
            String[] gps = locations.get(position).replaceAll(" ", "").split(",");
            double lat = Double.valueOf(gps[0]).doubleValue();
            double lon = Double.valueOf(gps[1]).doubleValue();
            b.putDouble("Bundle_GPS_Lat", lat);
            b.putDouble("Bundle_GPS_Lon", lon);
            intent.putExtras(b);
            // Started for a result with request code 1001, the same code used when an expense
            // record is opened for editing.
            c.startActivityForResult(intent, 1001);
        } else {
            main.showToast(c, c.getString(R.string.map_hint));
        }
    }

    /**
     * 點選記錄時進入ExpenseManagerController.java
     *
     * @param c
     * @param position
     */
    public void openRecordEditor(Activity c, int position) {
        // Transfer records are not opened in the editor; instead a dialog shows the transfer hint
        // filled with the record's note.
        if (transFlags.get(position) != null && transFlags.get(position).toString().equalsIgnoreCase("1")) {
            String message = String.format( context.getString(R.string.dlg_trans_hint), notes.get(position));
            DialogUtilis.showMessageDialog(context, context.getString(R.string.alert_title), message);
        } else if (recordTypes.get(position).equalsIgnoreCase("1")) {
            // Expense records open with modeType 1 and request code 1001; any other record opens
            // with modeType 2 and code 1002. Mode "1" with a modeid makes RecordPagerAdapter build
            // a single page for that record.
            Intent intent = new Intent();
            intent.setClass(c, ExpenseManagerController.class);
            Bundle b = new Bundle();
            b.putString("mode", "1");
            b.putString("modeid", Integer.toString(recordIds.get(position)));
            b.putInt("modeType", 1);
            intent.putExtras(b);
            c.startActivityForResult(intent, 1001);
            c.overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
        } else {
            Intent intent = new Intent();
            intent.setClass(c, ExpenseManagerController.class);
            Bundle b = new Bundle();
            b.putString("mode", "1");
            b.putString("modeid", Integer.toString(recordIds.get(position)));
            b.putInt("modeType", 2);
            intent.putExtras(b);
            c.startActivityForResult(intent, 1002);
            c.overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
        }
    }

    /**
     * 更新介面顯示
     *
     * @param c
     * @param b
     */
    public void reload(Context c, Bundle b) {
        // Lookups are refreshed first, so the ids in the records resolve against the current kinds
        // and accounts.
        loadKinds(c);
        float totalMoney = 0;
        ValneRiaDatabaseHelper djh = new ValneRiaDatabaseHelper(c);
        SQLiteDatabase db;
        String date = null;
        try {
            db = djh.openDatabase();
            // With a null bundle, startDate and endDate keep their previous values.
            if (b != null) {
                date = b.getString("curDate");
                startDate = b.getString("startDate");
                endDate = b.getString("endDate");
            }
            // All per-record lists are cleared together so they start again in step.
            recordIds.clear();
            recordTypes.clear();
            amounts.clear();
            displayNames.clear();
            dates.clear();
            rates.clear();
            recordKindNames.clear();
            accountNames.clear();
            accountNotes.clear();
            accountIds.clear();
            kindIcons.clear();
            locations.clear();
            transFlags.clear();
            imagePaths.clear();
            notes.clear();

            // fMoney casts the text amount to a number, which the amount-based orderings in orders
            // rely on.
            String sql = "select *,CAST(i_money AS FLOAT) as fMoney FROM rec_table WHERE  _id >=0 ";
            List<String> args = new ArrayList<String>();
            // Each date clause is added only when its bound is non-null, and each adds exactly one
            // argument, so placeholders and arguments stay in step.
            if (startDate != null) {
                sql += " and i_date>=?";
                args.add(String.valueOf(date));
            }
            if (endDate != null) {
                sql += " and i_date<=?";
                args.add(String.valueOf(date));
            }

            String[] orders = new String[]{
                    "i_date desc,i_create desc",
                    "i_date,i_create",
                    " fMoney desc",
                    " fMoney"
            };

            // Only the first ordering is used: newest date first, then newest creation within a
            // date.
            sql += " order by " + orders[0];
            recCursor = db.rawQuery(sql, args.toArray(new String[0]));
            if (recCursor.moveToFirst()) {
                do {
                    // When main.transEnabled is true, transfer rows are skipped before anything is
                    // added, so none of the lists gets an entry for them.
                    int transFlag = recCursor.getInt(12);
                    // 隱藏轉帳記錄時略過
                    if (main.transEnabled == true && transFlag == 1) {
                        continue;
                    }
                    recordIds.add(recCursor.getInt(0));
                    // The display name is the account name, followed by " ," and the note when the
                    // note is not empty; a null note is treated as empty.
                    String accName = main.findStringByValue(accountIdList, accountNameList, recCursor.getInt(5));
                    String note = recCursor.getString(6);
                    if (note == null)
                        note = "";
                    if (!note.equalsIgnoreCase(""))
                        accName += " ," + note;
                    amounts.add(recCursor.getString(1));
                    dates.add(recCursor.getString(2));
                    displayNames.add(accName);
                    recordTypes.add(recCursor.getString(9));
                    accountIds.add(recCursor.getString(5));
                    locations.add(recCursor.getString(13));
                    transFlags.add(recCursor.getString(12));
                    accountNotes.add(recCursor.getString(8));
                    imagePaths.add(recCursor.getString(10));
                    notes.add(note);
                    float rate = recCursor.getFloat(19) == 0 ? 1 : recCursor.getFloat(19);
                    rates.add(rate);
                    // Type "1" resolves the kind name and icon through the expense lists and type
                    // "2" through the income lists. Column 3 holds the kind id and column 4 the
                    // sub-kind id.
                    if (recCursor.getString(9).equalsIgnoreCase("1")) {
                        recordKindNames.add(main.findStringByValue(expenseKindIds, expenseKindNames, recCursor.getInt(3)));
                        accountNames.add(main.findStringByValue(kindIds, kindNames, recCursor.getInt(4)));
                        kindIcons.add(main.findStringByValue(expenseKindIds, expenseKindIcons, recCursor.getInt(3)));
                        totalMoney -= main.parseFloatSafe(recCursor.getString(1)) * rate;
                    }
                    if (recCursor.getString(9).equalsIgnoreCase("2")) {
                        recordKindNames.add(main.findStringByValue(inKindIds, inKindNames, recCursor.getInt(3)));
                        accountNames.add(main.findStringByValue(inKindIdsAlt, inKindNamesAlt, recCursor.getInt(4)));
                        kindIcons.add(main.findStringByValue(inKindIds, inKindIcons, recCursor.getInt(3)));
                        totalMoney += main.parseFloatSafe(recCursor.getString(1)) * rate;
                    }
                } while (recCursor.moveToNext());
            }
            recCursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refills every lookup list from kind_table, kinds_table, in_kind_table, in_kinds_table,
     * acc_table and item_table. The lists are cleared first so repeated calls do not duplicate
     * entries.
     */
    public void loadKinds(Context c) {
        ValneRiaDatabaseHelper djh = new ValneRiaDatabaseHelper(c);
        SQLiteDatabase db;
        expenseKindNames.clear();
        expenseKindIds.clear();
        expenseKindIcons.clear();
        kindNames.clear();
        kindIds.clear();
        inKindNames.clear();
        inKindIds.clear();
        inKindIcons.clear();
        inKindNamesAlt.clear();
        inKindIdsAlt.clear();
        accountNameList.clear();
        accountIdList.clear();
        accountTypes.clear();
        accountNoteList.clear();
        itemNames.clear();
        itemIds.clear();

        db = djh.openDatabase();
        // Kinds are read in descending order of the sort column, the column that
        // PreAdapter.onSizeChanged writes when a kind row is dragged.
        kindCursor = db.rawQuery("select * from kind_table order by sort desc", null);
        if (kindCursor.moveToFirst()) {
            do {
                expenseKindNames.add(kindCursor.getString(1));
                expenseKindIds.add(kindCursor.getInt(0));
                expenseKindIcons.add(kindCursor.getString(4));
            } while (kindCursor.moveToNext());
        }
        kindCursor.close();
        kindsCursor = djh.getTableCursor("kinds_table");
        if (kindsCursor.moveToFirst()) {
            do {
                kindNames.add(kindsCursor.getString(2));
                kindIds.add(kindsCursor.getInt(0));
            } while (kindsCursor.moveToNext());
        }
        kindsCursor.close();
        db.close();
        db = djh.openDatabase();
        inKindCursor = db.rawQuery("select * from in_kind_table order by sort desc", null);
        if (inKindCursor.moveToFirst()) {
            do {
                inKindNames.add(inKindCursor.getString(1));
                inKindIds.add(inKindCursor.getInt(0));
                inKindIcons.add(inKindCursor.getString(4));
            } while (inKindCursor.moveToNext());
        }
        inKindCursor.close();
        inKindsCursor = djh.getTableCursor("in_kinds_table");
        if (inKindsCursor.moveToFirst()) {
            do {
                inKindNamesAlt.add(inKindsCursor.getString(2));
                inKindIdsAlt.add(inKindsCursor.getInt(0));
            } while (inKindsCursor.moveToNext());
        }
        inKindsCursor.close();
        db.close();
        db = djh.openDatabase();
        // Accounts come in descending accsort order; the entries at one index in the four account
        // lists describe the same account.
        accCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
        if (accCursor.moveToFirst()) {
            do {
                accountNameList.add(accCursor.getString(1));
                accountIdList.add(accCursor.getInt(0));
                accountTypes.add(accCursor.getString(4));
                accountNoteList.add(accCursor.getString(2));
            } while (accCursor.moveToNext());
        }
        accCursor.close();
        itemCursor = djh.getTableCursor("item_table");
        if (itemCursor.moveToFirst()) {
            do {
                itemNames.add(itemCursor.getString(1));
                itemIds.add(itemCursor.getInt(0));
            } while (itemCursor.moveToNext());
        }
        itemCursor.close();
        db.close();
        djh.close();
    }

    @Override
    public int getCount() {
        return recordIds.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the record's rec_table id rather than a row object.
        return recordIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class RecordRowHolder {
        /**
         * account name and note
         */
        TextView name;
        /**
         * amount
         */
        TextView money;
        /**
         * date
         */
        TextView date;
        TextView kind;
        /**
         * kind icon
         */
        ImageView icon;
    }


    /**
     * 設定row的文字以及圖示
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rec_layout, null);
            holder = new RecordRowHolder();
            holder.name = (TextView) convertView.findViewById(R.id.fName);
            holder.money = (TextView) convertView.findViewById(R.id.fMoney);
            holder.date = (TextView) convertView.findViewById(R.id.fDate);
            holder.kind = (TextView) convertView.findViewById(R.id.fKind);
            holder.icon = (ImageView) convertView.findViewById(R.id.fIcon);
            convertView.setTag(holder);
        } else {
            holder = (RecordRowHolder) convertView.getTag();
        }
        // With main.showRate on, the name gets the record's rate appended in the form "(rate:1)".
        if(main.showRate){
            holder.name.setText(displayNames.get(position).toString() + " (" + main.formatAmount(rates.get(position).toString()) + ":1)");
        }else{
            holder.name.setText(displayNames.get(position).toString());
        }
        holder.date.setText(dates.get(position).toString());
        holder.kind.setText(accountNames.get(position).toString());
        // Type "2" rows are blue, with the in sign and the income icon set; type "1" rows are red,
        // with the out sign and the expense icon set. For transfer rows the kind text is replaced
        // by a transfer label.
        if (recordTypes.get(position).toString().equalsIgnoreCase("2")) {
            holder.money.setTextColor(context.getResources().getColor(R.color.blue));
            holder.money.setText(main.inSign + " " + main.signName + " " +main.formatAmount(amounts.get(position).toString()));
            holder.icon.setImageResource(main.resolveDrawableI99(context,kindIcons.get(position).toString()));
            if (transFlags.get(position) != null && transFlags.get(position).equalsIgnoreCase("1")) {
                holder.kind.setText(R.string.text_trans_income);
            }
        }
        if (recordTypes.get(position).toString().equalsIgnoreCase("1")) {
            holder.money.setTextColor(context.getResources().getColor(R.color.red));
            holder.money.setText(main.outSign + " " + main.signName + " " + main.formatAmount(amounts.get(position).toString()));
            holder.icon.setImageResource(main.resolveDrawableK99(context,kindIcons.get(position).toString()));
            if (transFlags.get(position) != null && transFlags.get(position).equalsIgnoreCase("1")) {
                holder.kind.setText(R.string.text_trans_expense);
            }
        }

        // When main.displayImage is on and the record has an image path, the decoded bitmap
        // replaces the kind icon set above.
        if(main.displayImage == true && !AppUtils.isEmpty(imagePaths.get(position))){
            Bitmap bmp = main.decodeSampledBitmap(imagePaths.get(position));
            holder.icon.setImageBitmap(bmp);
        }
        return convertView;
    }

    /**
     * 刪除list裡的資料
     *
     * @param postiotion
     */
    public void removeItem(int postiotion) {
        // A negative position is ignored. Otherwise every per-record list loses the same index,
        // and then the list is told to redraw.
        if (postiotion >= 0) {
            recordIds.remove(postiotion);
            recordTypes.remove(postiotion);
            amounts.remove(postiotion);
            displayNames.remove(postiotion);
            dates.remove(postiotion);
            rates.remove(postiotion);
            recordKindNames.remove(postiotion);
            accountNames.remove(postiotion);
            accountNotes.remove(postiotion);
            accountIds.remove(postiotion);
            kindIcons.remove(postiotion);
            locations.remove(postiotion);
            transFlags.remove(postiotion);
            imagePaths.remove(postiotion);
            notes.remove(postiotion);
            this.notifyDataSetChanged();
        }
    }
}
