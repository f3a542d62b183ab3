/*
 * Stores record templates as one JSON pref that is read and rewritten whole on every call. Each
 * method loads a fresh RecordList from the pref, works on it, and writes it back only when
 * something changed. Records returned by getTempletList or findTemplet are therefore detached:
 * editing one changes nothing until it is passed to saveTemplet.
 */
package valneria.helper;

import android.content.Context;

import com.google.gson.Gson;

import valneria.model.RecordList;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The record templates, kept like CycleHelper's recurring items as RecordList JSON, under the
 * "TempletDatas" pref.
 */
public class TempletStore {

    private static RecordList load(Context c) {
        RecordList list = null;
        try {
            // An empty pref makes Gson return null, and malformed JSON throws; both cases fall
            // through to an empty RecordList.
            list = new Gson().fromJson(AppUtils.getStringPref(c, "TempletDatas", ""), RecordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list == null ? new RecordList() : list;
    }

    private static void store(Context c, RecordList list) {
        AppUtils.putStringPref(c, "TempletDatas", new Gson().toJson(list));
    }

    /**
     * Grouped by type (expense, income, transfer), each group by its order, highest first.
     */
    public static ArrayList<TransactionRecord> getTempletList(Context c) {
        // The freshly loaded list is sorted in place and returned. For example, types 1,0,1 with
        // orders 2,5,7 come out as type 0 first, then type 1 with order 7 before order 2.
        ArrayList<TransactionRecord> templates = load(c).records;
        Collections.sort(templates, new Comparator<TransactionRecord>() {
            @Override
            public int compare(TransactionRecord a, TransactionRecord b) {
                return a.type != b.type ? Integer.compare(a.type, b.type) : Integer.compare(b.order, a.order);
            }
        });
        return templates;
    }

    /**
     * Returns the first record with this id, or null when none has it.
     */
    public TransactionRecord findTemplet(Context c, int id) {
        for (TransactionRecord r : load(c).records) {
            if (r.recordId == id) return r;
        }
        return null;
    }

    /**
     * Gives one more than the highest stored id, so an empty store gives 1; gaps left by deletions
     * are not reused.
     */
    public static int nextTempletId(Context c) {
        int maxId = 0;
        for (TransactionRecord r : load(c).records) {
            maxId = Math.max(maxId, r.recordId);
        }
        return maxId + 1;
    }

    public boolean saveTemplet(Context c, TransactionRecord item, boolean isAdd) {
        RecordList list = load(c);
        boolean saved = false;
        if (isAdd) {
            // The item is appended with whatever recordId it carries, so the caller sets that id
            // beforehand.
            list.records.add(item);
            saved = true;
        } else {
            // When editing, the first record with a matching id is replaced in place, keeping its
            // position.
            for (int i = 0; i < list.records.size(); ++i) {
                if (list.records.get(i).recordId == item.recordId) {
                    list.records.set(i, item);
                    saved = true;
                    break;
                }
            }
        }
        // An edit that matches no id returns false and leaves the pref untouched.
        if (saved) store(c, list);
        return saved;
    }

    public void deleteTemplet(Context c, int id) {
        RecordList list = load(c);
        for (int i = 0; i < list.records.size(); ++i) {
            if (list.records.get(i).recordId == id) {
                // Only the first match is removed, and nothing is written when the id is absent.
                list.records.remove(i);
                store(c, list);
                return;
            }
        }
    }
}
