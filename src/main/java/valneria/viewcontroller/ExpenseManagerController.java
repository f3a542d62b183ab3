/*
 * Hosts the add and edit record screen: a tab strip over a ViewPager whose pages come from
 * RecordPagerAdapter, a pop-up calculator panel and a QR-scan button. onCreate reads the launch
 * extras to choose edit or add mode, the record mode and the starting page, then sets titles,
 * analytics, location lookup and the theme. The shared fields currentPage, recordMode, isEditMode
 * and modeType decide which page the calculator writes to and when the QR-scan button is visible.
 * Location flows from LocationManager through locationListener into reverse geocoding, and the
 * resulting address reaches the adapter through updateLocation. On destroy the location listener
 * is removed when GPS is enabled, and the widget update service is started unless the screen was
 * opened with extras.
 */
package valneria.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.maps.model.LatLng;
import com.lib.valneria.R;
import com.lib.valneria.main;
import com.lib.valneria.widget3;

import valneria.config.Config;
import valneria.helper.FeatureFlags;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.GeocodeHelper;
import valneria.utils.ThemeLib;
import valneria.view.CWCalcuaotrView;
import valneria.view.NavigateView;
import valneria.viewcontroller.adapter.RecordPagerAdapter;
import valneria.viewcontroller.fragment.ExpenseFragment;

public class ExpenseManagerController extends FragmentActivity {

    @BindView(R.id.btnCancel)
    Button mBtnCancel;
    @BindView(R.id.bar_title)
    TextView mBarTitle;
    @BindView(R.id.listHeader)
    RelativeLayout mListHeader;
    @BindView(R.id.viewpager)
    ViewPager mViewPagers;
    @BindView(R.id.body)
    RelativeLayout mBgMain;
    @BindView(R.id.calculator_view)
    CWCalcuaotrView mCalculatorView;
    @BindView(R.id.bottom_tool)
    LinearLayout mBottomTool;
    @BindView(R.id.qrcode_scan)
    RelativeLayout mQrcodeScan;
    @BindView(R.id.tabstrip)
    PagerSlidingTabStrip mTabstrip;
    @BindView(R.id.btn_close_calc)
    Button mBtnCloseCalc;

    /**
     * Created once in onCreate, either with or without the launch extras; page refreshes,
     * calculator values, location results and loaded records all go through it.
     */
    private RecordPagerAdapter pagerAdapter;  //pager adapter
    /**
     * Starts at 0, so on a fresh launch onCreate takes the branch that gives the pager a fixed id;
     * it reads back as -1 only when a restored state has no "viewpagerid" entry, and then it takes
     * the pager's layout id.
     */
    private int viewPagerId = 0;              //viewpager id (可變動)
    /**
     * Index of the selected page, kept in step by pageChangeListener; the calculator writes into
     * this page and showCalculator uses it for the QR-scan button. The switches handle positions 0
     * to 3 in Normal mode and 0 to 2 in Cycle and Templet.
     */
    private int currentPage = 0;              //current page
    /**
     * Static, so these fixes are shared by every instance of the activity and outlive it;
     * initialLatLng is set only from the last known location in startLocationUpdates.
     */
    private static LatLng initialLatLng, lastLatLng;     //計算gps位址
    /**
     * Position handed to reverse geocoding; once it is set, the listener stops starting new
     * lookups.
     */
    private LatLng currentLatLng;
    private LocationManager locationManager;  //gps管理
    private Location lastLocation;            //最後位置
    /**
     * Filled by chooseLocationProvider, which sets it to null when neither GPS nor network is
     * enabled; startLocationUpdates then treats that as the error case.
     */
    private String locationProvider = "";     //定位來源
    private String modeId = "";               //指定id
    /**
     * Set true only in startLocationUpdates, right before updates are requested; onLocationChanged
     * ignores fixes while it is false.
     */
    private boolean locationTracking = false; //開啟定位
    /**
     * Cleared in onCreate when the launch intent carries extras; onDestroy starts the widget
     * update service only while it is true.
     */
    private boolean shouldStartUpdateService = true; //判斷更新服務
    /**
     * True only when the extras hold both a non-empty "mode" and a non-empty "modeid".
     */
    private boolean isEditMode = false;       //編輯模式
    /**
     * Read from the "modeType" extra. In add mode the values 1 to 3 pick the start page, and the
     * value 1 shows the QR-scan button in both add and edit mode.
     */
    private int modeType = 0;                 //編輯模式Type
    /**
     * Falls back to Normal when the "Mode_Recording" value maps to no mode; page layout, titles,
     * analytics and delete visibility all branch on it.
     */
    private Config.ERecordMode recordMode = Config.ERecordMode.Normal;     //影響此模式的recordMode (單筆、常用、固定收支)

