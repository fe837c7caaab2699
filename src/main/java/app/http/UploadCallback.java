/*
 * Implemented by callers of MultipartUploader.upload. UploadTask calls onStart before the request
 * and then exactly one of onSuccess, onFailure or onCancel, passing the url as onCancel's tag.
 */
package app.http;

import app.response.ErrorResponse;
import app.response.ResponseBase;

/**
 * Callback of one HTTP request (HttpRequests.HttpTaskAsync, MultipartUploader.UploadTask).
 * onStart, onSuccess and onFailure run on the main thread; parseResponse runs on the worker thread
 * for a 200 response, and what it returns is handed to onSuccess.
 */
public interface UploadCallback {

    void onStart(int requestId, String url);

    ResponseBase parseResponse(int requestId, String url, String body);

    void onSuccess(int requestId, String url, ResponseBase response);

    void onFailure(int requestId, int httpStatus, ErrorResponse error);

    /** Called instead of the result callbacks when the request is cancelled. */
    default void onCancel(int requestId, String tag) {
    }
}
