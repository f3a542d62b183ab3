/*
 * Builds the four summary rows of a main screen (today, this week, this month and this year) from
 * parallel lists that refresh fills and getView reads by position. refresh loads accounts from
 * acc_table and fills titles, dates and label texts through DateUtils. computeSums then queries
 * rec_table once per period and appends one income string and one expense string, so each row list
 * ends with four entries in the same period order. getCount uses titles, so getView expects every
 * other row list to be at least as long. Call refresh again to rebuild the rows; it opens and
 * closes the database for the sums.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.DateUtils;
import valneria.utils.ThemeLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SummaryAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	/**
	 * Incremented each time getView inflates a new row view, and reset in the constructor.
	 */
	private Integer rowCounter = 0;
	/**
	 * loadAccounts fills this list and the next two from acc_table columns 0, 1 and 2, keeping
	 * them aligned by index; getView does not display them.
	 */
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountTypes = new ArrayList<String>();
	private List<String> titles = new ArrayList<String>();
	private List<String> dates = new ArrayList<String>();
	private List<String> incomeTexts = new ArrayList<String>();
	private List<String> expenseTexts = new ArrayList<String>();
	private List<String> topTexts = new ArrayList<String>();
	private List<String> bodyTexts = new ArrayList<String>();
	private Context context = null;

	private ValneRiaDatabaseHelper dbHelper = null;

	/**
	 * The constructor loads all data, including the database queries, synchronously on the calling
	 * thread.
	 */
	public SummaryAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		rowCounter = 0;
		dbHelper = new ValneRiaDatabaseHelper(context);
		refresh(context);
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	/**
	 * The theme background, icon and body text size are set only when a view is first inflated, so
	 * a recycled view keeps the values it received then. The texts are set on every call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SummaryViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sum_layout, null);

			View view = convertView;
			RelativeLayout bgLayout = (RelativeLayout) view
					.findViewById(R.id.bg_sum_row);
			// Theme key 1 selects trans2 and key 2 selects trans3; any other key falls back to
			// trans_main.
			int bgKey = new ThemeLib(context).getBgKeyAsInt();
			switch (bgKey) {
			case 1:
				bgLayout.setBackgroundResource(R.drawable.trans2);
				break;
			case 2:
				bgLayout.setBackgroundResource(R.drawable.trans3);
				break;
			default:
				bgLayout.setBackgroundResource(R.drawable.trans_main);
				break;
			}

			holder = new SummaryViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.fName);
			holder.sumView = (TextView) convertView.findViewById(R.id.fSum);
			holder.inView = (TextView) convertView.findViewById(R.id.fIn);
			holder.dateView = (TextView) convertView.findViewById(R.id.fDate);
			holder.iconView = (ImageView) convertView.findViewById(R.id.fIcon);
			holder.dailyTopView = (TextView) convertView
					.findViewById(R.id.dailyTop);
			holder.dailyBodyView = (TextView) convertView
					.findViewById(R.id.dailyBody);

			rowCounter = rowCounter + 1;

			if (position == 0) {
				holder.iconView.setImageResource(R.drawable.home_daily);
			}

			if (position == 1) {
				holder.iconView.setImageResource(R.drawable.home_daily);
			}

			if (position == 2) {
				holder.iconView.setImageResource(R.drawable.home_daily);
			}

			if (position == 3) {
				holder.iconView.setImageResource(R.drawable.home_daily);
			}

			// The default body size is 12sp. Position 0 (day of month) gets 20sp and position 2
			// (month name) gets 14sp.
			holder.dailyBodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);

			if (position == 0) {
				holder.dailyBodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						20f);
			}

			if (position == 2) {
				holder.dailyBodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						14f);
			}

			convertView.setTag(holder);
		} else {
			holder = (SummaryViewHolder) convertView.getTag();
		}

		// sumView receives incomeTexts and inView receives expenseTexts for the same position.
		holder.nameView.setText(titles.get(position).toString());
		holder.sumView.setText(incomeTexts.get(position).toString());
		holder.inView.setText(expenseTexts.get(position).toString());
		holder.dateView.setText(dates.get(position).toString());

		holder.dailyTopView.setText(topTexts.get(position).toString());
		holder.dailyBodyView.setText(bodyTexts.get(position).toString());

		return convertView;
	}

	public void refresh(Context context) {

		loadAccounts(context);
	}

	/**
	 * Fills every list except incomeTexts and expenseTexts, which computeSums fills at the end.
	 * Each list is cleared before it is filled, so repeated refresh calls do not grow them. The
	 * order of adds sets the row order: 0 today, 1 week, 2 month, 3 year.
	 */
	private void loadAccounts(Context context) {
		// clear lists
		accountNames.clear();
		accountIds.clear();
		accountTypes.clear();

		// Columns are read by index: 0 is the id, 1 the name and 2 the type. An empty table leaves
		// the three account lists empty.
		Cursor cursor = dbHelper.getTableCursor("acc_table");
		if (cursor.moveToFirst()) {
			do {
				accountNames.add(cursor.getString(1));
				accountIds.add(Integer.valueOf(cursor.getInt(0)));
				accountTypes.add(cursor.getString(2));
			} while (cursor.moveToNext());
		}
		cursor.close();

		dates.clear();
		dates.add(DateUtils.formatToday(0));
		dates.add(DateUtils.formatWeekRange(1));
		dates.add(DateUtils.formatMonthRange(context, 1));
		dates.add(DateUtils.formatYearRange(1));

		titles.clear();
		titles.add(context.getResources().getString(R.string.main_sum1));
		titles.add(context.getResources().getString(R.string.main_sum2));
		// When both main.monthStart and main.monthEnd are 0, the month title is main_sum3 alone;
		// otherwise the main_sum_user text is appended to it.
		if (main.monthStart == 0 && main.monthEnd == 0) {
			titles.add(context.getResources().getString(R.string.main_sum3));
		} else {
			titles.add(context.getResources().getString(R.string.main_sum3)
					+ context.getResources().getString(R.string.main_sum_user));
		}
		titles.add(context.getResources().getString(R.string.main_sum4));

		Calendar calendar = Calendar.getInstance();
		topTexts.clear();
		// Row 3 has an empty top text. The body texts hold the day of month for row 0, the week
		// label for row 1, the month name for row 2 and the year for row 3.
		topTexts.add(DateUtils.weekdayAbbrev(0));
		topTexts.add(Integer.toString(calendar.get(Calendar.YEAR)));
		topTexts.add(Integer.toString(calendar.get(Calendar.YEAR)));
		topTexts.add("");

		bodyTexts.clear();
		bodyTexts.add(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
		bodyTexts.add(context.getResources().getString(R.string.main_week));
		bodyTexts.add(DateUtils.monthName(0));
		bodyTexts.add(Integer.toString(calendar.get(Calendar.YEAR)));

		// Dates and titles are cleared and filled again here, and these final values are what
		// getView shows; today's date now also carries the weekday name.
		dates.clear();
		dates.add(DateUtils.formatToday(0) + " " + DateUtils.weekdayName(0));
		dates.add(DateUtils.formatWeekRange(1));
		dates.add(DateUtils.formatMonthRange(context, 1));
		dates.add(DateUtils.formatYearRange(1));

		titles.clear();
		titles.add(context.getResources().getString(R.string.main_sum1));
		titles.add(context.getResources().getString(R.string.main_sum2));
		if (main.monthStart == 0 && main.monthEnd == 0) {
			titles.add(context.getResources().getString(R.string.main_sum3));
		} else {
			titles.add(context.getResources().getString(R.string.main_sum3)
					+ context.getResources().getString(R.string.main_sum_user));
		}
		titles.add(context.getResources().getString(R.string.main_sum4));
		// Runs last because it appends the income and expense texts in the same period order as
		// the lists above.
		computeSums(context);
	}

	/**
	 * Runs the same five-column query four times with different date bounds. For each fetched row,
	 * i_rev1 equal to 1 is skipped only when main.transEnabled is true. i_type 1 adds to income, 2
	 * adds to expense, and other types are ignored. Each amount is i_money times i_rate, with a
	 * rate of 0 treated as 1. For example, rows (type 1, money 100, rate 0) and (type 2, money 20,
	 * rate 1.5) give mIn 100 and mOut 30.
	 */
	private void computeSums(Context context) {
		SQLiteDatabase db = dbHelper.openDatabase();
		String selectQuery = null;
		Cursor cursor = null;
		float mIn = 0f;
		float mOut = 0f;
		incomeTexts.clear();
		expenseTexts.clear();

		// refresh today sums
		selectQuery = "select " + "i_type"
				+ "," + "i_money" + ","
				+ "i_account" + ","
				+ "i_rev1" + ","
				+ "i_rate" + " FROM "
				+ "rec_table"
				+ " WHERE  "
				+ "i_date"
				+ "=?";

		// Today's rows are matched by exact equality between i_date and DateUtils.formatToday(0),
		// so stored dates must use that same text form.
		cursor = db.rawQuery(selectQuery,
				new String[] { DateUtils.formatToday(0) });
		mIn = 0f;
		mOut = 0f;
		if (cursor.moveToFirst()) {
			do {

				int revType = cursor.getInt(3);
				if ((main.transEnabled && revType != 1)
						|| !main.transEnabled) {
					float exchangeRage = cursor.getFloat(4);
					if (exchangeRage == 0) {
						exchangeRage = 1f;
					}
					if (cursor.getInt(0) == 1) {
						mIn += cursor.getFloat(1) * exchangeRage;
					}

					if (cursor.getInt(0) == 2) {
						mOut += cursor.getFloat(1) * exchangeRage;
					}

				}
			} while (cursor.moveToNext());
		}
		// set today text
		incomeTexts.add(main.outSign + " " + main.signName + " "
				+ main.formatNumber("###,###,##0.##;-###,###,##0.##", mIn));
		expenseTexts.add(main.inSign + " " + main.signName + " " + main.formatNumber("###,###,##0.##;-###,###,##0.##", mOut));

		cursor.close();

		// refresh week sums
		selectQuery = "select " + "i_type"
				+ "," + "i_money" + ","
				+ "i_account" + ","
				+ "i_rev1" + ","
				+ "i_rate" + " FROM "
				+ "rec_table" + " WHERE "
				+ "i_date" + ">=? and "
				+ "i_date" + " <=?";

		// The week bounds are formatWeekRange(2) and formatWeekRange(3), inclusive on both ends
		// through >= and <=.
		cursor = db.rawQuery(
				selectQuery,
				new String[] { DateUtils.formatWeekRange(2),
						DateUtils.formatWeekRange(3) });

		mIn = 0f;
		mOut = 0f;
		if (cursor.moveToFirst()) {
			do {
				int revType = cursor.getInt(3);
				if ((main.transEnabled && revType != 1)
						|| !main.transEnabled) {
					float exchangeRage = cursor.getFloat(4);
					if (exchangeRage == 0) {
						exchangeRage = 1f;
					}
					if (cursor.getInt(0) == 1) {
						mIn += cursor.getFloat(1) * exchangeRage;
					}

					if (cursor.getInt(0) == 2) {
						mOut += cursor.getFloat(1) * exchangeRage;
					}

				}
			} while (cursor.moveToNext());
		}

		// set week text
		incomeTexts.add(main.outSign + " " + main.signName + " "
				+ main.formatNumber("###,###,##0.##;-###,###,##0.##", mIn));
		expenseTexts.add(main.inSign + " " + main.signName + " " + main.formatNumber("###,###,##0.##;-###,###,##0.##", mOut));

		cursor.close();

		// refresh month sums
		selectQuery = "select " + "i_type"
				+ "," + "i_money" + ","
				+ "i_account" + ","
				+ "i_rev1" + ","
				+ "i_rate" + " FROM "
				+ "rec_table" + " WHERE "
				+ "i_date" + ">=? and "
				+ "i_date" + " <=?";

		// The month bounds use the same codes 2 and 3, taken from formatMonthRange, which also
		// takes the context.
		cursor = db.rawQuery(
				selectQuery,
				new String[] {
						DateUtils.formatMonthRange(
								context, 2),
						DateUtils.formatMonthRange(
								context, 3) });

		mIn = 0f;
		mOut = 0f;
		if (cursor.moveToFirst()) {
			do {
				int revType = cursor.getInt(3);
				if ((main.transEnabled && revType != 1)
						|| !main.transEnabled) {

					float exchangeRage = cursor.getFloat(4);
					if (exchangeRage == 0) {
						exchangeRage = 1f;
					}

					if (cursor.getInt(0) == 1) {
						mIn += cursor.getFloat(1) * exchangeRage;
					}

					if (cursor.getInt(0) == 2) {
						mOut += cursor.getFloat(1) * exchangeRage;
					}
				}
			} while (cursor.moveToNext());
		}

		incomeTexts.add(main.outSign + " " + main.signName + " "
				+ main.formatNumber("###,###,##0.##;-###,###,##0.##", mIn));
		expenseTexts.add(main.inSign + " " + main.signName + " " + main.formatNumber("###,###,##0.##;-###,###,##0.##", mOut));

		cursor.close();

		// refresh year sums
		selectQuery = "select " + "i_type"
				+ "," + "i_money" + ","
				+ "i_account" + ","
				+ "i_rev1" + ","
				+ "i_rate" + " FROM "
				+ "rec_table" + " WHERE "
				+ "i_date" + ">=? and "
				+ "i_date" + " <=?";

		// The year bounds use the same codes 2 and 3, taken from formatYearRange.
		cursor = db.rawQuery(
				selectQuery,
				new String[] { DateUtils.formatYearRange(2),
						DateUtils.formatYearRange(3) });

		mIn = 0f;
		mOut = 0f;
		if (cursor.moveToFirst()) {
			do {

				int revType = cursor.getInt(3);
				if ((main.transEnabled && revType != 1)
						|| !main.transEnabled) {

					float exchangeRage = cursor.getFloat(4);
					if (exchangeRage == 0) {
						exchangeRage = 1f;
					}

					if (cursor.getInt(0) == 1) {
						mIn += cursor.getFloat(1) * exchangeRage;
					}

					if (cursor.getInt(0) == 2) {
						mOut += cursor.getFloat(1) * exchangeRage;
					}
				}
			} while (cursor.moveToNext());
		}

		incomeTexts.add(main.outSign + " " + main.signName + " "
				+ main.formatNumber("###,###,##0.##;-###,###,##0.##", mIn));
		expenseTexts.add(main.inSign + " " + main.signName + " " + main.formatNumber("###,###,##0.##;-###,###,##0.##", mOut));

		cursor.close();

		// Closes the database opened at the start of this method; each refresh opens it again
		// through dbHelper.openDatabase.
		db.close();
	}

	/**
	 * Holds the view references for one inflated row so getView looks each one up only once per
	 * view.
	 */
	private class SummaryViewHolder {
		TextView nameView;
		TextView dateView;
		TextView sumView;
		TextView inView;
		ImageView iconView;
		TextView dailyTopView;
		TextView dailyBodyView;
	}
}
