/*
 * Success and failure hooks the cloud tasks call when their work ends.
 */
package valneria.helper.cloud;

public interface CloudCallback {
    void onSuccess(String result);

    void onFailure(String result);
}
