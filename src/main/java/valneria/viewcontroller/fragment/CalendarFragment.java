/*
 * Shows one month as a grid of days above a list of records, with a month and year header and a
 * summary line giving the selected day's date, weekday and balance. monthOffset is passed to
 * DateUtils.formatMonthRangeOffset to pick the month shown; navigation recomputes startDate and
 * endDate from it and redraws the grid through updateMonth. A day tap stores curDate and a new
 * args bundle, and that bundle drives the RecordAdapter list. Long-pressing a day, pressing the
 * add button or long-pressing a record opens a choice dialog that launches
 * ExpenseManagerController or RecView for a result, or edits, maps or deletes a record. Record
 * actions cast the host activity to MainMenu to refresh every fragment, and on resume or an OK
 * result refresh rebuilds the list and month from the stored fields.
 */
package valneria.viewcontroller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.RecView;
import valneria.viewcontroller.adapter.CalendarAdapter;
import valneria.viewcontroller.adapter.RecordAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import android.support.v4.content.ContextCompat;

public class CalendarFragment extends BaseFragment {
    /**
     * Dates are slash-separated strings split into year, month and day, and the month part is
     * 1-based because it indexes monl[month - 1]. startDate and endDate follow monthOffset, while
     * curDate is the selected day, whose day part comes straight from the grid cell text and may
     * lack a leading zero.
     */
    private String startDate, endDate, curDate;
    /**
     * Month shift handed to DateUtils.formatMonthRangeOffset; the arrow buttons step it by one,
     * and tapping the month or year label sets it back to 0.
     */
    private int monthOffset;
    /**
     * Initial arguments, built once in onCreateView; month navigation reads its curDate back to
     * reset the selected day.
     */
    private Bundle defaultArgs;
    /**
     * Query handed to RecordAdapter.reload. It starts as the same Bundle object as defaultArgs and
     * is replaced on each day tap; month navigation changes startDate and endDate but leaves args
     * as it was.
     */
    private Bundle args;

    private Button lastMonthButton, nextMonthButton, addButton;

    private TextView dateText;
    private TextView moneyText;
    private TextView rangeText;
    private TextView yearText;
    /**
     * Grid position of the last tapped or long-pressed day. The add dialogs treat 0 as no
     * selection and fall back to today's day of month.
     */
    private int selectedIndex = 0;
    /**
     * List position of the record last clicked or long-pressed, read later inside dialog callbacks
     * that run after the listener has returned.
     */
    private Integer selectedPos = -1;
    /**
     * calGrid, calAdapter and recAdapter are public but reassigned here; calAdapter is replaced on
     * every day tap, so outside code holding an earlier reference keeps the old adapter.
     */
    public GridView calGrid;
    public CalendarAdapter calAdapter;
    public RecordAdapter recAdapter;
    private ListView recList;
    private View.OnTouchListener touchListener;
    private SharedPreferences prefs;

