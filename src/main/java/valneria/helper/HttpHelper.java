/*
 * Sends GET and form POST requests through one shared OkHttp client and returns the outcome on the
 * main thread. send enqueues the call, and OkHttp runs the callback on its own worker thread. Both
 * outcomes then pass through deliver, which posts to the main looper. A network failure or an
 * unreadable body becomes onError with status 0, and a non-2xx answer becomes onError with its
 * real code and body.
 */
package valneria.helper;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous HTTP requests whose callbacks run on the main thread: onSuccess for a 2xx answer,
 * onError with the status (0 when the request failed) otherwise.
 */
public class HttpHelper {

    /**
     * One client is shared by every request, so all calls go through the same connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so callbacks can touch views directly.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface HttpCallback {
        void onError(int statusCode, String responseString);

        void onSuccess(int statusCode, String responseString);
    }

    public static void get(String url, HttpCallback callback) {
        send(new Request.Builder().url(url).build(), callback);
    }

    public static void post(String url, Map<String, String> params, HttpCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A null value is sent as an empty field rather than being left out.
            body.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        send(new Request.Builder().url(url).post(body.build()).build(), callback);
    }

    private static void send(Request request, final HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // When the exception has no message, String.valueOf turns the null into the text
                // "null".
                deliver(callback, false, 0, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // Reading the body this way also closes the response.
                    body = response.body().string();
                } catch (IOException e) {
                    // A body that cannot be read is reported like a network failure, with status
                    // 0.
                    onFailure(call, e);
                    return;
                }
                // isSuccessful holds for codes 200 to 299; for example, a 404 goes to onError with
                // code 404 and the server's body.
                deliver(callback, response.isSuccessful(), response.code(), body);
            }
        });
    }

    private static void deliver(final HttpCallback callback, final boolean success, final int status, final String body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, after the network thread has returned.
                if (success) callback.onSuccess(status, body);
                else callback.onError(status, body);
            }
        });
    }
}
