/*
 * Android grid adapter that draws one month as calendar cells, with a header row of week day names
 * and each day's income and expense totals summed from SQLite records. setupCalendar, run by the
 * constructor, sets the year and 1-based month, sizes the grid to 42 or 49 cells and reloads the
 * parallel account lists. loadMonthRecords fills per-day income and expense lists that getView and
 * getBalance read by day of month. getView works out from each position alone whether a cell is a
 * header, a day or a blank, so cells can be drawn in any order. Today's cell and the selected date
 * get their own background colours.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.main;
import valneria.helper.database.ValneRiaDatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Week day labels for the header row, split from a comma-separated string resource; header
     * cells index it by positions 0 to 6, so it needs at least seven entries.
     */
    private String[] weekNames;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * startFound and monthEnded are 0/1 flags; getView rewrites both from the position on every
     * call.
     */
    private int startFound;
    /**
     * After setupCalendar this is the column of day 1 (0 to 6), but getView overwrites it with the
     * grid position of day 1, which counts the seven header cells (7 to 13).
     */
    private int startOffset;
    private int monthEnded;
    private int year;
    /**
     * 1-based month; it is stored into Calendar.MONTH minus one.
     */
    private int month;

    /**
     * Cells reported to the GridView, header row included: 42 for five week rows, 49 for six.
     */
    private int cellCount;
    private List<String> dayTexts;
    /**
     * Totals of the cell drawn last; as fields they keep their values whenever the lookup in
     * getView throws.
     */
    private float expenseTotal;
    private float incomeTotal;
    /**
     * Indexed directly by day of month once loadMonthRecords fills 32 slots (0 to 31); slot 0
     * never receives a record.
     */
    private List<Float> incomes;
    private List<Float> expenses;
    /**
     * Compared against each day cell's year/month/day text built as in getView; null matches no
     * cell.
     */
    private String selectedDate;

    /**
     * Four parallel lists holding one entry per acc_table row, at the same index in each.
     */
    private List<Integer> accountIds;
    private List<String> accountNames;
    private List<String> accountTypes;
    private List<String> accountNotes;

    /**
     * Returns the live list, not a copy; entry i holds the day number text of cell i as last drawn
     * by getView, or an empty string for header and blank cells.
     */
    public List<String> getDayTexts() {
        return this.dayTexts;
    }

    /**
     * View lookups for one day cell, stored as the cell's tag so recycled cells skip findViewById.
     */
    private class DayViewHolder {
        TextView dayText;
        TextView dayOut;
        TextView dayIn;
        TextView dayOutSpot;
        TextView dayInSpot;
        LinearLayout dayBox;
        LinearLayout dayBoxMode1;
        LinearLayout dayBoxMode2;
    }

    /**
     * paramInt is the year and paramInt2 the 1-based month; the defaults assigned here are
     * replaced at once by setupCalendar.
     */
    public CalendarAdapter(Context paramContext, GridView theGrid, int paramInt, int paramInt2) {
        this.weekNames = null;
        this.mContext = null;
        this.startFound = 0;
        this.startOffset = 0;
        this.monthEnded = 0;
        this.year = 2011;
        this.month = 6;
        this.cellCount = 49;
        this.dayTexts = new ArrayList<String>();
        this.incomes = new ArrayList<Float>();
        this.expenses = new ArrayList<Float>();
        this.selectedDate = null;

        this.accountIds = new ArrayList<Integer>();
        this.accountNames = new ArrayList<String>();
        this.accountTypes = new ArrayList<String>();
        this.accountNotes = new ArrayList<String>();
        this.mContext = paramContext;
        this.setupCalendar(paramContext, theGrid, paramInt, paramInt2);
    }

    /**
     * Must run before any getView, because it sets the inflater and week names that getView reads.
     */
    public void setupCalendar(Context paramContext, GridView theGrid, int paramInt1, int paramInt2) {
        weekNames = paramContext.getString(R.string.weeklist).split(",");
        inflater = LayoutInflater.from(paramContext);
        this.year = paramInt1;
        this.month = paramInt2;
        this.startFound = 0;
        this.monthEnded = 0;
        this.startOffset = 0;
        // Each call refills the list with 49 entries. getView writes by position, so the list needs a slot for
        // every cell up to 49.
        this.dayTexts.clear();
        for (int i = 0; i < 49; i++) {
            this.dayTexts.add("");
        }
        Calendar today = Calendar.getInstance();
        // Find the grid cell where the first day of the month falls
        for (int i = 0; i <= 39 + 9; i++) {
            final int weekDay = i % 7 + 1;

            today.set(Calendar.YEAR, this.year);
            today.set(Calendar.MONTH, this.month - 1);
            today.set(Calendar.DATE, 1);

            final int TempDay = today.get(Calendar.DAY_OF_WEEK);
            if (this.startFound == 0) {
                today.set(Calendar.DATE, 1);
                if (weekDay == today.get(Calendar.DAY_OF_WEEK)) {
                    this.startFound = 1;
                    this.startOffset = i;
                }
            }
        }
        // today still points at day 1 of the shown month, so this is that month's length.
        int maxDays = today.getActualMaximum(Calendar.DATE);

        // Five week rows are enough when the month ends before cell 35
        if (this.startOffset + maxDays <= 35) {
            // A 31-day month starting in column 0 needs 31 day cells and fits in 42; starting in
            // column 6 it needs 37 and gets 49. Heights are scaled by the display's scaledDensity.
            ViewGroup.LayoutParams layoutParams = theGrid.getLayoutParams();
            layoutParams.height = (int) (225.0F * paramContext.getResources().getDisplayMetrics().scaledDensity);
            theGrid.setLayoutParams(layoutParams);
            this.cellCount = (42);
        } else {
            ViewGroup.LayoutParams layoutParams = theGrid.getLayoutParams();
            layoutParams.height = (int) (266.0F * paramContext.getResources().getDisplayMetrics().scaledDensity);
            theGrid.setLayoutParams(layoutParams);
            this.cellCount = (49);
        }

        this.startFound = 0;

        loadAccounts(paramContext);
    }

    /**
     * Reads columns 0 (id), 1 (name), 2 (type) and 4 (note) of each acc_table row; clearing first
     * keeps repeated setup calls from duplicating entries.
     */
    private void loadAccounts(Context mContext) {

        ValneRiaDatabaseHelper myDbHelper = new ValneRiaDatabaseHelper(mContext);

        this.accountNames.clear();
        this.accountIds.clear();
        this.accountNotes.clear();
        this.accountTypes.clear();

        Cursor c = myDbHelper.getTableCursor("acc_table");
        // An empty table leaves all four lists empty.
        if (c.moveToFirst()) {
            do {
                accountNames.add(c.getString(1));
                accountIds.add(c.getInt(0));
                accountNotes.add(c.getString(4));
                accountTypes.add(c.getString(2));
            } while (c.moveToNext());
        }
        c.close();
        myDbHelper.close();
    }

    /**
     * day is a day of month; returns that day's income minus expense, e.g. 50 minus 20 gives 30,
     * or 0 while the lists are shorter than the index, as before loadMonthRecords runs.
     */
    public float getBalance(int day) {
        float returnVal = 0;
        if(day < expenses.size() && day < incomes.size())
            returnVal = incomes.get(day) - expenses.get(day);
        return returnVal;
    }

    /**
     * Returns the running expense total of the day holding the last expense row read; rows arrive
     * in date order, so expenses of 10 and 5 on day 3 and 4 on day 7 return 4. Returns 0 with no
     * expense rows.
     */
    public float loadMonthRecords(Context mContext, int thisyear, int thismonth) {
        ValneRiaDatabaseHelper mDBHelper = new ValneRiaDatabaseHelper(mContext);

        float lastExpense = 0;

        // Calendar.getInstance gives a lenient calendar, so a month outside 1 to 12 moves into the
        // next or previous year before the bounds are built.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, thisyear);
        c.set(Calendar.MONTH, thismonth - 1);
        c.set(Calendar.DATE, 1);

        String mYear = Integer.toString(c.get(Calendar.YEAR));
        String mMonth = main.padTwoDigits(c.get(Calendar.MONTH) + 1);
        String mDate = main.padTwoDigits(1);
        // The query below takes every row from this first-day text through the last-day text, both
        // ends included.
        String dateFrom = mYear + "/" + mMonth + "/" + mDate;

        int mclacDate = c.getActualMaximum(Calendar.DATE);
        mDate = main.padTwoDigits(mclacDate);
        String dateTo = c.get(Calendar.YEAR) + "/" + main.padTwoDigits(c.get(Calendar.MONTH) + 1) + "/" + mDate;

        SQLiteDatabase db = mDBHelper.openDatabase();

        final Cursor myCur = db.rawQuery(
                "select  " + "i_type" + "," +
                        "i_money" + "," +
                        "i_account" + "," +
                        "i_rev1" + "," +
                        "i_date" + "," +
                        "i_rate" + " " +
                        " FROM " + "rec_table" +
                        " WHERE  " + "i_date" + ">=? and " + "i_date" +
                        "<=? order by " + "i_date" + " ", new String[]{dateFrom, dateTo});

        this.incomes.clear();
        this.expenses.clear();
        // 32 zero slots let a parsed day from 1 to 31 serve as the index without offset.
        for (int i = 0; i <= 31; i++) {
            this.incomes.add(0.0F);
            this.expenses.add(0.0F);
        }

        if (myCur.moveToFirst()) {
            do {
                // The day is the third slash-separated part of i_date; a non-numeric part throws
                // NumberFormatException.
                int tmpIndex = Integer.parseInt(myCur.getString(4).split("/")[2]);
                int notER = myCur.getInt(3);
                // With main.transEnabled set, rows whose i_rev1 is 1 are left out; otherwise every
                // row counts.
                if ((main.transEnabled && notER != 1) || !main.transEnabled) {
                    float exchangeRate = myCur.getFloat(5);
                    // A stored rate of 0 leaves the amount unchanged.
                    if (exchangeRate == 0)
                        exchangeRate = 1F;

                    // i_type 1 adds to expenses and 2 to incomes; rows of any other type add
                    // nothing.
                    if (myCur.getInt(0) == 1) {

                        lastExpense = expenses.get(tmpIndex) + (myCur.getFloat(1) * exchangeRate);
                        expenses.set(tmpIndex, lastExpense);
                    }
                    if (myCur.getInt(0) == 2) {

                        float tempMoney = incomes.get(tmpIndex) + (exchangeRate * myCur.getFloat(1));
                        incomes.set(tmpIndex, tempMoney);
                    }
                }
            } while (myCur.moveToNext());
        }
        myCur.close();
        db.close();

        return lastExpense;
    }

    /**
     * Takes effect on the next getView; the text must match the cell's date text apart from case.
     */
    public void setSelectedDate(String date) {
        selectedDate = date;
    }

    @Override
    public int getCount() {
        // Includes the seven header cells.
        return this.cellCount;
    }

    @Override
    public Object getItem(int paramInt) {
        return null;
    }

    @Override
    public long getItemId(int paramInt) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup paramViewGroup) {

        final DayViewHolder holder;
        final View itemView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.day_cell, null);
            holder = new DayViewHolder();
            holder.dayText = ((TextView) convertView.findViewById(R.id.DayText));
            holder.dayOut = ((TextView) convertView.findViewById(R.id.DayOut));
            holder.dayIn = ((TextView) convertView.findViewById(R.id.DayIn));
            holder.dayBox = ((LinearLayout) convertView.findViewById(R.id.DayBox));
            holder.dayBoxMode1 = ((LinearLayout) convertView.findViewById(R.id.DayBoxMode1));
            holder.dayBoxMode2 = ((LinearLayout) convertView.findViewById(R.id.DayBoxMode2));
            holder.dayOutSpot = ((TextView) convertView.findViewById(R.id.DayOutSpot));
            holder.dayInSpot = ((TextView) convertView.findViewById(R.id.DayInSpot));

            // The display mode is applied only when a cell is inflated; mode 0 shows marker spots,
            // any other value shows amounts.
            if (main.calendarDisplay == 0) {
                holder.dayBoxMode1.setVisibility(View.VISIBLE);
                holder.dayBoxMode2.setVisibility(View.GONE);
            } else {
                holder.dayBoxMode1.setVisibility(View.GONE);
                holder.dayBoxMode2.setVisibility(View.VISIBLE);
            }
            convertView.setTag(holder);
        } else {
            holder = (DayViewHolder) convertView.getTag();
        }

        // Cleared first so the entry stays empty unless the cell falls inside the month.
        dayTexts.set(position, "");
        // The first row holds the week day names
        if (position <= 6) {
            holder.dayText.setText(weekNames[position]);
            holder.dayText.setBackgroundColor(Color.TRANSPARENT);
            holder.dayOut.setText("");
            holder.dayIn.setText("");
            holder.dayBox.setVisibility(View.GONE);
            holder.dayOutSpot.setVisibility(View.GONE);
            holder.dayInSpot.setVisibility(View.GONE);
        } else {
            // Columns give 1 to 7 left to right, the same numbering as Calendar.DAY_OF_WEEK, which
            // is how day 1 lands in its own column.
            int weekDay = position % 7 + 1;

            Calendar c = Calendar.getInstance();
            // Today's date text is taken before the calendar is moved to the shown month.
            String dateNow = c.get(Calendar.YEAR) + "/" + main.padTwoDigits(c.get(Calendar.MONTH) + 1) + "/" + main.padTwoDigits(c.get(Calendar.DATE));

            c.set(Calendar.YEAR, this.year);
            c.set(Calendar.MONTH, this.month - 1);
            c.set(Calendar.DATE, 1);

            Integer TempYear = c.get(Calendar.YEAR);
            Integer TempMonth = c.get(Calendar.MONTH) + 1;
            Integer TempDay = c.get(Calendar.DATE);

            int TheDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // The first day's cell and the month end are worked out from the position, so cells
            // may be drawn in any order and more than once.
            this.startOffset = 6 + TheDayOfWeek;
            this.startFound = (position >= this.startOffset) ? 1 : 0;
            // A month starting on Wednesday (DAY_OF_WEEK 4) puts day 1 at position 10, row 1
            // column 3; with 30 days, day 30 sits at position 39 and positions from 40 on are past
            // the end.
            this.monthEnded = (position - this.startOffset + 1 > c.getActualMaximum(Calendar.DATE)) ? 1 : 0;

            if (weekDay == 7)
                holder.dayText.setBackgroundColor(Color.argb(128, 44, 188, 44));
            else if (weekDay == 1)
                holder.dayText.setBackgroundColor(Color.argb(128, 255, 119, 119));
            else
                holder.dayText.setBackgroundColor(Color.argb(128, 85, 85, 85));

            holder.dayBox.setBackgroundColor(Color.TRANSPARENT);

            if ((this.startFound == 1) && (this.monthEnded == 0)) {
                int dayIndex = position - this.startOffset + 1;

                // If the lists were never filled, the lookup throws, the trace is printed, and the
                // totals keep the values of the cell drawn before.
                if (dayIndex >= 0) {

                    try {
                        expenseTotal = expenses.get(dayIndex);
                        incomeTotal = incomes.get(dayIndex);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (cellCount <= dayIndex) {
                    cellCount = dayIndex;
                }

                holder.dayBox.setVisibility(View.VISIBLE);
                holder.dayText.setText(main.padTwoDigits(position - this.startOffset + 1));

                // Mode 0 marks each nonzero total with a spot only; other modes print the amounts
                // with their sign prefixes.
                if (main.calendarDisplay == 0) {
                    if (expenseTotal != 0)
                        holder.dayOutSpot.setVisibility(View.VISIBLE);
                    else
                        holder.dayOutSpot.setVisibility(View.GONE);

                    if (incomeTotal != 0)
                        holder.dayInSpot.setVisibility(View.VISIBLE);
                    else
                        holder.dayInSpot.setVisibility(View.GONE);
                } else {
                    if (expenseTotal != 0) {
                        holder.dayOut.setText(main.outSign + main.signName + main.formatNumber("########0;-#######0", expenseTotal));
                    } else
                        holder.dayOut.setText("");

                    if (incomeTotal != 0) {
                        holder.dayIn.setText(main.inSign + main.signName + main.formatNumber("########0;-#######0", incomeTotal));
                    } else
                        holder.dayIn.setText("");

                    // Long amounts are shown in units of ten thousand
                    if (main.formatNumber("########0;-#######0", expenseTotal).length() >= 6)
                        holder.dayOut.setText(main.outSign + main.signName + main.formatNumber("########0;-########0", (expenseTotal / 10000.0F)) + "m");

                    // Text of six or more characters, such as 250000, is replaced by the amount
                    // divided by 10000 plus an m suffix, so 250000 shows as 25m.
                    if (main.formatNumber("########0;-#######0", incomeTotal).length() >= 6)
                        holder.dayIn.setText(main.inSign + main.signName + main.formatNumber("########0;-########0", (incomeTotal / 10000.0F)) + "m");
                }

                dayTexts.set(position, main.padTwoDigits(position - this.startOffset + 1));

                // Built the same way as dateNow so the two match on today's cell.
                String str_date = TempYear.toString() + "/" + main.padTwoDigits(TempMonth.intValue()) + "/" + main.padTwoDigits(position - this.startOffset + 1);

                if (str_date.equalsIgnoreCase(dateNow)) {
                    holder.dayBox.setBackgroundColor(Color.argb(128, 99, 172, 239));
                }

                // Checked after the today colour, so the selection colour wins when both dates
                // fall on one cell; a null selectedDate never matches.
                if (str_date.equalsIgnoreCase(selectedDate)) {
                    holder.dayBox.setBackgroundColor(Color.argb(128, 255, 170, 170));
                }

            } else {
                // Cells before day 1 and after the month end stay visible but blank, keeping the
                // week columns aligned.
                holder.dayBox.setVisibility(View.VISIBLE);
                holder.dayText.setText("");
                holder.dayOut.setText("");
                holder.dayIn.setText("");
                dayTexts.set(position, "");
                holder.dayOutSpot.setVisibility(View.GONE);
                holder.dayInSpot.setVisibility(View.GONE);
            }

            // Stop filling cells once the last day of the month is reached
            if (this.startFound == 1) {

                // Rolling day 1 back by one wraps to the last day of the same month, since roll
                // leaves the month and year unchanged.
                c.set(Calendar.DATE, 1);
                c.roll(Calendar.DATE, -1);
                TempYear = c.get(Calendar.YEAR);
                TempMonth = c.get(Calendar.MONTH) + 1;
                Integer LastMonthDay = c.get(Calendar.DATE);

                int TempCurDay = position - this.startOffset + 1;
                if (TempCurDay >= LastMonthDay.intValue())
                    this.monthEnded = 1;
            }
        }

        itemView = convertView;

        return itemView;

    }
}
