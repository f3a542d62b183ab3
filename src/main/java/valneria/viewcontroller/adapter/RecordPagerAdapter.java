/*
 * Builds the record-entry pages shown in a ViewPager (template, expense, income and transfer) and
 * relays results from the host to them. The constructor reads a Bundle: mode "1" with a modeid
 * makes one page for editing that record, and otherwise the page list depends on the recording
 * mode. Titles and fragments are built side by side, and getPageTitle uses the same position as
 * getItem, so the two must have the same length. The other methods pass template data, locations,
 * number results and refresh calls to the pages through EntryInputFragment.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.lib.valneria.R;

import valneria.config.Config;
import valneria.helper.database.DBMethod;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;
import valneria.viewcontroller.fragment.EntryInputFragment;
import valneria.viewcontroller.fragment.ExpenseFragment;
import valneria.viewcontroller.fragment.TempletFragment;
import valneria.viewcontroller.fragment.TransFragment;

import java.util.ArrayList;

/**
 * 記錄的PagerAdapter，管理TempletFragment、ExpenseFragment以及TransFragment
 */
public class RecordPagerAdapter extends FragmentPagerAdapter {
    /**
     * Pages in display order. In Normal mode without a preset, they are template, expense, income
     * and transfer at indexes 0 to 3.
     */
    private ArrayList<EntryInputFragment> fragments;
    private String[] titles = null;

    /**
     * True when the adapter was built to edit one record; methods then treat index 0 as the
     * expense page instead of index 1.
     */
    private boolean hasPresetMode = false;
    private Config.ERecordMode recordMode = Config.ERecordMode.Normal;

    /**
     * 初始化器，以標準模式建立RecordPagerAdapter
     *
     * @param context {Context}
     * @param fm
     */
    public RecordPagerAdapter(Context context, FragmentManager fm) {
        this(context, fm, null);
    }

    /**
     * 初始化器，根據所給的參數進行設定加入分頁
     * 注意:如果mode為"1"且有modeid則只會產生該筆記錄的fragment
     *
     * @param context {Context}
     * @param fm
     * @param data    {Bundle}
     */
    public RecordPagerAdapter(Context context, FragmentManager fm, Bundle data) {
        super(fm);
        String name = null;
        String modeId = null;
        String exDate = null;
        int modeType = 0;
        if (data != null) {
            name = data.getString("mode");
            modeId = data.getString("modeid");
            modeType = data.getInt("modeType");
            data.getString("kind");
            exDate = data.getString("exdate");
            // Mode_Recording defaults to 0 when absent, and a null result from fromInt falls back
            // to Normal below.
            recordMode = Config.ERecordMode.fromInt(data.getInt("Mode_Recording", 0));
        }
        if (recordMode == null)
            recordMode = Config.ERecordMode.Normal;
        if (fragments != null)
            fragments.clear();
        fragments = new ArrayList<EntryInputFragment>();
        // Single-record mode needs both mode "1" and a non-empty modeid. modeType 1 and 2 give an
        // ExpenseFragment for expense or income, and 3 gives a TransFragment; each page loads the
        // record with that id.
        if ((data != null) && !AppUtils.isEmpty(name) && !AppUtils.isEmpty(modeId)) {
            if (name.equalsIgnoreCase("1")) {
                hasPresetMode = true;
                if (modeType == 1) {
                    titles = new String[1];
                    titles[0] = context.getString(R.string.add_record_title1);
                    fragments.add(ExpenseFragment.newInstance(DBMethod.EKindMode.expense, Integer.valueOf(modeId),recordMode));
                } else if (modeType == 2) {
                    titles = new String[1];
                    titles[0] = context.getString(R.string.add_record_title2);
                    fragments.add(ExpenseFragment.newInstance(DBMethod.EKindMode.income, Integer.valueOf(modeId),recordMode));
                } else if (modeType == 3) {
                    titles = new String[1];
                    titles[0] = context.getString(R.string.add_record_title3);
                    fragments.add(TransFragment.newInstance(exDate,recordMode,Integer.valueOf(modeId)));
                }
            }
        }
        // Titles come from the recording mode only when no single-record title was set. Normal
        // gets four titles, Cycle two and Templet three, matching the pages built below.
        if (titles == null) {
            switch (recordMode) {
                case Normal:
                    titles = new String[4];
                    titles[0] = context.getString(R.string.add_record_title0);
                    titles[1] = context.getString(R.string.add_record_title1);
                    titles[2] = context.getString(R.string.add_record_title2);
                    titles[3] = context.getString(R.string.add_record_title3);
                    break;
                case Cycle:
                    titles = new String[2];
                    titles[0] = context.getString(R.string.add_record_title1);
                    titles[1] = context.getString(R.string.add_record_title2);
                    break;
                case Templet:
                    titles = new String[3];
                    titles[0] = context.getString(R.string.add_record_title1);
                    titles[1] = context.getString(R.string.add_record_title2);
                    titles[2] = context.getString(R.string.add_record_title3);
                    break;
            }
        }
        // Without a preset, the pages depend on the mode. The template page is added only in
        // Normal mode, expense and income pages always, and the transfer page in every mode except
        // Cycle. This gives 4, 2 and 3 pages.
        if (hasPresetMode == false) {
            fragments = new ArrayList<EntryInputFragment>();
            if (recordMode == Config.ERecordMode.Normal) {
                fragments.add(TempletFragment.createFragment());
            }
            fragments.add(ExpenseFragment.newInstance(DBMethod.EKindMode.expense,exDate,recordMode));
            fragments.add(ExpenseFragment.newInstance(DBMethod.EKindMode.income,exDate,recordMode));
            if (recordMode != Config.ERecordMode.Cycle)
                fragments.add(TransFragment.newInstance(exDate, recordMode));
        }
    }

