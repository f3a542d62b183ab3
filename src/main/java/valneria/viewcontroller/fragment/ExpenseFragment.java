/*
 * Lets the user enter or edit one income or expense entry as a normal record, a recurring (cycle)
 * item, or a saved template, choosing kind, sub-kind, account and item from spinners backed by
 * lists loaded through DBMethod. newInstance packs the kind, an optional id, date and record mode
 * into arguments; onCreateView reads them, builds the adapters and, when an id was given, fills
 * the form from the stored record, cycle item or template. Saving runs onViewClicked →
 * onSaveClicked → validateInputs → saveRecord or saveTemplate, and saveRecord adjusts account
 * balances in acc_table before writing the entry. Spinner positions index straight into the list
 * fields, so every reload replaces a list and its adapter together. Invoice QR scans arrive
 * through onInvoiceScanned and prefill money, date and remark, which network lookups may later
 * refine.
 */
package valneria.viewcontroller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.google.android.gms.maps.model.LatLng;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.config.Config.ERecordMode;
import valneria.helper.AchievementHelper;
import valneria.helper.CycleHelper;
import valneria.helper.FeatureFlags;
import valneria.helper.KindDialog;
import valneria.helper.MemberHelper;
import valneria.helper.MoneyApi;
import valneria.helper.TempletStore;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DBMethod.EKindMode;
import valneria.helper.einvoice.InvoiceChecker;
import valneria.helper.einvoice.InvoiceQrCode;
import valneria.helper.payment.PaymentStore;
import valneria.model.BaseItem;
import valneria.model.ExtendedItem;
import valneria.model.MoneyItem;
import valneria.model.RateItem;
import valneria.model.SimpleItem;
import valneria.model.TransactionRecord;
import valneria.model.paging.PagedList;
import valneria.utils.AppUtils;
import valneria.utils.BarcodeUtils;
import valneria.utils.DateUtils;
import valneria.utils.DecimalUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.GeocodeHelper;
import valneria.utils.Logger;
import valneria.utils.ThemeLib;
import valneria.view.CWSpinner;
import valneria.viewcontroller.CashMap;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.adapter.ChoiceAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import android.support.v4.content.ContextCompat;

/**
 * Form fragment whose state lives in fields: the selection lists, the open-mode flags read from
 * arguments, the pre-edit amount and account used to reverse balances, invoice and location data,
 * and the host activity's intent, which collects saved values and is handed back as the activity
 * result.
 */
public class ExpenseFragment extends EntryInputFragment {

	/**
	 * Returned by ButterKnife.bind in onCreateView and released in onDestroyView; the bound view
	 * fields are not usable outside that span.
	 */
	Unbinder unbinder;

	@BindView(R.id.iMoney)
	EditText mEdMoney;
	@BindView(R.id.iDate)
	EditText mEdDate;
	@BindView(R.id.iRemark)
	EditText mEdRemark;
	@BindView(R.id.iPhoto)
	ImageView mImgPhoto;

	@BindView(R.id.photo_group)
	RelativeLayout mPhotoGroup;
	@BindView(R.id.btnSaveNew_in)
	Button mBtnSaveNew;
	@BindView(R.id.btnSave_in)
	Button mBtnSave;
	@BindView(R.id.btnInvoice)
	Button mBtnInvoice;
	@BindView(R.id.btnQRCodeScan)
	ImageView mBtnQRCodeScan;
	@BindView(R.id.bottomline)
	LinearLayout mBottomLine;
	@BindView(R.id.textPhoto)
	TextView mTextPhoto;
	/**
	 * Number of the most recently scanned invoice; the async detail callback applies its data only
	 * while this still equals the scanned number, and saveRecord reads it for the invoice bonus
	 * and then clears it.
	 */
	private String lastInvoice;
	/**
	 * Filled from the stored template when one is being edited; saveTemplate offers it as the
	 * default name in the naming dialog.
	 */
	private String templateName;
	/**
	 * Holds the cycle item's lastUpdateDate from fillFromCycleRecord so saveRecord can write it
	 * back unchanged into the rebuilt cycle record.
	 */
	private String cycleRemark;
	/**
	 * String id of the record being edited, set only by fillFromRecord when a record is found; for
	 * new entries it stays null and is still put into the intent as "_ID".
	 */
	private String recordId;
	/**
	 * Opened in onCreateView and used by saveRecord for balance updates and record writes;
	 * finalize is the only place it is closed.
	 */
	private ValneRiaDatabaseHelper recordDb;

	@BindView(R.id.bottom)
	RelativeLayout mBottom;

	@BindView(R.id.out_header)
	LinearLayout mOutHeader;
	@BindView(R.id.ti_money)
	TextView mTitleMoney;
	@BindView(R.id.ti_sdate)
	TextView mTitleStartDate;
	@BindView(R.id.ti_edate)
	TextView mTitleEdate;
	@BindView(R.id.ti_freq)
	TextView mTitleFreq;
	@BindView(R.id.ti_kind)
	TextView mTitleKind;
	@BindView(R.id.ti_kinds)
	TextView mTitleKinds;
	@BindView(R.id.ti_account)
	TextView mTitleAccount;
	@BindView(R.id.ti_invoice)
	TextView mTitleInvoice;
	@BindView(R.id.ti_item)
	TextView mTitleItem;
	@BindView(R.id.ti_remark)
	TextView mTitleRemark;
	@BindView(R.id.ti_location)
	TextView mTitleLocation;
	@BindView(R.id.btnVoice)
	ImageView mBtnVoice;

	@BindView(R.id.btnLocation)
	ImageView mBtnLocation;
	@BindView(R.id.phonetip)
	TextView mTitleVoice;
	@BindView(R.id.sKinds)
	CWSpinner mSpKinds;
	@BindView(R.id.sAcc)
	CWSpinner mSpAcc;
	@BindView(R.id.sItem)
	CWSpinner mSpItem;
	@BindView(R.id.sKind)
	CWSpinner mSpKind;
	@BindView(R.id.sFrequency)
	CWSpinner mSpFrequency;
	/**
	 * One adapter per spinner; each is replaced whenever its list is reloaded so positions keep
	 * matching the list contents.
	 */
	private ChoiceAdapter subKindAdapter;
	private ChoiceAdapter accountAdapter;
	private ChoiceAdapter itemAdapter;
	private ChoiceAdapter kindAdapter;
	private ChoiceAdapter cycleAdapter;
	private ChoiceAdapter storeAdapter;
	private ChoiceAdapter payAdapter;
	/**
	 * Spinner positions are used directly as indexes into these lists in validateInputs,
	 * saveTemplate and saveRecord, so a list must never be swapped without also swapping the
	 * spinner's adapter.
	 */
	private List<ExtendedItem> accounts = new java.util.ArrayList<ExtendedItem>();
	private List<SimpleItem> items = new java.util.ArrayList<SimpleItem>();
	private List<RateItem> subKinds = new java.util.ArrayList<RateItem>();
	private List<MoneyItem> kinds = new java.util.ArrayList<MoneyItem>();
	private List<BaseItem> cycleOptions = new java.util.ArrayList<BaseItem>();
	/**
	 * Default only; onCreateView overwrites it from "OpenMode", where 1 gives expense and any
	 * other value, including a missing key read as 0, gives income.
	 */
	private EKindMode kindMode = EKindMode.income;
	private ERecordMode recordMode = ERecordMode.Normal;
	/**
	 * Set to "1" only when newInstance received an id above zero, otherwise null; non-null means
	 * an existing entry is being edited, which switches fill and save code from insert to update.
	 */
	private String openModeKey;
	/**
	 * Built with String.valueOf of an int read from arguments, so it is "0" rather than null when
	 * no id was passed, and Integer.valueOf on it does not fail.
	 */
	private String modeId;
	private LatLng latLng;
	/**
	 * Stored "lat,lng" text of the edited record or cycle item; onLocationResult applies a new map
	 * location only while this is empty.
	 */
	private String locationCoords = "";
	private String locationName = "";
	/**
	 * True while the first kind selection after a list load is being delivered, so the automatic
	 * sub-kind popup in kindSelectListener is skipped for that selection.
	 */
	private boolean firstSelection = true;
	/**
	 * Amount and account of the record before editing; saveRecord undoes their effect on the
	 * original account's balance before applying the new amount.
	 */
	private String originalMoney = "";
	private int originalAccountId = 0;
	/**
	 * Invoice number and random code, written to the invoice column as "number,random" and split
	 * back apart by fillFromRecord.
	 */
	private String invoiceNo = "";
	private String invoiceRandom = "";
	/**
	 * JSON text of the invoice detail lookup, saved only with expense records; cleared after
	 * save-and-new.
	 */
	private String invoiceDetail = "";
	/**
	 * Static, so it is shared by every instance of this fragment; when it is true at
	 * onActivityCreated the barcode scanner is restarted, and the flag is then reset.
	 */
	private static boolean skipReset = false;
	/**
	 * Spinner positions captured after setup and after each save-and-new, which onPrepareSave
	 * restores after reloading the lists.
	 */
	private int savedAccountPos = 0;
	private int savedKindPos = 0;
	private int savedSubKindPos = 0;
	private int savedItemPos = 0;
	/**
	 * True when opened with mode "1" and an id; decides the bottom bar styling in
	 * updateButtonsByMode and whether saveTemplate updates an existing template or creates one.
	 */
	private boolean isFromTemplate = false;
	/**
	 * The host activity's intent; onCreateView merges the arguments into it, saveRecord adds the
	 * saved values, and it is returned through setResult.
	 */
	Intent intent;

	@BindView(R.id.sStore)
	CWSpinner mSpStore;
	@BindView(R.id.sPay)
	CWSpinner mSpPay;
	@BindView(R.id.storeGroup)
	LinearLayout mStoreGroup;
	@BindView(R.id.payGroup)
	LinearLayout mPayGroup;

