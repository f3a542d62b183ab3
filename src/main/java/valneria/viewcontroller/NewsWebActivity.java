/*
 * Full-screen web page with a themed header of back and refresh buttons, bound through
 * ButterKnife. setupWebView loads the base page, adding the cloud account's access token when one
 * exists. PageClient then routes every navigation. Mall links open AchieveStoreActivity, pay links
 * open WebViewController in PayCenter mode with the token, and non-web or store links go to
 * another app through openExternal. Everything else loads in the same view. The back key steps
 * through WebView history before leaving.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;

import valneria.helper.cloud.CloudAccountManager;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;

import java.net.URISyntaxException;
import com.lib.valneria.main;

public class NewsWebActivity extends Activity {
    /**
     * 標題
     */
    @BindView(R.id.title)
    TextView mTitle;
    /**
     * 返回鍵
     */
    @BindView(R.id.btn_back)
    Button mBtnBack;
    /**
     * 刷新鍵
     */
    @BindView(R.id.btn_refresh)
    Button mBtnRefresh;
    /**
     * Header
     */
    @BindView(R.id.header)
    RelativeLayout mHeader;
    /**
     * WebView
     */
    @BindView(R.id.webView)
    WebView mWebView;
    /**
     * 根 View
     */
    @BindView(R.id.root)
    LinearLayout mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_webview_layout);
        // bind must follow setContentView, because it looks the views up in that layout.
        // setupWebView and applyTheme use the bound fields, so they must come after it.
        ButterKnife.bind(this);
        setupWebView();
        applyTheme();
    }

    private void setupWebView() {
        mWebView.setWebViewClient(new PageClient());
        mWebView.setWebChromeClient(new WebChromeClient());

        String url;
        String token = CloudAccountManager.getToken(this);

        // An empty token loads the base address ending in "?". Otherwise the token follows
        // "access_token=".
        if (AppUtils.isEmpty(token)) {
            url = "https://www.money.com.tw/valneria/?";
        } else {
            url = "https://www.money.com.tw/valneria/?access_token=" + token;
        }

        mWebView.loadUrl(url);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBuiltInZoomControls(true);
    }

    /**
     * Handles both header buttons: back closes the screen, refresh reloads the current page.
     */
    @OnClick({
            R.id.btn_back,
            R.id.btn_refresh})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_refresh:
                mWebView.reload();
                break;
            default:
                break;
        }
    }

    /**
     * 監聽鍵盤事件
     *
     * @param keyCode 鍵盤事件
     * @param event   Event
     * @return 是否消耗事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts (repeat count 0). If the WebView has history, it goes back
        // one page and consumes the key. Otherwise the activity finishes when the back button
        // shows the standard back label.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                if (mBtnBack.getText().equals(getString(R.string.btn_back))) {
                    finish();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 以外部程式開啟非 http/ftp 連結或 Google Play 連結
     */
    private boolean openExternal(String url) {
        // && binds tighter than ||. A link goes external when it starts with none of http, https
        // or ftp, or when it contains the store prefix. For example, a mailto: link goes external,
        // while an ordinary https page returns false.
        if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")
                || url.indexOf("https://play.google.com/") >= 0) {

            Intent externalIntent;

            try {
                // URI_INTENT_SCHEME also accepts intent: URIs, turning the whole string into an
                // Intent with its own action, data and extras.
                externalIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Log.e("valneria", "URISyntaxException: " + e.getLocalizedMessage());
                return false;
            }

            // Adding BROWSABLE and clearing the component and selector means only activities that
            // accept browsable links can receive it. A component named inside the URI is never
            // targeted directly.
            externalIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            externalIntent.setComponent(null);
            externalIntent.setSelector(null);

            try {
                startActivity(externalIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e("valneria", "ActivityNotFoundException: " + e.getLocalizedMessage());
            }
        }

        // false tells PageClient to load the link in this WebView. That happens for ordinary web
        // links, parse failures, and links no installed app can handle.
        return false;
    }

    /**
     * Page Client
     */
    class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("valneria", url);
            if (url.indexOf("https://www.money.com.tw/invoice/mall") >= 0) {
                Intent intent = new Intent();
                intent.setClass(NewsWebActivity.this, AchieveStoreActivity.class);
                startActivity(intent);
            } else if (url.indexOf("https://www.money.com.tw/pay") >= 0) {
                Intent intent = new Intent();
                intent.setClass(NewsWebActivity.this, WebViewController.class);
                // The token is read again at click time, so the pay page gets the account's
                // current token rather than the one used at start-up.
                intent.putExtra("KEYS_URL", "https://www.money.com.tw/pay?access_token=" + CloudAccountManager.getToken(NewsWebActivity.this));
                intent.putExtra("KEYS_MODE", WebViewController.WebMode.PayCenter);
                startActivity(intent);
            } else if (!openExternal(url)) {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Stop and clear are each wrapped so that a failure in either still lets the error
            // toast show.
            try {
                view.stopLoading();
            } catch (Exception e) {
                ;
            }

            try {
                view.clearView();
            } catch (Exception e) {
                ;
            }

            // The message depends on connectivity: a connection error when offline, a page-load
            // error otherwise.
            if (!AppUtils.isNetworkAvailable(NewsWebActivity.this)) {
                main.showToast(NewsWebActivity.this, getString(R.string.msg_err_openlink));
            } else {
                main.showToast(NewsWebActivity.this, getString(R.string.msg_web_recive_error));
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * 套用主題狀態
     */
    private void applyTheme() {
        // The header gets the theme's header background, and both buttons use the same back-button
        // colour list.
        ThemeLib themeLib = new ThemeLib(this);

        // 背景
        mHeader.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.HeaderBG));
        // 按鈕文字顏色
        mBtnBack.setTextColor(ContextCompat.getColorStateList(this,
                themeLib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
        mBtnRefresh.setTextColor(ContextCompat.getColorStateList(this,
                themeLib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));

    }
}