    /**
     * 取得記錄的分頁總數
     */
    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * 取得指定位置的fragment物件
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * 取得指定位置的分頁標題
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * 重新整理所有分頁
     */
    public void refreshAll() {
        EntryInputFragment eif;
        // Calls onPrepareSave on every page, whatever its class.
        for (Fragment f : fragments) {
            eif = (EntryInputFragment) f;
            eif.onPrepareSave();
        }
    }

    public void updateRecord(TransactionRecord tr) {
        if (fragments != null) {
            EntryInputFragment eif;
            // The record type is used directly as a page index. This lines up with the Normal
            // layout, where 1 is expense, 2 is income and 3 is transfer; the instanceof checks
            // skip a page of the wrong class.
            eif = (EntryInputFragment) fragments.get(tr.type);
            if (tr.type == 1 || tr.type == 2) {
                if (eif instanceof ExpenseFragment) {
                    ((ExpenseFragment) eif).fillFromTemplateData(tr);
                }
            } else if (tr.type == 3) {
                if (eif instanceof TransFragment) {
                    ((TransFragment) eif).applyTemplate(tr);
                }
            }
        }
    }

    /**
     * 重新整理範本
     */
    public void refreshTemplets() {
        EntryInputFragment eif;
        for (Fragment f : fragments) {
            // Only template pages receive onPrepareSave.
            if (f instanceof TempletFragment) {
                eif = (EntryInputFragment) f;
                eif.onPrepareSave();
            }
        }
    }

    /**
     * 更新所在位置的相關資料
     *
     * @param address {String} 該所在的地址名稱
     * @param gps     {LatLng} 該所在的經緯度值
     */
    public void updateLocation(String address, LatLng gps) {
        // Every page receives the address and coordinates.
        for (Fragment f : fragments) {
            EntryInputFragment fr = (EntryInputFragment) f;
            fr.onLocationResult(address, gps);
        }
    }

    public void setExpenseMode(boolean exp) {
        EntryInputFragment eif;
        if (fragments != null && fragments.size() > 0) {
            // Uses index 0 in single-record mode and index 1 otherwise, which is the expense page
            // in Normal mode. The instanceof check skips the call when that page is not an
            // ExpenseFragment.
            eif = (EntryInputFragment) fragments.get(hasPresetMode ? 0 : 1);
            if (eif != null && eif instanceof ExpenseFragment) {
                ((ExpenseFragment) eif).setSkipReset(exp);
            }
        }
    }

    /**
     * 把傳回的值更新到指定位置的項目
     *
     * @param value {String}
     * @param index {int}
     */
    public void updateFragmentNote(String value, int index) {
        // index must be a valid page position; the value goes to that page's onNumberResult.
        EntryInputFragment eif = (EntryInputFragment) fragments.get(index);
        if (eif != null) {
            eif.onNumberResult(value);
        }
    }


    public void refreshExpenses() {
        EntryInputFragment eif;
        if (fragments != null && fragments.size() > 0) {
            // Picks the page the same way as setExpenseMode and starts its barcode scan only when
            // it is an ExpenseFragment.
            eif = (EntryInputFragment) fragments.get(hasPresetMode ? 0 : 1);
            if (eif != null && eif instanceof ExpenseFragment) {
                eif.startBarcodeScan();
            }
        }
    }
}
