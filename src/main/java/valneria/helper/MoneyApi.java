package valneria.helper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import valneria.helper.cloud.CloudAccountManager;
import valneria.model.einvoice.InvoiceRequest;
import valneria.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The points server's API: points, achievements and their bonuses, the member's e-invoice carrier
 * and subscriptions. The String and Object callbacks run on the main thread.
 */
public class MoneyApi {

    static final String API = "https://www.points-service.example/api";

    public interface StringCallback {
        void onResult(boolean success, String result);
    }

    public interface ObjectCallback {
        void onResult(boolean success, JSONObject result);
    }

    private static String query(String path, String token) {
        return API + path + "?access_token=" + android.net.Uri.encode(token == null ? "" : token);
    }

    /**
     * Redeems a bonus (an achievement code or a coupon); the answer is the message to show. The
     * server refuses a code it does not take with 403.
     */
    public static void gainBonus(Context context, String code, String token, HttpHelper.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        HttpHelper.post(query("/bonus", token), params, callback);
    }

    public static void gainBonus(Context context, String code, String token, StringCallback callback) {
        gainBonus(context, code, token, new Handler(callback) {
            @Override
            void onBody(String body) {
            }
        });
    }

    /**
     * Stores the member's points in Pref_Point.
     */
    public static void syncPoints(final Context context, String token, final StringCallback callback) {
        HttpHelper.get(query("/points", token), new Handler(callback) {
            @Override
            void onBody(String body) throws Exception {
                AppUtils.putIntPref(context, "Pref_Point", new JSONObject(body).getInt("point"));
            }
        });
    }

    /**
     * Stores the achievement list in achievement_content.
     */
    public static void fetchBonusList(final Context context, String token, final StringCallback callback) {
        HttpHelper.get(query("/achievements", token), new Handler(callback) {
            @Override
            void onBody(String body) throws Exception {
                AppUtils.putStringPref(context, "achievement_content", new JSONArray(body).toString());
            }
        });
    }

    /**
     * Takes over the mobile barcode and verify code bound to the member's account, if any.
     */
    public static void acquireInvoice(final Context context, String token, final StringCallback callback) {
        HttpHelper.get(query("/carrier", token), new Handler(callback) {
            @Override
            void onBody(String body) throws Exception {
                JSONObject carrier = new JSONObject(body);
                if (!AppUtils.isEmpty(carrier.optString("mobile_code"))) {
                    AppUtils.putStringPref(context, "keyMobileCode", carrier.getString("mobile_code"));
                    AppUtils.putStringPref(context, "keyVerifyCode", carrier.optString("verify_code"));
                }
            }
        });
    }

    /**
     * Stores the member's subscriptions through MemberHelper.saveSubscribeDatas.
     */
    public static void subscribe(final Context context, String token, final StringCallback callback) {
        HttpHelper.get(query("/subscriptions", token), new Handler(callback) {
            @Override
            void onBody(String body) throws Exception {
                if (!MemberHelper.saveSubscribeDatas(context, body)) throw new Exception("no subscriptions");
            }
        });
    }

    /**
     * Submits a scanned invoice QR code; the answer tells the points it earned ("point").
     */
    public static void submitInvoice(Context context, String rawCode, ObjectCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("qrcode", rawCode);
        HttpHelper.post(query("/invoice/submit", CloudAccountManager.getToken(context)), params, new JsonHandler(callback));
    }

    /**
     * Uploads a synced e-invoice with its detail.
     */
    public static void uploadInvoiceRaw(Context context, InvoiceRequest invoice, ObjectCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("inv_num", invoice.invNum);
        params.put("inv_date", invoice.invDate);
        params.put("amount", invoice.amount);
        params.put("seller_ban", invoice.sellerBan);
        params.put("seller_name", invoice.sellerName);
        params.put("barcode", invoice.barcode);
        params.put("detail", invoice.detailJson);
        HttpHelper.post(query("/invoice/upload", CloudAccountManager.getToken(context)), params, new JsonHandler(callback));
    }

    /**
     * The counts of new items in the store, the pay centre and the achievements.
     */
    public static void fetchNewBadgeCount(Context context, ObjectCallback callback) {
        HttpHelper.get(query("/badges", CloudAccountManager.getToken(context)), new JsonHandler(callback));
    }

    /**
     * Hands a 2xx body to onBody, then reports the result; a body onBody refuses counts as failed.
     */
    private abstract static class Handler implements HttpHelper.HttpCallback {
        private final StringCallback callback;

        Handler(StringCallback callback) {
            this.callback = callback;
        }

        abstract void onBody(String body) throws Exception;

        @Override
        public void onError(int statusCode, String responseString) {
            callback.onResult(false, responseString);
        }

        @Override
        public void onSuccess(int statusCode, String responseString) {
            try {
                onBody(responseString);
            } catch (Exception e) {
                callback.onResult(false, responseString);
                return;
            }
            callback.onResult(true, responseString);
        }
    }

    /**
     * Hands a 2xx JSON body to the callback; anything else fails with null.
     */
    private static class JsonHandler implements HttpHelper.HttpCallback {
        private final ObjectCallback callback;

        JsonHandler(ObjectCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(int statusCode, String responseString) {
            callback.onResult(false, null);
        }

        @Override
        public void onSuccess(int statusCode, String responseString) {
            JSONObject json;
            try {
                json = new JSONObject(responseString);
            } catch (Exception e) {
                callback.onResult(false, null);
                return;
            }
            callback.onResult(true, json);
        }
    }
}
