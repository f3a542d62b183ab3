/*
 * Fetches the winning invoice numbers for one term from a remote e-invoice service and turns them
 * into an HTML summary plus a short matching string. The AsyncTask order drives it: onPreExecute
 * shows a progress dialog, doInBackground runs fetchWinningList with the term in param[0], and
 * onPostExecute calls showResult on the UI thread. fetchWinningList writes the numbers into static
 * fields and the shared PrefView.prizeListB, prizeListC and prizeListD lists, and showResult then
 * reads them back. setCallback must be called before execute, or the built text is never
 * delivered.
 */
package valneria.helper.einvoice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lib.valneria.main;

import valneria.utils.HttpClientHelper;
import valneria.viewcontroller.PrefView;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceWinningTask extends AsyncTask<String, Integer, Boolean> {
	private Context context = null;
	/**
	 * Application id sent as the appID query parameter on every request.
	 */
	private static String appId = "YOUR_EINVOICE_APP_ID";
	private static String superPrizeNo;
	private static String invoiceYearMonth;
	/**
	 * Static and reset at the start of each successful showResult, so it holds only the latest
	 * term's matching digits.
	 */
	private static String prizeText = "";
	ProgressDialog progressDialog;
	public interface ResultCallback {
		void onResult(boolean success, String showBody, String draw);
	}

	private ResultCallback callback;
	public InvoiceWinningTask(Context context){
		super();
		this.context = context;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Indeterminate dialog that stays up until showResult dismisses it.
		progressDialog = ProgressDialog.show(context, "", "Search, Please wait...", true);
	}

	@Override
	protected Boolean doInBackground(String... param) {
		// The Boolean from fetchWinningList is passed straight through to onPostExecute.
		if (!fetchWinningList(param))
			return false;
		return true;
	}

	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	
	
	protected Boolean fetchWinningList(String... param)
	{
        // Query the winning numbers of the given invoice term
        try {
            // A fresh random UUID is generated per request, and the term from param[0] is appended
            // to the query unencoded.
            String urlString = "https://api.einvoice.nat.gov.tw/PB2CAPIVAN/invapp/InvApp?version=0.3&action=QryWinningList&invTerm=" + param[0] + "&UUID="+ UUID.randomUUID().toString() +"&appID="+appId;

            HttpGet httpGet = new HttpGet(urlString);
            new DefaultHttpClient();
            HttpResponse response = HttpClientHelper.getHttpClient().execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                String responseString = EntityUtils.toString(entity);
                JSONObject obj = new JSONObject(responseString);
                superPrizeNo = obj.getString("superPrizeNo");
                invoiceYearMonth = obj.getString("invoYm");
                // Each list is cleared before refilling so repeated runs do not pile up entries;
                // getString throws JSONException on a missing key, which returns false with the
                // list only partly filled.
                PrefView.prizeListB.clear();
                PrefView.prizeListB.add(obj.getString("firstPrizeNo1"));
                PrefView.prizeListB.add(obj.getString("firstPrizeNo2"));
                PrefView.prizeListB.add(obj.getString("firstPrizeNo3"));
                PrefView.prizeListB.add(obj.getString("firstPrizeNo4"));
                PrefView.prizeListB.add(obj.getString("firstPrizeNo5"));
                PrefView.prizeListB.add(obj.getString("firstPrizeNo6"));
                PrefView.prizeListB.add(obj.getString("firstPrizeNo7"));
                PrefView.prizeListB.add(obj.getString("firstPrizeNo8"));
                PrefView.prizeListB.add(obj.getString("firstPrizeNo9"));
                PrefView.prizeListB.add(obj.getString("firstPrizeNo10"));
                PrefView.prizeListC.clear();
                PrefView.prizeListC.add(obj.getString("sixthPrizeNo1"));
                PrefView.prizeListC.add(obj.getString("sixthPrizeNo2"));
                PrefView.prizeListC.add(obj.getString("sixthPrizeNo3"));
                PrefView.prizeListC.add(obj.getString("sixthPrizeNo4"));
                PrefView.prizeListC.add(obj.getString("sixthPrizeNo5"));
                PrefView.prizeListC.add(obj.getString("sixthPrizeNo6"));
                PrefView.prizeListD.clear();
                PrefView.prizeListD.add(obj.getString("spcPrizeNo"));
                PrefView.prizeListD.add(obj.getString("spcPrizeNo2"));
                PrefView.prizeListD.add(obj.getString("spcPrizeNo3"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch(JSONException e) {
    		e.printStackTrace();
    		return false;
    	}
        return true;
	}
	
	protected void showResult(Boolean result)
	{
		// Dismissed first so the dialog closes on both the success and failure paths.
		progressDialog.dismiss();
		if (result)
		{
			try{
                prizeText = "";
				String prizeItem = "期數：" + invoiceYearMonth + "<p>";
				
				prizeItem += "特別獎：<br>";
				if (!superPrizeNo.equalsIgnoreCase(""))
					prizeItem += superPrizeNo;
				prizeItem += "<br>特獎：<br>";
				int i =0;
				// The loop bounds 3, 10 and 6 match the counts fetchWinningList adds; a shorter
				// list throws, which the catch below turns into onPostExecute(false).
				for (i=0; i<3; i++) {
					if (!PrefView.prizeListD.get(i).equalsIgnoreCase("")) {
						// The separator goes before every non-empty entry after index 0, producing
						// lists such as "A、B、C".
						if ( i>=1 ) {
							prizeItem += "、";
						}
						prizeItem += PrefView.prizeListD.get(i);
					}
				}
				prizeItem += "<br>頭獎：<br>";
				for (i=0; i<10; i++) {
					if (!PrefView.prizeListB.get(i).equalsIgnoreCase("")) {
						if ( i>=1 ) {
							prizeItem += "、";
						}
						prizeItem += PrefView.prizeListB.get(i);
                        String temp = PrefView.prizeListB.get(i);
                        // Keeps only the last three characters of each first prize, e.g.
                        // "12345678" gives "678 "; a number shorter than three characters throws
                        // and lands in the catch.
                        prizeText += temp.substring(temp.length() -3, temp.length())+ " ";
					}
				}
				
				
				prizeItem += "<br>增開六獎：<br>";
				for (i=0; i<6; i++) {
					if (!PrefView.prizeListC.get(i).equalsIgnoreCase("")) {
						if ( i>=1 ) {
							prizeItem += "、";
						}
						prizeItem += PrefView.prizeListC.get(i);
                        prizeText += PrefView.prizeListC.get(i) + " ";
					}
				}
				if (callback != null) {
					// The draw string is the space-separated first-prize tails followed by the
					// full sixth-prize numbers.
					callback.onResult(true, "<html>" + prizeItem + "</html>", prizeText);
				}
				super.onPostExecute(result);	
			}
			catch(Exception e)
			{
				super.onPostExecute(false);
			}
		}
		else
		{
			main.showToast(context, "");
		}
	}
}
