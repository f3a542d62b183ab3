/*
 * Lists the subcategories under one parent category passed in by Intent, each with its parent's
 * name, its icon and a record total over a date range, and lets the user add, rename, delete and
 * drag rows into a new order. onCreate reads the extras, loads every category of the chosen type
 * for name and icon lookup, then loads the subcategory rows into six parallel lists that
 * KindAdapter reads by position, and renumbers their sort column. Row clicks set selectedPosition
 * and open a menu whose choice goes to handleMenuAction, which changes the database and the lists
 * together. A drop rewrites one sort value and reruns onCreate to reload everything. The period
 * buttons restart the activity with dateOffset moved by one step.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DecimalUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.view.DragNDropListView;
import valneria.view.ListActionListener;
import valneria.view.Marker;
import valneria.view.SizeListener;

import java.util.ArrayList;
import java.util.List;
import android.support.v4.content.ContextCompat;

/**
 * 子分類管理與呈現容器Activity。
 *
 * 此Activity負責顯示特定分類底下的所有子分類列表，每個子分類列表項呈現其相關統計資訊（如：名稱、所屬父分類、總金額等）。
 * 子分類相關操作包括：查看、新增、編輯、刪除、排序等。
 *
 */

public class KindView extends Activity {
	/**
	 * 子分類列表顯示器
	 */
    private ListView listView;

	/**
	 * 子分類列表顯示器容納器
	 */
    public KindAdapter kindAdapter;

    /**
     * 子分類資料查詢游標
     */
    public Cursor activeCursor;
    /**
     * 分類資料表查詢游標
     */
    public Cursor tableCursor;

    /**
     * Queries go through this helper; calcTotal opens and closes its own database handle through
     * it, and finalize closes it again.
     */
    public ValneRiaDatabaseHelper dbHelper;
    private List<ExtendedItem> currencyList = null;
    /**
     * kindIds, kindNames, parentNames, iconNames, totals and sortOrders are parallel: index i in
     * each describes list row i. Every add, remove and clear must touch all six together, or
     * getView reads mismatched entries.
     */
    private List<Integer> kindIds = new ArrayList<Integer>();
    private List<String> kindNames = new ArrayList<String>();
    private List<String> parentNames = new ArrayList<String>();
    private List<String> totals = new ArrayList<String>();
    private List<String>placeholders = new ArrayList<String>();
    private List<String>extraLabels = new ArrayList<String>();
    private List<String> sortOrders = new ArrayList<String>();
    private List<String> iconNames = new ArrayList<String>();
    /**
     * Row index of the last click; it starts at -1. handleMenuAction, the rename dialog and the
     * delete callback all read it, so it must be set before showItemMenu runs.
     */
    private Integer selectedPosition = -1;
    /**
     * Parent category id from the 'kind' extra; bound as a query parameter and parsed with
     * Integer.parseInt when inserting, so it must hold digits.
     */
    private String kindId;
    /**
     * 1 selects kinds_table, kind_table, outSign, red amounts and the K99 icons; any other value
     * selects the in_ tables, inSign, blue amounts and the I99 icons. It is also the i_type filter
     * in calcTotal.
     */
    private Integer kindType = 1;
    Intent intent;
    /**
     * Starting value for the running totals in calcTotal, and the replacement there for an
     * unusable version value.
     */
    private final String emptyValue = "";

    /**
	 * 系統所有分類列表（含代碼、名稱、圖示）
	 */
	private List<Integer> allKindIds = new ArrayList<Integer>();
	
	
	/**
	 * Parallel to allKindIds: the category name at the same index as its id.
	 */
	private List<String> allKindNames = new ArrayList<String>();
	
	
	/**
	 * Parallel to allKindIds: the icon name from column 4 of the category table, later passed to
	 * resolveDrawableK99 or resolveDrawableI99.
	 */
	private List<String> allKindIcons = new ArrayList<String>();

	/**
	 * 特定分類列表中點選單個項目執行動作容器列的編輯模式flag (編輯模式下該列右側顯示資訊圖示)
	 */
	private Config.EEditMode editMode = Config.EEditMode.Normal;

