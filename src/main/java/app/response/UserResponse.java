/*
 * Builds a UserInfo from a reply through the shared user parser and keeps it in the public user
 * field.
 */
package app.response;

import app.profile.ChatConnection;
import debug.Logger;

import com.lorsatix.mthink.store.TTTalkContent.UserInfo;

import org.json.JSONObject;

public class UserResponse extends ResponseBase {
    public UserInfo user = null;

    public UserResponse() {}

    /**
     * Can also be called directly with an already-parsed object. On failure it logs, marks the
     * response failed and returns null, so when parse calls it, user ends up null.
     */
    public UserInfo parseUser(JSONObject o) {
        try {
            user = ChatConnection.UserParser.parse(o);
            return user;
        } catch (Exception ex) {
            Logger.error("ResponseUser", "parse - Exception=" + ex.getMessage(), ex);
            markFailed(ex);
            return null;
        }

    }

    @Override
    public UserResponse parse(String s) {
        try {
            JSONObject o = new JSONObject(s);
            user = parseUser(o);
        } catch (Exception ex) {
            Logger.error("ResponseUser", "parse - Exception=" + ex.getMessage(), ex);
            markFailed(ex);
        }
        return this;
    }

}