    /**
     * Any result returned with RESULT_OK, whatever the request code, reloads the templet pages.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            reloadPages();
        }
    }

    /**
     * The layout is set and bound before any view field is touched; the adapter and tab strip are
     * wired before the start page and titles are chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.data_view_contoller);
        ButterKnife.bind(this);    //Bind View

        //預設隱藏軟鍵盤
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A restored state may carry a viewpagerid; a missing key yields -1.
        if (savedInstanceState != null) {
            viewPagerId = savedInstanceState.getInt("viewpagerid", -1);
        }

        // On a fresh launch viewPagerId is still 0, so this branch gives the pager a fixed id
        // taken from a string hash instead of its layout id.
        if (viewPagerId != -1) {
            //has viewpagerid
            final int randomId = "VP".hashCode();
            mViewPagers.setId(randomId);
        } else {
            viewPagerId = mViewPagers.getId();
        }

        //有傳入參數時關閉頁面不啟動widget更新服務
        if(getIntent() != null && getIntent().getExtras() != null){
            shouldStartUpdateService = false;
        }

        Intent data_intent = getIntent();
        isEditMode = false;
        // When extras are present the adapter is built with them; without extras the plain
        // add-mode setup in the else branch is used.
        if (data_intent != null && data_intent.getExtras() != null) {
            pagerAdapter = new RecordPagerAdapter(this, getSupportFragmentManager(), data_intent.getExtras());
            mViewPagers.setAdapter(pagerAdapter);
            mTabstrip.setViewPager(mViewPagers);

            //根據傳入的option決定進入編輯模式或新增模式
            Bundle b = data_intent.getExtras();
            if (b != null) {
                String mode = b.getString("mode"); //傳入模式
                String recordId = b.getString("modeid");    //傳入ID
                modeType = b.getInt("modeType");   //編輯模式Type
                boolean modeQRCodeScan = b.getBoolean("modeQRCodeScan");   //是否從QRCode Scan進入此畫面

                //判斷哪一個模式
                recordMode = Config.ERecordMode.fromInt(b.getInt("Mode_Recording"));
                if (recordMode == null) recordMode = Config.ERecordMode.Normal;

                // Edit mode needs both values; a mode given with an empty modeid still falls
                // through to add mode.
                if (!AppUtils.isEmpty(mode) && !AppUtils.isEmpty(recordId)) {
                    //設定編輯模式
                    isEditMode = true;
                    //設定隱藏Tab
                    mTabstrip.setVisibility(View.GONE);
                    //資料列表高度縮為原本的4/7
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mListHeader.getLayoutParams();
                    // The multiply comes first in integer arithmetic: a 700 px header becomes 2800
                    // / 7 = 400 px.
                    layoutParams.height = layoutParams.height * 4 / 7;
                    mListHeader.setLayoutParams(layoutParams);
                    //預設隱藏計算機及qrcode scan
                    mBottomTool.setVisibility(View.GONE);

                    //共同設定編輯模式的qrcode scan icon
                    if (modeType == 1) {
                        mQrcodeScan.setVisibility(View.VISIBLE);
                    } else {
                        mQrcodeScan.setVisibility(View.INVISIBLE);
                    }

                } else {
                    //新增模式依modeType切換頁面
                    switch (modeType) {
                        // modeType 0 leaves currentPage at 0 and the pager on its first page.
                        case 0://Normal
                            break;
                        case 1: //QRCode Scan
                            switch (recordMode) {
                                case Cycle:
                                case Templet:
                                    currentPage = 0;
                                    break;
                                case Normal:
                                    currentPage = 1;
                                    break;
                            }
                            mViewPagers.setCurrentItem(currentPage);
                            mQrcodeScan.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            switch (recordMode) {
                                case Cycle:
                                case Templet:
                                    currentPage = 1;
                                    break;
                                case Normal:
                                    currentPage = 2;
                                    break;
                            }
                            mViewPagers.setCurrentItem(currentPage);
                            mQrcodeScan.setVisibility(View.INVISIBLE);
                            break;
                        case 3:
                            switch (recordMode) {
                                case Cycle:
                                case Templet:
                                    currentPage = 2;
                                    break;
                                case Normal:
                                    currentPage = 3;
                                    break;
                            }
                            mViewPagers.setCurrentItem(currentPage);
                            mQrcodeScan.setVisibility(View.INVISIBLE);
                            break;
                    }
                }

                // Each mode logs a separate analytics screen name for edit and for add.
                switch (recordMode) {
                    case Cycle:
                        //Track screen for Analytics
                        if (isEditMode) {
                            AnalyticsTracker.trackScreen(this, "編輯固定收支頁面");
                        } else {
                            AnalyticsTracker.trackScreen(this, "新增固定收支頁面");
                        }
                        break;
                    case Normal:
                        //Track screen for Analytics
                        if (isEditMode) {
                            AnalyticsTracker.trackScreen(this, "編輯收支頁面");
                        } else {
                            AnalyticsTracker.trackScreen(this, "新增收支頁面");
                        }
                        break;
                    case Templet:
                        //Track screen for Analytics
                        if (isEditMode) {
                            AnalyticsTracker.trackScreen(this, "編輯常用收支頁面");
                        } else {
                            AnalyticsTracker.trackScreen(this, "新增常用收支頁面");
                        }
                        break;
                }

                //設定Title
                switch (recordMode) {
                    case Normal:
                        if (isEditMode) mBarTitle.setText(getString(R.string.expense_edit_title));
                        else mBarTitle.setText(getString(R.string.expense_add_title));
                        break;
                    case Cycle:
                        if (isEditMode) mBarTitle.setText(getString(R.string.cyclepay_edit_title));
                        else mBarTitle.setText(getString(R.string.cyclepay_add_title));
                        break;
                    case Templet:
                        if (isEditMode) mBarTitle.setText(R.string.templet_edit_title);
                        else mBarTitle.setText(R.string.templet_add_title);
                        break;
                }

                //從QRCode Scan進入時通知adapter
                if (modeQRCodeScan) {
                    pagerAdapter.setExpenseMode(modeQRCodeScan);
                }
            }
        } else {
            // With no extras, recordMode stays Normal and the pager opens on page 1, next to the
            // templet page 0.
            pagerAdapter = new RecordPagerAdapter(this, getSupportFragmentManager());
            mViewPagers.setAdapter(pagerAdapter);
            currentPage = 1;
            mViewPagers.setCurrentItem(currentPage);
            mTabstrip.setViewPager(mViewPagers);
        }

        // Only editing a Normal record makes the delete button visible here.
        if (isEditMode && recordMode == Config.ERecordMode.Normal) {
            findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
        }

        //find location (不論新增或編輯都要取得定位)
        startLocationUpdates();
        //initialize calulator
        initCalculatorListener();

        // The tab strip forwards page changes to this listener. pageChangeListener is already
        // non-null here because field initializers run before onCreate.
        mTabstrip.setOnPageChangeListener(pageChangeListener);

        //根據語言決定TabStrip的文字大小
        if (!AppUtils.isEmpty(main.languageCode) && main.languageCode.equalsIgnoreCase("en")) {
            mTabstrip.setTextSize(AppUtils.dpToPx(this, 11));
        } else {
            mTabstrip.setTextSize(AppUtils.dpToPx(this, 16));
        }

        applyTheme();

        // Only the first add of a Normal record flips Pref_FirstExpenseUse1 from 0 to 1 and may
        // show the navigation overlay; that branch leaves the bottom tool as laid out. Otherwise
        // main.autoCalc pops the calculator in after 500 ms, or the bottom tool is hidden.
        if (!isEditMode && recordMode == Config.ERecordMode.Normal &&
                AppUtils.getIntPref(this, "Pref_FirstExpenseUse1", 0) == 0) {
            //first time use expense page
            AppUtils.putIntPref(this, "Pref_FirstExpenseUse1", 1);
            if (NavigateView.shouldShowNavigation(this, NavigateView.NavigateMode.EXPENSE)) {
                new NavigateView(this, (RelativeLayout) findViewById(R.id.body), NavigateView.NavigateMode.EXPENSE);
            }
        } else if (main.autoCalc) {
            //始終顯示計算機
            if (!FeatureFlags.isSupported()) {      //不顯示qrcode scan
                mQrcodeScan.setVisibility(View.INVISIBLE);
            }
            Animation ani_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_pop); // loading animation
            ani_in.setStartOffset(500);
            mBottomTool.startAnimation(ani_in);
        } else {
            mBottomTool.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 註冊gps事件
     */
    public final LocationListener locationListener = new LocationListener() {
        // Each fix updates the static lastLatLng. Only while no position has been geocoded does it
        // keep this fix as currentLatLng and start a reverse geocode, whose result string goes to
        // the adapter with that position.
        @Override
        public void onLocationChanged(Location location) {
            //取得最後經緯度
            if (locationTracking) {
                // Updates count only after startLocationUpdates switched tracking on.
                lastLatLng = toLatLng(location);

                double mlatitude = lastLatLng.latitude;
                double mlongitude = lastLatLng.longitude;

                if (currentLatLng== null) {
                    currentLatLng= new LatLng(mlatitude, mlongitude);
                    GeocodeHelper.reverseGeocode(currentLatLng, new GeocodeHelper.GeocodeCallback() {
                        @Override
                        public void onResult(boolean success, String result) {
                            pagerAdapter.updateLocation(result, currentLatLng);
                        }
                    });
                }
            }
        }

        // Provider status and enable or disable events are not acted on.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Updates are removed only under the same main.gpsEnabled check that guarded requesting them,
     * and only if a LocationManager was obtained.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (main.gpsEnabled) {

            if (locationManager != null)
                locationManager.removeUpdates(locationListener);
        }

        if(shouldStartUpdateService) {
            startService(new Intent(this, widget3.UpdateService.class));
        }

    }

