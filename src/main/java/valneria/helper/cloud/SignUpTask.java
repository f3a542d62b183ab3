/*
 * Registers a cloud member by posting an email and password to <base URL>/Members on a worker
 * thread, under an indeterminate progress dialog. On a successful response it caches the email and
 * an AES-encrypted password in preferences and reports success through the callback. On an HTTP
 * error it shows a toast, with a separate text for status 422. The dialog is dismissed in
 * onPostExecute whatever the outcome.
 */
package valneria.helper.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.AesUtil;
import valneria.utils.AppUtils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpTask extends AsyncTask<String, Void, Boolean> {
    private Context context = null;
    ProgressDialog progressDialog;
    private CloudCallback callback = null;

    public SignUpTask(Context context, CloudCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, "", "CWCloud Register...", true);
        super.onPreExecute();
    }

    /**
     * Expects doc[0] as base URL, doc[1] as email and doc[2] as password; the callback is invoked
     * without a null check and on this worker thread, not the UI thread.
     */
    protected Boolean doInBackground(String... doc) {
        try {
            OkHttpClient client = new OkHttpClient();
            FormBody formBody = new FormBody.Builder()
                    .add("email", doc[1])
                    .add("password", doc[2])
                    .build();
            Request request = new Request.Builder()
                    .url(doc[0] + "/Members")
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                // Parsing acts as a check: a body that is not a JSON object throws JSONException
                // and reports failure before anything is cached.
                JSONObject jObject = new JSONObject(body);
                //Store username/password for caching.
                AppUtils.putStringPref(context, "keyCWC_email", doc[1]);
                // The password is encrypted with AesUtil, using AppUtils.getUniqueId as the key
                // argument, before it is stored.
                AppUtils.putStringPref(context, "keyCWC_pass", AesUtil.encryptText(doc[2], AppUtils.getUniqueId(context)));

                callback.onSuccess(context.getResources().getString(R.string.cwc_signup_ok));
                return true;
            } else {
                response.close();
                // An HTTP error ends with false and a toast but without calling the callback;
                // status 422 gets its own message text.
                if (response.code() == 422) {
                    main.showToast(context, context.getResources().getString(R.string.cwc_signup_fail_422) +
                            ", email:" + doc[1]);
                } else {
                    main.showToast(context, context.getResources().getString(R.string.cwc_signup_fail) +
                            ", email:" + doc[1]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
        }
        return false;
    }

    protected void onPostExecute(Boolean result) {
        dismissProgress(result);
    }

    protected void dismissProgress(Boolean result) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            progressDialog = null;
        }
    }
}
