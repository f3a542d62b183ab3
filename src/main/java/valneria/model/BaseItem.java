/*
 * Shared base for item types; Gson maps the JSON keys ID, Title and Icon onto its fields.
 */
package valneria.model;

import com.google.gson.annotations.SerializedName;

public class BaseItem {
    @SerializedName("ID")
    public int recordId;

    @SerializedName("Title")
    public String title;

    @SerializedName("Icon")
    public String icon;
}