	@BindView(R.id.outHeader)
	LinearLayout mTopTitleGroup;
	@BindView(R.id.invoiceGroup)
	LinearLayout mInvoiceGroup;
	@BindView(R.id.iEndDate)
	EditText mEdEndDate;
	@BindView(R.id.endDateGroup)
	LinearLayout mEndDateGroup;
	@BindView(R.id.freqGroup)
	LinearLayout mFreqGroup;
	@BindView(R.id.locationGroup)
	LinearLayout mLocationGroup;
	@BindView(R.id.editLocation)
	EditText mEditLocation;
	@BindView(R.id.rootbg)
	RelativeLayout mBg;
	@BindView(R.id.scrollview)
	ScrollView mScrollview;
	@BindView(R.id.iInvoice)
	EditText mEdInvoice;

	/**
	 * New entry for a given date; passing id 0 means no "mode" key is set, so the fragment opens
	 * in create mode.
	 */
	public static EntryInputFragment newInstance(EKindMode kindMode, String date, ERecordMode mode) {
		return newInstance(kindMode, 0, date, mode);
	}

	/**
	 * Opens the entry with this id for editing, with no preset date.
	 */
	public static EntryInputFragment newInstance(EKindMode kindMode, int id, ERecordMode mode) {
		return newInstance(kindMode, id, null, mode);
	}

	/**
	 * kindMode: 支出或收入 mode id: 大於0則使用模板或固定收支的id
	 */
	public static EntryInputFragment newInstance(EKindMode kindMode, int id, String date, ERecordMode mode) {
		// For example, newInstance(expense, 5, null, Cycle) stores OpenMode 1, mode "1", modeid 5
		// and the Cycle value under Mode_Recording, and no exdate.
		EntryInputFragment fragment = new ExpenseFragment();
		Bundle args = new Bundle();
		switch (kindMode) {
		case income:
			args.putInt("OpenMode", 2);
			break;
		case expense:
			args.putInt("OpenMode", 1);
			break;
		default:
			break;
		}

		// With an id of zero or less the "mode" key is left out, so openModeKey is null and saving
		// inserts rather than updates.
		if (id > 0) {
			args.putString("mode", "1");
			args.putInt("modeid", id);
		}
		if (!AppUtils.isEmpty(date)) {
			args.putString("exdate", date);
		}
		args.putInt("Mode_Recording", mode.getValue());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(com.lib.valneria.R.layout.data_fragment, null);
		// Binding must happen before any view field is touched; everything below reads or
		// configures bound views.
		unbinder = ButterKnife.bind(this, view);
		main.setLocale(getActivity(), main.languageCode);
		Bundle bundle = getArguments();
		{
			int kindMode = bundle.getInt("OpenMode");
			// fromInt may return null for a value it does not know, so Normal is used as the
			// fallback.
			Config.ERecordMode mode = Config.ERecordMode.fromInt(bundle.getInt("Mode_Recording", 0));
			if (mode == null) {
				mode = Config.ERecordMode.Normal;
			}
			this.recordMode = mode;
			this.kindMode = kindMode == 1 ? EKindMode.expense : EKindMode.income;

			recordDb = new ValneRiaDatabaseHelper(getActivity());
			// Arguments are merged into the activity's intent below so the extras read back in
			// saveRecord and deleteRecord already contain them.
			intent = getActivity().getIntent();
			if (bundle != null) {
				openModeKey = bundle.getString("mode");
				modeId = String.valueOf(bundle.getInt("modeid"));
				mEdDate.setText(bundle.getString("exdate") == null ? "" : bundle.getString("exdate"));
				String edate = bundle.getString("exdate");
				// With no preset date the field shows today as year/month/day with two-digit month
				// and day; Calendar months start at 0, so month index 2 is shown as 03.
				if (AppUtils.isEmpty(edate)) {
					Calendar calendar = Calendar.getInstance();
					mEdDate.setText(
							new StringBuilder().append(calendar.get(Calendar.YEAR)).append("/").append(main.padTwoDigits(calendar.get(Calendar.MONTH) + 1)).append("/").append(main.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH))));
				} else {
					mEdDate.setText(edate);
				}
				// Money comes from an "exmoney" argument when present and otherwise starts as "0".
				mEdMoney.setText(bundle.getString("exmoney") == null ? "0" : bundle.getString("exmoney"));
				intent.putExtras(bundle);

				// Frequency options and the default end date must exist before fillFromCycleRecord
				// selects a frequency position further down.
				if (this.recordMode == Config.ERecordMode.Cycle) {
					setupCycleOptions(bundle);
				}
				// modeId cannot be null here because it comes from String.valueOf of an int, so
				// only openModeKey decides whether the entry counts as coming from a template.
				if (openModeKey != null) {
					if (openModeKey.equalsIgnoreCase("1") && modeId != null) {
						isFromTemplate = true;
					}
				}
			}

			mSpKind.setTitles(getString(com.lib.valneria.R.string.out_in_dlg_title1), getString(com.lib.valneria.R.string.out_in_dlg_add1));
			mSpKinds.setTitles(getString(com.lib.valneria.R.string.out_in_dlg_title2), getString(com.lib.valneria.R.string.out_in_dlg_add2));
			mSpAcc.setTitles(getString(com.lib.valneria.R.string.out_in_dlg_title3), getString(com.lib.valneria.R.string.out_in_dlg_add3));
			mSpItem.setTitles(getString(com.lib.valneria.R.string.out_in_dlg_title4), getString(com.lib.valneria.R.string.out_in_dlg_add4));

			// 設定帳戶
			DBMethod dbMethod = new DBMethod();
			accounts.clear();

			accounts = dbMethod.loadAccounts(getActivity());
			accountAdapter = new ChoiceAdapter(getActivity(), accounts);

			mSpAcc.setAdapter(accountAdapter);
			mSpAcc.setOnItemSelectedListener(accountSelectListener);
			mSpAcc.setOnIClickListener(this);

			// Set before the kind adapter is installed so the selection fired at setSelection(0)
			// does not open the sub-kind picker.
			firstSelection = true;
			kinds.clear();

			kinds = dbMethod.loadKinds(getActivity(), this.kindMode);
			kindAdapter = new ChoiceAdapter(getActivity(), kinds);

			mSpKind.setAdapter(kindAdapter);
			mSpKind.setOnItemSelectedListener(kindSelectListener);
			// Selecting position 0 drives kindSelectListener, which loads the sub-kinds of the
			// first kind.
			mSpKind.setSelection(0);
			mSpKind.setOnIClickListener(this);
			items.clear();
			// 設定項目
			items = dbMethod.loadItems(getActivity());
			itemAdapter = new ChoiceAdapter(getActivity(), items);
			mSpItem.setAdapter(itemAdapter);
			mSpItem.setOnItemSelectedListener(itemSelectListener);
			mSpItem.setOnIClickListener(this);

			// 電子發票不開
			if (!FeatureFlags.isSupported()) {
				mInvoiceGroup.setVisibility(View.GONE);
				mLocationGroup.setVisibility(View.GONE);
			}

			// In partner mode an expense shows a store picker filled with the first page of stores
			// for kind id 1 and sub-kind 1; its add button is hidden.
			if (MemberHelper.isPartnerMode(getActivity())) {
				if (kindMode == 1) {
					mStoreGroup.setVisibility(View.VISIBLE);
					mSpStore.setTitles(getString(com.lib.valneria.R.string.dlg_title_store), "");
					mSpStore.setShowAdd(false);
					PagedList result = PaymentStore.findStore(getActivity(), 1, 1);
					storeAdapter = new ChoiceAdapter(getActivity(), result.items, R.drawable.k2);
					mSpStore.setAdapter(storeAdapter);
					mSpStore.setOnIClickListener(this);
					mSpStore.setOnItemSelectedListener(storeSelectListener);

					// When the first kind has recordId 1, the last store is preselected without
					// firing the store listener.
					if (kinds.get(0).recordId == 1) {
						mSpStore.setSelectionWithNoCallback(result.items.size() - 1);
					}

					// Payment
					ArrayList<String> names = PaymentStore.getNames();
					payAdapter = new ChoiceAdapter(getActivity(), names, R.drawable.k113);
					mSpPay.setTitles(getString(com.lib.valneria.R.string.dlg_title_pay), "");
					mSpPay.setShowAdd(false);
					mSpPay.setAdapter(payAdapter);
					mSpPay.setOnIClickListener(this);
					mSpPay.setOnItemSelectedListener(storeSelectListener);

					// 第一項帳戶沒有預設付款方式時顯示付款方式
					if ("".equals(accounts.get(0).icon)) {
						mPayGroup.setVisibility(View.VISIBLE);
					}
				}
			}

			// Focus on the remark or invoice field scrolls the form to its bottom so the field
			// stays visible above the input.
			mEdRemark.setOnFocusChangeListener(focusListener);
			mEdInvoice.setOnFocusChangeListener(focusListener);

			// The touch listener lets a long or focused remark scroll its own text instead of the
			// outer ScrollView.
			mEdRemark.setOnTouchListener(touchListener);
			mEdRemark.setVerticalScrollBarEnabled(true);

			// Only an existing entry is filled, and the record mode decides the source: record
			// table, cycle items or templates.
			if (openModeKey != null) {
				switch (recordMode) {
				case Normal:
					fillFromRecord();
					break;
				case Cycle:
					fillFromCycleRecord();
					break;
				case Templet:
					fillFromTemplate();
					break;
				}
			}

			// Snapshot after filling so onPrepareSave can restore exactly what the filled form
			// shows.
			savedAccountPos = mSpAcc.getSelectedItemPosition();
			savedKindPos = mSpKind.getSelectedItemPosition();
			savedSubKindPos = mSpKinds.getSelectedItemPosition();
			savedItemPos = mSpItem.getSelectedItemPosition();

