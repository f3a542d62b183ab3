/*
 * Feeds account rows to a list, showing each account's title, balance, rate and opening amount,
 * and reacts to rows being dragged to a new position. getView fills recycled rows through a view
 * holder and uses the current edit and sort modes to show or hide the info and sort buttons.
 * onSizeChanged saves a moved account's new sort value to the database and asks the hosting
 * AccView, if that is the context, to reload its list. The accounts list is shared by both paths,
 * so setAccounts should be followed by a list refresh.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.helper.KindDialog;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.model.ExtendedItem;
import valneria.utils.DecimalUtils;
import valneria.view.Marker;
import valneria.view.SizeListener;
import valneria.viewcontroller.AccView;

import java.util.List;

public class AccountAdapter extends BaseAdapter implements SizeListener, Marker {
	private LayoutInflater inflater;
	private List<ExtendedItem> accounts = null;
	private Context context = null;
	/**
	 * The two modes are read on every getView, so after changing them the list must be redrawn to
	 * show the buttons.
	 */
	private Config.EEditMode editMode = Config.EEditMode.Normal;
	private Config.ESortMode sortMode = Config.ESortMode.Normal;

	/**
	 * Replaces the list reference without notifying the list view.
	 */
	public void setAccounts(List<ExtendedItem> accounts) {
		this.accounts = accounts;
	}

	public void setEditMode(Config.EEditMode mode) {
		this.editMode = mode;
	}

	public void setSortMode(Config.ESortMode mode) {
		this.sortMode = mode;
	}

	public AccountAdapter(Context context, List<ExtendedItem> accounts) {
		this.inflater = LayoutInflater.from(context);
		this.accounts = accounts;
		this.context = context;
	}

	@Override
	public int getCount() {
		// The list must not be null when the list view asks for the count.
		return this.accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return this.accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccountViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the row does not take layout parameters from the list.
			convertView = inflater.inflate(R.layout.acc_rowlayout, null);
			holder = new AccountViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.accTitle);
			holder.money = (TextView) convertView.findViewById(R.id.accMoney);
			holder.initial = (TextView) convertView.findViewById(R.id.accInit);
			holder.rate = (TextView) convertView.findViewById(R.id.accRate);
			holder.icon = (ImageView) convertView.findViewById(R.id.accIcon);
			holder.infoButton = (ImageView) convertView.findViewById(R.id.btnInfo);
			holder.sortButton = (ImageView) convertView.findViewById(R.id.btnSort);
			holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnInfo);
			holder.sortLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnSort);
			convertView.setTag(holder);
		} else {
			holder = (AccountViewHolder) convertView.getTag();
		}
		ExtendedItem item = accounts.get(position);
		holder.title.setText(item.title);
		// The balance string is parsed as a float just to choose its colour: zero and positive
		// show blue, negative shows red.
		if (Float.valueOf(item.total) >= 0) {
			holder.money.setTextColor(context.getResources().getColor(R.color.blue));
		} else {
			holder.money.setTextColor(context.getResources().getColor(R.color.red));
		}
		holder.money.setText(main.signName + " " + main.formatAmount(item.total));
		// The rate line is built from the item's version field, shown as that value against one,
		// for example version 30 gives "30:1".
		holder.rate.setText(context.getResources().getString(R.string.acc_rate) + ": " + item.version + ":1");

		// The icon name loses every "m" and must then be a whole number, for example "m12" gives
		// kind 12; for special kinds the stored rate is negated before display.
		if (KindDialog.isNotSpecialKind(Integer.valueOf(item.icon.replace("m", "")))) {
			holder.initial.setText(context.getResources().getString(R.string.acc_initmon) + main.signName + " " + main.formatAmount(DecimalUtils.formatFloat(item.rate)));
		} else {
			holder.initial.setText(context.getResources().getString(R.string.acc_initnmon) + main.signName + " " + main.formatAmount(DecimalUtils.formatFloat(-item.rate)));
		}
		holder.icon.setImageResource(main.resolveDrawable(context, item.icon, R.drawable.m1));
		switch (sortMode) {
		// Any mode not listed leaves the visibility the recycled row already had.
		case Normal:
			holder.sortLayout.setVisibility(View.GONE);
			break;
		case Edit:
			holder.sortLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		switch (editMode) {
		case Normal:
			holder.infoLayout.setVisibility(View.GONE);
			break;
		case Edit:
			holder.infoLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		return convertView;
	}

	@Override
	public void onSizeChanged(int from_position, int to_position) {
		int index = to_position - from_position - 1;
		if (index != 0) {
			main.vibrate2(this.context);
			ExtendedItem fromAcc = accounts.get(from_position);
			ExtendedItem toAcc = accounts.get(to_position);
			ValneRiaDatabaseHelper helper = new ValneRiaDatabaseHelper(context);
			// The moved account's sort column becomes the target account's level plus 5; only the
			// moved account's row is written.
			helper.updateColumn("acc_table", fromAcc.recordId, "accsort", Integer.toString(toAcc.level + 5));
			// The reload happens only when the adapter was built with an AccView as its context;
			// otherwise the list keeps its old order.
			if (context instanceof AccView) {
				AccView acv = (AccView) context;
				acv.reloadAccounts();
			}
		}
	}

	private class AccountViewHolder {
		TextView title;
		TextView money;
		TextView initial;
		TextView rate;
		ImageView icon;
		ImageView sortButton;
		ImageView infoButton;
		RelativeLayout infoLayout;
		RelativeLayout sortLayout;
	}
}
