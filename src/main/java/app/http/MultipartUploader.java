/*
 * Runs one multipart POST per UploadTask. onPreExecute reports the start. doInBackground builds a
 * fresh HttpClient, sets the headers and a MultipartEntity, and reads the reply into a string, and
 * onPostExecute routes that reply by status code. MultipartEntity measures every part up front so
 * HttpClient can send a Content-Length; while writing, it calls back into its task to check for
 * cancellation and to publish percent progress. The task's statusCode field carries the outcome
 * from the worker thread to the main thread, as the HTTP status or a local code from a catch
 * block.
 */
package app.http;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorsatix.mthink.common.FileLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;
import app.util.AppUtils;
import debug.Logger;

/**
 * Sends QueryParams as a multipart/form-data POST. Values made by QueryParams.toContentUri
 * ("file:" or "content:" URIs) become file parts, other values text parts, null values nothing.
 * The request carries the same identity headers and uses the same ports and 30 s timeouts as
 * HttpRequests; results reach the callback on the main thread the same way, with progress in
 * between.
 */
public class MultipartUploader {

    private static final String TAG = "MultipartUploader";

    /**
     * The returned task is what a caller keeps in order to cancel the upload, for example with
     * TaskUtils.cancelInterrupting.
     */
    public static UploadTask upload(Context context, int requestId, String url, QueryParams params, ProgressUploadCallback callback) {
        UploadTask task = new UploadTask(context, requestId, url, params, callback);
        AppUtils.executeTask(task, new Void[0]);
        return task;
    }

    /** One running upload; cancel(true) stops sending the body and calls the callback's onCancel. */
    public static class UploadTask extends AsyncTask<Void, Float, ResponseBase> {
        private final Context context;
        private final int requestId;
        private final String url;
        private final QueryParams params;
        private final ProgressUploadCallback callback;
        /**
         * HTTP status of the reply, or 1001, 1002 or 1003 set by the catch blocks of
         * doInBackground. onPostExecute treats exactly 200 as success.
         */
        private int statusCode;

        UploadTask(Context context, int requestId, String url, QueryParams params, ProgressUploadCallback callback) {
            this.context = context;
            this.requestId = requestId;
            this.url = url;
            this.params = params;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) callback.onStart(requestId, url);
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Once the task is cancelled, progress still queued is dropped instead of reaching the
            // callback.
            if (callback != null && !isCancelled()) callback.onProgress(requestId, url, values[0]);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after cancel(), so a cancelled upload
            // gets onCancel and no result callback; the url is passed as the tag.
            if (callback != null) callback.onCancel(requestId, url);
        }

        @Override
        protected void onPostExecute(ResponseBase result) {
            if (callback == null || isCancelled()) return;
            if (statusCode == 200) {
                callback.onSuccess(requestId, url, result);
            } else {
                // Every non-200 path of doInBackground returns either
                // ResponseBase.create(ErrorResponse.class, ...) or a new ErrorResponse. The local
                // codes 1001 to 1003 also arrive here.
                callback.onFailure(requestId, statusCode, (ErrorResponse) result);
            }
        }

        @Override
        protected ResponseBase doInBackground(Void... none) {
            HttpParams httpParams = new BasicHttpParams();
            httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // Connecting and reading each wait at most 30000 ms. Expiry raises
            // ConnectTimeoutException or SocketTimeoutException, which below become status 1002.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), AppConfig.DeviceInfo.getUnreadCount()));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), AppConfig.DeviceInfo.getFollowerCount()));
            // A new client and connection manager for each upload; the finally block shuts the
            // manager down whatever the outcome.
            DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);

