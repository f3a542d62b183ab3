package valneria.helper.hami;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lib.valneria.R;

import org.json.JSONObject;

import valneria.helper.HttpHelper;
import valneria.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The edition and product-key checks with the vendor's server, and the vendor's
 * update messages. Only the Ex edition's package counts as Ex; a key counts only when the server
 * confirms it.
 */
public class RegistrationManager {

    static final String EX_PACKAGE = "com.lib.cwmoneyex";
    public static final String VENDOR = "http://updates.vendor-site.example";

    public static boolean isExEdition(Context context) {
        return context.getPackageName().equalsIgnoreCase(EX_PACKAGE);
    }

    /**
     * Offers the Ex edition on the store; mode 1 explains that the feature needs it.
     */
    public static void showExPurchaseDialog(final Context context, int mode) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.buyex_title)
                .setMessage(mode == 1 ? R.string.buyex_msg1 : R.string.buyex_msg2)
                .setPositiveButton("Market", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + EX_PACKAGE)));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Asks the server for this device's product key: keyProd keeps a confirmed key, keyProdErr
     * counts the refusals and keyCertErr keeps the time of the last one.
     */
    public static void checkProductKey(final Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("package", context.getPackageName());
        params.put("device", AppUtils.getUniqueId(context));
        HttpHelper.post(VENDOR + "/product/check", params, new HttpHelper.HttpCallback() {
            @Override
            public void onError(int statusCode, String responseString) {
                AppUtils.putStringPref(context, "keyProd", "");
                AppUtils.putIntPref(context, "keyProdErr", AppUtils.getIntPref(context, "keyProdErr", 0) + 1);
                AppUtils.putLongPref(context, "keyCertErr", System.currentTimeMillis());
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                try {
                    AppUtils.putStringPref(context, "keyProd", new JSONObject(responseString).getString("key"));
                    AppUtils.putIntPref(context, "keyProdErr", 0);
                    AppUtils.putLongPref(context, "keyCertTime", System.currentTimeMillis());
                } catch (Exception e) {
                    onError(statusCode, responseString);
                }
            }
        });
    }

    /**
     * Fetches the vendor's messages (box, message, error, toast and url), which the main screen
     * shows at its next start.
     */
    public void checkUpdate(final Context context) {
        HttpHelper.get(VENDOR + "/messages?package=" + context.getPackageName() + "&version=" + AppUtils.getVersionName(context),
                new HttpHelper.HttpCallback() {
                    @Override
                    public void onError(int statusCode, String responseString) {
                    }

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        try {
                            JSONObject messages = new JSONObject(responseString);
                            AppUtils.putStringPref(context, "keyUpdateBox", messages.optString("box"));
                            AppUtils.putStringPref(context, "keyUpdateMsg", messages.optString("message"));
                            AppUtils.putStringPref(context, "keyUpdateErr", messages.optString("error"));
                            AppUtils.putStringPref(context, "keyUpdateToast", messages.optString("toast"));
                            AppUtils.putStringPref(context, "keyUpdateUrl", messages.optString("url", VENDOR));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
