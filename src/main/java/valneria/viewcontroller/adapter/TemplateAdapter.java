/*
 * Feeds a list view with saved transaction templates grouped by type, and inserts a header row
 * wherever the type changes. reload() rebuilds the list from TempletStore and fills each record's
 * icon, account titles and sub-kind title from database lookups. It also records the header
 * indices in sectionPositions, then renumbers and saves order values. getView() draws header or
 * item rows from that same list and index set. Drag moves arrive through onSizeChanged, which
 * saves a new order for the moved record, and deleteTemplate removes a record and reloads. Both
 * templates and sectionPositions are indexed by row position, so any change to one must be matched
 * by a rebuild of the other.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.helper.KindDialog;
import valneria.helper.TempletStore;
import valneria.helper.database.DBMethod;
import valneria.model.ExtendedItem;
import valneria.model.MoneyItem;
import valneria.model.RateItem;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;
import valneria.view.Marker;
import valneria.view.SizeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TemplateAdapter extends BaseAdapter implements SizeListener, Marker {

    private LayoutInflater inflater = null;

    /**
     * Decides whether item rows show the info and sort buttons. It is read only inside getView, so
     * rows already on screen change only once the list is redrawn after setEditMode.
     */
    private Config.EEditMode editMode = Config.EEditMode.Normal;
    private Context context = null;
    /**
     * Rows shown by the adapter. After reload it also holds the header entries, and each header is
     * the same record object as the row that follows it.
     */
    private ArrayList<TransactionRecord> templates = null;
    /**
     * Row indices of header entries in templates, kept sorted by the TreeSet; getItemViewType and
     * isSectionPosition read it.
     */
    private TreeSet<Integer> sectionPositions= new TreeSet<Integer>();

    /**
     * Caches a row's child views on the view's tag so recycled rows skip findViewById; one layout
     * holds both the header group and the item group.
     */
    private class ViewHolder {
        LinearLayout groupItem;

        LinearLayout groupSection;
        TextView textSection;

        TextView title;
        TextView remark;
        TextView money;
        ImageView icon;

        ImageView btnSort;

        RelativeLayout layoutBtnInfo;
        RelativeLayout layoutBtnSort;

        View line;
    }

    /**
     * Templates are loaded once here and again inside reload, which also builds the header rows
     * and the display titles.
     */
    public TemplateAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        templates = TempletStore.getTempletList(context);
        reload();
    }

    public void reload() {
        DBMethod dbMethod = new DBMethod();
        TempletStore templetStore = new TempletStore();

        // Cleared first because the old header indices refer to the list that is about to be
        // replaced.
        sectionPositions.clear();

        templates = TempletStore.getTempletList(context);
        // Renumbering before any headers are inserted gives the stored records orders 9990, 9980
        // and so on, in list order.
        renumberTemplates();

        // Cache data
        List<ExtendedItem> accounts = dbMethod.loadAccounts(context);
        List<MoneyItem> expenses = dbMethod.loadKinds(context, DBMethod.EKindMode.expense);
        List<MoneyItem> incomes = dbMethod.loadKinds(context, DBMethod.EKindMode.income);
        List<RateItem> subExpenses = dbMethod.loadAllSubKinds(context, DBMethod.EKindMode.expense);
        List<RateItem> subIncomes = dbMethod.loadAllSubKinds(context, DBMethod.EKindMode.income);

        // If any lookup table is empty, the method stops here: the list then has no header rows
        // and no filled titles or icons, and its only renumbering is the one above.
        if(accounts.size() == 0 || incomes.size() == 0 || expenses.size() == 0 || subIncomes.size() == 0 || subExpenses.size() == 0)
            return;

        // Insert a section header where the type changes and fill in display titles
        int preType = 1;
        // templates.size() grows as headers are added, so the bound is read again on every pass.
        for(int i=0;i<templates.size();++i) {
            TransactionRecord template = templates.get(i);

            int type = template.type;
            if(i == 0) {
                preType = type;
                // Adds the same record again at index i, pushing the original to i+1. The next
                // pass sees that record with an unchanged type and adds nothing, so each run of
                // one type gets exactly one header. Example: types 1,1,2 become 1,1,1,2,2 with
                // headers at 0 and 3.
                templates.add(i, template);
                sectionPositions.add(i);
            } else if (type!=preType) {
                preType = type;
                templates.add(i, template);
                sectionPositions.add(i);
            }

            // Type 1 takes its icon and sub-kind from the expense tables and type 2 from the
            // income tables; the index returned by findIndexByCode is passed straight to get().
            if(template.type == 1) {
                // icon
                int pos = KindDialog.findIndexByCode(expenses, template.kindId);
                template.icon = expenses.get(pos).icon;

                // SubKind
                pos = KindDialog.findIndexByCode(subExpenses, template.subKindId);
                template.subKindTitle = subExpenses.get(pos).title;

                // Account
                pos = KindDialog.findIndexByCode(accounts, template.accountId);
                template.accountTitle = accounts.get(pos).title;
            } else if(template.type == 2) {
                // icon
                int pos = KindDialog.findIndexByCode(incomes, template.kindId);
                template.icon = incomes.get(pos).icon;

                // SubKind
                pos = KindDialog.findIndexByCode(subIncomes, template.subKindId);
                template.subKindTitle = subIncomes.get(pos).title;

                // Account
                pos = KindDialog.findIndexByCode(accounts, template.accountId);
                template.accountTitle = accounts.get(pos).title;
            } else if(template.type == 3) {
                // icon
                template.icon = null;

                // SubKind
                template.subKindTitle = null;

                // Account
                int pos = KindDialog.findIndexByCode(accounts, template.accountId);
                template.accountTitle = accounts.get(pos).title;
                // Dest Account
                pos = KindDialog.findIndexByCode(accounts, template.accountDestId);
                template.accountDestTitle = accounts.get(pos).title;
            }
        }
        // Renumbers again now that header entries are in the list. A header shares its object with
        // the next row, so that record ends with the later order: rows A,A,B give A 9980 and B
        // 9970.
        renumberTemplates();
    }

    public void setEditMode(Config.EEditMode mode) {
        editMode = mode;
    }

    /**
     * Checks every header index one by one and gives the same answer as sectionPositions.contains.
     */
    public boolean isSectionPosition(int pos) {
        for(int v : sectionPositions) {
            if(v == pos)
                return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    @Override
    public Object getItem(int position) {
        return templates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // 1 marks a header row and 0 an item row; getView depends on these two values matching
        // getViewTypeCount.
        if(sectionPositions.contains(position)) {
            type = 1;
        } else {
            type = 0;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.templet_listview, null);

            holder = new ViewHolder();
            holder.groupItem = convertView.findViewById(R.id.group_item);
            holder.groupSection = convertView.findViewById(R.id.group_section);

            holder.textSection = convertView.findViewById(R.id.text_section);
            holder.title = convertView.findViewById(R.id.title);
            holder.remark = convertView.findViewById(R.id.remark);
            holder.money = convertView.findViewById(R.id.money);
            holder.icon = convertView.findViewById(R.id.icon);

            holder.btnSort = convertView.findViewById(R.id.btnSort);

            holder.layoutBtnInfo = convertView.findViewById(R.id.layoutBtnInfo);
            holder.layoutBtnSort = convertView.findViewById(R.id.layoutBtnSort);

            holder.line = convertView.findViewById(R.id.line);

            // The group visibility is set only when a row is first inflated. It stays correct on
            // reuse because the list view recycles only views of the same view type, as declared
            // by getViewTypeCount.
            switch(type) {
                case 0:
                    holder.groupItem.setVisibility(View.VISIBLE);
                    holder.groupSection.setVisibility(View.GONE);
                    holder.line.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.groupItem.setVisibility(View.GONE);
                    holder.groupSection.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.VISIBLE);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TransactionRecord template = templates.get(position);

        if(type == 1) {
            // Header text and colour follow the record type; a type outside 1 to 3 leaves whatever
            // text the recycled view already had.
            switch(template.type) {
                case 1:
                    holder.textSection.setText(R.string.template_expense);
                    holder.textSection.setTextColor(Color.parseColor("#e47100"));
                    break;
                case 2:
                    holder.textSection.setText(R.string.template_income);
                    holder.textSection.setTextColor(Color.parseColor("#285CBF"));
                    break;
                case 3:
                    holder.textSection.setText(R.string.template_trans);
                    holder.textSection.setTextColor(Color.parseColor("#598821"));
                    break;
            }
        } else { // template
            // Falls back to the remark when the name is empty.
            if(AppUtils.isEmpty(template.name)) {
                holder.title.setText(template.remark);
            } else {
                holder.title.setText(template.name);
            }

            // Raw money text and the default icon come first. Types 1 and 2 overwrite both, type 3
            // replaces only the money text and keeps the default icon, and any other type shows
            // them as set here.
            holder.money.setText(template.money);
            holder.icon.setImageResource(R.drawable.k99);

            if(template.type == 2) {
                holder.money.setTextColor(ContextCompat.getColor(context, R.color.blue));
                holder.money.setText(main.inSign +" "+main.signName+" "+main.formatAmount(template.money));
                holder.icon.setImageResource(main.resolveDrawableI99(context, template.icon));

                holder.remark.setText(String.format("%s,%s", template.accountTitle, template.subKindTitle));
            } else if(template.type == 1) {
                holder.money.setTextColor(ContextCompat.getColor(context, R.color.red));
                holder.money.setText(main.outSign+" "+main.signName+" "+main.formatAmount(template.money));
                holder.icon.setImageResource(main.resolveDrawableK99(context, template.icon));

                holder.remark.setText(String.format("%s,%s", template.accountTitle, template.subKindTitle));
            } else if(template.type == 3) {
                holder.money.setTextColor(ContextCompat.getColor(context, R.color.black));
                holder.money.setText(main.signName + " " + main.formatAmount(template.money));
                holder.remark.setText(String.format(context.getString(R.string.template_trans_remark_format), template.accountTitle, template.accountDestTitle));
            }

            // Applies to item rows only; header rows keep their item group hidden, so their
            // buttons never appear.
            switch(editMode) {
                case Normal:
                    holder.layoutBtnInfo.setVisibility(View.GONE);
                    holder.layoutBtnSort.setVisibility(View.GONE);
                    break;
                case Edit:
                    holder.layoutBtnInfo.setVisibility(View.VISIBLE);
                    holder.layoutBtnSort.setVisibility(View.VISIBLE);
                    break;
            }
        }

        return convertView;
    }

    /**
     * Positions count header rows too. A header position holds the same record as the next row, so
     * deleting it removes that record. reload then rebuilds headers and orders before the list is
     * told to redraw.
     */
    public void deleteTemplate(int pos) {
        if(templates!=null && pos>=0 && pos<templates.size()) {
            TempletStore templetStore = new TempletStore();
            templetStore.deleteTemplet(context, templates.get(pos).recordId);
            reload();
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the drag's start and end row positions. Header rows and unmoved drops are ignored;
     * a move between different types vibrates but saves nothing.
     */
    @Override
    public void onSizeChanged(int from, int to) {

        if(isSectionPosition(from) || isSectionPosition(to))
            return;

        if(from == to)
            return;

        main.vibrate2(context);

        TransactionRecord on = templates.get(from);
        TransactionRecord ov = templates.get(to);

        // Places the moved record 5 away from the target's order, inside the 10-step gap that
        // renumberTemplates leaves. Example: a target at 9950 gives 9945 when moving down and 9955
        // when moving up. Only this record is saved; the in-memory list and header indices stay as
        // they were.
        if (on.type == ov.type) {
            if(from<to) {
                on.order = templates.get(to).order - 5;
            } else {
                on.order = templates.get(to).order + 5;
            }

            TempletStore templetStore = new TempletStore();
            templetStore.saveTemplet(context, on, false);
        }
    }

    /**
     * Assigns descending orders in steps of 10, starting at 9990, by list position and saves every
     * entry, headers included. Example: three rows get 9990, 9980 and 9970.
     */
    public void renumberTemplates() {
        TempletStore ts = new TempletStore();
        int order = 1000*10;
        for(int i=0;i<templates.size();++i) {
            TransactionRecord v = templates.get(i);
            v.order = order - 10;
            order = v.order;
            templates.set(i, v);
            ts.saveTemplet(context, v, false);
        }
    }
}