			// locationName is set by fillFromRecord or fillFromCycleRecord; the reverse-geocode
			// path writes the field itself when its result arrives.
			if (!AppUtils.isEmpty(locationName)) {
				mEditLocation.setText(locationName);
			}
			// Button layout runs after filling because it depends on isFromTemplate and the mode;
			// the theme is applied last and recolors the final views.
			updateButtonsByMode();
			applyTheme();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restarts the scanner when skipReset was set before this fragment was created, then
		// clears the shared flag so later creations open normally.
		if (skipReset) {
			startBarcodeScan();
			refreshController();
		}
		skipReset = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After unbind the bound fields are cleared, which is why async callbacks such as the
		// geocoder and onLocationResult check views for null.
		unbinder.unbind();
	}

	@OnClick({ R.id.iMoney, R.id.iDate, R.id.iEndDate, R.id.iRemark, R.id.iInvoice, R.id.btnVoice, R.id.btnLocation, R.id.btnInvoice,
			R.id.btnSaveNew_in, R.id.btnSave_in, R.id.btnQRCodeScan,R.id.iPhoto })
	public void onViewClicked(View view) {
		// Every handled click gives haptic feedback before its action.
		main.vibrate2(getActivity());

		switch (view.getId()) {
		case R.id.iMoney:
			hideKeyboard((EditText) view);
			break;
		case R.id.iDate:
		// Both date fields use the same picker, whose result is written back through setDateText
		// into the tapped field.
		case R.id.iEndDate:
			refreshController();
			showDatePicker((EditText) view);
			break;
		// The button bound as btnInvoice saves the current form as a template rather than touching
		// invoice data.
		case R.id.btnInvoice:
			AnalyticsTracker.trackNote(getActivity(), "記一筆-存為常用");
			saveTemplate(view);
			break;
		case R.id.btnQRCodeScan:
			AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票(small icon)");
			startBarcodeScan();
			break;
		case R.id.btnSave_in:
		case R.id.btnSaveNew_in:
			onSaveClicked(view);
			break;
		case R.id.btnVoice:
			AnalyticsTracker.trackNote(getActivity(), "");
			startVoiceInput();
			break;
		// Opens CashMap with request code 10005, passing the current coordinates when there are
		// any so the map can start there.
		case R.id.btnLocation:
			AnalyticsTracker.trackNote(getActivity(), "");
			Intent intent = new Intent();
			intent.setClass(getActivity(), CashMap.class);
			if (latLng != null) {
				intent.putExtra("Bundle_GPS_Lat", latLng.latitude);
				intent.putExtra("Bundle_GPS_Lon", latLng.longitude);
			}
			startActivityForResult(intent, 10005);
			break;
		// scrollBy with a large value moves the ScrollView to its end, since ScrollView clamps
		// scroll positions to its content.
		case R.id.iInvoice:
			refreshController();
			mScrollview.scrollBy(0, 10000);
			break;
		case R.id.iRemark:
			refreshController();
			mScrollview.scrollBy(0, 10000);
			break;
		case R.id.iPhoto:
			showPhotoSourceDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Long press opens the image menu; returning false reports the event as not consumed.
	 */
	@OnLongClick({ R.id.iPhoto })
	public boolean showPhotoDetailMenu(){
		main.vibrate2(getActivity());
		showImageMenu(mImgPhoto);
		return false;
	}
	/**
	 * Sets bottom-bar visibility and styling in two passes: first by income or expense for Normal
	 * mode, then by record mode. Because the second pass runs later its choices win; for example a
	 * Normal expense opened from a template ends with the scan icon visible and the bg2
	 * background, not bg3.
	 */
	public void updateButtonsByMode() {
		// Bottom button status by kind
		switch (kindMode) {
		case expense:
			// 支出
			switch (recordMode) {
			case Normal:
				mBtnInvoice.setVisibility(View.VISIBLE);
				mBtnQRCodeScan.setVisibility(View.VISIBLE);
				mBottomLine.setBackgroundResource(com.lib.valneria.R.drawable.img_btn_bg3);
				break;
			}
			break;
		case income:
			// 收入
			switch (recordMode) {
			case Normal:
				mBtnInvoice.setVisibility(View.VISIBLE);
				mBtnQRCodeScan.setVisibility(View.INVISIBLE);
				mBottomLine.setBackgroundResource(com.lib.valneria.R.drawable.img_btn_bg3);
				break;
			}
			break;
		}

		// by operation mode
		switch (recordMode) {
		case Normal:
			mBtnInvoice.setVisibility(View.VISIBLE);
			if (isFromTemplate) {
				mBottomLine.setBackgroundResource(com.lib.valneria.R.drawable.img_btn_bg2);
			} else {
				mBottomLine.setBackgroundResource(com.lib.valneria.R.drawable.img_btn_bg3);
			}
			break;
		// Recurring items have no photo, invoice, location or save-and-new, but show the end date
		// and frequency rows.
		case Cycle:
			mPhotoGroup.setVisibility(View.GONE);
			mInvoiceGroup.setVisibility(View.GONE);
			mLocationGroup.setVisibility(View.GONE);
			mBottomLine.setBackgroundColor(Color.TRANSPARENT);
			mBtnInvoice.setVisibility(View.GONE);
			mBtnSaveNew.setVisibility(View.GONE);
			mBtnQRCodeScan.setVisibility(View.GONE);
			mTopTitleGroup.setVisibility(View.VISIBLE);
			mEndDateGroup.setVisibility(View.VISIBLE);
			mFreqGroup.setVisibility(View.VISIBLE);
			break;
		// Templates have no date, so the date field and its title are hidden; editing an existing
		// template also removes save-and-new, since only a new template can be followed by
		// another.
		case Templet:
			mTitleMoney.setText(com.lib.valneria.R.string.title_money);
			mTitleStartDate.setVisibility(View.GONE);
			mEdDate.setVisibility(View.GONE);
			mPhotoGroup.setVisibility(View.GONE);
			mInvoiceGroup.setVisibility(View.GONE);
			mLocationGroup.setVisibility(View.GONE);
			mBtnInvoice.setVisibility(View.GONE);
			mTopTitleGroup.setVisibility(View.VISIBLE);
			mEndDateGroup.setVisibility(View.GONE);
			mFreqGroup.setVisibility(View.GONE);
			mBtnQRCodeScan.setVisibility(View.GONE);
			if (isFromTemplate) {
				// 編輯常用模板
				mBottomLine.setBackgroundColor(Color.TRANSPARENT);
				mBtnSaveNew.setVisibility(View.GONE);
			} else {
				mBottomLine.setBackgroundResource(com.lib.valneria.R.drawable.img_btn_bg2);
				mBtnSaveNew.setVisibility(View.VISIBLE);
			}
			break;

		}
	}

	/*
	 * 帶回常用收支資訊
	 */
	public void fillFromTemplateData(TransactionRecord tData) {
		if (tData != null) {
			if(tData.type==1){
				AnalyticsTracker.trackNote(getActivity(), "記一筆-帶回常用支出資訊");
			}else{
				AnalyticsTracker.trackNote(getActivity(), "記一筆-帶回常用收入資訊");
			}
			
			mEdMoney.setText(tData.money);
			mSpKind.selectPosition(KindDialog.findIndexByCode(kinds, tData.kindId), true);
			loadSubKinds(mSpKind.getSelectedItemPosition());
			mSpKinds.selectPosition(KindDialog.findIndexByCode(subKinds, tData.subKindId), true);
			mSpAcc.selectPosition(KindDialog.findIndexByCode(accounts, tData.accountId), true);

			mEdRemark.setText(tData.remark);
			mSpItem.selectPosition(KindDialog.findIndexByCode(items, tData.itemId), true);

			// imagePath is not declared in this class, so it is inherited from EntryInputFragment;
			// setting it here is what a later save writes as the photo path.
			imagePath = tData.photoPath;

			// Store and payment are restored only for partner-mode expenses; the store index is
			// looked up with the kind's recordId and the 1-based sub-kind position, matching
			// loadStores.
			if (MemberHelper.isPartnerMode(getActivity())) {
				if (kindMode == EKindMode.expense) {
					loadStores();
					if (!AppUtils.isEmpty(tData.reserved5)) {
						MoneyItem item = kinds.get(mSpKind.getSelectedItemPosition());
						if (item != null) {
							int index = PaymentStore.indexOfOption(getActivity(), item.recordId, mSpKinds.getSelectedItemPosition() + 1, tData.reserved5);
							mSpStore.selectPosition(index, true);
						}
					}
					if (!AppUtils.isEmpty(tData.reserved6)) {
						int index = PaymentStore.indexOfName(tData.reserved6);
						mSpPay.selectPosition(index, true);
						mPayGroup.setVisibility(View.VISIBLE);
					}
				}

			}
		} else {
			AnalyticsTracker.trackNote(getActivity(), "記一筆-帶回常用資訊失敗");
			main.showToast(getActivity(),"No Data Found");
		}
	}

	/**
	 * Loads the template named by modeId and fills the form in the same order as
	 * fillFromTemplateData, additionally keeping its name and showing it as the activity title.
	 */
	public void fillFromTemplate() {

		TransactionRecord tData = new TempletStore().findTemplet(getActivity(), Integer.valueOf(modeId));

		if (tData != null) {
			AnalyticsTracker.trackNote(getActivity(), "記一筆-常用收支取得編輯成功");
			templateName = tData.name;
			mEdMoney.setText(tData.money);
			mSpKind.selectPosition(KindDialog.findIndexByCode(kinds, tData.kindId), true);
			loadSubKinds(mSpKind.getSelectedItemPosition());
			mSpKinds.selectPosition(KindDialog.findIndexByCode(subKinds, tData.subKindId), true);

			mSpAcc.selectPosition(KindDialog.findIndexByCode(accounts, tData.accountId), true);

			mEdRemark.setText(tData.remark);
			mSpItem.selectPosition(KindDialog.findIndexByCode(items, tData.itemId), true);

			imagePath = tData.photoPath;

			if (getActivity() instanceof ExpenseManagerController) {
				((ExpenseManagerController) getActivity()).setTitle(templateName);
			}

			if (MemberHelper.isPartnerMode(getActivity())) {
				if (kindMode == EKindMode.expense) {
					loadStores();
					if (!AppUtils.isEmpty(tData.reserved5)) {
						MoneyItem item = kinds.get(mSpKind.getSelectedItemPosition());
						if (item != null) {
							int index = PaymentStore.indexOfOption(getActivity(), item.recordId, mSpKinds.getSelectedItemPosition() + 1, tData.reserved5);
							mSpStore.selectPosition(index, true);
						}
					}
					if (!AppUtils.isEmpty(tData.reserved6)) {
						int index = PaymentStore.indexOfName(tData.reserved6);
						mSpPay.selectPosition(index, true);
						mPayGroup.setVisibility(View.VISIBLE);
					}
				}

			}
		} else {
			AnalyticsTracker.trackNote(getActivity(), "記一筆-常用收支取得編輯失敗");
			main.showToast(getActivity(),"No Data Found");
		}
	}

	/**
	 * Fills the form from the cycle item named by modeId. The frequency is selected by position
	 * because saveRecord stores getSelectedItemPosition, so stored values 0 to 3 round-trip, not
	 * the option recordIds 1 to 4.
	 */
	public void fillFromCycleRecord() {
		TransactionRecord tData = new CycleHelper().getCycleItemById(getActivity(), Integer.valueOf(modeId));

		if (tData != null) {
			AnalyticsTracker.trackNote(getActivity(), "記一筆-固定收支取得編輯成功");
			mEdMoney.setText(tData.money);
			mEdDate.setText(tData.date);
			mEdEndDate.setText(tData.endDate);
			mSpFrequency.setSelection(tData.cycle);

			mSpKind.selectPosition(KindDialog.findIndexByCode(kinds, tData.kindId), true);
			loadSubKinds(mSpKind.getSelectedItemPosition());
			mSpKinds.selectPosition(KindDialog.findIndexByCode(subKinds, tData.subKindId), true);

			mSpAcc.selectPosition(KindDialog.findIndexByCode(accounts, tData.accountId), true);

			mEdRemark.setText(tData.remark);
			mSpItem.selectPosition(KindDialog.findIndexByCode(items, tData.itemId), true);

			imagePath = tData.photoPath;
			locationCoords = tData.latLng;
			locationName = tData.address;
			cycleRemark = tData.lastUpdateDate;
		} else {
			AnalyticsTracker.trackNote(getActivity(), "記一筆-固定收支取得編輯失敗");
			main.showToast(getActivity(),"No Data Found");
		}
	}

	/**
	 * Prepares the recurring-only fields: a default end date and the four frequency options.
	 */
	public void setupCycleOptions(Bundle bundle) {
		String edate = bundle.getString("exdate");
		if (AppUtils.isEmpty(edate)) {
			Calendar calendar = Calendar.getInstance();

			// Without a preset date the end date defaults to 366 days after today, carried across
			// month and year boundaries by Calendar.add.
			calendar.add(Calendar.DAY_OF_MONTH, 366);

			mEdEndDate.setText(
					new StringBuilder().append(calendar.get(Calendar.YEAR)).append("/").append(main.padTwoDigits(calendar.get(Calendar.MONTH) + 1)).append("/").append(main.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH))));
		} else {
			mEdEndDate.setText(edate);
		}

		String[] cycleTitles = {
				getActivity().getString(R.string.title_cycle1), getActivity().getString(R.string.title_cycle2), getActivity().getString(R.string.title_cycle3), getActivity().getString(R.string.title_cycle4),
		};
		// Options get recordIds 1 to 4, but the stored cycle value is the spinner position, so for
		// the first option 0 is saved, not 1.
		int[] index = { 1, 2, 3, 4 };

		for (int i = 0; i < cycleTitles.length; i++) {
			BaseItem item = new BaseItem();
			item.recordId = index[i];
			item.title = cycleTitles[i];
			item.icon = "";
			cycleOptions.add(item);
		}
		cycleAdapter = new ChoiceAdapter(getActivity(), cycleOptions);

		mSpFrequency.setAdapter(cycleAdapter);
		mSpFrequency.setShowAdd(false);
		mSpFrequency.setOnIClickListener(this);
		mSpFrequency.setOnItemSelectedListener(frequencySelectListener);
	}

	/**
	 * for bar code input when resume
	 */
	public void setSkipReset(boolean skipReset) {
		this.skipReset = skipReset;
	}

	/**
	 * Loads the record named by modeId and fills the form; a recordId of zero or less means
	 * nothing was found, and the fields keep their defaults.
	 */
	private void fillFromRecord() {

		DBMethod dbMethod = new DBMethod();
		TransactionRecord record = dbMethod.loadRecord(getActivity(), Integer.valueOf(modeId));
		if (record.recordId > 0) {
			recordId = "" + record.recordId;
			mEdMoney.setText(record.money);
			mEdDate.setText(record.date);
			mSpKind.selectPosition(KindDialog.findIndexByCode(kinds, record.kindId), true);

			loadSubKinds(mSpKind.getSelectedItemPosition());

			mSpKinds.selectPosition(KindDialog.findIndexByCode(subKinds, record.subKindId), true);

			mSpAcc.selectPosition(KindDialog.findIndexByCode(accounts, record.accountId), true);
			mEdRemark.setText(record.remark);
			mSpItem.selectPosition(KindDialog.findIndexByCode(items, record.itemId), true);

			// Remembered so saveRecord can add back or subtract the old amount on the old account
			// before applying the edited one.
			this.originalAccountId = record.accountId;
			this.originalMoney = record.money;
			imagePath = record.photoPath;
			locationCoords = record.latLng;
			locationName = record.address;
			if (MemberHelper.isPartnerMode(getActivity())) {
				if (kindMode == EKindMode.expense) {
					loadStores();
					if (!AppUtils.isEmpty(record.reserved5)) {
						MoneyItem item = kinds.get(mSpKind.getSelectedItemPosition());
						if (item != null) {
							int index = PaymentStore.indexOfOption(getActivity(), item.recordId, mSpKinds.getSelectedItemPosition() + 1, record.reserved5);
							mSpStore.selectPosition(index, true);
						}
					}
					if (!AppUtils.isEmpty(record.reserved6)) {
						int index = PaymentStore.indexOfName(record.reserved6);
						mSpPay.selectPosition(index, true);
						mPayGroup.setVisibility(View.VISIBLE);
					}
				}

			}

			// The invoice column holds "number,random"; for example "AB12345678,1234" gives
			// invoiceNo "AB12345678" and invoiceRandom "1234", and text with no comma sets only
			// the number.
			if (!AppUtils.isEmpty(record.invoiceJson)) {
				this.invoiceDetail = record.invoiceJson;
			}

			if (!AppUtils.isEmpty(record.invoice)) {
				// 發票號碼,亂碼
				String[] invoiceComponents = record.invoice.split(",");

				if (invoiceComponents.length > 0) {
					this.invoiceNo = invoiceComponents[0];
				}
				if (invoiceComponents.length > 1) {
					this.invoiceRandom = invoiceComponents[1];
				}
				mEdInvoice.setText(this.invoiceNo);
			}

			// Three cases: both address and coordinates stored, with an address other than "0",
			// parses the coordinates and shows the address; coordinates alone, other than "0,0",
			// reverse-geocodes them asynchronously; otherwise no location is shown.
			if (!(AppUtils.isEmpty(locationName) || AppUtils.isEmpty(locationCoords) || locationName.equalsIgnoreCase("0"))) {
				// 已有地址與經緯度
				String[] comps = locationCoords.replaceAll(" ", "").split(",");
				latLng = new LatLng(Double.valueOf(comps[0]), Double.valueOf(comps[1]));
				mEditLocation.setText(locationName);
			} else if (!(AppUtils.isEmpty(locationCoords) || locationCoords.equalsIgnoreCase("0,0"))) {
				// 只有經緯度，反查地址
				try {
					String[] comps = locationCoords.replaceAll(" ", "").split(",");
					latLng = new LatLng(Double.valueOf(comps[0]), Double.valueOf(comps[1]));
					// The callback may arrive after the view is gone, so it checks mEditLocation
					// for null, and on failure shows the raw coordinates instead of an address.
					GeocodeHelper.reverseGeocode(latLng, new GeocodeHelper.GeocodeCallback() {
						@Override
						public void onResult(boolean success, String address) {
							if (success) {
								locationName = address;
								if (mEditLocation != null) {
									mEditLocation.setText(address);
								}
							} else if (mEditLocation != null) {
								mEditLocation.setText(locationCoords);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					main.showToast(getActivity(),"GPS Error");
				}
			}

			// A photo that decodes is shown with corners rounded at radius 20 and the "add photo"
			// caption hidden.
			Bitmap bm = main.decodeSampledBitmap(imagePath);
			if (bm != null) {
				mTextPhoto.setVisibility(View.GONE);
				mImgPhoto.setImageBitmap(BarcodeUtils.roundCorners(bm, 20.0F));
			}
		}

		// hide button
		this.mBottomLine.setBackgroundColor(Color.TRANSPARENT);
		this.mBtnSaveNew.setVisibility(View.GONE);
	}

	/**
	 * Checks run in a fixed order, each stopping at its first failure: kind, sub-kind (also
	 * refused when the list is empty), account, item, then validateInputs, then a required remark
	 * for recurring items. Money is then normalized, templates go to saveTemplate, and a zero
	 * amount asks for confirmation before saveRecord runs.
	 */
	private void onSaveClicked(final View view) {

		if (mSpKind.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
			main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.in_hint2), false);
			return;
		}
		if (mSpKinds.getSelectedItemPosition() == AdapterView.INVALID_POSITION || subKinds.size() <= 0) {
			main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.in_hint3), false);
			return;

		}

		if (mSpAcc.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
			main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.in_hint4), false);
			return;
		}

		if (mSpItem.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
			main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.in_hint5), false);
			return;
		}

		if (!validateInputs()) {
			return;
		}
		// Both values use View constants as flags; the toast fires only for a recurring item whose
		// remark is empty.
		int cycleMode = recordMode == Config.ERecordMode.Cycle ? View.VISIBLE : View.GONE;
		int isEmpty = AppUtils.isEmpty(mEdRemark.getText().toString()) ? View.VISIBLE : View.GONE;
		if (cycleMode == View.VISIBLE && isEmpty == View.VISIBLE) {
			main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.out_hint6), false);
			return;
		}

		// Text that is not numeric, or that Float cannot parse, is replaced with "0", so for
		// example "12a" is saved as 0.
		if (!main.isNumeric(mEdMoney.getText().toString())) {
			mEdMoney.setText("0");
		}
		try {
			float money = Float.valueOf(mEdMoney.getText().toString()).floatValue();
		} catch (Exception e) {
			mEdMoney.setText("0");
		}
		if (recordMode == Config.ERecordMode.Templet) {
			saveTemplate(view);
			return;
		}
		// 提示金額為零
		if (mEdMoney.getText().toString().equalsIgnoreCase("0")) {
			DialogUtilis.showConfirmDialog(getActivity(), getString(com.lib.valneria.R.string.alert_title), getString(com.lib.valneria.R.string.msg_money_zero), new DialogUtilis.ConfirmCallback() {
				@Override
				public void onConfirm(boolean yes) {
					if (yes)
						saveRecord(view);
				}
			});
		} else {
			saveRecord(view);
		}
	}

	/**
	 * check if selected index and records are valid
	 */
	private boolean validateInputs() {
		int kindIndex = mSpKind.getSelectedItemPosition();
		int subKindIndex = mSpKinds.getSelectedItemPosition();
		int accIndex = mSpAcc.getSelectedItemPosition();
		int itemIndex = mSpItem.getSelectedItemPosition();

		if (kindIndex >= kinds.size()) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_rechoice_kind), false);
			return false;
		}

		if (subKindIndex >= subKinds.size()) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_rechoice_subkind), false);
			return false;
		}

		if (accIndex >= accounts.size()) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_rechoice_account), false);
			return false;
		}

		if (itemIndex >= items.size()) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_rechoice_item), false);
			return false;
		}

		if (kinds.get(kindIndex).recordId < 0) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_add_kind), false);
			return false;
		}
		if (subKinds.get(subKindIndex).recordId < 0) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_add_subkind), false);
			return false;
		}
		if (accounts.get(accIndex).recordId < 0) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_add_account), false);
			return false;
		}
		if (items.get(itemIndex).recordId < 0) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_add_item), false);
			return false;
		}
		return true;
	}

	/**
	 * Builds a template from the form, asks for its name, then stores it. Money is normalized as
	 * in onSaveClicked and all four lists must be non-empty. Editing an existing template reuses
	 * modeId and keeps its order; anything else takes the next template id.
	 */
	private void saveTemplate(final View view) {
		final TransactionRecord record = new TransactionRecord();
		if (!main.isNumeric(mEdMoney.getText().toString())) {
			mEdMoney.setText("0");
		}
		try {
			float money = Float.valueOf(mEdMoney.getText().toString()).floatValue();
		} catch (Exception e) {
			mEdMoney.setText("0");
		}

		if (accounts == null || accounts.size() <= 0) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_add_account), false);
			return;
		}
		if (kinds == null || kinds.size() <= 0) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_add_kind), false);
			return;
		}
		if (subKinds == null || subKinds.size() <= 0) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_add_subkind), false);
			return;
		}
		if (items == null || items.size() <= 0) {
			main.showToastWithDuration(getActivity(), getString(com.lib.valneria.R.string.plz_add_item), false);
			return;
		}
		ExtendedItem account = accounts.get(mSpAcc.getSelectedItemPosition());
		MoneyItem kind = kinds.get(mSpKind.getSelectedItemPosition());
		RateItem sub = subKinds.get(mSpKinds.getSelectedItemPosition());
		SimpleItem item = items.get(mSpItem.getSelectedItemPosition());

		if (isFromTemplate && recordMode == Config.ERecordMode.Templet) {
			record.recordId = Integer.valueOf(modeId);
			TransactionRecord templet = new TempletStore().findTemplet(getActivity(), Integer.valueOf(modeId));
			record.order = (templet != null) ? templet.order : 0;
		} else {
			record.recordId = TempletStore.nextTempletId(getActivity());
		}
		record.name = templateName;
		record.money = mEdMoney.getText().toString();
		record.date = mEdDate.getText().toString();
		record.kindId = kind.recordId;
		record.subKindId = sub.recordId;
		record.accountId = account.recordId;
		record.itemId = item.recordId;
		record.remark = mEdRemark.getText().toString();
		// Type 1 marks an expense and 2 an income, matching the checks in fillFromTemplateData and
		// deleteRecord.
		record.type = kindMode == EKindMode.expense ? 1 : 2;
		record.photoPath = imagePath;
		// The template's rate is the selected account's version value as text.
		record.rate = String.valueOf(account.version);

		if (MemberHelper.isPartnerMode(getActivity())) {
			if (kindMode == EKindMode.expense) {
				// isShown also requires every ancestor to be visible, so store and payment are
				// saved only when their rows are actually on screen.
				if (mStoreGroup.isShown()) {
					record.reserved5 = mSpStore.getSelectedTitle();
				}
				if (mPayGroup.isShown()) {
					record.reserved6 = mSpPay.getSelectedTitle();
				}
			}
		}

		// 取較佳的名稱
		String name = !AppUtils.isEmpty(record.name) ? record.name : record.remark;
		DialogUtilis.showInputDialog(getActivity(), getString(com.lib.valneria.R.string.template_set_name), name, new DialogUtilis.TextInputCallback() {
			@Override
			public void onInput(boolean yes, String input) {
				if (!yes) {
					return;
				}
				if (AppUtils.isEmpty(input)) {
					main.showToast(getActivity(), getString(com.lib.valneria.R.string.template_enter_name));
					return;
				}
				TempletStore store = new TempletStore();
				record.name = input;
				// Updates in place only when editing in template mode; every other path saves as
				// new, with the third argument true.
				if (openModeKey != null && openModeKey.equalsIgnoreCase("1") && recordMode == Config.ERecordMode.Templet) {
					if (store.saveTemplet(getActivity(), record, false)) {
						if(record.type==1){
							AnalyticsTracker.trackNote(getActivity(), "記一筆-修改常用支出成功");
						}else{
							AnalyticsTracker.trackNote(getActivity(), "記一筆-修改常用收入成功");
						}
					} else {
						if(record.type==1){
							AnalyticsTracker.trackNote(getActivity(), "記一筆-修改常用支出失敗");
						}else{
							AnalyticsTracker.trackNote(getActivity(), "記一筆-修改常用收入失敗");
						}
					}
				} else {
					if (store.saveTemplet(getActivity(), record, true)) {
						if(record.type==1){
							AnalyticsTracker.trackNote(getActivity(), "記一筆-新增常用支出成功");
						}else{
							AnalyticsTracker.trackNote(getActivity(), "記一筆-新增常用收入成功");
						}
					} else {
						if(record.type==1){
							AnalyticsTracker.trackNote(getActivity(), "記一筆-新增常用支出失敗");
						}else{
							AnalyticsTracker.trackNote(getActivity(), "記一筆-新增常用收入失敗");
						}
					}
				}
				// The success toast is shown whatever saveTemplet returned; only the analytics
				// note tells the outcome.
				main.showToast(getActivity(), getString(com.lib.valneria.R.string.template_save_ok));

				// returning last entity to list
				android.support.v4.app.FragmentActivity activity = getActivity();
				// Only template mode hands a result back to the caller.
				if (recordMode == Config.ERecordMode.Templet) {
					getActivity().setResult(Activity.RESULT_OK, intent);
				}

				// Save-and-new clears money, remark and invoice data but keeps the spinner choices
				// for the next entry; otherwise template mode closes the screen.
				if (view == mBtnSaveNew) {
					AnalyticsTracker.trackNote(getActivity(), "記一筆-存放常用再記一筆");
					// clear data
					mEdMoney.setText("0");
					mEdRemark.setText("");
					mEdInvoice.setText("");
					invoiceDetail = null;
				} else if (recordMode == Config.ERecordMode.Templet) {
					closeWithTransition();
				}

				if (activity instanceof ExpenseManagerController) {
					((ExpenseManagerController) activity).reloadPages();
				}
			}
		});
	}

	/**
	 * Ignores rapid repeat taps so one tap cannot write the entry or change a balance twice.
	 */
	private void saveRecord(View view) {
		if (AppUtils.isRapidClick()) {
			return;
		}

		ExtendedItem selectedAcc = accounts.get(mSpAcc.getSelectedItemPosition());
		MoneyItem selectedKind = kinds.get(mSpKind.getSelectedItemPosition());
		RateItem selectedSubKind = subKinds.get(mSpKinds.getSelectedItemPosition());
		SimpleItem selectedItem = items.get(mSpItem.getSelectedItemPosition());

		// and returning last entity to list
		intent.putExtra("_ID", recordId);

		intent.putExtra("Money", mEdMoney.getText().toString());
		intent.putExtra("Date", mEdDate.getText().toString());
		intent.putExtra("Kind", selectedKind.recordId);
		intent.putExtra("Kinds", selectedSubKind.recordId);
		intent.putExtra("AccountDialog", selectedAcc.recordId);
		intent.putExtra("Item", selectedItem.recordId);
		intent.putExtra("Remark", mEdRemark.getText().toString());
		intent.putExtra("Photo", imagePath);
		intent.putExtra("Rate", selectedAcc.version);
		invoiceNo = mEdInvoice.getText().toString();
		// Invoice text is "number,random"; with no scan the random part is empty, giving for
		// example "AB12345678,".
		intent.putExtra("Invoice", invoiceNo + "," + invoiceRandom);

		locationName = mEditLocation.getText().toString();
		if (AppUtils.isEmpty(locationName)) {
			locationName = "";
		}
		if (latLng != null) {
			// GPS is written as "lat , lng" with spaces around the comma, which fillFromRecord
			// strips before parsing.
			intent.putExtra("GPS", Double.toString(latLng.latitude) + " , " + Double.toString(latLng.longitude));
		} else {
			intent.putExtra("GPS", "");
		}
		// Balances are adjusted only for normal records; recurring items are stored without
		// touching accounts.
		if (recordMode == Config.ERecordMode.Normal) {
			// update total
			int seletctedAccPos = mSpAcc.getSelectedItemPosition();

			// find original account for update
			int originalIndex = KindDialog.findIndexByCode(accounts, originalAccountId);

			switch (kindMode) {
			// Expense: when editing, the old amount is first added back to the original account
			// and the cached total updated; then the new amount is taken off the selected account.
			// With total 1000, old amount 200 and new amount 300 on the same account:
			// 1000+200=1200, then 1200−300=900.
			case expense: {
				// 支出-------------------------------------------------
				if (openModeKey != null) {
					// fix previous total
					String moneyString = DecimalUtils.add2(accounts.get(originalIndex).total, originalMoney);
					recordDb.updateColumn("acc_table", accounts.get(originalIndex).recordId, "accMoney", moneyString);

					// The cached total must be updated here, or the subtraction below would start
					// from the stale total whenever the original and selected accounts are the
					// same.
					ExtendedItem acc = accounts.get(originalIndex);
					acc.total = moneyString;
					accounts.set(originalIndex, acc);
				}

				// update with new record
				String moneyString = DecimalUtils.subtract2(accounts.get(seletctedAccPos).total, mEdMoney.getText().toString());

				recordDb.updateColumn("acc_table", accounts.get(seletctedAccPos).recordId, "accMoney", moneyString);
				break;
			}
			// Income mirrors the expense case: the old amount is subtracted from the original
			// account and the new amount is added to the selected one.
			case income: {
				if (openModeKey != null) {
					// fix previous total
					String moneyString = DecimalUtils.subtract2(accounts.get(originalIndex).total, originalMoney);
					recordDb.updateColumn("acc_table", accounts.get(originalIndex).recordId, "accMoney", moneyString);

					ExtendedItem acc = accounts.get(originalIndex);
					acc.total = moneyString;
					accounts.set(originalIndex, acc);
				}
				// update with new record
				String moneyString = DecimalUtils.add2(accounts.get(seletctedAccPos).total, mEdMoney.getText().toString());
				recordDb.updateColumn("acc_table", accounts.get(seletctedAccPos).recordId, "accMoney", moneyString);
				break;
			}
			}
		}

		// update to database
		Bundle finalData = intent.getExtras();
		String id = finalData.getString("_ID");
		String money = finalData.getString("Money");
		String date = finalData.getString("Date");
		String kind = Integer.toString(finalData.getInt("Kind"));
		String kinds = Integer.toString(finalData.getInt("Kinds"));
		String account = Integer.toString(finalData.getInt("AccountDialog"));
		String remark = finalData.getString("Remark");
		String item = Integer.toString(finalData.getInt("Item"));
		String photo = finalData.getString("Photo");
		String gps = finalData.getString("GPS");
		String invoice = finalData.getString("Invoice");
		String rate = finalData.getString("Rate");
		String storeName = "";
		String payName = "";
		if (MemberHelper.isPartnerMode(getActivity())) {
			if (kindMode == EKindMode.expense) {
				if (mStoreGroup.isShown()) {
					storeName = mSpStore.getSelectedTitle();
				}
				if (mPayGroup.isShown()) {
					payName = mSpPay.getSelectedTitle();
				}
			}
		}
		// A cycle record is built only in Cycle mode; an edit keeps modeId as its id, and a new
		// one takes the next cycle id.
		TransactionRecord cycleRecord = null;
		if (recordMode == Config.ERecordMode.Cycle) {
			cycleRecord = new TransactionRecord();

			if (openModeKey != null) {
				cycleRecord.recordId = Integer.valueOf(modeId);
			} else {
				cycleRecord.recordId = CycleHelper.getNextCycleId(getActivity());
			}
			cycleRecord.money = finalData.getString("Money");
			cycleRecord.date = finalData.getString("Date");
			cycleRecord.kindId = finalData.getInt("Kind");
			cycleRecord.subKindId = finalData.getInt("Kinds");
			cycleRecord.accountId = finalData.getInt("AccountDialog");
			cycleRecord.itemId = finalData.getInt("Item");
			cycleRecord.remark = finalData.getString("Remark");
			cycleRecord.type = kindMode == EKindMode.expense ? 1 : 2;
			cycleRecord.endDate = mEdEndDate.getText().toString();
			cycleRecord.cycle = mSpFrequency.getSelectedItemPosition();
			cycleRecord.photoPath = finalData.getString("Photo");
			cycleRecord.latLng = finalData.getString("GPS");
			cycleRecord.invoice = finalData.getString("Invoice");
			cycleRecord.rate = finalData.getString("Rate");
			cycleRecord.lastUpdateDate = cycleRemark;
		}

		// Bonuses are queued only for new normal records; the invoice bonus also needs a scan
		// since the last save and an invoice not already on record.
		if ((recordMode == Config.ERecordMode.Normal) && (openModeKey == null)) {
			// 嘉獎成就
			AchievementHelper.enqueueBonus(getActivity(), "");
			Logger.logError("判斷是否上傳發票成就");
			if (!AppUtils.isEmpty(lastInvoice) && !InvoiceChecker.hasRecord(getActivity(), invoice)) {
				Logger.logError("上傳發票成就");
				AchievementHelper.enqueueBonus(getActivity(), "");
			}
		}

		// Expense records are written with invoice detail, store and payment names; income records
		// use the Type2 methods, which take none of these. Recurring items go through
		// saveCycleItem, whose boolean means a new item.
		switch (kindMode) {
		case expense:
			// 支出
			if (recordMode == Config.ERecordMode.Normal) {

				if (openModeKey != null) {
					try {
						recordDb.updateRecord(id, money, date, kind, kinds, account, remark, item, DateUtils.formatToday(1), photo, invoice, gps, locationName, rate, invoiceDetail, storeName, payName);
						// toast
						AnalyticsTracker.trackNote(getActivity(), "記一筆-修改支出成功");
						main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.out_edit_hint1), false);
					} catch (Exception e) {
						// toast
						AnalyticsTracker.trackNote(getActivity(), "記一筆-修改支出失敗");
						main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.out_edit_hint2), false);
					}
				} else {
					// update to database
					try {

						recordDb.insertRecord(money, date, kind, kinds, account, remark, item, DateUtils.formatToday(1), photo, invoice, gps, locationName, "0", rate, invoiceDetail, storeName, payName);
						AnalyticsTracker.trackNote(getActivity(), "記一筆-新增支出成功");
						main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.out_add_hint1), false);
					} catch (Exception e) {
						AnalyticsTracker.trackNote(getActivity(), "記一筆-新增支出失敗");
						main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.out_add_hint2), false);
					}
				}
			} else {
				CycleHelper helper = new CycleHelper();

				if (openModeKey == null) {
					if (helper.saveCycleItem(getActivity(), cycleRecord, true)) {
						AnalyticsTracker.trackNote(getActivity(), "記一筆-新增固定支出成功");
					} else {
						AnalyticsTracker.trackNote(getActivity(), "記一筆-新增固定支出失敗");
					}
				} else {
					if (helper.saveCycleItem(getActivity(), cycleRecord, false)) {
						AnalyticsTracker.trackNote(getActivity(), "記一筆-修改固定支出成功");
					} else {
						AnalyticsTracker.trackNote(getActivity(), "記一筆-修改固定支出失敗");
					}
				}
			}
			break;
		case income:
			// 收入
			if (recordMode == Config.ERecordMode.Normal) {
				if (openModeKey != null) {

					try {
						AnalyticsTracker.trackNote(getActivity(), "記一筆-修改收入成功");
						recordDb.updateRecordOfType2(id, money, date, kind, kinds, account, remark, item, DateUtils.formatToday(1), photo, invoice, gps, locationName, rate);
						// toast
						main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.in_edit_hint1), false);
					} catch (Exception e) {
						AnalyticsTracker.trackNote(getActivity(), "");
						// toast
						main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.in_edit_hint2), false);
					}
				} else {
					// update to database
					try {
						AnalyticsTracker.trackNote(getActivity(), "記一筆-新增收入成功");
						recordDb.insertRecordOfType2(money, date, kind, kinds, account, remark, item, DateUtils.formatToday(1), photo, invoice, gps, locationName, "0", rate);
						main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.in_add_hint1), false);
					} catch (Exception e) {
						AnalyticsTracker.trackNote(getActivity(), "");
						main.showToastWithDuration(getActivity(), getResources().getString(com.lib.valneria.R.string.in_add_hint2), false);
					}
				}
			} else {
				CycleHelper helper = new CycleHelper();

				if (openModeKey == null) {
					if (helper.saveCycleItem(getActivity(), cycleRecord, true)) {
						AnalyticsTracker.trackNote(getActivity(), "記一筆-新增固定收入成功");
					} else {
						AnalyticsTracker.trackNote(getActivity(), "");
					}
				} else {
					if (helper.saveCycleItem(getActivity(), cycleRecord, false)) {
						AnalyticsTracker.trackNote(getActivity(), "記一筆-修改固定收入成功");
					} else {
						AnalyticsTracker.trackNote(getActivity(), "");
					}
				}
			}
			break;
		}

		main.playReminderRing(getActivity());
		// The Save button returns the intent as the result and closes; save-and-new clears money,
		// remark, invoice and photo, remembers the spinner positions and reloads accounts.
		if (view == mBtnSave) {
			AnalyticsTracker.trackNote(getActivity(), "");
			getActivity().setResult(Activity.RESULT_OK, intent);
			closeWithTransition();
		} else {
			AnalyticsTracker.trackNote(getActivity(), "記一筆-再記一筆");
			// clean the last entity
			mEdMoney.setText("0");
			mEdRemark.setText("");

			mEdInvoice.setText("");
			invoiceDetail = null;
			// clean image
			imagePath = null;
			mImgPhoto.setImageResource(com.lib.valneria.R.drawable.icon_camera);
			mTextPhoto.setVisibility(View.VISIBLE);
			savedAccountPos = mSpAcc.getSelectedItemPosition();
			savedKindPos = mSpKind.getSelectedItemPosition();
			savedSubKindPos = mSpKinds.getSelectedItemPosition();
			savedItemPos = mSpItem.getSelectedItemPosition();

			// Reloading is needed because the balances were changed in the database; the next save
			// would otherwise compute from the cached, out-of-date totals.
			reloadAccounts();

			hideKeyboard(mEdMoney);

			android.support.v4.app.FragmentActivity activity = getActivity();
			if (activity instanceof ExpenseManagerController) {
				((ExpenseManagerController) activity).refreshPages();
			}

		}
		// Cleared so a later save without a new scan does not earn the invoice bonus again.
		lastInvoice ="";
	}

	/**
	 * Reloads accounts from the database, keeping the spinner at the same position so the
	 * selection survives the reload.
	 */
	private void reloadAccounts() {
		int accIndex = mSpAcc.getSelectedItemPosition();
		// refresh account
		// 設定帳戶
		DBMethod dbMethod = new DBMethod();
		accounts = dbMethod.loadAccounts(getActivity());
		accountAdapter = new ChoiceAdapter(getActivity(), accounts);

		mSpAcc.setAdapter(accountAdapter);
		mSpAcc.setOnItemSelectedListener(accountSelectListener);
		mSpAcc.setSelection(accIndex);
		mSpAcc.setOnIClickListener(this);
	}

	/*
	 * 副標
	 */
	private void loadSubKinds(int position) {
		MoneyItem selectedKind = kinds.get(position);
		DBMethod dbMethod = new DBMethod();
		subKinds = dbMethod.loadSubKinds(getActivity(), kindMode, selectedKind);
		subKindAdapter = new ChoiceAdapter(getActivity(), subKinds);
		mSpKinds.setAdapter(subKindAdapter);
		mSpKinds.setSelectionWithNoCallback(0);
		mSpKinds.setOnItemSelectedListener(subKindSelectListener);
		mSpKinds.setOnIClickListener(this);
	}

	/**
	 * Shows stores matching the selected kind's recordId and the 1-based sub-kind position, or
	 * hides the row when the lookup returns null.
	 */
	private void loadStores() {
		MoneyItem selectedKind = kinds.get(mSpKind.getSelectedItemPosition());
		if (selectedKind != null) {
			mSpStore.setTitles(getString(com.lib.valneria.R.string.dlg_title_store), "");
			mSpStore.setShowAdd(false);
			PagedList result = PaymentStore.findStore(getActivity(), selectedKind.recordId, mSpKinds.getSelectedItemPosition() + 1);
			if (result != null) {
				mStoreGroup.setVisibility(View.VISIBLE);
				storeAdapter = new ChoiceAdapter(getActivity(), result.items, R.drawable.k2);
				mSpStore.setAdapter(storeAdapter);
				mSpStore.setOnIClickListener(this);
				mSpStore.setOnItemSelectedListener(storeSelectListener);
			} else {
				mStoreGroup.setVisibility(View.GONE);
			}
		} else {
			mStoreGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Deletes the record named by modeId after reversing its effect on its account: an expense
	 * (type 1) is added back, an income (type 2) is subtracted, and any other type leaves the
	 * balance. A 200 expense on an account at 800 restores it to 1000. The result intent is marked
	 * with "delete" true before the screen closes.
	 */
	public void deleteRecord() {
		AnalyticsTracker.trackNote(getActivity(), "記一筆-刪除資料");
		DBMethod dbMethod = new DBMethod();
		TransactionRecord record = dbMethod.loadRecord(getActivity(), Integer.valueOf(modeId));

		int accIndex = KindDialog.findIndexByCode(accounts, record.accountId);

		ExtendedItem account = accounts.get(accIndex);

		// 資料庫方法
		ValneRiaDatabaseHelper datadb = new ValneRiaDatabaseHelper(getActivity());

		if (record.type == 1) { // 支出
			// update account money
			String money = DecimalUtils.add2(account.total, record.money);
			datadb.updateColumn("acc_table", account.recordId, "accMoney", money);
		} else if (record.type == 2) { // 收入
			// update account money
			String money = DecimalUtils.subtract2(account.total, record.money);
			datadb.updateColumn("acc_table", account.recordId, "accMoney", money);
		}
		datadb.deleteRow("rec_table", record.recordId);
		datadb.close();
		Toast.makeText(getActivity(), getActivity().getResources().getString(com.lib.valneria.R.string.rec_delete1), Toast.LENGTH_SHORT).show();

		Bundle finalData = intent.getExtras();
		finalData.putBoolean("delete", true);
		intent.putExtras(finalData);
		getActivity().setResult(Activity.RESULT_OK, intent);
		closeWithTransition();
	}

	/**
	 * Parses a scanned invoice QR code and fills money, date, number and random code at once,
	 * warning when the invoice already exists. When online it also fetches the invoice detail and
	 * submits the raw code; without a number the scan is reported as unreadable.
	 */
	private void handleInvoiceScan(String result) {
		final InvoiceQrCode invoice = new InvoiceQrCode(result);
		if (!AppUtils.isEmpty(invoice.invoiceNumber)) {
			AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票成功");
			mEdMoney.setText((invoice.amountWithTax == null) ? "" : invoice.amountWithTax);
			mEdDate.setText((invoice.invoiceDate == null) ? "" : invoice.invoiceDate);
			mEdInvoice.setText((invoice.invoiceNumber == null) ? "" : invoice.invoiceNumber);
			invoiceRandom = (invoice.randomNumber == null) ? "" : invoice.randomNumber;
			// 如果有購買list
			lastInvoice = mEdInvoice.getText().toString();
			// The QR remark is used only when its description, quantity and amount are all
			// present, formatted as "description x quantity = amount," on one line.
			if (!AppUtils.isEmpty(invoice.remark) && !AppUtils.isEmpty(invoice.extraOne) && !AppUtils.isEmpty(invoice.extraTwo)) {
				String allitems = String.format("%sx%s=%s,\n", invoice.remark, invoice.extraOne, invoice.extraTwo);
				mEdRemark.setText(allitems);
			}
			if (InvoiceChecker.hasRecord(getActivity(), invoice.invoiceNumber)) {
				main.showToast(getActivity(),getString(com.lib.valneria.R.string.msg_invoice_exist));
			}
			// 透過網路取得財政部API資料
			if (AppUtils.isNetworkAvailable(getActivity())) {
				invoice.queryDetail(new InvoiceQrCode.InvoiceCallback() {
					@Override
					public void onResult(final boolean success, final JSONObject json) {
						// A detached fragment has no activity, so the response is dropped.
						if (getActivity() == null)
							return;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Applied only if this invoice is still the latest scan; a
									// newer scan or a save that cleared lastInvoice makes the
									// response stale, and it is only noted.
									if (success && lastInvoice.equalsIgnoreCase(invoice.invoiceNumber)) {
										mEdMoney.setText((invoice.amountWithTax == null) ? "" : invoice.amountWithTax);
										if (!AppUtils.isEmpty(invoice.invoiceDate))
											mEdDate.setText(invoice.invoiceDate);
										mEdInvoice.setText((invoice.invoiceNumber == null) ? "" : invoice.invoiceNumber);
										invoiceRandom = invoice.randomNumber;
										String code = null;
										code = (json == null) ? null : json.getString("code");

										invoiceDetail = (json == null) ? "" : json.toString();
										// Code "200" rebuilds the remark with one line per detail
										// entry; the text is set after each line, so it ends
										// holding all of them. Other codes fall back to the QR
										// line.
										if (code.equalsIgnoreCase("200")) {
											AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票-取得財政部API資料成功");
											StringBuffer sb = new StringBuffer();
											JSONArray array = json.getJSONArray("details");
											for (int i = 0; i < array.length(); ++i) {
												JSONObject itemJ = array.getJSONObject(i);
												sb.append(String.format("%sx%s=%s,\n",
														itemJ.getString("description"),
														itemJ.getString("quantity"),
														itemJ.getString("amount")));
												mEdRemark.setText(sb.toString());
											}
										} else {
											AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票-取得財政部API資料失敗:" + code);
											String allitems = String.format("%sx%s=%s,\n", invoice.remark, invoice.extraOne, invoice.extraTwo);
											mEdRemark.setText(allitems);
										}
									} else if (success) {
										AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票-取得財政部API資料成功-但資料已儲存");
									} else {
										AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票-取得財政部API資料失敗");
									}
								} catch (Exception e) {
									AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票-取得財政部API資料失敗:" + e.getMessage());
									e.printStackTrace();
								}
							}
						});
					}
				});

				// Submitted whether or not the detail lookup succeeds; earned points are toasted
				// on the UI thread only with a cloud token, the traditional Chinese flag set and
				// more than zero points.
				MoneyApi.submitInvoice(getActivity(), invoice.rawCode, new MoneyApi.ObjectCallback() {
					@Override
					public void onResult(boolean success, JSONObject obj) {
						if (success) {
							AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票-上傳MoneyAPI成功");
							try {
								String token = CloudAccountManager.getToken(getActivity());
								if (!AppUtils.isEmpty(token) && FeatureFlags.isTraditionalChinese()) {
									final int point = obj.getInt("point");
									if (point > 0) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												main.showToast(getActivity(), String.format("掃描發票獲得%d點", point));
											}
										});
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票-上傳MoneyAPI失敗");
						}
					}
				});
			} else {
				AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票-無網路無法取得財政部API資料");
			}
		} else {
			AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票-有回傳但無法辨識");
			main.showToast(getActivity(),getString(com.lib.valneria.R.string.msg_scan_invoice_fail));
		}
	}

	/* -- listeners -- */

	private AdapterView.OnItemSelectedListener kindSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			/*
			 * 加入收支類別，彈出視窗
			 */
			if (position == AdapterView.INVALID_POSITION) {
				// add kind
				main.vibrate2(getActivity());
				if (MemberHelper.isPartnerMode(getActivity())) {
					main.showToast(getActivity(),getString(com.lib.valneria.R.string.msg_cannot_modify_category));
				} else {
					new KindDialog().showAddKindDialog(getActivity(), new KindDialog.ResultListener() {
						@Override
						public void onListLoaded(List<? extends BaseItem> list) {
							kinds = (List<MoneyItem>) list;
							// selected the newly added one
							kindAdapter = new ChoiceAdapter(getActivity(), kinds);
							mSpKind.setAdapter(kindAdapter);
							mSpKind.setSelection(kinds.size() - 1);
						}

						@Override
						public void onInvalidInput() {
							mSpKind.revertSelection();
						}

						@Override
						public void onCancelled() {
							mSpKind.revertSelection();
						}
					}, kindMode);
				}
			} else {
				int kindIndex = mSpKind.getSelectedItemPosition();
				loadSubKinds(kindIndex);
				if (main.autoPopup) {
					// select副標
					if (++kindIndex >= 1 && (subKindAdapter.getCount() >= 2) && !firstSelection) {
						mSpKinds.performClick();
					}
				}
				firstSelection = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/*
	 * 副標
	 */
	private AdapterView.OnItemSelectedListener subKindSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			/*
			 * 加入收支類別，彈出視窗
			 */
			if (position == AdapterView.INVALID_POSITION) {
				if (MemberHelper.isPartnerMode(getActivity())) {
					main.showToast(getActivity(),getString(com.lib.valneria.R.string.msg_cannot_modify_category));
				} else {
					if (mSpKind.getSelectedItemPosition() >= 0) {
						main.vibrate2(getActivity());
						int position_kinds = mSpKind.getSelectedItemPosition();
						MoneyItem kinditem = kinds.get(position_kinds);

						new KindDialog().showSubKindInputDialog(getActivity(), new KindDialog.ResultListener() {
							@Override
							public void onListLoaded(List<? extends BaseItem> list) {
								subKinds = (List<RateItem>) list;
								// select the newly added one
								subKindAdapter = new ChoiceAdapter(getActivity(), subKinds);
								mSpKinds.setAdapter(subKindAdapter);
								mSpKinds.setSelection(subKinds.size() - 1);
							}

							@Override
							public void onInvalidInput() {
								mSpKinds.revertSelection();
							}

							@Override
							public void onCancelled() {
								mSpKinds.revertSelection();
							}

						}, kindMode, kinditem);
					}
				}
			} else {
				// check edit as zero
				String str = mEdMoney.getText().toString();
				if (AppUtils.isEmpty(str) || str.equalsIgnoreCase("0")) {
					// request focus to speed up the input action
					hideKeyboard(mEdMoney);
				}

				if (MemberHelper.isPartnerMode(getActivity()) && kindMode == EKindMode.expense) {
					loadStores();
					if (mStoreGroup.isShown()) {
						// select store automatically
						mSpStore.performClick();
					}
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// A cleared sub-kind still reloads the store list so it matches the kind alone.
			if (MemberHelper.isPartnerMode(getActivity()) && kindMode == EKindMode.expense) {
				loadStores();
			}
		}
	};

	/**
	 * 帳戶 listener
	 */
	private AdapterView.OnItemSelectedListener accountSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			/*
			 * 加入帳戶，彈出視窗
			 */
			if (position == AdapterView.INVALID_POSITION) {

				// add account
				main.vibrate2(getActivity());

				new KindDialog().showAccountInputDialog(getActivity(), new KindDialog.ResultListener() {
					@Override
					public void onListLoaded(List<? extends BaseItem> list) {
						accounts = (List<ExtendedItem>) list;
						// select the newly added one
						accountAdapter = new ChoiceAdapter(getActivity(), accounts);
						mSpAcc.setAdapter(accountAdapter);
						mSpAcc.setSelection(accounts.size() - 1);
					}

					@Override
					public void onInvalidInput() {
						mSpAcc.revertSelection();
					}

					@Override
					public void onCancelled() {
						mSpAcc.revertSelection();
					}
				});
			} else {
				if (MemberHelper.isPartnerMode(getActivity())) {
					if (accounts.get(position).icon.equalsIgnoreCase("")) {
						if (kindMode == EKindMode.expense) {
							mPayGroup.setVisibility(View.VISIBLE);
							mSpPay.performClick();
						} else {
							mPayGroup.setVisibility(View.GONE);
						}
					} else {
						mPayGroup.setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * 項目 listener
	 */
	private AdapterView.OnItemSelectedListener itemSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			/*
			 * 加入項目，彈出視窗
			 */
			if (position == AdapterView.INVALID_POSITION) {
				// add item
				main.vibrate2(getActivity());
				new KindDialog().showItemInputDialog(getActivity(), new KindDialog.ResultListener() {
					@Override
					public void onListLoaded(List<? extends BaseItem> list) {
						items = (List<SimpleItem>) list;
						itemAdapter = new ChoiceAdapter(getActivity(), items);
						mSpItem.setAdapter(itemAdapter);
						mSpItem.setSelection(items.size() - 1);
					}

					@Override
					public void onInvalidInput() {
						mSpItem.revertSelection();
					}

					@Override
					public void onCancelled() {
						mSpItem.revertSelection();
					}

				});
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * No action on selection; the chosen store or payment title is read through getSelectedTitle
	 * when saving.
	 */
	private AdapterView.OnItemSelectedListener storeSelectListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * No action on selection; the frequency position is read in saveRecord.
	 */
	private AdapterView.OnItemSelectedListener frequencySelectListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Runs on both gaining and losing focus, scrolling to the bottom whenever mScrollview is still
	 * bound.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			refreshController();
			if (mScrollview != null) {
				mScrollview.scrollBy(0, 10000);
			}
		}
	};

	/**
	 * While the remark is focused or longer than 10 characters, the parent stops intercepting
	 * touches until ACTION_UP so the text can scroll; returning false leaves the EditText to
	 * handle the event.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Disallow the touch request for parent scroll on touch of child
			// view
			if (v.getId() == R.id.iRemark) {
				Log.e("valneria", "remark touch");
				if (mEdRemark.isFocused() || mEdRemark.getText().toString().length() > 10) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}

				}
			}
			return false;
		}
	};

	@Override
	protected void finalize() {
		// Closes the helper opened in onCreateView when the object is finalized.
		recordDb.close();
	}

	/**
	 * Reloads accounts, kinds and items from the database and restores the positions saved
	 * earlier; a null mSpAcc means no views are bound, and nothing is done.
	 */
	@Override
	public void onPrepareSave() {
		if (mSpAcc != null) {
			// 設定帳戶
			DBMethod dbMethod = new DBMethod();
			accounts.clear();

			accounts = dbMethod.loadAccounts(getActivity());
			accountAdapter = new ChoiceAdapter(getActivity(), accounts);

			mSpAcc.setAdapter(accountAdapter);
			mSpAcc.setSelection(savedAccountPos);
			mSpAcc.setOnItemSelectedListener(accountSelectListener);
			mSpAcc.setOnIClickListener(this);

			firstSelection = true;
			kinds.clear();

			kinds = dbMethod.loadKinds(getActivity(), kindMode);
			kindAdapter = new ChoiceAdapter(getActivity(), kinds);

			mSpKind.setAdapter(kindAdapter);
			mSpKind.setOnItemSelectedListener(kindSelectListener);
			mSpKind.setSelection(savedKindPos);
			mSpKinds.setSelectionWithNoCallback(savedSubKindPos);
			mSpKind.setOnIClickListener(this);
			items.clear();
			// 設定項目
			items = dbMethod.loadItems(getActivity());
			itemAdapter = new ChoiceAdapter(getActivity(), items);
			mSpItem.setAdapter(itemAdapter);
			mSpItem.setSelection(savedItemPos);
			mSpItem.setOnItemSelectedListener(itemSelectListener);
			mSpItem.setOnIClickListener(this);
		}
	}

	/**
	 * Recognized speech is appended to the existing remark, not replacing it.
	 */
	@Override
	protected void onVoiceResult(String result) {
		if (mEdRemark != null) {
			mEdRemark.setText(mEdRemark.getText() + result);
		}
	}

	/**
	 * Shows a loaded photo with rounded corners; the null checks skip it when the views are not
	 * bound.
	 */
	@Override
	protected void onImageLoaded(Bitmap bm) {
		if (bm != null) {
			if (mTextPhoto != null && mImgPhoto != null) {
				mTextPhoto.setVisibility(View.GONE);
				mImgPhoto.setImageBitmap(BarcodeUtils.roundCorners(bm, 20.0F));
			}
		}
	}

	@Override
	protected void setDateText(EditText target, StringBuilder dateStr) {

		target.setText(dateStr);

	}

	/**
	 * Scans are handled only for expenses; for income the result is ignored.
	 */
	@Override
	protected void onInvoiceScanned(String result) {
		// -- 條碼掃描結果
		if (this.kindMode == EKindMode.expense) {
			Log.e("valneria invoice", result);
			handleInvoiceScan(result);
		}
	}

	/**
	 * A map result is applied only when no stored coordinates exist; the address is shown when
	 * given, otherwise the coordinates as "lat,lng" without spaces, and latLng is kept for
	 * saveRecord.
	 */
	@Override
	public void onLocationResult(String address, LatLng location) {
		// address for user input, location for coordinates input
		if (AppUtils.isEmpty(this.locationCoords)) {
			if (!AppUtils.isEmpty(address)) {
				this.locationName = address;
				if (mEditLocation != null) {
					mEditLocation.setText(address);
				}
			} else {
				if (mEditLocation != null) {
					mEditLocation.setText(Double.toString(location.latitude) + "," + Double.toString(location.longitude));
				}
			}
			this.latLng = location;
		}
	}

	/**
	 * An empty keypad result resets the amount to "0" so the field is never left blank.
	 */
	@Override
	public void onNumberResult(String number) {
		if (AppUtils.isEmpty(number)) {
			if (mEdMoney != null) {
				mEdMoney.setText("0");
			}
		} else {
			if (mEdMoney != null) {
				mEdMoney.setText(number);
			}
		}
	}
	/**
	 * Colors buttons, spinner headers and titles from the current ThemeLib, and gives the money
	 * field the expense or income keypad background.
	 */
	private void applyTheme(){
		ThemeLib themeLib = new ThemeLib(getActivity());
		mBottom.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BottomBtnBG));

		// 字體的顏色

		mBtnSaveNew.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
		mBtnSave.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
		mBtnInvoice.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));

		// 下拉選單上的背景色
		mSpKind.setColorMode(themeLib.getBgResource(ThemeLib.EBgMode.DlgTopBG));
		mSpKinds.setColorMode(themeLib.getBgResource(ThemeLib.EBgMode.DlgTopBG));
		mSpAcc.setColorMode(themeLib.getBgResource(ThemeLib.EBgMode.DlgTopBG));
		mSpItem.setColorMode(themeLib.getBgResource(ThemeLib.EBgMode.DlgTopBG));

		mTitleAccount.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleInvoice.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleItem.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleRemark.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleKinds.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleVoice.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));

		mTitleKind.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleEdate.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleFreq.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleMoney.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleStartDate.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
		mTitleLocation.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));

		switch (kindMode) {
		case expense:
			mEdMoney.setBackgroundResource(R.drawable.keypad_blue_money_out);
			break;
		case income:
			mEdMoney.setBackgroundResource(R.drawable.keypad_blue_money);
			break;
		}
	}
}
