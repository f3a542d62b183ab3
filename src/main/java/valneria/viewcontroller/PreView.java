/*
 * Shows, for a month range, each expense or income kind's preset amount next to the amount
 * actually recorded for it, plus a wave gauge of how much monthly budget is left. onCreate reads
 * the range and kind type from the launching extras, loads accounts and both kind lists through
 * DBMethod, and fills each kind's ratio by summing its records with sumRecords. After onCreate the
 * kinds field points at either expenseKinds or incomeKinds, so changes made through kinds are what
 * refreshTotals sums and the gauge shows. Row taps open a menu handled by handleMenuItem. Swipes
 * and arrow buttons restart this activity one month over, and the other buttons toggle edit and
 * sort modes, add kinds or change the monthly budget.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config.EEditMode;
import valneria.config.Config.ESortMode;
import valneria.helper.KindDialog;
import valneria.helper.MemberHelper;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DBMethod.EKindMode;
import valneria.model.ExtendedItem;
import valneria.model.MoneyItem;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DecimalUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.utils.ThemeLib.EBgMode;
import valneria.view.CalculatorPopup;
import valneria.view.DragNDropListView;
import valneria.view.ListActionListener;
import valneria.view.Marker;
import valneria.view.SizeListener;
import valneria.viewcontroller.adapter.PreAdapter;

import java.util.ArrayList;
import java.util.List;

import me.itangqi.waveloadingview.WaveLoadingView;
import me.itangqi.waveloadingview.WaveLoadingView.ShapeType;

public class PreView extends Activity {

    /**
     * Created in onCreate and, when missing, in reload; it shows the list held in kinds and is
     * told about edit and sort modes.
     */
    public PreAdapter adapter;
    private Button kindButton;
    private Button itemButton;
    private Button editButton;
    private Button sortButton;
    private TextView budgetExpenseView;
    private TextView budgetLastView;
    private EditText budgetInput;
    @BindView(R.id.mTitleExpense)
    TextView mTitleExpense;
    @BindView(R.id.mTitleTotalIn)
    TextView mTitleTotalIn;
    @BindView(R.id.mTitleTotalPreIn)
    TextView mTitleTotalPreIn;
    @BindView(R.id.mBudgetExpense)
    TextView mBudgetExpense;
    @BindView(R.id.mBudgetLast)
    TextView mBudgetLast;
    @BindView(R.id.mTotalBudget)
    TextView mTotalBudget;
    @BindView(R.id.mTitleBudget)
    TextView mTitleBudget;
    @BindView(R.id.mInputBudget)
    EditText mInputBudget;
    @BindView(R.id.mWaveLoadingViewGroup)
    LinearLayout mWaveLoadingViewGroup;
    @BindView(R.id.mBudgetGroup)
    LinearLayout mBudgetGroup;
    private WaveLoadingView waveView;

    private Bundle extras;
    private Intent intent;

    /**
     * Accounts loaded from DBMethod; after a kind that still has records is deleted, each account
     * is passed to updateAccountMoney.
     */
    private List<ExtendedItem> items = null;
    /**
     * Either expenseKinds or incomeKinds, picked by kindMode, and indexed by selectedPosition in
     * every menu action.
     */
    private List<MoneyItem> kinds = null;

    private List<MoneyItem>  expenseKinds = null;
	 private List<MoneyItem>  incomeKinds = null;
	 
	private Bundle savedState;
	private ValneRiaDatabaseHelper dbHelper;
    private ListView lv;

    private GestureDetector gestureDetector;
    private OnTouchListener touchListener;   

    /**
     * Row index set by both click listeners just before the menu opens; it stays -1 until a row is
     * touched.
     */
    private Integer selectedPosition = -1;    
	private String startDate;
	private String endDate;
	/**
	 * Months away from the current month; goPrevMonth and goNextMonth step it by one and pass it
	 * to the next instance as "dateAdd".
	 */
	private int dateOffset = 0;    
	
    private EEditMode editMode = EEditMode.Normal;
    private ESortMode sortMode = ESortMode.Normal;
    private EKindMode kindMode = EKindMode.expense;
    
    /**
     * Recomputed from zero on every refreshTotals call: recorded totals come from each kind's
     * ratio and budget totals from each kind's amount.
     */
    private float incomeTotal = 0;
    private float expenseTotal = 0;
    private float expenseBudgetTotal = 0;
    private float incomeBudgetTotal = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 2001 is used for the record detail screen and for month navigation, and 6001 for
        // ItemView; an OK result from either reloads every kind and recomputes its recorded sum.
        if(requestCode == 2001 && resultCode ==RESULT_OK){
        	reload(true);
        }
        if(requestCode == 6001 && resultCode ==RESULT_OK){
        	reload(true);
        }
        // 121 returns a typed amount under "Number", which becomes the selected kind's preset
        // money in the table that matches the current mode.
        if(requestCode==121&&resultCode==RESULT_OK ){
        	//求出使用者點editText後輸入的數字
			Bundle bundle = data.getExtras();
			String num = bundle.getString("Number");			
			if(kindMode==EKindMode.expense){
				dbHelper.updateColumn("kind_table",kinds.get(selectedPosition).recordId, "preMoney", num);
			}else{
				dbHelper.updateColumn("in_kind_table",kinds.get(selectedPosition).recordId, "preMoney", num);
			}	
		    // The in-memory item is updated as well, so the list and refreshTotals show the new
		    // value without reloading from the database.
		    kinds.get(selectedPosition).amount = Float.valueOf(num);
			adapter.notifyDataSetChanged();
						
	        refreshTotals();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);	
    	try {
  		    requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
		this.savedState = savedInstanceState;
		
		main.setLocale(this, main.languageCode);
		setContentView(R.layout.preview_new);
		// The analytics screen and event names stay as written, because they are the keys reported
		// to the tracker.
		AnalyticsTracker.trackScreen(this, "\u5206\u985e\u7ba1\u7406\u9801\u9762");

		ButterKnife.bind(this);		
		
		showHintOnce();

		intent = getIntent();
		extras = getIntent().getExtras();
		// A type of 2 selects income mode; any other value, including a missing key, which reads
		// as 0, selects expense mode.
		int type = extras.getInt("type");
		
		startDate = extras.getString("startDate");
		endDate = extras.getString("endDate");
	    dateOffset = extras.getInt("dateAdd");
	    
		dbHelper = new ValneRiaDatabaseHelper(this);
		
		items = new DBMethod().loadAccounts(this);
		
        expenseKinds = new DBMethod().loadKinds(this,EKindMode.expense);
		incomeKinds = new DBMethod().loadKinds(this,EKindMode.income);
					 
	    // Ratios are filled for both lists here, so switching modes later needs no new queries; 1
	    // and 2 are the record types sumRecords filters on.
	    for(MoneyItem item:expenseKinds) {
	    	item.ratio = Float.valueOf(sumRecords(Integer.toString(item.recordId), startDate, endDate, 1)); 
	    }
	    for(MoneyItem item:incomeKinds) {
	    	item.ratio = Float.valueOf(sumRecords(Integer.toString(item.recordId), startDate, endDate, 2)); 
	    }
	    
        switch(type){
        	case 2:
        		kindMode = EKindMode.income;
				kinds = incomeKinds;
	        	mTitleTotalPreIn.setVisibility(View.VISIBLE);
	        	mTitleTotalIn.setVisibility(View.VISIBLE);
	        	mBudgetGroup.setVisibility(View.GONE);
	        	break;
        	case 1:
        	default:
        		kindMode = EKindMode.expense;
        		kinds = expenseKinds;
        		break;
        }

        // The steps below depend on this order: initViews creates lv, the buttons and waveView,
        // and updateSortOrder and refreshTotals use kinds and the views before the adapter is
        // attached and the theme applied.
        dbHelper.close();
        initViews();        
        updateSortOrder();		 
        refreshTotals();		 
		
		adapter = new PreAdapter(this,kinds,kindMode);
		lv.setAdapter(adapter);
			
        applyTheme();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	protected void finalize() {
	   dbHelper.close();		
	}
	
    /**
     * Shows the hint toast only while main.alertTwo is false, then saves "keyAlert2" and sets the
     * flag so later launches skip it.
     */
    private void showHintOnce() {
		if(!main.alertTwo) {
			main.showToastWithDuration(this, getResources().getString(R.string.pre_hint),true);
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("keyAlert2", true);
			editor.commit();	
			
			main.alertTwo = true;
		}
    }
    
    private void initViews()
    {
        ((TextView)findViewById(R.id.acc_queryRange)).setText(startDate + "~" + endDate);
            
        // List view!
        lv = (ListView)findViewById(R.id.prelist);
        // A short and a long press both open the same item menu.
        lv.setOnItemClickListener(itemClickListener);
        lv.setOnItemLongClickListener(itemLongClickListener);

		// sort support.
	    if(main.sortEnabled && lv instanceof DragNDropListView) {
		    ((DragNDropListView) lv).setDropListener(dropListener);
		    ((DragNDropListView) lv).setRemoveListener(removeListener);
		    ((DragNDropListView) lv).setDragListener(dragListener);
		    ((DragNDropListView) lv).setDragEnable(false);
	    }
        
        
		// Every touch on the list also goes to this detector, so a horizontal fling over the rows
		// moves to the next or previous month.
		gestureDetector = new GestureDetector(new SwipeListener());
		touchListener = new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return gestureDetector.onTouchEvent(event);
		    }
		};
		lv.setOnTouchListener(touchListener);
        
        
        kindButton = (Button)findViewById(R.id.mBtnKind_pre);
        itemButton = (Button)findViewById(R.id.mBtnItem_pre);
        editButton = (Button)findViewById(R.id.mBtnEdit);
        sortButton = (Button)findViewById(R.id.mBtnSort);
        
        budgetExpenseView = (TextView)findViewById(R.id.budget_expense);
        budgetLastView = (TextView)findViewById(R.id.budget_last);
        budgetInput = (EditText)findViewById(R.id.input_budget);

        RadioGroup radio=(RadioGroup)findViewById(R.id.segmented_control);
		// Each radio option switches mode only when it differs from the current one, so checking
		// the option that is already active does nothing.
		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.opt_1:
						if(kindMode != EKindMode.expense) {
			        		switchKindMode();
						}
						break;
					case R.id.opt_2:
						if(kindMode != EKindMode.income) {
			        		switchKindMode();
						}
						break;
				}
			}
		});
		
		// Checking the matching option here fires the listener above, but kindMode already
		// matches, so no switch happens during setup.
		if(kindMode == EKindMode.expense)
			radio.check(R.id.opt_1);
		else
			radio.check(R.id.opt_2);
        
        // Only sets the sort button label for the starting mode; both fields start as Normal.
        switch(sortMode){
        	case Normal:
        		sortMode = ESortMode.Normal;
                sortButton.setText(getString(R.string.btn_sort));
        		break;
        	case Edit:
        		sortMode = ESortMode.Edit;
                sortButton.setText(getString(R.string.btn_sort_done));
        		break;
        }
         
    	switch(editMode) {
		    case Normal:
		    	editButton.setText(getString(R.string.btn_edit));	
			    break;
		    case Edit:
		    	editButton.setText(getString(R.string.btn_edit_done));	
				break;
    	}
    	
        // Gauge styling set up once here; updateBudgetWave later changes the title, progress,
        // amplitude and colours as spending changes.
        waveView = (WaveLoadingView) findViewById(R.id.waveLoadingView);
        
        waveView.setShapeType(ShapeType.SQUARE);
        waveView.setTopTitle(getString(R.string.title_budget_balance2)); 

        waveView.setTopTitleColor(Color.DKGRAY);
        waveView.setTopTitleSize(12);
        waveView.setBottomTitleColor(Color.WHITE);
        waveView.setBottomTitleSize(16);
        waveView.setBorderWidth(0);
        waveView.setAmplitudeRatio(30);  
        
        // Resource lookups are wrapped so that a failure only skips the colouring and the screen
        // still opens.
        try {
	        mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_wave_1);
	        waveView.setBorderColor(getResources().getColor(R.color.budget_wave_color));
	        waveView.setWaveColor(getResources().getColor(R.color.budget_wave_color));
        }
		catch(Exception ex) {
			ex.printStackTrace();
		}
      }

	/**
	 * Flips between expense and income, shows the income totals or the budget group to match, and
	 * resets both edit and sort modes to Normal before the list is rebuilt.
	 */
	private void switchKindMode() {
	  	main.vibrate2(this);
	  	
		if(kindMode == EKindMode.expense)
	    {
	    	kindMode = EKindMode.income; 
        	mTitleTotalPreIn.setVisibility(View.VISIBLE);
        	mTitleTotalIn.setVisibility(View.VISIBLE);
        	mBudgetGroup.setVisibility(View.GONE);

	    }else{
	    	kindMode = EKindMode.expense;
        	mTitleTotalIn.setVisibility(View.GONE);
        	mTitleTotalPreIn.setVisibility(View.GONE);
        	mBudgetGroup.setVisibility(View.VISIBLE);
	    }
	    
    	editMode = EEditMode.Normal;
    	sortMode = ESortMode.Normal;

	    // false reuses the kind lists and ratios already loaded, so switching modes runs no new
	    // per-kind queries.
	    reload(false);									 
	}

	/**
	 * Flips edit mode, relabels the button and pushes the new mode to the adapter so the rows
	 * redraw.
	 */
	private void toggleEditMode() {
		switch(editMode) {
			case Normal:
				editMode = EEditMode.Edit; 
				editButton.setText(getString(R.string.btn_edit_done));
			break;
			case Edit:
				editMode = EEditMode.Normal;
				editButton.setText(getString(R.string.btn_edit));
			break;
		}

	    adapter.setEditMode(editMode);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sort mode turns dragging on the DragNDropListView on or off, and the adapter is told the
	 * mode so it can draw rows to match.
	 */
	private void toggleSortMode() {
		switch(sortMode) {
		    case Normal:
		    	sortMode = ESortMode.Edit;
            sortButton.setText(getString(R.string.btn_sort_done));
		        if(lv instanceof DragNDropListView)
		            ((DragNDropListView) lv).setDragEnable(true);            
		        break;
		    case Edit:
		    	sortMode = ESortMode.Normal;
            sortButton.setText(getString(R.string.btn_sort));
            if(lv instanceof DragNDropListView)
                ((DragNDropListView) lv).setDragEnable(false);
		        break;
		}
		
		adapter.setSortMode(sortMode);
	    adapter.notifyDataSetChanged();
	}
	 
  
    /**
     * Sums money times rate for every record of one kind and type whose i_date falls in the
     * inclusive range, and returns the total as a decimal string. The query filters on type, but
     * the loop still sorts rows by i_type into the expense or income total, and the type argument
     * chooses which total comes back. For example, with type 1 and rows of (money 100, rate "1")
     * and (money 50, rate "2"), exp would be add2 of 100×1 and 50×2.
     */
    private String sumRecords(String kind, String startDate, String endDate, int type){
        String exp = "0";
        String inc = "0";
        // The database is opened here and closed at the end of this method; onCreate and reload
        // call this once per kind.
        SQLiteDatabase db = dbHelper.openDatabase();
        String i_rate="";
        
        //建立查詢資料的SELECT敘述
        Cursor myCursor = db.rawQuery(
     		   "select  "+
     		     "i_type" + "," +
     		     "i_money" + "," +
     		     "i_account" + "," +
     		     "i_rate"+
     		    "  FROM " + 
    		    "rec_table" + 
    		    " WHERE " + "i_type" + "=? and " + "i_kind" + "=? and " + "i_date" + ">=? and " + "i_date" + " <=?",
 				new String[] { 
		      		Integer.toString(type), kind, startDate, endDate
 				});
        
        //若有找到資料，將指標移動到第一筆資料
        if (myCursor.moveToFirst()) {
           do {
	        	 i_rate = myCursor.getString(3);
	             // An empty, non-numeric or "0" rate is replaced by an empty string before it
	             // reaches DecimalUtils.multiply2.
	             if (AppUtils.isEmpty(i_rate)) i_rate = "";
	             if(main.isNumeric(i_rate)==false || i_rate.equalsIgnoreCase("0")) i_rate = "";
	             
	          //取出records資料表中的i_type欄位 
	          if (myCursor.getInt(0)==1) 
	             exp = DecimalUtils.add2(exp, DecimalUtils.multiply2(myCursor.getString(1), i_rate));
	             
	          if (myCursor.getInt(0)==2) 
	             inc = DecimalUtils.add2(inc, DecimalUtils.multiply2(myCursor.getString(1), i_rate));             
               
           } while (myCursor.moveToNext());//若還有下一筆資料繼續執行迴圈，並把指標移動到下一筆資料
       }
        
      //關閉Cursor and database
      myCursor.close();
      db.close();
                   
      if(type==1) //支出
      	  return exp;
      else //收入
      	  return inc;
    }
    
    
    /**
     * Builds a single-choice dialog whose option indexes 0 to 4 follow pre_menu0 to pre_menu4;
     * handleMenuItem relies on those same indexes.
     */
    private void showItemMenu() 
    {
    	List<String> items = new ArrayList<String>();
    	 
    	items.add(getResources().getString(R.string.pre_menu0));	
       	items.add(getResources().getString(R.string.pre_menu1));	
       	items.add(getResources().getString(R.string.pre_menu2));	
       	items.add(getResources().getString(R.string.pre_menu3));	
    	items.add(getResources().getString(R.string.pre_menu4));	

    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	    final CharSequence[] charSequenceItems = items.toArray(new String[items.size()]);

    	    // Choosing an option closes the dialog first and then runs the action for the
    	    // selectedPosition row; the preselected index 0 does not run anything until it is
    	    // tapped.
    	    builder.setSingleChoiceItems(charSequenceItems, 0, new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int item) {
    	        	dialog.cancel();
    	        	handleMenuItem(item);
    	        }
    	    });

    	    builder.setTitle(getResources().getString(R.string.main_menu3_title));

    	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	    	@Override
    	    	public void onClick(DialogInterface dialog, int which) {
    	                dialog.cancel();
    	            }
    	    	});

    	     AlertDialog alert = builder.create();
    	      alert.show();		
    	   }
       
    /**
     * Runs the menu action for the kind at selectedPosition: 0 opens its records, 1 renames it, 2
     * opens KindView, 3 adjusts its preset amount and 4 deletes it. Actions 1, 2 and 4 are refused
     * with a toast for magazine members.
     */
    private void handleMenuItem(int selectedFrom) 
    {
        main.vibrate2(this);

		// 查看明細
        if(selectedFrom == 0)
        {
        	AnalyticsTracker.trackEvent(this, "\u5206\u985e\u7ba1\u7406-\u67e5\u770b\u660e\u7d30");
        	
            Intent intent = new Intent();
            intent.setClass(this, RecView.class);
            Bundle bundle = new Bundle();
            // RecView gets the same type code the records use, 1 for expense and 2 for income,
            // plus the kind id and the current range.
            if(kindMode == EKindMode.expense) {
	            bundle.putInt("type", 1);        	
            }else {
	            bundle.putInt("type", 2);        	
            }
            bundle.putInt("wedget", 1);
            bundle.putString("kind", Integer.toString(kinds.get(selectedPosition).recordId));
            bundle.putString("startDate", startDate);
            bundle.putString("endDate", endDate);
            intent.putExtras(bundle);
            startActivityForResult(intent, 2001); 
        }
        
        // 金額調整
        if(selectedFrom == 3)
        {
        	AnalyticsTracker.trackEvent(this, "");
        	
        	// Opens the calculator with the current preset amount; the result goes to the kind
        	// table that matches the mode and to the in-memory item, and then the totals are
        	// recomputed.
        	CalculatorPopup.show3(this, (DecimalUtils.formatFloat(kinds.get(selectedPosition).amount)),new CalculatorPopup.ResultCallback(){
            @Override
             public void onResult(double n) {
            	// A result with a fractional part is stored as it is, while a whole result is cast
            	// to int so it is stored without ".0": 12.5 becomes "12.5" and 40.0 becomes "40".
            	if((n%1)>0) {
	               String amount = ""+n;
	               if(kindMode == EKindMode.expense) {
	            	   dbHelper.updateColumn("kind_table",kinds.get(selectedPosition).recordId, "preMoney", amount);	
	               }else {
	            	   dbHelper.updateColumn("in_kind_table",kinds.get(selectedPosition).recordId, "preMoney", amount);	            	   
	               }
	               kinds.get(selectedPosition).amount = Float.valueOf(amount);
	               adapter.notifyDataSetChanged();
                }else {
                   String i = ""+(int)n; 
	               if(kindMode == EKindMode.expense) {
	            	   dbHelper.updateColumn("kind_table",kinds.get(selectedPosition).recordId, "preMoney", i);	
	               }else {
	            	   dbHelper.updateColumn("in_kind_table",kinds.get(selectedPosition).recordId, "preMoney", i);	            	   
	               }
	               kinds.get(selectedPosition).amount = Float.valueOf(i);
	               adapter.notifyDataSetChanged();
				}
				
				refreshTotals();
				}
			});
        }
        	
        // 刪除此分類
        if(selectedFrom == 4)
        {	        
        	if(MemberHelper.isMagazineMember(this)){
	      		main.showToast(this, getString(R.string.msg_cannot_modify_category));
	      		return;        			        
	        }

        	AnalyticsTracker.trackEvent(this, "");

	        // At least one kind must remain in the current mode; with one or none left, a toast
	        // explains this and nothing is deleted.
	        if(kinds.size()<=1){	
	        	AnalyticsTracker.trackEvent(this, "\u5206\u985e\u7ba1\u7406-\u522a\u9664\u5206\u985e-\u81f3\u5c11\u4fdd\u7559\u4e00\u500b\u5206\u985e");
	        	
	        	Toast.makeText(this,getResources().getString(R.string.msg_delete_limit1),
	        		       Toast.LENGTH_SHORT).show();
	        	
	            return;
	         }
	        
		
		    final MoneyItem item = kinds.get(selectedPosition);
			// The kind's record count is taken before the dialog opens, so the message can show it
			// and the code after deletion knows whether any account money needs recomputing.
			final int count = new DBMethod().countByKindAndType(this,item.recordId, kindMode==EKindMode.expense?1:2);
	        
		    DialogUtilis.showRetryConfirmDialog(this, getString(R.string.dlg_del_title), getString(R.string.dlg_del_title2), 
		    	String.format(getString(R.string.dlg_del_kind_msg),item.title, String.valueOf(count)), getString(R.string.dlg_del_msg2), 
				new DialogUtilis.ConfirmCallback() {
					@Override
					public void onConfirm(final boolean confirmed) {
						if(confirmed) {
							AnalyticsTracker.trackEvent(PreView.this, "");
							
					    	if(kindMode == EKindMode.expense)	{				
				    	        //刪除分類		        
				    	        dbHelper.deleteKind(item.recordId, 1);	    			    			   
						    }else {
					        	dbHelper.deleteKind(item.recordId, 2);
							}
					    	
					        // reload(true) reloads accounts and kinds first, so the loop below
					        // goes over the fresh account list.
					        reload(true);
							Toast.makeText(PreView.this ,getResources().getString(R.string.pre_delete2),
							  Toast.LENGTH_SHORT).show();
							
					        // Account totals are recomputed only when the deleted kind had
					        // records; a kind with none leaves every account unchanged.
					        if(count>0){
					        	DBMethod dbHepler = new DBMethod();
	
					        	for(ExtendedItem item:items) {
					        		dbHepler.updateAccountMoney(PreView.this, item);
					        	}
					        }
					    }
					}
				});			
        }
        
        // 更改分類名稱
        if(selectedFrom == 1)
        {
        	if(MemberHelper.isMagazineMember(this)){
	      		main.showToast(this, getString(R.string.msg_cannot_modify_category));
	      		return;        			        
	        }
	        
	        AnalyticsTracker.trackEvent(this, "");
			
			// false edits the existing item instead of creating one; on save the list and totals
			// are refreshed from the edited item without a reload.
			new KindDialog().showKindInputDialog(this, false, kinds.get(selectedPosition), new KindDialog.SavedListener() {
				@Override
				public void onSaved() {		
					adapter.notifyDataSetChanged();
					
					refreshTotals();
				}
			}, kindMode);
        }
        
        if(selectedFrom == 2)
        {
        	if(MemberHelper.isMagazineMember(this)){
	      		main.showToast(this, getString(R.string.msg_cannot_modify_category));
	      		return;        			        
	        }
        	
        	AnalyticsTracker.trackEvent(this, "");

            Intent intent = new Intent();
            intent.setClass(this, KindView.class);
                       
        	Bundle bundle = new Bundle();
            bundle.putString("kind", Integer.toString(kinds.get(selectedPosition).recordId));
            bundle.putString("startDate", startDate);
            bundle.putString("endDate", endDate);
            if(kindMode == EKindMode.expense) {
	            bundle.putInt("type", 1);        	
            }else {
	            bundle.putInt("type", 2);        	
            }

            
            intent.putExtras(bundle);
            // 3001 is not one of the request codes onActivityResult reacts to, so returning from
            // KindView does not reload here.
            startActivityForResult(intent, 3001); 
        }
    }

	/**
	 * Renumbers the current list from its present order and writes each number to the sort column.
	 * i is lowered before it is assigned, so the first kind gets 9990, the second 9980 and so on,
	 * and kind and the stored sort value always match.
	 */
	private void updateSortOrder() {
    	int i = 10000;
		for (MoneyItem item : kinds) {
			item.kind = i-=10;	
	    	if(kindMode == EKindMode.expense)
	    	{	        			        
	    		dbHelper.updateColumn("kind_table",item.recordId, "sort",Integer.toString(i));
	    	}else {
	    		dbHelper.updateColumn("in_kind_table",item.recordId, "sort",Integer.toString(i));
	    	}  		
		};
	    
	}
    
	/**
	 * Shows the share of main.budgetMonth still left after current is spent. With a budget of 800
	 * and 200 spent, 75% is left: the title is "75%", progress is 75 and the amplitude is
	 * (int)(25+3)/2 = 14, so the green-range colours are used. With 600 spent, 25% is left and the
	 * third colour set is used. Spending the whole budget or more, or having no budget at all,
	 * shows the empty state at 0%.
	 */
	private void updateBudgetWave(float current) {
		if(main.budgetMonth>0) {
			
			float percentBudget = (current / main.budgetMonth) * 100;
			float percentLast = 100 - (current / main.budgetMonth) * 100;
			
			if(percentLast>0) {
		        waveView.setBottomTitle(main.formatNumber("##0.#;-##0.#", percentLast) + "%");
		        waveView.setProgressValue((int)percentLast);
		        waveView.setAmplitudeRatio((int)(percentBudget+3)/2);
				
		        try{
		        	// Colour bands: more than 50% left uses the first palette, more than 30% the
		        	// half palette, and anything lower the last palette with theme text colour for
		        	// the title.
		        	if(percentLast>50) {
				        waveView.setBottomTitleColor(Color.WHITE);
				        mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_wave_1);		        	
				        waveView.setWaveColor(getResources().getColor(R.color.budget_wave_color));				        
		        	}
		        	else if(percentLast>30) {
				        waveView.setBottomTitleColor(Color.WHITE);
				        mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_wave_2);		        	
				        waveView.setWaveColor(getResources().getColor(R.color.budget_wave_color_half));				        
		        	}
		        	else {
			          waveView.setBottomTitleColor(ContextCompat.getColor(this, new ThemeLib(this).getBgResource(EBgMode.TextColor)));	        	
			          mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_wave_3);		        	
			          waveView.setWaveColor(getResources().getColor(R.color.budget_wave_color_last));			        	
		        	}
		        }
				catch(Exception ex) {
					ex.printStackTrace();
				}
		        
		        try{
		        	if(percentLast>50) {	        	
				        waveView.setBorderColor(getResources().getColor(R.color.budget_wave_color));	        	
		        	}
		        	else if(percentLast>30) {
				        waveView.setBorderColor(getResources().getColor(R.color.budget_wave_color_half));	        	
		        	}
		        	else {
				        waveView.setBorderColor(getResources().getColor(R.color.budget_wave_color_last));	        	
		        	}
		        }
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}else {
				  waveView.setBottomTitleColor(ContextCompat.getColor(this, new ThemeLib(this).getBgResource(EBgMode.TextColor)));
				  waveView.setBottomTitle("0%");
				  waveView.setProgressValue(0);
		        try{	
			        mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_empty);		        				        			    
			        waveView.setWaveColor(getResources().getColor(R.color.trans));
		        }catch(Exception ex) {
					ex.printStackTrace();
				}
			}
	        
	        // The remaining amount is not clamped, so overspending shows as a negative number.
	        float lastValue = main.budgetMonth - current;

	        budgetLastView.setText(main.formatAmount(DecimalUtils.formatFloat(lastValue)));         
		}else {
			  waveView.setBottomTitleColor(ContextCompat.getColor(this, new ThemeLib(this).getBgResource(EBgMode.TextColor)));
			  waveView.setBottomTitle("0%");
			  waveView.setProgressValue(0);
	        try{	
		        mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_empty);		        				        			    
		        waveView.setWaveColor(getResources().getColor(R.color.trans));
	        }catch(Exception ex) {
				ex.printStackTrace();
			}			

	        budgetLastView.setText("0");
		}
		
	}	

	/**
	 * Sums recorded amounts (ratio) and preset amounts (amount) over both kind lists, not only the
	 * one on screen, then updates the budget fields, the income titles and the gauge. If the
	 * expense presets add up to more than the monthly budget, the budget is raised to that sum and
	 * saved: presets of 300 and 500 against a budget of 600 raise it to 800.
	 */
	private void refreshTotals() {
        this.incomeTotal = 0;
        this.expenseTotal = 0;
		this.expenseBudgetTotal = 0;
		this.incomeBudgetTotal = 0;
		
        for(MoneyItem item:expenseKinds) {
        	expenseTotal += item.ratio;
        	expenseBudgetTotal += item.amount;
        }
        
        for(MoneyItem item:incomeKinds) {
        	incomeTotal += item.ratio;
        	incomeBudgetTotal += item.amount;
        }
        
        if(expenseBudgetTotal>main.budgetMonth) {
        	main.budgetMonth = expenseBudgetTotal;
			AppUtils.putFloatPref(this, "keyBudgetMonth", expenseBudgetTotal);	        
        }
        
        budgetInput.setText(main.formatAmount(DecimalUtils.formatFloat(main.budgetMonth)));
        budgetExpenseView.setText(main.formatAmount(DecimalUtils.formatFloat(expenseTotal)));         
        
        
        mTitleTotalPreIn.setText(String.format("%s %s %s", getString(R.string.title_budget_total), main.signName,main.formatAmount(DecimalUtils.formatFloat(incomeBudgetTotal))));
        mTitleTotalIn.setText(String.format("%s %s %s", getString(R.string.comm_total), main.signName,main.formatAmount(DecimalUtils.formatFloat(incomeTotal))));
        
        updateBudgetWave(expenseTotal);
	}
	
 	/**
 	 * Rebuilds the screen from the database without restarting the activity; if the views were
 	 * never built, it runs onCreate again with the saved state instead.
 	 */
 	public void reload(boolean refreshAll) {				
		if(lv == null) 
			onCreate(savedState);
		else {
			
        items = new DBMethod().loadAccounts(this);
        
        // Kinds and their recorded sums are fetched again only when refreshAll is true; otherwise
        // the lists already in memory are shown for the new mode.
        if(refreshAll) {
			expenseKinds = new DBMethod().loadKinds(this,EKindMode.expense);
			incomeKinds = new DBMethod().loadKinds(this,EKindMode.income);
			
		    for(MoneyItem item:expenseKinds) {
		    	item.ratio = Float.valueOf(sumRecords(Integer.toString(item.recordId), startDate, endDate, 1)); 
		    }
		    
		    for(MoneyItem item:incomeKinds) {
		    	item.ratio = Float.valueOf(sumRecords(Integer.toString(item.recordId), startDate, endDate, 2)); 
		    }        
        }

		 switch(kindMode) {
			case expense:
				kinds = expenseKinds;
				break;
			case income:
				kinds = incomeKinds;
		}
		
		// Modes are set again after the records are replaced, so the adapter matches this
		// activity's current edit and sort state.
		if(adapter == null)
			adapter = new PreAdapter(this, kinds, kindMode);
		else
			adapter.setRecords(kinds, kindMode);
		
	    adapter.setEditMode(this.editMode);
	    adapter.setSortMode(sortMode);
	    adapter.notifyDataSetChanged();
	    lv.setAdapter(adapter);
				
		// Renumbering runs after the list is rebuilt, so the stored sort values follow the order
		// on screen.
		updateSortOrder();		 
        refreshTotals();
		}
	}

    /**
     * Turns a horizontal fling on the list into month navigation; every other gesture callback
     * returns false and leaves the touch to the list.
     */
    public class SwipeListener implements OnGestureListener {
     	@Override
         public boolean onDown(MotionEvent e) {
             return false;
         }

         @Override
         public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
                boolean result = false;
                float diffY = e2.getY() - e1.getY();

                // A fling that drifts more than SWIPE_MAX_OFF_PATH vertically is ignored, so
                // ordinary list scrolling does not change the month.
                if (Math.abs(diffY) > SWIPE_MAX_OFF_PATH) 		    
                    return result;
                
	   			// Right to left means next month. For example, a fling from x 400 to x 200 with 30
	   			// px of vertical drift and a speed of 900 travels 200 > 150 at 900 > 200, so the
	   			// next month opens.
	   			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {// 下一月
                	AnalyticsTracker.trackEvent(PreView.this, "\u5206\u985e\u7ba1\u7406-\u6ed1\u52d5\u4e0b\u4e00\u500b\u6708");

		    		goNextMonth();		    		
	            	result = true;
            	}else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {// 上一月
                	AnalyticsTracker.trackEvent(PreView.this, "\u5206\u985e\u7ba1\u7406-\u6ed1\u52d5\u4e0a\u4e00\u500b\u6708");
	            	
		    		goPrevMonth();		    		
	    			result = true;
            	}
               
                return result;
         }

         @Override
         public void onLongPress(MotionEvent e) {}
         @Override
         public boolean onScroll(MotionEvent e1, MotionEvent e2,
    	               float distanceX, float distanceY) {
             return false;
         }
         @Override
         public void onShowPress(MotionEvent e) {
         }

         @Override
         public boolean onSingleTapUp(MotionEvent arg0) {
             return false;
         }
    }

	/**
	 * Pixel distances and pixels-per-second speed that onFling compares against.
	 */
	private final static int SWIPE_MIN_DISTANCE = 150;
	private final static int SWIPE_MAX_OFF_PATH = 250;
	private final static int SWIPE_THRESHOLD_VELOCITY = 200;
	        
	   /**
     * 狀態改變監聽器
     */
   
   private SizeListener dropListener = new SizeListener(){
		@Override
		public void onSizeChanged(int w, int h) {
			ListAdapter adapter = lv.getAdapter();
			if(adapter instanceof PreAdapter) {
				( (PreAdapter)adapter ).onSizeChanged(w, h);

	            lv.invalidateViews();
			}
	    }
	};

   /**
    * Registered as the list's remove listener, but it adds no behaviour.
    */
   private Marker removeListener = new Marker() {};
 	
 	/**
 	 * Hides a row while it is dragged and restores it afterwards; savedBackground keeps one
 	 * background at a time, so each hide must be followed by the restore for the same row.
 	 */
 	private ListActionListener dragListener = new ListActionListener() {
		@Override
		public void onListItemAction(int onWhich, int withWhat, ListView v) {
		}

		Drawable savedBackground;
		// Semi-transparent white, as ARGB hex, painted on the hidden row.
		int hideColor = 0xe0ffffff;
		
		@Override
		public void onViewClicked(View v) {
			v.setVisibility(View.INVISIBLE);
			savedBackground = v.getBackground();
			v.setBackgroundColor(hideColor);
			
			ImageView image = (ImageView)v.findViewById(R.id.preIcon);
			if(image != null)
				image.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onViewLongClicked(View v) {
			v.setVisibility(View.VISIBLE);
			v.setBackgroundDrawable(savedBackground);
			
			ImageView image = (ImageView)v.findViewById(R.id.preIcon);
			if(image != null)
				image.setVisibility(View.VISIBLE);
		}
	};
		
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
    {
    	@Override
        public void onItemClick(AdapterView<?> adapterView, View v,	int position, long arg3) 
		{
        	// Vibrates only when vibration is enabled, for main.vibrateDuration.
        	if(main.vibrateEnabled) {
        	   /* Get the Vibrator service */
        	   Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        	   vibrator.vibrate(main.vibrateDuration);
        	}
        	
			selectedPosition = position;
           showItemMenu(); 
		}
    };
    
    
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() 
    {
           @Override
           public boolean onItemLongClick(AdapterView<?> adapterView, 
                   View view,	int position, long id)
        {
           main.vibrate2(PreView.this);

           selectedPosition = position;
           showItemMenu();
        	
	        // Returning true consumes the long press, so no normal click fires after it.
	        return true;
        }
    };
    
	/**
	 * Moves one month back by starting a new PreView with the shifted range and finishing this
	 * one. The extras bundle this instance was launched with is reused, so keys not rewritten here
	 * carry over; the type keeps the current mode.
	 */
	private void goPrevMonth() {
    	Intent intent = new Intent();
    	intent.setClass(this, PreView.class);
	    
	    dateOffset = dateOffset - 1;
	    
	    // Passes 2 to get the range start and 3 to get the range end, the same codes used with
	    // formatMonthRange below.
	    extras.putString("startDate",DateUtils.formatMonthRangeOffset(this, 2, dateOffset));
	    extras.putString("endDate",DateUtils.formatMonthRangeOffset(this, 3, dateOffset));
	    extras.putInt("dateAdd", dateOffset);
	    extras.putInt("type", kindMode==EKindMode.income?2:1);
	    
	    intent.putExtras(extras);
	    // Sliding in from the left matches moving back one month; finish() then removes this
	    // instance so only one PreView stays in the stack.
	    startActivityForResult(intent,2001);
	    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		finish();			
	}

	/**
	 * Same as goPrevMonth, but one month ahead and with the slide animation reversed.
	 */
	private void goNextMonth() {
    	Intent intent = new Intent();
    	intent.setClass(this, PreView.class);
	    
	    dateOffset = dateOffset + 1;
	    
	    extras.putString("startDate",DateUtils.formatMonthRangeOffset(this, 2, dateOffset));
	    extras.putString("endDate",DateUtils.formatMonthRangeOffset(this, 3, dateOffset));
	    extras.putInt("dateAdd", dateOffset);
	    extras.putInt("type", kindMode==EKindMode.income?2:1);
	    
	    intent.putExtras(extras);
	    startActivityForResult(intent,2001);									
	    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		finish();			
	}

	/**
	 * One ButterKnife handler for every button on the screen; each click vibrates first and is
	 * then dispatched by view id.
	 */
	@OnClick({R.id.btn_last_time, R.id.mBtnBack_pre, R.id.btn_next_time, R.id.img_pen, R.id.input_budget, R.id.mBtnEdit, R.id.mBtnItem_pre, R.id.mBtnKind_pre, R.id.mBtnSort})
	    public void onViewClicked(View view) {
	        main.vibrate2(this);
	    	
	        switch (view.getId()) {
	            case R.id.btn_last_time:
		        	AnalyticsTracker.trackEvent(this, "\u5206\u985e\u7ba1\u7406-\u9ede\u64ca\u4e0a\u4e00\u500b\u6708");

		    		goPrevMonth();		    		
	                break;
	            case R.id.mBtnBack_pre:
	                // Returns the launching intent with RESULT_CANCELED.
	                setResult(RESULT_CANCELED, intent);
	    			finish();			
	                break;
	            case R.id.btn_next_time:
		        	AnalyticsTracker.trackEvent(PreView.this, "\u5206\u985e\u7ba1\u7406-\u9ede\u64ca\u4e0b\u4e00\u500b\u6708");

		    		goNextMonth();		    		
	                break;
	            case R.id.img_pen:
            case R.id.input_budget:
                // Commas are removed from the shown budget before it goes to the calculator as its
                // starting value.
                CalculatorPopup.show3(this, budgetInput.getText().toString().replace(",",""), new CalculatorPopup.ResultCallback() {
                    @Override
                    public void onResult(double n)
                    {
                    	AnalyticsTracker.trackEvent(PreView.this, "");

                    	String amount = "";
						if((n%1)>0) {
	                       amount = ""+n;
						}else {
	                       amount = ""+(int)n; 
						}
						
						// The monthly budget may not be lower than the sum of the expense kind
						// presets: with presets adding up to 800, an entry of 500 resets the
						// budget to 800 and shows a toast, while 1000 is accepted and saved.
						if(Float.valueOf(amount) < expenseBudgetTotal){ 
							main.budgetMonth = expenseBudgetTotal;
							
							AppUtils.putFloatPref(PreView.this, "keyBudgetMonth", expenseBudgetTotal);	        				

							main.showToastWithDuration(PreView.this, getResources().getString(R.string.msg_budget_limit1),true);			        
						}else {
							budgetInput.setText(main.formatAmount(DecimalUtils.formatFloat(Float.valueOf(amount))));													
							main.budgetMonth = Float.valueOf(amount);
							
							AppUtils.putFloatPref(PreView.this, "keyBudgetMonth", main.budgetMonth);					
						}
						
						// Runs after both branches so the input field, the gauge and the remaining
						// amount reflect the stored budget.
						refreshTotals();
					}
				});
                break;
	            case R.id.mBtnEdit:
	            	if(MemberHelper.isMagazineMember(this)){
	              		main.showToast(this, getString(R.string.msg_cannot_modify_category));
	              		return;        			        
	                }
	            	
	                toggleEditMode();
	                break;
	            case R.id.mBtnItem_pre:
	            	AnalyticsTracker.trackEvent(this, "");
                                      
	                Intent intent = new Intent();
	                intent.setClass(this,ItemView.class);
	                Bundle bundle = new Bundle();
			   	    // ItemView always gets the current month's range, not the range this screen is
			   	    // showing.
			   	    bundle.putString("startDate", DateUtils.formatMonthRange(this, 2));
			   	    bundle.putString("endDate", DateUtils.formatMonthRange(this, 3));
	                
	                intent.putExtras(bundle);		
	                startActivityForResult(intent, 6001);		
	                break;
	            case R.id.mBtnKind_pre:
		        	AnalyticsTracker.trackEvent(this, "");
		        	
        	    	if(MemberHelper.isMagazineMember(this)){
            	    	main.showToast(PreView.this, getString(R.string.msg_cannot_modify_category));
            	    	return;        			        
        	    	}

		    		// true together with a new MoneyItem opens the dialog in add mode; after
		    		// saving, onCreate runs again so the new kind is loaded with its recorded sum.
		    		new KindDialog().showKindInputDialog(this, true, new MoneyItem(), new KindDialog.SavedListener() {
		    			@Override
		    			public void onSaved() {		    				
		    		        onCreate(savedState);		
		    			}
		    		}, kindMode);
	                break;
	            case R.id.mBtnSort:
		        	AnalyticsTracker.trackEvent(this, "");

		    		toggleSortMode();
	                break;
	        }
	    }

    /**
     * Colours the header, background, footer, buttons and text from ThemeLib; it runs after
     * initViews because it uses the buttons and waveView created there.
     */
    private void applyTheme() {
    	ThemeLib theme = new ThemeLib(this);
    	
        RelativeLayout listHeader = (RelativeLayout) findViewById(R.id.listHeader);
        final int headerBg = theme.getBgResource(EBgMode.HeaderBG);
        listHeader.setBackgroundResource(headerBg);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.bg_preview);
        final int bg = theme.getBgResource(EBgMode.BG);
        mainLayout.setBackgroundResource(bg);

        RelativeLayout listFooter = (RelativeLayout) findViewById(R.id.listFooter_pre);
        final int footerBg = theme.getBgResource(EBgMode.BottomBtnBG);
        listFooter.setBackgroundResource(footerBg);
        
        ((Button) findViewById(R.id.mBtnBack_pre)).setTextColor(ContextCompat.getColorStateList(this, theme.getBgResource(EBgMode.BtnBackColor)));        
        kindButton.setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.BtnTextColor)));        
        itemButton.setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.BtnTextColor)));        
        editButton.setTextColor(ContextCompat.getColorStateList(this, theme.getBgResource(EBgMode.BtnBackColor)));        
        sortButton.setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.BtnTextColor)));        

    	((TextView)findViewById(R.id.acc_queryRange)).setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.TextColor)));
    	((TextView)findViewById(R.id.acc_queryTotal)).setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.TextColor)));
    	((TextView)findViewById(R.id.acc_queryTotal2)).setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.TextColor)));

    	
        mTotalBudget.setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.TextColor)));
        mBudgetLast.setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.TextColor)));        

    	mTitleExpense.setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.TextColor)));		    	
    	mTitleBudget.setTextColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.TextColor)));	

    	// Overrides the dark grey top title colour set in initViews with the theme text colour.
    	waveView.setTopTitleColor(ContextCompat.getColor(this, theme.getBgResource(EBgMode.TextColor)));		    	    	        
	}	
    
}
