/*
 * Gson wrapper: the JSON array under "list" fills records, which starts empty rather than null.
 */
package valneria.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RecordList {
    @SerializedName("list")
    public ArrayList<TransactionRecord> records = new ArrayList<>();
}