    /**
     * Refreshes only on RESULT_OK; requestCode and data are never read, so every accepted result
     * leads to the same full refresh.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters of the root element are not applied.
        View rootView = inflater.inflate(R.layout.calendarview, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference is stored as a string; a non-numeric value throws NumberFormatException
        // here.
        main.calendarDisplay = Integer.parseInt(prefs.getString("keyCalendarDisplay", "0"));

        LinearLayout bg_calendar = (LinearLayout) rootView.findViewById(R.id.bg_calendar);
        dateText = (TextView) rootView.findViewById(R.id.text_date);
        moneyText = (TextView) rootView.findViewById(R.id.text_money);

        // startDate and endDate come from DateUtils with selectors 2 and 3, the same selectors
        // used later with monthOffset; kind "-1" and add 0 complete the starting query.
        defaultArgs = new Bundle();
        defaultArgs.putString("kind", "-1");
        defaultArgs.putString("curDate", DateUtils.formatDayShifted(0, 0));
        defaultArgs.putString("startDate", DateUtils.formatMonthRange(getActivity(), 2));
        defaultArgs.putString("endDate", DateUtils.formatMonthRange(getActivity(), 3));
        defaultArgs.putInt("add", 0);

        startDate = defaultArgs.getString("startDate");
        endDate = defaultArgs.getString("endDate");
        curDate = defaultArgs.getString("curDate");
        monthOffset = defaultArgs.getInt("add");
        args = defaultArgs;

        rangeText = (TextView) rootView.findViewById(R.id.cal_queryRange);
        yearText = (TextView) rootView.findViewById(R.id.cal_year);
        // monl must hold at least twelve comma-separated month names, indexed by month - 1.
        String[] monl = getString(R.string.monlist).split(",");

        Calendar cal = Calendar.getInstance();
        String[] selectDate = startDate.split("/");
        cal.set(Integer.parseInt(selectDate[0]), Integer.parseInt(selectDate[1]), Integer.parseInt(selectDate[2]));
        rangeText.setText(monl[Integer.parseInt(selectDate[1]) - 1]);
        yearText.setText(selectDate[0]);


        calGrid = (GridView) rootView.findViewById(R.id.gridview);
        // The grid is built for startDate's year and month, and records are loaded and curDate
        // marked before binding, so the first draw shows both.
        calAdapter = new CalendarAdapter(getActivity(), calGrid,
                Integer.parseInt(selectDate[0]),
                Integer.parseInt(selectDate[1]));
        calAdapter.loadMonthRecords(getActivity(), Integer.parseInt(selectDate[0]), Integer.parseInt(selectDate[1]));
        calAdapter.setSelectedDate(curDate);
        calGrid.setAdapter(calAdapter);
        // Returning false leaves every touch unconsumed, so the GridView's own click and
        // long-click handling still runs.
        calGrid.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        calGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A cell whose text is empty is ignored; only cells showing a day number respond.
                List<String> dayTexts = calAdapter.getDayTexts();
                selectedIndex = position;
                if (!dayTexts.get(selectedIndex).toString().equalsIgnoreCase("")) {
                    AnalyticsTracker.trackChart(getActivity(), "月曆-點擊日期");
                    main.vibrate2(getActivity());
                    // Year and month come from startDate and the day from the cell text as is. For
                    // startDate split into Y, M and a day, and cell text "7", curDate becomes
                    // "Y/M/7".
                    String[] selectDate = startDate.split("/");
                    Bundle oTable = new Bundle();
                    // Only curDate differs from the previous args; the kind and add keys of
                    // defaultArgs are not carried into the new bundle.
                    oTable.putString("startDate", args.getString("startDate"));
                    oTable.putString("endDate", args.getString("endDate"));
                    oTable.putString("curDate", selectDate[0]
                            + "/" + selectDate[1]
                            + "/" + dayTexts.get(selectedIndex));
                    curDate = selectDate[0]
                            + "/" + selectDate[1]
                            + "/" + dayTexts.get(selectedIndex);
                    args = oTable;

                    // A fresh adapter replaces calAdapter on every tap, so later calls to
                    // getBalance and getDayTexts read the new one.
                    calAdapter = new CalendarAdapter(getActivity(), calGrid,
                            Integer.parseInt(selectDate[0]),
                            Integer.parseInt(selectDate[1]));
                    calAdapter.loadMonthRecords(getActivity(), Integer.parseInt(selectDate[0]), Integer.parseInt(selectDate[1]));
                    calAdapter.setSelectedDate(curDate);
                    calGrid.setAdapter(calAdapter);
                    recAdapter.reload(getActivity(), oTable);
                    recAdapter.notifyDataSetChanged();
                    // Runs after the new adapter has loaded the month, because the balance shown
                    // is read from calAdapter.
                    showDateSummary(curDate);
                }
            }
        });
        calGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Same empty-cell check as a tap; a long press on an empty cell opens nothing but
                // still returns true.
                List<String> dayTexts = calAdapter.getDayTexts();
                selectedIndex = position;
                if (!dayTexts.get(selectedIndex).toString().equalsIgnoreCase("")) {
                    List<String> options = new ArrayList<String>();
                    options.add(getResources().getString(R.string.main_menua));
                    options.add(getResources().getString(R.string.main_menub));
                    options.add(getResources().getString(R.string.main_menuc));
                    CharSequence[] list = options.toArray(new String[options.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Each choice cancels the dialog first; with three items, exactly one of the
                    // index checks below matches.
                    builder.setSingleChoiceItems(list, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.cancel();
                                    // Expense entry: kind "1001", modeType 1 and request code
                                    // 1001, dated on the pressed day of the displayed month.
                                    if (item == 0) {
                                        AnalyticsTracker.trackChart(getActivity(), "月曆-長壓日期選擇新增支出");
                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(), ExpenseManagerController.class);
                                        Calendar cal = Calendar.getInstance();
                                        String[] selectDate = startDate.split("/");
                                        cal.set(Integer.parseInt(selectDate[0]), Integer.parseInt(selectDate[1]), Integer.parseInt(selectDate[2]));
                                        Bundle bundle = new Bundle();
                                        bundle.putString("kind", "1001");
                                        // selectedDay pads single-digit cell text, so this date
                                        // always has a two-digit day, unlike a curDate built from
                                        // a tap.
                                        bundle.putString("exdate", selectDate[0] + "/" +
                                                selectDate[1] + "/" + selectedDay());
                                        bundle.putInt("modeType", 1);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 1001);
                                        getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
                                    }

                                    // Income entry: kind "1002", modeType 2 and request code 1002,
                                    // with the same date rule as the expense entry.
                                    if (item == 1) {
                                        AnalyticsTracker.trackChart(getActivity(), "月曆-長壓日期選擇新增收入");
                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(), ExpenseManagerController.class);
                                        Calendar cal = Calendar.getInstance();
                                        String[] selectDate = startDate.split("/");
                                        cal.set(Integer.parseInt(selectDate[0]), Integer.parseInt(selectDate[1]), Integer.parseInt(selectDate[2]));
                                        Bundle bundle = new Bundle();
                                        bundle.putString("kind", "1002");
                                        bundle.putString("exdate", selectDate[0] + "/" +
                                                selectDate[1] + "/" + selectedDay());
                                        bundle.putInt("modeType", 2);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 1002);
                                        getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
                                    }

                                    // Transfer entry carries no kind, uses modeType 3 and request
                                    // code 3001, and uses startDate's own day part instead of
                                    // selectedDay() when position 0 was pressed.
                                    if (item == 2) {
                                        AnalyticsTracker.trackChart(getActivity(), "月曆-長壓日期選擇新增轉帳");
                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(), ExpenseManagerController.class);
                                        Calendar cal = Calendar.getInstance();
                                        String[] selectDate = startDate.split("/");
                                        cal.set(Integer.parseInt(selectDate[0]), Integer.parseInt(selectDate[1]), Integer.parseInt(selectDate[2]));
                                        Bundle bundle = new Bundle();
                                        if (selectedIndex != 0) {
                                            bundle.putString("exdate", selectDate[0] + "/" +
                                                    selectDate[1] + "/" + selectedDay());
                                        } else {
                                            bundle.putString("exdate", selectDate[0] + "/" +
                                                    selectDate[1] + "/" + selectDate[2]);
                                        }
                                        bundle.putInt("modeType", 3);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 3001);
                                        getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
                                    }
                                }
                            }
                    );
                    builder.setTitle(getResources().getString(R.string.main_menu3_title));
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The vibration comes after the dialog is shown and runs only when
                    // main.vibrateEnabled is set.
                    if (main.vibrateEnabled) {
                        Vibrator vibrator01;
                        vibrator01 = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                        vibrator01.vibrate(main.vibrateDuration);
                    }
                }
                // Returning true consumes the long press, so the item-click listener does not also
                // fire for it.
                return true;
            }
        });

        recList = new ListView(getActivity());
        recList = (ListView) rootView.findViewById(R.id.cal_reclist);
        recAdapter = new RecordAdapter(getActivity());
        recAdapter.reload(getActivity(), args);
        recList.setAdapter(recAdapter);
        recList.setOnTouchListener(touchListener);
        // Taps and long presses on records go to the listener fields below, both of which act on a
        // position within recAdapter.
        recList.setOnItemClickListener(itemClickListener);
        recList.setOnItemLongClickListener(longClickListener);
        // Dividers use the list_line color at a height of 1 pixel.
        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.list_line));
        recList.setDivider(sage);
        recList.setDividerHeight(1);
        registerForContextMenu(recList);

        lastMonthButton = (Button) rootView.findViewById(R.id.mBtnLastMonth);
        nextMonthButton = (Button) rootView.findViewById(R.id.mBtnNextMonth);
        addButton = (Button) rootView.findViewById(R.id.mBtnCalAdd);

        // Both arrow buttons share monthNavListener, which tells them apart by view identity; the
        // month and year labels jump back through todayListener.
        lastMonthButton.setOnClickListener(monthNavListener);
        nextMonthButton.setOnClickListener(monthNavListener);
        addButton.setOnClickListener(addClickListener);
        rangeText.setOnClickListener(todayListener);
        yearText.setOnClickListener(todayListener);

        // Fills the summary line for the initial curDate once both adapters exist.
        showDateSummary(curDate);

        return rootView;
    }

    /**
     * Record menu with three actions: edit, view location and delete. selectedPos is stored first
     * because the dialog callbacks run after this method returns.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPos = position;
            List<String> options = new ArrayList<String>();
            options.add(getResources().getString(R.string.rec_menu1));
            options.add(getResources().getString(R.string.rec_menu2));
            options.add(getResources().getString(R.string.rec_menu3));
            CharSequence[] list = options.toArray(new String[options.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.cancel();
                    if (item == 0) {
                        AnalyticsTracker.trackChart(getActivity(), "月曆列表-長壓編輯資料");
                        // refreshFragments runs right after the editor is opened, not when it
                        // returns, and needs the host activity to be MainMenu.
                        recAdapter.openRecordEditor(getActivity(), selectedPos);
                        ((MainMenu) getActivity()).refreshFragments();
                    }
                    if (item == 1) {
                        AnalyticsTracker.trackChart(getActivity(), "月曆列表-長壓查看地點");
                        recAdapter.openMap(getActivity(), selectedPos);
                    }
                    if (item == 2) {
                        AnalyticsTracker.trackChart(getActivity(), "月曆列表-長壓刪除");
                        // The record is deleted only when the confirm callback reports ok, and the
                        // refresh then goes through MainMenu.
                        DialogUtilis.showConfirmDialog(getActivity(), getString(R.string.alert_title), getString(R.string.title_delete_sure), new DialogUtilis.ConfirmCallback() {
                            @Override
                            public void onConfirm(boolean ok) {
                                if (ok) {
                                    recAdapter.deleteRecord(getActivity(), selectedPos.intValue());
                                    ((MainMenu) getActivity()).refreshFragments();
                                }
                            }
                        });
                    }
                }
            });
            builder.setTitle(getResources().getString(R.string.main_menu3_title));
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            if (main.vibrateEnabled) {
                Vibrator vibrator01;
                vibrator01 = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                vibrator01.vibrate(main.vibrateDuration);
            }
            return true;
        }
    };

    /**
     * A plain tap on a record opens its editor directly, with no menu.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AnalyticsTracker.trackChart(getActivity(), "月曆列表-點擊編輯記錄");
            selectedPos = position;

            main.vibrate2(getActivity());

            // Same pattern as the long-press edit: the fragments are refreshed immediately after
            // the editor is opened.
            recAdapter.openRecordEditor(getActivity(), selectedPos);
            ((MainMenu) getActivity()).refreshFragments();
        }
    };

    /**
     * Vibrates before building the dialog, whereas the long-press paths vibrate after showing
     * theirs.
     */
    private Button.OnClickListener addClickListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (main.vibrateEnabled) {
                Vibrator vibrator01;
                vibrator01 = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                vibrator01.vibrate(main.vibrateDuration);
            }
            List<String> options = new ArrayList<String>();
            options.add(getResources().getString(R.string.main_menua));
            options.add(getResources().getString(R.string.main_menub));
            options.add(getResources().getString(R.string.main_menuc));
            options.add(getResources().getString(R.string.main_menud));
            CharSequence[] list = options.toArray(new String[options.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Four choices: expense, income, transfer and a detail view, each started for a
            // result.
            builder.setSingleChoiceItems(list, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.cancel();
                            if (item == 0) {
                                AnalyticsTracker.trackChart(getActivity(), "月曆新增按鈕-新增支出");
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), ExpenseManagerController.class);
                                Calendar cal = Calendar.getInstance();
                                // The day part of startDate is replaced with today's day of month,
                                // zero-padded by main.padTwoDigits, and used when no cell is
                                // selected. If today is the 9th and selectedIndex is 0, exdate
                                // becomes "Y/M/09" for the displayed year Y and month M.
                                String[] selectDate = startDate.split("/");
                                selectDate[2] = main.padTwoDigits(cal.get(Calendar.DATE));
                                Bundle bundle = new Bundle();
                                bundle.putString("kind", "1001");
                                // A selection left at grid position 0 is indistinguishable from no
                                // selection and also falls back to today.
                                if (selectedIndex != 0) {
                                    bundle.putString("exdate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + selectedDay());
                                } else {
                                    bundle.putString("exdate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + selectDate[2]);
                                }
                                bundle.putInt("modeType", 1);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 1001);
                                getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
                            }

                            if (item == 1) {
                                AnalyticsTracker.trackChart(getActivity(), "月曆新增按鈕-新增收入");
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), ExpenseManagerController.class);
                                Calendar cal = Calendar.getInstance();
                                String[] selectDate = startDate.split("/");
                                selectDate[2] = main.padTwoDigits(cal.get(Calendar.DATE));
                                Bundle bundle = new Bundle();
                                bundle.putString("kind", "1002");
                                bundle.putInt("modeType", 2);
                                if (selectedIndex != 0) {
                                    bundle.putString("exdate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + selectedDay());
                                } else {
                                    bundle.putString("exdate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + selectDate[2]);
                                }
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 1002);
                                getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
                            }

                            // Transfer: same date rule as the two entries above, no kind, modeType
                            // 3 and request code 3001.
                            if (item == 2) {
                                AnalyticsTracker.trackChart(getActivity(), "月曆新增按鈕-新增轉帳");
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), ExpenseManagerController.class);
                                Calendar cal = Calendar.getInstance();
                                String[] selectDate = startDate.split("/");
                                selectDate[2] = main.padTwoDigits(cal.get(Calendar.DATE));
                                Bundle bundle = new Bundle();
                                if (selectedIndex != 0) {
                                    bundle.putString("exdate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + selectedDay());
                                } else {
                                    bundle.putString("exdate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + selectDate[2]);
                                }
                                bundle.putInt("modeType", 3);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 3001);
                                getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
                            }

