/*
 * Item with amount, balance, note, kind and ratio; the constructor sets every field to zero or an
 * empty string, never null.
 */
package valneria.model;

public class MoneyItem extends BaseItem {
    public float amount, balance;
    public String note;
    public int kind;
    public float ratio;

    public MoneyItem() {
        this.title = "";
        this.icon = "";
        this.recordId = 0;
        this.amount = 0;
        this.balance = 0;
        this.note = "";
        this.kind = 0;
        this.ratio = 0;
    }
}
