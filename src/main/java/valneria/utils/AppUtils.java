package valneria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import valneria.config.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared helpers: text checks, the default SharedPreferences (the same file main.loadPreferences
 * reads), toasts, network state and handler messages.
 */
public class AppUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Safe from any thread: the toast is posted to the main looper.
     */
    public static void showToastOnUiThread(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(context, message);
            }
        });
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

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
