/*
 * ChatConnection implements this anonymously for each cache sync. It parses and saves inside
 * parseJson, so the main-thread callbacks only start the next step or report.
 */
package app.http;

import android.util.JsonReader;

import app.response.ErrorResponse;
import app.response.ResponseBase;

/**
 * Callback of a streamed JSON request (HttpRequests.DataSyncTask / DataSyncTaskCompat).
 * parseJson runs on the worker thread for a 200 response; onSuccess and onFailure run on the main
 * thread.
 */
public interface ResponseListener {

    ResponseBase parseJson(int requestId, JsonReader reader);

    void onSuccess(int requestId, ResponseBase result);

    void onFailure(int requestId, int httpStatus, ErrorResponse error);
}
