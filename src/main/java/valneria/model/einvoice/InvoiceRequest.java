package valneria.model.einvoice;

/**
 * One e-invoice as the carrier queries return it, with the card it was paid with and the detail
 * fetched for it. barcode starts empty until it is built.
 */
public class InvoiceRequest {
    public String cardNo;
    public String cardPass;
    public String cardType;
    public String invDate;
    public String invNum;
    public String invCardType;
    public String invCardNo;
    public String amount;
    public String sellerBan;
    public String sellerName;
    public String sellerAddress;
    public String detailJson;
    public String remark;
    public String randomNumber;
    public String barcode = "";
}
