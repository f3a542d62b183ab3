/*
 * Lists recurring transactions with account name, cycle label, date range, remark, signed amount
 * and category icon. reload pulls the cycle records and the account, category and sub-kind lists,
 * drops null records, and copies the matching icon, sub-kind title and account title onto each
 * record by type, 1 for expense and 2 for income. getView only reads those copied fields, so
 * reload must run before the list is drawn. removeCycle deletes a record, writes the remaining
 * list back to preferences as JSON and refreshes the view.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.helper.CycleHelper;
import valneria.helper.KindDialog;
import valneria.helper.database.DBMethod;
import valneria.model.ExtendedItem;
import valneria.model.MoneyItem;
import valneria.model.RateItem;
import valneria.model.RecordList;
import valneria.model.SimpleItem;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CycleAdapter extends BaseAdapter {
	private ArrayList<TransactionRecord> cycles = null;
	private List<ExtendedItem> accounts = null;
	private List<MoneyItem> expenseCategories = null;
	private List<MoneyItem> incomeCategories = null;
	private List<RateItem> expenseKinds = null;
	private List<RateItem> incomeKinds = null;
	private List<SimpleItem> sources = null;
	private Context context = null;
	private Config.EEditMode editMode = Config.EEditMode.Normal;
	private Config.ESortMode sortMode = Config.ESortMode.Normal;
	/**
	 * Cycle labels, indexed by each record's cycle value in getView.
	 */
	private List<String> labels = null;

	public List<TransactionRecord> getCycles() {
		return this.cycles;
	}

	/**
	 * Each call rebuilds every list from scratch, replacing records that were held before.
	 */
	public void reload() {
		DBMethod method = new DBMethod();
		this.cycles = new CycleHelper().getCycleItems(this.context);
		this.accounts = method.loadAccounts(this.context);
		this.expenseCategories = method.loadKinds(this.context, DBMethod.EKindMode.expense);
		this.incomeCategories = method.loadKinds(this.context, DBMethod.EKindMode.income);

		this.expenseKinds = method.loadAllSubKinds(this.context, DBMethod.EKindMode.expense);
		this.incomeKinds = method.loadAllSubKinds(this.context, DBMethod.EKindMode.income);

		this.sources = method.loadItems(this.context);
		for (int a = 0; a < cycles.size(); a++) {
			TransactionRecord item = cycles.get(a);
			if (item == null) {
				cycles.remove(a);
				// the next record has moved into this index
				a--;
			} else {
				if (item.type == 1) {
					// Each lookup uses the index returned by findIndexByCode, so a record whose
					// kind, sub-kind or account id is absent from the loaded lists is not handled
					// here.
					item.icon = expenseCategories.get(KindDialog.findIndexByCode(expenseCategories, item.kindId)).icon;
					item.subKindTitle = expenseKinds.get(KindDialog.findIndexByCode(expenseKinds, item.subKindId)).title;
					item.accountTitle = accounts.get(KindDialog.findIndexByCode(accounts, item.accountId)).title;
				} else if (item.type == 2) {
					item.icon = incomeCategories.get(KindDialog.findIndexByCode(incomeCategories, item.kindId)).icon;
					item.subKindTitle = incomeKinds.get(KindDialog.findIndexByCode(incomeKinds, item.subKindId)).title;
					item.accountTitle = accounts.get(KindDialog.findIndexByCode(accounts, item.accountId)).title;
				}
			}
		}
	}

	public CycleAdapter(Context c) {
		this.context = c;
		this.inflater = LayoutInflater.from(c);
		this.labels = CycleHelper.getCycleTitles(c);
	}

	@Override
	public int getCount() {
		// Before the first reload the list is null, and the count is zero so nothing is drawn.
		return this.cycles == null ? 0 : this.cycles.size();
	}

	@Override
	public Object getItem(int position) {
		return this.cycles.get(position) == null ? null : this.cycles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private LayoutInflater inflater;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CycleHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.cycleview_layout, null);
			holder = new CycleHolder();
			holder.name = (TextView) convertView.findViewById(R.id.fName);
			holder.money = (TextView) convertView.findViewById(R.id.fMoney);
			holder.date = (TextView) convertView.findViewById(R.id.fDate);
			holder.kind = (TextView) convertView.findViewById(R.id.fKind);
			holder.icon = (ImageView) convertView.findViewById(R.id.fIcon);
			convertView.setTag(holder);
		} else {
			holder = (CycleHolder) convertView.getTag();
		}
		TransactionRecord item = cycles.get(position);
		holder.name.setText(String.format("%s,%s", item.accountTitle, labels.get(item.cycle)));
		holder.date.setText(String.format("(%s ~ %s)", item.date, item.endDate));
		holder.kind.setText(item.remark);
		// Income shows blue with the in sign and an income icon; expense shows red with the out
		// sign. Any other type leaves the recycled row's amount and icon unchanged.
		if (item.type == 2) {
			holder.money.setTextColor(ContextCompat.getColor(context, R.color.blue));
			holder.money.setText(main.inSign + " " + main.signName + " " + main.formatAmount(item.money));
			holder.icon.setImageResource(main.resolveDrawableI99(context, item.icon));
		}
		if (item.type == 1) {
			holder.money.setTextColor(ContextCompat.getColor(context, R.color.red));
			holder.money.setText(main.outSign + " " + main.signName + " " + main.formatAmount(item.money));
			holder.icon.setImageResource(main.resolveDrawableK99(context, item.icon));
		}
		return convertView;
	}

	public void removeCycle(int index) {
		// An index outside the list is ignored, with nothing saved and no refresh.
		if (index >= 0 && index < this.cycles.size()) {
			Gson gSon = new Gson();
			this.cycles.remove(index);
			RecordList items = new RecordList();
			items.records = this.cycles;
			// The whole remaining list, including titles and icons copied in by reload, is saved
			// under "CycleDatas" in preferences.
			AppUtils.putStringPref(this.context, "CycleDatas", gSon.toJson(items));
			this.notifyDataSetChanged();
		}
	}

	private class CycleHolder {
		TextView name;
		TextView money;
		TextView date;
		TextView kind;
		ImageView icon;
	}
}
