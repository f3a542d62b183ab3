/*
 * Feeds a ListView with one row per MoneyItem. Each row shows a title, the item's amount and ratio
 * as formatted money, a progress bar for ratio over amount, and a kind icon. kindMode decides
 * whether rows use the expense or income signs, colours and icon sets. editMode and sortMode
 * decide whether the per-row edit and drag controls are shown, and getView reads all three on
 * every call. When a row is dragged, onSizeChanged writes a new sort value for that kind into the
 * database and asks a hosting PreView to reload.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.model.MoneyItem;
import valneria.utils.DecimalUtils;
import valneria.view.Marker;
import valneria.view.SizeListener;
import valneria.viewcontroller.PreView;

import java.util.List;

/**
 * 預算進度條的Adapter
 */
public class PreAdapter extends BaseAdapter implements SizeListener, Marker {
    /**
     * Read in getView for every row: Edit shows the edit-budget control and Normal hides it.
     */
    private Config.EEditMode editMode = Config.EEditMode.Normal;
    /**
     * Read in getView for every row: Edit shows the drag handle layout and Normal hides it.
     */
    private Config.ESortMode sortMode = Config.ESortMode.Normal;
    /**
     * expense selects red text, the out sign, the k99 icon set and kind_table in onSizeChanged;
     * any other value takes the income path with blue text, the in sign, the i99 icons and
     * in_kind_table.
     */
    private DBMethod.EKindMode kindMode;
    private Context context = null;
    /**
     * Held by reference as given; getCount and getItem call size and get on it, so it must be
     * non-null before the list asks for rows.
     */
    private List<MoneyItem> records= null;
    private LayoutInflater inflater;

    /**
     * 預算進度條元件
     */
    private class PreRowHolder{
        /**
         * 分類名稱
         */
        TextView titleText;
        /**
         * Shows the item's amount, prefixed by the pre_value1 string and the currency name.
         */
        TextView moneyText;
        /**
         * Shows the item's ratio with the expense or income sign, coloured red or blue by
         * kindMode.
         */
        TextView outText;
        /**
         * 進度條
         */
        ProgressBar progressBar;
        /**
         * 分類的icon圖示
         */
        ImageView iconImage;
        /**
         * 編輯預算的按鈕（有編輯模式才開啟的功能，平常狀態是看不到的）
         */
        ImageView infoButton;
        /**
         * 移動整個row位子（有編輯模式才開啟的功能，平常狀態是看不到的）
         */
        ImageView sortButton;
        /**
         * 編輯預算按鈕父類
         */
        RelativeLayout infoLayout;
        /**
         * 移動位子父類
         */
        RelativeLayout sortLayout;
    }

    /**
     * 初始化器
     * 給予所在的View來初始化資料
     *
     * @param context
     */
    public PreAdapter(Context context, List<MoneyItem> lists, DBMethod.EKindMode mode) {
        super();
        inflater = LayoutInflater.from(context);
        this.context = context;
        records = lists;
        kindMode = mode;
    }

    /**
     * 設定顯示的項目，有支出以及有收入
     *
     * @param lists
     */
    public void setRecords(List<MoneyItem> lists, DBMethod.EKindMode mode) {
        // Replaces the list and the mode together so icons and colours match the new rows. Nothing
        // is redrawn here, so the list shows the new rows only after the adapter is notified of a
        // data change.
        records = lists;
        kindMode = mode;
    }

    /**
     * 設定顯示編輯預算按鈕
     *
     * @param mode
     */
    public void setEditMode(Config.EEditMode mode) {
        // Takes effect when rows are next drawn, because getView applies it to each row.
        editMode = mode;
    }

