/*
 * Shows income, expense or net totals as a horizontal-scrolling bar chart with a matching list of
 * rows, either one bar per month of a year (kind "-1") or one bar per day of a date range (any
 * other kind). onCreate reads kind, mode, startDate, endDate and add from the launching intent's
 * extras, sums each period with queryTotal, fills parallel lists, derives percentages, and hands
 * the values to achartengine and to BarAdapter. Changing period, mode or drill-down level finishes
 * this screen or launches a new BarChart with a new extras bundle. Results from child screens that
 * return RESULT_OK re-run onCreate, so every list is cleared at the start of each build.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.helper.FeatureFlags;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.ThemeLib;
import valneria.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.nairteashop.SegmentedControlButton;

/**
 * Each build fills ids, labels, values, colors and percents with one entry per bar, in bar order;
 * startDates and endDates are filled only by the month chart.
 */
public class BarChart extends Activity {
    private TextView titleView;
    private Button prevButton;
    private Button nextButton;
    private ListView listView;

    private Intent intent;
    private Bundle extras;
    private String kind;
    private int mode;
    public Cursor cursor;
    public   ValneRiaDatabaseHelper dbHelper;
    /**
     * Parallel to labels, values, colors and percents; BarAdapter and the click listener read all
     * of them by the same position, so they must stay the same length.
     */
    private List<Integer> ids = new ArrayList<Integer>();
    private List<String> labels = new ArrayList<String>();
    private List<Float> values = new ArrayList<Float>();
    private List<Integer> colors = new ArrayList<Integer>();
    private List<String> pending_labels = new ArrayList<String>();
    private List<String> startDates = new ArrayList<String>();
    private List<String> endDates = new ArrayList<String>();
    private List<Float> percents = new ArrayList<Float>();
    /**
     * Row position of the last list click, used to pick the entry from ids, startDates, endDates
     * or labels when opening the next screen.
     */
    private Integer selectIdx = -1;
    public BarAdapter barAdapter;
    private List<Integer> accountIds = new ArrayList<Integer>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> accountExtra = new ArrayList<String>();
    /**
     * Sum of all bar values, used as the denominator for percents and, when zero, to switch to the
     * empty view.
     */
    private float total = 0 ;
    private String startDate, endDate;
    /**
     * Year offset from the current year used by the month chart: onCreate adds it to the current
     * year, and the prev and next buttons lower or raise it by one.
     */
    private int add;
    private List<float[]> seriesValues = new ArrayList<float[]>();
    /**
     * Thirty bar colors; the month chart takes entries 0 to 11 and the day chart uses entry 0 for
     * every bar.
     */
    int[] Color1 = new int[]{Color.rgb(255, 102, 102), Color.rgb(51, 102, 153),
            Color.rgb(153, 204, 102), Color.rgb(102, 204, 51), Color.rgb(255, 204, 153),
            Color.rgb(102, 204, 204), Color.rgb(204, 153, 153), Color.rgb(255, 102, 51),
            Color.rgb(102, 255, 0), Color.rgb(255, 204, 204), Color.rgb(102, 102, 204),
            Color.rgb(255, 204, 0),Color.rgb(255, 153, 51),Color.rgb(255, 153, 102),Color.rgb(255, 153,204),
            Color.rgb(255, 102, 102), Color.rgb(255, 204, 153),
            Color.rgb(51, 102, 153), Color.rgb(51, 204, 0), Color.rgb(255, 153, 153),
            Color.rgb(102, 153, 0), Color.rgb(255, 102, 51), Color.rgb(102, 255, 0),
            Color.rgb(102, 204, 204), Color.rgb(255, 204, 204), Color.rgb(102, 102, 204),
            Color.rgb(255, 204, 0),Color.rgb(255, 153, 51),Color.rgb(255, 153, 102),Color.rgb(255, 153,204)
    };

    /**
     * Difference in days between startDate and endDate in the day chart; the loop draws dayCount +
     * 1 bars so both ends are included.
     */
    private long dayCount = 0 ;
    /**
     * The launching extras, kept so onActivityResult can pass them back into onCreate when
     * rebuilding.
     */
    private Bundle saveX;

    @BindView(R.id.tv_title)
    TextView mTextTitle;

    @BindView(R.id.chart_area)
    LinearLayout mChartArea;

    @BindView(R.id.img_empty)
    ImageView mImgEmpty;

    @BindView(R.id.group_empty)
    ConstraintLayout mGroupEmpty;
    /**
     * Prev and next close this screen and open a new BarChart for the neighbouring period, with
     * the same kind and mode.
     */
    private View.OnClickListener prevNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (main.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                myVibrator.vibrate(main.vibrateDuration);
            }


            // In the month chart the new instance rebuilds its year from add, so changing add by
            // one moves the chart one year.
            if (v == prevButton)
                add--;
            if (v == nextButton)
                add++;


