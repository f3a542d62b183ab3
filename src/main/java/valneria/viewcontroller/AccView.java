/*
 * Shows the user's accounts in a list with running totals, and lets the user open, edit,
 * recalculate, delete, add, reorder and transfer between accounts. onCreate binds the views, opens
 * the database helper and calls reloadAccounts. reloadAccounts reads the list again through
 * DBMethod, rewrites the sort values and recomputes the totals, and most actions end by calling
 * it. Item clicks store the row index in selectedPosition, which the item menu, handleMenuChoice
 * and onActivityResult then read. editMode and sortMode survive reloads and are pushed into the
 * adapter each time, and the drag listeners act only while sortMode is Edit.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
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
import valneria.helper.AccountDialog;
import valneria.helper.KindDialog;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.einvoice.EInvoiceHelper;
import valneria.model.ExtendedItem;
import valneria.utils.AppUtils;
import valneria.utils.DecimalUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.Logger;
import valneria.utils.ThemeLib;
import valneria.view.DragNDropListView;
import valneria.view.ListActionListener;
import valneria.view.Marker;
import valneria.view.SizeListener;
import valneria.viewcontroller.adapter.AccountAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.support.v4.content.ContextCompat;

public class AccView extends Activity {
	Bundle savedState;
	/**
	 * Opened in onCreate and used for single-column updates and deletes; closed in finalize.
	 */
	public ValneRiaDatabaseHelper accountDb;
	Bundle launchExtras;
	Intent launchIntent;
	private TextView totalAccText;
	private TextView totalAssetText;
	private TextView totalDebtText;
	private Button recalcButton;
	private Button accountButton;
	private Button transButton;
	private Button transDetailButton;
	private Button editButton;
	private Button sortButton;
	private ListView accountList;
	private AccountAdapter accountAdapter;

	/**
	 * Replaced by a fresh list on each reloadAccounts, so a stored index refers to the list order
	 * at the time it was taken.
	 */
	private List<ExtendedItem> accounts = new ArrayList<ExtendedItem>();
	/**
	 * Row the menu and result handlers act on. It is -1 until set, and onCreate resets it to the
	 * last index after loading, which is -1 again when there are no accounts.
	 */
	private Integer selectedPosition = -1;
	private Config.EEditMode editMode = Config.EEditMode.Normal;
	private Config.ESortMode sortMode = Config.ESortMode.Normal;

	/**
	 * Tap and long press both record the row and open the same item menu; they differ only in how
	 * the device vibrates.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (main.vibrateEnabled) {
				Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				myVibrator.vibrate(main.vibrateDuration);
			}
			selectedPosition = position;
			showItemMenu();
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			main.vibrate2(AccView.this);
			selectedPosition = position;
			showItemMenu();
			return true;
		}
	};

	/**
	 * Forwards list size changes to the adapter only while sorting, then redraws the visible rows
	 * so they pick up the new size.
	 */
	private SizeListener dropListener = new SizeListener() {
		@Override
		public void onSizeChanged(int w, int h) {
			ListAdapter adapter = accountList.getAdapter();
			if ((adapter instanceof AccountAdapter) && (sortMode == Config.ESortMode.Edit)) {
				AccountAdapter listAdapter = (AccountAdapter) adapter;
				listAdapter.onSizeChanged(w, h);
				accountList.invalidateViews();
			}
		}
	};

	private Marker removeListener = new Marker() {
	};

	/**
	 * Highlights a row while it is dragged in sort mode and restores it afterwards.
	 */
	private ListActionListener dragListener = new ListActionListener() {

		// Background of the last highlighted row, put back by onViewLongClicked; only one row's
		// background is held at a time.
		Drawable savedBackground;
		// ARGB colour passed to setBackgroundColor for the dragged row.
		int highlightColor = 0xe0ffffff;

		@Override
		public void onListItemAction(int type, int position, ListView listView) {

		}

		// Hides the row and its icon, keeps its background for later and paints the highlight
		// colour; does nothing outside sort Edit mode.
		@Override
		public void onViewClicked(View wrapper) {
			if (sortMode == Config.ESortMode.Edit) {
				wrapper.setVisibility(View.INVISIBLE);
				savedBackground = wrapper.getBackground();
				wrapper.setBackgroundColor(highlightColor);
				ImageView imgLabel = (ImageView) wrapper.findViewById(R.id.accIcon);
				if (imgLabel != null) {
					imgLabel.setVisibility(View.INVISIBLE);
				}
			}
		}

		// Undoes onViewClicked: shows the row and icon again and puts back the saved background.
		@Override
		public void onViewLongClicked(View wrapper) {
			if (sortMode == Config.ESortMode.Edit) {
				wrapper.setVisibility(View.VISIBLE);
				wrapper.setBackgroundDrawable(savedBackground);
				ImageView imgLabel = (ImageView) wrapper.findViewById(R.id.accIcon);
				if (imgLabel != null) {
					imgLabel.setVisibility(View.VISIBLE);
				}
			}
		}
	};


	/**
	 * Every request code shown reloads the list on RESULT_OK; 2001 comes back from RecView and 131
	 * from ExpenseManagerController, both started from this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2001) {
			if (resultCode == RESULT_OK) {
				reloadAccounts();
			}
		}
		if (requestCode == 121) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String total = bundle.getString("Number");
				// Writes the returned Number string to the selected account's accmoney column. The
				// in-memory total becomes empty when the value is blank or not numeric, so "12.5"
				// is kept as is and "abc" becomes "".
				accountDb.updateColumn("acc_table",
						accounts.get(selectedPosition).recordId, "accmoney", total);
				ExtendedItem account = accounts.get(selectedPosition);
				if (AppUtils.isEmpty(total) || !main.isNumeric(total)) {
					account.total = "";
				} else {
					account.total = total;
				}
				accounts.set(selectedPosition, account);
				// saveAccount pushes the in-memory account through DBMethod before the list is
				// reloaded from the database.
				saveAccount(selectedPosition);
				reloadAccounts();
			}
		}
		if (requestCode == 131) {
			if (resultCode == RESULT_OK) {
				reloadAccounts();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this runs ahead of
		// setContentView; any exception is ignored.
		try {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {

		}
		super.onCreate(savedInstanceState);
		main.setLocale(this, main.languageCode);

		setContentView(R.layout.accview);
		ButterKnife.bind(this);
		// Kept so reloadAccounts can run onCreate again with the same state.
		savedState = savedInstanceState;
		AnalyticsTracker.trackScreen(this, "帳戶管理頁面");

		showLongHintOnce();

		launchIntent = this.getIntent();
		launchExtras = this.getIntent().getExtras();

		bindViews();

		accountDb = new ValneRiaDatabaseHelper(this);

		// Sets the sort button label to match the current sortMode; a fresh instance starts in
		// Normal.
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

		// Must follow bindViews and the database helper, because reloadAccounts needs accountList
		// and accountDb set.
		reloadAccounts();
		selectedPosition = accounts.size() - 1;

		applyTheme();
	}

	@Override
	protected void finalize() {
		accountDb.close();
	}

	/**
	 * Bind UI view to variable
	 */
	private void bindViews() {
		this.totalAccText = (TextView) this.findViewById(R.id.totalAcc);
		this.totalAssetText = (TextView) this.findViewById(R.id.totalAssest);
		this.totalDebtText = (TextView) this.findViewById(R.id.totalDept);
		// Each total starts as the currency sign alone until updateTotals fills in the amounts.
		totalAccText.setText(main.signName + " ");
		totalAssetText.setText(main.signName + " ");
		totalDebtText.setText(getResources().getString(R.string.acc_total_negative_assest) + main.signName + " ");

		this.recalcButton = (Button) this.findViewById(R.id.mBtnRecalc_acc);
		this.accountButton = (Button) this.findViewById(R.id.mBtnAccount_acc);
		this.transButton = (Button) this.findViewById(R.id.mBtnTrans_acc);
		this.transDetailButton = (Button) this.findViewById(R.id.mBtnTransDetail_acc);
		this.editButton = (Button) this.findViewById(R.id.mBtnEdit);
		this.sortButton = (Button) this.findViewById(R.id.mBtnSort);


		accountList = (ListView) this.findViewById(R.id.acclist);

		// Drag listeners are attached only when sorting is enabled in main and the list is a
		// DragNDropListView. Dragging starts disabled until toggleSortMode turns it on.
		if (main.sortEnabled) {
			if (accountList instanceof DragNDropListView) {
				((DragNDropListView) accountList).setDropListener(dropListener);
				((DragNDropListView) accountList).setRemoveListener(removeListener);
				((DragNDropListView) accountList).setDragListener(dragListener);
				((DragNDropListView) accountList).setDragEnable(false);
			}
		}

		accountList.setOnItemClickListener(itemClickListener);
		accountList.setOnItemLongClickListener(itemLongClickListener);
	}

	/**
	 * Shows the long-press hint only while main.alertThree is false, then stores true under
	 * keyAlert3 and in main.alertThree so this check skips the hint afterwards.
	 */
	private void showLongHintOnce() {
		if (!main.alertThree) {
			main.showToastWithDuration(this, getResources().getString(R.string.acc_longhint), true);

			SharedPreferences.Editor setEditor = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			setEditor.putBoolean("keyAlert3", true);
			setEditor.commit();
			main.alertThree = true;
		}
	}

	/**
	 * Writes one account's money through DBMethod, rebinds the adapter and recomputes the totals.
	 */
	private void saveAccount(int index) {
		DBMethod dbHelper = new DBMethod();
		dbHelper.updateAccountMoney(this, accounts.get(index));
		accountList.setAdapter(accountAdapter);
		updateTotals();
	}

	/**
	 * Adds each account's multiply2 of total and version to allMoney first. It then parses the
	 * icon with every m removed: "m11" gives 11 and goes to debts, and "m3" gives 3 and goes to
	 * assets. "mx" throws NumberFormatException, which is caught, so that account counts toward
	 * allMoney only. debts goes through negate2 before display.
	 */
	private void updateTotals() {
		String assets = "";
		String debts = "";
		String allMoney = "";
		for (ExtendedItem account : accounts) {
			allMoney = DecimalUtils.add2(allMoney, DecimalUtils.multiply2(account.total, account.version));

			try {
				Integer res = Integer.valueOf(account.icon.replace("m", ""));
				switch (res) {
					case 11:
						debts = DecimalUtils.add2(debts, DecimalUtils.multiply2(account.total, account.version));
						break;
					default:
						assets = DecimalUtils.add2(assets, DecimalUtils.multiply2(account.total, account.version));
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		debts = DecimalUtils.negate2(debts);
		totalAccText.setText(getResources().getString(R.string.acc_total)
				+ main.signName + " " + main.formatAmount(allMoney));
		totalAssetText.setText(getResources().getString(R.string.acc_total_assest)
				+ main.signName + " " + main.formatAmount(assets)
				+ "   " + getResources().getString(R.string.acc_total_negative_assest)
				+ main.signName + " " + main.formatAmount(debts));
		totalAccText.setText(main.signName + main.formatAmount(allMoney));
		totalAssetText.setText(main.signName + main.formatAmount(assets));
		totalDebtText.setText(main.signName + main.formatAmount(debts));
	}

	/**
	 * After a save where both extra and note are filled, the account goes through
	 * syncEInvoiceCard, which reloads when the sync answers. Every other outcome, including a
	 * dialog that did not save, reloads at once.
	 */
	private void openAccountDialog(boolean canCancel, ExtendedItem account) {
		AccountDialog dialog = new AccountDialog();
		dialog.show(this, canCancel, account, new KindDialog.AccountSavedListener() {
			@Override
			public void onAccountSaved(boolean az, ExtendedItem account) {
				if (az) {
					if (!AppUtils.isEmpty(account.extra)
							&& !AppUtils.isEmpty(account.note)) {
						syncEInvoiceCard(account);
					} else {
						reloadAccounts();
					}
				} else {
					reloadAccounts();
				}
			}
		});
	}

	/**
	 * Sends extra as the card number, note as the password and the record id, asking for a
	 * one-month sync range.
	 */
	private void syncEInvoiceCard(ExtendedItem account) {
		String trackPrefix = "";
		AnalyticsTracker.trackManage(this, trackPrefix);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("cardNo", account.extra);
		map.put("cardPass", account.note);
		map.put("cardAccountId", String.valueOf(account.recordId));

		EInvoiceHelper helper = new EInvoiceHelper(this);
		helper.syncEasycard(this, map, EInvoiceHelper.EInvoiceDateRangeMode.OneMonth, false, new EInvoiceHelper.ResultCallback() {
			@Override
			public void onResult(boolean z, String str) {
				// Success and failure differ only in the name that is logged and tracked.
				String trackName;
				if (z) {
					trackName = "悠遊卡-自動同步成功";
					Logger.logError(trackName);
					AnalyticsTracker.trackFinance(AccView.this, trackName);
				} else {
					trackName = "悠遊卡-自動同步失敗";
					Logger.logError(trackName);
					AnalyticsTracker.trackFinance(AccView.this, trackName);
				}
				// The saved account, and any records the sync filed under it, are listed once it answers.
				if (!AccView.this.isFinishing()) {
					// Posted through runOnUiThread because reloadAccounts touches views; if the
					// result already arrives on the UI thread, the reload runs immediately.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reloadAccounts();
						}
					});
				}
			}
		});
	}

	/**
	 * Flips editMode, relabels the edit button and has the adapter redraw its rows in the new
	 * mode.
	 */
	private void toggleEditMode() {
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
		accountAdapter.setEditMode(editMode);
		accountAdapter.notifyDataSetChanged();
	}

	/**
	 * Flips sortMode and switches dragging on or off with it, so rows can be dragged only while
	 * the button shows its done label.
	 */
	private void toggleSortMode() {
		switch (sortMode) {
			case Normal:
				sortMode = Config.ESortMode.Edit;
				sortButton.setText(getString(R.string.btn_sort_done));
				if (accountList instanceof DragNDropListView) {
					((DragNDropListView) accountList).setDragEnable(true);
				}
				break;
			case Edit:
				sortMode = Config.ESortMode.Normal;
				sortButton.setText(getString(R.string.btn_sort));
				if (accountList instanceof DragNDropListView) {
					((DragNDropListView) accountList).setDragEnable(false);
				}
				break;
		}
		accountAdapter.setSortMode(sortMode);
		accountAdapter.notifyDataSetChanged();
	}

	/**
	 * The chosen item index goes straight to handleMenuChoice, so the order added here (detail,
	 * edit, recalc, delete) must match its options 0 to 3; the first item starts checked.
	 */
	private void showItemMenu() {
		ArrayList<String> menuList = new ArrayList<String>();
		menuList.add(getResources().getString(R.string.acc_detail));
		menuList.add(getResources().getString(R.string.acc_edit));
		menuList.add(getResources().getString(R.string.acc_recalc));
		menuList.add(getResources().getString(R.string.acc_del));
		CharSequence[] menuOptions = menuList.toArray(new String[menuList.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(AccView.this);
		builder.setSingleChoiceItems(menuOptions, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface _dialog, int item) {
				_dialog.cancel();
				handleMenuChoice(item);
			}
		});
		builder.setTitle(getResources().getString(R.string.main_menu3_title));
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface _dialog, int which) {
				_dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Every option reads accounts at selectedPosition, which the click listeners set just before
	 * opening the menu.
	 */
	private void handleMenuChoice(int option) {
		if (option == 0) {
			AnalyticsTracker.trackManage(this, "帳戶管理-前往明細");
			final Intent intent = new Intent();
			intent.setClass(this, RecView.class);
			Bundle recset = new Bundle();
			recset.putString("account",
					Integer.toString(accounts.get(selectedPosition).recordId));
			// RecView opens for this account's id with wedget set to 1; request code 2001 reloads
			// the list when it returns OK.
			recset.putInt("wedget", 1);
			intent.putExtras(recset);
			this.startActivityForResult(intent, 2001);
		} else if (option == 1) {
			AnalyticsTracker.trackManage(this, "");
			// Editing passes false for canCancel, unlike adding a new account.
			openAccountDialog(false, accounts.get(selectedPosition));
		} else if (option == 2) {
			AnalyticsTracker.trackManage(this, "");
			saveAccount(selectedPosition);
			reloadAccounts();
			main.showToast(this, getString(R.string.msg_recalc_acc));
		} else if (option == 3) {
			AnalyticsTracker.trackManage(this, "");
			// Deletion is refused while only one account remains, so this menu never empties the
			// list.
			if (accounts.size() <= 1) {
				AnalyticsTracker.trackManage(this, "帳戶管理-刪除帳戶-至少保留一個分類");
				Toast.makeText(this, getResources().getString(R.string.msg_delete_limit1),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The account is captured before the confirmation, so the delete targets it even if
			// the list is reloaded while the dialog is open.
			final ExtendedItem account = accounts.get(selectedPosition);
			DialogUtilis.showRetryConfirmDialog(AccView.this,
					getString(R.string.dlg_del_title), getString(R.string.dlg_del_title2),
					String.format(getString(R.string.dlg_del_acc_msg),
							account.title, account.total),
					getString(R.string.dlg_del_msg2), new DialogUtilis.ConfirmCallback() {
						@Override
						public void onConfirm(boolean ok) {
							if (ok) {
								AnalyticsTracker.trackManage(AccView.this, "");
								accountDb.deleteAccount(account.recordId);
								reloadAccounts();
								Toast.makeText(AccView.this,
										getResources().getString(R.string.acc_deleted),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}

	/**
	 * Rewrites accsort for every account in the loaded order, counting down from 10000 by 10: the
	 * first gets 9990, the second 9980 and the tenth 9900. It runs on every reload.
	 */
	private void resetSortOrder() {
		int level = 10000;
		for (ExtendedItem account : accounts) {
			level -= 10;
			account.level = level;
			accountDb.updateColumn("acc_table", account.recordId,
					"accsort", Integer.toString(level));

		}
	}

	/**
	 * While the views are not yet bound, this runs onCreate instead, which binds them and then
	 * calls back here.
	 */
	public void reloadAccounts() {
		if (accountList == null) {
			onCreate(savedState);
		} else {
			DBMethod dbHelper = new DBMethod();
			accounts = dbHelper.loadAccounts((Context) this);
			// The adapter is created once and later handed each new list. Both modes are reapplied
			// so a reload keeps the current edit and sort state.
			if (accountAdapter == null) {
				accountAdapter = new AccountAdapter(this, accounts);
			} else {
				accountAdapter.setAccounts(accounts);
			}
			accountAdapter.setEditMode(editMode);
			accountAdapter.setSortMode(sortMode);
			accountAdapter.notifyDataSetChanged();
			accountList.setAdapter(accountAdapter);
			resetSortOrder();
			updateTotals();
		}
	}

	/**
	 * One handler serves all seven buttons and dispatches on the view id; every button vibrates
	 * first.
	 */
	@OnClick({R.id.mBtnBack_acc, R.id.mBtnRecalc_acc, R.id.mBtnAccount_acc,
			R.id.mBtnTrans_acc, R.id.mBtnTransDetail_acc, R.id.mBtnEdit, R.id.mBtnSort})
	public void onViewClicked(View view) {
		main.vibrate2(this);
		Intent intent;
		Bundle recset;
		switch (view.getId()) {
			case R.id.mBtnBack_acc:
				// Returns result code 0 with the launching intent before closing.
				setResult(0, launchIntent);
				finish();
				break;
			case R.id.mBtnRecalc_acc:
				AnalyticsTracker.trackManage(this, "");
				// Recalculates each account in turn; saveAccount rebinds the adapter and redoes
				// the totals on every pass.
				for (int index = 0; index < accounts.size(); index++) {
					saveAccount(index);
				}
				main.showToastWithDuration(this,
						this.getResources().getString(R.string.acc_resum), false);
				break;
			case R.id.mBtnAccount_acc:
				AnalyticsTracker.trackManage(this, "");
				// An empty ExtendedItem with canCancel true is used to add a new account.
				openAccountDialog(true, new ExtendedItem());
				break;
			case R.id.mBtnTrans_acc:
				AnalyticsTracker.trackManage(this, "帳戶管理-前往轉帳");
				intent = new Intent();
				intent.setClass(this, ExpenseManagerController.class);
				recset = new Bundle();
				// modeType 3 is passed to ExpenseManagerController; request code 131 reloads the
				// list when it returns OK.
				recset.putInt("modeType", 3);
				intent.putExtras(recset);
				startActivityForResult(intent, 131);
				break;
			case R.id.mBtnTransDetail_acc:
				AnalyticsTracker.trackManage(this, "");
				intent = new Intent();
				intent.setClass(this, RecView.class);
				recset = new Bundle();
				// RecView gets trans set to "1" instead of an account id, with the same 2001
				// reload on return.
				recset.putString("trans", "1");
				recset.putInt("wedget", 1);
				intent.putExtras(recset);
				startActivityForResult(intent, 2001);
				break;
			case R.id.mBtnEdit:
				AnalyticsTracker.trackManage(this, "");
				toggleEditMode();
				break;
			case R.id.mBtnSort:
				AnalyticsTracker.trackManage(this, "");
				toggleSortMode();
				break;
			default:
				break;
		}
	}

	/**
	 * Applies theme resources: backgrounds for the header, body and footer, a colour state list
	 * for the back and edit buttons, and a single colour for the other buttons.
	 */
	private void applyTheme() {
		ThemeLib themeLib = new ThemeLib(this);
		((RelativeLayout) findViewById(R.id.listHeader))
				.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.HeaderBG));
		((LinearLayout) findViewById(R.id.bg_accview))
				.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BG));
		((RelativeLayout) findViewById(R.id.listFooter_acc))
				.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BottomBtnBG));
		((Button) findViewById(R.id.mBtnBack_acc)).setTextColor(
				ContextCompat.getColorStateList(this, themeLib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
		recalcButton.setTextColor(
				ContextCompat.getColor(this, themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
		accountButton.setTextColor(
				ContextCompat.getColor(this, themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
		transButton.setTextColor(
				ContextCompat.getColor(this, themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
		transDetailButton.setTextColor(
				ContextCompat.getColor(this, themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
		editButton.setTextColor(
				ContextCompat.getColorStateList(this, themeLib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
		sortButton.setTextColor(
				ContextCompat.getColor(this, themeLib.getBgResource(ThemeLib.EBgMode.BtnTextColor)));
	}
}
