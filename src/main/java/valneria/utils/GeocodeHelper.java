/*
 * Turns a LatLng into a street address through the Google geocoding JSON service and reports the
 * result through GeocodeCallback. reverseGeocode creates a Handler on the calling thread, so it
 * must be called from a thread with a Looper, and the callback runs on that thread. The request
 * runs on a new background thread, and extractFormattedAddress takes the first result's
 * formatted_address. Success or failure goes back through AppUtils.sendMessage, and the handler
 * reads the text from the "Bundle_Handler_Msg" key of the message data.
 */
package valneria.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import valneria.config.Config;

public class GeocodeHelper {

    public static void reverseGeocode(final LatLng latLng, final GeocodeCallback callback) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages whose what equals the SUCCESS value become success callbacks, and every
                // other value is reported as a failure.
                if (msg.what == Config.EHandler.SUCCESS.getValue()) {
                    callback.onResult(true, msg.getData().getString("Bundle_Handler_Msg"));
                } else {
                    callback.onResult(false, msg.getData().getString("Bundle_Handler_Msg"));
                }
            }
        };
        // 檢查資料
        if (latLng.latitude == 0 || latLng.longitude == 0) {
            AppUtils.sendMessage(handler, "", Config.EHandler.SUCCESS);
            return;
        }

        // 取出地址
        new Thread() {
            @Override
            public void run() {
                // url
                String path =  "http://maps.googleapis.com/maps/api/geocode/json?latlng=%s&language=%s&sensor=%s";
                // Coordinates are joined as "lat,lng" and the address language is fixed to zh_TW.
                String s = String.format(path, (latLng.latitude + "," + latLng.longitude), "zh_TW", "false");
                // http
                org.apache.http.client.methods.HttpGet apiRequest = new org.apache.http.client.methods.HttpGet(s);
                org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
                org.apache.http.HttpResponse httpResponseapiRequ = null;
                try {
                    httpResponseapiRequ = httpClient.execute(apiRequest);

                    if (httpResponseapiRequ.getStatusLine().getStatusCode() == 200) {
                        String response = org.apache.http.util.EntityUtils.toString(httpResponseapiRequ.getEntity());
                        String formatAddrList = extractFormattedAddress(response);

                        if (formatAddrList != "") {
                            AppUtils.sendMessage(handler, formatAddrList, Config.EHandler.SUCCESS);
                        } else {
                            AppUtils.sendMessage(handler, "", Config.EHandler.FAIL);
                        }
                    } else {
                        AppUtils.sendMessage(handler, "", Config.EHandler.FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.sendMessage(handler, "", Config.EHandler.FAIL);
                } finally {
                    // Runs on every path, so the client's connections are released even after a
                    // failed request.
                    httpClient.getConnectionManager().shutdown();
                }

            }
        }.start();
    }

    /**
     * Returns "" when the text is not JSON, has no results array, or the array is empty.
     * getJSONObject(0) throws in that last case and the catch handles it.
     */
    public static String extractFormattedAddress(String geocoderResultJSONString) {
        String returnStr = "";

        try {
            org.json.JSONObject locationMap = new org.json.JSONObject(geocoderResultJSONString);
            org.json.JSONArray results =locationMap.getJSONArray("results");

            org.json.JSONObject jsonObject = results.getJSONObject(0);
            returnStr = jsonObject.getString("formatted_address");

            Log.e("ValneRia", "GPS地址:" + returnStr);

        } catch (Exception e) {
            e.printStackTrace();
            returnStr = "";
        }

        return returnStr;
    }

    public interface GeocodeCallback {
        void onResult(boolean success, String msg);
    }
}
