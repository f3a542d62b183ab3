/*
 * Shows a list of items with per-item totals for a month range read from the local database, and
 * lets the user add, rename, delete, reorder and open them. onCreate loads every item_table row
 * into five index-aligned lists (ids, texts, the two totals and sort values), computing the totals
 * through totalFor, and ItemAdapter draws the list from those lists. Taps, long presses and the
 * row info icon all set selectedIndex and go through showItemMenu to handleMenuAction. Month
 * changes, by button or horizontal fling, finish this screen and start a fresh ItemView with a
 * shifted dateOffset, while drag-and-drop writes a new rev1 value and rebuilds the lists through
 * onCreate.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.helper.KindDialog;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.model.ExtendedItem;
import valneria.utils.DateUtils;
import valneria.utils.DecimalUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;
import valneria.view.DragNDropListView;
import valneria.view.ListActionListener;
import valneria.view.Marker;
import valneria.view.SizeListener;

import java.util.ArrayList;
import java.util.List;
import android.support.v4.content.ContextCompat;

public class ItemView extends Activity {
	/**
	 * Request code for every child activity started here, both the month-shifted ItemView and
	 * RecView; onActivityResult reloads only for this code with RESULT_OK.
	 */
	private static final int RESTART_ACTIVITY_ID = 2001;

	private ValneRiaDatabaseHelper dbHelper;
	/**
	 * Account list from DBMethod.loadAccounts; totalFor looks up each record's account here for
	 * its rate, and deletion passes each entry to updateAccountMoney.
	 */
	private List<ExtendedItem> items = null;
	private String kind; 
	/**
	 * ids, texts, firstTotals, secondTotals and sortValues are parallel lists: index i in each
	 * describes the same row, so every add, remove or clear must touch all five together or rows
	 * will show mismatched data.
	 */
	private List<Integer> ids = new ArrayList<Integer>();
	private List<String> texts = new ArrayList<String>();
	private List<String> firstTotals = new ArrayList<String>();
	private List<String> secondTotals = new ArrayList<String>();
	private List<String> sortValues = new ArrayList<String>();
	/**
	 * Row the menu acts on; set by tap, long press or the info icon before showItemMenu runs, and
	 * -1 until the first of these.
	 */
	private Integer selectedIndex = -1;
	Bundle extras;
	Bundle savedState;
	String startDate;
	String endDate;
	Intent intent;
	//-- Month offset from the current month.
	private int dateOffset = 0;

	/**
	 * editMode shows the per-row info icon, sortMode shows the sort handle and enables dragging;
	 * getView reads both on every bind.
	 */
	private Config.EEditMode editMode = Config.EEditMode.Normal;
	private Config.ESortMode sortMode = Config.ESortMode.Normal;
	
	public ItemAdapter adapter;
	public Cursor cursor;
	
	//-- 返回鍵
	private Button backButton;
	//-- 新增按鍵
	private Button kindButton;
	//-- 編輯按鍵
	private Button editButton;
	private Button sortButton;
	private ListView listView;
	private View.OnTouchListener touchListener;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		main.setLocale(this, main.languageCode);
        
		// requestWindowFeature must run before setContentView or Android throws; the catch lets
		// the screen still open if the feature cannot be applied.
		try {
            //-- No title
        	requestWindowFeature(Window.FEATURE_NO_TITLE);    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setContentView(R.layout.itemview);
    
		// Binding after setContentView lets ButterKnife find the previous and next month buttons
		// and route them to onViewClicked.
		ButterKnife.bind(this);
		
		this.savedState = savedInstanceState;
		AnalyticsTracker.trackScreen(this,"專案管理頁面");
        // Clearing matters because onCreate is also called again on this same instance, from
        // onActivityResult and onSizeChanged; without it every row would be appended a second
        // time.
        ids.clear();
        texts.clear();
        firstTotals.clear();
        secondTotals.clear();
        sortValues.clear();
        
        //-- get date from param
        intent = getIntent();
        // The launching intent must carry these extras; dateAdd is the month offset handed from
        // one ItemView to the next.
        extras = getIntent().getExtras();
 		
        kind = extras.getString("kind");
        startDate = extras.getString("startDate");
        endDate = extras.getString("endDate");
    	dateOffset = extras.getInt("dateAdd");
		
        //-- Set item date.
		TextView itemDate = (TextView)findViewById(R.id.item_queryRange);
        itemDate.setText(startDate + "~" + endDate);
    		
        //-- Set title
		setTitle(this.getResources().getString(R.string.app_name) + "- " + this.getResources().getString(R.string.item_title));

    	dbHelper = new ValneRiaDatabaseHelper(ItemView.this);
		
		//-- Load data
		DBMethod dbMethod = new DBMethod();
    	// Accounts are loaded before the item query because totalFor needs them for each record's
    	// rate.
    	items = dbMethod.loadAccounts(this);
		
		// Descending rev1 order lists the row with the higher sort value first.
		cursor = dbHelper.openDatabase().rawQuery(
    		"select * from item_table  order by rev1 desc", null);

    	if ( cursor.moveToFirst() )
    	{
    		do{
    			// Columns are read by position: 0 is the id (also passed as a string to totalFor),
    			// 1 the label, 2 the value kept in sortValues.
    			ids.add( cursor.getInt(0) );
    			texts.add( cursor.getString(1) );
    			// firstTotals holds type-1 sums and secondTotals type-2 sums; getView shows the
    			// second as the in amount and the first as the out amount.
    			firstTotals.add(totalFor ( cursor.getString(0), startDate, endDate, 1));
    			secondTotals.add(totalFor ( cursor.getString(0), startDate, endDate, 2));
                sortValues.add(cursor.getString(2));
    		}while (cursor.moveToNext());
    	}
        
        //Init sort value.
        int itemSort = 10000;
        for (int i = 0; i < ids.size(); i++)
        {
        	itemSort -= 10;
        	sortValues.set(i, Integer.toString(itemSort));
    		dbHelper.updateColumn("item_table", (int)ids.get(i), "rev1", Integer.toString(itemSort));
        }
 	
        cursor.close();
        dbHelper.close();
        adapter = new ItemAdapter(this);
        
        listView = new ListView(this);
        listView = (ListView) findViewById(R.id.prelist_item);
        
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        
    	// Drag callbacks are only installed when sorting is enabled and the layout supplies a
    	// DragNDropListView; dragging stays off until sortMode is Edit.
    	if (main.sortEnabled)
    	{
    		if (listView instanceof DragNDropListView)
    		{
				((DragNDropListView) listView).setDropListener(dropListener);
				((DragNDropListView) listView).setRemoveListener(removeListener);
				((DragNDropListView) listView).setDragListener(dragListener);
				((DragNDropListView) listView).setDragEnable(sortMode != Config.ESortMode.Normal);
    		}
    	}

        registerForContextMenu(listView);
        
        //-- 返回鍵
        backButton = (Button) findViewById(R.id.mBtnBack_item);
        backButton.setOnClickListener(backClickListener);
        //-- 新增鍵
        kindButton = (Button) findViewById(R.id.mBtnKind_item);
        kindButton.setOnClickListener(kindClickListener);
        //-- 編輯鍵
        editButton = (Button) findViewById(R.id.mBtnEdit);
        editButton.setOnClickListener(editToggleListener);
        //-- 排序鍵
        sortButton = (Button) findViewById(R.id.mBtnSort);
        sortButton.setOnClickListener(sortToggleListener);
        
		// Sets the sort button label to match sortMode, which keeps its value when onCreate runs
		// again on the same instance.
		switch (sortMode) {
			case Normal:
				sortMode = Config.ESortMode.Normal;
				sortButton.setText(getString(R.string.btn_sort));
			break;
			case Edit:
				sortMode = Config.ESortMode.Edit;
				sortButton.setText(getString(R.string.btn_sort_done));
			break;
		}
		
    	//-- Listen to gesture
		final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
		touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		//-- Set listener for view/layout
		listView.setOnTouchListener(touchListener);
        // applyTheme needs kindButton, editButton and sortButton already looked up above.
        applyTheme();
    }
       
    @Override
	public void onResume() {
    	super.onResume();
    }
       
    /**
     * Sums the money of rec_table rows for one item whose i_date lies between sDate and eDate
     * inclusive, returning the type-1 sum when type is 1 and the type-2 sum for any other type;
     * for example type 3 returns the type-2 sum. Each call runs one query and opens and closes the
     * database itself.
     */
    private String totalFor(String item, String sDate, String eDate, int type) {

		String total;
		// Both sums start empty and are built with DecimalUtils.add2, so an item with no records
		// returns an empty string rather than a number.
		String total1 = "";
		String total2 = "";

		SQLiteDatabase db = dbHelper.openDatabase();

    	String select =
                "select  i_type," +  
                "i_money," + 
                "i_account," +
                "i_rev1 FROM rec_table" + 
                " WHERE  i_item=? and " +
                "i_date>=? and " +
        		"i_date <=? ";

		Cursor c = db.rawQuery(select,
                new String[]{item, sDate, eDate}
        );
		
		if ( c.moveToFirst() ) {
		    do{
                int remove = c.getInt(3);

                //-- 排除不計入總計的項目
                if( (main.transEnabled && remove != 1) || !main.transEnabled ) {
                    int account = c.getInt(2);

                    // Maps the record's account code to its position in items to get that
                    // account's rate.
                    ExtendedItem extendedItem = items.get( KindDialog.findIndexByCode(items, account) );

                    //-- 取得對外幣比率
                    String rate = extendedItem.version;

                    // A rate that is not numeric, or is "0", is replaced by an empty string before
                    // it is passed to multiply2.
                    if( !(main.isNumeric(rate) && !rate.equalsIgnoreCase("0")) ) rate = "";

                    // i_type 1 adds to total1 and i_type 2 to total2; rows of any other type are
                    // read but add nothing.
                    if (c.getInt(0) == 1) {
                        total1 = DecimalUtils.add2(total1, DecimalUtils.multiply2(c.getString(1), rate));
                    }

                    if (c.getInt(0) == 2) {
                        total2 = DecimalUtils.add2(total2, DecimalUtils.multiply2(c.getString(1), rate));
                    }
                }
			}while (c.moveToNext());
		}
    	else
    	{ //-- 沒找到就輸出空字串
            total2 = "";
            total1 = "";
        }

    	c.close();
    	if ( type == 1)
    		total = total1;
    	else
    		total = total2;
		db.close();
		return total;
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child started with RESTART_ACTIVITY_ID that finishes with RESULT_OK makes this screen
        // rerun onCreate with the stored extras, reloading items and totals.
        if (requestCode == RESTART_ACTIVITY_ID) {
            if (resultCode == RESULT_OK) {
                onCreate(extras);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Handles the two month buttons bound by ButterKnife; both vibrate through main.vibrate2
	 * before switching month.
	 */
	@OnClick({R.id.btn_last_time, R.id.btn_next_time})
	public void onViewClicked(View view) {
		main.vibrate2(this);
		
		switch (view.getId()) {
			case R.id.btn_last_time:
				AnalyticsTracker.trackManage(this, "專案管理-點擊上一個月");
				//-- Change to previous month.
				goToPreviousMonth();
				break;
			case R.id.btn_next_time:
				AnalyticsTracker.trackManage(this, "專案管理-點擊下一個月" );
				//-- Change to next month.
				goToNextMonth();
				break;
		}
	}
	
	//-- 往上一個月
	private void goToPreviousMonth() {
		// Finishing first and then starting a new ItemView replaces this screen instead of
		// stacking another; the new offset goes into the shared extras so the next instance reads
		// it. Example: offset 0 becomes -1, startDate and endDate come from DateUtils for -1, and
		// dateAdd is stored as -1.
		finish();
		if(main.vibrateEnabled)
		{
        	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);   
            vibrator.vibrate (main.vibrateDuration);
    	}
        Intent intent = new Intent();
        intent.setClass(ItemView.this, ItemView.class);
    	//-- subtract offset.
    	dateOffset--;
    	//-- get date range from current date offset
    	extras.putString("startDate", DateUtils.formatMonthRangeOffset(this, 2, dateOffset));
    	extras.putString("endDate", DateUtils.formatMonthRangeOffset(this, 3, dateOffset));
    	extras.putInt("dateAdd", dateOffset);
        intent.putExtras(extras);
        startActivityForResult(intent,RESTART_ACTIVITY_ID);
    	// Previous month slides in from the left; goToNextMonth uses the opposite pair.
    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	//-- 往下一個月
	private void goToNextMonth() {
		// Mirror of goToPreviousMonth with the offset raised; for example -1 becomes 0 and the
		// range is recomputed for 0.
		finish();
		if(main.vibrateEnabled)
		{
        	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);   
            vibrator.vibrate (main.vibrateDuration);
    	}
        Intent intent = new Intent();
        intent.setClass(ItemView.this, ItemView.class);
    	//-- add offset.
    	dateOffset++;
    	//-- get date range from current date offset
    	extras.putString("startDate", DateUtils.formatMonthRangeOffset(this, 2, dateOffset));
    	extras.putString("endDate", DateUtils.formatMonthRangeOffset(this, 3, dateOffset));
    	extras.putInt("dateAdd", dateOffset);
        intent.putExtras(extras);
        startActivityForResult(intent,RESTART_ACTIVITY_ID);
    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
    //-- 項目按鍵
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {    
        @Override   
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// A tap vibrates and a long press does not; both open the menu for the touched row.
        	if (main.vibrateEnabled)
    	    {
            	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);   
                vibrator.vibrate (main.vibrateDuration);
			}

    		selectedIndex = position;
    		showItemMenu();
        }    
	};
    
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {    
        @Override   
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    		selectedIndex = position;
    		showItemMenu();
    		// Returning true marks the long press as consumed, so it does not go on to the context
    		// menu registered for the list.
    		return true;
        }    
	};
    
    //-- 返回事件
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (main.vibrateEnabled)
    	    {
            	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);   
                vibrator.vibrate (main.vibrateDuration);
			}
	
	        // The back button reports RESULT_CANCELED, whereas the hardware back key in onKeyDown
	        // reports RESULT_OK.
	        setResult(RESULT_CANCELED ,intent);
			finish();
		}
	};

    //-- kind按鍵事件
	private View.OnClickListener kindClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (main.vibrateEnabled)
    	    {
            	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);   
                vibrator.vibrate (main.vibrateDuration);
			}

			// Prompts for a new item label using the datainput layout.
			LayoutInflater factory = LayoutInflater.from(ItemView.this);
			final View DialogView = factory.inflate(R.layout.datainput, null);
			final EditText input = (EditText) DialogView.findViewById(R.id.input);
			new AlertDialog.Builder(ItemView.this).setTitle(getString(R.string.item_additem))  //带有标题和一个确定按钮的对话框
					.setView(DialogView)
					.setPositiveButton
							(
									"OK", new DialogInterface.OnClickListener() //设置一个Positive(确认)按钮
									{
										public void onClick(DialogInterface dialog, int which) {
												// Empty input only shows a message and adds nothing.
												if (AppUtils.isEmpty(input.getText().toString())) {
													DialogUtilis.showMessageDialog(ItemView.this,
                                                            getString(R.string.alert_title),
                                                            getString(R.string.msg_addnull)
                                                    );
												} else {
													int sortIndex = 0;
												
													// After the insert, the five lists are cleared and
													// rebuilt from a fresh query so the new row shows in
													// rev1 order with totals for the current range; no
													// renumbering is done here, only in onCreate.
													dbHelper.insertItem(input.getText().toString());

                                                    //--  Clear the view's list
                                                    adapter.clearRows();

													cursor = dbHelper.openDatabase().rawQuery(
													"select * from item_table  order by rev1 desc", new String[]{});		
												    if ( cursor.moveToFirst() )
												    {
												    	do{
												    		ids.add( cursor.getInt(0) );
												    		texts.add( cursor.getString(1) );
															firstTotals.add(totalFor ( cursor.getString(0), startDate, endDate, 1));
															secondTotals.add(totalFor ( cursor.getString(0), startDate, endDate, 2)); 
											                sortValues.add( cursor.getString(2));
                                                        } while (cursor.moveToNext());
												    }
												    
												    cursor.close();
												    dbHelper.close();

													//-- 更新 listview
													adapter.notifyDataSetChanged();
												}
											}
									}
							)
							.setNegativeButton
									(
											"Cancel", new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which){
												}
											}
									)
							.show();
		 }
		 
	};

    /**
     * Draws rows from the activity's parallel lists and doubles as the drop target whose
     * onSizeChanged stores the new order.
     */
    public class ItemAdapter extends BaseAdapter implements SizeListener, Marker {
	    
    	  private LayoutInflater inflater;

	      public ItemAdapter(Context context) { inflater = LayoutInflater.from(context); }
	      
	    @Override
    	  public int getCount() { return ids.size(); }

		@Override
    	  public Object getItem(int position) { return ids.get(position); }

		@Override
    	  public long getItemId(int position) { return position; }

		@Override
    	  public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
	        if (convertView == null) {
	            //-- Set custom listview
	            convertView = inflater.inflate(R.layout.item_rowlayout, null);
	            holder = new ViewHolder();
	            holder.title = (TextView)convertView.findViewById(R.id.preTitle_Item);
                holder.inText= (TextView)convertView.findViewById(R.id.preIn_Item);
                holder.outText = (TextView)convertView.findViewById(R.id.preOut_Item);
                holder.infoIcon = (ImageView)convertView.findViewById(R.id.btnInfo);
                holder.sortIcon = (ImageView)convertView.findViewById(R.id.btnSort);
                holder.infoLayout = (RelativeLayout)convertView.findViewById(R.id.layoutBtnInfo);
                holder.sortLayout = (RelativeLayout)convertView.findViewById(R.id.layoutBtnSort);
	            convertView.setTag(holder);
	        }else {
                holder = (ViewHolder)convertView.getTag();
	        }
	            
	        holder.title.setText(((String)texts.get(position)).toString());					//-- title
	        // secondTotals is shown as the in amount in blue and firstTotals as the out amount in
	        // red, each prefixed with the sign and currency name from main.
	        holder.inText.setText(main.inSign + " " + main.signName + " " + ((String)secondTotals.get(position)).toString());					//-- body
            holder.inText.setTextColor(getResources().getColor(R.color.blue));
	        holder.outText.setText(main.outSign + " " + main.signName + " " + ((String) firstTotals.get(position)).toString());					//-- body
            holder.outText.setTextColor(getResources().getColor(R.color.red));

			//-- set sort visible.
			switch (sortMode)
			{
				case Normal:
					holder.sortLayout.setVisibility(View.GONE);
					break;
				case Edit:
					holder.sortLayout.setVisibility(View.VISIBLE);
					break;
			}
			
			switch (editMode)
			{
				case Normal:
					holder.infoLayout.setVisibility(View.GONE);
					break;
				case Edit:
					holder.infoLayout.setVisibility(View.VISIBLE);
					// A new RowClickListener is set on each bind so a recycled view opens the menu
					// for its current position, not the one it was first built for.
					holder.infoIcon.setOnClickListener(new RowClickListener(position));
					break;
			}
	        
	        return convertView;
	    }

	      /**
	       * Removes the index from all five lists and refreshes the list; a negative index, such
	       * as the initial -1 of selectedIndex, is ignored.
	       */
	      public void removeRow( int index )
	      {
	    	  if( index >=0 ) {
	    		  ids.remove(index);
	    		  texts.remove(index);
	    		  firstTotals.remove(index);
	    		  secondTotals.remove(index);
		          sortValues.remove(index);
		          
	    		  this.notifyDataSetChanged();
	    	  }
	      }
	      
	      //-- Clear the list
	      public void clearRows() {
    		  ids.clear();
    		  texts.clear();
    		  firstTotals.clear();
    		  secondTotals.clear();
		      sortValues.clear();
	      }

  	   @Override
	   	public void onSizeChanged(int from, int to)
	   	{
    	   		if( to - from -1 != 0 )
    	   		{
    	   			if(main.vibrateEnabled)
    	   			{
    	   				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);   
	    	   	        vibrator.vibrate (main.vibrateDuration);
		       	 	}
    	   			
	    	   		int temp=0;
	    	   		// A missing sort value counts as 0, so the moved row gets 5.
	    	   		if (sortValues.get(to) != null)
	    	   			temp = Integer.parseInt(sortValues.get(to));

		            dbHelper.updateColumn("item_table", ids.get(from), "rev1", Integer.toString(temp+5));
		            
		            // Rerunning onCreate reloads the lists in the new rev1 order and renumbers
		            // them in steps of 10 again.
		            ItemView.this.onCreate(savedState);
		            ItemView.this.adapter.notifyDataSetChanged();
    	   		}
	   	}
		private class ViewHolder{
			TextView title;					//-- 標題呈現
            TextView inText;					//-- 內文呈現
            TextView outText;					//-- 內文呈現
            ImageView infoIcon;
            ImageView sortIcon;
            RelativeLayout infoLayout;
            RelativeLayout sortLayout;
        }
    }
	
    /**
     * Offers four actions in order: open records, rename, show totals over the fixed wide bounds,
     * delete. The chosen index goes to handleMenuAction after the dialog closes; option 0 starts
     * out checked.
     */
    private void showItemMenu()
    {
    	List<String> optionsList = new ArrayList<String>();
    	optionsList.add( this.getResources().getString(R.string.item_menu1) );
    	optionsList.add( this.getResources().getString(R.string.item_menu2) );
    	optionsList.add( this.getResources().getString(R.string.item_menu3) );
    	optionsList.add( this.getResources().getString(R.string.item_menu4) );
   	
    	// This local array hides the items field only inside showItemMenu; handleMenuAction still
    	// sees the account list.
    	final CharSequence[] items = optionsList.toArray(new String[optionsList.size()]);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() { 
    	    public void onClick(DialogInterface dialog, int itemId) { 
    	    	dialog.cancel();
    	    	handleMenuAction(itemId);
    	    	} 
    	}); 
    	builder.setTitle( getResources().getString(R.string.main_menu3_title) );
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
    	builder.create().show();
    }

    
    @Override
	protected void finalize() {
    	// Closes the database helper when the activity object is finalized.
    	dbHelper.close();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// Only the first back press, with repeat count 0, sets RESULT_OK and finishes; held-key
		// repeats and all other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        setResult(RESULT_OK ,intent);
			finish();
			handled = true;
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	private void handleMenuAction(int itemId)
	{
		// Option 0 opens RecView filtered to the current range and the selected item's id; it uses
		// RESTART_ACTIVITY_ID so a RESULT_OK return reloads this screen.
		if( itemId == 0 )
    	{
    		//-- Go to the record screen.
        	Intent intent = new Intent();
			intent.setClass(ItemView.this, RecView.class);
			Bundle extras = new Bundle();
			extras.putInt("wedget",1);
			//-- assign start date filter
			extras.putString("startDate", startDate);
			//-- assign end date filter
			extras.putString("endDate", endDate);
			//-- assign item filter
			extras.putString("item", Integer.toString(ids.get(selectedIndex)));

			intent.putExtras(extras);

			startActivityForResult(intent,RESTART_ACTIVITY_ID);
    	}
    	if( itemId == 1 )
    	{
        	if(main.vibrateEnabled)
        	{
            	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);   
                vibrator.vibrate (main.vibrateDuration);
			}
			
        	LayoutInflater factory = LayoutInflater.from(ItemView.this);
			final View DialogView = factory.inflate(R.layout.datainput, null);
			final EditText input = (EditText) DialogView.findViewById(R.id.input);
			// Option 1 prefills the current label; OK writes it to itemtext and updates texts in
			// place without querying again.
			input.setText( texts.get(selectedIndex) );
			new AlertDialog.Builder(ItemView.this).setTitle(getString(R.string.item_updateitem))  //带有标题和一个确定按钮的对话框
					.setView(DialogView)
					.setPositiveButton
							(
									"OK", new DialogInterface.OnClickListener() //设置一个Positive(确认)按钮
									{
										public void onClick(DialogInterface dialog, int which) {
											int index = 0;
											
										    dbHelper.updateColumn("item_table", (int)ids.get(selectedIndex), "itemtext", input.getText().toString());

											texts.set( selectedIndex, input.getText().toString());
						
											//-- 更新 listview
											adapter.notifyDataSetChanged();

										}

									}
							)
							.setNegativeButton
									(
											"Cancel", new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which){
												}
											}
									)
							.show();
			
    	}
    	if( itemId == 2 )
    	{

		    // Option 2 replaces only the selected row's totals with sums over the fixed bounds ""
		    // and "9999/12/31" instead of startDate and endDate; other rows keep their range
		    // totals until the lists are reloaded.
		    firstTotals.set(selectedIndex, totalFor ( Integer.toString((int)ids.get(selectedIndex)), "", "9999/12/31", 1));
		    
		    secondTotals.set(selectedIndex, totalFor ( Integer.toString((int)ids.get(selectedIndex)), "", "9999/12/31", 2));
		    
			adapter.notifyDataSetChanged();
		    
    	}

    	if( itemId == 3 )
    	{
			// Deleting is refused while one or fewer items exist; 0 is Toast.LENGTH_SHORT.
			if (ids.size() <= 1 )
			{
				Toast.makeText(ItemView.this, this.getResources().getString(R.string.msg_delete_limit1), 0).show();
				return;
			}
			
            // The record count is fetched before confirming so the message can show how many
            // records the item has.
            final int count = new DBMethod().countByItem(this, ids.get(selectedIndex));

			//-- Show confirm to delete.
			String message = String.format(getString(R.string.dlg_del_item_msg), texts.get(selectedIndex), String.valueOf(count));
			
		    DialogUtilis.showRetryConfirmDialog(this,
				getString(R.string.dlg_del_title),
				getString(R.string.dlg_del_title2),
				message,
				getString(R.string.dlg_del_msg2),
				new DialogUtilis.ConfirmCallback() {
					@Override
					public void onConfirm(boolean isConfirm) {
						if (isConfirm) {
							// On confirm the item is deleted; when it had records, each account in
							// items is passed to updateAccountMoney, and removeRow then drops the
							// row from the lists without a new query.
							dbHelper.deleteItem((int)ids.get(selectedIndex));
							Toast.makeText(ItemView.this, ItemView.this.getResources().getString(R.string.item_delete2), 0).show();
							
                            if(count > 0) {
								DBMethod dbMethod = new DBMethod();
		                        for (ExtendedItem item : items) {
		                            //-- 更新帳戶資料
                                    dbMethod.updateAccountMoney(ItemView.this, item);
                                }
                            }
							adapter.removeRow(selectedIndex);
						}
					}
				});
    	}

    }

    /**
     * Forwards a drop to the ItemAdapter when it is the list's adapter, then invalidateViews
     * redraws the rows.
     */
    private SizeListener dropListener = new SizeListener()
    {
		@Override
		public void onSizeChanged(int from, int to) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof ItemAdapter) {
				((ItemAdapter)adapter).onSizeChanged(from, to);
				
				listView.invalidateViews();
			}
		}
    };
    
    private Marker removeListener = new Marker()
    {
    };
    
    /**
     * Hides the dragged row and swaps its background, keeping the old drawable in savedBackground
     * so onViewLongClicked can restore it and show the row again; preIcon_Kind may be absent and
     * is then skipped.
     */
    private ListActionListener dragListener = new ListActionListener()
    {
    	Drawable savedBackground;
    	int highlightColor = 0xe0ffffff;
    	
		@Override
		public void onViewClicked(View dragView) {
			
			dragView.setVisibility(View.INVISIBLE);
			savedBackground = dragView.getBackground();
			dragView.setBackgroundColor(highlightColor);
			ImageView preIcon = (ImageView)dragView.findViewById(R.id.preIcon_Kind);
			if (preIcon!=null)
				preIcon.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onListItemAction(int action, int dragPos, ListView listView) {
		}
    
      	@Override
		public void onViewLongClicked(View dragView) {
			dragView.setVisibility(View.VISIBLE);
			dragView.setBackgroundDrawable(savedBackground);
			ImageView preIcon = (ImageView)dragView.findViewById(R.id.preIcon_Kind);
			if (preIcon!=null)
				preIcon.setVisibility(View.VISIBLE);
		}
    };

    //--  Click edit button
    private View.OnClickListener editToggleListener = new View.OnClickListener() {
        // Changes only the flag and label; notifyDataSetChanged makes getView show or hide the
        // info icons.
        public void onClick(View v) {
        	if (main.vibrateEnabled) {
        		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        		vibrator.vibrate(main.vibrateDuration);
        	}

        	switch (editMode)
    	    {
		        case Normal:
		        	editMode = Config.EEditMode.Edit;
                    editButton.setText(getString(R.string.btn_edit_done));
		            break;
		        case Edit:
		        	editMode = Config.EEditMode.Normal;
                    editButton.setText(getString(R.string.btn_edit));
		            break;
		    }
        	adapter.notifyDataSetChanged();
        }
    };

    //--  Click sort button
    private View.OnClickListener sortToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (main.vibrateEnabled) {
        		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        		vibrator.vibrate(main.vibrateDuration);
        	}

        	// Also turns dragging on or off, so the sort handles and the ability to drag always
        	// change together.
        	switch (sortMode) {
        		case Normal:
        			sortMode = Config.ESortMode.Edit;
                    sortButton.setText(getString(R.string.btn_sort_done));
        			if(listView instanceof DragNDropListView) {
        				((DragNDropListView)listView).setDragEnable(true);
        			}
		            break;
		        case Edit:
		        	sortMode = Config.ESortMode.Normal;
                    sortButton.setText(getString(R.string.btn_sort));
                    if(listView instanceof DragNDropListView) {
	    				((DragNDropListView)listView).setDragEnable(false);
					}
		            break;
		    }
        	adapter.notifyDataSetChanged();
        }
    };

    /**
     * Holds the position it was bound to, so a tap on the info icon selects that row before
     * opening the menu.
     */
    class RowClickListener implements View.OnClickListener{
        private int position;

        RowClickListener(int pos){
            position = pos;
        }

        @Override
        public void onClick(View v) {
        	if (main.vibrateEnabled)
    	    {
            	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);   
                vibrator.vibrate (main.vibrateDuration);
		   	}
        	
        	selectedIndex = position;
    		ItemView.this.showItemMenu();
        }
    }
    
    //  繼承 OnGestureListener 拿到 onFling() 等其他 method
    public class GestureListener implements GestureDetector.OnGestureListener {
    
    	/**
    	 * 當手指觸摸螢幕時觸發
    	 * @param e MotionEvent 觸摸動作
    	 * @return 不處理，回傳 false
    	 **/
    	@Override
    	public boolean onDown(MotionEvent e) {
    		return false;
    	}
    
    	/**
    	 * 當手指在螢幕上滑動時觸發 onScroll()
    	 * @param e1 前一個 MotionEvent
    	 * @param e2 當前的 MotionEvent
    	 * @param distanceX x 軸移動距離
    	 * @param distanceY y 軸移動距離
    	 **/
    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    		return false;
    	}
    
    	/**
    	 * 長時間按住螢幕時會觸發
    	 * @param e MotionEvent 觸摸動作
    	 **/
    	@Override
    	public void onLongPress(MotionEvent e) {
    	}
    	
    	/**
    	 * 快速的滑動螢幕時會觸發，依滑動的方向切換到上一個或下一個月
    	 * @param e1 第一個 MotionEvent
    	 * @param e2 最後一個 MotionEvent
    	 * @param velocityX x 軸移動速度
    	 * @param velocityY y 軸移動速度
    	 * @return 如果觸發事件回傳 true 反之 false
    	 **/
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    
    		// e1 is where the fling started and e2 where it ended. Example: start x 500, end x
    		// 300, vertical change 40, velocityX -900: the vertical move is within 250, 200 > 150
    		// and 900 > 200, so it goes to the next month.
    		boolean touchEffective = false;

    		//  只處理左右滑動，上下位移過大時不處理
    		if(!(Math.abs(e1.getY() - e2.getY()) > 250)) {

				//  往左滑：下一個月
    			if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 200) {
					AnalyticsTracker.trackManage(ItemView.this, "專案管理-滑動下一個月");
					//-- Change to next month.
					goToNextMonth();
    				touchEffective = true;
    				
    			//  往右滑：上一個月
				} else if (e2.getX() - e1.getX() > 150 && Math.abs(velocityX) > 200){
					AnalyticsTracker.trackManage(ItemView.this, "專案管理-滑動上一個月");
					//-- Change to previous month. 
					goToPreviousMonth();
    				touchEffective = true;
    			}
			}

            return touchEffective;
    	}
    
    	/**
    	 * 手指按下螢幕尚未移動或放開時觸發
    	 * @param e MotionEvent 觸摸動作
    	 **/
    	@Override
    	public void onShowPress(MotionEvent e) {
    	}
    
    	/**
    	 * 手指在螢幕短短的按下後放開時觸發
    	 * @param e MotionEvent 觸摸動作
    	 * (如果觸發長按事件 onSingleTapUp() 不會被觸發)
    	 **/
    	@Override
    	public boolean onSingleTapUp(MotionEvent e) {
    		return false;
    	}
    
    }
	/**
	 * Reads background and colour resources from ThemeLib for each screen region; the back and
	 * edit buttons take a colour state list, the kind and sort buttons a single colour.
	 */
	private void applyTheme()
	{
		ThemeLib lib = new ThemeLib(this);

		RelativeLayout topbarBG = (RelativeLayout) findViewById(R.id.listHeader);
		topbarBG.setBackgroundResource(lib.getBgResource(ThemeLib.EBgMode.HeaderBG));

		LinearLayout bg_itemview = (LinearLayout) findViewById(R.id.bg_itemview);
		bg_itemview.setBackgroundResource(lib.getBgResource(ThemeLib.EBgMode.BG));

		RelativeLayout listFooter = (RelativeLayout) findViewById(R.id.listFooter_pre);
		listFooter.setBackgroundResource(lib.getBgResource(ThemeLib.EBgMode.BottomBtnBG));

		TextView backText = (TextView) findViewById(R.id.mBtnBack_item);
		backText.setTextColor(ContextCompat.getColorStateList(ItemView.this, lib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
		kindButton.setTextColor(ContextCompat.getColor(ItemView.this, lib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
		editButton.setTextColor(ContextCompat.getColorStateList(ItemView.this, lib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
		sortButton.setTextColor(ContextCompat.getColor(ItemView.this, lib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));

		TextView itemDate = (TextView) findViewById(R.id.item_queryRange);
		itemDate.setTextColor(ContextCompat.getColor(ItemView.this, lib.getBgResource(ThemeLib.EBgMode.TextColor)));

	}
}
