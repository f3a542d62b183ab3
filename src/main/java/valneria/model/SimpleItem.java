/*
 * Minimal item that adds only a sort order, with constructor defaults of empty strings and zeros.
 */
package valneria.model;

public class SimpleItem extends BaseItem {
    public int sortOrder;

    public SimpleItem() {
        this.title = "";
        this.icon = "";
        this.recordId = 0;
        this.sortOrder = 0;
    }
}
