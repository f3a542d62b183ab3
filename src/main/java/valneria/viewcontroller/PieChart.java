/*
 * Shows, for one date range, how expense (mode 0) or income (mode 1) amounts split across
 * categories, as an achartengine pie chart plus a list with one row per slice. onCreate reads the
 * range, mode and parent category from the intent extras and sums records per category with
 * sumAmountByKind or sumAmountByKinds. It fills parallel lists that the chart and ChartAdapter
 * both read by the same index. Navigation (previous or next period, swipes, the expense/income
 * switch, tapping a row) finishes this screen and starts a new PieChart with rebuilt extras, or
 * opens RecView or ExpenseManagerController. A RESULT_OK from those screens makes onActivityResult
 * rebuild this screen by calling onCreate again.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import android.support.v4.content.ContextCompat;

public class PieChart extends Activity
{
	/**
	 * Created in onCreate. The two sum methods each open and close their own database through it
	 * while onCreate's category cursor is still being walked.
	 */
	public ValneRiaDatabaseHelper dbHelper;
    public Cursor kindCursor,accountCursor;
    public ChartAdapter chartAdapter;
	/**
	 * A kindId of "-1" means top-level categories. Any other value is a parent category id that is
	 * matched against column 1 of the sub-category table. startDate and endDate are compared as
	 * strings against i_date in SQL, and elsewhere they are split on "/" into three numeric parts.
	 */
	private String kindId,kindPic,kindText,startDate,endDate;
	/**
	 * kindIds, kindNames, amounts, sliceColors, kindIcons and percentages are parallel lists with
	 * one entry per slice. The chart, the adapter and the row click handler all index them by the
	 * same position, so they must always be appended together.
	 */
	private List<Integer> kindIds = new ArrayList<Integer>();
	private List<String> kindNames = new ArrayList<String>();
	private List<Float> amounts = new ArrayList<Float>();
	private List<Integer> sliceColors = new ArrayList<Integer>();
	private List<String> kindIcons = new ArrayList<String>();
	private List<Float> percentages = new ArrayList<Float>();
	private Integer selectedIndex = -1;
	/**
	 * Filled from columns 0, 1 and 2 of acc_table on every onCreate.
	 */
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountExtras = new ArrayList<String>();
	private long total = 0;
	private String emptyText = "";
	private GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;
	/**
	 * chartMode 0 selects expense records (i_type 1) and 1 selects income records (i_type 2).
	 * monthOffset comes from the "add" extra and is passed to DateUtils to rebuild the range when
	 * the user navigates.
	 */
	private int chartMode,monthOffset;
	private RadioGroup segmentedControl;
	private TextView captionView, totalTextView;
	private SharedPreferences preferences;
	private Intent originalIntent;
	/**
	 * savedExtras holds the extras this screen was opened with. onActivityResult passes them back
	 * into onCreate when it rebuilds the screen.
	 */
	private Bundle intentExtras,savedExtras;

    private Button modeToggleButton,lastMonthButton,nextMonthButton;
	@BindView(R.id.rl_group_chart)
	RelativeLayout mGroupChart;

	@BindView(R.id.img_empty)
	ImageView mImgEmpty;
	@BindView(R.id.cl_group_empty)
	ConstraintLayout mGroupEmpty;

    
    /**
     * This default is always replaced in onCreate by the "piemode" extra, or by Year when that
     * value is unknown.
     */
    private PieMode pieMode = PieMode.Month;
	
	/**
	 * Slice n takes palette[n % 30], so colours repeat after 30 slices. Some entries also repeat
	 * inside the table: entries 12 to 15 equal entries 0 to 3.
	 */
	int[] palette = new int[]
			{
	        Color.rgb(246, 155, 66), Color.rgb(129, 195, 29), Color.rgb(62, 173, 219), Color.rgb(229, 66, 115), Color.rgb(249, 146, 115),
	        Color.rgb(129, 166, 105), Color.rgb(129, 66, 215), Color.rgb(129, 176, 255), Color.rgb(129, 106, 225), Color.rgb(169, 166, 215),
	        Color.rgb(199, 206, 195), Color.rgb(229, 196, 185), Color.rgb(246, 155, 66), Color.rgb(129, 195, 29), Color.rgb(62, 173, 219),
	        Color.rgb(229, 66, 115), Color.rgb(249, 166, 115), Color.rgb(129, 166, 115), Color.rgb(51, 204, 0), Color.rgb(255, 153, 153),
	        Color.rgb(102, 153, 0), Color.rgb(255, 102, 51), Color.rgb(102, 255, 0), Color.rgb(102, 204, 204), Color.rgb(255, 204, 204),
	        Color.rgb(102, 102, 204), Color.rgb(255, 204, 0), Color.rgb(255, 153, 51), Color.rgb(255, 153, 102), Color.rgb(255, 153, 204),
	        };
	

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView. Any failure is printed
		// and ignored.
		try { requestWindowFeature(Window.FEATURE_NO_TITLE); }
		catch (Exception e) { e.printStackTrace(); }

		main.setLocale(this, main.languageCode);
        setContentView(R.layout.chart);
        ButterKnife.bind(this);

		// The pie hint is shown only once. The flag is saved under "keyAlert8" and also copied to
		// main.alertEight, so later launches in the same process skip this block without reading
		// preferences.
		if(!main.alertEight)
		{
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String info = getResources().getString(R.string.pie_hint);
			main.showToastWithDuration(this, info, true);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("keyAlert8",true);
			editor.commit();
			main.alertEight = true;
		}

			segmentedControl = (RadioGroup)findViewById(R.id.segmented_control);
			captionView = (TextView)findViewById(R.id.oCaption);
			totalTextView = (TextView) findViewById(R.id.text_total);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.chart_area);
			Button addButton = (Button) findViewById(R.id.mBtnAdd);
			addButton.setOnClickListener(addMenuListener);

			// onActivityResult calls onCreate again on this same instance. Without these clears,
			// each rebuild would append a second copy of every slice.
			kindIds.clear();
			kindNames.clear();
			amounts.clear();
			sliceColors.clear();
			kindIcons.clear();
			percentages.clear();

			// The series and renderer are captured by the slice click listener below, which
			// highlights slices by index.
			CategorySeries series = new CategorySeries(null);
			DefaultRenderer renderer = new DefaultRenderer();

			originalIntent = getIntent();
			intentExtras = getIntent().getExtras();

    		// fromInt returns null for any value other than 0 or 1, so an out-of-range extra such
    		// as 5 falls back to Year. A missing extra defaults to 0, which is also Year.
    		pieMode = PieMode.fromInt(intentExtras.getInt("piemode", 0));
    		if (pieMode == null)
    			pieMode = PieMode.Year;
    		switch (pieMode)
    		{
    		case Year: AnalyticsTracker.trackScreen(this, "年圓餅圖頁面"); break;
    		case Month: AnalyticsTracker.trackScreen(this, "月圓餅圖頁面"); break;
    		}
    		// The "kind" extra must be present, because kindId.equalsIgnoreCase is called on it
    		// below without a null check.
    		kindId = intentExtras.getString("kind");
    		kindPic = intentExtras.getString("kindpic");
    		kindText = intentExtras.getString("kindtxt");
    		chartMode = intentExtras.getInt("mode");
    		startDate = intentExtras.getString("startDate");
    		endDate = intentExtras.getString("endDate");
    		monthOffset = intentExtras.getInt("add");
			savedExtras = intentExtras;

			// The width sets the chart text size as width / 30, so a display 1080 px wide gives
			// size 36. The fallback of 320 gives about 10.
			int width = 320;
	    	try { width = this.getWindowManager().getDefaultDisplay().getWidth(); }
	    	catch(Exception e) {}

	    	TextView queryRangeTextView = (TextView)findViewById(R.id.chart_queryRange);
	    	queryRangeTextView.setText(startDate+ "~" + endDate);

    		// When a single parent category is being shown, its name replaces the expense/income
    		// switch as the caption.
    		if (!kindId.equalsIgnoreCase("-1"))
    	    {
    	    	captionView.setText(kindText);
    	    	segmentedControl.setVisibility(View.GONE);
    	    	captionView.setVisibility(View.VISIBLE);
    	    }else
    	    {
    	    	segmentedControl.setVisibility(View.VISIBLE);
    	    	captionView.setVisibility(View.GONE);
    	    }
    		int index = 0;

    		dbHelper = new ValneRiaDatabaseHelper(this);
            SQLiteDatabase db = dbHelper.openDatabase();

            accountNames.clear();
    		accountIds.clear();
    		accountExtras.clear();
    		// Column 1 is read as the name, column 0 as the id and column 2 as the extra value for
    		// each account row.
    		accountCursor = dbHelper.getTableCursor("acc_table");
            if(accountCursor.moveToFirst())
            	do { accountNames.add(accountCursor.getString(1));
            		accountIds.add(accountCursor.getInt(0));
            		accountExtras.add(accountCursor.getString(2)); }
            	while(accountCursor.moveToNext());
            accountCursor.close();

			total = 0;//清除
			float amountTotal = 0f;
	    	// Top-level branch: each category with a non-zero sum in the range becomes one slice.
	    	// Column 0 is the id, column 1 the name and column 4 the icon. Categories that sum to
	    	// zero are skipped, and index advances only for added slices, so slice colours run
	    	// consecutively through the palette.
	    	if (kindId.equalsIgnoreCase("-1")){//無子目的分類

	    		 if (chartMode == 0) //支出
	    	         kindCursor = db.rawQuery("select * from kind_table order by sort desc,_id",null);
	    	     else //收入
	    	         kindCursor = db.rawQuery("select * from in_kind_table order by sort desc,_id",null);
		    	if(kindCursor.moveToFirst()) do{

		    		float sumAmount = sumAmountByKind(kindCursor.getString(0), startDate, endDate);
		    		if (sumAmount != 0){

		    			kindIds.add(kindCursor.getInt(0));
						kindNames.add(kindCursor.getString(1));
						amounts.add(sumAmount);
						sliceColors.add(palette[index % 30]);
						kindIcons.add(kindCursor.getString(4));
						// The compound assignment converts back to long, so total drops the
						// fractional part after each addition. amountTotal keeps the fractions,
						// and percentages and the empty check use it.
						total += sumAmount;
						amountTotal += sumAmount;
						index++;
		    		}
		    	}
	    	
		    	while(kindCursor.moveToNext());
		    	kindCursor.close();
				// Both the helper and the database handle are closed before the chart is built.
				// Later sums (on rebuild) reopen the database through dbHelper.
				dbHelper.close();
	            db.close();

	    	}else{

	    		// Sub-category branch: every sub-category row is scanned, and only those whose
	    		// column 1 equals kindId are kept. Their name comes from column 2, and they all
	    		// share the parent's icon, kindPic.
	    		if (chartMode == 0) //支出
	    	         kindCursor = db.rawQuery("select * from kinds_table order by sort desc,_id",null);
	    	     else //收入
	    	         kindCursor = db.rawQuery("select * from in_kinds_table order by sort desc,_id",null);

        		if(kindCursor.moveToFirst()) {
            	do{
            		if(kindId.equalsIgnoreCase(kindCursor.getString(1))) {

            			float sumAmount = sumAmountByKinds(kindCursor.getString(0), startDate, endDate);
		    			if (sumAmount != 0){

							kindIds.add(kindCursor.getInt(0));
							kindNames.add(kindCursor.getString(2));
							amounts.add(sumAmount);
							sliceColors.add(palette[index % 30]);
							kindIcons.add(kindPic);
							total += sumAmount;
							amountTotal += sumAmount;
							index++;
                    	}
                	}
            	} while(kindCursor.moveToNext());
        		}
				kindCursor.close();
        		db.close();
        		dbHelper.close();
	    	}

			// Each percentage is amount / amountTotal * 100. For example, amounts 30 and 10 give
			// 75 and 25. If amountTotal is zero or negative, every percentage is 0. count starts
			// at 0 and rises with index2, so palette[count % 30] matches the colour already stored
			// in sliceColors for the list row.
			int count = 0;

			for (int index2 = count; index2 < kindIds.size(); index2++)
			{
				if (amountTotal > 0)
				{ percentages.add(amounts.get(index2) / amountTotal * 100f); }
				else
				{ percentages.add(0f); }

				// Slice labels show the percentage formatted with the "0" pattern, while the list
				// rows use main.formatNumber with an empty pattern.
				series.add(kindNames.get(index2) + "(" + main.formatNumber("0", percentages.get(index2)) + "%)", amounts.get(index2));
				SimpleSeriesRenderer r = new SimpleSeriesRenderer();
				r.setColor(palette[count % 30]);
				renderer.addSeriesRenderer(r);

				count++;
			}

			//chartlist.....
			chartAdapter = new ChartAdapter(this);
            listView = new ListView(this);
            listView = (ListView) findViewById(R.id.chartlist);
            listView.setAdapter(chartAdapter);
            listView.setOnItemClickListener(itemClickListener);

			//按鈕
			lastMonthButton = (Button) findViewById(R.id.mBtnLastMonth);
			nextMonthButton = (Button) findViewById(R.id.mBtnNextMonth);
			if (chartMode == 1) {}
			lastMonthButton.setOnClickListener(navClickListener);
			nextMonthButton.setOnClickListener(navClickListener);
			
	        // Labels and legend share the width-based size. The legend is hidden below, so only
	        // the slice labels use it.
	        renderer.setLabelsTextSize(width / 30);
	        renderer.setLegendTextSize(width / 30);
	        // Theme keys 0 to 2 get black axes and labels; every other key gets white. applyTheme
	        // makes the same split for the list background.
	        switch (new ThemeLib(this).getBgKeyAsInt())
		    {
	    	case 0: case 1: case 2:
	    		renderer.setAxesColor(Color.BLACK);
	    		renderer.setLabelsColor(Color.BLACK);
	    		break;
	    	default:
	    		renderer.setAxesColor(Color.WHITE);
	    		renderer.setLabelsColor(Color.WHITE);
	    		break;
		    }
	        renderer.setShowAxes(true);
	        renderer.setShowGrid(true);
	        renderer.setShowLegend(false);
	        renderer.setPanEnabled(false);
	        renderer.setZoomEnabled(true);
	        renderer.setScale(1.0f);
	        renderer.setStartAngle(180f);
	        	
			org.achartengine.chart.PieChart pieChart = new org.achartengine.chart.PieChart(series, renderer);
			TextView percentageTextView = (TextView)findViewById(R.id.text_percentage);
			percentageTextView.setVisibility(View.GONE);

			chartView = new GraphicalView(this, pieChart);
			// The gesture detector is attached only to the list, so a horizontal swipe over the
			// rows moves to the previous or next period through FlingListener.
			gestureDetector = new GestureDetector(new FlingListener());
			touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};
			listView.setOnTouchListener(touchListener);

        	// getCurrentSeriesAndPoint returns null when the click misses every slice, and then
        	// nothing changes. Otherwise only the tapped slice is highlighted and the others are
        	// cleared.
        	chartView.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
					if (seriesSelection != null)
					{
						for (int i = 0; i < series.getItemCount(); i++)
						{ renderer.getSeriesRendererAt(i).setHighlighted(i == seriesSelection.getPointIndex()); }
        				chartView.repaint();
					}
        		}
        	});

			// The container is emptied first, so rebuilding through onCreate replaces the previous
			// chart instead of stacking a second one.
			layout.removeAllViews();
			layout.addView(chartView);
			

			
    		// The listener is registered before check() is called, so check() fires it. The
    		// chartMode comparisons keep the option that matches the current mode from calling
    		// toggleMode and restarting the screen.
    		segmentedControl = (RadioGroup)findViewById(R.id.segmented_control);
            segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
				@Override
                public void onCheckedChanged(RadioGroup group, int capId)
                {
					switch (capId)
                    {
		        		// opt_1 is the expense side (chartMode 0) and opt_2 is the income side
		        		// (chartMode 1).
		        		case R.id.opt_1: if (chartMode != 0) { toggleMode(); }break;
						case R.id.opt_2: if (chartMode != 1) { toggleMode(); }break;
    	             	default:break;
                    }
                }
            });

    		if (chartMode == 0)
    		{ segmentedControl.check(R.id.opt_1); }
    		else
    		{ segmentedControl.check(R.id.opt_2); }


            // The empty state depends on the fractional float sum, not on the truncated long
            // total. A range whose kept sums add up to zero or less hides both the chart and the
            // list.
            if(amountTotal <=0) {
				mGroupEmpty.setVisibility(View.VISIBLE);
				mGroupChart.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				if (FeatureFlags.isTraditionalChinese() == false)
					mImgEmpty.setImageResource(R.drawable.empty_pie_en);
		    }


	    // The header total is recomputed from the amounts list rather than taken from the total
	    // field.
	    refreshTotal();	//加總
    	applyTheme();

	}



	/**
	 * Tapping the empty image opens the record editor with kind "1001" and the expense or income
	 * mode that matches chartMode. The date comes from startDate's first three "/"-separated parts
	 * and is skipped when startDate is null. Request code 1001 makes a RESULT_OK rebuild this
	 * screen.
	 */
	@OnClick(value = { R.id.img_empty, R.id.mBtnCancel })
	public void onViewClicked(View view) {
		main.vibrate2(this);
		switch (view.getId()) {
			case R.id.img_empty:
				final Intent intent = new Intent();
				intent.setClass(PieChart.this, ExpenseManagerController.class);
				Bundle bundle = new Bundle();
				bundle.putString("kind", "1001");

				if (chartMode == 0) {
					bundle.putInt("modeType", Config.ExpenseMode.Out.getValue());
				} else {
					bundle.putInt("modeType", Config.ExpenseMode.In.getValue());
				}
				if (startDate != null) {
					String[] startDateComponent = startDate.split("/");

					Calendar calendar = Calendar.getInstance();
					calendar.set(Integer.parseInt(startDateComponent[0]), Integer.parseInt(startDateComponent[1]), Integer.parseInt(startDateComponent[2]));
					bundle.putString("exdate", startDateComponent[0] + "/" + startDateComponent[1] + "/" + startDateComponent[2]);
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, 1001);
				break;

			case R.id.mBtnCancel:
				finish();
				break;
		}
	}

	/**
	 * Sums i_money * i_rate over records whose i_kind matches, using inclusive string bounds on
	 * i_date. The query already restricts i_type to 2 in income mode and 1 otherwise, so only the
	 * matching accumulator grows. A stored rate of 0 counts as 1, so money 100 at rate 0 adds 100,
	 * while at rate 0.5 it adds 50.
	 */
	private float sumAmountByKind(String kindId, String startDate, String endDate)
	{
		SQLiteDatabase db = dbHelper.openDatabase();
		Cursor recs;
		float outlay = 0f, income = 0f;

		if (chartMode == 1)
		{
			recs = db.rawQuery("select  " + "i_type" + "," + "i_money" + "," +
			"i_account" + "," + "i_rate" + "  FROM " +
					"rec_table" + " WHERE " + "i_type" + "=2 and " +
					"i_kind" + "=? and " + "i_date" + ">=? and " +
					"i_date" + " <=?", new String[]{kindId,startDate,endDate});
		}
		else
		{
			recs = db.rawQuery("select  " + "i_type" + "," + "i_money" + "," +
			 "i_account" + "," + "i_rate" + "  FROM " +
			 "rec_table" + " WHERE " + "i_type" + "=1 and " +
			 "i_kind" + "=? and " + "i_date" + ">=? and " +
			  "i_date" + " <=?", new String[]{kindId,startDate,endDate});
		}

		if (recs.moveToFirst())
        {
            do
            {
            	float rate = recs.getFloat(3);
                if (rate == 0f) { rate = 1f; }
                
            	if (recs.getInt(0) == 1)
                { outlay += recs.getFloat(1) * rate; }
                if (recs.getInt(0) == 2)
                { income += recs.getFloat(1) * rate; }
            }
            while(recs.moveToNext());
        }
		recs.close();
        db.close();
        if (chartMode == 1) { return income; } else { return outlay; }
	}
	
	/**
	 * Same summing rules as sumAmountByKind, but records are matched on the i_kinds sub-category
	 * column instead of i_kind.
	 */
	private float sumAmountByKinds(String kindId, String startDate, String endDate)
	{
		SQLiteDatabase db = dbHelper.openDatabase();
		Cursor recs;
		float outlay = 0f, income = 0f;

		if (chartMode == 1)
		{
			recs = db.rawQuery("select  " + "i_type" + "," + "i_money" + "," +
			 "i_account" + "," + "i_rate" + "  FROM " +
			 "rec_table" + " WHERE " + "i_type" + "=2 and " +
			 "i_kinds" + "=? and " + "i_date" + ">=? and " +
			  "i_date" + " <=?", new String[]{kindId,startDate,endDate});
		}
		else
		{
			recs = db.rawQuery("select  " + "i_type" + "," + "i_money" + "," +
			 "i_account" + "," + "i_rate" + "  FROM " +
			 "rec_table" + " WHERE " + "i_type" + "=1 and " +
			 "i_kinds" + "=? and " + "i_date" + ">=? and " +
			  "i_date" + " <=?", new String[]{kindId,startDate,endDate});
		}

		if (recs.moveToFirst())
        {
            do
            {
            	float rate = recs.getFloat(3);
                if (rate == 0f) { rate = 1f; }
                
            	if (recs.getInt(0) == 1)
                { outlay += recs.getFloat(1) * rate; }
                if (recs.getInt(0) == 2)
                { income += recs.getFloat(1) * rate; }
            }
            while(recs.moveToNext());
        }
		recs.close();
        db.close();
        if (chartMode == 1) { return income; } else { return outlay; }
	}
	
	/**
	 * Request codes 2001 (record list), 1004 (another PieChart) and 1001 (record editor) all
	 * rebuild on RESULT_OK. onCreate rereads its extras from getIntent(), so savedExtras reaches
	 * only super.onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode == 2001 && resultCode == Activity.RESULT_OK)
		{
			onCreate(savedExtras);
		}
		if(requestCode == 1004 && resultCode == Activity.RESULT_OK)
		{
		    onCreate(savedExtras);
		}
		if(requestCode == 1001 && resultCode == Activity.RESULT_OK)
		{
		    onCreate(savedExtras);
		}
	}
    
	/**
	 * Back returns RESULT_OK with the original intent, so a parent PieChart that opened this one
	 * with code 1004 rebuilds its own data.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        { setResult(Activity.RESULT_OK, originalIntent); finish(); return true; }

        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Switches between expense and income and returns to the top level by clearing kindId,
	 * kindText and kindPic. It finishes with RESULT_CANCELED, so a parent PieChart does not
	 * rebuild. It then starts a new PieChart whose range is recomputed from pieMode and the
	 * current monthOffset.
	 */
	private void toggleMode()
	{
    	if (main.vibrateEnabled)
    	{ ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(main.vibrateDuration); }
		
    	if (chartMode == 1)
		{ chartMode = 0; }
		else
		{ chartMode = 1; }
		kindId = "-1";
        kindText = "";
        kindPic = "";
        
        setResult(Activity.RESULT_CANCELED, originalIntent);
	    finish(); 
	    Intent intent = new Intent();
	    intent.setClass(PieChart.this, PieChart.class);
	    Bundle bundle = new Bundle();
	    bundle.putInt("piemode", pieMode.getValue());
	    bundle.putInt("mode", chartMode);
	    bundle.putString("kind", kindId);
	    bundle.putString("kindtxt", kindText);
	    bundle.putString("kindpic", kindPic);
        switch (pieMode)
        {
        case Year:
        	bundle.putString("startDate", DateUtils.formatYearRangeOffset(2, monthOffset));
	        bundle.putString("endDate", DateUtils.formatYearRangeOffset(3, monthOffset));
	        break;
        case Month:
        	bundle.putString("startDate", DateUtils.formatMonthRangeOffset(this, 2, monthOffset));
        	bundle.putString("endDate", DateUtils.formatMonthRangeOffset(this, 3, monthOffset));
			break;
        }
	    bundle.putInt("add", monthOffset);
	    intent.putExtras(bundle);
	    startActivityForResult(intent,1004); 
	    int buildid = android.os.Build.VERSION.SDK_INT;
	    if (buildid >= 5)
	    { overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); }
	}
	
	/**
	 * The previous and next buttons move monthOffset by one, for example from 0 to -1 or to 1. The
	 * new range is computed from that offset in either Year or Month mode. This screen then
	 * finishes with RESULT_CANCELED and a fresh PieChart opens with the same mode and category.
	 */
	private Button.OnClickListener navClickListener = new Button.OnClickListener()
	{
		public void onClick(View v)
	    {
	    	if (main.vibrateEnabled)
	    	{ ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(main.vibrateDuration); }
	    	if (v == lastMonthButton) { monthOffset--; }
	    	if (v == nextMonthButton) { monthOffset++; }
	    	if (v == modeToggleButton)
	    	{
	    		if (chartMode == 1)
	    		{ chartMode = 0; }
	    		else
	    		{ chartMode = 1; }
	    		kindId = "-1";
	            kindText = "";
	            kindPic = "";
	    	}
	    	
	    	//跳到本畫面
            setResult(Activity.RESULT_CANCELED, originalIntent);
            finish();
            Intent intent = new Intent();
            intent.setClass(PieChart.this, PieChart.class);
            Bundle bundle = new Bundle();
            bundle.putInt("piemode", pieMode.getValue());
		    bundle.putInt("mode", chartMode);
		    bundle.putString("kind", kindId);
		    bundle.putString("kindtxt", kindText);
		    bundle.putString("kindpic", kindPic);
            switch (pieMode)
	        {
	        case Year:
	        	bundle.putString("startDate", DateUtils.formatYearRangeOffset(2, monthOffset));
		        bundle.putString("endDate", DateUtils.formatYearRangeOffset(3, monthOffset));
		        break;
	        case Month:
	        	bundle.putString("startDate", DateUtils.formatMonthRangeOffset(PieChart.this, 2, monthOffset));
	        	bundle.putString("endDate", DateUtils.formatMonthRangeOffset(PieChart.this, 3, monthOffset));
				break;
	        }
		    bundle.putInt("add", monthOffset);
            intent.putExtras(bundle);
            startActivityForResult(intent,1004);
            int buildid = android.os.Build.VERSION.SDK_INT;
            // Moving back slides the new screen in from the left; every other navigation slides it
            // in from the right.
            if (v == lastMonthButton)
            {
                if (buildid >= 5)
                { overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); }
            }
            else
            {
                if (buildid >= 5)
                { overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); }
            }
		}
	};
	
	/**
	 * capId is the list position and indexes the parallel lists. At top level, tapping a row opens
	 * a new PieChart for that category with the same range and offset. Inside a category, it opens
	 * RecView listing that sub-category's records, with type 2 for income and 1 for expense.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
    	public void onItemClick(AdapterView<?> adapter, View view, int capId, long rowId)
        {
            if (main.vibrateEnabled)
            { ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(main.vibrateDuration); }
            selectedIndex = capId;

    		if (kindId.equalsIgnoreCase("-1"))
    		{//前往分類

    			AnalyticsTracker.trackChart(PieChart.this, "圓餅圖-前往分類");
	            Intent intent = new Intent();
	            intent.setClass(PieChart.this, PieChart.class);
	            Bundle bundle = new Bundle();
	            bundle.putInt("type", 1);
	            bundle.putInt("piemode", pieMode.getValue());
	            bundle.putInt("mode", chartMode);
	            bundle.putString("kind", Integer.toString(kindIds.get(selectedIndex)));
				bundle.putString("kindpic", kindIcons.get(selectedIndex));
				bundle.putString("kindtxt", kindNames.get(selectedIndex));
				bundle.putString("startDate", startDate);
	            bundle.putString("endDate", endDate);
	            bundle.putInt("add", monthOffset);
	            bundle.putInt("wedget", 1);
	            intent.putExtras(bundle);
	            startActivityForResult(intent,1004);
    	     }else
    	    {//前往明細

                AnalyticsTracker.trackChart(PieChart.this, "圓餅圖-前往明細");
    	    	selectedIndex = capId;
                Intent intent = new Intent();
                intent.setClass(PieChart.this, RecView.class);
                Bundle bundle = new Bundle();

                if (chartMode == 1)
                { bundle.putInt("type", 2); }
                else
                { bundle.putInt("type", 1); }

                bundle.putString("kinds", Integer.toString(kindIds.get(selectedIndex)));
	            bundle.putString("startDate", startDate);
	            bundle.putString("endDate", endDate);
	            bundle.putInt("wedget", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent,2001);
        	}
        }
    };
	
	/**
	 * Opens a single-choice dialog with three entries: expense (kind "1001", modeType 1), income
	 * (kind "1002", modeType 2) and transfer (modeType 3, no kind). Each entry needs startDate to
	 * have at least three numeric "/"-separated parts; otherwise split or parseInt throws. Request
	 * code 1001 rebuilds this screen on RESULT_OK.
	 */
	private View.OnClickListener addMenuListener = new Button.OnClickListener()
    {
        public void onClick(View v)
        {
        	if (main.vibrateEnabled)
        	{ ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(main.vibrateDuration); }

            List<String> list = new ArrayList<String>();
            list.add(getResources().getString(R.string.main_menua)); //新增支出
            list.add(getResources().getString(R.string.main_menub));//新增收入
            list.add(getResources().getString(R.string.main_menuc));//新增轉帳
            CharSequence[] cs = list.toArray(new String[list.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(PieChart.this);
            builder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int capId)
                {
                    // The dialog is cancelled first, so it closes whichever entry was tapped.
                    dialog.cancel();

                	if (capId == 0)
                    {
                		AnalyticsTracker.trackChart(PieChart.this, "圓餅圖-新增支出");
		            	Intent intent = new Intent();
		                intent.setClass(PieChart.this, ExpenseManagerController.class);

		                Calendar calendar = Calendar.getInstance();
		                String[] dateComponent = startDate.split("/");
		                calendar.set(Integer.parseInt(dateComponent[0]), Integer.parseInt(dateComponent[1]), Integer.parseInt(dateComponent[2]));

		                Bundle bundle = new Bundle();
		                bundle.putString("kind", "1001");
		                bundle.putString("exdate", dateComponent[0] + "/" + dateComponent[1] + "/" + dateComponent[2]);
		                bundle.putInt("modeType", 1);
		                intent.putExtras(bundle);
		                startActivityForResult(intent, 1001);
                    }
                	if (capId == 1)
                    {
                		AnalyticsTracker.trackChart(PieChart.this, "圓餅圖-新增收入");
		                Intent intent = new Intent();
		                intent.setClass(PieChart.this, ExpenseManagerController.class);

		                Calendar calendar = Calendar.getInstance();
		                String[] dateComponent = startDate.split("/");
		                calendar.set(Integer.parseInt(dateComponent[0]), Integer.parseInt(dateComponent[1]), Integer.parseInt(dateComponent[2]));

		                Bundle bundle = new Bundle();
		                bundle.putString("kind", "1002");
		                bundle.putString("exdate", dateComponent[0] + "/" + dateComponent[1] + "/" + dateComponent[2]);
		                bundle.putInt("modeType", 2);
		                intent.putExtras(bundle);
		                startActivityForResult(intent, 1001);
                    }
                	if (capId == 2)
                    {
                		AnalyticsTracker.trackChart(PieChart.this, "圓餅圖-新增轉帳");
		                Intent intent = new Intent();
		                intent.setClass(PieChart.this, ExpenseManagerController.class);

		                Calendar calendar = Calendar.getInstance();
		                String[] dateComponent = startDate.split("/");
		                calendar.set(Integer.parseInt(dateComponent[0]), Integer.parseInt(dateComponent[1]), Integer.parseInt(dateComponent[2]));

		                Bundle bundle = new Bundle();
		                bundle.putString("exdate", dateComponent[0] + "/" + dateComponent[1] + "/" + dateComponent[2]);
		                bundle.putInt("modeType", 3);
		                intent.putExtras(bundle);
		                startActivityForResult(intent, 1001);
                    }

                	if (capId == 3)
                    {
                		Intent intent = new Intent();
		                intent.setClass(PieChart.this, RecView.class);

		                Calendar calendar = Calendar.getInstance();
		                int currentDay = calendar.get(Calendar.DATE);

		                String[] dateComponentStart = startDate.split("/");
		                String[] dateComponentEnd = endDate.split("/");
		                calendar.set(Integer.parseInt(dateComponentStart[0]), Integer.parseInt(dateComponentStart[1]), Integer.parseInt(dateComponentStart[2]));

		                Bundle bundle = new Bundle();
		                bundle.putInt("type", 1);
		                bundle.putString("startDate", dateComponentStart[0] + "/" + dateComponentStart[1] + "/" + dateComponentStart[2]);
		                bundle.putString("endDate", dateComponentEnd[0] + "/" + dateComponentEnd[1] + "/" + dateComponentEnd[2]);
		                bundle.putInt("wedget", 1);
		                intent.putExtras(bundle);
		                startActivityForResult(intent, 1001);
                    }
                }
            });
            builder.setTitle(getResources().getString(R.string.main_menu3_title));
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int capId)
                {
                    dialog.cancel();
                }
            });
            builder.create().show();

        }
    };
	
	/**
	 * The int value is what travels in the "piemode" extra. fromInt searches values() linearly and
	 * returns null for an unknown number, which callers have to handle.
	 */
	public enum PieMode
    {
        Year(0), Month(1);

        private final int value;
        PieMode(int value) { this.value = value; }

        public int getValue() { return value; }

        public static PieMode fromInt(int value)
        {
            for (PieMode pieMode : PieMode.values())
            { if (pieMode.getValue() == value) { return pieMode; } }
            return null;
        }
    }

	/**
	 * Builds one row per slice by reading the outer lists at the row's position. getItem returns
	 * the category id, not the row view data. Row views are reused through a tag-held RowHolder,
	 * so each field is reset on every call.
	 */
	public class ChartAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		private class RowHolder
		{
			TextView title;
			TextView colorView;
			ImageView iconView;		
			TextView amountView;
			ProgressBar progressBar;
		}
		
		public ChartAdapter(Context context)
		{ inflater = LayoutInflater.from(context); }
		
		@Override
		public int getCount()
		{ return kindIds.size(); }

		@Override
		public Object getItem(int position)
		{ return kindIds.get(position); }

		@Override
		public long getItemId(int position)
		{ return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RowHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.chart_rowlayout, null);
				holder = new RowHolder();
				holder.title = (TextView) convertView.findViewById(R.id.chartTitle);
				holder.colorView = (TextView) convertView.findViewById(R.id.chartColor);
				holder.amountView = (TextView) convertView.findViewById(R.id.chartOut);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.chartProgress);
				holder.iconView = (ImageView) convertView.findViewById(R.id.chartIcon);
				convertView.setTag(holder);
			}
			else
			{ holder = (RowHolder) convertView.getTag(); }
			// The swatch uses sliceColors, which holds the same palette entry as the matching
			// chart slice, so the row and its slice match in colour.
			holder.colorView.setBackgroundColor(sliceColors.get(position));
			String kindText  = kindNames.get(position).toString() + " (" +
					main.formatNumber("", percentages.get(position)) + "%)";
			holder.title.setText(kindText);
			holder.amountView.setText(getResources().getString(R.string.pie_total) + " " +
					main.signName + " " + main.formatAmount(Float.toString(amounts.get(position))));
			// The bar shows the rounded percentage, so 33.4 shows as 33 and 66.6 as 67.
			holder.progressBar.setProgress(Math.round(percentages.get(position)));
			
			// Expense rows get red amount text and resolve icons through resolveDrawableK99;
			// income rows get blue text and use resolveDrawableI99.
			if (chartMode == 0)
			{ 
				holder.amountView.setTextColor(Color.parseColor("#BB0000"));
				holder.iconView.setImageResource(main.resolveDrawableK99(PieChart.this, kindIcons.get(position).toString()));
			}
			else
			{ 
				holder.amountView.setTextColor(Color.parseColor("#0000BB"));
				holder.iconView.setImageResource(main.resolveDrawableI99(PieChart.this, kindIcons.get(position).toString()));
			}
			
			
			
			return (convertView);
		}
	}

	/**
	 * Sums the float amounts, so 10.5 and 2.25 show as 12.75 here, whereas the long total field
	 * would end at 12 after truncating each addition.
	 */
	private void refreshTotal()
	{
		float outTotal = 0f;
    	for (Float mAmount : amounts)
    	{ float iOut = mAmount.floatValue(); outTotal += iOut; } 
    	totalTextView.setText(getResources().getString(R.string.pie_total) + " " + main.signName + " " + main.formatAmount(Float.toString(outTotal)));
	}
	
	/**
	 * Applies the theme's header, page, button and text colours. Theme keys 0 to 2 get a white
	 * list background and the rest a transparent one, matching the black or white chart labels set
	 * in onCreate.
	 */
	private void applyTheme()
	{
		ThemeLib tl = new ThemeLib(this);

		final RelativeLayout listHeader = (RelativeLayout) findViewById(R.id.listHeader);
        listHeader.setBackgroundResource(tl.getBgResource(ThemeLib.EBgMode.HeaderBG));
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.bg_chart);
        linearLayout.setBackgroundResource(tl.getBgResource(ThemeLib.EBgMode.BG));
        final TextView cancelTextView = (TextView) findViewById(R.id.mBtnCancel);
        cancelTextView.setTextColor(ContextCompat.getColorStateList(this, tl.getBgResource(ThemeLib.EBgMode.BtnBackColor)));

        final TextView queryRangeTextView = (TextView)findViewById(R.id.chart_queryRange);
        queryRangeTextView.setTextColor(ContextCompat.getColor(this, tl.getBgResource(ThemeLib.EBgMode.TextColor)));
        final TextView totalTextView = (TextView)findViewById(R.id.text_total);
        totalTextView.setTextColor(ContextCompat.getColor(this, tl.getBgResource(ThemeLib.EBgMode.TextColor)));
        switch (tl.getBgKeyAsInt())
		{
    	case 0: case 1: case 2:
            final LinearLayout listview = (LinearLayout) findViewById(R.id.list);
            listview.setBackgroundColor(Color.WHITE);
    		break;
    	default:
            final LinearLayout listviewx = (LinearLayout) findViewById(R.id.list);
            listviewx.setBackgroundColor(Color.TRANSPARENT);
    		break;
		}
	}

	/**
	 * Only onFling acts. It passes the matching button to navClickListener, so a swipe takes the
	 * same path as a button tap.
	 */
	public class FlingListener implements GestureDetector.OnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{ return false; }
		
		@Override
		public void onLongPress(MotionEvent e)
		{ return; }
		

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{ return false; }
		


		@Override
		public void onShowPress(MotionEvent e)
		{ return ; }
		
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{ return false; }
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// A vertical drift of more than 250 px is not treated as a horizontal swipe.
			if (Math.abs(e1.getY()-e2.getY()) > 250) { return false; }
			// A right-to-left move of more than 150 px with horizontal speed above 200 goes to the
			// next period. For example, x going from 400 to 200 is a 200 px move to the left. The
			// mirror move goes to the previous period.
			if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 200)
			{
				navClickListener.onClick(nextMonthButton); 
				return true;
			}
			else if (e2.getX() - e1.getX() > 150 && Math.abs(velocityX) > 200)
			{
				navClickListener.onClick(lastMonthButton);
				return true;
			}
            return false;
		}
	}
	/**
	 * Bound to R.id.chartlist in onCreate, which also attaches the adapter, the row click handler
	 * and the swipe detector to it.
	 */
	private ListView listView;

	/**
	 * Set in onCreate and read by the slice click listener to find and repaint the tapped slice.
	 */
	GraphicalView chartView = null;
}
