/*
 * Shows a filtered, sortable list of income and expense records from rec_table, with a record
 * count and a rate-weighted net total, and lets the user search, sort, edit, map or delete each
 * record. onCreate copies filters from the launching extras, fills the lookup lists through
 * reloadLookups, then asks for the password, opens the search dialog or calls loadRecords
 * directly. loadRecords builds a parameterised SQL query from the filter fields and fills fifteen
 * parallel rec* lists that RecAdapter draws row by row. Edits and deletes come back through
 * onActivityResult or deleteRecord, which patch those lists in place. In modes 1001 to 1004 a
 * horizontal swipe restarts this activity on the next or previous period.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;
import com.lib.valneria.widget3;

import valneria.config.Config;
import valneria.helper.FeatureFlags;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.view.AutoTextView;
import valneria.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class RecView extends Activity {

	/**
	 * Parallel lists that describe the loaded records: index i of each list belongs to the same
	 * row. RecAdapter reads them by position, so removeItem, clearItems and the delete branch of
	 * onActivityResult each touch all fifteen lists together to keep the indexes aligned.
	 */
	private ArrayList<Integer> recIds = new ArrayList<Integer>();
	private ArrayList<String> recTypes = new ArrayList<String>();
	private ArrayList<String> recTexts = new ArrayList<String>();
	private ArrayList<String> recMoneys = new ArrayList<String>();
	private ArrayList<String> recDates = new ArrayList<String>();
	private ArrayList<String> recKinds = new ArrayList<String>();
	private ArrayList<String> recSubKinds = new ArrayList<String>();
	private ArrayList<String> recMemos = new ArrayList<String>();
	private ArrayList<String> recAccountIds = new ArrayList<String>();
	private ArrayList<String> recIcons = new ArrayList<String>();
	private ArrayList<String> recGps = new ArrayList<String>();
	private ArrayList<String> recTransFlags = new ArrayList<String>();
	/**
	 * Per-row multiplier applied to the amount when the net total is summed; loadRecords stores 1
	 * in place of a zero rate so that an unset rate leaves the amount unchanged.
	 */
	private ArrayList<Float> recRates = new ArrayList<Float>();
	private ArrayList<String> recPhotos = new ArrayList<String>();
	private ArrayList<String> recRemarks = new ArrayList<String>();

	/**
	 * Bound by ButterKnife.bind in onCreate; its label switches between the edit and done strings
	 * as editMode toggles.
	 */
	@BindView(R.id.mBtnEdit)
	Button mBtnEdit;

	/**
	 * Replaced by a new adapter on every loadRecords call; it holds no data of its own and reads
	 * the rec* lists of this activity.
	 */
	public RecAdapter recAdapter;
	private ListView recList;

	/**
	 * Expense kind lookups filled by reloadLookups, where kindIds[i], kindNames[i] and
	 * kindIcons[i] describe the same kind. Record kind ids are turned into names and icons by
	 * passing these lists to main.findStringByValue.
	 */
	private List<String> kindNames = new ArrayList<String>();
	/**
	 * Spinner contents built in showSearchDialog: the names with a "----" entry inserted at
	 * position 0, so spinner position p maps to index p - 1 of the matching id list.
	 */
	private List<String> kindSpinnerItems = new ArrayList<String>();
	private List<String> kindInSpinnerItems = new ArrayList<String>();
	private List<Integer> kindIds = new ArrayList<Integer>();
	private List<String> kindIcons = new ArrayList<String>();

	/**
	 * Expense sub-kind lookups read from kinds_table, used for the kindsFilter label and the
	 * sub-kind text shown on each row.
	 */
	private List<String> kindsNames = new ArrayList<String>();
	private List<Integer> kindsIds = new ArrayList<Integer>();

	/**
	 * Account lookups: name, id, balance column and a second column that onActivityResult parses
	 * as the row rate after an edit. deleteRecord adjusts the balance kept here and then reloads
	 * all four lists.
	 */
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountSpinnerItems = new ArrayList<String>();
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<String> accountBalances = new ArrayList<String>();
	private List<String> accountExtras = new ArrayList<String>();

	/**
	 * Item lookups, used only to name the item filter in the query label.
	 */
	private List<String> itemNames = new ArrayList<String>();
	private List<Integer> itemIds = new ArrayList<Integer>();

	/**
	 * Income kind lookups, the counterpart of kindIds and kindNames for rows of type "2" and for
	 * the income kind spinner.
	 */
	private List<String> inKindNames = new ArrayList<String>();
	private List<Integer> inKindIds = new ArrayList<Integer>();
	private List<String> inKindIcons = new ArrayList<String>();

	/**
	 * Income sub-kind lookups from in_kinds_table, used for rows of type "2".
	 */
	private List<String> inKindsNames = new ArrayList<String>();
	private List<Integer> inKindsIds = new ArrayList<Integer>();

	/**
	 * Spinners of the search dialog, reassigned each time showSearchDialog inflates a new layout;
	 * the OK handler reads their current selection.
	 */
	private Spinner kindSpinner;
	private Spinner kindInSpinner;
	private Spinner accountSpinner;

	private ArrayAdapter<String> kindAdapter;
	private ArrayAdapter<String> kindInAdapter;
	private ArrayAdapter<String> accountAdapter;

	/**
	 * Date the start picker opens on; the month is zero-based as in java.util.Calendar, so the
	 * field shows padTwoDigits(startMonth + 1).
	 */
	Integer startYear;
	Integer startMonth;
	Integer startDay;

	/**
	 * Date the end picker opens on, with the same zero-based month as the start fields.
	 */
	Integer endYear;
	Integer endMonth;
	Integer endDay;

	private GestureDetector gestureDetector;

	/**
	 * Cursors are kept in fields but each one is closed right after it has been read into the
	 * lists.
	 */
	public Cursor recCursor;
	public Cursor kindCursor;
	public Cursor kindInCursor;
	public Cursor kindsCursor;
	public Cursor kindsInCursor;
	public Cursor accountCursor;
	public Cursor itemCursor;

	/**
	 * Shared database helper; loadRecords, reloadLookups, deleteRecord and onActivityResult all
	 * open and close it as needed.
	 */
	public ValneRiaDatabaseHelper dbHelper;

	/**
	 * Date fields of the current search dialog; the picker callbacks write the chosen date into
	 * them.
	 */
	private EditText startDateEdit;
	private EditText endDateEdit;
	/**
	 * The yyyy/MM/dd text that the search dialog submits. The OK handler reads these builders, not
	 * the field text, so any code that changes a date field must also replace the matching
	 * builder.
	 */
	private StringBuilder startDateBuilder;
	private StringBuilder endDateBuilder;

	/**
	 * Summary labels filled by loadRecords and refreshed after an edit or delete.
	 */
	private TextView totalCountView;
	private TextView totalAmountView;

	Intent launchIntent;
	Bundle intentExtras;

	private final String encoding = "BIG5";

	//	數據篩選條件
	private int mode = 1000;		//模式
	/**
	 * Filter fields read by loadRecords; null leaves that condition out of the query. Ids are kept
	 * as strings, so kindFilter "3" adds i_kind=? with "3" bound to it.
	 */
	private String kindFilter;
	private String kindInFilter;
	private String kindsFilter;
	private String transFilter;
	private String startDateFilter;
	private String endDateFilter;
	private String accountFilter;
	private String itemFilter;
	private String remarkFilter;
	private String invoiceFilter;

	/**
	 * 1 names the kind filter from expense lookups, 2 from income lookups, and 0 is what
	 * Bundle.getInt returns when "type" is missing. A non-zero value also adds an i_type clause.
	 */
	private Integer typeFilter;

	/**
	 * Set from the exit argument of showSearchDialog; when true, Cancel in the search dialog
	 * closes the activity, which is used when no date range has been chosen yet.
	 */
	private Boolean finishOnCancel = false;

	/**
	 * Row that the action menu, deleteRecord and onActivityResult act on; -1 until a row is
	 * tapped.
	 */
	private int selectedIndex = -1;

	/**
	 * Index into orderString in loadRecords (0 newest first, 1 oldest first, 2 largest amount
	 * first, 3 smallest amount first) and the preselected choice in the sort dialog.
	 */
	private int sortIndex = 0;

	/**
	 * Number of periods away from the current one; a left swipe adds 1 and a right swipe subtracts
	 * 1 before the new range is computed.
	 */
	private int dateOffset = 0;

	/**
	 * Read from the "wedget" extra; any non-zero value skips the password screen in onCreate.
	 */
	private int widgetFlag = 0;

	/**
	 * Normal opens the editor when a row is tapped; Edit shows a per-row info button and makes a
	 * tap open the action menu instead.
	 */
	private Config.EEditMode editMode = Config.EEditMode.Normal;

	private View.OnTouchListener touchListener;

	@BindView(R.id.img_empty)
	ImageView mImgEmpty;

	/**
	 * Only logs a pull; the listener attaches no list refresh here.
	 */
	private PullToRefreshListView.OnRefreshListener pullListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			Log.d("listview", "pull");
		}
	};

	/**
	 * Sets up the screen, copies the launch extras into the filter fields and loads the lookups,
	 * then picks one of three starts: the password screen, the search dialog, or an immediate
	 * loadRecords with the launch extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// requestWindowFeature has to run before setContentView, which is why it comes first
			// here.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// main.packageName and the locale are set before the layout is inflated, so the strings
		// loaded below use main.languageCode.
		main.packageName = RecView.this.getPackageName().toString();
		main.setLocale(this, main.languageCode);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RecView.this);

		setContentView(R.layout.recview);

		ButterKnife.bind(this);

		AnalyticsTracker.trackScreen(this, "明細查詢頁面");

		// Shows the record hint only once: the flag is saved under keyAlert1 and mirrored in
		// main.alertOne, so later launches skip it.
		if (!main.alertOne) {
			main.showToastWithDuration(RecView.this, getResources().getString(R.string.rec_hint), true);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("keyAlert1", true);
			editor.commit();
			main.alertOne = true;
		}

		setTitle(getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.rec_caption));

		launchIntent = this.getIntent();
		intentExtras = this.getIntent().getExtras();
		// Bundle defaults apply to missing keys: getInt gives 0 and getString gives null. A bundle
		// without "mode" therefore sets mode to 0 rather than keeping 1000.
		if (intentExtras != null) {
			mode = intentExtras.getInt("mode");
			typeFilter = intentExtras.getInt("type");
			kindFilter = intentExtras.getString("kind");
			startDateFilter = intentExtras.getString("startDate");
			endDateFilter = intentExtras.getString("endDate");
			accountFilter = intentExtras.getString("account");
			itemFilter = intentExtras.getString("item");
			transFilter = intentExtras.getString("trans");
			dateOffset = intentExtras.getInt("dateAdd");
			widgetFlag = intentExtras.getInt("wedget");
			remarkFilter = intentExtras.getString("remark");
			invoiceFilter = intentExtras.getString("invoice");
		}

		// The lookups have to be filled before loadRecords or showSearchDialog runs, because both
		// resolve ids through them.
		dbHelper = new ValneRiaDatabaseHelper(this);
		reloadLookups();
		// With no widget flag and a non-empty main.password, loading waits for PasswordActivity;
		// onActivityResult with request 9001 then makes the same choice between the search dialog
		// and loadRecords.
		if ((widgetFlag == 0) && (!main.password.equalsIgnoreCase(""))) {
			Intent intent = new Intent();
			intent.setClass(RecView.this, PasswordActivity.class);
			Bundle b = new Bundle();
			intent.putExtras(b);
			startActivityForResult(intent, 9001);
		} else {
			// No start date means no range was passed in, so the search dialog opens with exit
			// true and Cancel closes the screen.
			if (startDateFilter == null)
				showSearchDialog(true);
			else
				loadRecords(intentExtras);
			dbHelper.close();

			// The English empty-state picture and the theme colours are applied only in this
			// branch of onCreate.
			if (!FeatureFlags.isTraditionalChinese())
				mImgEmpty.setImageResource(R.drawable.empty_detail_en);

			applyTheme();
		}
	}

	/**
	 * Handles the toolbar buttons and the empty-state picture; each click vibrates first through
	 * main.vibrate2.
	 */
	@OnClick({ R.id.mBtnSearch_rec, R.id.mBtnBack_rec, R.id.mBtnQuery_rec, R.id.mBtnSort, R.id.mBtnEdit, R.id.img_empty })
	public void onViewClicked(View view) {
		main.vibrate2(this);

		switch (view.getId()) {
		case R.id.img_empty: {
			// Reuses the launching intent object, so its existing extras stay and the bundle below
			// is merged over them before the new-expense editor starts with request 9001.
			Intent intent = launchIntent;
			intent.setClass(RecView.this, ExpenseManagerController.class);

			Bundle b = new Bundle();
			b.putString("kind", "1001");
			b.putInt("modeType", 1);
			// The current start date, split on "/", is passed on as exdate; the string has to have
			// three parts.
			if (startDateFilter != null) {
				String[] tmp = startDateFilter.split("/");
				java.util.Calendar cal = java.util.Calendar.getInstance();
				cal.set(Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]));
				b.putString("exdate", tmp[0] + "/" + tmp[1] + "/" + tmp[2]);
			}
			intent.putExtras(b);
			startActivityForResult(intent, 9001);
			break;
		}
		// Opens the full search dialog with exit false, so Cancel keeps the current list.
		case R.id.mBtnSearch_rec:
			showSearchDialog(false);
			break;
		// Returns RESULT_OK with the launching intent, the same as the back key in onKeyDown.
		case R.id.mBtnBack_rec:
			setResult(RESULT_OK, launchIntent);
			finish();
			break;
		// Remark-only search: the new bundle carries just the date range and the typed text, so
		// loadRecords sets every other string filter to null and typeFilter to 0.
		case R.id.mBtnQuery_rec: {
			LayoutInflater factory = LayoutInflater.from(RecView.this);
			final View textEntryView = factory.inflate(R.layout.datainput, null);
			EditText newEdit = (EditText) textEntryView.findViewById(R.id.input);
			if (remarkFilter != null) {
				newEdit.setText(remarkFilter);
			}
			final EditText input = newEdit;
			new AlertDialog.Builder(RecView.this).setTitle(getString(R.string.rec_schmemo)).setView(textEntryView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							String tmp = input.getText().toString();
							Bundle tt = new Bundle();
							tt.clear();
							if (startDateFilter != null)
								tt.putString("startDate", startDateFilter);
							if (endDateFilter != null)
								tt.putString("endDate", endDateFilter);
							tt.putString("remark", tmp);
							loadRecords(tt);

						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
			view.setVisibility(View.VISIBLE);
			break;
		}
		// Picking an entry stores its index in sortIndex and reruns loadRecords with queryBundle,
		// the last bundle it ran with; if there is none yet, loadRecords keeps the current filter
		// fields.
		case R.id.mBtnSort: {

			List<String> listItem = new ArrayList<String>();
			listItem.add(getResources().getString(R.string.rec_sort1));
			listItem.add(getResources().getString(R.string.rec_sort2));
			listItem.add(getResources().getString(R.string.rec_sort3));
			listItem.add(getResources().getString(R.string.rec_sort4));

			CharSequence[] cs = listItem.toArray(new String[listItem.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(RecView.this);
			builder.setTitle(getResources().getString(R.string.rec_sorttitle));
			builder.setSingleChoiceItems(cs, sortIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					sortIndex = item;
					loadRecords(queryBundle);
					dialog.cancel();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			final AlertDialog dlg = builder.create();
			dlg.show();
			break;
		}
		// Toggles editMode and redraws the rows so that getView shows or hides the info button of
		// each row.
		case R.id.mBtnEdit:
			switch (editMode) {
			case Normal:
				editMode = Config.EEditMode.Edit;
				mBtnEdit.setText(getString(R.string.btn_edit_done));
				break;
			case Edit:
				editMode = Config.EEditMode.Normal;
				mBtnEdit.setText(getString(R.string.btn_edit));
				break;
			default:
				break;
			}
			if (recAdapter != null)
				recAdapter.notifyDataSetChanged();
			else
				recAdapter = new RecAdapter(RecView.this);
			break;
		default:
			break;
		}
	}

	/**
	 * A tap on a transfer row (trans flag "1") only shows dlg_trans_hint filled with its remark.
	 * Any other row opens the editor in Normal mode, with modeType 1 and request 1001 for type "1"
	 * and modeType 2 and request 1002 otherwise, or opens the action menu in Edit mode.
	 */
	android.widget.AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// ListView Clicker
		public void onItemClick(AdapterView<?> a, View v, int i, long id) {
			selectedIndex = i;
			if (main.vibrateEnabled) {
				Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				myVibrator.vibrate(main.vibrateDuration);
			}
			if ((recTransFlags.get(selectedIndex) != null) && (recTransFlags.get(selectedIndex) != null)
					&& (recTransFlags.get(selectedIndex).toString().equalsIgnoreCase("1"))) {
				String msgTemplate = getString(R.string.dlg_trans_hint);
				String message = String.format(msgTemplate, recRemarks.get(selectedIndex));
				DialogUtilis.showMessageDialog(RecView.this, getString(R.string.alert_title), message);
			} else {
				// The request code tells onActivityResult that the editor returned, so it can
				// patch row selectedIndex in place.
				if (editMode == Config.EEditMode.Normal) {
					if (recTypes.get(selectedIndex).equalsIgnoreCase("1")) {
						Intent intent = new Intent();
						intent.setClass(RecView.this, ExpenseManagerController.class);
						Bundle b = new Bundle();
						b.putString("mode", "1");
						b.putString("modeid", Integer.toString(recIds.get(selectedIndex)));
						b.putInt("modeType", 1);
						intent.putExtras(b);
						startActivityForResult(intent, 1001);
						RecView.this.overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
					} else {
						Intent intent = new Intent();
						intent.setClass(RecView.this, ExpenseManagerController.class);
						Bundle b = new Bundle();
						b.putString("mode", "1");
						b.putString("modeid", Integer.toString(recIds.get(selectedIndex)));
						b.putInt("modeType", 2);
						intent.putExtras(b);
						startActivityForResult(intent, 1002);
						RecView.this.overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
					}
				} else
					showActionMenu();
			}
		}
	};

	/**
	 * A long press opens the action menu in either edit mode and returns true, which consumes the
	 * event so the tap listener does not fire as well.
	 */
	android.widget.AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			selectedIndex = position;
			showActionMenu();
			return true;
		}
	};

	/**
	 * Left-pads a one-digit number with a zero, e.g. 3 becomes "03" and 12 stays "12". This keeps
	 * yyyy/MM/dd strings in order when the i_date range query compares them as text.
	 */
	private String padTwoDigits(int i) {
		String tempString = "" + i;
		if (tempString.length() == 1)
			tempString = "0" + tempString;
		return tempString;
	}

	@Override
	protected void finalize() {
		dbHelper.close();
	}

	/**
	 * Runs the record query and rebuilds the list, the count and the net total. A non-null bundle
	 * replaces the filter fields and becomes queryBundle; a null bundle reuses the current fields.
	 * The SQL starts from a condition that matches any _id >= 0 and gains one " and ..." clause
	 * per filter. User values are bound through args in the same order as their ? marks, while
	 * queryText gains one label part per filter.
	 */
	private void loadRecords(Bundle bundle) {
		// Clearing first stops the parallel lists from keeping rows from the previous query.
		if (recAdapter != null)
			recAdapter.clearItems();

		if (bundle != null) {
			typeFilter = bundle.getInt("type");
			kindFilter = bundle.getString("kind");
			kindInFilter = bundle.getString("kind_in");
			kindsFilter = bundle.getString("kinds");
			startDateFilter = bundle.getString("startDate");
			endDateFilter = bundle.getString("endDate");
			accountFilter = bundle.getString("account");
			itemFilter = bundle.getString("item");
			transFilter = bundle.getString("trans");
			dateOffset = bundle.getInt("dateAdd");
			widgetFlag = bundle.getInt("wedget");
			remarkFilter = bundle.getString("remark");
			invoiceFilter = bundle.getString("invoice");
			this.queryBundle = bundle;
		}

		TextView rangeText = (TextView) findViewById(R.id.queryRange);
		// A missing date is shown as the text null on its side of the "~".
		rangeText.setText(getResources().getString(R.string.rec_range) + startDateFilter + "~" + endDateFilter);

		AutoTextView queryText = (AutoTextView) findViewById(R.id.queryStr);
		queryText.setText("");
		queryText.setText(getResources().getString(R.string.rec_cont));

		totalAmountView = (TextView) findViewById(R.id.totalRec);
		totalAmountView.setText(getResources().getString(R.string.rec_total));

		totalCountView = (TextView) findViewById(R.id.totalCount);
		totalCountView.setText("");

		// The database is opened here and closed after the cursor has been read, before the list
		// is rebuilt.
		SQLiteDatabase db = dbHelper.openDatabase();
		String query = "";

		// fMoney is a numeric copy of i_money so that the amount sorts order by value; compared as
		// text, "9" would sort after "10".
		query = "select *,CAST(i_money AS FLOAT) as fMoney FROM rec_table WHERE  _id >=0 ";
		ArrayList<String> args = new ArrayList<String>();
		queryText.setText(getResources().getString(R.string.rec_cont));
		// The kind name comes from expense lookups when typeFilter is 0 or 1 and from income
		// lookups otherwise. A non-zero type also restricts i_type, e.g. type 2 appends and
		// i_type='2'.
		if (kindFilter != null) {
			query += " and i_kind=?";
			args.add(kindFilter);
			if (typeFilter != 0) {
				if (typeFilter == 1) {
					query += " and i_type=" + "'" + Integer.toString(typeFilter) + "'";
					queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_kind)
							+ main.findStringByValue(kindIds, kindNames, Integer.parseInt(kindFilter)) + " ");
				} else {
					query += " and i_type=" + "'" + Integer.toString(typeFilter) + "'";
					queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_kind)
							+ main.findStringByValue(inKindIds, inKindNames, Integer.parseInt(kindFilter)) + " ");
				}
			} else
				queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_kind)
						+ main.findStringByValue(kindIds, kindNames, Integer.parseInt(kindFilter)) + " ");
		}
		// Same pattern for the sub-kind: the lookup lists follow typeFilter and a non-zero type
		// adds the i_type clause.
		if (kindsFilter != null) {
			query += " and i_kinds=?";
			args.add(kindsFilter);
			if (typeFilter != 0) {
				if (typeFilter == 1) {
					query += " and i_type=" + "'" + Integer.toString(typeFilter) + "'";
					queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_skind)
							+ main.findStringByValue(kindsIds, kindsNames, Integer.parseInt(kindsFilter)) + " ");
				} else {
					query += " and i_type=" + "'" + Integer.toString(typeFilter) + "'";
					queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_skind)
							+ main.findStringByValue(inKindsIds, inKindsNames, Integer.parseInt(kindsFilter)) + " ");
				}
			} else
				queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_skind)
						+ main.findStringByValue(kindsIds, kindsNames, Integer.parseInt(kindsFilter)) + " ");
		}

		// Dates compare as yyyy/MM/dd text, so both bounds are inclusive; a one-day range uses the
		// same date for start and end.
		if (startDateFilter != null) {
			query += " and i_date>=?";
			args.add(startDateFilter);
		}
		if (endDateFilter != null) {
			query += " and i_date<=?";
			args.add(endDateFilter);
		}
		if (accountFilter != null) {
			query += " and i_account=?";
			args.add(accountFilter);
			queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_acc)
					+ main.findStringByValue(accountIds, accountNames, Integer.parseInt(accountFilter)) + " ");
		}
		if (itemFilter != null) {
			query += " and i_item=?";
			args.add(itemFilter);
			queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_item)
					+ main.findStringByValue(itemIds, itemNames, Integer.parseInt(itemFilter)) + " ");
		}
		if (remarkFilter != null) {
			// The LIKE pattern is built inside SQL, so the user text stays a bound value; remark
			// "ab" matches any i_remark that contains ab.
			query += " and i_remark LIKE '%' || ? || '%'";
			args.add(remarkFilter);
			queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_remark)
					+ remarkFilter + " ");
		}

		// The invoice text is added to the label here; rows are matched against it after the
		// query, using the keywords split below.
		if (invoiceFilter != null) {
			String[] keywords = invoiceFilter.split(" ");
			if (keywords.length <= 0) {
				query += " and i_invoice LIKE '%' || ? || '%'";
				args.add(invoiceFilter);
			}

			queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_invoice)
					+ invoiceFilter + " ");
		}

		// Keeps only rows whose i_rev1 is '1', the transfer marker that is also read per row as
		// revFlag.
		if (transFilter != null) {
			query += " and i_rev1='1'"; // revFlag 1 for trans
			queryText.setText(queryText.getText().toString() + getResources().getString(R.string.rec_trans));
		}

		// Indexed by sortIndex. For the date orders, i_create breaks ties between rows with the
		// same i_date.
		String[] orderString = new String[4];

		orderString[0] = "i_date desc,i_create desc";
		orderString[1] = "i_date,i_create";
		orderString[2] = " fMoney desc";
		orderString[3] = " fMoney";

		query += " order by " + orderString[sortIndex];

		// The invoice filter split on single spaces gives the keywords, e.g. "123 456" gives two.
		// numKeywords stays 0 when there is no filter, which skips the per-row check.
		int numKeywords = 0;
		String[] keywords = null;
		if (invoiceFilter != null) {
			keywords = invoiceFilter.replaceAll("'", "''").split(" ");
			numKeywords = keywords.length;

		}
		// The column indexes read below follow the select * column order of rec_table, so
		// reordering the table's columns would shift each getX index.
		recCursor = db.rawQuery(query, args.toArray(new String[args.size()]));
		float totalDollars = 0;
		long totalRecs = 0;
		boolean filterByKeywords;
		if (recCursor.moveToFirst()) {
			do {
				filterByKeywords = true;
				// Column 12 is read as the transfer flag revFlag.
				int revFlag = recCursor.getInt(12);

				// A row is kept when transfers are off, when it is not a transfer, or when the
				// transfer filter asked for transfers. With main.transEnabled on and no filter, a
				// row with revFlag 1 is skipped.
				if ((main.transEnabled && (revFlag != 1)) || !main.transEnabled || (transFilter != null)) {
					// With keywords, a row is kept only if the last three characters of the first
					// comma-separated entry in column 11 equal one keyword, ignoring case. For
					// example "AB12345678,CD1" gives "678", which keyword "678" matches; text of
					// three characters or fewer never matches.
					if (numKeywords > 0) {
						filterByKeywords = false;
						String txt = recCursor.getString(11);

						// match the last three characters of the first invoice entry against the keywords
						if (!AppUtils.isEmpty(txt) && (txt.length() > 2)) {
						String strSub = txt.split(",")[0];

							if(strSub.length() >= 3) {
								strSub = strSub.substring(strSub.length() - 3, strSub.length());

								for (int i = 0; i < keywords.length; i++) {
									if (strSub.equalsIgnoreCase(keywords[i]))
										filterByKeywords = true;
								}
							}
						}
					}

					// The row text is the account name, followed by " ," and the remark when the
					// remark is not empty; a null remark is stored as an empty one.
					if (filterByKeywords) {
						recIds.add(recCursor.getInt(0));
						String text = main.findStringByValue(accountIds, accountNames, recCursor.getInt(5));

						String remark = recCursor.getString(6);
						if (remark == null)
							remark = "";
						if (!remark.equalsIgnoreCase(""))
							text = text + " ," + remark;

						recMoneys.add(recCursor.getString(1));
						recDates.add(recCursor.getString(2));
						recTexts.add(text);
						recTypes.add(recCursor.getString(9));
						recPhotos.add(recCursor.getString(10));
						recAccountIds.add(recCursor.getString(5));
						recGps.add(recCursor.getString(13));
						recTransFlags.add(recCursor.getString(12));
						recMemos.add(recCursor.getString(8));
						recRemarks.add(remark);

						// A stored rate of 0 counts as 1, so the amount is summed unchanged.
						float rate = recCursor.getFloat(19);
						if (rate == 0)
							rate = 1;
						recRates.add(rate);

						// Expenses subtract and incomes add amount times rate. An expense of "100"
						// at rate 1 and an income of "50" at rate 2 give -100 + 100 = 0.
						if (recCursor.getString(9).equalsIgnoreCase("1")) {
							recKinds.add(main.findStringByValue(kindIds, kindNames, recCursor.getInt(3)));
							recSubKinds.add(main.findStringByValue(kindsIds, kindsNames, recCursor.getInt(4)));
							recIcons.add(main.findStringByValue(kindIds, kindIcons, recCursor.getInt(3)));
							totalDollars = totalDollars - main.parseFloatSafe(recCursor.getString(1)) * rate;
						}
						if (recCursor.getString(9).equalsIgnoreCase("2")) {
							recKinds.add(main.findStringByValue(inKindIds, inKindNames, recCursor.getInt(3)));
							recSubKinds.add(main.findStringByValue(inKindsIds, inKindsNames, recCursor.getInt(4)));
							recIcons.add(main.findStringByValue(inKindIds, inKindIcons, recCursor.getInt(3)));
							totalDollars = totalDollars + rate * main.parseFloatSafe(recCursor.getString(1));
						}
						totalRecs++;
					}
				}
			} while (recCursor.moveToNext());
		}
		recCursor.close();
		db.close();

		recList = new ListView(RecView.this);
		recList = (ListView) findViewById(R.id.reclist);

		// The adapter reads the rec* lists directly, so it shows exactly the rows filled above.
		recAdapter = new RecAdapter(RecView.this);

		recList.setAdapter(recAdapter);
		// Swipe navigation is attached only in the period modes 1001 to 1004. mode is set only
		// from the launch extras, so intentExtras exists whenever RecGestureListener writes to it.
		if ((mode >= 1001) && (mode <= 1004)) {
			gestureDetector = new GestureDetector(new RecGestureListener());
			touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};
			recList.setOnTouchListener(touchListener);
		}

		recList.setOnItemClickListener(itemClickListener);
		recList.setOnItemLongClickListener(itemLongClickListener);

		registerForContextMenu(recList);
		totalCountView.setText(getResources().getString(R.string.rec_rec)
				+ main.formatNumber("", totalRecs));
		totalAmountView.setText(getResources().getString(R.string.rec_total) + main.signName + " "
				+ main.formatAmount(main.formatNumber("", totalDollars)));

		// An empty result shows a toast and the empty-state picture, which opens the new-expense
		// editor when tapped.
		if (totalRecs == 0) {
			main.showToastWithDuration(this, getResources().getString(R.string.rec_nodata), false);
            mImgEmpty.setVisibility(View.VISIBLE);
        } else
            mImgEmpty.setVisibility(View.GONE);

		queryText.refresh();
	}

	/**
	 * Handles three kinds of result: 9001 resumes loading or closes the screen, and 1001 or 1002
	 * with RESULT_OK patch the selected row in place instead of running the query again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any 9001 result other than RESULT_OK closes this screen.
		if ((requestCode == 9001) && (resultCode != RESULT_OK))
			finish();

		// After a successful 9001 result the start from onCreate runs: the search dialog when no
		// start date is set, otherwise loadRecords with the launch extras.
		if ((requestCode == 9001) && (resultCode == RESULT_OK)) {
			if (startDateFilter == null)
				showSearchDialog(true);
			else
				loadRecords(intentExtras);
			dbHelper.close();
		}

		// The editor may have changed account balances, so the account lookups are read again
		// before the row text is rebuilt.
		if (((requestCode == 1002) || (requestCode == 1001)) && (resultCode == RESULT_OK)) {
			Bundle bundle = data.getExtras();
			accountNames.clear();
			accountIds.clear();
			accountBalances.clear();
			accountExtras.clear();
			accountCursor = dbHelper.getTableCursor("acc_table");
			if (accountCursor.moveToFirst()) {
				do {
					accountNames.add(accountCursor.getString(1));
					accountIds.add(accountCursor.getInt(0));
					accountBalances.add(accountCursor.getString(4));
					accountExtras.add(accountCursor.getString(2));
				} while (accountCursor.moveToNext());
			}
			accountCursor.close();
			dbHelper.close();
			reloadLookups();

			// A "delete" result removes index selectedIndex from all fifteen lists. Otherwise the
			// row's account, amount, date, text, GPS, rate, kind, sub-kind and icon are replaced
			// from the returned extras.
			Boolean isDelete = bundle.getBoolean("delete");

			// An index that is unset or past the end of the lists closes the screen instead of
			// patching a row.
			if ((selectedIndex == -1) || (selectedIndex >= recAccountIds.size())) {
				finish();
				return;
			} else if (isDelete) {
				recIds.remove(selectedIndex);
				recTypes.remove(selectedIndex);
				recTexts.remove(selectedIndex);
				recMoneys.remove(selectedIndex);
				recDates.remove(selectedIndex);
				recKinds.remove(selectedIndex);
				recSubKinds.remove(selectedIndex);
				recMemos.remove(selectedIndex);
				recAccountIds.remove(selectedIndex);
				recIcons.remove(selectedIndex);
				recGps.remove(selectedIndex);
				recTransFlags.remove(selectedIndex);
				recRates.remove(selectedIndex);
				recPhotos.remove(selectedIndex);
				recRemarks.remove(selectedIndex);
			} else {
				String id = bundle.getString("_ID");
				String money = bundle.getString("Money");
				String date = bundle.getString("Date");
				String kind = Integer.toString(bundle.getInt("Kind"));
				String kinds = Integer.toString(bundle.getInt("Kinds"));
				String account = Integer.toString(bundle.getInt("AccountDialog"));
				String remark = bundle.getString("Remark");
				String item = Integer.toString(bundle.getInt("Item"));
				String picture = bundle.getString("Photo");
				String gps = bundle.getString("GPS");

				recAccountIds.set(selectedIndex, account);
				recMoneys.set(selectedIndex, money);
				recDates.set(selectedIndex, date);
				// Prefixing "0" leaves the number unchanged while keeping it parseable, e.g. "12"
				// becomes "012", which parses to 12.
				String text = main.findStringByValue(accountIds, accountNames, Integer.parseInt("0" + account));
				if (remark != null)
					if (!remark.equalsIgnoreCase("")) // check if remark is NULL value first.
						text = text + " ," + remark;

				recTexts.set(selectedIndex, text);
				recGps.set(selectedIndex, gps);
				// After an edit, the rate comes from the chosen account's column held in
				// accountExtras, parsed with main.parseFloatSafe.
				recRates.set(selectedIndex,
						main.parseFloatSafe(main.findStringByValue(accountIds, accountExtras, Integer.parseInt("0" + account)).toString()));

				if (recTypes.get(selectedIndex).equalsIgnoreCase("1")) {
					recKinds.set(selectedIndex, main.findStringByValue(kindIds, kindNames, Integer.parseInt("0" + kind)));
					recSubKinds.set(selectedIndex, main.findStringByValue(kindsIds, kindsNames, Integer.parseInt("0" + kinds)));
					recIcons.set(selectedIndex, main.findStringByValue(kindIds, kindIcons, Integer.parseInt("0" + kind)));
				}
				if (recTypes.get(selectedIndex).equalsIgnoreCase("2")) {
					recKinds.set(selectedIndex, main.findStringByValue(inKindIds, inKindNames, Integer.parseInt("0" + kind)));
					recSubKinds.set(selectedIndex, main.findStringByValue(inKindsIds, inKindsNames, Integer.parseInt("0" + kinds)));
					recIcons.set(selectedIndex, main.findStringByValue(inKindIds, inKindIcons, Integer.parseInt("0" + kind)));
				}
			}
			// The net total is summed again over the remaining rows: type "1" subtracts amount
			// times rate and every other type adds it.
			recAdapter.notifyDataSetChanged();
			float totalDollars = 0;
			for (int i = 0; i < recIds.size(); i++) {
				if (recTypes.get(i).equalsIgnoreCase("1")) {
					float d = main.parseFloatSafe(recMoneys.get(i));
					float r = recRates.get(i);
					totalDollars = totalDollars - d * r;
				} else {
					float d = main.parseFloatSafe(recMoneys.get(i));
					float r = recRates.get(i);
					totalDollars = totalDollars + d * r;
				}
			}
			// The count comes from the adapter, which is the size of recIds after the patch.
			totalCountView.setText(getResources().getString(R.string.rec_rec) + main.formatNumber("", recAdapter.getCount()));
			totalAmountView.setText(getResources().getString(R.string.rec_total) + main.signName + " "
					+ main.formatNumber("", totalDollars));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the search dialog with two date fields, the kind, income kind and account spinners,
	 * and remark and invoice inputs, all prefilled from the current filters. OK turns the choices
	 * into a bundle for loadRecords; exit becomes finishOnCancel.
	 */
	private void showSearchDialog(Boolean exit) {
		LayoutInflater factory = LayoutInflater.from(RecView.this);
		final View textEntryView = factory.inflate(R.layout.searchinput, null);

		startDateEdit = (EditText) textEntryView.findViewById(R.id.s_startDate);
		endDateEdit = (EditText) textEntryView.findViewById(R.id.s_endDate);

		EditText remarkEdit = (EditText) textEntryView.findViewById(R.id.oRemark);
		EditText invoiceEdit = (EditText) textEntryView.findViewById(R.id.oInvoice);
		final EditText remarkInput = remarkEdit;
		final EditText invoiceInput = invoiceEdit;
		// The pickers start on today's date; the fields set here are then overwritten by the
		// period defaults or the current filters below.
		final java.util.Calendar cal = java.util.Calendar.getInstance();
		startYear = cal.get(java.util.Calendar.YEAR);
		startMonth = cal.get(java.util.Calendar.MONTH);
		startDay = cal.get(java.util.Calendar.DAY_OF_MONTH);

		endYear = cal.get(java.util.Calendar.YEAR);
		endMonth = cal.get(java.util.Calendar.MONTH);
		endDay = cal.get(java.util.Calendar.DAY_OF_MONTH);

		startDateEdit.setText(new StringBuilder().append(startYear).append("/").append(padTwoDigits(startMonth + 1))
				.append("/").append(padTwoDigits(startDay)));

		startDateEdit.setOnClickListener(startDateClickListener);
		endDateEdit.setText(new StringBuilder().append(endYear).append("/").append(padTwoDigits(endMonth + 1))
				.append("/").append(padTwoDigits(endDay)));
		endDateEdit.setOnClickListener(endDateClickListener);

		kindSpinner = (Spinner) textEntryView.findViewById(R.id.oKind);
		kindInSpinner = (Spinner) textEntryView.findViewById(R.id.oKind_in);
		accountSpinner = (Spinner) textEntryView.findViewById(R.id.oAccount);

		if (remarkFilter != null)
			remarkInput.setText(remarkFilter);

		if (invoiceFilter != null)
			invoiceInput.setText(invoiceFilter);

		// Load Kind Spinner
		kindSpinnerItems.clear();
		// Position 0 is the "----" entry meaning no kind. The OK handler treats item id 0 as no
		// filter, since ArrayAdapter uses the position as the id, and subtracts 1 from other
		// positions to index kindIds.
		kindSpinnerItems.addAll(kindNames);
		kindSpinnerItems.add(0, "----");

		kindAdapter = new ArrayAdapter<String>(this, R.layout.sst_simple_spinner_item, kindSpinnerItems);
		kindAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
		kindSpinner.setAdapter(kindAdapter);
		if (kindAdapter.getCount() >= 2)
			kindSpinner.setSelection(1);
		kindSpinner.setOnItemSelectedListener(kindSelectedListener);
		// Every spinner ends on position 0 (no filter) unless the current filter below selects an
		// entry.
		kindSpinner.setSelection(0);

		// A kind filter is shown in the expense spinner only when typeFilter is 1; the index from
		// main.indexOfValue is shifted by 1 to skip the "----" entry.
		if ((kindFilter != null) && (typeFilter == 1))
			kindSpinner.setSelection(main.indexOfValue(kindIds, Integer.parseInt(kindFilter)) + 1, true);

		// Load KindIn Spinner
		kindInSpinnerItems.clear();
		kindInSpinnerItems.addAll(inKindNames);
		kindInSpinnerItems.add(0, "----");

		kindInAdapter = new ArrayAdapter<String>(this, R.layout.sst_simple_spinner_item, kindInSpinnerItems);
		kindInAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
		kindInSpinner.setAdapter(kindInAdapter);
		if (kindInAdapter.getCount() >= 2)
			kindInSpinner.setSelection(1);
		kindInSpinner.setOnItemSelectedListener(kindInSelectedListener);
		kindInSpinner.setSelection(0);

		// The income spinner shows the kind filter only when typeFilter is 2.
		if ((kindFilter != null) && (typeFilter == 2))
			kindInSpinner.setSelection(main.indexOfValue(inKindIds, Integer.parseInt(kindFilter)) + 1, true);

		// Load Account Spinner
		accountSpinnerItems.clear();
		accountSpinnerItems.addAll(accountNames);
		accountSpinnerItems.add(0, "----");

		accountAdapter = new ArrayAdapter<String>(this, R.layout.sst_simple_spinner_item, accountSpinnerItems);
		accountAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
		accountSpinner.setAdapter(accountAdapter);
		if (accountAdapter.getCount() >= 2)
			accountSpinner.setSelection(1);
		accountSpinner.setOnItemSelectedListener(accountSelectedListener);
		accountSpinner.setSelection(0);

		// The account spinner shows accountFilter, shifted past the "----" entry in the same way.
		if ((accountFilter != null))
			accountSpinner.setSelection(main.indexOfValue(accountIds, Integer.parseInt(accountFilter)) + 1, true);

		// Stored for the Cancel handler, which runs after this method has returned.
		finishOnCancel = exit;

		// The default range follows the user's month bounds. The start is day main.monthStart of
		// this month, or day 1 when it is 0. The end is the last day of this month when
		// main.monthEnd is 0, otherwise day monthEnd of the next month. Month bounds of 25 and 24
		// give the 25th of this month to the 24th of the next; Calendar's rollover turns month 12
		// into January of the following year.
		java.util.Calendar mCalendar = java.util.Calendar.getInstance();
		if (main.monthStart == 0)
			mCalendar.set(java.util.Calendar.DATE, 1);
		else
			mCalendar.set(java.util.Calendar.DATE, main.monthStart);

		startDateBuilder = new StringBuilder().append(mCalendar.get(java.util.Calendar.YEAR)).append("/")
				.append(main.padTwoDigits(mCalendar.get(java.util.Calendar.MONTH) + 1)).append("/")
				.append(main.padTwoDigits(mCalendar.get(java.util.Calendar.DATE)));

		startDateEdit.setText(startDateBuilder);
		if (main.monthEnd == 0)
			mCalendar.set(java.util.Calendar.DATE, mCalendar.getActualMaximum(java.util.Calendar.DATE));
		else {
			mCalendar.set(java.util.Calendar.DATE, main.monthEnd);
			mCalendar.set(java.util.Calendar.MONTH, mCalendar.get(java.util.Calendar.MONTH) + 1);
		}

		endDateBuilder = new StringBuilder().append(mCalendar.get(java.util.Calendar.YEAR)).append("/")
				.append(main.padTwoDigits(mCalendar.get(java.util.Calendar.MONTH) + 1)).append("/")
				.append(main.padTwoDigits(mCalendar.get(java.util.Calendar.DATE)));
		endDateEdit.setText(endDateBuilder);

		// Existing filter dates override the defaults; the builders are reset as well because OK
		// submits the builders and not the field text.
		if (endDateFilter != null) {
			endDateBuilder = new StringBuilder(endDateFilter);
			endDateEdit.setText(endDateFilter);
		}

		if (startDateFilter != null) {
			startDateBuilder = new StringBuilder(startDateFilter);
			startDateEdit.setText(startDateFilter);
		}

		new AlertDialog.Builder(RecView.this).setTitle(getResources().getString(R.string.rec_search)).setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// Item, account and trans filters carry over from the current fields. Account
					// and kind are then replaced by the spinner choice, or put as null when the
					// spinner shows "----".
					public void onClick(DialogInterface dialog, int whichButton) {
						Bundle intentExtra = new Bundle();
						intentExtra.putString("startDate", startDateBuilder.toString());
						intentExtra.putString("endDate", endDateBuilder.toString());
						if (itemFilter != null)
							intentExtra.putString("item", itemFilter.toString());

						if (accountFilter != null)
							intentExtra.putString("account", accountFilter);
						if (transFilter != null)
							intentExtra.putString("trans", transFilter);
						startDateFilter = startDateBuilder.toString();
						endDateFilter = endDateBuilder.toString();
						int id;
						if (accountSpinner.getSelectedItemId() != 0) {
							id = accountIds.get(accountSpinner.getSelectedItemPosition() - 1);
							accountFilter = Long.toString(id);
							intentExtra.putString("account", accountFilter);
						} else
							intentExtra.putString("account", null);

						// The expense spinner is checked first and gives type 1; the income
						// spinner gives type 2. The selection listeners reset the other kind
						// spinner whenever one is chosen, so normally only one of them is set.
						if (kindSpinner.getSelectedItemId() != 0) {
							id = kindIds.get(kindSpinner.getSelectedItemPosition() - 1);
							kindFilter = Long.toString(id);
							intentExtra.putInt("type", 1);
							intentExtra.putString("kind", kindFilter);
						} else if (kindInSpinner.getSelectedItemId() != 0) {
							id = inKindIds.get(kindInSpinner.getSelectedItemPosition() - 1);
							kindFilter = Long.toString(id);
							intentExtra.putInt("type", 2);
							intentExtra.putString("kind", kindFilter);
						} else
							intentExtra.putString("kind", null);

						// Empty remark or invoice text puts null, so loadRecords drops that
						// filter.
						if (!remarkInput.getText().toString().equalsIgnoreCase("")) {
							remarkFilter = remarkInput.getText().toString();
							intentExtra.putString("remark", remarkFilter);
						} else
							intentExtra.putString("remark", null);

						if (!invoiceInput.getText().toString().equalsIgnoreCase("")) {
							invoiceFilter = invoiceInput.getText().toString();
							intentExtra.putString("invoice", invoiceFilter);
						} else
							intentExtra.putString("invoice", null);

						loadRecords(intentExtra);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Closes the whole screen only when the dialog was opened with exit true.
					public void onClick(DialogInterface dialog, int whichButton) {
						if (finishOnCancel)
							RecView.this.finish();
					}
				}).show();
	}

	/**
	 * The picker opens on startYear, startMonth and startDay, so reopening it shows the last date
	 * that was picked.
	 */
	private View.OnClickListener startDateClickListener = new View.OnClickListener() {
		/**
		 * Opens a date picker to choose the starting date of our expenses
		 */
		@Override
		public void onClick(View v) {
			new DatePickerDialog(RecView.this, DatePickerDialog.THEME_HOLO_LIGHT, new DateSetter(), startYear, startMonth, startDay)
					.show();
		}

		class DateSetter implements DatePickerDialog.OnDateSetListener {
			/*
			 * Stores the picked start date and shows it in the field.
			 */
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based as in Calendar, hence the + 1 when the text is built;
				// the new builder is what OK submits.
				startYear = year;
				startMonth = monthOfYear;
				startDay = dayOfMonth;

				startDateBuilder = new StringBuilder().append(year).append("/").append(padTwoDigits(monthOfYear + 1))
						.append("/").append(padTwoDigits(dayOfMonth));
				startDateEdit.setText(startDateBuilder);
			}
		}
	};

	/**
	 * Mirror of the start date listener for the end date, seeded from endYear, endMonth and
	 * endDay.
	 */
	private View.OnClickListener endDateClickListener = new View.OnClickListener() {
		/**
		 * Opens a date picker to choose the ending date of our expenses
		 */
		@Override
		public void onClick(View v) {
			new DatePickerDialog(RecView.this, DatePickerDialog.THEME_HOLO_LIGHT, new DateSetter(), endYear, endMonth, endDay)
					.show();
		}

		class DateSetter implements DatePickerDialog.OnDateSetListener {
			/*
			 * Stores the picked end date and shows it in the field.
			 */
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Stores the pick for the next time the picker opens and rebuilds endDateBuilder,
				// which is the value OK submits.
				endYear = year;
				endMonth = monthOfYear;
				endDay = dayOfMonth;

				endDateBuilder = new StringBuilder().append(year).append("/").append(padTwoDigits(monthOfYear + 1))
						.append("/").append(padTwoDigits(dayOfMonth));
				endDateEdit.setText(endDateBuilder);
			}

		}
	};

	/**
	 * The last non-null bundle loadRecords ran with; the sort dialog reruns it so that changing
	 * the order keeps the same filters.
	 */
	private Bundle queryBundle;

	/**
	 * Choosing an income kind resets the expense kind spinner to "----", and kindSelectedListener
	 * does the reverse, so at most one kind filter is picked at a time.
	 */
	private AdapterView.OnItemSelectedListener kindInSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			parent.setVisibility(View.VISIBLE);
			if (kindInSpinner.getSelectedItemPosition() != 0)
				kindSpinner.setSelection(0);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	private AdapterView.OnItemSelectedListener kindSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			parent.setVisibility(View.VISIBLE);
			if (kindSpinner.getSelectedItemPosition() != 0)
				kindInSpinner.setSelection(0);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	/**
	 * Only keeps the spinner visible; the account choice is read when OK is pressed.
	 */
	private AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			parent.setVisibility(View.VISIBLE);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * The first back press, not a key repeat, returns RESULT_OK with the launching intent,
	 * matching the back button in onViewClicked.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_OK, launchIntent);
			RecView.this.finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When the screen was started without extras, closing it starts widget3.UpdateService.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Intent announcement__noty = RecView.this.getIntent();
		Bundle bundle__noty = announcement__noty.getExtras();

		if (bundle__noty == null) {
			Intent intent = new Intent(this, widget3.UpdateService.class);
			startService(intent);
		}
	}

	/**
	 * Draws the rec* lists of the enclosing activity. Position i reads index i of each list, so
	 * getCount uses recIds as the length of all of them.
	 */
	public class RecAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public RecAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is the number of loaded records.
		 */
		public int getCount() {
			return recIds.size();
		}

		/**
		 * Returns the record id at the position.
		 */
		public Object getItem(int position) {
			return recIds.get(position);
		}

		/**
		 * Use the array index as a unique id.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A RowHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			RowHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				// Rows are inflated without a parent and the child views are looked up once, then
				// reused through the RowHolder tag.
				convertView = mInflater.inflate(R.layout.rec_layout, null);

				// Creates a RowHolder and stores references to the child views
				// we want to bind data to.
				holder = new RowHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.fName);
				holder.moneyText = (TextView) convertView.findViewById(R.id.fMoney);
				holder.dateText = (TextView) convertView.findViewById(R.id.fDate);
				holder.kindText = (TextView) convertView.findViewById(R.id.fKind);
				holder.iconImage = (ImageView) convertView.findViewById(R.id.fIcon);
				holder.infoButton = (ImageView) convertView.findViewById(R.id.btnInfo);
				holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnInfo);

				convertView.setTag(holder);
			} else {
				// Get the RowHolder back to get fast access to the TextViews.
				holder = (RowHolder) convertView.getTag();
			}

			// With main.showRate the rate is appended to the row text, e.g. rate 2 adds " (2:1)",
			// with the rate passed through main.formatAmount.
			if (main.showRate == true)
				holder.nameText.setText(recTexts.get(position).toString() + " ("
						+ main.formatAmount(recRates.get(position).toString()) + ":1)");
			else
				holder.nameText.setText(recTexts.get(position).toString());

			holder.dateText.setText(recDates.get(position).toString());
			holder.kindText.setText(recSubKinds.get(position).toString());
			// Type "2" rows use the income sign in blue and an icon from resolveDrawableI99; type
			// "1" rows use the expense sign in red and resolveDrawableK99. A transfer flag of "1"
			// replaces the sub-kind text with the transfer label.
			if (recTypes.get(position).toString().equalsIgnoreCase("2")) {
				holder.moneyText.setTextColor(getResources().getColor(R.color.blue));
				holder.moneyText.setText(main.inSign + " " + main.signName + " "
						+ main.formatAmount(recMoneys.get(position).toString()));
				holder.iconImage.setImageResource(main.resolveDrawableI99(RecView.this, recIcons.get(position).toString()));
				if ((recTransFlags.get(position) != null)
						&& (recTransFlags.get(position).equalsIgnoreCase("1")))
					holder.kindText.setText(R.string.text_trans_income);
			}
			if (recTypes.get(position).toString().equalsIgnoreCase("1")) {
				holder.moneyText.setTextColor(getResources().getColor(R.color.red));
				holder.moneyText.setText(main.outSign + " " + main.signName + " "
						+ main.formatAmount(recMoneys.get(position).toString()));
				holder.iconImage.setImageResource(main.resolveDrawableK99(RecView.this, recIcons.get(position).toString()));
				if ((recTransFlags.get(position) != null)
						&& (recTransFlags.get(position).equalsIgnoreCase("1")))
					holder.kindText.setText(R.string.text_trans_expense);
			}
			// When main.displayImage is on, a stored photo path replaces the kind icon with the
			// decoded picture.
			if (main.displayImage && (!AppUtils.isEmpty(recPhotos.get(position)))  ) {
				Bitmap picture = main.decodeSampledBitmap(recPhotos.get(position));
				holder.iconImage.setImageBitmap(picture);
			}

			// The info button gets a listener for this position each time the row is drawn,
			// because a recycled view may now show a different record.
			switch (editMode) {
			case Normal:
				holder.infoLayout.setVisibility(View.GONE);
				break;
			case Edit:
				holder.infoLayout.setVisibility(View.VISIBLE);
				holder.infoButton.setOnClickListener(new ItemMenuClickListener(position));
				break;
			default:
				break;
			}
			return convertView;
		}

		/**
		 * Removes one row from all fifteen lists and redraws; a negative position leaves
		 * everything unchanged.
		 */
		public void removeItem(int position) {
			if (position >= 0) {
				recIds.remove(position);
				recTypes.remove(position);
				recMoneys.remove(position);
				recTexts.remove(position);
				recDates.remove(position);
				recRates.remove(position);
				recKinds.remove(position);
				recSubKinds.remove(position);
				recMemos.remove(position);
				recAccountIds.remove(position);
				recIcons.remove(position);
				recGps.remove(position);
				recTransFlags.remove(position);
				recPhotos.remove(position);
				recRemarks.remove(position);
				notifyDataSetChanged();
			}
		}

		/**
		 * Empties all fifteen lists and redraws, leaving getCount at 0.
		 */
		public void clearItems() {
			recIds.clear();
			recTypes.clear();
			recMoneys.clear();
			recTexts.clear();
			recDates.clear();
			recRates.clear();
			recKinds.clear();
			recSubKinds.clear();
			recMemos.clear();
			recAccountIds.clear();
			recIcons.clear();
			recGps.clear();
			recTransFlags.clear();
			recPhotos.clear();
			recRemarks.clear();
			notifyDataSetChanged();
		}

		private class RowHolder {
			TextView nameText;
			TextView moneyText;
			TextView dateText;
			TextView kindText;
			ImageView iconImage;
			ImageView infoButton;
			RelativeLayout infoLayout;
		}
	}

	/**
	 * Remembers the position it was created for and, on click, makes that row the selected one
	 * before opening the action menu.
	 */
	class ItemMenuClickListener implements View.OnClickListener {
		private int position;

		ItemMenuClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			main.vibrate2(RecView.this);

			selectedIndex = position;
			showActionMenu();
		}
	}

	/***
	 * 動作選單（編輯、地圖、刪除）
	 */
	private void showActionMenu() {
		// Entry order sets the index passed to onActionSelected, so reordering these three strings
		// changes what each choice does.
		List<String> listItem = new ArrayList<>();

		listItem.add(getResources().getString(R.string.rec_menu1));
		listItem.add(getResources().getString(R.string.rec_menu2));
		listItem.add(getResources().getString(R.string.rec_menu3));

		CharSequence[] cs = listItem.toArray(new String[listItem.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(RecView.this);
		// The dialog is cancelled first, then the tapped index goes to onActionSelected; entry 0
		// starts checked.
		builder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				onActionSelected(item);
			}
		});
		builder.setTitle(getResources().getString(R.string.main_menu3_title));
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog dlg = builder.create();
		dlg.show();
	}

	/***
	 * 動作選單選中
	 * @param which 第幾個
	 */
	private void onActionSelected(int which) {
		// Editing a transfer row is refused with the same hint dialog as a tap; any other row
		// opens the editor exactly as itemClickListener does.
		if (which == 0) { // 編輯
			if ((recTransFlags.get(selectedIndex) != null)
					&& (recTransFlags.get(selectedIndex).toString().equalsIgnoreCase("1"))) {
				String msgTemplate = getString(R.string.dlg_trans_hint);
				String message = String.format(msgTemplate, recRemarks.get(selectedIndex));
				DialogUtilis.showMessageDialog(RecView.this, getString(R.string.alert_title), message);
				return;
			}
			if (recTypes.get(selectedIndex).equalsIgnoreCase("1")) {
				Intent intent = new Intent();
				intent.setClass(RecView.this, ExpenseManagerController.class);
				Bundle b = new Bundle();
				b.putString("mode", "1");
				b.putString("modeid", Integer.toString(recIds.get(selectedIndex)));
				b.putInt("modeType", 1);
				intent.putExtras(b);
				startActivityForResult(intent, 1001);
				RecView.this.overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
			} else {
				Intent intent = new Intent();
				intent.setClass(RecView.this, ExpenseManagerController.class);
				Bundle b = new Bundle();
				b.putString("mode", "1");
				b.putString("modeid", Integer.toString(recIds.get(selectedIndex)));
				b.putInt("modeType", 2);
				intent.putExtras(b);
				startActivityForResult(intent, 1002);
				RecView.this.overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
			}
		}
		// GPS text such as "1.5, 2.5" has its spaces removed and is split on the comma into
		// latitude 1.5 and longitude 2.5. An empty value shows the map hint toast instead.
		if (which == 1) { // 地圖
			if (!AppUtils.isEmpty(recGps.get(selectedIndex))) {
				Intent intent = new Intent();
				intent.setClass(RecView.this, CashMap.class);
				Bundle b = new Bundle();
				String[] geo = recGps.get(selectedIndex).replaceAll(" ", "").split(",");
				b.putDouble("Bundle_GPS_Lat", Double.valueOf(geo[0]));
				b.putDouble("Bundle_GPS_Lon", Double.valueOf(geo[1]));
				intent.putExtras(b);
				startActivityForResult(intent, 1001);
			} else {
				main.showToast(this, getString(R.string.map_hint));
			}
		}
		// Deletion runs only after the user confirms in DialogUtilis.showConfirmDialog.
		if (which == 2) { // 刪除
			DialogUtilis.showConfirmDialog(RecView.this, getString(R.string.alert_title), getString(R.string.title_delete_sure), new DialogUtilis.ConfirmCallback() {
				public void onConfirm(boolean confirm) {
					if (confirm) {
						deleteRecord();
					}
				}
			});
		}
	}

	/**
	 * 移除明細
	 */
	private void deleteRecord() {
		// Undoes the record's effect on its account balance, removes the record from the list and
		// the database, reloads the account lookups and recomputes the count and net total. The id
		// and amount are read before removeItem because removal shifts every later index.
		int selectedId = recIds.get(selectedIndex);
		String amount = recMoneys.get(selectedIndex);
		// Deleting an expense adds its amount back to accMoney and deleting an income subtracts
		// it, using the raw amount without the rate. A balance of "500" and a deleted expense of
		// "100" store "600.0" through Float.toString.
		if (recTypes.get(selectedIndex).equalsIgnoreCase("1")) {
			Float money = main.parseFloatSafe(main.findStringByValue(accountIds, accountBalances,
					Integer.parseInt(recAccountIds.get(selectedIndex))));
			money = money + main.parseFloatSafe(amount);
			dbHelper.updateColumn("acc_table", Integer.parseInt(recAccountIds
					.get(selectedIndex)), "accMoney", Float.toString(money));
		}
		if (recTypes.get(selectedIndex).equalsIgnoreCase("2")) {
			Float money = main.parseFloatSafe(main.findStringByValue(accountIds, accountBalances,
					Integer.parseInt(recAccountIds.get(selectedIndex))));
			money = money - main.parseFloatSafe(amount);
			dbHelper.updateColumn("acc_table", Integer.parseInt(recAccountIds
					.get(selectedIndex)), "accMoney", Float.toString(money));
		}

		// The row is removed from the lists first and then from rec_table by the id saved above.
		recAdapter.removeItem(selectedIndex);
		dbHelper.deleteRow("rec_table", selectedId);
		Toast.makeText(this, getResources().getString(R.string.rec_delete1), Toast.LENGTH_SHORT).show();
		// The balances have just changed, so the account lookups are read again and a later delete
		// computes from the new values.
		accountNames.clear();
		accountIds.clear();
		accountBalances.clear();
		accountExtras.clear();
		accountCursor = dbHelper.getTableCursor("acc_table");
		if (accountCursor.moveToFirst()) {
			do {
				accountNames.add(accountCursor.getString(1));
				accountIds.add(accountCursor.getInt(0));
				accountBalances.add(accountCursor.getString(4));
				accountExtras.add(accountCursor.getString(2));
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		dbHelper.close();
		// The total is summed again the same way as after an edit: type "1" subtracts amount times
		// rate and every other type adds it.
		float totalDollars = 0;
		for (int i = 0; i < recIds.size(); i++) {
			if (recTypes.get(i).equalsIgnoreCase("1")) {
				float d = main.parseFloatSafe(recMoneys.get(i));
				float r = recRates.get(i);
				totalDollars = totalDollars - d * r;
			} else {
				float d = main.parseFloatSafe(recMoneys.get(i));
				float r = recRates.get(i);
				totalDollars = totalDollars + d * r;
			}
		}
		totalCountView.setText(getResources().getString(R.string.rec_rec) + main.formatNumber("", recAdapter.getCount()));
		totalAmountView.setText(getResources().getString(R.string.rec_total) + main.signName + " "
				+ main.formatNumber("", totalDollars));
		recAdapter.notifyDataSetChanged();
	}

	/**
	 * 重新對接下拉選單的資料內容
	 */
	private void reloadLookups() {

		// Each lookup group is cleared and refilled from its table, so calling this again replaces
		// the lookups instead of adding to them. Kinds and accounts are ordered by their sort
		// column descending, which sets the spinner order. The id is column 0 and the name column
		// 1, or column 2 in the sub-kind tables.
		SQLiteDatabase db = dbHelper.openDatabase();
		kindCursor = db.rawQuery("select * from kind_table order by sort desc", null);
		kindNames.clear();
		kindIds.clear();
		kindIcons.clear();
		if (kindCursor.moveToFirst()) {
			do {
				kindNames.add(kindCursor.getString(1));
				kindIds.add(kindCursor.getInt(0));
				kindIcons.add(kindCursor.getString(4));
			} while (kindCursor.moveToNext());
		}
		kindCursor.close();

		kindsNames.clear();
		kindsIds.clear();
		kindsCursor = dbHelper.getTableCursor("kinds_table");
		if (kindsCursor.moveToFirst()) {
			do {
				kindsNames.add(kindsCursor.getString(2));
				kindsIds.add(kindsCursor.getInt(0));
			} while (kindsCursor.moveToNext());
		}
		kindsCursor.close();

		// The database is opened again for each raw query that follows a getTableCursor call on
		// the helper.
		db = dbHelper.openDatabase();
		kindInCursor = db.rawQuery("select * from in_kind_table order by sort desc", null);
		inKindNames.clear();
		inKindIds.clear();
		inKindIcons.clear();
		if (kindInCursor.moveToFirst()) {
			do {
				inKindNames.add(kindInCursor.getString(1));
				inKindIds.add(kindInCursor.getInt(0));
				inKindIcons.add(kindInCursor.getString(4));
			} while (kindInCursor.moveToNext());
		}
		kindInCursor.close();

		inKindsNames.clear();
		inKindsIds.clear();
		kindsInCursor = dbHelper.getTableCursor("in_kinds_table");
		if (kindsInCursor.moveToFirst()) {
			do {
				inKindsNames.add(kindsInCursor.getString(2));
				inKindsIds.add(kindsInCursor.getInt(0));
			} while (kindsInCursor.moveToNext());
		}
		kindsInCursor.close();

		db = dbHelper.openDatabase();
		accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
		accountNames.clear();
		accountIds.clear();
		accountBalances.clear();
		accountExtras.clear();
		if (accountCursor.moveToFirst()) {
			do {
				accountNames.add(accountCursor.getString(1));
				accountIds.add(accountCursor.getInt(0));
				accountBalances.add(accountCursor.getString(4));
				accountExtras.add(accountCursor.getString(2));
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();

		// Items have no sort clause, so they keep the order returned by getTableCursor.
		itemCursor = dbHelper.getTableCursor("item_table");
		itemNames.clear();
		itemIds.clear();
		if (itemCursor.moveToFirst()) {
			do {
				itemNames.add(itemCursor.getString(1));
				itemIds.add(itemCursor.getInt(0));
			} while (itemCursor.moveToNext());
		}
		itemCursor.close();
	}

	/**
	 * Colours the header, background, footer, buttons and summary texts from ThemeLib. The views
	 * are looked up by id, so this has to run after setContentView.
	 */
	private void applyTheme() {
		ThemeLib tl = new ThemeLib(this);

		// Header
		RelativeLayout layoutHead = (RelativeLayout) findViewById(R.id.listHeader);
		layoutHead.setBackgroundResource(tl.getBgResource(ThemeLib.EBgMode.HeaderBG));

		// MainBackground
		LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.bg_recview);
		layoutRoot.setBackgroundResource(tl.getBgResource(ThemeLib.EBgMode.BG));

		// Footer
		RelativeLayout layoutFooter = (RelativeLayout) findViewById(R.id.listFooter_end);
		layoutFooter.setBackgroundResource(tl.getBgResource(ThemeLib.EBgMode.BottomBtnBG));

		// Back Button
		TextView mBtnBack = (TextView) findViewById(R.id.mBtnBack_rec);
		mBtnBack.setTextColor(ContextCompat.getColorStateList(RecView.this, tl.getBgResource(ThemeLib.EBgMode.BtnBackColor)));

		// Search Button
		Button mBtnSearch = (Button) findViewById(R.id.mBtnSearch_rec);
		mBtnSearch.setTextColor(ContextCompat.getColor(this, tl.getBgResource(ThemeLib.EBgMode.BtnTextColor)));

		// Query Button
		Button mBtnQuery = (Button) findViewById(R.id.mBtnQuery_rec);
		mBtnQuery.setTextColor(ContextCompat.getColor(RecView.this, tl.getBgResource(ThemeLib.EBgMode.BtnTextColor)));

		// Sort Button
		Button mBtnSort = (Button) findViewById(R.id.mBtnSort);
		mBtnSort.setTextColor(ContextCompat.getColor(this, tl.getBgResource(ThemeLib.EBgMode.BtnTextColor)));

		// Edit Button
		Button mBtnEdit = (Button) findViewById(R.id.mBtnEdit);
		mBtnEdit.setTextColor(ContextCompat.getColorStateList(RecView.this, tl.getBgResource(ThemeLib.EBgMode.BtnBackColor)));

		// Info Text
		TextView range = (TextView) findViewById(R.id.queryRange);
		range.setTextColor(ContextCompat.getColor(this, tl.getBgResource(ThemeLib.EBgMode.TextColor)));

		TextView fCount = (TextView) findViewById(R.id.totalCount);
		fCount.setTextColor(ContextCompat.getColor(RecView.this, tl.getBgResource(ThemeLib.EBgMode.TextColor)));

		TextView fRec = (TextView) findViewById(R.id.totalRec);
		fRec.setTextColor(ContextCompat.getColor(RecView.this, tl.getBgResource(ThemeLib.EBgMode.TextColor)));

		AutoTextView queryStr = (AutoTextView) findViewById(R.id.queryStr);
		queryStr.setTextColor(ContextCompat.getColor(RecView.this, tl.getBgResource(ThemeLib.EBgMode.TextColor)));
	}

	/**
	 * Turns a horizontal fling over the list into a jump to the neighbouring period; other
	 * gestures return false so the ListView keeps its normal scrolling and taps.
	 */
	public class RecGestureListener implements GestureDetector.OnGestureListener {
		/**
		 * A fling needs more than 150 px of horizontal travel and more than 200 px/s of horizontal
		 * speed, with no more than 250 px of vertical drift. A move from x 400 to x 200 at 300
		 * px/s is a left fling.
		 */
		private final static float FLING_DISTANCE = 150;
		private final static float FLING_VELOCITY = 200;
		private final static float FLING_BOUND = 250;

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Either event can be null, in which case the gesture is ignored.
			if ((null != e1) && (null != e2)) {
				// check Y distance first.
				if (Math.abs(e1.getY() - e2.getY()) > FLING_BOUND) {
					return false;
				}
				// A leftward fling moves one period ahead (offset + 1). Mode 1001 moves by a day,
				// 1002 by a week starting on main.startMonday, 1003 by a month and 1004 by a
				// year. Arguments 2 and 3 to DateUtils select the range start and end.
				if (e1.getX() - e2.getX() > FLING_DISTANCE && Math.abs(velocityX) > FLING_VELOCITY) {
					if (main.vibrateEnabled) {
						Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						myVibrator.vibrate(main.vibrateDuration);
					}

					// The new range is written into intentExtras, the launch bundle, and a new
					// RecView starts with it while this one finishes. The new instance's onCreate
					// sees a start date and loads the shifted range directly.
					Intent intent = new Intent();
					intent.setClass(RecView.this, RecView.class);
					if ((mode >= 1001) && (mode <= 1004)) {
						intentExtras.putInt("mode", mode);
						intentExtras.putInt("dateAdd", ++dateOffset);
					}
					switch (mode) {
					case 1001:
						intentExtras.putString("startDate", DateUtils.formatDayShifted(0, dateOffset));
						intentExtras.putString("endDate", DateUtils.formatDayShifted(0, dateOffset));
						break;
					case 1002:
						intentExtras.putString("startDate", DateUtils.formatWeekRangeOffset(2, dateOffset, main.startMonday));
						intentExtras.putString("endDate", DateUtils.formatWeekRangeOffset(3, dateOffset, main.startMonday));
						break;
					case 1003:
						intentExtras.putString("startDate", DateUtils.formatMonthRangeOffset(RecView.this, 2, dateOffset));
						intentExtras.putString("endDate", DateUtils.formatMonthRangeOffset(RecView.this, 3, dateOffset));
						break;
					case 1004:
						intentExtras.putString("startDate", DateUtils.formatYearRangeOffset(2, dateOffset));
						intentExtras.putString("endDate", DateUtils.formatYearRangeOffset(3, dateOffset));
						break;
					default:
						break;
					}
					intent.putExtras(intentExtras);
					startActivityForResult(intent, 2001);
					RecView.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					RecView.this.finish();
					return true;
				} else if (e2.getX() - e1.getX() > FLING_DISTANCE && Math.abs(velocityX) > FLING_VELOCITY) {
					if (main.vibrateEnabled) {
						Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						myVibrator.vibrate(main.vibrateDuration);
					}

					Intent intent = new Intent();
					intent.setClass(RecView.this, RecView.class);
					if ((mode >= 1001) && (mode <= 1004)) {
						intentExtras.putInt("mode", mode);
						intentExtras.putInt("dateAdd", --dateOffset);
					}
					switch (mode) {
					case 1001:
						intentExtras.putString("startDate", DateUtils.formatDayShifted(0, dateOffset));
						intentExtras.putString("endDate", DateUtils.formatDayShifted(0, dateOffset));
						break;
					case 1002:
						intentExtras.putString("startDate", DateUtils.formatWeekRangeOffset(2, dateOffset, main.startMonday));
						intentExtras.putString("endDate", DateUtils.formatWeekRangeOffset(3, dateOffset, main.startMonday));
						break;
					case 1003:
						intentExtras.putString("startDate", DateUtils.formatMonthRangeOffset(RecView.this, 2, dateOffset));
						intentExtras.putString("endDate", DateUtils.formatMonthRangeOffset(RecView.this, 3, dateOffset));
						break;
					case 1004:
						intentExtras.putString("startDate", DateUtils.formatYearRangeOffset(2, dateOffset));
						intentExtras.putString("endDate", DateUtils.formatYearRangeOffset(3, dateOffset));
						break;
					default:
						break;
					}
					intent.putExtras(intentExtras);
					startActivityForResult(intent, 2001);
					RecView.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					RecView.this.finish();
					return true;
				} else {
					return false;
				}
			}
			// Reached only when an event is missing; the gesture is not consumed.
			return false;
		}
	}
}
