/*
 * Gson target for a sync entry's serial_id and end_at, both kept as raw strings.
 */
package valneria.model;

import com.google.gson.annotations.SerializedName;

public class SyncRecord {
    @SerializedName("serial_id")
    public String serialId;

    @SerializedName("end_at")
    public String endAt;
}
