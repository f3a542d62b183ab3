/*
 * Hosts a single WebView page whose URL and display mode arrive as intent extras, closing at once
 * when the URL is empty or the device is offline. When a URL is present, onCreate sets the header
 * title, wires the WebView and applies the theme, in that order. The inner WebClient decides, for
 * each navigation, whether the URL goes to the e-invoice importer, to another app through
 * handleIntentUrl, or back into this WebView. The mode field is shared by the title logic and by
 * the error handler, which only navigates back outside PayCenter mode.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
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

import valneria.helper.EInvoiceImporter;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;

import java.net.URISyntaxException;
import com.lib.valneria.main;

public class WebViewController extends Activity {
	@BindView(R.id.title)
	TextView mTitle;
	@BindView(R.id.btn_back)
	Button mBtnBack;
	@BindView(R.id.btn_refresh)
	Button mBtnRefresh;
	@BindView(R.id.header)
	RelativeLayout mHeader;
	@BindView(R.id.webView)
	WebView mWebView;
	@BindView(R.id.root)
	LinearLayout mRoot;
	/**
	 * The page to open, read once from the "KEYS_URL" extra in onCreate and loaded by
	 * setupWebView.
	 */
	private String url;

	public enum WebMode {
		None, News, PayCenter, Magazine
	}

	/**
	 * Replaced in onCreate by the "KEYS_MODE" extra, so the News default only holds before then.
	 */
	public WebMode mode = WebMode.News;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_layout);
		ButterKnife.bind(this);
		// Both extras must be supplied by whoever starts this activity; an empty URL ends it at
		// once.
		url = getIntent().getStringExtra("KEYS_URL");
		mode = (WebMode) getIntent().getSerializableExtra("KEYS_MODE");
		if (AppUtils.isEmpty(url)) {
			finish();
		} else {
			showTitleForMode();
			setupWebView();
			applyTheme();
		}
		// This check runs even when the URL was empty, so with no network the toast shows and
		// finish is reached on either branch.
		if (!AppUtils.isNetworkAvailable(this)) {
			main.showToast(this, getString(R.string.msg_err_openlink));
			finish();
		}
	}

	/**
	 * Both buttons share this handler and are told apart by view id; refresh reloads whatever page
	 * is current, not the starting URL.
	 */
	@OnClick({R.id.btn_back, R.id.btn_refresh})
	public void onViewClicked(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			mWebView.reload();
			break;
		}
	}

	/**
	 * Routes every link clicked inside the page: returning true means this class handled it, false
	 * lets the WebView load it itself.
	 */
	class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean success = true;
			// A URL containing the pay-result address is handed to the importer and the method
			// returns false, so the WebView still loads that page too.
			if (url.indexOf("https://www.paycenter.example/pay/result") >= 0) {
				success = false;
				EInvoiceImporter helper = new EInvoiceImporter();
				helper.importEInvoice(WebViewController.this, url);
			} else {
				// Other URLs go to handleIntentUrl first; only when it returns false, as it does
				// for web schemes, is the URL loaded into this same view.
				if (!handleIntentUrl(url)) {
					view.loadUrl(url);
				}
			}
			return success;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Each cleanup call is wrapped on its own so that one failing cannot stop the other
			// from running or block the navigation and toast that follow.
			try {
				view.stopLoading();
			} catch (Exception e) {
			}
			try {
				view.clearView();
			} catch (Exception e) {
			}
			// In PayCenter mode the view stays on the failed page instead of stepping back through
			// history.
			if (mode != WebMode.PayCenter && view.canGoBack()) {
				view.goBack();
			}
			// The toast text tells a connectivity failure apart from a page error received while
			// the network is still up.
			if (!AppUtils.isNetworkAvailable(WebViewController.this)) {
				main.showToast(WebViewController.this, getString(R.string.msg_err_openlink));
			} else {
				main.showToast(WebViewController.this, getString(R.string.msg_web_recive_error));
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	/**
	 * Logs a screen name for analytics and sets the header text; Magazine and News share one title
	 * string but log different screen names.
	 */
	private void showTitleForMode() {
		switch (mode) {
		case None:
			AnalyticsTracker.trackScreen(this, "一般網頁頁面");
			mTitle.setText(getString(R.string.web_name_normal));
			break;
		case Magazine:
			AnalyticsTracker.trackScreen(this, "Money雜誌頁面");
			mTitle.setText(getString(R.string.title_news_content));
			break;
		case News:
			AnalyticsTracker.trackScreen(this, "理財內容頁面");
			mTitle.setText(getString(R.string.title_news_content));
			break;
		case PayCenter:
			AnalyticsTracker.trackScreen(this, "繳費中心頁面");
			mTitle.setText(getString(R.string.web_name_pay_center));
			break;
		}
	}

	/**
	 * The client is set before loadUrl so that the first navigation already passes through
	 * WebClient; the settings are applied right after the load call.
	 */
	private void setupWebView() {
		mWebView.setWebViewClient(new WebClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.loadUrl(url);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setBuiltInZoomControls(true);
	}

	/**
	 * Returns true only when the URL was turned into an intent and an activity was started; web
	 * and ftp prefixes return false so the caller loads them in the WebView.
	 */
	private boolean handleIntentUrl(String url) {
		boolean success = true;
		if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {
			success = false;
		} else {
			Intent intent;
			try {
				// URI_INTENT_SCHEME parses the URL as an intent description, so the page text
				// decides the action, data and extras of the intent.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException ex) {
				Log.e("valneria", "URISyntaxException: " + ex.getLocalizedMessage());
				return false;
			}
			// only browsable activities may be started from links in web content
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// Clearing the component and selector leaves only implicit matching, so the page
			// cannot name a specific activity to launch.
			intent.setComponent(null);
			intent.setSelector(null);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("valneria", "ActivityNotFoundException: " + e.getLocalizedMessage());
				// With no app to handle the scheme the method returns false, and the caller then
				// tries to load the URL in the WebView.
				success = false;
			}
		}
		return success;
	}

	/**
	 * Both buttons take their text colours from the BtnBackColor entry, so back and refresh always
	 * share one colour.
	 */
	private void applyTheme() {
		ThemeLib lib = new ThemeLib(this);
		mHeader.setBackgroundResource(lib.getBgResource(ThemeLib.EBgMode.HeaderBG));
		mBtnBack.setTextColor(ContextCompat.getColorStateList(this, lib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
		mBtnRefresh.setTextColor(ContextCompat.getColorStateList(this, lib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
	}
}
