/*
 * Shows a web registration form for a mobile barcode in a WebView and captures what the form
 * returns. The form URL carries the current account token, the app name and version, and the SDK
 * level. It is loaded on create and start, on refresh, after an external step returns, and as a
 * fallback after load errors. RegWebViewClient routes each navigation in one of three ways. A
 * gateway_finish result page has its query parsed by handleGatewayResult, which stores the values
 * through saveParam and closes with RESULT_OK. An eTax redirect opens in an external app. Any
 * other URL loads in place. The caller reads the stored values back from preferences.
 */
package valneria.viewcontroller.einvoice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.cloud.CloudAccountManager;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;

public class EInvoiceRegViewController extends Activity {

    /**
     * Filled by ButterKnife.bind in onCreate. initWebView, applyTheme and the click handler all
     * read these fields, so they must run after the bind.
     */
    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.header)
    RelativeLayout mHeader;
    @BindView(R.id.webView)
    WebView mWebView;
    @BindView(R.id.btn_refresh)
    Button mBtnRefresh;


    /**
     * Reloads the form whatever the request and result codes are. The only launch from here is the
     * external eTax view with code 10001, so returning from it shows the form again with a fresh
     * token.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mWebView !=null) {
            mWebView.loadUrl(buildApplyUrl());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.einvoice_reg_layout);
        ButterKnife.bind(this);
        initWebView();
        applyTheme();
        AnalyticsTracker.trackScreen(this, "手機條碼註冊頁面");
        // The check runs after the first load has started. Calling finish() inside onCreate skips
        // onStart and goes straight to destruction.
        if(!AppUtils.isNetworkAvailable(this)) {
            main.showToast(this, getString(R.string.msg_err_openlink));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The form loads here only while no page is loaded, so returning from the background keeps
        // it. On first launch this may follow the load already started in initWebView.
        if (mWebView.getUrl() == null) {
            mWebView.loadUrl(buildApplyUrl());
        }
    }

    private void initWebView(){
        // The client is set before the first loadUrl so that redirects from the form already pass
        // through RegWebViewClient.
        mWebView.setWebViewClient(new RegWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.loadUrl(buildApplyUrl());
        final WebSettings webSettings = mWebView.getSettings();
        // The application form depends on scripts, DOM storage and windows opened by script, which
        // open in this view.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
    }

    /**
     * Example: with SDK level 28 the result is
     * apply_form.php?access_token=<token>&agent=<app_name>/<app_ver>&os=Android/28. The token is
     * read on each call, so every reload uses the current one.
     */
    private String buildApplyUrl(){
        return String.format("%s?access_token=%s&agent=%s&os=%s",
                "https://cloud.example/einvoice/apply_form.php",
                CloudAccountManager.getToken(EInvoiceRegViewController.this),
                getString(R.string.app_name) + "/" + getString(R.string.app_ver),
                "Android/" + Build.VERSION.SDK_INT);
    }

    /**
     * An inner class, so it can call buildApplyUrl, handleGatewayResult and startActivityForResult
     * on the enclosing activity.
     */
    class RegWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true in the last two branches, where the URL goes to an external app or this
            // view loads it itself. The gateway branch returns false.
            boolean handled = false;
            // This is a substring match anywhere in the URL, so the gateway check takes priority
            // over the eTax check and the catch-all.
            if(url.indexOf("gateway_finish.php?")>=0) {
                handleGatewayResult(url);
            }else if(url.indexOf("einvoice/redirect_etax.php")>=0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Code 10001 leads back to onActivityResult, which reloads the form.
                startActivityForResult(intent, 10001);
                handled = true;
            }else{
                view.loadUrl(url);
                handled = true;
            }
            return handled;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
            // Failures from stopLoading and clearView are swallowed so that the step back, the
            // toast and the fallback still run.
            try {
                view.stopLoading();
            } catch (Exception e) {
            }
            try {
                view.clearView();
            } catch (Exception e) {
            }
            if(view.canGoBack()){
                view.goBack();
            }
            // The toast says whether the cause is no network or a page error.
            if(!AppUtils.isNetworkAvailable(EInvoiceRegViewController.this)) {
                main.showToast(EInvoiceRegViewController.this, getString(R.string.msg_err_openlink));
            }else{
                main.showToast(EInvoiceRegViewController.this, getString(R.string.msg_web_recive_error));
            }
            // Falls back to the form URL with the current token, unless the form itself failed.
            if (failingUrl != null && !failingUrl.startsWith("https://cloud.example/einvoice/apply_form.php")) {
                view.loadUrl(buildApplyUrl());
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    // Parses the query string of the gateway result page and stores the returned barcode data.
    private void handleGatewayResult(String url){
        // Example: for ...gateway_finish.php?mobile=M&barcode=B&verifycode=V, the index moves past
        // the '?', and the query splits into three fragments, all of them saved.
        int startIdx = url.indexOf("?");
        if(startIdx<0){
            AnalyticsTracker.trackFinance(this, "手機條碼-註冊失敗1");
            main.showToast(this, getString(R.string.einvoice_parse_err));
        }else {
            startIdx++;
            String queryStr = url.substring(startIdx);
            String[] params = queryStr.split("&");
            // Fewer than three fragments are rejected even when each one is valid. For example,
            // "mobile=M&barcode=B" fails here.
            if (params.length < 3) {
                AnalyticsTracker.trackFinance(this, "手機條碼-註冊失敗2");
                main.showToast(this, getString(R.string.einvoice_parse_err));
            } else {
                try{
                    int paramCount = 0;
                    // Unrecognised or malformed fragments are skipped. Once three or more
                    // fragments are present, success is reported and the activity closes if at
                    // least one was stored.
                    for (String p : params) {
                        boolean isOK = saveParam(p);
                        if (isOK) {
                            paramCount++;
                        }
                    }
                    if (paramCount == 0) {
                        AnalyticsTracker.trackFinance(this, "手機條碼-註冊失敗2");
                        main.showToast(this, getString(R.string.einvoice_parse_err));
                    } else {
                        AnalyticsTracker.trackFinance(this, "手機條碼-註冊成功");
                        // The result is set before finish so the caller sees RESULT_OK in its
                        // onActivityResult.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }catch (Exception e){
                    AnalyticsTracker.trackFinance(this, "手機條碼-註冊失敗Crash");
                    main.showToast(this, getString(R.string.einvoice_parse_err));
                    e.printStackTrace();
                }
            }
        }
    }

    // Stores a recognised key=value pair; returns false for anything else.
    private boolean saveParam(String param) {
        boolean isSave = false;
        String[] info = param.split("=");
        // Only an exact key=value split is accepted. "barcode=A=B" gives three parts, and
        // "mobile=" gives one because String.split drops trailing empty strings, so both are
        // rejected.
        if ((info != null) && (info.length == 2)) {
            // Keys match without regard to case, so "Barcode" counts. Values are stored exactly as
            // they appear in the URL.
            if (info[0].equalsIgnoreCase("mobile")) {
                AppUtils.putStringPref(this, "keyMobileNumber", info[1]);
                isSave = true;
            } else if (info[0].equalsIgnoreCase("barcode")) {
                AppUtils.putStringPref(this, "keyMobileCode", info[1]);
                isSave = true;
            } else if (info[0].equalsIgnoreCase("verifycode")) {
                AppUtils.putStringPref(this, "keyVerifyCode", info[1]);
                isSave = true;
            }
        }
        return isSave;
    }

    @OnClick({R.id.btn_back, R.id.btn_refresh})
    public void onViewClicked(View view) {
        main.vibrate2(this);
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_refresh:
                // Refresh builds the URL again, so it picks up a token that has changed since the
                // last load.
                mWebView.loadUrl(buildApplyUrl());
                break;
        }
    }

    private void applyTheme(){
        ThemeLib theme = new ThemeLib(this);
        mHeader.setBackgroundResource(theme.getBgResource(ThemeLib.EBgMode.HeaderBG));
        // Both header buttons use the BtnBackColor state list.
        mBtnBack.setTextColor(ContextCompat.getColorStateList(this, theme.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
        mBtnRefresh.setTextColor(ContextCompat.getColorStateList(this, theme.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
    }
}
