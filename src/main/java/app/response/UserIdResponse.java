/*
 * Reads userId and reports failure whenever it is empty, in addition to the base failure state.
 */
package app.response;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdResponse extends ResponseBase {
    private String userId;
    @Override
    public UserIdResponse parse (String data) {
        try {
            JSONObject json = new JSONObject(data);

            userId = json.optString("userId");
        } catch (JSONException e) {
            // Only JSONException is caught, and nothing is marked here. userId then stays null, so
            // isFailed still returns true.
            e.printStackTrace();
        }

        return this;
    }

    @Override
    public boolean isFailed() {
        // Example: a reply without "userId" gives an empty string from optString, so this returns
        // true.
        return super.isFailed() || TextUtils.isEmpty(userId);
    }
}
