/*
 * Takes the title and url of the first entry in the "customLinks" array and ignores any later
 * entries.
 */
package app.response;

import debug.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomLinksResponse extends ResponseBase {
    public String title;
    public String url;
    @Override
    public CustomLinksResponse parse(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray Array = jsonObject.optJSONArray("customLinks");
            // If the array is absent or empty this step throws, and the catch marks the response
            // failed, leaving title and url null.
            title = Array.getJSONObject(0).optString("title");
            url = Array.getJSONObject(0).optString("url");
        } catch (Exception ex) {
            markFailed(ex);
            Logger.error("ResponseError", "parse - Exception=" + ex.getMessage(), ex);
        }
        return this;
    }
}
