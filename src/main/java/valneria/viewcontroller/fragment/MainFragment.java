/*
 * Drives the app's home screen: a summary list whose rows open a records screen for a date range,
 * a bar of button groups, and main buttons that open entry, category, report and account screens,
 * mostly through the host activity's startActivityForResult with fixed request codes. Startup runs
 * in a set order: onCreate loads preferences, may offer a first-run language picker, applies the
 * locale and shows a notice when the stored version differs. onCreateView builds the list, starts
 * an update check and binds views with ButterKnife, and onStart reloads preferences and calls
 * refreshUi, which refreshes the list and may raise a backup reminder. handleActivityResult reacts
 * to returned request codes by rebuilding the list or reapplying preferences, and many handlers
 * read or write static fields on main.
 */
package valneria.viewcontroller.fragment;

import q.rorbin.badgeview.QBadgeView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.helper.FeatureFlags;
import valneria.helper.MemberHelper;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.badge.NewBadgeManager;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.cloud.CloudCallback;
import valneria.helper.cloud.UpdateCheckTask;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.hami.HamiVerifier;
import valneria.helper.hami.RegistrationManager;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.ThemeLib;
import valneria.viewcontroller.AccView;
import valneria.viewcontroller.BarChart;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.ItemView;
import valneria.viewcontroller.Login;
import valneria.viewcontroller.NewsWebActivity;
import valneria.viewcontroller.PieChart;
import valneria.viewcontroller.PreView;
import valneria.viewcontroller.PrefView;
import valneria.viewcontroller.RecView;
import valneria.viewcontroller.WebViewController;
import valneria.viewcontroller.adapter.SummaryAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment {

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView, so onDestroyView
     * relies on onCreateView having run.
     */
    Unbinder unbinder;
    /**
     * The five button-group fields are injected by ButterKnife.bind at the end of onCreateView and
     * are null before that point; refreshUi null-checks mMBtnNewsGroup before changing its
     * visibility.
     */
    @BindView(R.id.mBtnBackupGroup)
    RelativeLayout mMBtnBackupGroup;
    @BindView(R.id.mBtnInvoiceGroup)
    RelativeLayout mMBtnInvoiceGroup;
    @BindView(R.id.mBtnMobileBarcodeGroup)
    RelativeLayout mMBtnMobileBarcodeGroup;
    @BindView(R.id.mBtnNewsGroup)
    RelativeLayout mMBtnNewsGroup;
    @BindView(R.id.mBtnSettingGroup)
    RelativeLayout mMBtnSettingGroup;
    /**
     * Public static, so these two values belong to the class and are shared by every instance of
     * the fragment.
     */
    public static int launchCount = 0;
    public static int selectedBackupIndex = -1;

    /**
     * Row picked in the first-run language list; -1 means no row has been chosen, and
     * showLanguageDialog resets it to -1 each time it builds the dialog.
     */
    private int selectedLangIndex = -1;
    /**
     * Boxed Integer; comparing it with an int literal, as the long-click listener does, unboxes
     * it, so the test is numeric rather than by reference.
     */
    private Integer selectedPosition = -1;

    /**
     * Assigned in onCreateView and may be replaced by handleActivityResult, which builds a fresh
     * SummaryAdapter for request codes 1001 and 1002.
     */
    private ListView summaryList = null;
    private SummaryAdapter summaryAdapter = null;
    /**
     * Holds the date reported by the update check in checkNotify; openNews stores it under
     * keyNotifyDate when the news screen is opened.
     */
    private String notifyDate = "";
    private View notifyView;
    /**
     * Kept from onCreateView so handleActivityResult can find the list again and applyTheme can be
     * rerun after the settings screen returns.
     */
    private View rootView = null;

    /**
     * A new helper is made on every onCreateView; finalize closes the one held when the fragment
     * object is collected.
     */
    public ValneRiaDatabaseHelper dbHelper;

    /**
     * Filled by initBadge with a single badge; onResume reads index 0, so initBadge must have run
     * before onResume.
     */
    private List<QBadgeView> badges;


    /**
     * Target view for the badge; it is injected by ButterKnife, which is why initBadge is called
     * after bind.
     */
    @BindView(R.id.mBadgeToolView)
    View mBadgeToolView;

    /**
     * Long press on a summary row records the row index and vibrates; only row 2 reacts further,
     * and it returns true in every case so the press is consumed and no click follows.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View v, int index, long arg3) {
            selectedPosition = index;

            main.vibrate2(getActivity());

            // For row 2 a hint toast is shown, then the records screen opens with just the wedget
            // flag and none of the mode or date extras a normal tap adds.
            if (selectedPosition == 2) {
                main.showToastWithDuration(
                        getActivity(),
                        getResources().getString(R.string.main_sumhint),
                        false);

                // 記帳頁的呼叫
                Intent newIntent = new Intent();
                newIntent.setClass(getActivity(),
                        RecView.class);
                Bundle newItemBundle = new Bundle();

                // 由桌面小工具來的
                newItemBundle.putInt("wedget", 1);

                newIntent.putExtras(newItemBundle);
                // Launched through the host activity with request code 2001, which
                // handleActivityResult has no branch for.
                getActivity().startActivityForResult(newIntent, 2001);
            }
            return true;
        }
    };

    /**
     * Tapping a summary row opens the records screen. The bundle always gets the wedget flag, then
     * rows 0 to 3 each add a mode, a startDate/endDate pair and dateAdd 0.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
            selectedPosition = index;

            main.vibrate2(getActivity());

            // 記帳頁的呼叫
            Intent newIntent = new Intent();
            newIntent.setClass(getActivity(),
                    RecView.class);
            Bundle newItemBundle = new Bundle();

            // 由桌面小工具來的
            newItemBundle.putInt("wedget", 1);

            // Row 0 maps to mode 1001 and takes both dates from formatToday(0), so start and end
            // are the same value and the range is a single day.
            if (index == 0) {
                AnalyticsTracker.trackEvent(getActivity(), "首頁-本日明細");
                // 到查詢頁的呼叫
                newItemBundle.putInt("mode", 1001);
                newItemBundle.putString("startDate", DateUtils
                        .formatToday(0));
                newItemBundle.putString("endDate", DateUtils
                        .formatToday(0));
                newItemBundle.putInt("dateAdd", 0);
            }

            // Rows 1 to 3 share one pattern: mode 1002, 1003 or 1004, with the week, month or year
            // range helper called with 2 for startDate and 3 for endDate. A row index of 4 or more
            // sets none of these, and the screen receives only wedget.
            if (index == 1) {
                AnalyticsTracker.trackEvent(getActivity(), "首頁-本週明細");
                // 到查詢頁的呼叫
                newItemBundle.putInt("mode", 1002);
                newItemBundle.putString("startDate", DateUtils
                        .formatWeekRange(2));
                newItemBundle.putString("endDate", DateUtils
                        .formatWeekRange(3));
                newItemBundle.putInt("dateAdd", 0);
            }

            if (index == 2) {
                AnalyticsTracker.trackEvent(getActivity(), "首頁-本月明細");
                // 到查詢頁的呼叫
                newItemBundle.putInt("mode", 1003);
                newItemBundle.putString("startDate", DateUtils
                        .formatMonthRange(getActivity(), 2));
                newItemBundle.putString("endDate", DateUtils
                        .formatMonthRange(getActivity(), 3));
                newItemBundle.putInt("dateAdd", 0);
            }

            if (index == 3) {
                AnalyticsTracker.trackEvent(getActivity(), "首頁-本年明細");
                // 到查詢頁的呼叫
                newItemBundle.putInt("mode", 1004);
                newItemBundle.putString("startDate", DateUtils
                        .formatYearRange(2));
                newItemBundle.putString("endDate", DateUtils
                        .formatYearRange(3));
                newItemBundle.putInt("dateAdd", 0);
            }

            newIntent.putExtras(newItemBundle);
            // Every tap, including rows past 3, ends here with request code 2001.
            getActivity().startActivityForResult(newIntent, 2001);
        }
    };

    /**
     * Dispatches a returned result by request code; each if is tested on its own. Codes such as
     * 1004, 2001, 5001, 6001 and 9002, which other handlers in this file start screens with, have
     * no branch here and pass through untouched.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9001 closes the host activity on any result other than RESULT_OK, for example
        // RESULT_CANCELED from a back press.
        if (requestCode == 9001) {
            if (resultCode != Activity.RESULT_OK) {
                getActivity().finish();
            }
        }

        // 設定頁結束
        if (requestCode == 4001) {
            // After the settings screen returns OK, background, language and back-exit are re-read
            // into the static fields on main, the locale is reapplied and the theme redrawn; any
            // exception is printed and the remaining steps are skipped.
            if (resultCode == Activity.RESULT_OK) {

                try {
                    SharedPreferences settings_pref = PreferenceManager
                            .getDefaultSharedPreferences(getActivity().getApplicationContext());
                    // Defaults apply when a key is missing: background "0", which applyTheme
                    // treats as a special case, an empty language code and back-exit off.
                    main.background = settings_pref.getString(
                            "keyBG", "0");
                    main.languageCode = settings_pref.getString(
                            "keyLang", "");
                    main.backExit = settings_pref.getBoolean(
                            "keyBackExit", false);

                    // 語言use code去做換systemlanguage
                    main.setLocale(getActivity(), main.languageCode);

                    // 改變背景
                    applyTheme(rootView);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 記帳頁資料返回,刷新主畫面
        if (requestCode == 1001) {
            // Request 1001 refreshes regardless of resultCode. With a root view the list is looked
            // up again; otherwise an existing list reference is reused, and if both are null
            // nothing is rebuilt.
            if (rootView != null) {
                summaryList = (ListView) rootView
                        .findViewById(R.id.sumlist);
                summaryAdapter = new SummaryAdapter(
                        getActivity());
                summaryList.setAdapter(summaryAdapter);
            } else {
                try {
                    if (summaryList != null) {
                        summaryAdapter = new SummaryAdapter(
                                getActivity());
                        summaryList.setAdapter(summaryAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When quickEntry is set, the host is closed 500 ms after the refresh through
            // finishDelayed.
            if (main.quickEntry) {
                finishDelayed();
            }
        }

        // 資料返回,刷新主畫面
        if (requestCode == 1002) {
            // Request 1002 does the same rebuild as 1001 but only on RESULT_OK; any other result
            // leaves the list and the activity as they are.
            if (resultCode == Activity.RESULT_OK) {
                if (rootView != null) {
                    summaryList = (ListView) rootView
                            .findViewById(R.id.sumlist);
                    summaryAdapter = new SummaryAdapter(
                            getActivity());
                    summaryList.setAdapter(summaryAdapter);
                } else {
                    try {
                        if (summaryList != null) {
                            summaryAdapter = new SummaryAdapter(
                                    getActivity());
                            summaryList.setAdapter(summaryAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (main.quickEntry) {
                    finishDelayed();
                }
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Runs before any view exists, so everything here works on the host activity and the static
     * state on main rather than on views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the device setting that finishes activities on leave is on, it is switched off; any
        // failure to read or write it is printed and startup continues.
        try {
            // 設定：不保留活動
            if (Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
                Settings.System.putInt(
                        getActivity().getContentResolver(),
                        Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 取得packagename(無/)
        main.packageName = getActivity().getPackageName().toString();

        // Preferences must be loaded first. showLanguageDialog and applyLanguage read
        // main.languageCode, and the version check reads main.alertVersion. The dialog does not block,
        // so applyLanguage runs at once with the language already stored. A new pick only takes
        // effect after the restart the dialog leads to.
        main.loadPreferences(getActivity());

        // 首次登入語系提示
        showLanguageDialog();

        // 語言use code去做換system language
        main.setLocale(getActivity(), main.languageCode);

        // 不同版本需提示
        if (!main.alertVersion.equalsIgnoreCase(getResources().getString(
                R.string.app_ver))) {
            // Runs when the stored alert version differs from the app_ver resource. The backup
            // time restarts from now, which also resets the day count showBackupReminder checks in
            // refreshUi.
            main.backupTime = System.currentTimeMillis();
            AppUtils.putLongPref(getActivity(), "keyBackupTime",
                    main.backupTime);
            AnalyticsTracker.trackEvent(getActivity(), "顯示版本更新資訊");

            // The dialog does not wait for a choice; the code after show() runs at once, so the
            // new version is recorded whichever button is tapped, or none.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.soft_vertitle))
                    .setMessage(getResources().getString(R.string.soft_verinfo))
                    .setPositiveButton(getResources().getString(R.string.menu_mark),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    AnalyticsTracker.trackEvent(getActivity(), "顯示版本更新資訊-前往打氣");
                                    // 打星
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + getActivity().getPackageName().toString()));
                                    // Opens an ACTION_VIEW intent on a market details URI built
                                    // from this package's name.
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AnalyticsTracker.trackEvent(getActivity(), "顯示版本更新資訊-略過");
                        }
                    }).show();

            // The database check runs only when an earlier version was recorded; with an empty
            // stored version it is skipped.
            if (!AppUtils.isEmpty(main.alertVersion)) {
                new DBMethod().checkDatabase(getActivity());
            }

            // Saving app_ver to both preferences and main.alertVersion makes the mismatch test
            // false on later launches, so the notice appears once per version.
            AppUtils.putStringPref(getActivity(), "keyAlertVer",
                    getResources().getString(R.string.app_ver));
            main.alertVersion = getResources().getString(R.string.app_ver);
        }

        // Title is the long app name, then " Ver ", then the version string.
        getActivity().setTitle(getResources().getString(R.string.app_longname) + " Ver " + getResources().getString(R.string.app_ver));
    }


    /**
     * Inflates the layout, wires the list, starts the update check and binds ButterKnife; the
     * order matters because applyTheme uses summaryList and initBadge uses a ButterKnife-injected
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root.
        View view = inflater.inflate(R.layout.main, null);
        rootView = view;
        dbHelper = new ValneRiaDatabaseHelper(getActivity());

        // 主畫面
        summaryList = (ListView) view.findViewById(R.id.sumlist);
        summaryAdapter = new SummaryAdapter(getActivity());
        summaryList.setFadingEdgeLength(10);
        // The divider is a one-pixel line in the list_line color.
        ColorDrawable c = new ColorDrawable(
                getResources().getColor(R.color.list_line));
        summaryList.setDivider(c);
        summaryList.setDividerHeight(1);
        // 長按
        summaryList.setLongClickable(true);
        // The adapter is set before the listeners, and long clicks must be enabled for the
        // long-click listener to be called.
        summaryList.setAdapter(summaryAdapter);
        summaryList.setOnItemClickListener(onItemClickListener);
        summaryList.setOnItemLongClickListener(onItemLongClickListener);

        // 消息通知
        notifyView = view.findViewById(R.id.mNotify);

        // Preferences are reloaded before checkNotify runs and before applyTheme draws the
        // background.
        main.loadPreferences(getActivity());

        // 檢查新消息
        checkNotify();

        // Must follow the summaryList assignment, because with background key "0" applyTheme sets
        // the list's background color.
        applyTheme(view);

        // Binding happens last, so the @BindView fields and the @OnClick and @OnLongClick handlers
        // only take effect from here on.
        unbinder = ButterKnife.bind(this, view);
        // Needs mBadgeToolView, which bind has just injected.
        initBadge();
        return view;
    }

    /**
     * Runs each time the fragment becomes visible: preferences and locale are reloaded so changes
     * made on other screens show up, then refreshUi updates the list and checks the backup
     * reminder.
     */
    @Override
    public void onStart() {
        super.onStart();
        main.loadPreferences(getActivity());
        // 語言use code去做換systemlanguage
        main.setLocale(getActivity(), main.languageCode);
        refreshUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the count of new PayCenter items on the first badge; tapping the backup group
        // marks them seen, so the number drops on the next resume.
        badges.get(0).setBadgeNumber(
                NewBadgeManager.getBadgeCount(getActivity(),
                        NewBadgeManager.NewBadgeMode.PayCenter

                ));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When killEnabled is set, destroying the fragment ends the whole process through
        // System.exit(0), not just the activity.
        if (main.killEnabled) {
            System.exit(0);
        }
    }

    /**
     * Closes the database helper when the fragment object is garbage collected; nothing else in
     * this file closes it.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() {
        // 離開關閉
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Refreshes the summary data, re-checks the backup reminder and sets visibility of optional
     * button groups; onStart calls it, and it is public so other code can request a refresh.
     */
    public void refreshUi() {
        // Bails out before any list, dialog or button work when getActivity() is null or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // 主頁更新
        if (summaryAdapter != null && summaryList != null) {
            // refresh reloads the adapter's data for the activity, then notifyDataSetChanged and
            // setAdapter make the list redraw.
            summaryAdapter.refresh(getActivity());
            summaryAdapter.notifyDataSetChanged();
            summaryList.setAdapter(summaryAdapter);
        }

        // 檢查備份提醒
        try {
            // Wrapped in try because showBackupReminder parses autoBackupInterval with
            // Integer.parseInt; a non-numeric value throws, is printed, and the rest of refreshUi
            // still runs.
            showBackupReminder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Skipped while the field is unbound, before ButterKnife has filled it.
        if (mMBtnNewsGroup != null) {
            // 隱藏理財
            if (main.hideNews) {
                mMBtnNewsGroup.setVisibility(View.GONE);
            } else {
                mMBtnNewsGroup.setVisibility(View.VISIBLE);
            }
        }

        // This branch only hides the barcode and invoice groups; nothing in this file sets them
        // back to VISIBLE, so once hidden they stay hidden for the life of the view.
        if (!FeatureFlags.isSupported()) {
            // 隱藏手機條碼
            mMBtnMobileBarcodeGroup.setVisibility(View.GONE);
            // 隱藏發票
            mMBtnInvoiceGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the badge list with one badge; a new list replaces the old one each time onCreateView
     * runs.
     */
    private void initBadge() {
        badges = new ArrayList<>();
        QBadgeView badge = new QBadgeView(getActivity());
        badge.bindTarget(mBadgeToolView);
        // Places the badge at the top end corner of the target, the right side in left-to-right
        // layouts and the left in right-to-left ones.
        badge.setBadgeGravity(Gravity.TOP | Gravity.END);
        badges.add(badge);
    }

    /**
     * Opens the entry screen straight into QR scanning with modeType 1; request code 1001 makes
     * handleActivityResult rebuild the summary list when it returns.
     */
    private void startScanner() {
        Intent intent = new Intent();

        intent.setClass(getActivity(), ExpenseManagerController.class);
        Bundle bundle = new Bundle();
        bundle.putInt("modeType", 1);
        bundle.putBoolean("modeQRCodeScan", true);
        intent.putExtras(bundle);
        getActivity().startActivityForResult(intent,
                1001);
    }

    /**
     * Records the current notify date as seen, hides the notification dot and opens the news
     * screen; if checkNotify has not reported yet, notifyDate still holds its initial value and
     * that is what gets saved.
     */
    private void openNews() {
        AppUtils.putStringPref(getActivity(), "keyNotifyDate", notifyDate);
        notifyView.setVisibility(View.INVISIBLE);

        Intent intent = new Intent();
        intent.setClass(getActivity(), NewsWebActivity.class);
        Bundle b = new Bundle();
        intent.putExtras(b);

        // Started from the fragment itself rather than through getActivity(), unlike most screens opened
        // here.
        startActivityForResult(intent, 6001);
    }

    /**
     * 語言提醒
     */
    private void showLanguageDialog() {
        // 第一次登入，自選語言
        if (main.languageCode == null || main.languageCode.equalsIgnoreCase("")) {

            // Display names come from listLangArray while the stored codes come from
            // listLangValues; the two arrays are matched by index.
            final String[] languageArray = getResources().getStringArray(
                    R.array.listLangArray);
            // Cleared on each build so a choice from an earlier dialog cannot carry over.
            selectedLangIndex = -1;
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            // -1 shows the list with no row preselected, so pressing OK without tapping a row
            // leaves selectedLangIndex at -1.
            builder.setSingleChoiceItems(languageArray, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    selectedLangIndex = arg1;
                }
            });
            builder.setTitle(getResources().getString(R.string.main_lang));
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String[] languageArray = getResources().getStringArray(
                                    R.array.listLangValues);
                            // The index must be set and inside the values array; otherwise the
                            // method is called again, and its empty-code check passes because
                            // nothing was stored, so the same dialog reappears.
                            if (selectedLangIndex != -1 && selectedLangIndex < languageArray.length) {
                                // 以英文的key作後續跳轉依準
                                main.languageCode = languageArray[selectedLangIndex];
                                // 記住新語言
                                AppUtils.putStringPref(
                                        getActivity(), "keyLang",
                                        main.languageCode);
                                // The language dialog is closed before the restart notice opens.
                                dialog.cancel();

                                // 語言選擇後，提醒至少要重開一次
                                new AlertDialog.Builder(
                                        getActivity())
                                        .setTitle("Message")
                                        .setMessage(
                                                getResources().getString(R.string.main_restart))
                                        .setPositiveButton(
                                                "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInt, int which) {

                                                        // OK starts MainMenu afresh and finishes the current
                                                        // host, so the stored language applies through a new
                                                        // start.
                                                        Intent intent = new Intent();
                                                        intent.setClass(
                                                                getActivity(),
                                                                MainMenu.class);
                                                        startActivity(intent);
                                                        getActivity().finish();
                                                    }
                                                }).show();
                            } else {
                                // 重來
                                showLanguageDialog();
                            }
                        }
                    });
            // Cancel stores nothing, so main.languageCode stays unset and the dialog is offered again
            // the next time this check runs.
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            AnalyticsTracker.trackEvent(
                                    getActivity(), "首次語言選擇-取消");
                            // After Cancel a main_restart2 notice still appears, and its OK also
                            // restarts MainMenu.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Message")
                                    .setMessage(
                                            getResources().getString(R.string.main_restart2))
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(
                                                            getActivity(),
                                                            MainMenu.class);
                                                    startActivity(intent);
                                                    getActivity().finish();
                                                }
                                            }).show();
                        }
                    });
            // Not cancelable, so back press and outside taps do not dismiss it; the user leaves
            // only through OK or Cancel.
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * 備份提醒
     */
    private void showBackupReminder() {
        // 自動備份提醒，0不提醒

        long beforesecond = DateUtils
                .daysBetween(System.currentTimeMillis(), main.backupTime);

        // Shows the reminder only when the interval is non-zero, the days since main.backupTime
        // reach it and the skip flag on main is 0. Example: interval "7" with the last backup 10
        // days ago gives |10| >= 7, so the dialog shows; interval "0" never shows it. Math.abs
        // makes the test independent of the argument order to daysBetween.
        if (Integer.parseInt(main.autoBackupInterval) != 0
                && Math.abs(beforesecond) >= Integer.parseInt(main.autoBackupInterval)
                && main.backupReminderSkipped == 0) {
            AnalyticsTracker.trackEvent(getActivity(), "備份提醒");

            // The message inserts the interval into main_autobackup by replacing the {day}
            // placeholder.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.main_backuphint))
                    .setMessage(
                            getResources().getString(R.string.main_autobackup)
                                    .replace("{day}", main.autoBackupInterval))
                    .setPositiveButton(getResources().getString(R.string.main_backupnow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The backup time is reset before the backup dialog opens, so the
                            // reminder restarts its count even if the backup later fails.
                            main.backupTime = System.currentTimeMillis();
                            AppUtils.putLongPref(
                                    getActivity(),
                                    "keyBackupTime", main.backupTime);
                            new CloudAccountManager(getActivity()).showBackupDialog(getActivity(), new CloudCallback() {

                                @Override
                                public void onSuccess(String result) {
                                    // On success the host is cast to MainMenu and its fragments
                                    // are refreshed.
                                    AnalyticsTracker.trackEvent(getActivity(), "備份提醒-備份成功");
                                    ((MainMenu) getActivity()).refreshFragments();
                                }

                                @Override
                                public void onFailure(String message) {
                                    AnalyticsTracker.trackEvent(getActivity(), "備份提醒-備份失敗");
                                }
                            });
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.main_backupskip), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 這次跳過提醒
                            AnalyticsTracker.trackEvent(getActivity(), "備份提醒-跳過這次");
                            // Setting the flag on main suppresses the reminder for later refreshUi
                            // calls; nothing in this file sets it back to 0.
                            main.backupReminderSkipped = 1;
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.main_backupsetting), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 跳過這次，調更改提醒設定
                            AnalyticsTracker.trackEvent(getActivity(), "備份提醒-調整提醒");
                            // 這次跳過提醒
                            main.backupReminderSkipped = 1;
                            // Besides skipping, opens the backup section of the settings screen
                            // with code 4001, so on OK handleActivityResult re-reads preferences
                            // and reapplies the theme.
                            Intent newIntent = new Intent();
                            newIntent.setClass(getActivity(),
                                    PrefView.class);
                            Bundle bundleMessage = new Bundle();
                            bundleMessage.putString("kind", "backup");
                            newIntent.putExtras(bundleMessage);
                            getActivity().startActivityForResult(newIntent,
                                    4001);

                            main.showToast(getActivity(),
                                    getString(R.string.main_backupsettinghint));
                        }
                    }).show();

        }
    }

    /**
     * 檢查是否有新消息，有則顯示通知
     */
    private void checkNotify() {

        // Runs an UpdateCheckTask; its callback keeps the reported date and shows the notification
        // dot when hasVersion is true, and hides the dot otherwise.
        UpdateCheckTask updateTask = new UpdateCheckTask();
        updateTask.setListener(new UpdateCheckTask.UpdateListener() {
            @Override
            public void onResult(boolean hasVersion, String date) {
                if (hasVersion) {
                    notifyDate = date;
                    notifyView.setVisibility(View.VISIBLE);
                } else {
                    notifyView.setVisibility(View.INVISIBLE);
                }
            }
        });
        updateTask.execute();

    }

    /**
     * 套用主題
     */
    private void applyTheme(View view) {
        // 有些文字需要強制白色
        ThemeLib t = new ThemeLib(getActivity());
        ((Button) view.findViewById(R.id.mBtnBackup)).setTextColor(-1);
        ((Button) view.findViewById(R.id.mBtnInvoice)).setTextColor(-1);
        ((Button) view.findViewById(R.id.mBtnMobileBarcode)).setTextColor(-1);
        ((Button) view.findViewById(R.id.mBtnSetting)).setTextColor(-1);
        ((Button) view.findViewById(R.id.mBtnNews2)).setTextColor(-1);
        // -1 as an ARGB int is 0xFFFFFFFF, opaque white, the same as Color.WHITE. The background
        // key comes from ThemeLib; the general bottom background is set first and then overridden
        // when the key is "0".
        String back = t.getBgKey();

        view.findViewById(R.id.bottom_bg).setBackgroundResource(
                t.getBgResource(ThemeLib.EBgMode.BottomBtnBG));

        // 底色為"0"時，需特殊處理
        if (back.equalsIgnoreCase("0")) {
            view.findViewById(R.id.bottom_bg)
                    .setBackgroundResource(R.drawable.bottom_btn_bg0);
            // In that case the summary list also gets a light grey background.
            summaryList.setBackgroundColor(Color.parseColor("#CCCCCC"));
        }
    }

    /**
     * Releases the ButterKnife bindings made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Long press on the add or manager button. Returning true marks the long press as handled, so
     * the matching click in onViewClicked does not also fire.
     */
    @OnLongClick({R.id.mainBtnManager, R.id.mainBtnAdd})
    public boolean onLongItemClick(View view) {
        main.vibrate2(getActivity());

        switch (view.getId()) {

            case R.id.mainBtnAdd:
                // 記帳頁的呼叫
                Intent newIntent = new Intent();
                newIntent.setClass(getActivity(),
                        ExpenseManagerController.class);
                Bundle newItemBundle = new Bundle();

                // modeType 2 differs from a plain tap in onViewClicked, which sends modeType 1
                // with kind and Mode_Recording extras.
                newItemBundle.putInt("modeType", 2);

                newIntent.putExtras(newItemBundle);
                getActivity().startActivityForResult(newIntent, 1001);
                // Called right after starting the activity so the pop_up/pop_break animation
                // applies to that transition.
                getActivity().overridePendingTransition(R.anim.pop_up,
                        R.anim.pop_break);
                break;
            // Long press on the manager button shows a three-entry menu instead of opening the
            // category screen at once as a tap does.
            case R.id.mainBtnManager:
                // 記帳內容快速調整
                List<String> menu3Array = new ArrayList<String>();

                menu3Array
                        .add(getResources().getString(R.string.main_menu3_1));
                menu3Array
                        .add(getResources().getString(R.string.main_menu3_2));
                menu3Array
                        .add(getResources().getString(R.string.main_menu3_3));

                final CharSequence[] items = menu3Array.toArray(new String[menu3Array
                        .size()]);
                AlertDialog.Builder displayObj3 = new AlertDialog.Builder(getActivity());
                // Row 0 appears preselected, but the handler runs only on a tap, and any tap,
                // including one on row 0, closes the menu and opens that row's screen.
                displayObj3.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();

                        // 支出分類
                        if (item == 0) {
                            AnalyticsTracker.trackEvent(getActivity(),
                                    "長壓分類管理-支出分類");
                            Intent newIntent = new Intent();
                            newIntent.setClass(getActivity(),
                                    PreView.class);
                            Bundle newItemBundle = new Bundle();
                            // Rows 0 and 1 open the same PreView with kind "5" and differ only in
                            // type, 1 or 2, over the range from formatMonthRange with 2 and 3.
                            newItemBundle.putString("kind", "5");
                            newItemBundle.putInt("type", 1);
                            newItemBundle.putString("startDate",
                                    DateUtils.formatMonthRange(getActivity(), 2));
                            newItemBundle.putString("endDate",
                                    DateUtils.formatMonthRange(getActivity(), 3));
                            newIntent.putExtras(newItemBundle);
                            getActivity().startActivityForResult(newIntent,
                                    5001);
                        }

                        // 收入分類
                        if (item == 1) {
                            AnalyticsTracker.trackEvent(getActivity(),
                                    "長壓分類管理-收入分類");
                            Intent newIntent = new Intent();
                            newIntent.setClass(getActivity(),
                                    PreView.class);
                            Bundle newItemBundle = new Bundle();
                            newItemBundle.putString("kind", "5");
                            newItemBundle.putInt("type", 2);
                            newItemBundle.putString("startDate",
                                    DateUtils.formatMonthRange(getActivity(), 2));
                            newItemBundle.putString("endDate",
                                    DateUtils.formatMonthRange(getActivity(), 3));
                            newIntent.putExtras(newItemBundle);
                            getActivity().startActivityForResult(newIntent,
                                    5001);
                        }

                        // 專案管理
                        if (item == 2) {
                            // Row 2 opens ItemView with only the month range and request code
                            // 6001.
                            AnalyticsTracker.trackEvent(getActivity(),
                                    "長壓分類管理-專案管理");
                            Intent newIntent = new Intent();
                            newIntent.setClass(getActivity(),
                                    ItemView.class);
                            Bundle newItemBundle = new Bundle();

                            newItemBundle.putString("startDate",
                                    DateUtils.formatMonthRange(getActivity(), 2));
                            newItemBundle.putString("endDate",
                                    DateUtils.formatMonthRange(getActivity(), 3));
                            newIntent.putExtras(newItemBundle);
                            getActivity().startActivityForResult(newIntent,
                                    6001);
                        }

                    }
                });
                displayObj3.setTitle(getResources().getString(
                        R.string.main_menu3_title));
                displayObj3.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }

                        });
                displayObj3.create().show();

                // 有震動，才需要
                if (main.vibrateEnabled) {
                    // An extra vibration on top of the vibrate2 call at the start of the method,
                    // only when vibrateEnabled is set, lasting main.vibrateDuration milliseconds.
                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(
                            Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(main.vibrateDuration);
                }

                break;
        }
        return true;
    }


    /**
     * One tap handler for all bound buttons, dispatched on the view id after a vibrate2 call.
     */
    @OnClick({R.id.mBtnBackupGroup, R.id.mBtnInvoiceGroup,
            R.id.mBtnMobileBarcodeGroup,
            R.id.mBtnNewsGroup, R.id.mBtnSettingGroup,
            R.id.mainBtnAdd, R.id.mainBtnManager,
            R.id.mainBtnReport,
            R.id.mainBtnAccount})
    public void onViewClicked(View view) {
        main.vibrate2(getActivity());
        switch (view.getId()) {
            case R.id.mBtnBackupGroup:
                // 移除badge
                NewBadgeManager.markBadgesSeen(getActivity(), NewBadgeManager.NewBadgeMode.PayCenter);
                AnalyticsTracker.trackEvent(getActivity(), "首頁-繳費中心");
                // Without a stored token the user is sent to Login through the fragment's own
                // startActivityForResult with code 9002; the break inside the if leaves the switch
                // before the web view is opened.
                if (AppUtils.isEmpty(CloudAccountManager.getToken(getActivity()))) {
                    main.showToast(getActivity(), "請先登入後才可使用繳費功能～");
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), Login.class);
                    startActivityForResult(intent, 9002);
                    break;
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewController.class);
                // The access token is appended to the payment page address as a query parameter,
                // and the web view is put in PayCenter mode.
                intent.putExtra("KEYS_URL", "https://www.payment.example/pay?access_token=" + CloudAccountManager.getToken(getActivity()));
                intent.putExtra("KEYS_MODE", WebViewController.WebMode.PayCenter);
                startActivity(intent);
                break;
            case R.id.mBtnInvoiceGroup:
                AnalyticsTracker.trackEvent(getActivity(), "首頁-掃描");
                startScanner();
                break;
            case R.id.mBtnMobileBarcodeGroup:
                AnalyticsTracker.trackEvent(getActivity(), "首頁-手機條碼");
                // The barcode sync runs only when the host is a MainMenu; with any other host the
                // tap does nothing beyond tracking.
                if (getActivity() instanceof MainMenu) {
                    ((MainMenu) getActivity()).startMobileBarcodeSync();
                }
                break;
            case R.id.mBtnNewsGroup:
                AnalyticsTracker.trackEvent(getActivity(), "首頁-理財");
                openNews();
                break;
            case R.id.mBtnSettingGroup:
                AnalyticsTracker.trackEvent(getActivity(), "首頁-設定");
                // newIntent and bundleMessage are declared in this case and reused by later cases,
                // which works because a switch body is one scope; each case assigns them before
                // use.
                Intent newIntent = new Intent();
                newIntent.setClass(getActivity(),
                        PrefView.class);
                Bundle bundleMessage = new Bundle();
                bundleMessage.putString("kind", "4");
                newIntent.putExtras(bundleMessage);
                getActivity().startActivityForResult(newIntent,
                        4001);
                break;
            case R.id.mainBtnAdd:
                AnalyticsTracker.trackEvent(getActivity(), "首頁-記一筆");
                // 記帳頁的呼叫
                newIntent = new Intent();
                newIntent.setClass(getActivity(),
                        ExpenseManagerController.class);
                bundleMessage = new Bundle();
                // A plain tap on add sends kind "1001", modeType 1 and the Normal record mode;
                // code 1001 refreshes the list on return.
                bundleMessage.putString("kind", "1001");
                bundleMessage.putInt("modeType", 1);
                bundleMessage.putInt("Mode_Recording", Config.ERecordMode.Normal.getValue());
                newIntent.putExtras(bundleMessage);
                getActivity().startActivityForResult(newIntent, 1001);
                getActivity().overridePendingTransition(R.anim.pop_up,
                        R.anim.pop_break);
                break;
            case R.id.mainBtnManager:
                // 各分類管理
                newIntent = new Intent();
                // A tap opens the category view with type 1 directly, the same screen as row 0 of
                // the long-press menu.
                newIntent.setClass(getActivity(),
                        PreView.class);
                bundleMessage = new Bundle();
                bundleMessage.putString("kind", "5");
                bundleMessage.putInt("type", 1);
                bundleMessage.putString("startDate",
                        DateUtils.formatMonthRange(getActivity(), 2));
                bundleMessage.putString("endDate",
                        DateUtils.formatMonthRange(getActivity(), 3));
                newIntent.putExtras(bundleMessage);
                getActivity().startActivityForResult(newIntent,
                        5001);
                break;
            case R.id.mainBtnReport:
                // The report button shows a four-entry menu; every choice that opens a chart uses
                // request code 1004.
                List<String> menu4Array = new ArrayList<String>();

                menu4Array.add(getResources().getString(
                        R.string.main_menu5_1));
                menu4Array.add(getResources().getString(
                        R.string.main_menu5_2));
                menu4Array.add(getResources().getString(
                        R.string.main_menu5_3));
                menu4Array.add(getResources().getString(
                        R.string.main_menu5_4));

                final CharSequence[] items = menu4Array
                        .toArray(new String[menu4Array
                                .size()]);

                AlertDialog.Builder displayObj4 = new AlertDialog.Builder(
                        getActivity());
                displayObj4.setSingleChoiceItems(items, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.cancel();

                                // 分類圓餅圖
                                if (item == 0) {
                                    AnalyticsTracker.trackEvent(getActivity(),
                                            "統計報表-分類圓餅圖");
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(),
                                            PieChart.class);
                                    Bundle bundleMessage = new Bundle();
                                    // Row 0 opens a monthly pie chart over the current month range
                                    // with kind "-1".
                                    bundleMessage.putInt("piemode",
                                            PieChart.PieMode.Month.getValue());
                                    bundleMessage.putString("kind", "-1");
                                    bundleMessage.putString("startDate",
                                            DateUtils.formatMonthRange(getActivity(), 2));
                                    bundleMessage.putString("endDate",
                                            DateUtils.formatMonthRange(getActivity(), 3));
                                    bundleMessage.putInt("add", 0);
                                    intent.putExtras(bundleMessage);
                                    getActivity().startActivityForResult(intent,
                                            1004);
                                }

                                // 月長條圖
                                if (item == 1) {
                                    AnalyticsTracker.trackEvent(getActivity(),
                                            "統計報表-月長條圖");
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(),
                                            BarChart.class);
                                    Bundle bundleMessage = new Bundle();
                                    // Row 1 opens BarChart with kind "-1" and mode 1; row 2 uses
                                    // kind "1" and adds type 1, over the same month range.
                                    bundleMessage.putString("kind", "-1");
                                    bundleMessage.putInt("mode", 1);
                                    bundleMessage.putString("startDate",
                                            DateUtils.formatMonthRange(getActivity(), 2));
                                    bundleMessage.putString("endDate",
                                            DateUtils.formatMonthRange(getActivity(), 3));
                                    bundleMessage.putInt("add", 0);
                                    intent.putExtras(bundleMessage);
                                    getActivity().startActivityForResult(intent,
                                            1004);
                                }

                                // 日長條圖
                                if (item == 2) {
                                    AnalyticsTracker.trackEvent(getActivity(),
                                            "統計報表-日長條圖");
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(),
                                            BarChart.class);
                                    Bundle bundleMessage = new Bundle();
                                    bundleMessage.putString("kind", "1");
                                    bundleMessage.putInt("type", 1);
                                    bundleMessage.putInt("mode", 1);
                                    bundleMessage.putString("startDate",
                                            DateUtils.formatMonthRange(getActivity(), 2));
                                    bundleMessage.putString("endDate",
                                            DateUtils.formatMonthRange(getActivity(), 3));
                                    bundleMessage.putInt("add", 0);
                                    intent.putExtras(bundleMessage);
                                    getActivity().startActivityForResult(intent,
                                            1004);
                                }

                                // 年度圓餅圖
                                if (item == 3) {
                                    AnalyticsTracker.trackEvent(getActivity(),
                                            "統計報表-年度圓餅圖");
                                    // The yearly pie chart opens if any one of the Ex edition,
                                    // membership or verification holds. The prompt shows only when
                                    // all three fail.
                                    if (!RegistrationManager.isExEdition(getActivity()) && !MemberHelper.hasPro(getActivity()) && !HamiVerifier.isVerified(getActivity())) {
                                        RegistrationManager.showExPurchaseDialog(getActivity(), 1);
                                    } else {
                                        // The yearly chart takes its dates from formatYearRange
                                        // with 2 and 3 instead of the month range.
                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(),
                                                PieChart.class);
                                        Bundle bundleMessage = new Bundle();
                                        bundleMessage.putInt("piemode",
                                                PieChart.PieMode.Year.getValue());
                                        bundleMessage.putString("kind", "-1");
                                        bundleMessage.putString("startDate",
                                                DateUtils.formatYearRange(2));
                                        bundleMessage.putString("endDate",
                                                DateUtils.formatYearRange(3));
                                        bundleMessage.putInt("add", 0);
                                        intent.putExtras(bundleMessage);
                                        getActivity().startActivityForResult(intent,
                                                1004);
                                    }
                                }
                            }
                        });
                displayObj4.setTitle(getResources().getString(
                        R.string.main_menu5_title));
                displayObj4.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }

                        });
                displayObj4.create().show();

                break;
            case R.id.mainBtnAccount:
                newIntent = new Intent();
                newIntent.setClass(getActivity(),
                        AccView.class);
                bundleMessage = new Bundle();
                bundleMessage.putString("kind", "6");
                newIntent.putExtras(bundleMessage);
                // The account view opens with kind "6" and request code 6001, the same code
                // ItemView and the news screen use.
                getActivity().startActivityForResult(newIntent,
                        6001);
                break;
        }
    }

    /**
     * 延遲 500 毫秒後結束所屬 Activity
     */
    private void finishDelayed() {
        // Handler() with no argument binds to the Looper of the thread that calls finishDelayed
        // and posts the finish 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // getActivity() is read when the delay fires, not before, so a fragment that has lost its
                // host skips the finish.
                Activity hostActivity = getActivity();
                if (hostActivity != null) {
                    hostActivity.finish();
                }

            }
        }, 500);
    }
}
