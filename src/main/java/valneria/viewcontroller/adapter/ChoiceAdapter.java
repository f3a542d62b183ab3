/*
 * Shows a list of choices, each with one line of text and an icon, built from model items or from
 * plain strings. The first constructor takes titles from BaseItem entries, or keys when the first
 * entry is an ExtendedItem, and looks up each entry's icon name. The second gives every string the
 * same icon resource. getIconRes and getText substitute a fallback icon or placeholder text where
 * an entry has no icon or the list is empty.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.valneria.R;

import valneria.model.BaseItem;
import valneria.model.ExtendedItem;
import valneria.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import com.lib.valneria.main;

public class ChoiceAdapter extends BaseAdapter {
	public ChoiceAdapter(Context context, List<? extends BaseItem> items) {
		this.items = new ArrayList<String>();
		this.icons = new ArrayList<Integer>();
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		// Only the first entry is checked: when it is an ExtendedItem, every entry is cast to
		// ExtendedItem and its key is shown instead of its title.
		if (items.size() > 0 && items.get(0) instanceof ExtendedItem) {
			for (int i = 0; i < items.size(); i++) {
				ExtendedItem item = (ExtendedItem) items.get(i);
				this.items.add(item.key);
				// Zero marks an icon name that could not be resolved; getIconRes later swaps it
				// for the fallback.
				this.icons.add(Integer.valueOf(main.resolveDrawable(context, item.icon, 0)));
			}
		} else {
			for (BaseItem item : items) {
				this.items.add(item.title);
				this.icons.add(Integer.valueOf(main.resolveDrawable(context, item.icon, 0)));
			}
		}
	}

	List<String> items = null;
	List<Integer> icons = null;
	private Context context = null;

	public ChoiceAdapter(Context context, List<String> i, int resource) {
		inflater = LayoutInflater.from(context);
		this.items = i;
		this.icons = new ArrayList<Integer>();
		if (i != null) {
			for (int a = 0; a < i.size(); a++) {
				this.icons.add(new Integer(resource));
			}
		}
		this.context = context;
	}

	private LayoutInflater inflater;

	public String getText(int pos) {
		// An empty list yields a prompt to add an item, whatever position is asked for.
		return items.size() == 0 ? context.getResources().getString(R.string.plz_add_new_item) : items.get(pos);
	}

	public int getIconRes(int pos) {
		int rb = R.drawable.k99;
		if (icons.size() == 0) {
			rb = R.drawable.k99;
		} else {
			// A zero entry is replaced by the fallback icon and stored back, so later calls read
			// the fallback directly.
			if (icons.get(pos) == 0) {
				rb = R.drawable.k99;
				icons.set(pos, rb);
			} else
				rb = icons.get(pos);
		}
		return rb;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object or id is exposed, so callers must use getText or getIconRes with the
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChoiceHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_choice, null);
			holder = new ChoiceHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ChoiceHolder) convertView.getTag();
		}
		// An exception while filling the row is printed and the row is returned as it is, possibly
		// still showing a recycled entry.
		try {
			holder.icon.setImageResource(getIconRes(position));
			holder.text.setText(items.get(position));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ChoiceHolder {
		ImageView icon;
		TextView text;
	}
}
