/*
 * Item with an origin point, caption and count; the constructor zeroes the numbers and empties the
 * strings.
 */
package valneria.model;

public class RateItem extends BaseItem {
    public float originX, originY;
    public String caption;
    public int count;

    public RateItem() {
        this.title = "";
        this.icon = "";
        this.recordId = 0;
        this.originX = 0;
        this.originY = 0;
        this.caption = "";
        this.count = 0;
    }
}
