/*
 * Settings screen built from an XML preference resource: it checks changes to two list preferences
 * and can veto them, dispatches taps on keyed preferences to intents, dialogs, backups and logout,
 * and can scroll to the auto-backup entry when launched with kind "backup". Tapping keyInvoice
 * builds a dialog whose term spinner is filled from four parallel static lists computed from
 * today's date. Its query button runs a winning-check task whose successful result fills the web
 * view and records the index and invoice that the check button later sends to RecView. Dialog
 * widgets and lists are static, so every instance shares them, and onDestroy clears them only in
 * the instance that owns the web view.
 */
package valneria.viewcontroller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.MemberHelper;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.database.DBMethod;
import valneria.helper.einvoice.InvoiceWinningTask;
import valneria.helper.hami.RegistrationManager;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.viewcontroller.fragment.FirstUsePager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 設定
 */
public class PrefView extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Parallel lists with one entry per invoice period, rebuilt on each keyInvoice tap: index i in
     * every list, spinner row i and selectedIndex all refer to the same period, newest first.
     */
    public static List<String> periodLabels = new ArrayList<String>();

    /**
     * Term code passed to the query task: year minus 1911, then the two-digit even month.
     */
    public static List<String> termCodes = new ArrayList<String>();

    /**
     * First day of the odd month before the end month, as year/MM/01.
     */
    public static List<String> startDates = new ArrayList<String>();

    /**
     * Last day of the even end month, formed as year/MM/ plus the day count from
     * DateUtils.daysInMonth.
     */
    public static List<String> endDates = new ArrayList<String>();

    /**
     * Set on each keyInvoice tap; the query callback tests it for null, so results that arrive
     * after onDestroy cleared it are ignored.
     */
    public static WebView webView;

    public static List<String> prizeListB;

    public static List<String> prizeListC;

    public static List<String> prizeListD;

    /**
     * Kept so that the exit button, the check button and onDestroy can all dismiss the dialog last
     * built.
     */
    public static AlertDialog dialog;

    public static Button checkButton;

    public static Button exitButton;

    public static Spinner termSpinner;

    /**
     * This is the index of the last successfully queried period. The check button reads it, so it
     * follows the last successful query and not the spinner's current choice.
     */
    public static int selectedIndex = 0;

    /**
     * Empty until a query succeeds; after that it holds the invoice from the latest successful
     * callback.
     */
    public static String selectedInvoice = "";

    /**
     * Taken from the launching intent's "kind" extra; "backup" in any letter case triggers
     * scrolling.
     */
    public static String launchKind = null;

    /**
     * Counts keyAbout taps for this instance and is never reset; from the third tap on, the backup
     * prompt replaces the intro dialog.
     */
    public int aboutClickCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is set before any string resource below is read.
        main.setLocale(this, main.languageCode);

        setTitle(getResources().getString(R.string.app_longname) + " Ver" + AppUtils.getVersionName(this));

        addPreferencesFromResource(R.xml.prefview);

        AnalyticsTracker.trackScreen(this, "設定頁面");

        // Only keyBG and keyAutoBackupDB are routed to onPreferenceChange; if either key is
        // absent, findPreference returns null and this line throws.
        ListPreference listPref = (ListPreference) this.findPreference("keyBG");
        listPref.setOnPreferenceChangeListener(this);

        listPref = (ListPreference) this.findPreference("keyAutoBackupDB");
        listPref.setOnPreferenceChangeListener(this);

        // Logout stays enabled only while a cloud account is bound; the logout confirmation
        // disables it again after logging out.
        if (!CloudAccountManager.isBound(this)) {
            Preference cloudLogoutPref = this.findPreference("keyCWCloudLogout");
            cloudLogoutPref.setEnabled(false);
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // keyAlert6 records that the settings hint was shown: the first visit shows it and stores
        // true, and later visits skip it.
        main.alertSix = sharedPref.getBoolean("keyAlert6", false);
        if (!main.alertSix) {
            main.showToastWithDuration(this, getResources().getString(R.string.pref_hint), true);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("keyAlert6", true);
            editor.commit();
            main.alertSix = true;
        }

        // 由外部指定為備份時，捲動至自動備份設定
        if (getIntent() != null) {
            launchKind = getIntent().getStringExtra("kind");
            // isEmpty is tested first, so a missing extra never reaches equalsIgnoreCase.
            if (!AppUtils.isEmpty(launchKind) && launchKind.equalsIgnoreCase("backup")) {
                scrollToPreference("keyAutoBackup");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Only the instance whose context owns the static web view clears the shared dialog state,
        // so an older instance destroyed after a newer one opened the dialog leaves the newer
        // widgets alone.
        if (webView != null && webView.getContext() == this) {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
            webView = null;
            checkButton = null;
            exitButton = null;
            termSpinner = null;
        }
        super.onDestroy();
    }

    /**
     * Waits one second before it looks, then turns the key into a flat list position, selects that
     * row and clicks it.
     */
    private void scrollToPreference(final String key) {
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null) {
                        boolean isFound = false;
                        int index = 0;
                        // Each top-level preference counts one row; a category counts one row for
                        // its header plus one per child before the match. Example: category C with
                        // children x and y, target y: C makes index 1, x makes it 2, y matches, so
                        // the position is 2.
                        for (int i = 0; i < preferenceScreen.getPreferenceCount() && !isFound; i++) {
                            Preference preference = preferenceScreen.getPreference(i);
                            if (preference != null) {
                                if (preferenceScreen.getPreference(i).getKey().equals(key)) {
                                    isFound = true;
                                    break;
                                }
                                if (preference instanceof PreferenceCategory) {
                                    index++;
                                    PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
                                    for (int j = 0; j < preferenceCategory.getPreferenceCount() && !isFound; j++) {
                                        Preference preference2 = preferenceCategory.getPreference(j);
                                        if (preference2.getKey().equals(key)) {
                                            preferenceCategory.getPreference(j);
                                            isFound = true;
                                            break;
                                        } else {
                                            index++;
                                        }
                                    }
                                } else {
                                    index++;
                                }
                            }
                        }
                        // performItemClick acts like a user tap, so onPreferenceTreeClick also
                        // runs for that preference.
                        PrefView.this.getListView().setSelection(index);
                        PrefView.this.getListView().performItemClick(PrefView.this.getListView(), index,
                                PrefView.this.getListView().getItemIdAtPosition(index));
                    }
                } catch (Exception e) {
                    // Any exception, such as one from a preference without a key, is printed and
                    // the scroll is dropped.
                    e.printStackTrace();
                }
            }
        }, 1000);

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            CharSequence[] entries = listPref.getEntries();
            if (listPref.getKey().equalsIgnoreCase("keyAutoBackupDB")) {
                boolean backupSuccess = main.backupSuccess;
                // newValue is parsed as an integer, and a non-numeric string throws
                // NumberFormatException; zero or below turns auto-backup off and is always
                // accepted.
                int value = Integer.valueOf((String) newValue);

                if (value > 0) {
                    // Turning auto-backup on needs both a non-empty cloud token and
                    // main.backupSuccess; if either is missing, a message is shown and the change
                    // is refused.
                    if (AppUtils.isEmpty(CloudAccountManager.getToken(this)) || !backupSuccess) {
                        DialogUtilis.showMessageDialog(this, getString(R.string.alert_title),
                                getString(R.string.pref_msg_autobackup));
                        return false;
                    } else {
                        // The summary shows the entry label at the index whose value equals
                        // newValue.
                        listPref.setSummary(entries[listPref.findIndexOfValue((String) newValue)]);
                    }
                } else {
                    listPref.setSummary(entries[listPref.findIndexOfValue((String) newValue)]);
                }
            } else {
                // For the other list (keyBG, the only other one registered in onCreate), entries 7
                // and 8 are allowed only under the package name tested below; any other package
                // shows the purchase dialog and refuses the choice.
                int index = listPref.findIndexOfValue((String) newValue);
                if ((index == 7) || (index == 8)) {
                    // 非 Ex 版本禁止設定
                    if (!getPackageName().toString().equalsIgnoreCase("com.lib.cwmoneyex")) {
                        RegistrationManager.showExPurchaseDialog(this, 1);
                        return false;
                    }
                }

                listPref.setSummary(entries[listPref.findIndexOfValue((String) newValue)]);
            }

        }

        // Any preference that is not a ListPreference is accepted unchanged.
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Opens the store listing for the package id written in the URI.
        if (preference.getKey().equalsIgnoreCase("keyGoEX")) {
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("market://details?id=com.lib.cwmoneyex"));
            startActivity(intent);
        }

        if (preference.getKey().equalsIgnoreCase("keyPolicy")) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.ledger-app.example/privacy2.aspx"));
            startActivity(intent);
        }

        if (preference.getKey().equalsIgnoreCase("keyCyclePay")) {
            Intent intent = new Intent();
            intent.setClass(this, CycleView.class);
            startActivity(intent);
        }
        // Each tap builds a new dialog and replaces the static widgets and lists left from any
        // earlier one.
        if (preference.getKey().equalsIgnoreCase("keyInvoice")) {

            AnalyticsTracker.trackScreen(this, "統一發票對獎頁面");

            if (main.vibrateEnabled) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(main.vibrateDuration);
            }

            View view = LayoutInflater.from(this).inflate(R.layout.einv_prize, null);

            termSpinner = (Spinner) view.findViewById(R.id.inv_Term);
            Button queryButton = (Button) view.findViewById(R.id.inv_Search);
            webView = (WebView) view.findViewById(R.id.invPrize);
            checkButton = (Button) view.findViewById(R.id.inv_Check);
            exitButton = (Button) view.findViewById(R.id.inv_Exit);

            // 計算發票期別
            periodLabels.clear();
            termCodes.clear();
            startDates.clear();
            endDates.clear();

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so subtracting one makes month the one-based number
            // of the previous month: in the seventh month, MONTH is 6 and month is 5.
            int month = cal.get(Calendar.MONTH) - 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String monthStr = "";
            String startMonthStr = "";
            // Counts the periods added so far; the loop stops at three.
            int loopCount = 0;

            // 如果為開獎月
            if ((month % 2 != 0) && (day >= 25)) {
                // In January month is -1, and -1 % 2 is -1 in Java, so the test uses != 0.
                month++;
            }

            // Only even months make a period. Continuing the example: from day 25, month moves up
            // to 6 and the periods end in 6, 4 and 2; before day 25 the loop skips 5 and lists 4,
            // 2 and the previous year's 12.
            do {
                // 0 wraps to December and -1 to November of the previous year.
                if (month <= 0) {
                    month += 12;
                    year--;
                }

                // 僅取偶數月
                if ((month % 2) == 0) {
                    // Month 10 yields "10" and "09" and month 12 yields "12" and "11"; months
                    // below 10 get a zero on both strings.
                    if (month < 10) {
                        monthStr = "0" + Integer.toString(month);
                        startMonthStr = "0" + Integer.toString(month - 1);
                    } else if (month == 10) {
                        monthStr = Integer.toString(month);
                        startMonthStr = "0" + Integer.toString(month - 1);
                    } else {
                        monthStr = Integer.toString(month);
                        startMonthStr = Integer.toString(month - 1);
                    }
                    // The label and term code use year minus 1911, while both date strings use the
                    // plain calendar year.
                    periodLabels.add("統一發票期數：" + Integer.toString(year - 1911) + "/" + monthStr);
                    termCodes.add(Integer.toString(year - 1911) + monthStr);

                    endDates.add(year + "/" + monthStr + "/"
                            + DateUtils.daysInMonth(year, Integer.parseInt(monthStr) - 1));
                    startDates.add(year + "/" + startMonthStr + "/01");

                    loopCount++;
                }
                // The decrement runs for every month, but only even months raise loopCount.
                month--;
            } while (loopCount < 3);

            // Spinner rows follow the list order, so row i maps to index i in each parallel list.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    (String[]) periodLabels.toArray(new String[periodLabels.size()]));
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            termSpinner.setAdapter(spinnerAdapter);

            // Prize lists start empty on each tap.
            prizeListB = new ArrayList<>();
            prizeListC = new ArrayList<>();
            prizeListD = new ArrayList<>();

            // The query, exit and check listeners all rely on the static widgets and dialog set in
            // this block.
            queryButton.setOnClickListener(queryClickListener);

            exitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                }
            });

            checkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Launches RecView with mode 1004, wedget 1, dateAdd 0, the stored dates and
                    // the invoice, then dismisses the dialog, shows a hint and finishes this
                    // activity.
                    Intent intent = new Intent();
                    intent.setClass(PrefView.this, RecView.class);
                    Bundle bundle = new Bundle();

                    bundle.putInt("wedget", 1);

                    bundle.putInt("mode", 1004);

                    // Dates and the invoice both come from the last successful result.
                    bundle.putString("startDate", startDates.get(selectedIndex));

                    bundle.putString("endDate", endDates.get(selectedIndex));

                    bundle.putString("invoice", selectedInvoice);

                    bundle.putInt("dateAdd", 0);

                    intent.putExtras(bundle);

                    startActivityForResult(intent, 2001);

                    dialog.dismiss();
                    main.showToastWithDuration(PrefView.this,
                            PrefView.this.getResources().getString(R.string.invPrizeHint), false);
                    PrefView.this.finish();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.einv_prize)).setView(view);

            // show() builds and displays the dialog; the returned instance goes into the static
            // field.
            dialog = builder.show();

        }

        if (preference.getKey().equalsIgnoreCase("keyAbout")) {

            // The count rises on every tap, so the backup prompt returns on each later tap.
            aboutClickCount++;

            if (aboutClickCount >= 3) {

                DialogUtilis.showConfirmDialog(this, getString(R.string.sys_hide_function1),
                        getString(R.string.sys_hide_function_msg1), new DialogUtilis.ConfirmCallback() {

                            @Override
                            public void onConfirm(boolean confirmed) {
                                if (confirmed) {
                                    DBMethod dbMethod = new DBMethod();
                                    // Backs up all databases only after the user confirms.
                                    dbMethod.backupAllDatabases(PrefView.this);
                                }
                            }
                        });
            } else {
                new AlertDialog.Builder(this).setTitle("Message")
                        .setMessage(getResources().getString(R.string.soft_intro))
                        .setPositiveButton(getResources().getString(R.string.menu_mark),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The rate button opens the store listing for the package
                                        // id in the URI.
                                        Intent intent = new Intent("android.intent.action.VIEW",
                                                Uri.parse("market://details?id=com.lib.valneria"));
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }

        }
        if (preference.getKey().equalsIgnoreCase("keyMarket")) {
            // Uses the running package name, so the listing matches whichever build is installed.
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("market://details?id=" + getPackageName().toString()));
            startActivity(intent);
        }
        if (preference.getKey().equalsIgnoreCase("keyUsage")) {
            Intent intent = new Intent();
            intent.putExtra("firstuse_mode", 1);
            intent.setClass(this, FirstUsePager.class);
            startActivity(intent);
        }

        if (preference.getKey().equalsIgnoreCase("keyLang")) {
            main.showToastWithDuration(this, getResources().getString(R.string.soft_lang), false);
        }

        if (preference.getKey().equalsIgnoreCase("keyAutoBackup")) {
            // Stamps main.backupTime with the current time and saves it under keyBackupTime; the
            // simulated click from scrollToPreference on this key does the same.
            main.backupTime = System.currentTimeMillis();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPref.edit();
            SharedPreferences.Editor editor= sharedPref.edit();

            editor.putLong("keyBackupTime", main.backupTime);

            editor.commit();
        }

        if (preference.getKey().equalsIgnoreCase("keyEmail")) {
            String emailTo = "";
            String subject = getResources().getString(R.string.app_name);
            String body = getResources().getString(R.string.soft_share)
                    + "https://market.android.com/details?PlatformId=com.lib.cwmoneyex";

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // Only spaces are escaped, as %20; the recipient part is empty.
            emailIntent.setData(Uri.parse(("mailto:" + emailTo + "?subject=" + subject + "&body=" + body).replace(" ",
                    "%20")));

            // The chooser lets the user pick which app sends the message.
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.app_name)));
        }

        if (preference.getKey().equalsIgnoreCase("keyAutoBackupDB")) {
            // 提示訊息
            if (!AppUtils.getBooleanPref(this, "keySuccessBindCWCloud", false)) {
                // 提示先登入雲端帳號
                main.showToastWithDuration(this, getString(R.string.pref_login_first), false);
            }
        }

        if (preference.getKey().equalsIgnoreCase("keyCWCloudLogout")) {
            // The confirmation shows the bound account's email before logging out.
            String email = CloudAccountManager.getEmail(this);
            String msg = getString(R.string.pref_login_account) + "：\n" + email + "\n\n"
                    + getString(R.string.pref_is_logout);

            new AlertDialog.Builder(this).setTitle(getString(R.string.str_logout)).setMessage(msg)
                    .setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // After logout the entry is disabled and subscription data cleared,
                            // which matches the state onCreate sets when no account is bound.
                            CloudAccountManager.logout(PrefView.this);

                            Preference cloudLogoutPref = PrefView.this.findPreference("keyCWCloudLogout");
                            cloudLogoutPref.setEnabled(false);

                            MemberHelper.clearSubscribeDatas(PrefView.this);

                            main.showToastWithDuration(PrefView.this, PrefView.this.getString(R.string.str_logout_success),
                                    false);

                        }
                    }).setNeutralButton(getString(R.string.dlg_nok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();

        }

        return false;
    }

    private View.OnClickListener queryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The row is captured at click time, so changing the spinner while the task runs does
            // not change which period a result is stored under; for an ArrayAdapter the item id is
            // the position.
            final int index = (int) termSpinner.getSelectedItemId();
            InvoiceWinningTask einvTask = new InvoiceWinningTask(PrefView.this);
            einvTask.setCallback(new InvoiceWinningTask.ResultCallback() {

                @Override
                public void onResult(boolean isSuccess, String result, String invoice) {
                    // A failed result changes nothing; a successful one loads the returned HTML,
                    // enables the check button and records index and invoice.
                    if (isSuccess && webView != null) {
                        webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
                        checkButton.setEnabled(true);
                        selectedIndex = index;
                        selectedInvoice = invoice;
                    }
                }
            });
            // The task receives the term code of the chosen row.
            einvTask.execute(termCodes.get(index));
        }
    };

    /** 按下返回鍵時回傳結果並關閉 **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first key-down of a back press is handled: it returns the launching intent with
        // result -1 (RESULT_OK) and finishes; other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            setResult(-1, this.getIntent());
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }
}
