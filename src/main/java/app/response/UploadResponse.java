/*
 * Parses an upload reply into a local content type, file name, extension, and web and thumbnail
 * URLs.
 */
package app.response;

import org.json.JSONObject;

import debug.Logger;

public class UploadResponse extends ResponseBase {
    public int contentType;
    public String fileName;
    public String fileExt;
    public String webUrl;
    public String thumbUrl;

    @Override
    public UploadResponse parse (String data) {
        try {
            JSONObject json = new JSONObject(data);

            // maps the server's content type to the local content type
            int ctype = json.optInt("contentType");
            switch (ctype) {
                case 10:
                    contentType = 4;
                    break;
                case 20:
                    JSONObject info = json.optJSONObject("addThumbFile");
                    thumbUrl = info.optString("thumbUrl");
                    contentType = 2;
                    break;
                case 30:
                    JSONObject thumb = json.optJSONObject("addThumbFile");
                    thumbUrl = thumb.optString("thumbUrl");
                    contentType = 3;
                    break;
                default:
                    break;
            }

            // These are read after the switch, so an exception inside it leaves all three null.
            fileName = json.optString("fileName");
            fileExt = json.optString("fileExt");
            webUrl = json.optString("webUrl");
        } catch (Exception e) {
            Logger.error("ResponseChattUpload", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }

}
