/*
 * Supplies the rows of a sliding menu list. buildMenu fills one flat list of DataExpandModel
 * entries: height 1 marks a header row and height 2 marks a sub-row, and getView uses that value
 * to choose which of two view groups to show. Only the database header (id 5) is expandable.
 * Tapping it rebuilds the list with or without its five sub-rows and then calls
 * notifyDataSetChanged, so expansion state exists only as the items buildMenu produced. Which
 * headers appear depends on FeatureFlags and on showMagazine, which setShowMagazine changes before
 * rebuilding.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.FeatureFlags;
import valneria.helper.badge.NewBadgeManager;
import valneria.model.DataExpandModel;
import valneria.model.DataExpandModel.EAction;

import java.util.ArrayList;
import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class MenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<DataExpandModel> items = new ArrayList<DataExpandModel>();
	private Context context = null;
	/**
	 * Applied once to every title and icon when a row view is first inflated; recycled views keep
	 * it.
	 */
	private final float dimAlpha = 0.7f;
	/**
	 * Read only inside buildMenu, so a change takes effect through setShowMagazine, which rebuilds
	 * the list.
	 */
	private boolean showMagazine = false;

	public MenuAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.buildMenu(0);
	}

	/**
	 * Clears items and refills them in display order. posiotion is the id of the header to expand,
	 * and only 5 has sub-rows, so 0 or any other value gives the collapsed menu. For example,
	 * buildMenu(5) inserts ids 51 to 55 right after the database header and before the magazine,
	 * coupon and Line headers.
	 */
	private void buildMenu(int posiotion) {
		items.clear();
		if (FeatureFlags.isSupported()) {
			addItem(1, context.getString(R.string.menu_pay_center), R.drawable.icon_menu_pay,
					false, EAction.Pay);
			if (FeatureFlags.isTraditionalChinese()) {
				addItem(2, "點數商城", R.drawable.icon_menu_store, false, EAction.Store);
				addItem(3, "成就系統", R.drawable.icon_menu_achivement, false,
						EAction.Achievement);
			}
		}

		addItem(4, context.getString(R.string.menu_cyclepay_remind),
				R.drawable.icon_menu_cyclepay, false, EAction.CyclePay);

		// database
		addItem(5, context.getString(R.string.menu_database),
				R.drawable.icon_menu_data, true, EAction.DatabaseMneu);

		if (posiotion == 5) {
			// The database header is the last item added so far, so items.size() - 1 is its index.
			// Marking it checked makes getView show the up arrow and makes the next tap collapse
			// the group.
			DataExpandModel expand05 = items.get(items.size() - 1);
			expand05.isChecked = true;
			// Each sub-row receives the parent's id (5) as its option, which addSubItem stores in
			// count.
			addSubItem(51, context.getString(R.string.main_menu4_7),
					R.drawable.icon_cloud, expand05.selectedIndex, EAction.CWCloud);
			addSubItem(52, context.getString(R.string.main_menu4_5),
					R.drawable.icon_menu_data, expand05.selectedIndex, EAction.BackupDB);
			addSubItem(53, context.getString(R.string.main_menu4_6),
					R.drawable.icon_menu_data, expand05.selectedIndex,
					EAction.RestoreDB);
			addSubItem(54, context.getString(R.string.main_menu4_3),
					R.drawable.icon_file, expand05.selectedIndex,
					EAction.ExportExcel);
			addSubItem(55, context.getString(R.string.main_menu4_4),
					R.drawable.icon_file, expand05.selectedIndex,
					EAction.ExportCSV);

		}

		if (FeatureFlags.isSupported()) {
			if (showMagazine) {
				addItem(6, context.getString(R.string.main_menu_magzine),
						R.drawable.icon_menu_magazine, false, EAction.MAGAZINE);
			}
			addItem(7, context.getString(R.string.main_menu_coupon),
					R.drawable.icon_menu_coupon, false, EAction.COUPON);
			addItem(8, "加入Line", R.drawable.icon_menu_line, false,
					EAction.LineJoin);
		}
	}

	private class MenuViewHolder {
		LinearLayout headerGroup;
		LinearLayout subGroup;

		TextView titleView;
		ImageView iconView;

		TextView subTitleView;
		ImageView subIconView;
		ImageView expandIconView;
		Badge badge;
		View badgeView;
	}

	/**
	 * When FeatureFlags.isSupported() is false, the rebuilt menu has the database group expanded;
	 * otherwise it comes back collapsed.
	 */
	public void setShowMagazine(boolean isShow) {
		showMagazine = isShow;
		if (FeatureFlags.isSupported()) {
			buildMenu(0);
		} else {
			buildMenu(5);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(
					R.layout.main_slidingmenu_listview, null);

			holder = new MenuViewHolder();
			holder.headerGroup = (LinearLayout) convertView
					.findViewById(R.id.group1);
			holder.subGroup = (LinearLayout) convertView
					.findViewById(R.id.group2);

			holder.titleView = (TextView) convertView
					.findViewById(R.id.title);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.icon);

			holder.subTitleView = (TextView) convertView
					.findViewById(R.id.subTitle);
			holder.subIconView = (ImageView) convertView
					.findViewById(R.id.subIcon);
			holder.expandIconView = (ImageView) convertView
					.findViewById(R.id.icon_expand);
			holder.badgeView = convertView.findViewById(R.id.badge_view);
			// The badge is created once per inflated view and bound to badge_view; later rows only
			// change its number.
			holder.badge = new QBadgeView(context).bindTarget(holder.badgeView);
			holder.badge.setBadgeGravity(Gravity.TOP | Gravity.END);

			holder.titleView.setAlpha(dimAlpha);
			holder.iconView.setAlpha(dimAlpha);

			holder.subTitleView.setAlpha(dimAlpha);
			holder.subIconView.setAlpha(dimAlpha);

			convertView.setTag(holder);
		} else {
			holder = (MenuViewHolder) convertView.getTag();
		}

		// Cleared first so that a view recycled from the store or achievement row does not carry
		// its count into another row.
		holder.badge.setBadgeNumber(0);
		DataExpandModel item = items.get(position);
		if (item.height == 1) {

			holder.headerGroup.setVisibility(View.VISIBLE);
			holder.subGroup.setVisibility(View.GONE);

			holder.titleView.setText(items.get(position).label);
			holder.iconView.setImageResource(items.get(position).width);

			if (item.isEnabled == true) {
				holder.expandIconView.setVisibility(View.VISIBLE);
				if (!item.isChecked) {
					holder.expandIconView
							.setImageResource(R.drawable.icon_down);
				} else {
					holder.expandIconView.setImageResource(R.drawable.icon_up);
				}

				// The position is stored as a tag so the listener reads the row index from the
				// clicked view at click time.
				holder.headerGroup.setTag(position);
				holder.headerGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						main.vibrate2(context);
						int pos = (Integer) v.getTag();
						DataExpandModel data = items.get(pos);
						// A checked header collapses through buildMenu(0); otherwise the list
						// expands the header's own id, which only changes the menu for id 5.
						if (data.isChecked) {
							buildMenu(0);
						} else {
							buildMenu(data.selectedIndex);
						}
						notifyDataSetChanged();
					}
				});
			} else {
				holder.expandIconView.setVisibility(View.GONE);
				// Removes the toggle a recycled view may still hold from the expandable database
				// header.
				holder.headerGroup.setOnClickListener(null);
				holder.headerGroup.setClickable(false);
			}

			// Position 0 is whichever header comes first under the current flags: pay center when
			// supported, otherwise the cycle-pay reminder. It always gets the #CCCCCC background
			// and the hot icon, which replaces any expand arrow.
			if (position == 0) {
				holder.headerGroup.setBackgroundColor((Color
						.parseColor("#CCCCCC")));
				holder.expandIconView.setVisibility(View.VISIBLE);
				holder.expandIconView.setImageResource(R.drawable.icon_hot);

			} else {
				if (FeatureFlags.isSupported() && FeatureFlags.isTraditionalChinese()) {
					// Ids 2 and 3 are added only under these same two flags (see buildMenu). Those
					// rows get the new icon, and their badge numbers come from NewBadgeManager for
					// Market and Achievement respectively.
					if (items.get(position).selectedIndex == 2
							|| items.get(position).selectedIndex == 3) {
						holder.expandIconView.setVisibility(View.VISIBLE);
						holder.expandIconView
								.setImageResource(R.drawable.icon_new);
					}
					if (items.get(position).selectedIndex == 2) {
						holder.badge.setBadgeNumber(NewBadgeManager
										.getBadgeCount(
												context,
												NewBadgeManager.NewBadgeMode.Market));
					}
					if (items.get(position).selectedIndex == 3) {
						holder.badge.setBadgeNumber(NewBadgeManager
										.getBadgeCount(
												context,
												NewBadgeManager.NewBadgeMode.Achievement));
					}
				}
				if ((showMagazine && item.action == EAction.MAGAZINE)
						|| item.action == EAction.COUPON) {
				}
				// Resets the background a recycled view may have received at position 0.
				holder.headerGroup.setBackgroundColor(Color.TRANSPARENT);
			}

		} else if (item.height == 2) {

			holder.headerGroup.setVisibility(View.GONE);
			holder.subGroup.setVisibility(View.VISIBLE);

			holder.subTitleView.setText(items.get(position).label);
			holder.subIconView.setImageResource(items.get(position).width);

		}

		return convertView;
	}

	/**
	 * Builds a header row: width carries the icon drawable id and height 1 selects the header
	 * group in getView. isEnabled is only ever set to true here, so a false argument leaves the
	 * DataExpandModel default.
	 */
	private DataExpandModel addItem(int _selectedIndex, String _label,
									int _iconLocation, boolean _isEnabled,
									EAction action) {
		DataExpandModel item = new DataExpandModel();

		item.selectedIndex = _selectedIndex;

		item.label = _label;
		item.width = _iconLocation;
		item.isChecked = false;
		item.height = 1;
		if (_isEnabled == true) {
			item.isEnabled = true;
		}
		item.action = action;
		items.add(item);

		return item;
	}

	/**
	 * Builds a sub-row: height 2 routes it to subGroup in getView, width carries the icon drawable
	 * id, and count records the parent id passed as _option.
	 */
	private DataExpandModel addSubItem(int _selectedIndex, String _label,
									   int _iconLocation, int _option, EAction action) {
		DataExpandModel subItem = new DataExpandModel();

		subItem.selectedIndex = _selectedIndex;

		subItem.label = _label;
		subItem.width = _iconLocation;
		subItem.count = _option;
		subItem.height = 2;
		subItem.isEnabled = false;
		items.add(subItem);

		subItem.action = action;
		return subItem;

	}
}
