/*
 * Reads the one-to-one chat name from the reply. getChatName returns null when the field is absent
 * or the body cannot be parsed, and a parse error is logged without calling markFailed.
 */
package app.response;

import debug.Logger;

import org.json.JSONObject;

public class ProfileChatNameResponse extends ResponseBase {
    private static String TAG = "ResponseProfileChatName";
    private String chatName = null;

    @Override
    public ProfileChatNameResponse parse(String s) {
        try {
            JSONObject o = new JSONObject(s);
            chatName = o.optString("oneToOneChatName", null);

        } catch (Exception ex) {
            Logger.error(TAG, "parse - Exception=" + ex.getMessage(), ex);
        }
        return this;
    }

    public String getChatName() {
        return this.chatName;
    }
}
