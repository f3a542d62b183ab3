/*
 * Pair of item counts that Gson maps to the old_item and new_item JSON keys; toString writes the
 * same shape by hand.
 */
package valneria.helper.badge;

import com.google.gson.annotations.SerializedName;

public class BadgeCount {
    @SerializedName("old_item")
    public int oldItem = 0;
    @SerializedName("new_item")
    public int newItem = 0;

    @Override
    public String toString() {
        return "{\"old_item\":" + oldItem +
                ",\"new_item\":" + newItem + "}";
    }
}
