/*
 * Parses the text of an invoice QR code into fixed-position header fields and colon-separated
 * trailing parts, and can then send those fields to the e-invoice platform to fetch line items.
 * The constructor fills the public fields. queryDetail reads invoiceNumber, invoiceDate,
 * invoiceTerm, randomNumber and sellerId, so it is meaningful only on an instance whose parse
 * succeeded. A null invoiceNumber after construction marks input that was empty, started with
 * "**", had a first part that was too short, or threw while parsing.
 */
package valneria.helper.einvoice;

import android.util.Log;

import com.lib.valneria.main;

import valneria.utils.AppUtils;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceQrCode
{

    public String rawCode = null;
    public String invoiceNumber = null;
    public String invoiceDate = null;
    public String invoiceTerm = null;
    public String randomNumber = null;
    public String totalAmount = null;
    public String amountWithTax = null;
    public String sellerId = null;
    public String buyerId = null;
    public String reservedK = null;
    public String reservedL = null;
    public String reservedM = null;
    public String reservedN = null;
    public String encoding = null;
    public String remark = null;
    public String extraOne = null;
    public String extraTwo = null;

    public InvoiceQrCode(String rawData)
    {
        try
        {
            // Empty input, or input starting with "**", leaves every field null, including
            // rawCode.
            if (!AppUtils.isEmpty(rawData) && !rawData.startsWith("**"))
            {
                rawCode = rawData;
                String[] detail = rawCode.split(":");
                // The length is checked on the part before the first colon, before trimming. The
                // header substrings read up to index 53.
                if (detail != null && detail.length > 0 && detail[0].length() >= 76)
                {
                    rawData = rawData.trim();
                    char[] test = rawData.substring(0, 10).toCharArray();
                    Log.e("QRCODE", Integer.toString(test[0]));
                    // Strip a leading byte order mark
                    if (test[0] == 65279)
                    {
                        rawData = rawData.substring(1);
                    }
                    // Fixed-width fields: invoice number, ROC date, random code, hex amounts, buyer and seller IDs
                    invoiceNumber = rawData.toString().substring(0, 10);
                    invoiceDate = rawData.substring(10, 17);
                    invoiceTerm = rawData.substring(10, 13);
                    Integer term = Integer.parseInt(rawData.substring(13, 15));
                    // Odd months are rounded up to the next even month. For date 1120315, month 03
                    // becomes 4, and padTwoDigits appends it to year 112 to form the term.
                    term = term % 2 == 1 ? ++term : term;
                    invoiceTerm = invoiceTerm + main.padTwoDigits(term);
                    // parseDate overwrites invoiceDate, replacing the seven ROC digits with a
                    // Gregorian year/month/day string.
                    parseDate(invoiceDate);
                    randomNumber = rawData.substring(17, 21);
                    // Both amounts are eight hex digits converted to decimal strings, so 0000012C
                    // gives 300.
                    totalAmount = hexToDecimal(rawData.substring(21, 29));
                    amountWithTax = hexToDecimal(rawData.substring(29, 37));
                    buyerId = rawData.substring(37, 45);
                    sellerId = rawData.substring(45, 53);
                    if (detail == null || detail.length <= 1)
                    {
                        remark = "";
                        extraOne = "";
                        extraTwo = "";
                    }
                    else
                    {
                        // Part index 4 selects the remark encoding. Any value other than 0, 1 or 2
                        // leaves encoding null.
                        if (detail.length > 4)
                        {
                            String codeStr = detail[4];
                            if (codeStr.equalsIgnoreCase("0"))
                            {
                                encoding = "Big5";
                            }
                            if (codeStr.equalsIgnoreCase("1"))
                            {
                                encoding = "UTF-8";
                            }
                            if (codeStr.equalsIgnoreCase("2"))
                            {
                                encoding = "Base64";
                            }
                        }
                        // Remark and extras are read only when at least eight parts exist, so with
                        // two to seven parts they stay null. Given that bound, the inner length
                        // checks always pass.
                        if (detail.length >= 8)
                        {
                            remark = "";
                            if (detail.length > 5)
                            {
                                remark = detail[5];
                                // Only Big5 remarks are re-decoded. UTF-8 and Base64 remarks are
                                // kept exactly as split.
                                if ("Big5".equalsIgnoreCase(encoding))
                                {
                                    remark = decodeBig5(remark);
                                }
                            }
                            extraOne = "";
                            extraTwo = "";
                            if (detail.length > 6)
                            {
                                extraOne = detail[6];
                                extraTwo = detail[7];
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            invoiceNumber = null;
        }
    }

    /**
     * Builds the value by multiplying the running total by 16 and adding each digit's index. A
     * character outside 0-9/A-F adds -1, and results above 7FFFFFFF wrap to a negative int.
     */
    public String hexToDecimal(String hex)
    {
        hex = hex.toUpperCase();
        final String digits = "0123456789ABCDEF";
        int val = 0;
        for (int i = 0; i < hex.length(); i++)
        {
            char c = hex.charAt(i);
            int d = digits.indexOf(c);
            val = 16 * val + d;
        }
        return Integer.toString(val);
    }

    /**
     * Reinterprets each char as one ISO-8859-1 byte, then decodes those bytes as Big5. Any
     * exception returns an empty string.
     */
    public static String decodeBig5(String content)
    {
        String transContent = "";
        try
        {
            transContent = new String(content.getBytes("ISO8859_1"), "Big5");
        }
        catch (Exception e)
        {

        }
        return transContent;
    }

    /**
     * Expects seven digits YYYMMDD with an ROC year. For example, 1120315 gives 2023/03/15 because
     * 1911 is added to the year.
     */
    public void parseDate(String rawString)
    {
        int year = 1911 + Integer.valueOf(rawString.substring(0, 3));
        String month = rawString.substring(3, 5);
        String day = rawString.substring(5, 7);
        invoiceDate = String.format("%d/%s/%s", year, month, day);
    }

    /**
     * Receives the outcome of queryDetail on the background thread that ran the request, not on
     * the caller's thread.
     */
    public interface InvoiceCallback
    {
        public void onResult(boolean success, JSONObject jsonObject);
    }

    /**
     * Posts the parsed fields as a qryInvDetail form on a new thread and returns at once. A JSON
     * body whose code is not 200 is still reported as success with that object. An empty or
     * "0,"-prefixed postForm result fails JSON parsing and is reported as failure with null.
     */
    public void queryDetail(final InvoiceCallback callback)
    {
        // qr captures this instance so the anonymous Thread can read its fields.
        final InvoiceQrCode qr = this;
        Thread httpThread = new Thread()
        {
            @Override
            public void run()
            {

                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("version", "0.3");
                postData.put("type", "Barcode");
                postData.put("invNum", qr.invoiceNumber);
                postData.put("action", "qryInvDetail");
                postData.put("generation", "V2");
                postData.put("invDate", qr.invoiceDate);
                postData.put("encrypt", qr.randomNumber);
                postData.put("sellerID", qr.sellerId);
                postData.put("UUID", UUID.randomUUID().toString());
                postData.put("randomNumber", randomNumber);
                postData.put("appID", "YOUR_EINVOICE_APP_ID");
                postData.put("invTerm", qr.invoiceTerm);
                String jsonResult = EInvoiceHttp.postForm("https://api.einvoice.nat.gov.tw/PB2CAPIVAN/invapp/InvApp", postData);

                JSONObject jsonobj = null;
                try
                {
                    jsonobj = new JSONObject(jsonResult);
                    if (jsonobj.getString("code").equalsIgnoreCase("200"))
                    {
                        StringBuffer str = new StringBuffer();
                        JSONArray jsonArry = jsonobj.getJSONArray("details");
                        // Each detail entry must carry description, quantity and amount. A missing
                        // key throws and turns the whole call into a failure.
                        for (int x = 0; x < jsonArry.length(); x++)
                        {
                            JSONObject jsonOneItem = jsonArry.getJSONObject(x);
                            String description = jsonOneItem.getString("description");
                            String quantity = jsonOneItem.getString("quantity");
                            String amount = jsonOneItem.getString("amount");
                            str.append(String.format("%sx%s=%s,\n", description, quantity, amount));
                        }
                    }
                    callback.onResult(true, jsonobj);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    callback.onResult(false, null);
                }

            }
        };
        httpThread.start();
    }

    /**
     * Returns the text before the first comma, so "A,B" gives "A". Null or blank input gives an
     * empty string.
     */
    public static String firstItem(String str)
    {
        String item = "";
        if (str != null && str.trim().length() > 0)
        {
            String strInvoice[] = str.split(",");
            item = strInvoice.length > 0 ? strInvoice[0] : "";
        }
        return item;
    }

    static int counter = 0;
}
