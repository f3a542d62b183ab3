/*
 * Holds app-wide settings as mutable static fields, plus static helpers for formatting, parsing,
 * toasts, vibration, ring playback, drawable lookup and bitmap sampling. loadPreferences fills the
 * fields from the default SharedPreferences and derives the display signs, currency symbol,
 * language enum and data URL as it goes. setLocale calls it before applying a locale, so callers
 * can read settings from the fields afterward. The toast and vibration helpers post to two
 * Handlers created when the class loads, so that first load must happen on a thread with a Looper.
 * Several parsing and lookup helpers catch exceptions and return a default.
 */
package com.lib.valneria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import valneria.utils.AppUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class main {
    /**
     * Rebuilt by loadPreferences from baseUrl plus a query chosen by package name; the initializer
     * holds the same value the first package branch builds.
     */
    public static String dataUrl = "https://www.budget-site.example/a/today?os=android&type=free";
    public static String baseUrl = "https://www.budget-site.example/a/today";
    //New Scan Engine
    public static boolean newScanEngine = true;
    //Keys
    public static boolean autoCalc = true;
    public static boolean quickEntry = false;
    public static boolean gpsEnabled = false;
    public static boolean vibrateEnabled = true;
    public static String password = "";
    public static String background = "0";
    public static boolean showRate = false;
    public static boolean hideNews = false;
    /**
     * Vibration length in milliseconds passed to Vibrator.vibrate; loadPreferences parses it from
     * a string preference.
     */
    public static int vibrateDuration = 30;  //震動時間
    //Alerts
    public static boolean alertOne = false;
    public static boolean alertTwo = false;
    public static boolean alertThree = false;
    public static boolean alertFour = false;
    public static String alertVersion = "0.96.1";
    public static boolean alertFive = false;
    public static boolean alertSix = false;
    public static boolean alertSeven = false;
    public static boolean alertEight = false;
    public static long updateAlertTime = 0;
    public static long backupTime = 0;
    public static int autoBackupDb = 3;
    public static boolean backupSuccess = false;

    public static long lastSyncTime = 0;
    public static String autoBackupInterval = "10";
    //Fee
    public static int feeKind = 9;
    public static int feeSubKind = 34;
    //Updates
    public static String updateInterval = "3";
    public static boolean transEnabled = true;
    public static String updateToast = "";
    public static String updateMessage = "";
    public static String updateUrl = "";
    public static String updateBox = "";
    public static String updateError = "";
    //Localization
    public static String languageCode = "";
    //Notifications
    public static String notifyDate = "";
    public static boolean backExit = false;
    /**
     * Currency symbol taken from R.array.listMoneyArray at the index stored under keySign; it
     * holds "0" until loadPreferences runs.
     */
    public static String signName = "0";
    public static boolean sortEnabled = true;
    /**
     * Code from 1 to 5 that selects the outSign and inSign pair in the switch inside
     * loadPreferences.
     */
    public static String outInSign = "1";
    public static String outSign = "-";
    public static String inSign = "+";
    //Certificates
    public static long certError = 0;
    public static long certTime = 0;

    /**
     * Parsed from the string preferences keyMonthStart and keyMonthEnd; a non-numeric value throws
     * inside loadPreferences and stops loading at that point.
     */
    public static int monthStart = 0;
    public static int monthEnd = 0;

    public static String packageName = "";
    public static int backupReminderSkipped = 0;

    public static String product = "";
    public static int productError = 0;
    public static String pendingText = "";
    public static enum ELanguage {
        ZH_TW,
        ZH_HK,
        ENG_HK,
        ENG
    }

    public static java.lang.Boolean hideBalance = false;
    public static java.lang.Boolean autoPopup = true;
    public static boolean killEnabled = false;
    public static int calendarDisplay = 0;
    public static boolean displayImage = false;
    public static boolean cloudBound = false;
    public static boolean notifyEnabled = true;
    public static int alertHour = 24;
    public static float budgetMonth = 0;
    public static boolean startMonday = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class and
     * throws if that thread has none; work posted to these handlers runs on that thread.
     */
    private static Handler vibrateHandler = new Handler();
    private static Handler toastHandler = new Handler();
    /**
     * Derived from languageCode in loadPreferences; any code other than en_HK, zh_HK or en maps to
     * ZH_TW.
     */
    public static ELanguage currentLanguage = ELanguage.ZH_TW;

    private int selectedIndex = -1;

    // ============ 工具方法 ============

    /**
     * 顯示 Toast 訊息
     */
    public static void showToast(final Context context, final String message) {
        // Posting lets this be called from any thread; the toast appears when toastHandler's
        // thread runs the task, and the context is held until then.
        toastHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 震動
     */
    public static void vibrate2(final Context context) {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // The flag is read when the posted task runs, not when vibrate2 is called, so a
                // change made in between takes effect.
                if (vibrateEnabled) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(vibrateDuration);
                }
            }
        };
        vibrateHandler.post(run);
    }

    /**
     * 從 SharedPreferences 載入所有設定
     */
    public static void loadPreferences(final Context context) {
        // One try covers every read: a parse failure or a preference stored with another type
        // throws here, the catch only prints it, and every field after the failing line keeps its
        // previous value.
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            newScanEngine = sp.getBoolean("keyNewScanEngine", true);
            autoCalc = sp.getBoolean("keyAutocalc", true);
            quickEntry = sp.getBoolean("keyQuick", false);
            gpsEnabled = sp.getBoolean("keyGPS", false);
            background = sp.getString("keyBG", "0");
            password = sp.getString("keyPWD", "");
            alertVersion = sp.getString("keyAlertVer", "");
            alertOne = sp.getBoolean("keyAlert1", false);
            alertTwo = sp.getBoolean("keyAlert2", false);
            alertThree = sp.getBoolean("keyAlert3", false);
            alertFour = sp.getBoolean("keyAlert4", false);
            alertFive = sp.getBoolean("keyAlert5", false);
            alertSix = sp.getBoolean("keyAlert6", false);
            alertSeven = sp.getBoolean("keyAlert7", false);
            alertEight = sp.getBoolean("keyAlert8", false);
            showRate = sp.getBoolean("keyRate", false);
            transEnabled = sp.getBoolean("keyTrans", true);
            killEnabled = sp.getBoolean("keyKill", false);
            sortEnabled = sp.getBoolean("keySort", true);
            outInSign = sp.getString("keyOutInSign", "1");
            // A value outside 1 to 5 hits default and leaves outSign and inSign as they were; a
            // non-numeric value throws NumberFormatException into the outer catch.
            switch (Integer.parseInt(outInSign)) {
                case 1:
                    outSign = "-";
                    inSign = "+";
                    break;
                case 2:
                    outSign = "↗";
                    inSign = "↙";
                    break;
                case 3:
                    outSign = "Out";
                    inSign = "In";
                    break;
                case 4:
                    outSign = "Expense";
                    inSign = "Income";
                    break;
                case 5:
                    outSign = "支出";
                    inSign = "收入";
                    break;
                default:
                    break;
            }
            String[] symbolArray = context.getResources().getStringArray(R.array.listMoneyArray);
            String sign = sp.getString("keySign", "0");
            int signIndex = 0;
            // If keySign is not a number, the stored value is reset to "0" and signIndex stays 0,
            // so finally reads the first symbol; an index past the array end throws into the outer
            // catch and signName keeps its old value.
            try {
                signIndex = Integer.parseInt(sign);
            } catch (Exception e) {
                AppUtils.putStringPref(context, "keySign", "0");
            } finally {
                signName = symbolArray[signIndex];
            }
            updateInterval = sp.getString("keyUpdateTime", "3");
            feeKind = sp.getInt("keyFeeKind", 9);
            feeSubKind = sp.getInt("keyFeeSKind", 34);
            updateAlertTime = sp.getLong("keyUpdateAlert", 0);
            updateToast = sp.getString("keyUpdateToast", "");
            updateMessage = sp.getString("keyUpdateMsg", "");
            updateBox = sp.getString("keyUpdateBox", "");
            updateError = sp.getString("keyUpdateErr", "");
            updateUrl = sp.getString("keyUpdateUrl", "http://updates.vendor-site.example");
            languageCode = sp.getString("keyLang", "");
            // Reset first so the enum never carries the previous language; for example "EN_hk"
            // matches en_HK case-insensitively and gives ENG_HK, while "" gives ZH_TW.
            currentLanguage = ELanguage.ZH_TW;
            if (languageCode != null) {
                if (languageCode.equalsIgnoreCase("en_HK"))
                    currentLanguage = ELanguage.ENG_HK;
                else if (languageCode.equalsIgnoreCase("zh_HK"))
                    currentLanguage = ELanguage.ZH_HK;
                else if (languageCode.equalsIgnoreCase("en"))
                    currentLanguage = ELanguage.ENG;
                else
                    currentLanguage = ELanguage.ZH_TW;
            }
            backExit = sp.getBoolean("keyBackExit", false);
            certTime = sp.getLong("keyCertTime", 0);
            certError = sp.getLong("keyCertErr", 0);
            monthStart = Integer.parseInt(sp.getString("keyMonthStart", "0"));
            monthEnd = Integer.parseInt(sp.getString("keyMonthEnd", "0"));
            hideBalance = sp.getBoolean("keyHideBalance", false);
            autoPopup = sp.getBoolean("keyAutoPop", true);
            product = sp.getString("keyProd", "");
            productError = sp.getInt("keyProdErr", 0);
            displayImage = sp.getBoolean("keyDisplayImage", false);
            vibrateDuration = Integer.parseInt(sp.getString("keyVibList", "30"));
            // Only a positive duration sets the flag; zero or a negative value leaves
            // vibrateEnabled at its current value.
            if(vibrateDuration > 0) vibrateEnabled = true;
            autoBackupInterval = sp.getString("keyAutoBackup", "10");
            backupTime = sp.getLong("keyBackupTime", 0);
            notifyDate = sp.getString("keyNotifyDate", "");
            calendarDisplay = Integer.parseInt(sp.getString("keyCalendarDisplay", "0"));
            hideNews = sp.getBoolean("keyHideNews", false);
            autoBackupDb = Integer.parseInt(sp.getString("keyAutoBackupDB", "3"));
            cloudBound = sp.getBoolean("keySuccessBindCWCloud", false);
            notifyEnabled = sp.getBoolean("keyNotify", true);
            alertHour = Integer.parseInt(sp.getString("keyAlertHour", "24"));
            backupSuccess = sp.getBoolean("keyIsBackupSuccess", false);
            budgetMonth = sp.getFloat("keyBudgetMonth", 0);
            startMonday = sp.getBoolean("keyStartMonday", false);
            // Only this package gets the free query; every other package name, including the one
            // checked next, gets the ex query, so both later branches build the same string.
            if (context.getPackageName().toString().equalsIgnoreCase("com.lib.valneria"))
                dataUrl = String.format("%s%s", baseUrl, "?os=android&type=free");
            else if (context.getPackageName().toString().equalsIgnoreCase("com.lib.cwmoneyex"))
                dataUrl = String.format("%s%s", baseUrl, "?os=android&type=ex");
            else dataUrl = String.format("%s%s", baseUrl, "?os=android&type=ex");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 設定語系
     */
    public static void setLocale(Context context, String languageCode) {
        // Reloads every setting first, so the fields reflect stored preferences even on a first
        // call; the parameter shadows the static languageCode field and is the one used below.
        loadPreferences(context);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // Codes containing "zh" give Traditional Chinese, as do codes AppUtils.isEmpty reports
        // empty; others split at the first underscore, so "en_HK" becomes language en with country
        // HK and "en" becomes language en alone. An underscore at position 0 is not split.
        if (!AppUtils.isEmpty(languageCode) && languageCode.indexOf("zh") < 0)
            conf.locale = languageCode.indexOf("_") > 0
                    ? new Locale(languageCode.substring(0, languageCode.indexOf("_")), languageCode.substring(languageCode.indexOf("_") + 1))
                    : new Locale(languageCode);
         else conf.locale = Locale.TRADITIONAL_CHINESE;
        // Updates both the JVM default locale and the resource configuration, so later string
        // lookups through these resources use the new locale.
        Locale.setDefault(conf.locale);
        resources.updateConfiguration(conf, displayMetrics);
    }

    /**
     * 補零（個位數前加0）
     */
    public static String padTwoDigits(int num) {
        // Only a one-character result gets a leading zero: 5 gives "05", 12 stays "12", and -5
        // stays "-5" because its text already has two characters.
        String f = num + "";
        if (f.length() == 1)
            f = "0" + f;
        return f;
    }

    /**
     * 安全解析 float
     */
    public static float parseFloatSafe(String model) {
        float v = 0;
        // Null and empty become "0"; any other unparsable text is caught and also returns 0, so a
        // 0 result cannot tell bad input from a real zero.
        if ((model == null) || (model.equalsIgnoreCase("")))
            model = "0";
        try {
            v = Float.parseFloat(model);
        } catch (Exception ex) {
        }
        return v;
    }

    /**
     * 判斷字串是否為數字
     */
    public static boolean isNumeric(String str) {
        // Accepts an optional sign, digits, and an optional fraction with at least one digit:
        // "12", "-3.5" and "+7" match; ".5", "5." and "1e3" do not. A null str throws from
        // matcher.
        Pattern pattern = Pattern.compile("^([-+]?\\d+)(\\.\\d+)?$");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * 格式化數字
     */
    public static String formatNumber(String model, float num) {
        DecimalFormat sd = new DecimalFormat();
        String res = "0";
        try {
            // The default pattern has no grouping and at most two decimals, so 1234.567f formats
            // as "1234.57". An invalid pattern throws in applyPattern, which is caught, and the
            // result stays "0".
            if (model == null || model.equals(""))
                model = "########0.##;-########0.##";
            sd.applyPattern(model);
            res = sd.format(num);
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     * 格式化金額
     */
    public static String formatAmount(String amount) {
        String res = "0";
        try {
            // Null or non-numeric text throws here and returns "0". Truncating to three places
            // before formatting keeps DecimalFormat from rounding up: "1234567.8919" becomes
            // 1234567.891 and formats as "1,234,567.891".
            BigDecimal bdAmt = new BigDecimal(amount);
            bdAmt = bdAmt.setScale(3, BigDecimal.ROUND_DOWN);
            DecimalFormat sd = new DecimalFormat();
            sd.applyPattern("###,###,##0.###;-###,###,##0.###");
            res = sd.format(bdAmt);
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     * 顯示通用對話框
     */
    public static void showMessage(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The OK listener does nothing; pressing the button closes the dialog on its own.
        builder.setTitle("Message").setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Toast Extension
     */
    public static void showToastWithDuration(Context context, String message, boolean value) {
        // Unlike showToast this does not go through toastHandler, so the caller must be on a
        // thread with a Looper.
        if (value) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 記錄追蹤時間並播放鈴聲
     */
    public static void playReminderRing(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String soundUrl = String.valueOf(sp.getString("keyOutRing", ""));
        Boolean useDefault = sp.getBoolean("keyOutDef", false);
        // getTime returns milliseconds since the epoch, which does not depend on the GMT calendar
        // chosen.
        long unixStamp = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("keyLastTrack", unixStamp);
        // commit writes synchronously, so keyLastTrack is stored before the ring starts.
        editor.commit();
        // With keyOutDef off, the bundled ring1 plays, and the empty Uri is ignored because
        // playRing picks the resource when resId is positive. With it on, the stored keyOutRing
        // URI plays; an empty or unreadable URI makes create return null, and nothing plays.
        if (!useDefault) {
            try {
                playRing(context, R.raw.ring1, Uri.parse(""));
            } catch (Exception ex) {
            }
        } else {
            try {
                playRing(context, -1, Uri.parse(soundUrl));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 播放鈴聲
     */
    public static void playRing(Context context, int resId, Uri uri) {
        MediaPlayer mp;
        // A resId above zero selects the raw resource; any other value falls through to the Uri.
        if (resId > 0)
            mp = MediaPlayer.create(context, resId);
        else
            mp = MediaPlayer.create(context, uri);
        // create returns null when the source cannot be prepared, and then there is nothing to
        // start or release.
        if (mp != null) {
            mp.start();
            // Releasing on completion frees the player after its single play.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

    /**
     * 取得索引值位置
     */
    public static int indexOfValue(List<Integer> list, int val) {
        // Returns the last index holding val, or 0 when none does, so "not found" looks the same
        // as a match at index 0; for [4, 7, 4] and 4 the result is 2. The Integer elements are
        // unboxed for ==, so a null element throws.
        int i = 0;
        for (int j = 0; j < list.size(); j++) {
            if (list.get(j) == val)
                i = j;
        }
        return i;
    }

    /**
     * 取得字串值
     */
    public static String findStringByValue(List<Integer> list1, List<String> list2, int val) {
        // Pairs the lists by position and returns the list2 entry at the last matching index, or
        // "" if there is none; list2 must have an entry at every index where list1 matches.
        String s = "";
        for (int j = 0; j < list1.size(); j++) {
            if (list1.get(j) == val)
                s = list2.get(j);
        }
        return s;
    }

    /**
     * 解析 K99 圖示資源
     */
    public static int resolveDrawableK99(Context context, String icon) {
        int resource = R.drawable.k99;
        try {
            // getIdentifier returns 0 when no drawable has that name, which triggers the k99
            // fallback.
            resource = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (resource <= 0) resource = R.drawable.k99;
        } catch (Exception ex) {
        }
        return resource;
    }

    /**
     * 解析 I99 圖示資源
     */
    public static int resolveDrawableI99(Context context, String icon) {
        // Same lookup as resolveDrawableK99, with i99 as the fallback.
        int resource = R.drawable.i99;
        try {
            resource = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (resource <= 0) resource = R.drawable.i99;
        } catch (Exception ex) {
        }
        return resource;
    }

    /**
     * 解析圖示資源（通用）
     */
    public static int resolveDrawable(Context context, String model, int result) {
        // result comes back unchanged unless a drawable named model exists in this package.
        try {
            int resource = context.getResources().getIdentifier(model, "drawable", context.getPackageName());
            if (resource > 0) result = resource;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 壓縮圖片
     */
    public static Bitmap decodeSampledBitmap(String fileUrl) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileUrl, options);

        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int sampleSize = 1;

        // Both tests compare the larger side, halved, with 100, and sampleSize grows by one per
        // halving: 800x600 goes to 400x300, 200x150, then 100x75 and stops, giving 4. An
        // unreadable file leaves both sizes at -1, so the loop does not run and sampleSize stays
        // 1.
        while ((outWidth > outHeight ? outWidth : outHeight) / 2 >= 100
                && (outHeight > outWidth ? outHeight : outWidth) / 2 >= 100) {
            outWidth /= 2;
            outHeight /= 2;
            sampleSize++;
        }

        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // BitmapFactory rounds inSampleSize down to a power of two, so 3 decodes like 2; a failed
        // decode returns null.
        decodeOptions.inSampleSize = sampleSize;

        return BitmapFactory.decodeFile(fileUrl, decodeOptions);
    }
}