            try {
                HttpPost post = new HttpPost(url);
                applyHeaders(post);
                // Building the entity here probes every file size before the request starts. The
                // entity holds this task so it can check isCancelled and publish progress while
                // writing.
                post.setEntity(new MultipartEntity(this, context.getContentResolver(), params));
                HttpResponse response = httpClient.execute(post);
                // Set before the body is read. If reading or parsing then throws, a catch block
                // replaces it with a local code, so even a 200 can end in onFailure.
                statusCode = response.getStatusLine().getStatusCode();

                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line endings and each line gets '\n' back, so a body "ok"
                        // becomes "ok\n" and an empty entity gives "".
                        sb.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                String body = sb.toString();
                if (Logger.verboseEnabled) {
                    Logger.debug(TAG, "upload - HttpCode=[" + statusCode + "], Response Message=[" + body + "]");
                }

                if (statusCode == 200) {
                    // The callback parses a success on this worker thread; without a callback the
                    // result is null.
                    return callback != null ? callback.parseResponse(requestId, url, body) : null;
                }
                // A non-empty error body is parsed and used only if parsing did not mark it
                // failed. Otherwise the caller gets a bare ErrorResponse carrying the status.
                if (body.length() > 0) {
                    ResponseBase error = ResponseBase.create(ErrorResponse.class, body);
                    if (error != null && !error.isFailed()) return error;
                }
                return new ErrorResponse(statusCode);
            } catch (UnsupportedEncodingException e) {
                Logger.warn(TAG, "upload - UnsupportedEncodingException=[" + e.getMessage() + "]");
                statusCode = 1001;
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                Logger.warn(TAG, "upload - timeout=[" + e.getMessage() + "]");
                statusCode = 1002;
            } catch (Exception e) {
                Logger.warn(TAG, "upload - Exception=[" + e.getMessage() + "]");
                // Everything else ends as 1003, including the InterruptedIOException from a
                // cancelled writeTo. A cancelled task never delivers it, because onCancelled runs
                // instead.
                statusCode = 1003;
            } finally {
                // Also runs after the return inside the try, so the manager is shut down on
                // success, on an error reply and on an exception alike.
                httpClient.getConnectionManager().shutdown();
            }
            return new ErrorResponse(statusCode);
        }

        void reportProgress(float percent) {
            // publishProgress is protected in AsyncTask, so MultipartEntity reaches it through
            // this package-level method.
            publishProgress(percent);
        }

        /**
         * Every upload carries these headers. The optional ones go through setIfPresent and are
         * left out when empty, so no blank header is sent.
         */
        private void applyHeaders(HttpPost post) {
            post.setHeader("Accept-Charset", HTTP.UTF_8);
            post.setHeader("Accept", "application/json");
            post.setHeader("Device-Platform", "A");
            post.setHeader("Device-Id", AppConfig.DeviceInfo.getDeviceUuid());
            post.setHeader("App-Ver", String.valueOf(AppConfig.DeviceInfo.getVersionCode()));
            String agent = System.getProperty("http.agent");
            // The system http.agent property is used when it is set, and a fixed agent string
            // otherwise.
            post.setHeader(HTTP.USER_AGENT, !TextUtils.isEmpty(agent) ? agent : "MThink Android");
            post.setHeader("Referer", AppConfig.DeviceInfo.getAppToken() + "/web");
            setIfPresent(post, "Access-Key", AppConfig.DeviceInfo.getStoredPassword());
            setIfPresent(post, "User-Id", AppConfig.DeviceInfo.getEmail());
            setIfPresent(post, "Client-Id", AppConfig.AccountInfo.getUsername());
            setIfPresent(post, "Cust-Id", AppConfig.DeviceInfo.getPushToken());
            setIfPresent(post, "App-Hash", AppUtils.getAppHash(context));
            post.setHeader("User-Language", AppUtils.getUserLanguage(context));
        }

        private static void setIfPresent(HttpPost post, String name, String value) {
            if (!TextUtils.isEmpty(value)) post.setHeader(name, value);
        }
    }

    /**
     * The multipart body. Its length is known when every file's length is, and then progress is
     * reported as whole percents; otherwise the body is sent chunked without progress.
     */
    static class MultipartEntity extends AbstractHttpEntity {
        private final UploadTask task;
        private final ContentResolver resolver;
        /**
         * Fifty characters: an 18-character prefix plus the 32 hex digits of a random UUID without
         * its dashes.
         */
        private final String boundary = "----MThinkBoundary" + UUID.randomUUID().toString().replace("-", "");
        /**
         * heads, files and texts are parallel lists with one entry per part. For index i, exactly
         * one of files.get(i) and texts.get(i) is non-null.
         */
        private final List<byte[]> heads = new ArrayList<byte[]>();
        private final List<Uri> files = new ArrayList<Uri>();   // null for a text part
        private final List<byte[]> texts = new ArrayList<byte[]>();
        /**
         * Exact byte count of the whole body, or -1 when the size of any file is unknown.
         */
        private final long length;

        MultipartEntity(UploadTask task, ContentResolver resolver, QueryParams params) {
            this.task = task;
            this.resolver = resolver;
            setContentType("multipart/form-data; boundary=" + boundary);
            long total = 0;
            for (NameValuePair p : params) {
                String value = p.getValue();
                // A null value adds no part and no bytes, so the parallel lists stay in step.
                if (value == null) continue;
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + quote(p.getName()) + "\"";
                if (value.startsWith("file:") || value.startsWith("content:")) {
                    Uri uri = Uri.parse(value);
                    String fileName = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : p.getName();
                    head += "; filename=\"" + quote(fileName) + "\"\r\nContent-Type: " + FileLoader.getMimeType(fileName) + "\r\n\r\n";
                    files.add(uri);
                    texts.add(null);
                    long size = sizeOf(uri);
                    // Once total is -1 it stays -1: one unknown size makes the whole length
                    // unknown.
                    total = (size < 0 || total < 0) ? -1 : total + size;
                } else {
                    head += "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n";
                    files.add(null);
                    texts.add(value.getBytes(StandardCharsets.UTF_8));
                    // Counts UTF-8 bytes, not characters: "é" adds 2.
                    if (total >= 0) total += texts.get(texts.size() - 1).length;
                }
                heads.add(head.getBytes(StandardCharsets.UTF_8));
                // The extra 2 is the CRLF that writeTo puts after each part's body. Example: a
                // 150-byte head and a 1000-byte file add 1152.
                if (total >= 0) total += heads.get(heads.size() - 1).length + 2;
            }
            // The closing boundary adds 56 bytes: two dashes, the 50-character boundary, two
            // dashes and CRLF.
            length = total < 0 ? -1 : total + tail().length;
            // An unknown length makes HttpClient send the body with chunked transfer encoding
            // instead of a Content-Length.
            setChunked(length < 0);
        }

        private byte[] tail() {
            return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        }

        private static String quote(String s) {
            // Keeps a name inside its quoted header value: a quote becomes %22 and CR or LF
            // becomes a space, so a"b is sent as a%22b.
            return s.replace("\"", "%22").replace("\r", " ").replace("\n", " ");
        }

        private long sizeOf(Uri uri) {
            // A file URI is measured on disk; a path that is not a regular file counts as unknown.
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                return file.isFile() ? file.length() : -1;
            }
            try {
                AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
                if (fd == null) return -1;
                // getLength gives AssetFileDescriptor.UNKNOWN_LENGTH, which is -1, when the
                // provider cannot tell, so that case also makes the body chunked.
                long size = fd.getLength();
                fd.close();
                return size;
            } catch (Exception e) {
                // Any exception while opening the descriptor counts as an unknown size, not an
                // error; writeTo fails later if the stream itself cannot be opened.
                return -1;
            }
        }

        @Override
        public boolean isRepeatable() {
            return false;
        }

        @Override
        public long getContentLength() {
            return length;
        }

        @Override
        public InputStream getContent() {
            throw new UnsupportedOperationException("multipart body is write-only");
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // sent also counts heads, texts and CRLFs, so the percent covers the whole body, not
            // file data alone.
            long sent = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            for (int i = 0; i < heads.size(); i++) {
                out.write(heads.get(i));
                sent += heads.get(i).length;
                if (files.get(i) == null) {
                    out.write(texts.get(i));
                    sent += texts.get(i).length;
                } else {
                    InputStream in = resolver.openInputStream(files.get(i));
                    if (in == null) throw new IOException("cannot open " + files.get(i));
                    try {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            // Checked before each chunk of up to 8192 bytes is written, so a
                            // cancel stops the upload within one chunk. The exception propagates
                            // out of httpClient.execute.
                            if (task.isCancelled()) throw new InterruptedIOException("upload cancelled");
                            out.write(buffer, 0, n);
                            sent += n;
                            if (length > 0) {
                                // Integer percent of the whole body, reported only when it
                                // changes. Example: with length 2000, sent 1530 gives 76, and
                                // nothing more is reported until sent reaches 1540.
                                int percent = (int) (sent * 100 / length);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    task.reportProgress(percent);
                                }
                            }
                        }
                    } finally {
                        in.close();
                    }
                }
                out.write('\r');
                out.write('\n');
                sent += 2;
            }
            out.write(tail());
            out.flush();
            // Otherwise progress is reported only during file chunks, so a body with no files, or
            // whose last bytes are heads and the tail, gets its 100 here. With an unknown length
            // no progress is ever sent.
            if (length > 0 && lastPercent != 100) task.reportProgress(100f);
        }
    }
}