    /**
     * Refreshes every page through the adapter; reloadPages refreshes only the templets and is
     * what a RESULT_OK activity result triggers.
     */
    public void refreshPages() {
        pagerAdapter.refreshAll();
    }

    public void reloadPages() {
        pagerAdapter.refreshTemplets();
    }

    /**
     * Shows and animates the panel only when it is not already on screen, and decides the QR-scan
     * button at the same moment; the value is passed to the calculator on every call. In add mode
     * the button shows only on page 0 for Cycle or Templet and on page 1 for Normal.
     */
    public void showCalculator(String value) {
        if (!mBottomTool.isShown()) {
            Animation ani_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_pop); // loading animation
            ani_in.setStartOffset(100);
            mBottomTool.setVisibility(View.VISIBLE);
            mBottomTool.startAnimation(ani_in);
            if (!FeatureFlags.isSupported()) {
                mQrcodeScan.setVisibility(View.INVISIBLE);
            } else {
                if (isEditMode) {
                    if (modeType == 1) { //QR Code
                        mQrcodeScan.setVisibility(View.VISIBLE);
                    } else {
                        mQrcodeScan.setVisibility(View.INVISIBLE);
                    }
                } else {
                    //Templet or Cycle - 只有在第一個才顯示ＱＲＣode
                    switch (recordMode) {
                        case Cycle:
                        case Templet:
                            if (currentPage == 0) {
                                mQrcodeScan.setVisibility(View.VISIBLE);
                            } else {
                                mQrcodeScan.setVisibility(View.INVISIBLE);
                            }
                            break;
                        case Normal:
                            if (currentPage == 1) {
                                mQrcodeScan.setVisibility(View.VISIBLE);
                            } else {
                                mQrcodeScan.setVisibility(View.INVISIBLE);
                            }
                            break;
                    }
                }
            }
        }
        mCalculatorView.setValue(value);
    }

    /**
     * Does nothing when the panel is not shown. Otherwise the hide animation starts before the
     * view goes GONE, and then the calculator is reset.
     */
    public void hideCalculator() {
        if (mBottomTool.isShown()) {
            Animation ani_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hide); // loading animation
            mBottomTool.startAnimation(ani_in);
            mBottomTool.setVisibility(View.GONE);
            mCalculatorView.reset();
        }
    }

    /**
     * Each calculator callback writes the value into the note of the page at currentPage, but only
     * while the calculator is on screen; onAnsRequested then closes the panel.
     */
    public void initCalculatorListener() {
        mCalculatorView.setOnCalcCliccListener(new CWCalcuaotrView.OnCalcClickListener() {
            @Override
            public void onCalcInput(String value) {
                if (mCalculatorView.isShown()) {
                    pagerAdapter.updateFragmentNote(value, currentPage);
                }
            }

            @Override
            public void onAnsRequested(String value) {
                if (mCalculatorView.isShown()) {
                    pagerAdapter.updateFragmentNote(value, currentPage);
                }
                hideCalculator();
            }

            @Override
            public void onCalcResult(String value) {
                if (mCalculatorView.isShown()) {
                    pagerAdapter.updateFragmentNote(value, currentPage);
                }
            }
        });
    }

    /**
     * Ignored for null or in edit mode. Record types 1 to 3 jump to the page with the same index
     * (type 2 shows page 2); any other type keeps the current page. The adapter receives the
     * record in every case that is not ignored.
     */
    public void loadRecord(TransactionRecord record) {
        if (record != null && !isEditMode) {
            if (record.type == 1) {
                mViewPagers.setCurrentItem(1);
            } else if (record.type == 2) {
                mViewPagers.setCurrentItem(2);
            } else if (record.type == 3) {
                mViewPagers.setCurrentItem(3);
            }
            pagerAdapter.updateRecord(record);
        }
    }

    /**
     * With main.backExit, every back press finishes with the exit animation and returns true,
     * repeats included, because getRepeatCount is never negative. Otherwise only the first back
     * press acts: it closes the calculator if it is shown, else it finishes, and it returns false.
     * Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean val = true;
        if (main.backExit) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() >= 0)) {
                finish();
                overridePendingTransition(R.anim.pop_break, R.anim.alpha_down);
            } else
                val = super.onKeyDown(keyCode, event);
        } else {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                if (mBottomTool.isShown()) {
                    hideCalculator();
                } else {
                    finish();
                    overridePendingTransition(R.anim.pop_break, R.anim.alpha_down);
                }
                val = false;
            } else {
                val = super.onKeyDown(keyCode, event);
            }
        }
        return val;
    }

    /**
     * Runs only when main.gpsEnabled is set and modeId is empty. Once a LocationManager exists
     * there are three outcomes. With a last known location, that fix is geocoded at once and
     * updates are then requested. With only a provider, updates are requested and the listener's
     * first fix is awaited. With neither, the GPS error toast is shown. Updates use a 2000 ms
     * minimum interval and a 10 m minimum distance.
     */
    private void startLocationUpdates() {
        if (main.gpsEnabled) {
            //未指定id時才取得定位
            if (AppUtils.isEmpty(modeId)) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    chooseLocationProvider();
                    if (lastLocation != null) {
                        initialLatLng = toLatLng(lastLocation);

                        lastLatLng = initialLatLng;
                        // Tracking is switched on before updates are requested, so the listener
                        // does not drop the first callback.
                        locationTracking = true;
                        double mlatitude = lastLatLng.latitude;
                        double mlongitude = lastLatLng.longitude;
                        currentLatLng = new LatLng(mlatitude, mlongitude);

                        GeocodeHelper.reverseGeocode(currentLatLng, new GeocodeHelper.GeocodeCallback() {
                            @Override
                            public void onResult(boolean success, String result) {
                                pagerAdapter.updateLocation(result, currentLatLng);
                            }
                        });

                        if (locationManager != null) {
                            // A SecurityException means location permission is missing; it is
                            // printed and the screen carries on without updates.
                            try {
                                locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
                            } catch (SecurityException ex) {
                                ex.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (locationManager != null && locationProvider != null) {
                        locationTracking = true;
                        try {
                            locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
                        } catch (SecurityException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        main.showToastWithDuration(this, getResources().getString(R.string.alert_gpserror), false);
                    }
                } else {
                    main.showToast(this, getString(R.string.alert_gpserror));
                }
            }
        }
    }

    /**
     * 取得定位來源
     */
    public void chooseLocationProvider() {
        // The criteria ask for fine accuracy at low power with cost allowed; getBestProvider with
        // true considers only enabled providers.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        boolean gps_enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both GPS and network off, locationProvider becomes null and lastLocation is left
        // untouched.
        if (!(gps_enable || network_enable)) {
            locationProvider = null;
        } else {
            locationProvider = locationManager.getBestProvider(criteria, true);
            try {
                // The last known fix prefers GPS and falls back to network, whichever provider was
                // chosen above.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation == null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //將Location轉換為LatLng
    private LatLng toLatLng(Location location) {
        // Returns null for a null location; otherwise it wraps the latitude and longitude and logs
        // them.
        LatLng latLng = null;
        if (location != null) {
            try {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                latLng = new LatLng(lat, lon);
                Log.e("ValneRia", "經緯度: " + lat + "," + lon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return latLng;
    }

    /**
     * Every bound button vibrates first. The QR-scan button refreshes the expense pages and closes
     * the calculator. Delete asks for confirmation and then deletes through adapter item 0, but
     * only if that item is an ExpenseFragment.
     */
    @OnClick({R.id.btnCancel, R.id.btn_close_calc, R.id.qrcode_scan, R.id.btn_close_calc_group, R.id.btn_delete})
    public void onViewClicked(View view) {
        main.vibrate2(this);
        switch (view.getId()) {
            case R.id.btnCancel:
                finish();
                overridePendingTransition(R.anim.pop_break, R.anim.alpha_down);
                break;
            case R.id.qrcode_scan:
                pagerAdapter.refreshExpenses();
                hideCalculator();
                break;
            case R.id.btn_close_calc:
            case R.id.btn_close_calc_group:
                hideCalculator();
                break;
            case R.id.btn_delete:
                DialogUtilis.showConfirmDialog(this, getString(R.string.alert_title), getString(R.string.title_delete_sure), new DialogUtilis.ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean confirmed) {
                        if (confirmed) {
                            Fragment selectedFragment = null;
                            selectedFragment = pagerAdapter.getItem(0);
                            if (selectedFragment != null && selectedFragment instanceof ExpenseFragment) {
                                ((ExpenseFragment) selectedFragment).deleteRecord();
                            }
                        }
                    }
                });
                break;
        }
    }


    /**
     * Keeps currentPage in step and swaps the title and the QR-scan button per page. In Normal
     * mode, moving to page 0 also closes the calculator and the soft keyboard. The calculator is
     * reset on every page change.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            switch (recordMode) {
                case Normal:
                    switch (position) {
                        case 0:
                            mBarTitle.setText(R.string.title_expense_templet);
                            hideCalculator();
                            //hide soft keyboard
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            // Uses the body view's window token to close any keyboard left open by
                            // the previous page.
                            imm.hideSoftInputFromWindow(mBgMain.getWindowToken(), 0);
                            break;
                        case 1:
                            mBarTitle.setText(getString(R.string.expense_add_title));
                            showQrcodeScan();
                            break;
                        case 2:
                        case 3:
                            mBarTitle.setText(getString(R.string.expense_add_title));
                            hideQrcodeScan();
                            break;
                    }

                    break;
                case Cycle:
                case Templet:
                    switch (position) {
                        case 0:
                            showQrcodeScan();
                            break;
                        case 1:
                        case 2:
                            hideQrcodeScan();
                            break;
                    }
                    break;
            }
            mCalculatorView.reset();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    /**
     * Shown with the pop animation only when the feature flag allows it and the button is not
     * already visible.
     */
    private void showQrcodeScan() {
        if (FeatureFlags.isSupported() && !mQrcodeScan.isShown()) {
            Animation ani_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_pop);
            mQrcodeScan.startAnimation(ani_in);
            mQrcodeScan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the button keeps its space in the layout.
     */
    private void hideQrcodeScan() {
        if (mQrcodeScan.isShown()) {
            Animation ani_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hide);
            mQrcodeScan.startAnimation(ani_in);
            mQrcodeScan.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes a String, so it overloads rather than overrides Activity.setTitle(CharSequence). It
     * writes into the custom bar because the window title is turned off in onCreate.
     */
    public void setTitle(String title) {
        mBarTitle.setText(title);
    }

    /**
     * The body background and the cancel button colours come from ThemeLib, while the list header
     * and tab text are fixed to white and black. Background key "2" picks the second indicator
     * colour; any other key picks the first.
     */
    private void applyTheme() {
        ThemeLib themeLib = new ThemeLib(this);
        mBgMain.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BG));
        mListHeader.setBackgroundColor(Color.WHITE);
        mTabstrip.setTextColor(Color.BLACK);
        mBtnCancel.setTextColor(ContextCompat.getColorStateList(this, themeLib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
        if (themeLib.getBgKey().equalsIgnoreCase("2")) {
            mTabstrip.setIndicatorColor(ContextCompat.getColor(this, R.color.normal_style_2));
        } else {
            mTabstrip.setIndicatorColor(ContextCompat.getColor(this, R.color.normal_style_1));
        }
    }
}
