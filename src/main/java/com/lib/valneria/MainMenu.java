/*
 * Hosts the app's home screen: a two-page ViewPager (main page and calendar page) and a left
 * drawer holding a member header and a list menu. onCreate binds views, registers with RxBus and a
 * local achievement receiver, loads settings into main's static fields and starts the first
 * background sync. onStart and onResume then re-check update messages, cloud subscription, points
 * and VIP state each time the screen returns. Results from child screens come back through
 * onActivityResult, which routes them by request code to the barcode flow, the store follow-ups or
 * both pages. Every sync or restore that succeeds ends in refreshFragments, which finds both pages
 * through findPage and redraws them.
 */
package com.lib.valneria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.rxbus.event.RxBus;
import com.rxbus.event.Subscribe;
import com.squareup.picasso.Picasso;

import valneria.config.event.LifeCycleEvent;
import valneria.helper.AchievementHelper;
import valneria.helper.CycleHelper;
import valneria.helper.FeatureFlags;
import valneria.helper.MemberHelper;
import valneria.helper.MoneyApi;
import valneria.helper.UpdateChecker;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.badge.NewBadgeManager;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.cloud.CloudCallback;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.einvoice.EInvoiceBarcodeDialog;
import valneria.helper.einvoice.EInvoiceHelper;
import valneria.helper.hami.HamiVerifier;
import valneria.helper.hami.RegistrationManager;
import valneria.helper.image.CircleTransform;
import valneria.model.DataExpandModel;
import valneria.model.ExtendedItem;
import valneria.receiver.AchievementReceiver;
import valneria.service.RemindService;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.Logger;
import valneria.utils.ThemeLib;
import valneria.view.NavigateView;
import valneria.viewcontroller.AchieveStoreActivity;
import valneria.viewcontroller.CycleView;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.Login;
import valneria.viewcontroller.NewsView;
import valneria.viewcontroller.PasswordActivity;
import valneria.viewcontroller.WebViewController;
import valneria.viewcontroller.adapter.MenuAdapter;
import valneria.viewcontroller.einvoice.EInvoiceViewController;
import valneria.viewcontroller.fragment.CalendarFragment;
import valneria.viewcontroller.fragment.FirstUsePager;
import valneria.viewcontroller.fragment.MainFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import android.support.v7.app.AppCompatActivity;

public class MainMenu extends AppCompatActivity {

    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageView btnCalendar;
    private ImageView btnNews;

    private AchievementReceiver achievementReceiver;
    private RxBus rxBus;
    /**
     * Static, so other classes share it; onCreate sets it true, and onStart finishes the activity
     * whenever it is false.
     */
    public static boolean appReady = true;
    /**
     * Number of launches including this one, worked out in onCreate from the keyProdTimes
     * preference; null until onCreate has run.
     */
    public static Integer launchCount;
    /**
     * Loaded from keyEinvAccount in onCreate and kept static so it can be read without an
     * instance.
     */
    public static Integer einvAccount = 0;
    /**
     * True until the calendar page is first selected, so the calendar screen view is tracked at
     * most once per activity instance.
     */
    private boolean calendarHintShown = true;
    /**
     * Set when RxBus registration throws in onCreate; this activity then gets no LifeCycleEvent
     * from the bus, so onStart runs runBackgroundSync itself.
     */
    private boolean busFailed = false;

