/*
 * Logs in to the cloud service on a background thread and, on success, stores the returned token
 * and user id encrypted through CloudAccountManager.saveTokens. The caller runs execute with the
 * API URL followed by two credential strings. login builds an OkHttp form POST whose fields and
 * URL depend on the mode, while onPreExecute and onLoginResult show and dismiss a progress dialog
 * around it. On success the account is marked bound, and the mode decides between calling the
 * callback's onSuccess and starting a CloudBackupAsync upload; on any failure the callback's
 * onFailure is called.
 */
package valneria.helper.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CWCloudLoginAsync extends AsyncTask<String, Void, Boolean> {

    private Context context = null;
    private CloudCallback callback = null;

    /**
     * Filled by login on the background thread and read by onLoginResult on the UI thread;
     * AsyncTask runs these in that order, so the AUTO_BACKUP branch sees the values just received.
     */
    private String token = "";
    private String userId = "";

    ProgressDialog progressDialog;
    /**
     * Selects both the request built in login and what happens after success: NORMAL, FIRST and
     * AUTO_BACKUP send email and password, while FACEBOOK and GOOGLE_PLUS send an auth token and
     * app id.
     */
    public enum EMode {
        NORMAL,         // 主程式登入
        AUTO_BACKUP,    // 自動備份
        FIRST,          // 第一次設定登入
        FACEBOOK,       // FB登入
        GOOGLE_PLUS,    // G+ 登入
    }
    private EMode mode = EMode.NORMAL;

    /**
     * The mode given here replaces the NORMAL default; callback must be non-null, because
     * onLoginResult calls it without a check.
     */
    public CWCloudLoginAsync(Context context, CloudCallback callback, EMode mode) {
        super();
        this.context = context;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate dialog shown on the UI thread before the request starts; onLoginResult
        // dismisses it.
        progressDialog = ProgressDialog.show(context,
                "",
                "CWCloud Login...",
                true);
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        return login(args);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onLoginResult(result);
    }

    /**
     * args[0] is the API base URL; args[1] and args[2] are email and password, or auth token and
     * app id, depending on mode. Returns true only when the server answers with a 2xx code and the
     * JSON body has both id and userId; network and parse errors fall through to false.
     */
    protected Boolean login(String[] args) {
        String apiUrl = args[0];
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = null;
            switch (mode) {
                case NORMAL:        // 主程式登入
                case FIRST:         // 第一次設定登入
                case AUTO_BACKUP:   // 自動備份
                    FormBody formBody = new FormBody.Builder()
                            .add("email", args[1])
                            .add("password", args[2])
                            .build();
                    request = new Request.Builder()
                            .url(apiUrl + "/Members/login")
                            .post(formBody)
                            .build();
                    break;
                case FACEBOOK:
                case GOOGLE_PLUS:
                    FormBody formBody1 = new FormBody.Builder()
                            .add("auth_token", args[1])
                            .add("app_id", args[2])
                            .build();
                    request = new Request.Builder()
                            .url(apiUrl)
                            .post(formBody1)
                            .build();
                    break;
            }

            // A blocking call, which is allowed here because login is only called from
            // doInBackground.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject object = new JSONObject(result);
                // getString throws JSONException when a key is missing, so tokens are saved only
                // when both values are present.
                token = object.getString("id");
                userId = object.getString("userId");
                // The tokens are stored before returning, so isLoggedIn already sees them when
                // onLoginResult runs.
                CloudAccountManager.saveTokens(context, token, userId);
                return true;
            } else {
                // The body is closed first; response.code() still returns the status that was read
                // with the headers.
                response.close();
                switch (mode) {
                    case NORMAL:
                    case FIRST:
                        AnalyticsTracker.trackGeneral(context, "登入-一般登入失敗,原因"+response.code());
                        break;
                    case AUTO_BACKUP:
                        AnalyticsTracker.trackGeneral(context, "登入-自動備份登入失敗,原因"+response.code());
                        break;
                    case FACEBOOK:
                        AnalyticsTracker.trackGeneral(context, "登入-Facebook登入失敗,原因"+response.code());
                        break;
                    case GOOGLE_PLUS:
                        AnalyticsTracker.trackGeneral(context, "登入-Google登入失敗,原因"+response.code());
                        break;
                }
                // The failure toast shows the status code, for example 401, together with args[1].
                main.showToast(context, context.getResources().getString(R.string.cwc_login_fail) + ", status:" + response.code() + ", login email:" + args[1]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;

    }

    protected void onLoginResult(Boolean result) {
        try {
            // dismiss can throw if the dialog's window is already gone, so errors are swallowed
            // and the reference is cleared in finally either way.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            progressDialog = null;
        }
        if (result) {
            // Marks the account bound in memory and in preferences, which lets CloudAccountManager
            // skip the Login screen later.
            CloudAccountManager.setBound(context, result);
            switch (mode) {
                case FIRST:
                case NORMAL: {
                    callback.onSuccess("Success");
                }
                break;
                case FACEBOOK:      // Facebook 登入成功
                case GOOGLE_PLUS:   // Google 登入成功
                    callback.onSuccess("Success");
                    break;
                // Auto backup chains straight into an upload with the token just received and
                // passes the callback on, so the caller hears about the backup result rather than
                // the login.
                case AUTO_BACKUP: {
                    // 開始自動備份
                    Bundle bundle = new Bundle();
                    bundle.putString("key_token", token);
                    bundle.putString("key_userid", userId);
                    CloudBackupAsync backup = new CloudBackupAsync(context, bundle);
                    backup.setCallback(callback);
                    backup.execute();
                }
                break;
            }
        } else {
            callback.onFailure("fail");
            main.showToast(context, "Login fail !");
        }
        super.onPostExecute(result);
    }

}
