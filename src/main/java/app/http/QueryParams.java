/*
 * An ordered list of name/value pairs that allows duplicates. It either formats itself into a URL
 * query or is read part by part by MultipartUploader.
 */
package app.http;

import android.net.Uri;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;

/**
 * Request parameters in the order added; a name may repeat (e.g. "groupIds" once per id). GET and
 * DELETE append them to the URL, POST and PUT send them as a form entity, and MultipartUploader
 * sends values made by toContentUri as file parts.
 */
public class QueryParams extends ArrayList<NameValuePair> {

    public void addParam(String name, String value) {
        add(new BasicNameValuePair(name, value));
    }

    /**
     * The URL with the parameters appended, UTF-8 form-encoded, after "?" or "&" as the URL needs;
     * the URL itself when there are none. A parameter with a null value is sent as its name alone.
     */
    public String appendParams(String url) {
        if (isEmpty()) {
            return url;
        }
        // "a" gets "?", "a?x=1" gets "&", and "a?" or "a?x=1&" get nothing, so a separator is
        // never missing or doubled.
        String separator = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        return url + separator + URLEncodedUtils.format(this, "UTF-8");
    }

    /**
     * Turns a local file path into a "file://" URI string, the form MultipartUploader sends as a
     * file part. A value that already is a "file:" or "content:" URI is kept; null or empty gives
     * null, which sends no part.
     */
    public static String toContentUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("content:") || path.startsWith("file:")) {
            return path;
        }
        return Uri.fromFile(new File(path)).toString();
    }
}