            // The closing screen reports RESULT_CANCELED, so a BarChart that launched it does not
            // re-run onCreate from onActivityResult.
            setResult(RESULT_CANCELED, intent);
            finish();


            Intent intent = new Intent();
            intent.setClass(BarChart.this, BarChart.class);
            Bundle bundle = new Bundle();
            bundle.putString("kind", kind);
            bundle.putInt("mode", mode);
            if (v == prevButton) {
                // DateUtils is called with 2 for the new start date and 3 for the new end date,
                // both derived from the current startDate, with -1 for prev and 1 for next; the
                // day chart reads these as its range.
                bundle.putString("startDate", DateUtils.formatMonthRangeFromDate(BarChart.this, startDate, 2,  -1));
                bundle.putString("endDate", DateUtils.formatMonthRangeFromDate(BarChart.this, startDate, 3, -1));
            } else {
                bundle.putString("startDate", DateUtils.formatMonthRangeFromDate(BarChart.this, startDate, 2, 1));
                bundle.putString("endDate", DateUtils.formatMonthRangeFromDate(BarChart.this, startDate, 3, 1));
            }
            bundle.putInt("add", add);


            intent.putExtras(bundle);


            // Request 1004 is the code onActivityResult rebuilds on when a child BarChart returns
            // RESULT_OK.
            BarChart.this.startActivityForResult(intent, 1004);
            //Animation Effect
            int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
            // overridePendingTransition needs API level 5, which is why the parsed SDK number is
            // checked; prev slides in from the left and next from the right.
            if (v == prevButton) {
                if (sdkVersion >= 5)
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_right);
            } else {
                if (sdkVersion >= 5)
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
            }
        }
    };
    /**
     * A list click drills down: in the month chart it opens a day chart for that month, and in the
     * day chart it opens RecView for that single day.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            //呼叫Vibrator 物件
            if (main.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                myVibrator.vibrate(main.vibrateDuration);
            }
            selectIdx = position;

            // The new BarChart gets the month index (0 to 11 from ids) as its kind, so it takes
            // the day branch, with that month's start and end dates from startDates and endDates.
            if (kind.equalsIgnoreCase("-1")) {
                // When the app's package name is neither of the two listed, the day chart opens at
                // once; for those two packages a dialog is shown first.
                if (!(getPackageName().toString().equalsIgnoreCase("com.sst.valneria") || getPackageName().toString().equalsIgnoreCase("com.lib.valneria"))) {
                    Intent intent = new Intent();
                    intent.setClass(BarChart.this, BarChart.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    bundle.putString("kind", Integer.toString(ids.get(selectIdx)));
                    bundle.putInt("mode", mode);
                    bundle.putString("startDate", startDates.get(selectIdx));
                    bundle.putString("endDate", endDates.get(selectIdx));
                    bundle.putInt("add", add);
                    bundle.putInt("wedget", 1);

                    intent.putExtras(bundle);
                    BarChart.this.startActivityForResult(intent, 1004);
                } else {
                    // The positive button opens a store page; the negative button builds the same
                    // day-chart intent as the branch above.
                    new AlertDialog.Builder(BarChart.this)
                            .setTitle(getResources().getString(R.string.buyex_title))
                            .setMessage(getResources().getString(R.string.buyex_msg2))
                            .setPositiveButton("Market", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent marketOpen = new Intent("android.intent.action.VIEW",
                                            Uri.parse("market://details?id=com.lib.cwmoneyex"));
                                    startActivity(marketOpen);
                                }
                            })
                            .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent();
                                    intent.setClass(BarChart.this, BarChart.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("type", 1);
                                    bundle.putString("kind", Integer.toString(ids.get(selectIdx)));
                                    bundle.putInt("mode", mode);
                                    bundle.putString("startDate", startDates.get(selectIdx));
                                    bundle.putString("endDate", endDates.get(selectIdx));
                                    bundle.putInt("add", add);
                                    bundle.putInt("wedget", 1);

                                    intent.putExtras(bundle);
                                    BarChart.this.startActivityForResult(intent, 1004);
                                }
                            }).create().show();
                }
            } else {

                AnalyticsTracker.trackChart(BarChart.this, "長條圖-前往明細");
                selectIdx = position;
                // Day chart: each label is a single day string, so RecView receives the same value
                // as start and end date; request 2001 makes a RESULT_OK return rebuild this chart.
                Intent intent = new Intent();
                intent.setClass(BarChart.this, RecView.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                bundle.putString("startDate", labels.get(selectIdx));
                bundle.putString("endDate", labels.get(selectIdx));
                bundle.putInt("wedget", 1);
                intent.putExtras(bundle);
                BarChart.this.startActivityForResult(intent, 2001);
            }
        }

    };
    /**
     * Opens a three-item chooser and starts ExpenseManagerController with a kind, modeType and
     * request code that depend on the item picked.
     */
    private View.OnClickListener addListener = new View.OnClickListener() {
        public void onClick(View v) {
            //呼叫Vibrator 物件
            if (main.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                myVibrator.vibrate(main.vibrateDuration);
            }

            // Item order matters: menuIdx 0, 1 and 2 in the click handler map to these three
            // strings in this order.
            List<String> menu = new ArrayList<String>();
            menu.add(getResources().getString(R.string.main_menua));
            menu.add(getResources().getString(R.string.main_menub));
            menu.add(getResources().getString(R.string.main_menuc));
            CharSequence[] menus = menu.toArray(new String[menu.size()]);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    BarChart.this);
            // Each branch splits startDate on "/" and needs three numeric parts; fewer parts or
            // non-numeric text throws before the new screen opens.
            alertDialogBuilder.setSingleChoiceItems(menus, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int menuIdx) {
                    dialog.cancel();
                    // Index 0 sends kind "1001" with modeType 1 and request 1001; index 1 sends
                    // "1002" with modeType 2 and request 1002; index 2 sends modeType 3 with
                    // request 3001.
                    if (menuIdx == 0) {
                        //支出
                        AnalyticsTracker.trackChart(BarChart.this, "長條圖-新增支出");
                        Intent intent = new Intent();
                        intent.setClass(BarChart.this,
                                ExpenseManagerController.class);
                        Calendar cal = Calendar.getInstance();
                        String s = startDate;
                        // exdate is rebuilt from the three parts exactly as written, so
                        // startDate's own zero padding is kept.
                        String sR[] = s.split("/");
                        cal.set(Integer.parseInt(sR[0]),
                                Integer.parseInt(sR[1]),
                                Integer.parseInt(sR[2]));
                        Bundle bundle = new Bundle();
                        bundle.putString("kind", "1001");
                        bundle.putString("exdate", sR[0] + "/" + sR[1] + "/" + sR[2]);
                        bundle.putInt("modeType", 1);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1001);
                    }
                    if (menuIdx == 1) {
                        //收入
                        AnalyticsTracker.trackChart(BarChart.this, "長條圖-新增收入");
                        Intent intent = new Intent();
                        intent.setClass(BarChart.this,
                                ExpenseManagerController.class);
                        Calendar cal = Calendar.getInstance();
                        String s = startDate;
                        String sR[] = s.split("/");
                        cal.set(Integer.parseInt(sR[0]),
                                Integer.parseInt(sR[1]),
                                Integer.parseInt(sR[2]));
                        Bundle bundle = new Bundle();
                        bundle.putString("kind", "1002");
                        bundle.putString("exdate", sR[0] + "/" + sR[1] + "/" + sR[2]);
                        bundle.putInt("modeType", 2);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1002);
                    }
                    if (menuIdx == 2) {
                        //轉帳
                        AnalyticsTracker.trackChart(BarChart.this, "長條圖-新增轉帳");
                        Intent intent = new Intent();
                        intent.setClass(BarChart.this,
                                ExpenseManagerController.class);
                        Calendar cal = Calendar.getInstance();
                        String s = startDate;
                        String sR[] = s.split("/");
                        cal.set(Integer.parseInt(sR[0]),
                                Integer.parseInt(sR[1]),
                                Integer.parseInt(sR[2]));
                        Bundle bundle = new Bundle();
                        bundle.putString("exdate", sR[0] + "/" + sR[1] + "/" + sR[2]);
                        bundle.putInt("modeType", 3);
                        intent.putExtras(bundle);
                        // Transfers pass no kind. Only requests 1001 and 1002 make onActivityResult
                        // rebuild this screen.
                        startActivityForResult(intent, 3001);
                    }
                }
            });
            alertDialogBuilder.setTitle(getResources().getString(R.string.main_menu3_title));
            alertDialogBuilder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface packageDlg, int idx) {
                            packageDlg.cancel();
                        }
                    });
            AlertDialog packageAlert = alertDialogBuilder.create();
            packageAlert.show();
        }
    };

    /**
     * Any listed request that returns RESULT_OK rebuilds this screen in place by calling onCreate
     * again; other codes and results leave it as is.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                // onCreate reads its settings from getIntent().getExtras(), not from this
                // argument, so the rebuild uses the same extras that first opened the screen.
                onCreate(saveX);
            }
        }
        if (requestCode == 1004) {
            if (resultCode == RESULT_OK) {
                onCreate(saveX);
            }
        }
        if (requestCode == 1001 || requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                onCreate(saveX);
            }
        }
    }

    /**
     * Builds the whole screen: reads extras, loads per-period totals, fills the parallel lists,
     * sets up the chart and list, then sets titles and theme. It also runs again on each rebuild
     * from onActivityResult.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 關閉TITLE
        try {
            // requestWindowFeature throws once content has been set, which is the case when
            // onCreate runs again during a rebuild, so the failure is caught and the build
            // continues.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 多語系
        main.setLocale(this, main.languageCode);
        setContentView(R.layout.barchart);
        ButterKnife.bind(this);

        // The lists are cleared first because rebuilds reuse this instance; without this every
        // rebuild would append a second set of bars.
        this.ids.clear();
        this.labels.clear();
        this.values.clear();
        this.colors.clear();
        this.pending_labels.clear();
        this.percents.clear();
        this.startDates.clear();
        this.endDates.clear();
        this.seriesValues.clear();

        // The launching intent must carry extras with a non-null "kind"; a missing mode or add
        // reads as 0.
        this.intent = this.getIntent();
        this.extras = this.getIntent().getExtras();
        this.kind = this.extras.getString("kind");
        this.mode = this.extras.getInt("mode");
        this.startDate = this.extras.getString("startDate");
        this.endDate = this.extras.getString("endDate");
        this.add = this.extras.getInt("add");
        this.saveX = this.extras;
        this.total = 0;
        String modeStr = Integer.toString(mode);
        initViews();

        // 開資料庫
        this.dbHelper = new ValneRiaDatabaseHelper(this);

        this.accountNames.clear();
        this.accountIds.clear();
        this.accountExtra.clear();
        // Account id, name and the third column of acc_table are loaded into three parallel lists,
        // and the cursor is closed before the chart queries start.
        cursor = dbHelper.getTableCursor("acc_table");
        if (cursor.moveToFirst()) {
            do {
                this.accountNames.add(cursor.getString(1));
                this.accountIds.add(cursor.getInt(0));
                this.accountExtra.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // monlist_short must give at least twelve comma-separated names, one per month label.
        String[] mon = this.getString(R.string.monlist_short).split(",");

        // One series color by mode: mode 1, mode 2, and a third color for any other mode,
        // including 3.
        XYMultipleSeriesRenderer renderer = this.buildRenderer(mode == 1 ? new int[]{Color.rgb(218, 153, 202) } : mode == 2 ? new int[]{Color.rgb(153, 153, 202)}
            : new int[]{Color.rgb(56, 160, 0)});

        // Only kind "-1" builds the yearly month chart; any other kind builds the day chart from
        // startDate and endDate.
        if (this.kind.equalsIgnoreCase("-1")) {
            //月長條圖
            AnalyticsTracker.trackScreen(this, "月長條圖頁面");
            Calendar rightNow = Calendar.getInstance();
            // startDate is replaced by January 1 of the current year plus add, so with add = -1
            // the chart and title show the year before the current one.
            this.startDate = Integer.toString(rightNow.get(Calendar.YEAR) + add) + "/01/01";
            // Twelve bars: month i gets x label i + 1, a total over the DateUtils range built with
            // codes 2 and 3, a label built with code 1, and color Color1[i].
            for (int i = 0; i < 12; i++) {
                renderer.addTextLabel(i + 1, mon[i]);
                float expense = queryTotal(modeStr, DateUtils.formatMonthRangeByYear(this, i, 2, add) , DateUtils.formatMonthRangeByYear(this, i, 3, add)  );
                this.ids.add(i);
                this.labels.add(DateUtils.formatMonthRangeByYear(this, i, 1, add)  );
                this.values.add(expense);
                this.colors.add(Color1[i]);
                this.startDates.add(DateUtils.formatMonthRangeByYear(this, i, 2, add) );
                this.endDates.add(DateUtils.formatMonthRangeByYear(this, i, 3, add) );
                this.total += expense;
            }
        } else {
            AnalyticsTracker.trackScreen(this, "日長條圖頁面");
            // The day chart also writes a caption into mTextTitle: mode 1 uses the expense caption
            // and every other mode the income one.
            if (mode == 1) {
                mTextTitle.setText(getResources().getString(R.string.bar_caption2));
            } else {
                mTextTitle.setText(getResources().getString(R.string.bar_caption2_in))  ;
            }

            //日長條圖
            Calendar cal = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            // Dates are "year/month/day"; Calendar months start at 0, so one is subtracted from
            // the month part.
            String sR[] = this.startDate.split("/");
            cal.set(Integer.parseInt(sR[0]), Integer.parseInt(sR[1]) - 1, Integer.parseInt(sR[2]));

            String sR2[] = this.endDate.split("/");
            cal2.set(Integer.parseInt(sR2[0]), Integer.parseInt(sR2[1]) - 1, Integer.parseInt(sR2[2]));

            // Math.abs makes the count the same whichever date is earlier; the loop still starts
            // at startDate and moves forward.
            dayCount = Math.abs(DateUtils.daysBetween(cal2.getTimeInMillis(), cal.getTimeInMillis()));
            int curYear = Integer.parseInt(sR[0]);
            int curMonth = Integer.parseInt(sR[1]);

            // Inclusive bound: if daysBetween returns 30, the loop makes 31 bars, one for each day
            // from start to end.
            for (int i = 0; i <= dayCount; i++) {
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int year = cal.get(Calendar.YEAR);
                // The day string is zero padded to match the text comparison in queryTotal, and is
                // used as both bounds so only that day's records count.
                String dayStr = year + "/" + main.padTwoDigits(month + 1) + "/" + main.padTwoDigits(day);
                renderer.addTextLabel(i + 1, main.padTwoDigits(day));
                float expense = queryTotal(modeStr, dayStr, dayStr);
                this.ids.add(i);
                this.labels.add(dayStr);
                this.values.add(expense);
                this.colors.add(Color1[0]);
                this.total += expense;
                // Calendar is lenient by default, so moving past the last day of the year rolls
                // into January of the next year.
                cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);

            }
        }

        // Percent of the total per bar; for example values 30 and 70 give total 100 and percents
        // 30 and 70. When the total is zero or negative, as a net total in mode 3 can be, every
        // percent is 0.
        int i = 0;
        for (int j = 0; j < this.ids.size(); j++) {
            if (total > 0) {
                this.percents.add(values.get(j) / total * 100);
            } else {
                this.percents.add(0f);
            }
            i++;
        }

        this.barAdapter = new BarAdapter(this);
        listView.setAdapter(barAdapter);
        listView.setOnItemClickListener(itemClickListener);
        // Chart sizes scale with the screen width, falling back to 320 if it cannot be read; at
        // width 1080 the chart gets 18 Y labels, bar value text 10, legend height 108, label text
        // 27 and axis title text 36.
        int rLen = 320;
        try {

            Display display = this.getWindowManager().getDefaultDisplay();
            rLen = display.getWidth();
        } catch (Exception e) {
        }

        // chart settngs
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // X axis labels come only from the text labels added per bar; the view spans x 0 to 10 at
        // first, and horizontal panning reaches the other bars.
        renderer.setZoomEnabled(true, false);
        renderer.setXLabels(0); //拿掉X軸刻度
        renderer.setYLabels(rLen / 60); //重新設定Y軸刻度
        renderer.setXAxisMin(0);
        renderer.setYAxisMin(0);
        renderer.setYLabelsAlign(Paint.Align.LEFT); //文字向左對齊
        renderer.setChartValuesTextSize(rLen / 100); //Bar上面的文字大小
        renderer.setLegendHeight(rLen / 10);
        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(false, false);
        renderer.setXAxisMax(10); //設定 X 軸最大值

        renderer.setLabelsTextSize(rLen / 40); //設定 水平／垂直座標 標籤字體大小。
        renderer.setAxisTitleTextSize(rLen / 30); //設定座標軸標題字體大小。
        renderer.setGridColor(0xFFFFFF); //設定圖表網格顏色。
        renderer.setAxesColor(0xFFFFFF); //座標軸顏色
        renderer.setMarginsColor(0xFFFFFF);
        renderer.setBarSpacing(0.5);//X 軸間距
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(0xFFFFFF);
        // 改主題
        ThemeLib theme = new ThemeLib(BarChart.this);
        // Theme keys 0 to 2 get black axis numbers; key 3 and any other key get white ones.
        switch (theme.getBgKeyAsInt()) {
            case 0:
            case 1:
            case 2:
                renderer.setXLabelsColor(Color.BLACK);            //水平座標數字顏色
                renderer.setYLabelsColor(0, Color.BLACK);        //垂直座標數字顏色
                break;
            case 3:
            default:
                renderer.setXLabelsColor(Color.WHITE); //水平座標數字顏色
                renderer.setYLabelsColor(0, Color.WHITE); //垂直座標數字顏色
                break;
        }

        // Each value goes through main.formatNumber with pattern "0;-0" and back through
        // main.parseFloatSafe before charting; the list rows keep the unformatted values.
        float vals[] = new float[this.values.size()];
        for (i = 0; i < this.values.size(); i++) {
            vals[i] = main.parseFloatSafe(main.formatNumber("0;-0", this.values.get(i).floatValue()));
        }
        this.seriesValues.add(vals);
        // seriesValues holds one array, matching the single title passed to buildDataset.
        GraphicalView chartView = ChartFactory.getBarChartView(this, this.buildDataset(new String[]{"Expense"}, this.seriesValues), renderer, org.achartengine.chart.BarChart.Type.DEFAULT);
        mChartArea.removeAllViews();
        mChartArea.addView(chartView);

        //----- 新增記帳按鈕 -----
        Button addButton = (Button) findViewById(R.id.mBtnAdd);
        addButton.setOnClickListener(addListener);


        // 無資料提示
        if (total == 0) {
            // With a zero total the chart and list are hidden and the empty group is shown; in
            // mode 3 a net total of zero counts as empty even when records exist.
            mGroupEmpty.setVisibility(View.VISIBLE);
            mChartArea.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);

            // 英文有自己的圖
            if(!FeatureFlags.isTraditionalChinese()){
                // Only non-Traditional-Chinese locales swap the image; otherwise the layout's own
                // image stays.
                mImgEmpty.setImageResource(R.drawable.empty_bar_en);
            }

        }



        // The title uses startDate after the month branch has rebuilt it: the month chart shows
        // the year part, the day chart shows "year/month".
        String sREX[] = this.startDate.split("/");
        if (this.kind.equalsIgnoreCase("-1")) {
            String yearStr = sREX[0];
            if (mode == 1) {
                titleView.setText(yearStr + getResources().getString(R.string.bar_caption1));
            } else if (mode == 2) {
                titleView.setText(yearStr + getResources().getString(R.string.bar_caption1_in));
            } else {
                titleView.setText(yearStr + getResources().getString(R.string.bar_caption1_last));
            }
        } else {
            String thisDay = sREX[0] + "/" + sREX[1];
            if (mode == 1) {
                titleView.setText(thisDay + getResources().getString(R.string.bar_caption2));
            } else if (mode == 2) {
                titleView.setText(thisDay + getResources().getString(R.string.bar_caption2_in));
            } else {
                titleView.setText(thisDay + getResources().getString(R.string.bar_caption2_last));
            }
        }
        // Runs last because it looks up views that setContentView and initViews have prepared.
        applyTheme();
    }


    /**
     * Binds the header views, wires prev and next, labels the three mode options for the month or
     * day chart, and checks the option for the current mode. It runs inside onCreate before any
     * data is loaded.
     */
    private void initViews()
    {
        listView = new ListView(this);
        // The lookup replaces the ListView made on the line above; the layout's list is the one
        // that gets the adapter.
        listView = (ListView) this.findViewById(R.id.barchartlist);
        titleView = (TextView) this.findViewById(R.id.barchart_title);
        prevButton = (Button) this.findViewById(R.id.barchart_last);
        nextButton = (Button) this.findViewById(R.id.barchart_next);
        prevButton.setOnClickListener(prevNextListener);
        nextButton.setOnClickListener(prevNextListener);

        if (kind.equalsIgnoreCase("-1")) {
            ((SegmentedControlButton) findViewById(R.id.opt_1)).setText(getString(R.string.bar_switch1));
            ((SegmentedControlButton) findViewById(R.id.opt_2)).setText(getString(R.string.bar_switch2));
            ((SegmentedControlButton) findViewById(R.id.opt_3)).setText(getString(R.string.bar_switch3));
        } else {
            ((SegmentedControlButton) findViewById(R.id.opt_1)).setText(getString(R.string.bar_day_switch1));
            ((SegmentedControlButton) findViewById(R.id.opt_2)).setText(getString(R.string.bar_day_switch2));
            ((SegmentedControlButton) findViewById(R.id.opt_3)).setText(getString(R.string.bar_day_switch3));
        }

        final RadioGroup segmentedControl = (RadioGroup) findViewById(R.id.segmented_control);
        // The listener is set before check(...) below, so that call fires it; the mode != n guards
        // stop a restart when the checked option already matches mode.
        segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.opt_1:
                        if (mode != 1) switchMode(1);
                        break;
                    case R.id.opt_2:
                        if (mode != 2) switchMode(2);
                        break;
                    case R.id.opt_3:
                        if (mode != 3) switchMode(3);
                        break;
                }
            }
        });

        // A mode other than 1 or 2 checks option 3, and if mode is not exactly 3 (such as 0 from a
        // missing extra) the listener at once switches to mode 3.
        if (mode == 1) {
            segmentedControl.check(R.id.opt_1);
        } else if (mode == 2) {
            segmentedControl.check(R.id.opt_2);
        } else {
            segmentedControl.check(R.id.opt_3);
        }

        // English labels get a smaller text size of 11 on all three options.
        if(main.languageCode.equalsIgnoreCase("en"))
        {
            ((SegmentedControlButton)findViewById(R.id.opt_1)).setTextSize(11);
            ((SegmentedControlButton)findViewById(R.id.opt_2)).setTextSize(11);
            ((SegmentedControlButton)findViewById(R.id.opt_3)).setTextSize(11);
        }
    }


    /**
     * Tapping the empty image opens expense entry for this chart's period; the cancel button
     * closes the screen.
     */
    @SuppressWarnings("deprecation")
	@OnClick({R.id.img_empty,R.id.mBtnCancel})
    public void onViewClicked(View view) {

        main.vibrate2(this);


        switch (view.getId()) {
            case R.id.img_empty:

                AnalyticsTracker.trackChart(this, "長條圖-點擊提醒記帳圖片前往記帳");
                Intent intent = new Intent();
                intent.setClass(this, ExpenseManagerController.class);
                Bundle bundle = new Bundle();
                bundle.putString("kind", "1001");

                // Only mode 2 asks for an income entry; modes 1 and 3 ask for an expense entry,
                // while kind stays "1001" either way.
                if(mode == 2) {  // 收入
                    bundle.putInt("modeType", Config.ExpenseMode.In.getValue());
                } else {
                    bundle.putInt("modeType", Config.ExpenseMode.Out.getValue());
                }

                // exdate is added only when startDate is set, and then startDate must have three
                // numeric "/"-separated parts.
                if(startDate != null){
                    String sR[] = this.startDate.split("/");
                    Calendar cal = Calendar.getInstance();
                    cal.set(Integer.parseInt(sR[0]),
                            Integer.parseInt(sR[1]),
                            Integer.parseInt(sR[2]));

                    bundle.putString("exdate", sR[0] + "/" + sR[1] + "/" + sR[2]);

                }

                intent.putExtras(bundle);
                // Request 1001 makes a RESULT_OK return rebuild the chart, so the new entry shows
                // up.
                this.startActivityForResult(intent, 1001);

                break;

            case R.id.mBtnCancel:
                finish();
                break;
        }
    }


    /**
     * Sums records in rec_table whose i_date lies between the two bounds, inclusive. type "1"
     * returns the i_type 1 sum, "2" the i_type 2 sum, and any other type the i_type 2 sum minus
     * the i_type 1 sum. It opens and closes its own database on each call, once per bar, and needs
     * dbHelper set first.
     */
    private float queryTotal(String type, String startDate, String endDate) {

        Cursor cursor;
        float totalTrans = 0;
        float totalNonTrans = 0;
        SQLiteDatabase database = dbHelper.openDatabase();
        // Type "3" reads every i_type so both sums can be built; other types filter on i_type in
        // SQL. The bounds compare as text, so they only order correctly in the same zero-padded
        // form as the stored i_date values.
        if(type.equalsIgnoreCase("3"))
        {
            cursor = database.rawQuery(
                    "select  " + "i_type" + "," + "i_money" + "," +  "i_account" + ","
                            + "i_rev1" + "," + "i_rate" + " FROM " + "rec_table" + " WHERE " +
                            "i_date" + ">=?" + " and " + "i_date" + " <=?", new String[]{startDate, endDate});
        }
        else
        {
            cursor = database.rawQuery(
                    "select  " + "i_type" + "," + "i_money" + "," +  "i_account" + ","
                            + "i_rev1" + "," + "i_rate" + " FROM " + "rec_table" + " WHERE " +
                            "i_type" + "=?" + " and " +  "i_date" + ">=?" + " and " + "i_date" + " <=?", new String[]{type, startDate, endDate});
        }

        if (cursor.moveToFirst()) {
            do {
                float rates = 1f;
                int iRev1 = cursor.getInt(3);
                // When main.transEnabled is set, rows whose i_rev1 column is 1 are skipped; when
                // it is not set, every row counts.
                if((main.transEnabled && iRev1 != 1) || !main.transEnabled )// 是否啟動轉換功能
                {
                    rates = cursor.getFloat(4);
                    // A rate of 0 counts as 1, so rows with no stored rate add their plain amount.
                    if(rates == 0) rates = 1f;
                    // Rows with an i_type other than 1 or 2 add to neither sum. For example, type
                    // 1 money 100 at rate 0 and type 2 money 50 at rate 2 give 100 and 100, so
                    // type "3" returns 0.
                    if (cursor.getInt(0) == 1) {
                        totalTrans = totalTrans + (cursor.getFloat(1) * rates);
                    }
                    if (cursor.getInt(0) == 2) {
                        totalNonTrans = totalNonTrans + (rates * cursor.getFloat(1));
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        if (type.equalsIgnoreCase("1")) {
            return totalTrans;
        } else if (type.equalsIgnoreCase("2")) {
            return totalNonTrans;
        } else {
            return totalNonTrans - totalTrans;
        }
    }

    /**
     * Adds one SimpleSeriesRenderer per color in order; onCreate passes a single color, so there
     * is one bar series.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int[] colors) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        for (int color : colors) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(color);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    /**
     * Turns each title and its float array into a series; values must have at least as many arrays
     * as titles, matched by index.
     */
    protected XYMultipleSeriesDataset buildDataset(String[] titles, List<float[]> values) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            CategorySeries series = new CategorySeries(titles[i]);
            // onCreate adds the text label for the i-th value at x = i + 1.
            float[] v = values.get(i);
            for (float value : v) {
                series.add(value);
            }
            dataset.addSeries(series.toXYSeries());
        }
        return dataset;
    }

    /**
     * List adapter
     *
     */
    public class BarAdapter extends BaseAdapter {
        /**
         * Rows are built from BarChart's parallel lists, one row per entry in ids.
         */
        private LayoutInflater inflater;


        public BarAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Row count follows ids, so getView relies on colors, labels, percents and values having
         * at least as many entries.
         */
        public int getCount() {
            return BarChart.this.ids.size();
        }

        public Object getItem(int position) {
            return BarChart.this.ids.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row shows a color swatch, the label with its percent, the amount, and a progress
         * bar filled to the percent.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated once and their child views cached in a ViewHolder tag;
            // recycled rows reuse the cached views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.barchart_rowlayout,
                        null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.barchartTitle);
                holder.colorView = (TextView) convertView.findViewById(R.id.barchartColor);
                holder.outView = (TextView) convertView.findViewById(R.id.barchartOut);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.barchartProgress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.colorView.setBackgroundColor(colors.get(position));
            holder.titleView.setText(labels.get(position).toString() + " ("
                    + main.formatNumber("", percents.get(position)) + "%)");
            holder.outView.setText(getResources().getString(R.string.pie_total) + " " + main.signName + " "
                    + main.formatAmount(Float.toString(values.get(position))));
            // Progress is the percent rounded to a whole number, so 33.4 shows as 33 and 33.5 as
            // 34.
            holder.progressBar.setProgress(Math.round(percents.get(position)));


            // Mode 1 colors amounts #BB0000 and mode 2 #0000BB; other modes pick by sign, with
            // zero and positive net values #0000BB and negative ones #BB0000.
            switch (BarChart.this.mode) {
                case 1: holder.outView.setTextColor(Color.parseColor("#BB0000")); break;
                case 2: holder.outView.setTextColor(Color.parseColor("#0000BB")); break;
                default:
                    if (values.get(position) >= 0)
                        holder.outView.setTextColor(Color.parseColor("#0000BB"));
                    else
                        holder.outView.setTextColor(Color.parseColor("#BB0000"));
                    break;
            }

            return convertView;
        }

        /**
         * Holds the four child views of one row so getView does not look them up again on recycled
         * rows.
         */
        private class ViewHolder {
            TextView titleView;
            TextView colorView;
            TextView outView;
            ProgressBar progressBar;
        }
    }

    /**
     * Restarts the chart in another mode, keeping kind, dates and add, with a slide transition.
     */
    private void switchMode(int _mode) {
        if (main.vibrateEnabled) {
            Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            myVibrator.vibrate(main.vibrateDuration);
        }
        this.mode = _mode;

        // This instance closes with RESULT_CANCELED, so a BarChart that launched it does not
        // rebuild; the new one starts with request 1004.
        setResult(RESULT_CANCELED, intent);
        finish();

        // In the month chart startDate has already been replaced with January 1 of the shown year;
        // the new instance rebuilds it from add anyway.
        Intent intent = new Intent();
        intent.setClass(BarChart.this, BarChart.class);
        Bundle bundle = new Bundle();
        bundle.putString("kind", kind);
        bundle.putInt("mode", _mode);
        bundle.putString("startDate", startDate);
        bundle.putString("endDate", endDate);
        bundle.putInt("add", add);

        intent.putExtras(bundle);

        BarChart.this.startActivityForResult(intent, 1004); //Animation Effect

        int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        // overridePendingTransition needs API level 5, hence the check.
        if (sdkVersion >= 5) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }


    /**
     * Applies the ThemeLib background and color resources to the header, screen background, both
     * buttons and the title.
     */
    private void applyTheme(){

        // 改主題
        ThemeLib theme = new ThemeLib(BarChart.this);
        RelativeLayout bgTopView = findViewById(R.id.listHeader);
        bgTopView.setBackgroundResource(theme.getBgResource(ThemeLib.EBgMode.HeaderBG));

        LinearLayout bgBarView = findViewById(R.id.bg_barchart);
        bgBarView.setBackgroundResource(theme.getBgResource(ThemeLib.EBgMode.BG));
        ((TextView) findViewById(R.id.mBtnCancel)).setTextColor(ContextCompat.getColorStateList(this,theme.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
        ((TextView) findViewById(R.id.mBtnAdd)).setTextColor(ContextCompat.getColorStateList(this,theme.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
        ((TextView) findViewById(R.id.barchart_title)).setTextColor(ContextCompat.getColor(this,theme.getBgResource(ThemeLib.EBgMode.TextColor)));

        // Theme keys 0 to 2 give the list area a white background; key 3 and any other key make it
        // transparent.
        switch (theme.getBgKeyAsInt()) {
            case 0:
            case 1:
            case 2:
                LinearLayout list = findViewById(R.id.list);
                list.setBackgroundColor(Color.WHITE);
                break;
            case 3:
            default:
                LinearLayout list2 = findViewById(R.id.list);
                list2.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }
}
