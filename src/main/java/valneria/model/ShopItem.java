/*
 * Read-only view of one shop entry that Gson fills from snake_case JSON keys. Each field has a
 * default that stays when its key is absent. Getters expose the values, and isLimitReached
 * compares the two usage counters.
 */
package valneria.model;

import com.google.gson.annotations.SerializedName;

public class ShopItem {
    @SerializedName("unit")
    String unit = "次";

    @SerializedName("id")
    String itemId = "";

    @SerializedName("point")
    String point = "0";

    @SerializedName("person_use_times")
    String personUseTimes = "0";

    @SerializedName("used_times")
    String usedTimes = "0";

    @SerializedName("status")
    String status = "0";

    @SerializedName("title")
    String title = "";

    @SerializedName("app_path")
    String appPath = "";

    @SerializedName("commit")
    String commit = "";

    @SerializedName("img_dark")
    String imgDark = "";

    @SerializedName("img_light")
    String imgLight = "";

    @SerializedName("command")
    String command = "";

    public String getPoint() {
        return point;
    }

    public String getPersonUseTimes() {
        return personUseTimes;
    }

    public String getUsedTimes() {
        return usedTimes;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit() {
        return unit;
    }

    public String getCommit() {
        return commit;
    }

    public String getImgLight() {
        return imgLight;
    }

    public String getImgDark() {
        return imgDark;
    }

    /**
     * Gson writes an explicit JSON null over the "" default, so callers get "" instead of null
     * here.
     */
    public String getAppPath() {
        return (appPath == null ? "" : appPath);
    }

    /**
     * Compares the two counters as text, so "3" and "3" match but "03" and "3" do not; with both
     * defaults of "0" this returns true.
     */
    public boolean isLimitReached() {
        return personUseTimes.equals(usedTimes);
    }
}