    /**
     * Created in onCreate and used by backupLocalDb and restoreLocalDb; restoreLocalDb creates it
     * again if it is null.
     */
    public ValneRiaDatabaseHelper databaseHelper;

    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.left_sliding_menu)
    LinearLayout mSlidingMenu;
    @BindView(R.id.menu_icon_member)
    ImageView mIconMember;
    @BindView(R.id.menu_icon_member_vip)
    ImageView mIconMemberVip;
    @BindView(R.id.menu_text_member)
    TextView mTextMember;
    @BindView(R.id.menu_icon_point)
    ImageView mIconPoint;
    @BindView(R.id.menu_text_point)
    TextView mTextPoint;
    @BindView(R.id.menu_listview)
    ListView mListviewMenu;
    @BindView(R.id.menu_topbar)
    RelativeLayout mMenuTopbar;
    @BindView(R.id.menu_icon_main_member)
    ImageView mIconMainMember;
    @BindView(R.id.menu_icon_main_vip)
    ImageView mIconMainVip;
    @BindView(R.id.menu_text_vip_date)
    TextView mTextVipDate;

    /**
     * Created in initViews; updateVipUi calls into it, so initViews must run before any
     * updateVipUi call.
     */
    private MenuAdapter menuAdapter = null;
    /**
     * -1 means no saved pager id; otherwise initViews replaces the ViewPager id, and findPage
     * builds its fragment tag from the pager id.
     */
    private int pagerId = -1;
    /**
     * Index of the selected page (0 main, 1 calendar), kept up to date by the page listener and
     * read by the calendar button and the back key.
     */
    private int currentPage = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first-use pager was opened with 9999; its return marks first use done whatever the
        // result code, so the pager is not shown on the next launch.
        if (requestCode == 9999) {
            AppUtils.putIntPref(this, "Pref_FirstUse",
                    (Integer) 1);
        } else if (requestCode != 9002) {
            if (resultCode == RESULT_OK) {
                // 20001 comes from the e-invoice screen opened when no barcode is linked; on
                // success a bonus is submitted and the barcode sync is tried again through
                // startMobileBarcodeSync.
                if (requestCode == 20001) {
                    AchievementHelper.submitBonus(this, "6EMR");
                    startMobileBarcodeSync();
                } else {
                    // Every other successful result goes to both pages; findPage never returns
                    // null because it falls back to the adapter's own instance.
                    MainFragment mainFragment = (MainFragment) findPage(0);
                    mainFragment.handleActivityResult(requestCode, resultCode, data);

                    CalendarFragment calendarFragment = (CalendarFragment) findPage(1);
                    calendarFragment.handleResult(requestCode, resultCode, data);
                }
            } else if (requestCode == 700) {
                switch (resultCode) {
                    case 711:
                        // Mode 1 for the expense editor; its result comes back with 1001, and when
                        // OK it is forwarded to both pages.
                        Intent intent2 = new Intent();
                        intent2.setClass(this, ExpenseManagerController.class);
                        Bundle bundle2 = new Bundle();
                        bundle2.putInt("modeType", 1);
                        intent2.putExtras(bundle2);
                        startActivityForResult(intent2, 1001);
                        break;
                    case 712:
                        startMobileBarcodeSync();
                        break;
                    case 713:
                        Intent intent3 = new Intent();
                        intent3.setClass(this, ExpenseManagerController.class);
                        Bundle bundle3 = new Bundle();
                        bundle3.putInt("modeType", 1);
                        bundle3.putBoolean("modeQRCodeScan", true);
                        intent3.putExtras(bundle3);
                        startActivityForResult(intent3, 1001);
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs for every request code, including 9999 and 9002, so a theme change made in any
        // child screen shows on return.
        applyTheme();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_view);
        ButterKnife.bind(this);

        // A registration failure is recorded instead of rethrown so the screen still opens;
        // busFailed makes onStart take over the syncs that the bus events would start.
        try {
            rxBus = RxBus.getDefault();
            rxBus.register(this);
        } catch (Exception e) {
            busFailed = true;
            AnalyticsTracker.trackGeneral(this, "錯誤! Activity無法載入RxBus");
            e.printStackTrace();
        }

        //Start Crashlytics
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        AnalyticsTracker.trackGeneral(this, "開啟APP-主頁面");
        AnalyticsTracker.trackScreen(this, "主畫面");

        // Resets the shared sync time and loads settings into main's static fields before anything
        // below reads them, such as alertFour, languageCode and password.
        main.lastSyncTime = 0;
        appReady = true;
        main.loadPreferences(this);

        databaseHelper = new ValneRiaDatabaseHelper(this);

        // Falls back to 0 when the preference is unset.
        einvAccount = AppUtils.getIntPref(this,
                "keyEinvAccount", Integer.valueOf(0));

        // Counter stored under keyProdTimes: a stored 4 gives a launchCount of 5, which is written
        // back at once.
        launchCount = AppUtils.getIntPref(this,
                "keyProdTimes", 0) + 1;
        AppUtils.putIntPref(this, "keyProdTimes", launchCount);

        // Only a recreated activity has a saved bundle; on a fresh start pagerId stays -1.
        if (savedInstanceState != null) {
            pagerId = savedInstanceState.getInt("viewpagerid", -1);
        }

        // Pref_FirstUse is 0 until the first-use pager returns with 9999; the update guide runs
        // only after first use is done, and only for Traditional Chinese.
        if (AppUtils.getIntPref(this,
                "Pref_FirstUse", 0) == 0) {
            Intent intent = new Intent();
            intent.setClass(this, FirstUsePager.class);
            startActivityForResult(intent, 9999);
        } else {
            if (FeatureFlags.isTraditionalChinese()) {
                if (NavigateView.shouldShowNavigation(this, NavigateView.NavigateMode.UPDATE)) {
                    // When the guide finishes, its listener opens the drawer.
                    new NavigateView(this, (RelativeLayout) findViewById(R.id.body), NavigateView.NavigateMode.UPDATE)
                            .setFinishListener(new NavigateView.OnNavigateFinishListener() {
                                @Override
                                public void onFinish() {
                                    openDrawer();
                                }
                            });
                }
            }
        }

        // The long hint toast shows once: keyAlert4 is saved as true, and the in-memory flag is
        // set so later code sees the change right away.
        if (!main.alertFour) {
            main.showToastWithDuration(this, getResources().getString(R.string.main_longhint), true);
            AppUtils.putBooleanPref(this,
                    "keyAlert4", Boolean.valueOf(true));
            main.alertFour = true;
        }

        main.setLocale(this, main.languageCode);

        // Must follow ButterKnife.bind, because initViews uses the bound drawer views and menu
        // list.
        initViews();

        // Listens only for the local achievement action; RECEIVER_NOT_EXPORTED keeps other apps
        // from sending to it, and onDestroy unregisters it.
        achievementReceiver = new AchievementReceiver(this);
        IntentFilter milestoneFilter = new IntentFilter();
        milestoneFilter.addAction("com.lib.valneria.ACHIEVEMENT");
        registerReceiver(achievementReceiver, milestoneFilter, Context.RECEIVER_NOT_EXPORTED);

        AchievementHelper.submitBonus(this, "EJJ5");
        // Runs the staged password migration or shows the lock screen; see checkPasswordCleanup.
        checkPasswordCleanup();
        AppUtils.fetchAdvertisingId(this);

        // First sync pass at launch; later passes come from LifeCycleEvent, or from onStart when
        // the bus failed.
        runBackgroundSync();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Theme and locale are applied again on every return so that changes made in other screens
        // take effect.
        applyTheme();
        main.setLocale(this, main.languageCode);

        // Points show only for a bound cloud account in Traditional Chinese. syncPoints refreshes
        // the stored value, and its callback posts the view update to the UI thread.
        if (!CloudAccountManager.isBound(this)) {
            mIconPoint.setVisibility(View.GONE);
            mTextPoint.setVisibility(View.GONE);
        } else if (FeatureFlags.isTraditionalChinese()) {
            MoneyApi.syncPoints(this, CloudAccountManager.getToken(this),
                    new MoneyApi.StringCallback() {
                        @Override
                        public void onResult(boolean success, String result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The point text is read from CloudAccountManager, not from
                                    // result, and is shown whatever success is.
                                    mIconPoint.setVisibility(View.VISIBLE);
                                    mTextPoint.setVisibility(View.VISIBLE);
                                    mTextPoint.setText(main.formatAmount(String.valueOf(CloudAccountManager.getPoint(MainMenu.this))));
                                }
                            });
                        }
                    });
        } else {
            mIconPoint.setVisibility(View.GONE);
            mTextPoint.setVisibility(View.GONE);
        }
        // Member header and VIP badge are redrawn in case login state or subscription changed
        // while the user was away.
        refreshMemberInfo();
        updateVipUi();
        // Queued bonus submissions are retried and an update check runs on each resume.
        AchievementHelper.resendQueuedBonuses(this);
        UpdateChecker.checkForUpdate(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clearing the static appReady anywhere closes this screen on its next start; the return
        // skips everything below.
        if (!appReady) {
            finish();
            return;
        }

        // Each start verifies again, runs an automatic cloud backup if one is due, shows pending
        // update messages, checks the product key and refreshes subscription state.
        new HamiVerifier().verify(this);
        setupCloudBackup();
        showUpdateDialogs();
        RegistrationManager.checkProductKey(this);
        refreshCloudStatus();

        // Pref_Ex_Remind counts starts: a stored 9 becomes 10, and since 10 % 10 == 0 the update
        // check runs, so it runs on every tenth start.
        try {
            Integer remindCount = Integer.valueOf(AppUtils.getIntPref(this,
                    "Pref_Ex_Remind", 0) + 1);
            AppUtils.putIntPref(this, "Pref_Ex_Remind", remindCount);
            if (remindCount % 10 == 0) {
                new RegistrationManager().checkUpdate(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An intent carrying a URL extra is sent on to NewsView with its extras intact.
        // setIntent(null) stops the same intent from opening the news again on the next onStart,
        // and the null check covers that case.
        Intent newsIntent = getIntent();
        if (newsIntent != null && newsIntent.getStringExtra("URL") != null) {
            newsIntent.setClass(this, NewsView.class);
            startActivity(newsIntent);
            setIntent(null);
        }

        try {
            // Due recurring payments are processed and both pages redraw when done; errors are
            // only logged so the rest of onStart still runs.
            CycleHelper.showDuePayments(this, new CycleHelper.CycleDoneListener() {
                @Override
                public void onDone() {
                    refreshFragments();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without the bus no START event arrives, so each start runs the sync directly.
        if (busFailed) {
            runBackgroundSync();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // On destroy the widget update service is started, and reminders are scheduled or
        // cancelled to match the keyNotify setting.
        startService(new Intent(MainMenu.this, widget3.UpdateService.class));
        if (AppUtils.getBooleanPref(MainMenu.this, "keyNotify", false)) {
            startService(new Intent(MainMenu.this, RemindService.class));
            new RemindService();
            RemindService.scheduleReminder(MainMenu.this);
        } else {
            new RemindService();
            RemindService.cancelReminder(MainMenu.this);
        }

        // The null check covers an onCreate that stopped before the receiver was created.
        if (achievementReceiver != null) {
            unregisterReceiver(achievementReceiver);
        }
        // If RxBus.getDefault threw in onCreate, rxBus is null and this call throws; the catch
        // lets destruction go on.
        try {
            rxBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called through RxBus for lifecycle events. START runs the syncs again; RESUME_IDLE first
     * runs the password checks, which can show the lock screen, then the syncs. Events are ignored
     * once the activity is finishing.
     */
    @Subscribe
    public void onEvent(LifeCycleEvent event) {
        if (this != null && !isFinishing()) {
            switch (event) {
                case START:
                    runBackgroundSync();
                    break;
                case RESUME_IDLE:
                    checkPasswordCleanup();
                    runBackgroundSync();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the pager, its two buttons and page listener, the drawer's touch blocking and the
     * menu list, then draws member and VIP state. Called once from onCreate after binding.
     */
    public void initViews() {

        viewPager = ((ViewPager) findViewById(R.id.viewpager));
        btnCalendar = (ImageView) findViewById(R.id.btn_calendar);
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.trackGeneral(MainMenu.this, "首頁-點擊月曆圖Icon");

                // Toggles between the two pages: from 0 it goes to 1, from any other page it goes
                // to 0.
                if (currentPage == 0) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(0);
                }
                // A toast confirms the page switch after each tap.
                main.showToast(MainMenu.this, getString(R.string.msg_change_index));
            }
        });
        btnNews = (ImageView) findViewById(R.id.btn_news);
        btnNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button starts the mobile barcode sync, vibrating first when vibration is
                // on.
                AnalyticsTracker.trackGeneral(MainMenu.this, "首頁手機條碼");
                if (main.vibrateEnabled) {
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
                            .vibrate(main.vibrateDuration);
                }
                startMobileBarcodeSync();
            }
        });

        // After recreation the pager gets a fixed id from the string's hash instead of its layout
        // id; on a fresh start the layout id is kept in pagerId.
        if (pagerId != -1) {
            viewPager.setId("VP".hashCode());
        } else {
            pagerId = viewPager.getId();
        }

        viewPager.setCurrentItem(0);
        // The adapter always holds two new fragments: index 0 MainFragment and index 1
        // CalendarFragment.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int paramInt) {
            }

            public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
            }

            // Only positions 0 and 1 exist. currentPage follows the selection, and the calendar
            // screen view is tracked only on its first selection.
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        currentPage = position;
                        break;

                    case 1:
                        if (calendarHintShown) {
                            AnalyticsTracker.trackScreen(MainMenu.this, "月曆圖頁面");
                            calendarHintShown = false;
                        }
                        currentPage = position;
                        break;
                }
            }
        });

        // Returning true consumes every touch on the drawer panel, so taps on its empty area do
        // not reach the pager behind it.
        mSlidingMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The adapter is built before refreshMemberInfo and updateVipUi run, since updateVipUi
        // needs it for the magazine item.
        menuAdapter = new MenuAdapter(this);
        mListviewMenu.setAdapter(menuAdapter);
        mListviewMenu.setOnItemClickListener(menuItemClickListener);

        refreshMemberInfo();
        updateVipUi();
    }

    /**
     * Shows the cloud avatar and display name when an account is bound, otherwise the default icon
     * and login text. A non-empty avatar URL is loaded twice with Picasso, once per image view.
     * Each load is cut to a circle by CircleTransform and shows the default icon while loading or
     * on error. A throw from one load does not stop the other.
     */
    public void refreshMemberInfo() {
        if (CloudAccountManager.isBound(this)) {
            String avatarUrl = CloudAccountManager.getAvatar(this);
            if (AppUtils.isEmpty(avatarUrl)) {
                mIconMember.setImageResource(R.drawable.icon_member);
                mIconMainMember.setImageResource(R.drawable.icon_member);
            } else {
                try {
                    Picasso.get()
                            .load(avatarUrl)
                            .placeholder(R.drawable.icon_member)
                            .error(R.drawable.icon_member)
                            .transform(new CircleTransform())
                            .into(mIconMainMember);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Picasso.get()
                            .load(avatarUrl)
                            .placeholder(R.drawable.icon_member)
                            .error(R.drawable.icon_member)
                            .transform(new CircleTransform())
                            .into(mIconMember);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mTextMember.setText(CloudAccountManager.getDisplayName(this));
        } else {
            mIconMainMember.setImageResource(R.drawable.icon_member);
            mIconMember.setImageResource(R.drawable.icon_member);
            mTextMember.setText(R.string.menu_login);
        }
    }

    /**
     * With backExit set, back finishes at once. Otherwise, a first back press on the main page
     * closes an open drawer; if no drawer is open, it exits when AppUtils.isRapidClick reports a
     * quick repeat, or else shows the press-again toast. On the calendar page, back returns to
     * page 0. Keys other than a first back press go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;

        if (main.backExit && (keyCode == android.view.KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() >= 0)) {
            finish();
            eventConsumed = true;
        } else {
            if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)
                    && (event.getRepeatCount() == 0)) {
                if (currentPage == 0) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        closeDrawer();
                    } else if (AppUtils.isRapidClick()) {
                        finish();
                    } else {
                        main.showToast(this, getString(R.string.msg_click_exit));
                    }
                } else {
                    viewPager.setCurrentItem(0);
                }
            } else {
                eventConsumed = super.onKeyDown(keyCode, event);
            }
        }
        return eventConsumed;
    }

    /**
     * Redraws both pages after data changes, and does nothing before the adapter exists. Each page
     * is fetched through findPage so that the instance the pager shows is the one refreshed.
     */
    public void refreshFragments() {
        if (pagerAdapter == null || pagerAdapter.getCount() < 2) {
            return;
        }
        MainFragment mainFragment = (MainFragment) findPage(0);
        if (mainFragment != null) {
            mainFragment.refreshUi();
        }
        CalendarFragment calendarFragment = (CalendarFragment) findPage(1);
        if (calendarFragment != null) {
            calendarFragment.refresh();
        }
    }

    /**
     * FragmentPagerAdapter tags each attached page as android:switcher:<container id>:<position>,
     * so this finds the fragment the manager holds, for example after recreation. When none is
     * found, it returns the adapter's own list entry.
     */
    private Fragment findPage(int position) {
        Fragment shown = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + position);
        return shown != null ? shown : pagerAdapter.getItem(position);
    }

    /**
     * Two fixed pages created in the constructor; getItem returns the same instances every time,
     * and getCount is always 2.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        private FragmentManager fragmentManager;
        private ArrayList<Fragment> fragments;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
            if (this.fragments != null) {
                this.fragments.clear();
            }
            this.fragments = new ArrayList<>();
            this.fragments.add(new MainFragment());
            this.fragments.add(new CalendarFragment());
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    //
    // Background + Menu
    //

    private synchronized void runBackgroundSync() {
        // Synchronized on the activity, so calls from onCreate, onStart and bus events run this
        // body one at a time. Each sync sits in its own try, so a failed barcode sync still lets
        // the card sync run. The barcode sync also needs the Pref_AutoSyncBarcode setting, and
        // both syncs need a network.
        try {
            if (AppUtils.isNetworkAvailable(this)
                    && AppUtils.getBooleanPref(this, "Pref_AutoSyncBarcode", false)) {
                autoSyncMobileBarcode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (AppUtils.isNetworkAvailable(this)) {
                autoSyncEasyCard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The badge count fetch runs every time, even offline; badges are updated only on success.
        MoneyApi.fetchNewBadgeCount(this, new MoneyApi.ObjectCallback() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                if (success) {
                    NewBadgeManager.updateFromServer(MainMenu.this, result);
                }
            }
        });
    }

    /**
     * Asks the server for subscription state using the stored token; on success the VIP UI is
     * redrawn, and updateVipUi posts itself to the UI thread, so this callback may run on any
     * thread.
     */
    private void refreshCloudStatus() {
        MoneyApi.subscribe(this, CloudAccountManager.getToken(this),
                new MoneyApi.StringCallback() {
                    @Override
                    public void onResult(boolean success, String result) {
                        if (success) {
                            updateVipUi();
                        }
                    }
                });
    }

    /**
     * Shows each pending message held in main's static fields: an info box, a version message, an
     * error and a toast. Each preference is cleared before display so a message appears only once
     * across launches. The in-memory info and version fields are cleared only when their positive
     * button is pressed.
     */
    private void showUpdateDialogs() {
        if (main.updateBox != null && !main.updateBox.equalsIgnoreCase("")) {
            AppUtils.putStringPref(this, "keyUpdateBox", "");
            AppUtils.putStringPref(this, "keyUpdateUrl", "");
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.main_soft_infoexp))
                    .setMessage(main.updateBox)
                    .setPositiveButton(getResources().getString(R.string.soft_blog),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    paramDialogInterface.cancel();
                                    Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://software.example"));
                                    startActivity(localIntent);
                                    main.updateBox = "";
                                    main.updateUrl = "";
                                }
                            })
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            paramDialogInterface.cancel();
                        }
                    }).show();
        }

        // The version message opens the page from the soft_url resource when OK is pressed.
        if (main.updateMessage != null && !main.updateMessage.equalsIgnoreCase("")) {
            AppUtils.putStringPref(this, "keyUpdateMsg", "");
            AppUtils.putStringPref(this, "keyUpdateUrl", "");

            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.main_soft_vertit))
                    .setMessage(main.updateMessage)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            paramDialogInterface.cancel();
                            Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(getResources().getString(R.string.soft_url)));
                            startActivity(localIntent);
                            main.updateMessage = "";
                            main.updateUrl = "";
                        }
                    }).show();
        }
        // The error dialog's only button closes this screen.
        if (main.updateError != null && !main.updateError.equalsIgnoreCase("")) {
            AppUtils.putStringPref(this, "keyUpdateErr", "");
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage(main.updateError)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            paramDialogInterface.cancel();
                            finish();
                        }
                    }).show();
        }

        // The toast needs no input, so its field is cleared right after it is shown.
        if (main.updateToast != null && !main.updateToast.equalsIgnoreCase("")) {
            AppUtils.putStringPref(this, "keyUpdateToast", "");
            main.showToastWithDuration(this, main.updateToast, true);
            main.updateToast = "";
        }
    }

    /**
     * Posts to the UI thread so that network callbacks can call it. With a pro membership, both
     * VIP icons show, the expiry date for the MAGAZINE permission shows when it is not empty, and
     * the menu adapter is told to show the magazine item. Otherwise all three views hide and the
     * adapter is told not to show it.
     */
    private void updateVipUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MemberHelper.hasPro(MainMenu.this)) {

                    mIconMainVip.setVisibility(View.VISIBLE);
                    mIconMemberVip.setVisibility(View.VISIBLE);
                    String expDate = MemberHelper.getExpiryDate(MainMenu.this,
                            MemberHelper.MemberPermissionMode.MAGAZINE);
                    if (!AppUtils.isEmpty(expDate)) {
                        mTextVipDate.setVisibility(View.VISIBLE);
                        mTextVipDate.setText("到期日:" + expDate);
                    } else {
                        mTextVipDate.setVisibility(View.GONE);
                    }
                    // notifyDataSetChanged makes the list redraw with or without the magazine
                    // item.
                    menuAdapter.setShowMagazine(true);
                    menuAdapter.notifyDataSetChanged();
                } else {
                    mIconMainVip.setVisibility(View.GONE);
                    mIconMemberVip.setVisibility(View.GONE);
                    mTextVipDate.setVisibility(View.GONE);
                    menuAdapter.setShowMagazine(false);
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Builds a new CloudAccountManager on each start and runs its automatic backup if due; both
     * outcomes are only tracked, never shown.
     */
    private void setupCloudBackup() {
        CloudAccountManager cloudAuthManager = new CloudAccountManager(this);
        cloudAuthManager.setCallback(new CloudCallback() {
            @Override
            public void onSuccess(String result) {
                AnalyticsTracker.trackGeneral(MainMenu.this, "自動雲端備份成功");
            }

            @Override
            public void onFailure(String errorMessage) {
                AnalyticsTracker.trackGeneral(MainMenu.this, "自動雲端備份失敗");
            }
        });
        cloudAuthManager.autoBackupIfDue(this);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    /**
     * Dispatches on the tapped item's action. Pay and COUPON need a cloud token; without one they
     * send the user to Login with 9002. Store and Achievement open the same screen with viewMode 0
     * or 1 and request 700, whose result codes onActivityResult handles. File actions put today's
     * date from DateUtils.formatToday(2) into the file name.
     */
    private void handleMenuItem(int position) {
        DataExpandModel item = (DataExpandModel) menuAdapter.getItem(position);

        switch (item.action) {
            case Pay:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-繳費中心");
                if (AppUtils.isEmpty(CloudAccountManager.getToken(MainMenu.this))) {
                    main.showToast(MainMenu.this, "請先登入後才可使用繳費功能～");
                    Intent loginIntent = new Intent();
                    loginIntent.setClass(MainMenu.this, Login.class);
                    startActivityForResult(loginIntent, 9002);
                } else {
                    Intent payIntent = new Intent();
                    payIntent.setClass(MainMenu.this, WebViewController.class);
                    // The access token is added to the page URL as a query parameter for the web
                    // view.
                    payIntent.putExtra("KEYS_URL", "https://portal.example/pay?access_token=" + CloudAccountManager.getToken(MainMenu.this));
                    payIntent.putExtra("KEYS_MODE", WebViewController.WebMode.PayCenter);
                    startActivity(payIntent);
                }
                break;
            case Store:
                // Opening a section marks its new badges as seen before the screen starts.
                NewBadgeManager.markBadgesSeen(this, NewBadgeManager.NewBadgeMode.Market);
                Intent storeIntent = new Intent();
                storeIntent.setClass(MainMenu.this, AchieveStoreActivity.class);
                storeIntent.putExtra("viewMode", 0);
                startActivityForResult(storeIntent, 700);
                break;
            case Achievement:
                NewBadgeManager.markBadgesSeen(this, NewBadgeManager.NewBadgeMode.Achievement);
                Intent achieveIntent = new Intent();
                achieveIntent.setClass(MainMenu.this, AchieveStoreActivity.class);
                achieveIntent.putExtra("viewMode", 1);
                startActivityForResult(achieveIntent, 700);
                break;
            case CyclePay:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-固定收支提醒");
                Intent intent6 = new Intent();
                intent6.setClass(MainMenu.this, CycleView.class);
                startActivity(intent6);
                break;
            case CWCloud:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-雲端備份還原");
                restoreFromCloud();
                break;
            case BackupDB:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-一般備份資料庫");
                backupLocalDb(DateUtils.formatToday(2));
                break;
            case RestoreDB:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-一般還原資料庫");
                restoreLocalDb();
                break;
            case ExportExcel:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-匯出Excel");
                exportExcel(DateUtils.formatToday(2));
                break;
            case ExportCSV:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-匯出CSV");
                exportCsv(DateUtils.formatToday(2));
                break;
            case COUPON:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-序號兌換");
                if (AppUtils.isEmpty(CloudAccountManager.getToken(MainMenu.this))) {
                    main.showToast(MainMenu.this, "請先登入後才可輸入序號～");
                    Intent loginIntent = new Intent();
                    loginIntent.setClass(MainMenu.this, Login.class);
                    startActivityForResult(loginIntent, 9002);
                } else {
                    // Input dialog first, then gainBonus with the entered code and the token. On
                    // success the server text is shown along with the bound email, and
                    // refreshCloudStatus redraws VIP state; on failure the server text is shown as
                    // a toast.
                    DialogUtilis.showInputDialog(MainMenu.this, "請輸入序號", "", new DialogUtilis.TextInputCallback() {
                        @Override
                        public void onInput(boolean success, String result) {
                            if (success) {
                                MoneyApi.gainBonus(MainMenu.this, result, CloudAccountManager.getToken(MainMenu.this),
                                        new MoneyApi.StringCallback() {
                                            @Override
                                            public void onResult(boolean success, String result) {
                                                if (success) {
                                                    String msg = result + "\n\n" + getString(R.string.msg_coupon_hint_acc) + CloudAccountManager.getEmail(MainMenu.this);
                                                    DialogUtilis.showMessageDialog(MainMenu.this, getString(R.string.alert_title), msg);
                                                    refreshCloudStatus();
                                                } else {
                                                    main.showToast(MainMenu.this, result);
                                                }
                                            }
                                        });
                            }
                        }
                    });
                }
                break;
            case MAGAZINE:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-Money雜誌");
                Intent magazineIntent = new Intent();
                magazineIntent.setClass(MainMenu.this, WebViewController.class);
                magazineIntent.putExtra("KEYS_URL",
                        "https://portal.example/bookshelf?access_token=" + CloudAccountManager.getToken(MainMenu.this));
                magazineIntent.putExtra("KEYS_MODE", WebViewController.WebMode.Magazine);
                startActivity(magazineIntent);
                break;
            case LineJoin:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-加入Line");
                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                String uri;
                // The link depends on the package name, compared ignoring case, so each build
                // opens its own page.
                if (getPackageName().toString().equalsIgnoreCase("com.lib.cwmoneyex")) {
                    uri = "https://shortlink.example/premium"; // For EX
                } else {
                    uri = "https://shortlink.example/standard"; // Normal
                }
                Logger.logError("Line@: " + uri);
                callIntent.setData(Uri.parse(uri));
                startActivity(callIntent);
                break;
        }
    }

    private ListView.OnItemClickListener menuItemClickListener = new ListView.OnItemClickListener() {
        // Vibrates, runs the item's action, then closes the drawer so it is shut when the user
        // comes back.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            main.vibrate2(MainMenu.this);
            handleMenuItem(position);
            closeDrawer();
        }
    };

    //
    // Menu Functions
    //

    public void startMobileBarcodeSync() {
        // If a barcode is linked, the sync dialog runs now. Otherwise the e-invoice screen opens
        // with 20001, and onActivityResult calls this method again on RESULT_OK.
        EInvoiceBarcodeDialog einvHelper = new EInvoiceBarcodeDialog(this);
        if (EInvoiceBarcodeDialog.isEinvLinked(this)) {
            einvHelper.showBarcodeDialog(new EInvoiceBarcodeDialog.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        Logger.logError("同步手機條碼成功");

                        // Success work is posted to the UI thread: a bonus, the sync time saved as
                        // yyyy/MM/dd HH:mm:ss under keyLastSyncTime, and a redraw of both pages.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AchievementHelper.submitBonus(MainMenu.this, "CRCM");

                                AnalyticsTracker.trackFinance(MainMenu.this, "手機條碼-同步成功");

                                String nowTime = AppUtils.formatTime(
                                        "yyyy/MM/dd HH:mm:ss", System.currentTimeMillis());
                                AppUtils.putStringPref(MainMenu.this, "keyLastSyncTime", nowTime);
                                refreshFragments();
                            }
                        });

                    } else {
                        Logger.logError("同步手機條碼失敗！");

                        AnalyticsTracker.trackFinance(MainMenu.this, "手機條碼-同步失敗");
                    }

                }
            });

            // The first-time hint appears over the sync while Pref_FirstMobileBarcodeHint is 0.
            // Only the understand button sets it to 1, so choosing next time shows the hint again.
            // setCancelable(false) means one of the buttons must be pressed.
            if (AppUtils.getIntPref(this,
                    "Pref_FirstMobileBarcodeHint", 0) == 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_first_mobile_barcode_hint)
                        .setMessage(R.string.msg_first_mobile_barcode_hint)
                        .setPositiveButton(R.string.comm_understand, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                AppUtils.putIntPref(MainMenu.this,
                                        "Pref_FirstMobileBarcodeHint", Integer.valueOf(1));
                                di.dismiss();
                            }
                        }).setNegativeButton(R.string.dlg_nexttime, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                    }
                })
                        .setCancelable(false).create().show();
            }
        } else {
            // The pop_up and pop_break animations replace the default transition for this screen.
            Intent barcodeIntent = new Intent();
            barcodeIntent.setClass(this, EInvoiceViewController.class);
            startActivityForResult(barcodeIntent, 20001);
            overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
        }
    }

    /**
     * Silent sync of a linked barcode for the Normal date range. On success a bonus is submitted
     * and, unless the activity is finishing, both pages redraw on the UI thread. Nothing happens
     * when no barcode is linked.
     */
    private void autoSyncMobileBarcode() {
        if (EInvoiceBarcodeDialog.isEinvLinked(this)) {
            AnalyticsTracker.trackFinance(this, "手機條碼-準備自動同步");
            EInvoiceHelper einvDownloader = new EInvoiceHelper(this);
            einvDownloader.syncCarrier(this, EInvoiceHelper.EInvoiceDateRangeMode.Normal, true, new EInvoiceHelper.ResultCallback() {
                @Override
                public void onResult(boolean success, String message) {
                    if (success) {
                        AnalyticsTracker.trackFinance(MainMenu.this, "手機條碼-自動同步成功");
                        AchievementHelper.submitBonus(MainMenu.this, "CRCM");
                        if (MainMenu.this != null && !MainMenu.this.isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshFragments();
                                }
                            });
                        }
                    } else {
                        AnalyticsTracker.trackFinance(MainMenu.this, "手機條碼-自動同步失敗");
                    }
                }
            });
        }
    }

    /**
     * Starts one card sync for each stored account whose extra, note and label are all non-empty
     * and whose label matches [EasyCard]. The prepare log and tracking run for every account that
     * has all three fields, before the label check. An empty account list starts nothing.
     */
    private void autoSyncEasyCard() {
        DBMethod dbMethod = new DBMethod();
        List<ExtendedItem> accountList = dbMethod.loadAccounts(this);
        for (ExtendedItem extItem : accountList) {
            if (!AppUtils.isEmpty(extItem.extra)
                    && !AppUtils.isEmpty(extItem.note)
                    && !AppUtils.isEmpty(extItem.label)) {

                Logger.logError("悠遊卡-準備自動同步");
                AnalyticsTracker.trackFinance(this, "悠遊卡-準備自動同步");

                // The label comparison ignores case, so [easycard] also matches.
                if (extItem.label.equalsIgnoreCase("[EasyCard]")) {
                    HashMap<String, String> easycardInfo = new HashMap<String, String>();
                    // The account's extra is sent as the card number, its note as the card
                    // password, and its record id as the account id.
                    easycardInfo.put("cardNo", extItem.extra);
                    easycardInfo.put("cardPass", extItem.note);
                    easycardInfo.put("cardAccountId", String.valueOf(extItem.recordId));

                    EInvoiceHelper einvDownloader = new EInvoiceHelper(this);
                    einvDownloader.syncEasycard(this, easycardInfo, EInvoiceHelper.EInvoiceDateRangeMode.Normal,
                            true, new EInvoiceHelper.ResultCallback() {
                                @Override
                                public void onResult(boolean success, String message) {
                                    if (success) {
                                        Logger.logError("悠遊卡-自動同步成功");
                                        AnalyticsTracker.trackFinance(MainMenu.this, "悠遊卡-自動同步成功");
                                        if (MainMenu.this != null && !MainMenu.this.isFinishing()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    refreshFragments();
                                                }
                                            });
                                        }
                                    } else {
                                        Logger.logError("悠遊卡-自動同步失敗");
                                        AnalyticsTracker.trackFinance(MainMenu.this, "悠遊卡-自動同步失敗");
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Shows the cloud backup dialog; a successful restore redraws both pages, and a failure is
     * ignored.
     */
    private void restoreFromCloud() {
        new CloudAccountManager(this).showBackupDialog(this, new CloudCallback() {

            @Override
            public void onSuccess(String result) {
                refreshFragments();
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    /**
     * Writes a backup named databaseName_<today>.iDB through DBMethod, using the shared helper.
     */
    private void backupLocalDb(String todayStr) {
        DBMethod dbMethod = new DBMethod(databaseHelper);
        dbMethod.exportBackupFile(this, ValneRiaDatabaseHelper.databaseName + "_"
                + todayStr + ".iDB");
    }

    private void restoreLocalDb() {
        // Only files in valneria/backup on external storage ending in .iDB or .sdb (any case) are
        // listed. A missing or empty folder shows the "not exist" toast.
        File iDB = new File(Environment.getExternalStorageDirectory() + "/valneria/backup");
        // listFiles returns null for a missing folder, and the check below treats that like an
        // empty folder.
        File iDBFiles[] = iDB.listFiles();
        final List<String> names = new ArrayList<>();

        // If files exist but none match, the list is empty and OK falls through to the not-exist
        // toast, since nothing can be selected.
        if (iDBFiles != null && iDBFiles.length > 0) {
            for (int i = 0; i < iDBFiles.length; i++) {
                String extension = AppUtils.getFileExtension(iDBFiles[i].getName());
                if (extension.equalsIgnoreCase(".iDB") || extension.equalsIgnoreCase(".sdb")) {
                    names.add(iDBFiles[i].getName());
                }
            }
            final CharSequence[] items = names.toArray(new String[names.size()]);
            // The selection lives in MainFragment's static field and is reset to -1 here so that a
            // choice from an earlier dialog cannot carry over.
            MainFragment.selectedBackupIndex = -1;

            final AlertDialog.Builder selDbDialog = new AlertDialog.Builder(this);
            selDbDialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainFragment.selectedBackupIndex = which;
                        }
                    }
            );
            selDbDialog.setTitle(getResources().getString(R.string.main_restore));
            selDbDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int wich) {
                            // names and the dialog items share indexes, so the selected index
                            // picks the matching file name.
                            if (MainFragment.selectedBackupIndex >= 0) {
                                // The helper is created again if it was cleared, so the restore
                                // always has one.
                                if (databaseHelper == null) {
                                    databaseHelper = new ValneRiaDatabaseHelper(MainMenu.this);
                                }
                                DBMethod dbMethod = new DBMethod(databaseHelper);
                                dbMethod.restoreBackupFile(MainMenu.this, names.get(MainFragment.selectedBackupIndex));
                            } else {
                                main.showToastWithDuration(MainMenu.this,
                                        getResources().getString(R.string.main_sdbnoexist),
                                        true);
                            }
                        }
                    }
            );
            selDbDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }
            );
            selDbDialog.create().show();
        } else {
            main.showToastWithDuration(this,
                    getResources().getString(R.string.main_sdbnoexist),
                    true);
        }
    }

    /**
     * Export is open to the EX edition, pro members and verified users; everyone else gets the
     * purchase dialog with argument 1. The file is named databaseName_XML_<today>.xml.
     */
    private void exportExcel(String todayStr) {
        if (!RegistrationManager.isExEdition(this)
                && !MemberHelper.hasPro(this)
                && !HamiVerifier.isVerified(this)) {
            RegistrationManager.showExPurchaseDialog(this, 1);
        } else {
            DBMethod dbMethod = new DBMethod();
            dbMethod.showXmlExportDialog(this, ValneRiaDatabaseHelper.databaseName
                            + "_XML_" + todayStr + ".xml",
                    null, null);
        }
    }

    /**
     * Same access check as exportExcel; the file is named databaseName_CSV_<today>.csv.
     */
    private void exportCsv(String todayStr) {
        if (!RegistrationManager.isExEdition(this)
                && !MemberHelper.hasPro(this)
                && !HamiVerifier.isVerified(this)) {
            RegistrationManager.showExPurchaseDialog(this, 1);
        } else {
            DBMethod dbMethod = new DBMethod();
            dbMethod.showCsvExportDialog(this, ValneRiaDatabaseHelper.databaseName
                            + "_CSV_" + todayStr + ".csv",
                    null, null);
        }
    }

    /**
     * Bound by ButterKnife to two views. The home avatar opens the drawer. The drawer top bar
     * opens Login with 9002 when no account is bound, or shows a logged-in toast otherwise.
     */
    @OnClick({R.id.rl_menu, R.id.menu_topbar})
    public void onViewClicked(View view) {
        main.vibrate2(this);
        switch (view.getId()) {
            case R.id.rl_menu:
                AnalyticsTracker.trackGeneral(MainMenu.this, "首頁-點擊頭像");
                openDrawer();
                break;
            case R.id.menu_topbar:
                AnalyticsTracker.trackGeneral(MainMenu.this, "選單-點擊頭像");
                if (CloudAccountManager.isBound(MainMenu.this)) {
                    main.showToast(MainMenu.this, "已登入狀態");
                } else {
                    Intent loginIntent = new Intent();
                    loginIntent.setClass(MainMenu.this, Login.class);
                    startActivityForResult(loginIntent, 9002);
                }
                break;
        }
    }

    //
    // Misc
    //

    // Checking keyPWD for data clean
    private void checkPasswordCleanup() {
        // Three stages, moved forward once per call and stored in preferences. First call:
        // Pref_clean_passwd becomes 1, and if a password is set its keyPWD is cleared with a
        // prompt to set it again. Second call: Pref_clean_passwd_en becomes 1; non-English users
        // get the lock screen and English users get the same clearing. Later calls only show the
        // lock screen. For example, an English user with a password is cleared on launch, cleared
        // again on the next idle resume, and locked from then on.
        if (AppUtils.getIntPref(this, "Pref_clean_passwd", 0) == 0) {
            AppUtils.putIntPref(this, "Pref_clean_passwd", (Integer) 1);
            // Only keyPWD in preferences is cleared here; main.password in memory keeps its value.
            if (!main.password.equalsIgnoreCase("")) {
                AppUtils.putStringPref(this, "keyPWD", "");
                main.showToast(this, getString(R.string.soft_plz_pwd));
            }
        } else if (AppUtils.getIntPref(this, "Pref_clean_passwd_en", 0) == 0) {
            AppUtils.putIntPref(this, "Pref_clean_passwd_en", (Integer) 1);
            if (AppUtils.isEmpty(main.languageCode)
                    || !main.languageCode.equalsIgnoreCase("en")) {
                showPasswordLock();
            } else {
                if (!main.password.equalsIgnoreCase("")) {
                    AppUtils.putStringPref(this, "keyPWD", "");
                    main.showToast(this, getString(R.string.soft_plz_pwd));
                }
            }
        } else {
            showPasswordLock();
        }
    }

    private void showPasswordLock() {
        // Opens the lock screen only when a password is set and the activity is not finishing,
        // with request 9001.
        if (!main.password.equalsIgnoreCase("") && !isFinishing()) {
            Intent passwdIntent = new Intent();
            // NEW_TASK combined with MULTIPLE_TASK starts the lock screen in a task of its own.
            passwdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            passwdIntent.setClass(this, PasswordActivity.class);
            Bundle localBundle = new Bundle();
            passwdIntent.putExtras(localBundle);
            startActivityForResult(passwdIntent, 9001);
        }
    }

    /**
     * Sets the drawer background and top bar from the current theme. For background key 0, both
     * are replaced afterwards: the drawer with plain white and the top bar with bottom_btn_bg0.
     * The overrides must therefore come after the themed calls. The list header is always white.
     */
    private void applyTheme() {
        ThemeLib theme = new ThemeLib(MainMenu.this);
        findViewById(R.id.drawer_layout).setBackgroundResource(theme.getBgResource(ThemeLib.EBgMode.BG));
        findViewById(R.id.listHeader).setBackgroundColor(Color.WHITE);

        String bgKey = theme.getBgKey();
        if (bgKey.equalsIgnoreCase("0")) {
            findViewById(R.id.drawer_layout).setBackgroundColor(Color.WHITE);
        }
        findViewById(R.id.menu_topbar).setBackgroundResource(theme.getBgResource(ThemeLib.EBgMode.BottomBtnBG));
        if (bgKey.equalsIgnoreCase("0")) {
            findViewById(R.id.menu_topbar).setBackgroundResource(R.drawable.bottom_btn_bg0);
        }
    }
}
