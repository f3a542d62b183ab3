/*
 * Hosts a screen that switches between a native achievement list and two web pages from the points
 * service, a mall and a bonus log, with viewMode tracking which one is shown. The intent extra
 * viewMode picks the starting mode, onCreate builds the views, and onStart and onResume refresh
 * points, reload content and ask for login when no token is stored. Web pages load through
 * setupWebView with a start URL kept in currentUrl; AchieveWebViewClient routes links, and
 * onPageFinished sets the back button's label. The back button and the hardware back key read that
 * label to choose between closing the screen, going back in web history and returning to the
 * native list. Tapping an achievement closes the screen with a result code chosen by its app path.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.MoneyApi;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.cloud.CloudAccountManager;
import valneria.listener.ViewActionListener;
import valneria.model.ShopItem;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.Logger;
import valneria.viewcontroller.adapter.AchievementAdapter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AchieveStoreActivity extends Activity {
    @BindView(R.id.webView)
    WebView mWebView;
    @BindView(R.id.tv_point)
    TextView mTvPoint;
    @BindView(R.id.iv_point)
    ImageView mIvPoint;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.scroll_achieve)
    ScrollView mScrollAchieve;
    
    /**
     * Looked up with findViewById in setupViews; their clicks reach onViewClicked through the
     * binding.
     */
    RelativeLayout leftPad, rightPad;
    RecyclerView achievementList;
    /**
     * Shared with the adapter; loadAchievements and sortAchievements refill it in place, so the
     * adapter keeps seeing the same list object.
     */
    List<ShopItem> achievements;
    AchievementAdapter adapter;
    
    /**
     * Start URL of the last web page loaded; back handling and onPageFinished compare the web
     * view's URL with it to tell whether the first page is showing.
     */
    private String currentUrl = null;
    /**
     * Stays Store when the intent extra is anything other than 1.
     */
    private ViewMode viewMode = ViewMode.Store;
    
    /**
     * Store and Achievement can be chosen from the intent; AchievementRecord is entered only from
     * the right pad.
     */
    public enum ViewMode {
        Achievement,
        Store,
        AchievementRecord
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.achieve_store_layout);
        ButterKnife.bind(this);
        
        // Only 0 and 1 are mapped; any other value keeps the default Store mode.
        int mode = getIntent().getIntExtra("viewMode", 0);
        switch (mode) {
            case 0:
                viewMode = ViewMode.Store;
                AnalyticsTracker.trackScreen(this, "點數商城畫面");
                break;
            case 1:
                viewMode = ViewMode.Achievement;
                AnalyticsTracker.trackScreen(this, "成就系統畫面");
                break;
        }
        
        // Going offline only shows a toast; the screen is still built, and setupWebView hides the
        // web view.
        if (!AppUtils.isNetworkAvailable(this)) {
            main.showToast(this, AchieveStoreActivity.this.getString(R.string.msg_err_openlink));
        }
        
        // setupViews must run first because it creates the adapter that setupItemClicks attaches
        // its listener to.
        setupViews();
        setupItemClicks();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Runs on every start, so the points are refreshed each time the screen comes back into
        // view.
        refreshPoints();
        if (viewMode == ViewMode.Achievement) {
            loadAchievements();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Store reloads its page on every resume, while the record page is only made visible and
        // keeps its current page; offline, both hide the web view.
        if (viewMode == ViewMode.Store || viewMode == ViewMode.AchievementRecord) {
            if (AppUtils.isNetworkAvailable(this)) {
                if (viewMode == ViewMode.Store) {
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.reload();
                } else {
                    mWebView.setVisibility(View.VISIBLE);
                }
            } else {
                mWebView.setVisibility(View.INVISIBLE);
            }
        }
        
        // With no stored token the user is asked to log in on every resume; accepting opens Login,
        // declining finishes the screen.
        if (AppUtils.isEmpty(CloudAccountManager.getToken(this))) {
            String mgs = "請登入以使用點數換好禮~";
            if (viewMode == ViewMode.Achievement) {
                mgs = "請登入以挑戰任務拿點數~";
                AnalyticsTracker.trackGeneral(this, "成就系統-要求登入");
            } else {
                AnalyticsTracker.trackGeneral(this, "點數商城-要求登入");
            }
            
            DialogUtilis.showCustomConfirmDialog(this, "提示訊息", mgs, "立即登入", "先不用",
                    new DialogUtilis.ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean confirmed) {
                            if (confirmed) {
                                if (viewMode == ViewMode.Achievement) {
                                    AnalyticsTracker.trackGeneral(AchieveStoreActivity.this, "成就系統-點選登入");
                                } else {
                                    AnalyticsTracker.trackGeneral(AchieveStoreActivity.this, "點數商城-點選登入");
                                }
                                
                                Intent intent = new Intent(AchieveStoreActivity.this, Login.class);
                                AchieveStoreActivity.this.startActivity(intent);
                            } else {
                                if (viewMode == ViewMode.Achievement) {
                                    AnalyticsTracker.trackGeneral(AchieveStoreActivity.this, "成就系統-取消登入");
                                } else {
                                    AnalyticsTracker.trackGeneral(AchieveStoreActivity.this, "點數商城-取消登入");
                                }
    
                                AchieveStoreActivity.this.finish();
                            }
                        }
                    });
        }
    }
    
    @OnClick({R.id.btn_back, R.id.left_pad, R.id.right_pad})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.left_pad:
                loadStorePage();
                break;
            case R.id.right_pad:
                // The record page needs a bound account; the label is set first so that back walks
                // the web history instead of closing the screen.
                if (requireLogin()) {
                    mBtnBack.setText("上一頁");
                    loadAchievementRecord();
                }
                break;
            case R.id.btn_back:
                // The label doubles as state: the default back text means a root page is shown and
                // back closes the screen.
                if (mBtnBack.getText().equals(getString(R.string.btn_back))) {
                    finish();
                } else {
                    // At the record's start URL there is no earlier web page, so back returns to
                    // the native list instead of calling goBack.
                    if (viewMode == ViewMode.AchievementRecord && mWebView.getUrl().equalsIgnoreCase(currentUrl)) {
                        showAchievementPage();
                    } else {
                        mWebView.goBack();
                    }
                }
                break;
        }
    }
    
    /**
     * Shows the cached point count at once, then after a successful sync shows the value read from
     * the Pref_Point preference, defaulting to 0, not the response; a failed sync leaves the
     * cached value on screen.
     */
    private void refreshPoints() {
        mTvPoint.setText(main.formatAmount(String.valueOf(CloudAccountManager.getPoint(this))));
        MoneyApi.syncPoints(this, CloudAccountManager.getToken(this),
                new MoneyApi.StringCallback() {
                    @Override
                    public void onResult(boolean ok, final String response) {
                        if (ok) {
                            AchieveStoreActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int p = AppUtils.getIntPref(AchieveStoreActivity.this, "Pref_Point", Integer.valueOf(0));
                                    mTvPoint.setText(main.formatAmount(String.valueOf(p)));
                                }
                            });
                        }
                    }
                });
    }
    
    /**
     * The ok flag and response are not read: the list is always rebuilt from the
     * achievement_content preference, where the default "[]" gives an empty list.
     */
    private void loadAchievements() {
        MoneyApi.fetchBonusList(this, CloudAccountManager.getToken(this), new MoneyApi.StringCallback() {
            @Override
            public void onResult(final boolean ok, final String response) {
                String content = AppUtils.getStringPref(AchieveStoreActivity.this, "achievement_content", "[]");
                ShopItem[] achievements = new Gson().fromJson(content, ShopItem[].class);
                // Refilled in place so the adapter, which holds this same list, sees the new
                // items.
                AchieveStoreActivity.this.achievements.clear();
                AchieveStoreActivity.this.achievements.addAll(Arrays.asList(achievements));
                
                AchieveStoreActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AchieveStoreActivity.this.sortAchievements();
                        // The adapter can still be null here, because setupViews calls
                        // showAchievementPage before it creates the adapter.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Switches to the mall: it hides the native list, resets the back label to the root text, and
     * loads the mall URL, adding the access token only when an account is bound.
     */
    private void loadStorePage() {
        mTitle.setText("點數商城");
        viewMode = ViewMode.Store;
        mScrollAchieve.setVisibility(View.GONE);
        mBtnBack.setText(getString(R.string.btn_back));

        setupWebView();
    
        try {
            if (CloudAccountManager.isBound(this)) {
                // Example: an app_ver of 3.2 on API level 28 gives
                // "?access_token=<token>&agent=valneria/3.2&os=28".
                currentUrl = "https://www.points-service.example/invoice/mall" +
                        "?access_token=" + CloudAccountManager.getToken(this) +
                        "&agent=valneria/" + getString(R.string.app_ver) +
                        "&os=" + Build.VERSION.SDK_INT;
                // Clearing history makes this URL the first page, so back cannot reach pages from
                // an earlier mode.
                mWebView.clearHistory();
                mWebView.loadUrl(currentUrl);
            } else {
                currentUrl = "https://www.points-service.example/invoice/mall" +
                        "?agent=valneria/" + getString(R.string.app_ver) +
                        "&os=" + Build.VERSION.SDK_INT;
                mWebView.clearHistory();
                mWebView.loadUrl(currentUrl);
            }
        } catch (Exception e) {
            // Any failure while building the token URL falls back to loading the mall URL without
            // a token.
            e.printStackTrace();

            currentUrl = "https://www.points-service.example/invoice/mall" +
                    "?agent=valneria/" + getString(R.string.app_ver) +
                    "&os=" + Build.VERSION.SDK_INT;
            mWebView.clearHistory();
            mWebView.loadUrl(currentUrl);
        }

    }
    
    /**
     * Returns to the native list: it hides the web view, shows the point display only for a bound
     * account, and reloads the achievements.
     */
    private void showAchievementPage() {
        mTitle.setText("成就系統");
        viewMode = ViewMode.Achievement;
        mBtnBack.setText(getString(R.string.btn_back));
    	
    	mScrollAchieve.setVisibility(View.VISIBLE);
    	mWebView.setVisibility(View.GONE);
        if (CloudAccountManager.isBound(this)) {
            mTvPoint.setVisibility(View.VISIBLE);
            mIvPoint.setVisibility(View.VISIBLE);
        } else {
            mTvPoint.setVisibility(View.GONE);
            mIvPoint.setVisibility(View.GONE);
        }
        
        loadAchievements();
    }
    
    /**
     * Loads the bonus log in the web view; unlike loadStorePage it leaves the back label to its
     * caller and to onPageFinished.
     */
    private void loadAchievementRecord() {
        mTitle.setText("成就系統");
        viewMode = ViewMode.AchievementRecord;
        
        setupWebView();
        
        mScrollAchieve.setVisibility(View.GONE);
    
        if (CloudAccountManager.isBound(this)) {
            currentUrl = "https://www.points-service.example/invoice/bouns-log" +
                    "?access_token=" + CloudAccountManager.getToken(this) +
                    "&agent=valneria/" + getString(R.string.app_ver) +
                    "&os=" + Build.VERSION.SDK_INT;
        } else {
            currentUrl = "https://www.points-service.example/invoice/bouns-log" +
                    "?agent=valneria/" + getString(R.string.app_ver) +
                    "&os=" + Build.VERSION.SDK_INT;
        }
        
        // The token is masked before the URL reaches the log.
        Logger.logError(maskToken(currentUrl));
        
        mWebView.clearHistory();
        mWebView.loadUrl(currentUrl);
    }
    
    /**
     * Returns whether an account is bound; when none is, it shows a toast and opens Login, so
     * callers just stop on false.
     */
    private boolean requireLogin() {
        if (!CloudAccountManager.isBound(this)) {
            main.showToast(this, "請先登入後才能使用～");
            Intent intent = new Intent(this, Login.class);
            this.startActivity(intent);

            return false;
        }
        
        return true;
    }
    
    /**
     * The list must exist before the mode's page is shown, because showAchievementPage starts a
     * load that fills it.
     */
    private void setupViews() {
        achievements = new ArrayList<>();
        switch (viewMode) {
            case Store:
                loadStorePage();
                break;
            case Achievement:
                showAchievementPage();
                break;
        }
        
        leftPad = (RelativeLayout)findViewById(R.id.left_pad);
        rightPad = (RelativeLayout)findViewById(R.id.right_pad);

        achievementList = (RecyclerView)findViewById(R.id.lv_achievement);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        
        achievementList.setLayoutManager(layoutManager);
        adapter = new AchievementAdapter(this, achievements);
        achievementList.setAdapter(adapter);
        achievementList.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    
    /**
     * Clicks do nothing without a bound account or once the item's limit is reached.
     */
    private void setupItemClicks() {
        adapter.setListener(new ViewActionListener() {
            @Override
            public void onClick(View view, int position) {
                if (requireLogin() && !achievements.get(position).isLimitReached()) {
                    // Each known app path hands control back to the caller with its own result
                    // code and closes the screen; any other path leaves the screen open.
                    switch (achievements.get(position).getAppPath()) {
                        case "record":
                            AnalyticsTracker.trackGeneral(AchieveStoreActivity.this, "成就系統-點選存錢");
                            setResult(711);
                            finish();
                            break;
                        case "scan":
                            AnalyticsTracker.trackGeneral(AchieveStoreActivity.this, "成就系統-點選掃描");
                            setResult(713);
                            finish();
                            break;
                        case "barcode":
                            AnalyticsTracker.trackGeneral(AchieveStoreActivity.this, "成就系統-點選手機條碼");
                            setResult(712);
                            finish();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
    
    /**
     * Drops items that are null, have no status or have status "0", then puts items still in
     * progress before completed ones, keeping the original order within each group.
     */
    private void sortAchievements() {
        try {
            List<ShopItem> ones_in_progress = new ArrayList<>();
            List<ShopItem> ones_completed = new ArrayList<>();

            for (int i = 0; i < achievements.size(); i++) {
                ShopItem item = achievements.get(i);
                if (item != null && item.getStatus() != null && !item.getStatus().equals("0")) {
                    // An item counts as complete when its used times equal its per-person times
                    // under equals; for example 3 of 3 moves to the end, while 1 of 3 stays in the
                    // first group.
                    if (item.getUsedTimes().equals(item.getPersonUseTimes())) {
                        ones_completed.add(item);
                    } else {
                        ones_in_progress.add(item);
                    }
                }
            }

            // Rebuilt in place so the adapter's reference to the list stays valid.
            achievements.clear();
            achievements.addAll(ones_in_progress);
            achievements.addAll(ones_completed);
            
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs before each web page load; through clearWebCache it also wipes the cache and every
     * cookie, so each load starts without cookies from earlier pages.
     */
    public void setupWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // Pages are always fetched from the network, not from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        // With multiple windows off, links that ask for a new window load in this same web view.
        settings.setSupportMultipleWindows(false);
        mWebView.setWebChromeClient(new WebChromeClient());

        mWebView.setWebViewClient(new AchieveWebViewClient());
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        clearWebCache();
    
        if (AppUtils.isNetworkAvailable(this)) {
            mWebView.setVisibility(View.VISIBLE);
        } else {
            mWebView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Clears history, cache, form data, session cookies and all other cookies; the sync manager is
     * created first so that sync can push the cookie removal through.
     */
    @SuppressWarnings("deprecation")
    public void clearWebCache() {
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.clearFormData();

        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(mWebView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieSyncMngr.sync();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 makes a held key act only once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Same label rule as the back button: the root label closes the screen.
            if (mBtnBack.getText().equals(getString(R.string.btn_back))) {
                finish();
            } else {
                if (mWebView.canGoBack()) {
                    if (viewMode == ViewMode.AchievementRecord && mWebView.getUrl().equalsIgnoreCase(currentUrl)) {
                        showAchievementPage();
                    } else {
                        mWebView.goBack();
                    }
    
                    return true;
                } else {
                    // With no web history left, the record page still returns to the native list;
                    // other modes fall through to the default key handling.
                    if (viewMode == ViewMode.AchievementRecord) {
                        showAchievementPage();
                        return true;
                    }
                }
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    // Hides the access token before a URL is written to the log
    private static String maskToken(String url) {
        // Replaces the token's value up to the next "&" or the end of the string; for example
        // "?access_token=abc&os=28" becomes "?access_token=***&os=28", and a URL without a token
        // comes back unchanged.
        if (url == null) {
            return null;
        }
        return url.replaceAll("access_token=[^&]*", "access_token=***");
    }
    
    /**
     * Routes navigation for both web pages and lets onPageFinished keep the back label in step
     * with the page.
     */
    class AchieveWebViewClient extends WebViewClient {

        /*
        * return true to cancel default system behavior
        * return false for default behavior
        */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("valneria url", maskToken(url));
            // The checks run in order; a success page refreshes the points and still loads
            // normally, because this branch falls through to false.
            if (url.indexOf("/invoice/success") >= 0) {
                refreshPoints();
            } else if (url.indexOf("/invoice/bouns-list") >= 0) {
                // The bonus list URL opens the native achievement list instead of a web page.
                showAchievementPage();
                return true;
            } else if (url.indexOf("/invoice/redeem-detail") < 0 && url.indexOf("https://www.points-service.example") < 0
                    && launchIntentUrl(url)) {
                // Links outside the points service, other than redeem-detail, are tried as
                // external intents first; if one launches, the web view does not load the link.
                return true;
            } else if (requireLogin()) {
                // When logged in, the URL is loaded here and the event consumed; when not,
                // requireLogin opens Login and returning false lets the web view load the URL
                // itself.
                view.loadUrl(url);
                return true;
            }
            
            return false;
        }

        /**
         * Parses the URL as an intent URI and starts it; returns false when it cannot be parsed or
         * no activity handles it.
         */
        private boolean launchIntentUrl(String url) {
            Intent intent;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                Log.e("valneria", "URISyntaxException: " + ex.getLocalizedMessage());
                return false;
            }
            
            // Clearing the component and selector leaves the intent to resolve by its action and
            // data, so the URI cannot name a specific component.
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ex) {
                Log.e("valneria", "ActivityNotFoundException: " + ex.getLocalizedMessage());
            }
            
            return false;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            Logger.logError(maskToken(url));
            Logger.logError("Ori URL:" + maskToken(currentUrl));
            // Sets the back label by mode: the native list always gets the root label, the mall
            // gets it only at its start URL or the bare mall address, and the record page always
            // gets the non-root label.
            if (viewMode == ViewMode.Achievement) {
                mBtnBack.setText(getString(R.string.btn_back));
            } else if (viewMode == ViewMode.Store) {
                // The start URL must match exactly, while the bare mall address ignores case; a
                // mall URL with any other query gets the non-root label.
                if (url.equals(currentUrl) || url.equalsIgnoreCase("https://www.points-service.example/invoice/mall")) {
                    mBtnBack.setText(getString(R.string.btn_back));
                } else {
                    mBtnBack.setText("上一頁");
                }
            } else {
                mBtnBack.setText("上一頁");
            }
        }
        
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; nothing is shown to the user and the page stays as the
            // web view left it.
            Log.e("onReceivedError", "onReceivedError = " + errorCode);
        }
    }
}
