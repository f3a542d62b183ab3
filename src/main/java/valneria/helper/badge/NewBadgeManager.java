/*
 * Keeps badge numbers for three app sections, each saved as a JSON BadgeCount string in
 * preferences under a per-mode key. Server replies enter through mergeCounts. getBadgeCount
 * reports newItem minus oldItem. markBadgesSeen copies newItem into oldItem and writes the result
 * back through the same merge. Every read and write resolves its key through getPrefKey, and reads
 * go through loadCounts, which yields zero counts when nothing is stored yet.
 */
package valneria.helper.badge;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import valneria.utils.AppUtils;

import org.json.JSONObject;

public class NewBadgeManager {

    public enum NewBadgeMode {
        Market,
        PayCenter,
        Achievement,
    }

    /**
     * Merging runs only when statusCode equals "200", ignoring case. The three sections merge in
     * order, so a missing section object throws, is caught and printed, and skips the sections
     * after it while earlier ones stay saved.
     */
    public static void updateFromServer(Context context, JSONObject jsonObject) {
        try {
            if (jsonObject.getString("statusCode").equalsIgnoreCase("200")) {
                mergeCounts(context, jsonObject.getJSONObject("market"), NewBadgeMode.Market);
                mergeCounts(context, jsonObject.getJSONObject("pay_center"), NewBadgeMode.PayCenter);
                mergeCounts(context, jsonObject.getJSONObject("achievement"), NewBadgeMode.Achievement);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getBadgeCount(Context context, NewBadgeMode mode) {
        BadgeCount mergeCount = loadCounts(context, mode);
        // Example: stored new_item 7 and old_item 4 give a badge of 3; with nothing stored both
        // are 0, giving 0.
        return mergeCount.newItem - mergeCount.oldItem;
    }

    /**
     * Does nothing until some count has been stored. Because oldItem is set equal to newItem, the
     * merge keeps that value unless the stored oldItem is already larger.
     */
    public static void markBadgesSeen(Context context, NewBadgeMode mode) {
        String key = getPrefKey(context, mode);
        Gson gson = new Gson();
        String given = AppUtils.getStringPref(context, key, "");
        if (!TextUtils.isEmpty(given)) {
            BadgeCount counts = gson.fromJson(given.toString(), BadgeCount.class);
            counts.oldItem = counts.newItem;
            try {
                mergeCounts(context, new JSONObject(gson.toJson(counts)), mode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Incoming new_item always replaces the stored one, and a field missing from jObj comes out as
     * 0 from BadgeCount's defaults. Example: stored {old 5, new 6} merged with incoming {old 2,
     * new 9} saves {old 5, new 9}.
     */
    private static void mergeCounts(Context context, JSONObject jObj, NewBadgeMode mode) {
        String key = getPrefKey(context, mode);
        Gson gson = new Gson();
        BadgeCount given = gson.fromJson(jObj.toString(), BadgeCount.class);
        BadgeCount counts = loadCounts(context, mode);
        if (counts.oldItem > given.oldItem) {
            //保留本機較大的已讀數
            given.oldItem = counts.oldItem;
        }
        AppUtils.putStringPref(context, key, gson.toJson(given));
    }

    private static BadgeCount loadCounts(Context context, NewBadgeMode mode) {
        String key = getPrefKey(context, mode);
        Gson gson = new Gson();
        String given = AppUtils.getStringPref(context,key, "");
        // A missing or empty preference gives a fresh zero BadgeCount, so first-time callers see
        // counts of 0.
        if (TextUtils.isEmpty(given)) {
            return new BadgeCount();
        } else {
            return gson.fromJson(given.toString(), BadgeCount.class);
        }
    }

    /**
     * Each of the three modes maps to its own fixed string, and readers and writers rely on a mode
     * resolving to the same key every time.
     */
    private static String getPrefKey(Context context, NewBadgeMode mode) {
        String key = null;
        switch (mode) {
            case Market:
                key = "key_market";
                break;
            case PayCenter:
                key = "key_achievement";
                break;
            case Achievement:
                key = "key_pay_center";
                break;
        }
        return key;
    }
}
