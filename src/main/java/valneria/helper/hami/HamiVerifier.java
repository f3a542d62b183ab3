/*
 * Runs a remote verification on a background thread when the app's package name matches one of two
 * fixed names. It POSTs form fields, parses an XML reply, and turns a numeric result code into a
 * localized error string; an empty errorMessage counts as success. A success stamps today's date
 * and steps a failure counter down, re-verifying while the counter stays above zero. In the
 * dialog-showing path, each failure goes through showMessage, which raises the counter and, once
 * the stamped date is more than three days from today, hands the text to a Handler that shows a
 * dialog whose buttons end the process. isVerified exposes the same three-day date test
 * statically.
 */
package valneria.helper.hami;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lib.valneria.R;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.ResultParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A single instance shares context and errorMessage among verify, the worker thread it starts, and
 * the Handler that builds the dialog.
 */
public class HamiVerifier {

    /**
     * Set by verify so the Runnable and the dialog code can reach it after verify returns; it
     * always holds the context of the most recent verify call.
     */
    private Context context;

    /**
     * Localized failure text. After the result-code switch, an empty value is the only sign of
     * success.
     */
    public String errorMessage = "";

    /**
     * Bundle keys that showMessage writes and handleMessage reads; both sides must use the same
     * strings.
     */
    private final String keyMessage = "key_message";
    private final String keyCanQuit = "key_can_quit";

    /**
     * Created with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs this object, not on the worker thread that calls showMessage.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String message = bundle.getString(keyMessage);
            boolean quit = bundle.getBoolean(keyCanQuit);

            // Both buttons end the process with System.exit. setCancelable(quit) decides whether
            // back can close the dialog without exiting: network and non-200 failures pass true,
            // server-reported codes pass false.
            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.buyex_title_cht))
                    .setMessage(message)
                    .setPositiveButton("GooglePlay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Opens a market details URI for a fixed package, then exits the
                            // process.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lib.cwmoneyex"));
                            context.startActivity(intent);
                            System.exit(0);
                        }})
                    .setCancelable(quit)
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            System.exit(0);
                        }
                    })
                    .create()
                    .show();
        }
    };

    /**
     * Every call counts as a failure: keyHamiLostCount rises before any date check, even when the
     * result is false and no dialog follows. The result is false only when a verify date is stored
     * and lies within three days of today in either direction. A date three days away is still not
     * expired; four days away is.
     */
    private boolean isExpired(Context context)
    {
        boolean result = true;

        String strVerifyTime = AppUtils.getStringPref(context, "keyHamiVerifyTime", "");
        int count = AppUtils.getIntPref(context, "keyHamiLostCount", 0) + 1;
        AppUtils.putIntPref(context, "keyHamiLostCount", count);

        if (!AppUtils.isEmpty(strVerifyTime)) {
            // Today is formatted and then parsed back with the same day-only pattern as the stored
            // date, so both values are compared as whole days.
            String strCurrDate = DateUtils.formatToday(0);
            Date verifyTime = DateUtils.parseDateWithPattern(strVerifyTime, "yyyy/MM/dd");
            Date currDate = DateUtils.parseDateWithPattern(strCurrDate, "yyyy/MM/dd");
            int intervalDays = DateUtils.daysBetween(verifyTime.getTime(), currDate.getTime());
            //已經驗證過,並且在三天之內
            if (intervalDays <= 3 && intervalDays >= -3)
                result = false;
        }

        return result;
    }

    /**
     * Same date window as isExpired but without its side effect: returns true only for a stored
     * date within three days either way of today, and never touches keyHamiLostCount. It is
     * static, so callers need no instance.
     */
    public static boolean isVerified(Context context){

        boolean result = false;

        String strVerifyTime = AppUtils.getStringPref(context, "keyHamiVerifyTime", "");

        if (!AppUtils.isEmpty(strVerifyTime)) {
            String strCurrDate = DateUtils.formatToday(0);
            Date verifyTime = DateUtils.parseDateWithPattern(strVerifyTime, "yyyy/MM/dd");
            Date currDate = DateUtils.parseDateWithPattern(strCurrDate, "yyyy/MM/dd");
            int intervalDays = DateUtils.daysBetween(verifyTime.getTime(), currDate.getTime());
            //已經驗證過,並且在三天之內
            if (intervalDays <= 3 && intervalDays >= -3)
                result = true;
        }

        return result;
    }

