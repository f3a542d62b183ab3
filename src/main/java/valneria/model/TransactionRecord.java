/*
 * Transaction entry that Gson maps under capitalized JSON keys: source and destination accounts,
 * kind and sub-kind, money, rates and dates as strings, cycle, location, invoice, photo and
 * display titles. Copies are made with clone.
 */
package valneria.model;

import com.google.gson.annotations.SerializedName;

public class TransactionRecord extends BaseItem implements Cloneable {
    @SerializedName("AccountID")
    public int accountId;

    @SerializedName("AccountDestID")
    public int accountDestId;

    @SerializedName("KindID")
    public int kindId;

    @SerializedName("SubKindID")
    public int subKindId;

    @SerializedName("ItemID")
    public int itemId;

    @SerializedName("Name")
    public String name;

    @SerializedName("Date")
    public String date;

    @SerializedName("EndDate")
    public String endDate;

    @SerializedName("CreateDate")
    public String createDate;

    @SerializedName("Money")
    public String money;

    @SerializedName("Rate")
    public String rate;

    @SerializedName("DestRate")
    public String destRate;

    @SerializedName("Type")
    public int type;

    @SerializedName("Cycle")
    public int cycle;

    @SerializedName("TitleCycle")
    public String cycleTitle;

    @SerializedName("Remark")
    public String remark;

    @SerializedName("LastUpdateDate")
    public String lastUpdateDate;

    @SerializedName("LatLng")
    public String latLng;

    @SerializedName("Address")
    public String address;

    @SerializedName("InvoiceJson")
    public String invoiceJson;

    @SerializedName("Invoice")
    public String invoice;

    @SerializedName("PhotoPath")
    public String photoPath;

    @SerializedName("Order")
    public int order;

    @SerializedName("AccountTitle")
    public String accountTitle;

    @SerializedName("AccountDestTitle")
    public String accountDestTitle;

    @SerializedName("SubKindTitle")
    public String subKindTitle;

    @SerializedName("FeeMoney")
    public String feeMoney;

    @SerializedName("rev5")
    public String reserved5;
    @SerializedName("rev6")
    public String reserved6;


    /**
     * Sets most strings to empty and most ids to zero. icon, name, destRate, feeMoney, the three
     * display titles and both rev fields stay null, and accountDestId and order keep Java's
     * default of zero.
     */
    public TransactionRecord() {
        this.recordId = 0;
        this.title = "";
        this.money = "";
        this.rate = "";
        this.date = "";
        this.endDate = "";
        this.cycleTitle = "";
        this.createDate = "";
        this.kindId = 0;
        this.subKindId = 0;
        this.accountId = 0;
        this.itemId = 0;
        this.type = 0;
        this.cycle = 0;
        this.remark = "";
        this.lastUpdateDate = "";
        this.latLng = "";
        this.address = "";
        this.invoiceJson = "";
        this.invoice = "";
        this.photoPath = "";
    }

    /**
     * Object.clone copies field by field; every field is a primitive or an immutable String, so
     * assigning a field on the copy leaves the original unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
