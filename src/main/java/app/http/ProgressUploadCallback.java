/*
 * Adds onProgress to UploadCallback; UploadTask calls it only while not cancelled and only when
 * the whole percent changes.
 */
package app.http;

/**
 * Callback of a multipart upload (MultipartUploader): adds the share of the request body sent so
 * far, in percent (0 to 100), reported on the main thread.
 */
public interface ProgressUploadCallback extends UploadCallback {

    void onProgress(int requestId, String url, float percent);
}
