/*
 * Fetches the member's upload history from the cloud API on a worker thread, keeps each entry's
 * fields in six parallel lists, and on the UI thread shows them as a single-choice list. Picking
 * an entry opens a confirmation dialog whose text depends on the entry's container; confirming
 * starts a DbRestoreTask with that entry's file id, label, container and raw file name. Nothing is
 * shown when the request fails, and the callback is only passed on to DbRestoreTask, never called
 * here.
 */
package valneria.helper.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lib.valneria.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class RestoreListTask extends AsyncTask<String, Void, Boolean> {
    private Context context = null;
    /**
     * Kept whole so it can be handed to DbRestoreTask, which reads the token and member id from it
     * again.
     */
    private Bundle bundle = null;
    /**
     * The six lists are filled in the same loop, so index i in each refers to the same history
     * entry and to row i of the dialog.
     */
    private List<String> fileNames = new ArrayList<String>();
    private List<String> fileIds = new ArrayList<String>();
    private List<String> records = new ArrayList<String>();
    private List<String> fileSizes = new ArrayList<String>();
    private List<String> containers = new ArrayList<String>();
    private List<String> rawFileNames = new ArrayList<String>();
    private String token = "";
    private String userId = "";

    private AlertDialog dialog = null;

    private CloudCallback callback = null;

    public RestoreListTask(Context context, Bundle bundle, CloudCallback callback) {
        this.context = context;
        this.bundle = bundle;
        this.token = bundle.getString("key_token");
        this.userId = bundle.getString("key_userid");
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected Boolean doInBackground(String... login) {
        HttpClient hc = new DefaultHttpClient();
        try {

            // Requests uploadHistory with a where filter on container android, passed through
            // Uri.encode, and the token as access_token.
            StringBuilder url = new StringBuilder("https://cloud.example/api/Members/" + this.userId + "/uploadHistory?access_token=" + token + "&" + Uri.encode("filter={\"where\":{\"container\":\"android\"}}"));
            HttpGet get = new HttpGet(url.toString());
            HttpResponse response = hc.execute(get);

            if (response.getStatusLine().getStatusCode() == 200) {

                HttpEntity entity = response.getEntity();
                // The body must be a JSON array; anything else throws JSONException, which is
                // caught below and yields false.
                String data = EntityUtils.toString(entity);
                JSONArray jArray = new JSONArray(data);
                Log.e("total list:", Integer.toString(jArray.length()));
                // Cleared before filling so the lists hold only this response's entries.
                fileNames.clear();
                fileIds.clear();
                records.clear();
                fileSizes.clear();
                containers.clear();
                rawFileNames.clear();
                for (int a = 0; a < jArray.length(); a++) {
                    Log.e("", jArray.getJSONObject(a).getString("fileName"));
                    // Builds the row label; filesize is divided by 1024 with integer division, so
                    // fileName a.db, records 12, filesize 5000 and container android give
                    // a.db,(count:12, size:4KB,OS:android.
                    fileNames.add(jArray.getJSONObject(a).getString("fileName") + ",(count:"
                            + jArray.getJSONObject(a).getString("records") + ", size:"
                            + jArray.getJSONObject(a).getInt("filesize") / 1024 + "KB,OS:"
                            + jArray.getJSONObject(a).getString("container"));
                    // An entry missing any of the read keys throws JSONException mid-loop and
                    // leaves the lists partly filled, but the task then returns false and no
                    // dialog appears.
                    fileIds.add(jArray.getJSONObject(a).getString("fileId"));
                    records.add(jArray.getJSONObject(a).getString("records"));
                    fileSizes.add(jArray.getJSONObject(a).getString("filesize"));
                    containers.add(jArray.getJSONObject(a).getString("container"));
                    rawFileNames.add(jArray.getJSONObject(a).getString("fileName"));
                }
                return true;
            } else {
                return false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Shuts the client down on every path, including the returns inside the try.
            hc.getConnectionManager().shutdown();
        }

        return false;

    }

    protected void onPostExecute(Boolean result) {
        showRestoreDialog(result);
    }

    /**
     * When result is false nothing is shown, so a failed list fetch gives the user no message.
     */
    protected void showRestoreDialog(Boolean result) {
        if (result == true) {
            // Converts the labels to the array form setSingleChoiceItems needs; an empty history
            // gives a dialog with no rows.
            CharSequence[] items = fileNames.toArray(new String[fileNames.size()]);
            // get selected index.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // -1 leaves no row preselected, and a tap acts at once instead of waiting for OK.
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int item) {
                    // dialog is assigned from builder.create() before show(), so it is already set
                    // by the time a row can be tapped.
                    RestoreListTask.this.dialog.dismiss();
                    String strMsg = context.getResources().getString(R.string.main_restore1) +
                            fileNames.get(item) + context.getResources().getString(R.string.main_restore2);
                    // ios entries get the main_restore_ios text after the label instead of
                    // main_restore2.
                    if (containers.get(item).equalsIgnoreCase("ios")) {
                        strMsg = context.getResources().getString(R.string.main_restore1) +
                                fileNames.get(item) +
                                context.getResources().getString(R.string.main_restore_ios);
                    }
                    new AlertDialog.Builder(context)
                            .setTitle("Message")
                            .setMessage(strMsg)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Argument order must match DbRestoreTask's use: doc[0] file
                                    // id, doc[1] label, doc[2] container, doc[3] raw file name.
                                    new DbRestoreTask(context, bundle, callback).execute(fileIds.get(item), fileNames.get(item),
                                            containers.get(item), rawFileNames.get(item));
                                }

                            })
                            .show();
                }
            });
            builder.setTitle(context.getResources().getString(R.string.main_restore));
            // OK has no action of its own; the dialog closes because AlertDialog buttons dismiss
            // it after their listener runs.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            dialog = builder.create();
            dialog.show();
        }
        super.onPostExecute(result);
    }


}
