/*
 * Item that adds a key, total, version, rate, summary, level and notes to the base ID, title and
 * icon.
 */
package valneria.model;

public class ExtendedItem extends BaseItem {
    public String key;
    public String total;
    public String version;
    public float rate;
    public String summary;
    public int level;
    public String extra;
    public String note;
    public String label;

    /**
     * Gives every field except label a non-null default; total is the text "0" and version is
     * "1.0".
     */
    public ExtendedItem() {
        this.title = "";
        this.key = "";
        this.icon = "";
        this.recordId = 0;
        this.total = "0";
        this.version = "1.0";
        this.rate = 0;
        this.summary = "";
        this.level = 0;
        this.extra = "";
        this.note = "";
    }
}