    /**
     * Runs after each successful check. It first records today as the verify date, then lowers the
     * failure counter by one. Example: after two failures shown through showMessage the counter is
     * 2. One success makes it 1 and calls verify again on a new thread, and that success brings it
     * to 0 and ends the chain. A counter already at 0 is left as is.
     */
    private void recoverLostCount(Context context){
        AppUtils.putStringPref(context, "keyHamiVerifyTime", DateUtils.formatToday(0));

        int count = AppUtils.getIntPref(context, "keyHamiLostCount", 0);
        if (count > 0){
            //已經驗證過,恢復計數器
            AppUtils.putIntPref(context, "keyHamiLostCount", --count);

            if(count > 0) {
                //重新獲取驗證
                verify(context);
            }
        }
    }

    /**
     * Dispatches on the exact package name, ignoring case; any other package does nothing. Both
     * branches start a new thread because execute blocks until the server answers. The first
     * branch can raise dialogs on failure; the second only logs and tracks.
     */
    public void verify(Context context)
    {
        this.context = context;

        if(context.getPackageName().toString().equalsIgnoreCase("com.lib.cwmoneyex.cht")) {
            Thread thread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            getAndroidVersion();
                            getDeviceName();
                            // Sends fixed os and device strings and uses the path that reports
                            // failures through showMessage.
                            authenticateAndNotify(HamiVerifier.this.context, "https://hamifans.renvifen.net/HamiPass/AuthCS", "Z014", "YOUR_HAMI_APP_ID", "Android 5.0", "S3");
                        }
                    });
            thread.start();
        }else if(context.getPackageName().toString().equalsIgnoreCase("com.lib.valneria")) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getAndroidVersion();
                    String device = getDeviceName();
                    // Sends the Bluetooth adapter name as the device field; failures on this path
                    // never reach showMessage or the failure counter.
                    authenticateWithHami(HamiVerifier.this.context, "https://hamifans.renvifen.net/HamiPass/AuthCS", "Z014", "YOUR_HAMI_APP_ID", "Android 7.0", device);
                }
            });
            thread.start();
        }
    }

    /**
     * Posts four form fields, parses the XML reply with ResultParser, and maps its message to
     * errorMessage. On success it sends an analytics event and calls recoverLostCount. Every
     * failure only logs, or for a parsed error code also tracks, and none calls showMessage, so
     * keyHamiLostCount never rises here.
     */
    private void authenticateWithHami(Context context, String url, String serviceId, String appId, String os, String deviceName) {
        HttpPost httpPost = new HttpPost(url);
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("serviceId", serviceId));
        nameValuePairs.add(new BasicNameValuePair("appId", appId));
        nameValuePairs.add(new BasicNameValuePair("os", os));
        nameValuePairs.add(new BasicNameValuePair("device", deviceName));

        try {
            // UrlEncodedFormEntity sends the pairs form-urlencoded in UTF-8, in the order they
            // were added.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpPost);
            Log.e("ValneRia CHT", Integer.toString(response.getStatusLine().getStatusCode()));

            if (response.getStatusLine().getStatusCode() == 200) {
                String responseString = EntityUtils.toString(response.getEntity());

                XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                xmlPullParser.setInput(new StringReader(responseString));
                ResultParser resultXmlParser = new ResultParser();
                resultXmlParser.parse(xmlPullParser);

                // A "fail" result only adds a log line; the outcome below depends only on the
                // numeric message.
                if(resultXmlParser.getResult().equalsIgnoreCase("fail"))
                    Log.e("ValneRia CHT", resultXmlParser.getMessage());

                // The leading "0" makes an empty message parse as 0 and leaves numbers unchanged:
                // "12" becomes "012", which parses to 12. A non-numeric message, or null, which
                // concatenates to "0null", throws NumberFormatException and falls into the catch
                // below.
                int resultCode = Integer.parseInt(0 + resultXmlParser.getMessage());
                // Only the listed codes assign errorMessage. Any other value, including 0, leaves
                // it as it was, and it counts as success only if it is still empty.
                switch (resultCode) {
                    case 1:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_001);
                        break;
                    case 2:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_002);
                        break;
                    case 11:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_011);
                        break;
                    case 12:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_012);
                        break;
                    case 13:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_013);
                        break;
                    case 14:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_014);
                        break;
                    case 15:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_015);
                        break;
                    case 16:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_016);
                        break;
                    case 50:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_050);
                        break;
                    case 51:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_051);
                        break;
                    case 99:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_099);
                        break;
                }

                // Only the success branch touches the stored verify date and the counter; both
                // branches report an event to AnalyticsTracker.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Log.e("ValneRia", errorMessage);

                    AnalyticsTracker.trackGeneral(this.context, "驗證中華電信HamiPass失敗");
                } else {
                    AnalyticsTracker.trackGeneral(this.context, "驗證中華電信HamiPass成功");
                    Log.e("ValneRia", "驗證中華電信HamiPass成功");
                    recoverLostCount(context);
                }
            } else {
                // A non-200 status gets the same text as server code 11 and as the catch block
                // below.
                errorMessage = context.getResources().getString(R.string.CHT_ERR_011);
                Log.e("ValneRia", "Error Response: " + response.getStatusLine().toString());
            }
        } catch (Exception ex) {
            // Catches everything thrown above, including XML and number parsing errors, and maps
            // it to the code 11 text without showing a dialog.
            errorMessage = context.getResources().getString(R.string.CHT_ERR_011);
            Log.e("ValneRia", errorMessage);
            ex.printStackTrace();
        }
    }

    /**
     * Same request, parsing and code mapping as authenticateWithHami, but failures go to
     * showMessage and may end in the exit dialog. Server-reported codes pass canQuit false;
     * transport failures and non-200 replies pass true. No analytics events are sent on this path.
     */
    private void authenticateAndNotify(Context context, String url, String serviceId, String appId, String os, String device) {
        HttpPost httpPost = new HttpPost(url);
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("serviceId", serviceId));
        nameValuePairs.add(new BasicNameValuePair("appId", appId));
        nameValuePairs.add(new BasicNameValuePair("os", os));
        nameValuePairs.add(new BasicNameValuePair("device", device));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpPost);
            Log.e("ValneRia CHT", Integer.toString(response.getStatusLine().getStatusCode()));

            if (response.getStatusLine().getStatusCode() == 200) {
                String responseString = EntityUtils.toString(response.getEntity());

                XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                xmlPullParser.setInput(new StringReader(responseString));
                ResultParser resultXmlParser = new ResultParser();
                resultXmlParser.parse(xmlPullParser);

                if(resultXmlParser.getResult().equalsIgnoreCase("fail")) {
                    Log.e("ValneRia CHT", resultXmlParser.getMessage());
                }

                // Same "0" prefix parsing as above: "" becomes 0 and "51" becomes 51.
                int resultCode = Integer.parseInt(0 + resultXmlParser.getMessage());
                switch (resultCode) {
                    case 1:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_001);
                        break;
                    case 2:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_002);
                        break;
                    case 11:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_011);
                        break;
                    case 12:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_012);
                        break;
                    case 13:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_013);
                        break;
                    case 14:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_014);
                        break;
                    case 15:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_015);
                        break;
                    case 16:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_016);
                        break;
                    case 50:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_050);
                        break;
                    case 51:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_051);
                        break;
                    case 99:
                        errorMessage = context.getResources().getString(R.string.CHT_ERR_099);
                        break;
                }

                // On success only recoverLostCount runs, refreshing the date and possibly
                // verifying again.
                if (errorMessage != null && errorMessage.length() > 0) {
                    showMessage(context, errorMessage, false);
                } else {
                    recoverLostCount(context);
                }
            } else {
                errorMessage = context.getResources().getString(R.string.CHT_ERR_011);
                showMessage(context, errorMessage, true);
            }
        } catch (ClientProtocolException cpe) {
            // ClientProtocolException is a subclass of IOException, so it has to be caught before
            // it. All three handlers set the same text and show a cancelable dialog.
            errorMessage = context.getResources().getString(R.string.CHT_ERR_011);
            showMessage(context, errorMessage, true);
            cpe.printStackTrace();
        } catch (IOException ioe) {
            errorMessage = context.getResources().getString(R.string.CHT_ERR_011);
            showMessage(context, errorMessage, true);
            ioe.printStackTrace();
        } catch (Exception ex) {
            errorMessage = context.getResources().getString(R.string.CHT_ERR_011);
            showMessage(context, errorMessage, true);
            ex.printStackTrace();
        }
    }

    /**
     * isExpired both raises the failure counter and decides whether to show anything. A failure
     * within three days of the last success is counted silently, and the user is not interrupted.
     * The message text and cancel flag travel in a Bundle to the handler, so the dialog is built
     * on the handler's thread.
     */
    public void showMessage(Context context, String aMessage, boolean canQuit)
    {
        if(isExpired(context))
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString(keyMessage, aMessage);
            bundle.putBoolean(keyCanQuit, canQuit);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds a label from the API level and the release string, e.g. "Android SDK: 29 (10)".
     */
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return  "Android SDK: " + sdkVersion + " (" + release + ")";
    }

    /**
     * Starts from the "S7" fallback and keeps it if the lookup throws. That includes the
     * NullPointerException when getDefaultAdapter returns null on hardware without Bluetooth, and
     * a SecurityException when the permission is missing. A null from getName is returned as is.
     */
    public String getDeviceName() {
        String deviceName = "S7";
        BluetoothAdapter myDevice;

        try
        {
            myDevice = BluetoothAdapter.getDefaultAdapter();
            deviceName = myDevice.getName();
        }
        catch(Exception e)
        {

        }

        return deviceName;
    }
}
