package valneria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import valneria.config.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared helpers: text checks, the default SharedPreferences (the same file main.loadPreferences
 * reads), network state and handler messages.
 */
public class AppUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmail(String text) {
        return text != null && android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static long lastClickTime = 0;

    /**
     * True for a press within two seconds of the one before.
     */
    public static boolean isRapidClick() {
        long now = System.currentTimeMillis();
        boolean rapid = now - lastClickTime < 2000;
        lastClickTime = now;
        return rapid;
    }

    /**
     * A path on the points server made into a full URL; a full URL is kept.
     */
    public static String toFullUrl(String path) {
        return path.startsWith("http") ? path : "https://www.points-service.example" + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * This device's id (Settings.Secure.ANDROID_ID), the key the cloud tokens are kept under.
     */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The file name's extension with its dot, such as ".iDB"; "" when it has none.
     */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot);
    }

    public static String formatTime(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(millis);
    }

    /**
     * Stand-in for the advertising id lookup of Play services, which is not on this device: it
     * only logs that there is none.
     */
    public static void fetchAdvertisingId(Context context) {
        Log.i("AppUtils", "no advertising id service");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends msg to the handler with what = mode's value and the text under "Bundle_Handler_Msg".
     */
    public static void sendMessage(Handler handler, String msg, Config.EHandler mode) {
        Message message = handler.obtainMessage(mode.getValue());
        Bundle bundle = new Bundle();
        bundle.putString("Bundle_Handler_Msg", msg);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Parses the app's date texts, "yyyy/MM/dd" or "yyyy/MM/dd HH:mm:ss", to epoch milliseconds.
     */
    public static long parseDateToMillis(String date) throws ParseException {
        String pattern = date.length() > 10 ? "yyyy/MM/dd HH:mm:ss" : "yyyy/MM/dd";
        return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putStringPref(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static Integer getIntPref(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void putIntPref(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static void putLongPref(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
    }

    public static void putFloatPref(Context context, String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).commit();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