	/**
	 * 特定分類列表中點選單個項目執行動作容器列的排序模式flag (排序模式下該列右側顯示排序圖示)
	 */
	private Config.ESortMode sortMode = Config.ESortMode.Normal;
    /** 時間平移長度 */
    private int dateOffset = 0;
    /** 儲存Intent傳入的Bundle變數 */
    Bundle extras;
    /** 儲存onCreate傳入的Bundle變數 */
    Bundle savedState;
    String startDate;
    String endDate;

	/**
	 * Activity回到上一頁按鈕。
	 */
    private Button backButton;

	/**
	 * Activity新增子分類按鈕
	 */
	private Button addButton;

	/**
	 * Activity編輯按鈕
	 */
	private Button editButton;

	/**
	 * Activity排序按鈕
	 */
	private Button sortButton;

	/**
	 * 點單個特定分類列表中單個條目反應事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {
            // Vibrates for main.vibrateDuration only when vibration is enabled globally; every
            // handler in this class repeats the same guard.
            if (main.vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(main.vibrateDuration);
            }
            // The tapped position becomes the index into the parallel lists for whichever menu
            // action follows.
            selectedPosition = position;
            showItemMenu();
        }
    };

    /**
	 * 長按方式點選單個特定分類列表中單個條目反應事件
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            selectedPosition = position;
            showItemMenu();
            // Returning true consumes the long press, so the short-click listener does not also
            // fire for it.
            return true;
        }
    };

	/**
	 * 點回上一頁按鈕反應事件
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (main.vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(main.vibrateDuration);
            }
            // Hands the launching Intent back with RESULT_CANCELED before closing.
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    };

    /**
	 * 新增子分類按鈕反應事件
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (main.vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(main.vibrateDuration);
            }
            // Builds a one-field input dialog from the datainput layout; a subcategory is created
            // only when OK is pressed with non-empty text.
            LayoutInflater inflater = LayoutInflater.from(KindView.this);
            View preEditView = inflater.inflate(R.layout.datainput, null);
            final EditText input = (EditText) preEditView
                    .findViewById(R.id.input);
            new AlertDialog.Builder(KindView.this)
                    .setTitle(getString(R.string.kind_addskind))
                    .setView(preEditView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Empty input shows an alert and leaves the database and the list
                            // untouched.
                            if (AppUtils.isEmpty(input.getText().toString())) {
                                DialogUtilis.showMessageDialog(KindView.this,
                                        getString(R.string.alert_title),
                                        getString(R.string.msg_addnull));

                            } else {
                                Integer tempId = 0;
                                // Type 1 inserts through insertSubkind and other types through
                                // insertInSubkind, both under the current parent id.
                                if (kindType == 1) {dbHelper.insertSubkind(Integer.parseInt(kindId), input.getText().toString());}
                                else {dbHelper.insertInSubkind(Integer.parseInt(kindId), input.getText().toString());}

                                // The six lists are emptied and refilled from a fresh query, not
                                // appended with just the new row.
                                kindAdapter.clearItems();

								/* reload list */
                                if (kindType ==1)
                                {activeCursor = dbHelper.openDatabase().rawQuery(
                                        "select * from kinds_table where kindid=? order by kindid",
                                        new String[] { kindId });}
                                else {activeCursor = dbHelper.openDatabase().rawQuery(
                                        "select * from in_kinds_table where kindid=? order by kindid",
                                        new String[] { kindId });}
                                // This reload orders only by kindid, which the where clause
                                // already fixes, and no sort renumbering follows it as it does in
                                // onCreate.
                                if (activeCursor.moveToFirst()) {
                                    do {
                                        kindIds.add(activeCursor.getInt(0));
                                        kindNames.add(activeCursor.getString(2));
                                        parentNames.add(main
                                                .findStringByValue(allKindIds,
                                                        allKindNames,
                                                        activeCursor.getInt(1)));
                                        iconNames.add(main
                                                .findStringByValue(allKindIds,
                                                        allKindIcons,
                                                        activeCursor.getInt(1)));
                                        // Each row's total is a separate calcTotal query over
                                        // startDate to endDate for that subcategory id.
                                        totals.add(calcTotal(activeCursor.getString(0), startDate, endDate));
                                        sortOrders.add(activeCursor.getString(6));
                                    } while (activeCursor.moveToNext());
                                }
                                activeCursor.close();
                                // The adapter keeps no copy of the data; notifying it makes
                                // getView read the refilled lists.
                                kindAdapter.notifyDataSetChanged();
                            }
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    };

    /**
	 * 子分類排序動作事件
	 */
	private SizeListener dropListener = new SizeListener() {
		@Override
		public void onSizeChanged(int from, int to) {
			// Forwards a drop to the adapter only when it is a KindAdapter, then redraws every
			// visible row.
			ListAdapter adapter = KindView.this.listView.getAdapter();
			if (adapter instanceof KindAdapter) {
				((KindAdapter) adapter).onSizeChanged(from, to);
				listView.invalidateViews();
			}
		}
	};

	/**
	 * 子分類移除動作事件
	 */
	private Marker removeListener = new Marker() {
	};

	/**
	 * 子分類拖曳動作事件
	 */
	private ListActionListener dragListener = new ListActionListener() {
        // Holds the row's background between onViewClicked and onViewLongClicked, so the two must
        // arrive in pairs for the same row or a different drawable is put back.
        Drawable d;
        int bgColor = 0xe0ffffff;

        @Override
        public void onListItemAction(int position, int itemCount, ListView listView) {
        }

        @Override
        public void onViewClicked(View itemView) {

            // While dragged, the row is hidden and given the fixed bgColor, and its icon is hidden
            // too when the row has one.
            itemView.setVisibility(View.INVISIBLE);
            d = itemView.getBackground();
            itemView.setBackgroundColor(bgColor);

            ImageView img = (ImageView) itemView.findViewById(
                    R.id.preIcon_Kind);
            if (img != null)
                img.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onViewLongClicked(View itemView) {

            // Undoes onViewClicked: shows the row and icon again and restores the saved
            // background.
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundDrawable(d);

            ImageView img = (ImageView) itemView.findViewById(R.id.preIcon_Kind);
            if (img != null)
                img.setVisibility(View.VISIBLE);
        }
    };

    /**
	 * 主頁面編輯按鈕反應動作
	 */
	private View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (main.vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(main.vibrateDuration);
            }
            // Toggles between Normal and Edit, relabels the button, and refreshes rows so getView
            // shows or hides each info button.
            switch (editMode) {
                case Normal:
                    editMode = Config.EEditMode.Edit;
                    editButton.setText(getString(R.string.btn_edit_done));
                    break;
                case Edit:
                    editMode = Config.EEditMode.Normal;
                    editButton.setText(getString(R.string.btn_edit));
                    break;
            }
            kindAdapter.notifyDataSetChanged();
        }
    };

    /**
	 * 主頁面排序按鈕反應事件
	 */
	private View.OnClickListener sortClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (main.vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(main.vibrateDuration);
            }
            switch (sortMode) {
                case Normal:
                    sortMode = Config.ESortMode.Edit;
                    sortButton.setText(getString(R.string.btn_sort_done));
                    // Dragging turns on only in sort Edit mode and only when the layout's list is
                    // a DragNDropListView; the refresh below shows or hides each row's sort
                    // handle.
                    if (listView instanceof DragNDropListView) {
                        ((DragNDropListView) listView).setDragEnable(true);
                    }
                    break;
                case Edit:
                    sortMode = Config.ESortMode.Normal;
                    sortButton.setText(getString(R.string.btn_sort));
                    if (listView instanceof DragNDropListView) {
                        ((DragNDropListView) listView).setDragEnable(false);
                    }
                    break;
            }
            kindAdapter.notifyDataSetChanged();
        }
    };

	/**
	 * 建構式慣例函數
	 */
	public KindView() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Also rerun from KindAdapter.onSizeChanged with the first saved bundle; editMode and
		// sortMode survive that rerun, while the lists, adapter, listeners and button references
		// are rebuilt.
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature throws once content has been set, which is the case when onCreate
		// reruns after a drop; the catch lets that run continue.
		try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The locale is applied before setContentView so the inflated layout and later getString
		// calls use main.languageCode.
		main.setLocale(this, main.languageCode);
		setContentView(R.layout.kindview);
		ButterKnife.bind(this);

        savedState = savedInstanceState;

        AnalyticsTracker.trackScreen(KindView.this, "子分類管理頁面");

        intent = getIntent();
        // The extras carry the parent id, range bounds, type and period offset; getInt gives 0 for
        // an absent key, so a missing 'type' selects the in_ tables and a missing 'dateAdd' starts
        // the offset at 0.
        extras = getIntent().getExtras();
        kindId = extras.getString("kind");
        startDate = extras.getString("startDate");
        endDate = extras.getString("endDate");
        kindType = extras.getInt("type");
        dateOffset = extras.getInt("dateAdd");

        TextView timeView = (TextView) findViewById(R.id.kind_queryRange);
        timeView.setText(startDate + "~" + endDate);

        if (kindType == 1)
            this.setTitle(getResources().getString(R.string.app_name)
                    + "- " + getResources().getString(R.string.kind_ekind));
        else
            this.setTitle(getResources().getString(R.string.app_name)
                    + "- " + getResources().getString(R.string.kind_ikind));

        dbHelper = new ValneRiaDatabaseHelper(this);
        // Accounts are loaded once here; calcTotal looks up each record's account in this list,
        // and the delete path refreshes the money of each account in it.
        currencyList = new DBMethod().loadAccounts(this);

        /* select all */
        allKindIds.clear();
        allKindNames.clear();
        allKindIcons.clear();
        // The whole category table of the chosen type is read first, because the loop below
        // resolves each row's parent name and icon against these lists.
        if (kindType == 1)
            tableCursor = dbHelper.getTableCursor("kind_table");
        else
            tableCursor = dbHelper.getTableCursor("in_kind_table");

        if (tableCursor.moveToFirst()) {
            do {
                allKindIds.add(tableCursor.getInt(0));
                allKindNames.add(tableCursor.getString(1));
                allKindIcons.add(tableCursor.getString(4));
            } while (tableCursor.moveToNext());
        }
        tableCursor.close();


        // check sort
        kindIds.clear();
        kindNames.clear();
        parentNames.clear();
        iconNames.clear();
        totals.clear();
        sortOrders.clear();
        // Rows come back grouped by parent with the highest sort first, which is the order the
        // list shows.
        if (kindType ==1)
        {activeCursor = dbHelper.openDatabase().rawQuery(
                "select * from kinds_table where kindid=? order by kindid,sort desc",
                new String[] { kindId });}
        else {activeCursor = dbHelper.openDatabase().rawQuery(
                "select * from in_kinds_table where kindid=? order by kindid,sort desc",
                new String[] { kindId });}
        // Column 0 is the subcategory id, 1 its parent id, 2 its name and 6 its sort value; the
        // parent id is resolved through findStringByValue against the lists filled above.
        if (activeCursor.moveToFirst()) {
            do {
                kindIds.add(activeCursor.getInt(0));
                kindNames.add(activeCursor.getString(2));
                parentNames.add(main
                        .findStringByValue(allKindIds,allKindNames,activeCursor.getInt(1)));
                iconNames.add(main
                        .findStringByValue(allKindIds,allKindIcons,activeCursor.getInt(1)));
                totals.add(calcTotal(activeCursor.getString(0), startDate, endDate));
                sortOrders.add(activeCursor.getString(6));
            } while (activeCursor.moveToNext());
        }

        // Renumbers sort values in display order, in memory and in the table: three rows become
        // 9990, 9980 and 9970. The gap of 10 leaves room for onSizeChanged to place a dropped row
        // at a target value plus 5 without moving its neighbours.
        int tempSort = 10000;
        for (int i = 0; i < kindIds.size(); i++) {
            tempSort -= 10;
            sortOrders.set(i, Integer.toString(tempSort));
            if (kindType == 1)
                dbHelper.updateColumn("kinds_table", kindIds.get(i), "sort",
                        Integer.toString(tempSort));
            else
                dbHelper.updateColumn("in_kinds_table", kindIds.get(i), "sort",
                        Integer.toString(tempSort));
        }
        // The cursor and helper are closed once loading and renumbering finish; later queries open
        // the database again through dbHelper.
        activeCursor.close();
        dbHelper.close();

        // Each onCreate run builds a new adapter that reads the activity's lists directly.
        kindAdapter = new KindAdapter(KindView.this);
        listView = new ListView(KindView.this);
        listView = (ListView) findViewById(R.id.prelist_kind);
        listView.setAdapter(kindAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        // Drag listeners are attached only when sorting is enabled globally and the list is a
        // DragNDropListView; drag starts enabled only if sort mode is already Edit, as after a
        // drop rerun.
        if (main.sortEnabled) {
            if (listView instanceof DragNDropListView) {
                ((DragNDropListView) listView).setDropListener(dropListener);
                ((DragNDropListView) listView).setRemoveListener(removeListener);
                ((DragNDropListView) listView).setDragListener(dragListener);
                boolean canSort = sortMode != Config.ESortMode.Normal;
                ((DragNDropListView) listView).setDragEnable(canSort);
            }
        }
        // The context menu built in onCreateContextMenu sends its item id to handleMenuAction,
        // like the click menu.
        registerForContextMenu(listView);

        backButton = (Button) findViewById(R.id.mBtnBack_kind);
        backButton.setOnClickListener(backClickListener);
        addButton = (Button) findViewById(R.id.mBtnKind_kind);
        addButton.setOnClickListener(addClickListener);
        editButton = (Button) findViewById(R.id.mBtnEdit);
        editButton.setOnClickListener(editClickListener);
        sortButton = (Button) findViewById(R.id.mBtnSort);
        sortButton.setOnClickListener(sortClickListener);

        // Restores the button labels for the current modes, which matters when onCreate reruns
        // while a mode is active; the sortMode assignments keep the same value.
        if (editMode == Config.EEditMode.Edit)
            editButton.setText(getString(R.string.btn_edit_done));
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

        applyTheme();
    }

	/**
	 * Both period buttons are bound through ButterKnife, so ButterKnife.bind must have run in
	 * onCreate.
	 */
	@OnClick({ R.id.btn_last_time, R.id.btn_next_time })
	public void onViewClicked(View view) {
		main.vibrate2(this);
		switch (view.getId()) {
			case R.id.btn_last_time:
				AnalyticsTracker.trackManage(this, "子專案管理-點擊上一個月");
				showPreviousPeriod();
				break;
			case R.id.btn_next_time:
				AnalyticsTracker.trackManage(this, "子專案管理-點擊下一個月");
				showNextPeriod();
				break;
		}
	}

    @Override
    protected void finalize() {
        dbHelper.close();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 0 and 1 map straight to the rename and delete branches, which act on
        // selectedPosition from the last click.
        int menuItem = item.getItemId();
        handleMenuAction(menuItem);
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Ids 0 and 1 must keep matching handleMenuAction and the item order in showItemMenu.
        menu.add(0, 0, 0, this.getResources().getString(R.string.kind_edit));
        menu.add(0, 1, 0, this.getResources().getString(R.string.kind_delete2));
    }

    /**
     * Turns the activity's parallel lists into rows and receives drop callbacks; it holds no data
     * of its own, so the lists must change before notifyDataSetChanged is called.
     */
    public class KindAdapter extends BaseAdapter  implements SizeListener, Marker {
        private LayoutInflater inflater;

        public KindAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // kindIds sets the row count; the other five lists must be at least this long.
            return kindIds.size();
        }

        public Object getItem(int position) {
            return kindIds.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            KindRowHolder holder;
            // Views are looked up once per inflated row and cached in its tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.kind_rowlayout, null);

                holder = new KindRowHolder();
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.preTitle_Kind);
                holder.kindView = (TextView) convertView
                        .findViewById(R.id.preKind_Kind);
                holder.amountView = (TextView) convertView
                        .findViewById(R.id.preOut_Kind);
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.preIcon_Kind);
                holder.infoButton = (ImageView) convertView
                        .findViewById(R.id.btnInfo);
                holder.sortButtonView = (ImageView) convertView
                        .findViewById(R.id.btnSort);
                holder.infoLayout = (RelativeLayout) convertView
                        .findViewById(R.id.layoutBtnInfo);
                holder.sortLayout = (RelativeLayout) convertView
                        .findViewById(R.id.layoutBtnSort);
                convertView.setTag(holder);

            } else {
                holder = (KindRowHolder) convertView.getTag();
            }

            holder.titleView.setText(kindNames.get(position).toString());
            holder.kindView.setText("["
                    + parentNames.get(position).toString() + "]");
            // Type 1 prefixes the total with outSign and shows it red; other types use inSign and
            // blue, each followed by main.signName.
            if (kindType == 1) {
                holder.amountView.setText(main.outSign + " " + main.signName + " " + totals.get(position).toString());
                holder.amountView.setTextColor(getResources().getColor(R.color.red));
            } else {
                holder.amountView.setText(main.inSign + " " + main.signName + " " + totals.get(position).toString());
                holder.amountView.setTextColor(getResources().getColor(R.color.blue));
            }

            if (kindType == 1)
                holder.iconView.setImageResource(main.resolveDrawableK99(
                        KindView.this, iconNames.get(position).toString()));
            else
                holder.iconView
                        .setImageResource(main.resolveDrawableI99(
                                KindView.this, iconNames.get(position).toString()));


            // Visibility is set in both branches on every bind because a recycled row keeps
            // whatever state its previous position left.
            switch (sortMode) {
                case Normal:
                    holder.sortLayout.setVisibility(View.GONE);
                    break;
                case Edit:
                    holder.sortLayout.setVisibility(View.VISIBLE);
                    break;
            }

            switch (editMode) {
                case Normal:
                    holder.infoLayout.setVisibility(View.GONE);
                    break;
                case Edit:
                    holder.infoLayout.setVisibility(View.VISIBLE);
                    // A new listener tied to this position is attached on each bind, so a recycled
                    // row's info button never keeps its old position.
                    holder.infoButton.setOnClickListener(new PositionClickListener(position));
                    break;
            }

            return convertView;
        }

        public void removeItem (int position) {
            // A negative position, such as the initial -1 of selectedPosition, is ignored.
            if (position < 0) {
                return;
            }

            // Removes the same index from all six lists so they stay aligned, then refreshes the
            // rows.
            kindIds.remove(position);
            kindNames.remove(position);
            parentNames.remove(position);
            iconNames.remove(position);
            totals.remove(position);
            sortOrders.remove(position);
            notifyDataSetChanged();
        }

        /**
         * Empties the lists without notifying; the caller refills them and then calls
         * notifyDataSetChanged, as the add dialog does.
         */
        public void clearItems () {
            kindIds.clear();
            kindNames.clear();
            parentNames.clear();
            iconNames.clear();
            totals.clear();
            sortOrders.clear();
        }

        @Override
        public void onSizeChanged(int from, int to) {
            // A drop at to == from + 1 puts the row just above the row already below it, which
            // changes nothing, so it returns early.
            if (to - from - 1 == 0) {
                return;
            }

            if (main.vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(main.vibrateDuration);
            }

            // The moved row takes the target row's sort plus 5, placing it just above the target
            // in descending order. With A 9990, B 9980, C 9970, dragging C from 2 to 0 gives 9995
            // and order C, A, B; dragging A from 0 to 2 gives 9975 and order B, A, C.
            if (kindType == 1)
                dbHelper.updateColumn("kinds_table", kindIds.get(from), "sort",
                        Integer.toString(Integer.parseInt(sortOrders.get(to)) + 5));
            else
                dbHelper.updateColumn("in_kinds_table", kindIds.get(from), "sort",
                        Integer.toString(Integer.parseInt(sortOrders.get(to)) + 5));
            // Rerunning onCreate reloads rows in the new order and renumbers them back to steps of
            // 10, so the +5 values do not remain in the table.
            onCreate(savedState);
            // kindAdapter now refers to the adapter built by that rerun.
            kindAdapter.notifyDataSetChanged();

        }

        private class KindRowHolder {
            TextView titleView;
            TextView kindView;
            TextView amountView;
            ImageView iconView;
            ImageView infoButton;
            ImageView sortButtonView;
            RelativeLayout infoLayout;
            RelativeLayout sortLayout;
        }
    }

    /**
     * Returns the total for one subcategory id between pre_start and pre_end as a string, with
     * each record's money combined with its account's version value.
     */
    private String calcTotal(String pre_id, String pre_start, String pre_end) {
        String rtnValue = "";
        String tempVersion = "0.0";
        SQLiteDatabase db = dbHelper.openDatabase();

        // Selects type, money and account for records whose i_type equals kindType, whose i_kinds
        // is this subcategory and whose i_date lies within both bounds inclusive.
        Cursor calCursor = db.rawQuery("select  "
                        + "i_type" + ","
                        + "i_money" + ","
                        + "i_account"
                        + "  FROM " + "rec_table" + " WHERE "
                        + "i_type" + "=? and "
                        + "i_kinds" + "=? and "
                        + "i_date" + ">=? and "
                        + "i_date" + " <=?",
                new String[] { Integer.toString(kindType), pre_id,
                        pre_start, pre_end });

        String tempTotalIn = emptyValue;
        String tempTotalOut ="";
        if (calCursor.moveToFirst()) {
            do {
                // Column 2, the record's account code, is looked up in currencyList to get that
                // account's version.
                int tempPosition = KindDialog.findIndexByCode(currencyList, calCursor.getInt(2));
                tempVersion = currencyList.get(tempPosition).version;

                // A version that is not numeric or equals "0" is replaced with emptyValue before
                // it reaches multiply2.
                if (!main.isNumeric(tempVersion) || tempVersion.equalsIgnoreCase("0")
                        ) tempVersion = emptyValue;

                // Records with i_type 1 add to tempTotalIn and those with i_type 2 to
                // tempTotalOut, each as multiply2 of money and version fed into add2.
                if ((calCursor.getInt(0) == 1))
                    tempTotalIn = DecimalUtils.add2(tempTotalIn, DecimalUtils.multiply2(calCursor.getString(1),tempVersion));
                if ((calCursor.getInt(0) == 2))
                    tempTotalOut = DecimalUtils.add2(tempTotalOut,DecimalUtils.multiply2(calCursor.getString(1), tempVersion));

            } while (calCursor.moveToNext());
        }
        calCursor.close();

        // The query already keeps only i_type equal to kindType, so for type 1 only tempTotalIn
        // can grow and it is returned; for type 2 only tempTotalOut grows. For any other type both
        // keep their starting value.
        if (kindType == 1)
        {rtnValue = tempTotalIn;}
        else
        {rtnValue = tempTotalOut;}
        db.close();
        return rtnValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces this screen with a new KindView one step earlier: finish, decrement dateOffset,
     * recompute both bounds, and reuse the received extras so 'kind' and 'type' carry over.
     */
    private void showPreviousPeriod() {
        finish();
        main.vibrate2(this);
        Intent i = new Intent();
        i.setClass(this, KindView.class);
        dateOffset--;
        // Both bounds come from formatMonthRangeOffset with the new offset, selector 2 for the
        // start and 3 for the end; an offset of 0 becomes -1 here.
        extras.putString("startDate",
                DateUtils.formatMonthRangeOffset(this, 2, dateOffset));
        extras.putString("endDate",
                DateUtils.formatMonthRangeOffset(this, 3, dateOffset));
        extras.putInt("dateAdd", dateOffset);
        i.putExtras(extras);
        this.startActivityForResult(i, 2001);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Mirrors showPreviousPeriod but increments dateOffset, so 0 becomes 1, and slides the other
     * way.
     */
    private void showNextPeriod() {
        finish();
        main.vibrate2(this);
        Intent i = new Intent();
        i.setClass(this, KindView.class);
        dateOffset++;
        extras.putString("startDate",
                DateUtils.formatMonthRangeOffset(this, 2, dateOffset));
        extras.putString("endDate",
                DateUtils.formatMonthRangeOffset(this, 3, dateOffset));
        extras.putInt("dateAdd", dateOffset);
        i.putExtras(extras);
        this.startActivityForResult(i, 2001);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Shows a single-choice dialog of rename and delete; the chosen index goes straight to
     * handleMenuAction, so this order must match its 0 and 1 branches.
     */
    private void showItemMenu() {
        List<String> itemList = new ArrayList<>();
        itemList.add(getResources().getString(R.string.kind_edit));
        itemList.add(getResources().getString(R.string.kind_delete2));
        CharSequence[] items = itemList.toArray(new String[itemList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(KindView.this);
        // Index 0 is only preselected; picking either item closes the dialog and runs the action
        // at once.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();
                KindView.this.handleMenuAction(item);
            }
        });
        builder.setTitle(getResources().getString(R.string.main_menu3_title));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Acts on the row at selectedPosition: 0 opens a rename dialog prefilled with the current
     * name, 1 deletes after confirmation, and other values do nothing.
     */
    private void handleMenuAction (int menuItem) {
        if (menuItem == 0) {
            LayoutInflater inflater = LayoutInflater.from(KindView.this);

            View preEditView = inflater.inflate(R.layout.datainput,null);
            final EditText input = (EditText) preEditView.findViewById(R.id.input);
            input.setText(kindNames.get(selectedPosition));
            new AlertDialog.Builder(KindView.this)
                    .setTitle(getString(R.string.kind_edit))
                    .setView(preEditView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Integer tempId = 0;
                            // Writes the new text to the kindstext column, then updates only
                            // kindNames so the row changes without a reload.
                            if (kindType == 1) {dbHelper.updateColumn("kinds_table", kindIds.get(selectedPosition), "kindstext", input.getText().toString());}
                            else {dbHelper.updateColumn("in_kinds_table", kindIds.get(selectedPosition), "kindstext", input.getText().toString());}
                            kindNames.set(selectedPosition, input.getText().toString());
                            kindAdapter.notifyDataSetChanged();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            }).show();
        } else if (menuItem == 1) {
            // At least one subcategory must remain, so deletion is refused with a toast when one
            // or none is listed.
            if (kindIds.size() <= 1) {
                Toast toast = Toast.makeText(
                        KindView.this,
                        getResources().getString(
                                R.string.msg_delete_limit1),
                        Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // Records under this subcategory and type are counted before asking, and the count
                // is shown in the confirmation message.
                final int count = new DBMethod().countByKindsAndType(KindView.this, kindIds.get(selectedPosition), kindType);
                DialogUtilis.showRetryConfirmDialog(KindView.this,
                        getString(R.string.dlg_del_title),
                        getString(R.string.dlg_del_title2),
                        String.format(
                                getString(R.string.dlg_del_subkind_msg),
                                kindNames.get(selectedPosition),
                                String.valueOf(count)),
                        getString(R.string.dlg_del_msg2),
                        new DialogUtilis.ConfirmCallback() {
                                public void onConfirm(boolean confirm) {
                                    if (confirm) {
                                        // After deleteSubkind, if any records were counted, each
                                        // account's money is recomputed through
                                        // updateAccountMoney.
                                        dbHelper.deleteSubkind(kindIds.get( selectedPosition),
                                                kindType);
                                        Toast toast = Toast.makeText(
                                                KindView.this,
                                                getResources().getString(
                                                        R.string.kind_delete1),
                                                Toast.LENGTH_SHORT);
                                        toast.show();
                                        if (count > 0) {
                                            DBMethod dbMethod = new DBMethod();
                                            for (ExtendedItem item: currencyList) {
                                                dbMethod.updateAccountMoney(KindView.this, item);
                                            }
                                        }

                                        // The row leaves the lists only after the database delete,
                                        // keeping list positions in step with the table.
                                        kindAdapter.removeItem(selectedPosition);
                                    }
                                }
                            });
            }
        }
    }

    /**
     * Applies ThemeLib backgrounds and text colours to the header, body, footer, buttons and range
     * label; it must run after the buttons are looked up in onCreate.
     */
    private void applyTheme() {
        ThemeLib themelib = new ThemeLib(this);
        RelativeLayout listHead = (RelativeLayout)findViewById(R.id.listHeader);
        listHead.setBackgroundResource(themelib.getBgResource(ThemeLib.EBgMode.HeaderBG));
        LinearLayout background = (LinearLayout)findViewById(R.id.bg_kindview);
        background.setBackgroundResource(themelib.getBgResource(ThemeLib.EBgMode.BG));
        RelativeLayout listFooter = (RelativeLayout)findViewById(R.id.listFooter_pre);
        listFooter.setBackgroundResource(themelib.getBgResource(ThemeLib.EBgMode.BottomBtnBG));
        TextView backView = (TextView) findViewById(R.id.mBtnBack_kind);
        backView.setTextColor(ContextCompat.getColorStateList(this, themelib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
        addButton.setTextColor(ContextCompat.getColor(this, themelib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
        editButton.setTextColor(ContextCompat.getColorStateList(this, themelib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
        sortButton.setTextColor(ContextCompat.getColor(this, themelib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
        TextView timeTV = (TextView)findViewById(R.id.kind_queryRange);
        timeTV.setTextColor(ContextCompat.getColorStateList(this, themelib.getBgResource(ThemeLib.EBgMode.TextColor)));
    }

    /**
     * Captures a row position when the info button is bound, so a later tap sets selectedPosition
     * to that row and opens the same menu as a row click.
     */
    class PositionClickListener implements View.OnClickListener {
        private int position;
        PositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (main.vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(main.vibrateDuration);
            }

            selectedPosition = position;
            showItemMenu();
        }
    }
}
