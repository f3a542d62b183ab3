/*
 * Checks for newer content by downloading the JSON feed at main.dataUrl on a worker thread and, on
 * the UI thread, comparing the first item's pubDate with main.notifyDate. The listener learns
 * whether they differ and receives the latest pubDate. It is not called when the download yields
 * nothing, the feed is empty or parsing fails.
 */
package valneria.helper.cloud;

import android.os.AsyncTask;

import com.lib.valneria.main;

import valneria.utils.AppUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckTask extends AsyncTask<String, Void, String> {

    private String latestPubDate = "";

    public interface UpdateListener {
        void onResult(boolean hasNewVersion, String latestPubDate);
    }

    private UpdateListener listener = null;

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    protected String doInBackground(String... feedUrl) {
        // The address comes from main.dataUrl rather than from the execute arguments.
        return fetchUrl(main.dataUrl);
    }

    protected void onProgressUpdate(Void... values) {
    }

    protected void onPostExecute(String result) {
        onResponse(result);
    }

    protected void onResponse(String response) {
        if (!AppUtils.isEmpty(response)) {
            parseFeed(response);
        }
    }

    protected void onPreExecute() {
    }

    public UpdateCheckTask() {
    }

    /**
     * Returns the body whatever the HTTP status, and an empty string on IOException, which
     * onResponse then skips.
     */
    public String fetchUrl(String url) {
        String result = "";
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * JSON-PARSE DATA
     */
    public void parseFeed(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            //content
            String strNews = jsonObject.getString("contents");
            // contents is read as a string and parsed again as an array, so its value must hold
            // the array's JSON text.
            JSONArray jArray = new JSONArray(strNews);
            for (int i = 0; i < jArray.length(); i++) {
                // Only the first element is used; later iterations do nothing, and an empty array
                // never reaches the listener.
                if (i == 0) {
                    latestPubDate = jArray.getJSONObject(i).getString("pubDate");

                    // The comparison ignores case, and any other difference from the stored
                    // notifyDate counts as a new version.
                    if (main.notifyDate.equalsIgnoreCase(latestPubDate) != true) {
                        if (listener != null) {
                            listener.onResult(true, latestPubDate);
                        }
                    } else {
                        if (listener != null) {
                            listener.onResult(false, latestPubDate);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