    /**
     * 設定是否顯示移動位子icon
     *
     * @param mode
     */
    public void setSortMode(Config.ESortMode mode) {
        sortMode = mode;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PreRowHolder holder;
        // A new row is inflated and its child views are looked up once, then stored as the view's
        // tag. Recycled rows take the holder back from the tag instead of searching again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pre_rowlayout, null);
            holder = new PreRowHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.preTitle);
            holder.moneyText = (TextView) convertView.findViewById(R.id.preMoney);
            holder.outText = (TextView) convertView.findViewById(R.id.preOut);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.preProgress);
            holder.iconImage = (ImageView) convertView.findViewById(R.id.preIcon);
            holder.infoButton = (ImageView) convertView.findViewById(R.id.btnInfo);
            holder.sortButton = (ImageView) convertView.findViewById(R.id.btnSort);
            holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnInfo);
            holder.sortLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnSort);
            convertView.setTag(holder);
        } else
            holder = (PreRowHolder) convertView.getTag();
        // Rows are looked up by list position, so records must not change between getCount and
        // getView without a redraw.
        MoneyItem item = records.get(position);
        holder.titleText.setText(item.title);
        holder.moneyText.setText(context.getResources().getString(R.string.pre_value1) + " " + main.signName + " " + main.formatAmount(DecimalUtils.formatFloat(item.amount)));
        if (kindMode == DBMethod.EKindMode.expense) {
            holder.outText.setText(main.outSign + " " + main.signName + " " + main.formatAmount(DecimalUtils.formatFloat(item.ratio)));
            holder.outText.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            holder.outText.setText(main.inSign + " " + main.signName + " " + main.formatAmount(DecimalUtils.formatFloat(item.ratio)));
            holder.outText.setTextColor(context.getResources().getColor(R.color.blue));
        }
        // The bar value is ratio as a percent of amount, rounded and capped at 100. For amount 200
        // and ratio 50 the rate is 25. A ratio of 300 would give 150, which is clamped to 100. An
        // amount of zero or below leaves rate at 0 and skips the division.
        float preMoney = item.amount;
        float preMoneyB = item.ratio;
        int rate = 0;
        if (preMoney > 0) {
            rate = Math.round(preMoneyB * 100 / preMoney);
            if(rate > 100){
                rate = 100;
            }
        }
        holder.progressBar.setProgress(rate);
        if (kindMode == DBMethod.EKindMode.expense) {
            holder.iconImage.setImageResource(R.drawable.k99);
            holder.iconImage.setImageResource(main.resolveDrawableK99(context, item.icon));
        } else {
            holder.iconImage.setImageResource(R.drawable.i99);
            holder.iconImage.setImageResource(main.resolveDrawableI99(context, item.icon));
        }
        // Visibility is set in both cases on every call, because a recycled row keeps whatever
        // state the previous row left.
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
                break;
        }
        return convertView;
    }

    /**
     * 拖拉事件發生時被呼叫，負責更新database
     *
     * @param fromPosition
     * @param toPosition
     */
    @Override
    public void onSizeChanged(int fromPosition, int toPosition) {
        // The update runs unless toPosition is exactly fromPosition plus one. A move from 2 to 3
        // does nothing, while a move from 2 to 5 or from 4 to 1 writes a new sort value.
        if ((toPosition - fromPosition - 1) != 0) {
            main.vibrate2(context);
            MoneyItem itemA = records.get(fromPosition);
            MoneyItem itemB = records.get(toPosition);
            // The dragged item's row gets a sort value equal to the target item's kind plus 5. It
            // is written to kind_table for expenses or to in_kind_table for income.
            ValneRiaDatabaseHelper djh = new ValneRiaDatabaseHelper(context);
            if (kindMode == DBMethod.EKindMode.expense) {
                djh.updateColumn("kind_table", itemA.recordId, "sort", Integer.toString(itemB.kind+5));
            } else {
                djh.updateColumn("in_kind_table", itemA.recordId, "sort", Integer.toString(itemB.kind+5));
            }
            // Only a PreView host is reloaded; with any other context the database changes but the
            // rows on screen stay as they were.
            if(context instanceof PreView){
                ((PreView)context).reload(true);
            }
        }
    }
}
