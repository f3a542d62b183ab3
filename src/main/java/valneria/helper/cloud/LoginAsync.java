/*
 * Posts a form login to the URL given as the first argument and hands the returned token and
 * member id to a LoginCallback. Unlike CWCloudLoginAsync, it saves nothing itself and never chains
 * another task; storing the result is left to the callback. A progress dialog is shown before the
 * request and dismissed in onLoginResult, and a null callback is allowed.
 */
package valneria.helper.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lib.valneria.R;
import com.lib.valneria.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsync extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private LoginCallback callback;
    /**
     * Filled by login in the background and passed to onSuccess on the UI thread.
     */
    private String token;
    private String memberId;

    ProgressDialog progressDialog;

    /**
     * Only NORMAL changes the request: it posts an empty form, while FACEBOOK and GOOGLE send the
     * auth token and app id.
     */
    public enum EMode {
        NORMAL,         // 主程式登入
        FACEBOOK,       // FB登入
        GOOGLE,     // G+ 登入
    }
    private EMode mode;

    public LoginAsync(Context context, LoginCallback callback, EMode mode) {
        super();
        this.context = context;
        this.callback = callback;
        this.mode = mode;
    }

    public interface LoginCallback {
        void onSuccess(String token, String memberId);
        void onFailure(String result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, "", "CWCloud Login...", true);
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
     * args[0] is the URL, used as given; args[1] and args[2] become form fields only outside
     * NORMAL mode, though the failure toast also shows args[1].
     */
    protected Boolean login(String[] args) {
        String apiUrl = args[0];
        try {
            HttpPost httppost = new HttpPost(apiUrl);
            HttpClient httpclient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if (mode != EMode.NORMAL) {
                nameValuePairs.add(new BasicNameValuePair("auth_token", args[1]));
                nameValuePairs.add(new BasicNameValuePair("app_id", args[2]));
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200 counts as success, and the JSON must contain both token and
            // member_id; otherwise JSONException leads to a false result.
            if (statusCode == 200) {
                String result = EntityUtils.toString(response.getEntity());
                JSONObject object = new JSONObject(result);
                token = object.getString("token");
                memberId = object.getString("member_id");
                main.showToast(context, context.getResources().getString(R.string.cwc_login_ok));
                return true;
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.cwc_login_fail) + ", status:" + statusCode + ", login email:" + args[1], Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void onLoginResult(Boolean result) {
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
            // The callback is optional here, unlike in CWCloudLoginAsync.
            if (callback != null)
                callback.onSuccess(token, memberId);
        } else {
            if (callback != null)
                callback.onFailure("Fail");
            main.showToast(context, "Login fail !");
        }
        super.onPostExecute(result);
    }
}
