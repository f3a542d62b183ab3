/*
 * Downloads one backed-up database file from the cloud member API on a worker thread and writes it
 * into the app's databases folder, with an indeterminate progress dialog shown meanwhile. The four
 * execute arguments arrive in the order RestoreListTask passes them: file id, display label,
 * container and raw file name. A file from the android container overwrites the app's own database
 * file directly. A file from the ios container is saved under its raw name, must stay inside the
 * databases folder, and is then handed to DBMethod.restoreFromPath. The outcome reaches the
 * callback and a toast on the UI thread once onPostExecute runs.
 */
package valneria.helper.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.helper.database.DBMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DbRestoreTask extends AsyncTask<String, Void, Boolean> {
    List<String> items = new ArrayList<>();
    private Context context = null;
    private ValneRiaDatabaseHelper dbHelper = null;
    private CloudCallback callback = null;
    private String token = "";
    private String userId = "";
    ProgressDialog progressDialog;

    /**
     * Reads the access token and member id from the bundle under key_token and key_userid; both
     * are concatenated into the download URL, so a missing key puts the text null there.
     */
    public DbRestoreTask(Context context, Bundle bundle, CloudCallback callback) {
        this.context = context;
        this.dbHelper = new ValneRiaDatabaseHelper(context);
        this.token = bundle.getString("key_token");
        this.userId = bundle.getString("key_userid");
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(context, "", "RestoreDB DB, Please wait...", true);
    }

    protected Boolean doInBackground(String... doc) {
        HttpClient hc = new DefaultHttpClient();
        try {

            // The path is download/<container>/<fileId>, so doc[2] selects the server-side
            // container and doc[0] the file; the token travels as a query parameter.
            StringBuilder url = new StringBuilder("https://cloud.example/api/Members/" + this.userId + "/download/" + doc[2] + "/" + doc[0] + "?access_token=" + token);
            HttpGet get = new HttpGet(url.toString());

            HttpResponse response = hc.execute(get);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // Any status other than 200 returns false without touching the local database.
            if (status == 200) {
                //download/:container/:file
                String strPath = "";
                // API 17 and later take the data directory from ApplicationInfo; older versions
                // build the /data/data/<package> path by hand.
                if (Build.VERSION.SDK_INT >= 17) {
                    strPath = context.getApplicationInfo().dataDir + "/databases/" + ValneRiaDatabaseHelper.databaseName;
                } else {
                    strPath = "/data/data/" + context.getPackageName() + "/databases/" + ValneRiaDatabaseHelper.databaseName;
                }

                // The folder holding the main database serves as the boundary for the ios file
                // check below.
                File dbFolder = new File(strPath).getParentFile();
                // An ios backup is written under its raw file name instead of replacing the live
                // database, so that name is checked first.
                if (doc[2].equalsIgnoreCase("ios")) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        strPath = context.getApplicationInfo().dataDir + "/databases/" + doc[3];
                    } else {
                        strPath = "/data/data/" + context.getPackageName() + "/databases/" + doc[3];
                    }
                    // Rejects names that canonicalise outside the databases folder; for example a
                    // raw name of ../x resolves to the data directory and returns false before any
                    // byte is written.
                    if (!isInsideFolder(dbFolder, new File(strPath))) {
                        return false;
                    }
                }
                BufferedInputStream bufferedInputStream = new BufferedInputStream(entity.getContent());
                BufferedOutputStream bufferedOutputStream = null;
                boolean completed = false;
                try {
                    // Copies the response one byte at a time; the buffered streams keep this from
                    // becoming one write per byte.
                    bufferedOutputStream =
                            new BufferedOutputStream(new FileOutputStream(new File(strPath)));
                    while (true) {
                        int singleByte = bufferedInputStream.read();
                        if (singleByte != -1) {
                            bufferedOutputStream.write(singleByte);
                        } else {
                            break;
                        }
                    }
                    // Closing flushes the buffer, and completed is set only after that succeeds,
                    // so a failed flush still counts as incomplete.
                    bufferedOutputStream.close();
                    completed = true;
                } finally {
                    try {
                        bufferedInputStream.close();
                    } finally {
                        // On any failure during the copy, the partial file is closed and deleted,
                        // and the exception goes on to the IOException handler, which returns
                        // false; for the android container the deleted file is the database file
                        // itself.
                        if (!completed && bufferedOutputStream != null) {
                            try {
                                bufferedOutputStream.close();
                            } finally {
                                new File(strPath).delete();
                            }
                        }
                    }
                }

                // Only ios files need the extra restore step; for android the written file already
                // is the database, so the result is true.
                if (doc[2].equalsIgnoreCase("ios")) {
                    DBMethod dbMethod = new DBMethod(this.dbHelper);
                    return dbMethod.restoreFromPath(context, strPath);
                }
                return true;
            } else {
                return false;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including the returns inside the try, so the client's
            // connections are released.
            hc.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Appending the separator stops a sibling such as databases2 from matching the databases
     * prefix; canonical paths resolve .. segments before the comparison.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(folderPath);
    }

    protected void onPostExecute(Boolean result) {
        onRestoreFinished(result);
    }

    /**
     * Runs on the UI thread; any exception from dismissing the dialog is logged so the callback
     * and toast still happen, and the callback always gets a null message.
     */
    protected void onRestoreFinished(Boolean result) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            progressDialog = null;
        }

        if (result == true) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            main.showToast(context, context.getString(R.string.cwcloud_restore_ok));
        } else {
            if (callback != null) {
                callback.onFailure(null);
            }
            main.showToast(context, context.getString(R.string.cwcloud_restore_fail));
        }
        super.onPostExecute(result);
    }

}
