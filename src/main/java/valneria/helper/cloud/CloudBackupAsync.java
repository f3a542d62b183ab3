/*
 * Uploads the app's database file to the cloud as a multipart POST, authorised by the token from
 * the Bundle given to the constructor. upload reads the whole file and sends it on a background
 * thread, recording an error message on failure. onUploadResult then runs on the UI thread,
 * dismisses the progress dialog, records the backup in the preferences and reports to the optional
 * callback. After a success in an Activity context it shows a WebView dialog, and the callback's
 * onSuccess waits for that dialog's OK button.
 */
package valneria.helper.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CloudBackupAsync extends AsyncTask<String, Void, Boolean> {

    private String token = "";
    private String userId = "";
    private Context context = null;
    private ValneRiaDatabaseHelper dbHelper = null;
    private CloudCallback callback = null;
    private ProgressDialog progressDialog;
    /**
     * Set by upload on the background thread to an exception message or an HTTP status code, then
     * read by onUploadResult for tracking and onFailure; it stays null if the failure carried no
     * message.
     */
    private String errorMessage = null;

    /**
     * extras supplies the token and user id under key_token and key_userid, the keys that
     * CloudAccountManager and CWCloudLoginAsync write.
     */
    public CloudBackupAsync(Context con, Bundle extras) {
        super();
        this.context = con;
        // The helper supplies databaseName for both the file path and the uploaded file name.
        dbHelper = new ValneRiaDatabaseHelper(con);
        token = extras.getString("key_token");
        userId = extras.getString("key_userid");
    }

    /**
     * Optional; every use of the callback checks for null first.
     */
    public void setCallback(CloudCallback listener) {
        callback = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(
                context,
                "",
                context.getString(R.string.cwcloud_backup_waiting),
                true
        );
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        return upload(args);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onUploadResult(result);
    }

    protected Boolean upload(String[] args) {
        // The access token travels as a query parameter of the upload URL.
        String apiUrl = "https://cloud.example/api/db/android/upload?access_token=" + token;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(apiUrl);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            String sourceFileUri = "";
            // From API 17 the data directory comes from ApplicationInfo; older versions build the
            // same databases path from the package name.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                sourceFileUri = context.getApplicationInfo().dataDir + "/databases/" + dbHelper.databaseName;
            } else {
                String PACKAGE_NAME = context.getPackageName();
                sourceFileUri = "/data/data/" + PACKAGE_NAME + "/databases/" + dbHelper.databaseName;
            }

            File sourceFile = new File(sourceFileUri);
            // The whole database file is loaded into one array, sized from the file length, before
            // anything is sent.
            byte[] byteData = new byte[(int) sourceFile.length()];
            try {
                BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(sourceFile));
                buffer.read(byteData, 0, byteData.length);
                buffer.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                errorMessage = e1.getMessage();
                // A missing or unreadable file ends the upload before any request is made.
                return false;
            } catch (IOException e2) {
                e2.printStackTrace();
                errorMessage = e2.getMessage();
                return false;
            }

            String date = DateUtils.formatToday(2);
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The part is named myfile. Its file name joins databaseName, an underscore, today's
            // date from DateUtils.formatToday(2) and .iDB, so app.db with date D becomes
            // app.db_D.iDB.
            entityBuilder.addBinaryBody("myfile", byteData, ContentType.APPLICATION_OCTET_STREAM, dbHelper.databaseName + "_" + date + ".iDB");
            httppost.setEntity(entityBuilder.build());
            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            // The response body is read in full before the status is checked.
            String responseText = EntityUtils.toString(response.getEntity());
            // Only 200 counts as success; any other status, for example 500, is stored as the text
            // 500 for the failure report.
            if (statusCode == 200)
                return true;
            else
                errorMessage = String.valueOf(statusCode);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } finally {
            // Runs for every outcome, including the early returns above, so the client's
            // connections are released each time.
            httpclient.getConnectionManager().shutdown();
        }

        return false;
    }

    protected void onUploadResult(Boolean result) {
        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            progressDialog = null;
        }
        if (result) {
            AnalyticsTracker.trackGeneral(context, "雲端備份成功");
            String date = DateUtils.formatToday(2);
            main.showToast(context, context.getResources().getString(R.string.cwc_backup_ok) + ", DB=" + dbHelper.databaseName + "_" + date + ".iDB");
            // The backup time and success flag are stored under keyBackupTime and
            // keyIsBackupSuccess.
            AppUtils.putLongPref(context, "keyBackupTime", System.currentTimeMillis());
            AppUtils.putBooleanPref(context, "keyIsBackupSuccess", true);

            final LayoutInflater factory = LayoutInflater.from(context);
            final View view = factory.inflate(R.layout.cwc_webview, null);
            WebView webView = (WebView) view.findViewById(R.id.cwc_web);
            // The WebView loads a page whose query carries the user id and token, while the dialog
            // is being built.
            webView.loadUrl("https://www.web.example/cloud_backup?id=" + userId + "&token=" + token);
            // With a live Activity, onSuccess waits for the OK button; with a non-Activity context
            // it is called at once; with a finishing Activity neither the dialog nor onSuccess
            // happens.
            if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
                // Show the dialog on the UI thread only while the activity is still alive
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                .setView(view)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (callback != null)
                                            callback.onSuccess(null);
                                    }
                                })
                                .show();
                    }
                });
            } else if (!(context instanceof Activity) && callback != null) {
                callback.onSuccess(null);
            }
        } else {
            // A null errorMessage is tracked with a placeholder in its place.
            AnalyticsTracker.trackGeneral(context, "雲端備份失敗:" + (errorMessage == null ? "(NULL)" : errorMessage));
            main.showToast(context, context.getResources().getString(R.string.cwc_backup_fail));
            if (callback != null)
                callback.onFailure(errorMessage);
        }
        super.onPostExecute(result);
    }

}
