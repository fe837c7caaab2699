/*
 * Reads the upload reply's file type, original name, size and web URL into public fields; a body
 * that is not a JSON object marks the response failed and leaves the fields unset.
 */
package app.response;

import debug.Logger;

import org.json.JSONObject;

public class ChatUploadResponse extends ResponseBase {
    public String webUrl;
    public String orgFileName;
    public int fileSize;
    public int contentType;

    @Override
    public ChatUploadResponse parse(String content) {
        final String TAG = "ResponseChattUpload";
        try {
            JSONObject json = new JSONObject(content);
            contentType = json.optInt("contentType");   //파일타입
            orgFileName = json.optString("orgFileName", "");       //원본 파일 명
            // -1 marks a reply with no size field, so it differs from a real zero-byte file.
            fileSize    = json.optInt("fileSize", -1);     //파일 사이즈
            webUrl      = json.optString("webUrl");

        } catch (Exception ex) {
            Logger.error(TAG, "parse - Exception=" + ex.getMessage(), ex);
            markFailed(ex);
        }
        return this;
    }
}