                            // Detail view: RecView gets type 1, a one-day range whose startDate
                            // and endDate are the same day, and the key "wedget" set to 1; no
                            // transition override follows this launch.
                            if (item == 3) {
                                AnalyticsTracker.trackChart(getActivity(), "月曆新增按鈕-查看明細");
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), RecView.class);
                                Calendar cal = Calendar.getInstance();
                                // today is read before cal is overwritten with startDate's fields.
                                int today = cal.get(Calendar.DATE);
                                String[] selectDate = startDate.split("/");
                                cal.set(Integer.parseInt(selectDate[0]), Integer.parseInt(selectDate[1]), Integer.parseInt(selectDate[2]));
                                Bundle bundle = new Bundle();
                                bundle.putInt("type", 1);
                                if (selectedIndex != 0) {
                                    bundle.putString("startDate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + selectedDay());
                                    bundle.putString("endDate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + selectedDay());
                                } else {
                                    bundle.putString("startDate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + main.padTwoDigits(today));
                                    bundle.putString("endDate", selectDate[0] + "/" +
                                            selectDate[1] + "/" + main.padTwoDigits(today));
                                }
                                bundle.putInt("wedget", 1);

                                intent.putExtras(bundle);
                                startActivityForResult(intent, 2001);
                            }
                        }
                    }
            );
            builder.setTitle(getResources().getString(R.string.main_menu3_title));
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Steps monthOffset by one in either direction, recomputes the range, clears the day selection
     * and redraws. curDate goes back to the day stored in defaultArgs even when that day lies in
     * another month, and the summary line is not redrawn here.
     */
    private View.OnClickListener monthNavListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            main.vibrate2(getActivity());
            if (v == lastMonthButton) {
                AnalyticsTracker.trackChart(getActivity(), "月曆左右日期按鈕-上一個月");
                monthOffset = monthOffset - 1;
            } else if (v == nextMonthButton) {
                AnalyticsTracker.trackChart(getActivity(), "月曆左右日期按鈕-下一個月");
                monthOffset = monthOffset + 1;
            }

            // The bounds are always recomputed from monthOffset, never from their previous values.
            startDate = DateUtils.formatMonthRangeOffset(getActivity(), 2, monthOffset);
            endDate = DateUtils.formatMonthRangeOffset(getActivity(), 3, monthOffset);

            curDate = defaultArgs.getString("curDate");
            selectedIndex = 0;
            String[] selectDate = startDate.split("/");
            updateMonth(selectDate[0], selectDate[1]);
        }

    };

    /**
     * Returns to monthOffset 0. selectedIndex is kept when the view is already at offset 0, so a
     * day chosen there stays the target of the add dialog, and curDate is left unchanged.
     */
    private View.OnClickListener todayListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AnalyticsTracker.trackChart(getActivity(), "月曆-跳回原本日期");
            main.vibrate2(getActivity());
            if (monthOffset != 0) selectedIndex = 0;
            monthOffset = 0;
            startDate = DateUtils.formatMonthRangeOffset(getActivity(), 2, monthOffset);
            endDate = DateUtils.formatMonthRangeOffset(getActivity(), 3, monthOffset);

            String[] selectDate = startDate.split("/");
            updateMonth(selectDate[0], selectDate[1]);
        }

    };

    /**
     * super.onResume() runs first. The theme is applied before refresh so that the redrawn views take
     * their final colors.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloads with the stored args before theming; refresh then reloads again and also redraws
        // the month.
        recAdapter.reload(getActivity(), args);
        applyTheme();

        refresh();
    }

    /**
     * Does nothing when getActivity() is null or finishing. Any exception is printed and swallowed, so the
     * views may be left partly updated.
     */
    public void refresh() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        try {
            if (args != null) {

                if (recAdapter == null) {
                    recAdapter = new RecordAdapter(getActivity());
                }

                recAdapter.reload(getActivity(), args);
                recAdapter.notifyDataSetChanged();

                // The range is rebuilt from monthOffset, so the grid stays on the month the user
                // last navigated to.
                startDate = DateUtils.formatMonthRangeOffset(getActivity(), 2, monthOffset);
                endDate = DateUtils.formatMonthRangeOffset(getActivity(), 3, monthOffset);
                String[] selectDate = startDate.split("/");

                updateMonth(selectDate[0], selectDate[1]);
                // The summary is redrawn only when curDate lies in the displayed year and month.
                // The parts are compared as integers, so "05" and "5" match, and after navigating
                // away from curDate's month the summary keeps its last text.
                String[] cur = curDate.split("/");
                if (Integer.parseInt(cur[0]) == Integer.parseInt(selectDate[0])
                        && Integer.parseInt(cur[1]) == Integer.parseInt(selectDate[1])) {
                    showDateSummary(curDate);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Redraws the grid for the given year and month strings, which must parse as integers with the
     * month in 1 to 12.
     */
    private void updateMonth(String selectYear, String selectMonth) {
        String[] monl = getString(R.string.monlist).split(",");



        // An existing adapter is reset through setupCalendar rather than replaced; a new one is
        // built only when none exists.
        if (calAdapter == null) {
            calAdapter = new CalendarAdapter(getActivity(), calGrid,
                    Integer.parseInt(selectYear), Integer.parseInt(selectMonth));
        } else {
            calAdapter.setupCalendar(getActivity(), calGrid,
                    Integer.parseInt(selectYear), Integer.parseInt(selectMonth));
        }
        // Records load and the selection is set before rebinding, so the redraw shows both; the
        // month and year labels update last.
        calAdapter.loadMonthRecords(getActivity(), Integer.parseInt(selectYear), Integer.parseInt(selectMonth));
        calAdapter.setSelectedDate(curDate);
        calGrid.setAdapter(calAdapter);
        calAdapter.notifyDataSetChanged();
        rangeText.setText(monl[Integer.valueOf(selectMonth) - 1]);
        yearText.setText(selectYear);

    }



    // Shows the date with its weekday and the balance of that day.
    private void showDateSummary(String curDate) {
        // curDate must have three numeric parts, year, 1-based month and day, or the parsing below
        // throws.
        String date[] = curDate.split("/");
        String[] weekList = getString(R.string.weeklist).split(",");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Integer.valueOf(date[0]));
        // Calendar months are 0-based, hence the minus 1. DAY_OF_WEEK runs from 1 to 7 starting on
        // Sunday, so weeklist needs seven names beginning with Sunday, indexed 0 to 6.
        cal.set(Calendar.MONTH, Integer.valueOf(date[1]) - 1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(date[2]));
        Integer dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        dateText.setText(curDate + "  " + weekList[dayOfWeek]);
        // The balance is looked up by day of month only, in whichever month calAdapter last
        // loaded.
        float monthTotal = calAdapter.getBalance(Integer.valueOf(date[2]));
        // Zero and positive totals get main.inSign; negative ones get main.outSign with the value
        // negated, so the formatted number never carries a minus. For example, -150.5 shows as
        // outSign, signName, then "150.5".
        if (monthTotal >= 0f) {
            moneyText.setText(getString(R.string.pre_total) + main.inSign + main.signName + main.formatNumber("###,###,##0.##;-##,###,##0.##", monthTotal));
        } else {
            moneyText.setText(getString(R.string.pre_total) + main.outSign + main.signName + main.formatNumber("###,###,##0.##;-##,###,##0.##", -monthTotal));
        }
    }

    // Day of the selected grid cell as two digits, "01" for an empty cell.
    private String selectedDay() {
        // selectedIndex must be a valid position in the current adapter's day list.
        // Single-character text is padded, so "7" gives "07", and longer text is returned
        // unchanged.
        String day = (String) calAdapter.getDayTexts().get(selectedIndex);
        if (AppUtils.isEmpty(day)) {
            return "01";
        } else if (day.length() <= 1) {
            return "0" + day;
        } else {
            return day;
        }
    }

    /**
     * Applies ThemeLib colors to the activity's bottom bar and to the four header and summary
     * texts; R.id.bottom is looked up in the activity, not in this fragment's view.
     */
    private void applyTheme() {
        ThemeLib themeLib = new ThemeLib(getActivity());
        getActivity().findViewById(R.id.bottom).setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BottomBtnBG));
        dateText.setTextColor(ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
        moneyText.setTextColor(ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
        rangeText.setTextColor(ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
        yearText.setTextColor(ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));

        String skey = themeLib.getBgKey();
        getActivity().findViewById(R.id.bottom).setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BottomBtnBG));
        // Theme key "0" switches to bottom_btn_bg0 and white date and money text; the month and
        // year labels keep their theme color.
        if (skey.equalsIgnoreCase("0")) {
            getActivity().findViewById(R.id.bottom).setBackgroundResource(R.drawable.bottom_btn_bg0);
            dateText.setTextColor(Color.WHITE);
            moneyText.setTextColor(Color.WHITE);
        }
    }


}
