/*
 * Robolectric tests of WebViewController in the two modes chosen by the KEYS_MODE extra, with the
 * page given in KEYS_URL. They check the title each mode shows, the URL loaded in news mode, and
 * how a pay-centre result URL becomes an expense record. The pay-centre test calls the
 * WebViewClient directly and reads rec_table and acc_table through ValneRiaDatabaseHelper.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.TextView;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.AppUtils;
import valneria.viewcontroller.WebViewController;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {

    @Test
    public void payCentreShowsItsTitleAndImportsTheResultInvoice() {
        Intent intent = new Intent().putExtra("KEYS_URL", "https://www.paycenter.example/pay?access_token=t")
                .putExtra("KEYS_MODE", WebViewController.WebMode.PayCenter);
        WebViewController activity = Robolectric.buildActivity(WebViewController.class, intent).setup().get();
        assertEquals("Pay centre", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // Account 1 is set as keyEinvAccount with a balance of 1000 before the result arrives, so
        // the imported record and the balance change can both be checked.
        AppUtils.putIntPref(activity, "keyEinvAccount", 1);
        ValneRiaDatabaseHelper db = new ValneRiaDatabaseHelper(activity);
        db.updateColumn("acc_table", 1, "accmoney", "1000");
        WebView webView = activity.findViewById(R.id.webView);
        // The query parameters reappear in the record: invNum as the start of i_invoice, invDate
        // as i_date, amount as i_money and sellerName as i_remark.
        String result = "https://www.paycenter.example/pay/result?invNum=AB12345678&invDate=2026/12/01&amount=350&sellerName=Water";
        // False lets the WebView go on loading the result page itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, result));
        // the same result page again records nothing more
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, result);

        // LIKE with the number as a prefix matches whatever follows it in i_invoice. A count of 1
        // shows that the second call added no duplicate.
        Cursor c = db.openDatabase().rawQuery("SELECT i_money, i_date, i_account, i_remark, i_type FROM rec_table WHERE i_invoice LIKE 'AB12345678%'", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("350", c.getString(0));
        assertEquals("2026/12/01", c.getString(1));
        assertEquals("1", c.getString(2));
        assertEquals("Water", c.getString(3));
        assertEquals("1", c.getString(4));
        c.close();
        c = db.openDatabase().rawQuery("SELECT accmoney FROM acc_table WHERE _id = 1", null);
        c.moveToFirst();
        // The balance is 1000 less the 350 paid, which is 650, taken once even though the URL
        // arrived twice.
        assertEquals(650f, c.getFloat(0), 0.001);
        c.close();
    }

    @Test
    public void newsModeShowsTheNewsTitle() {
        Intent intent = new Intent().putExtra("KEYS_URL", "https://news.example/a").putExtra("KEYS_MODE", WebViewController.WebMode.News);
        WebViewController activity = Robolectric.buildActivity(WebViewController.class, intent).setup().get();
        assertEquals("Finance news", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // News mode loads the given URL unchanged.
        assertEquals("https://news.example/a", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
