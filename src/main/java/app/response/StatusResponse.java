/*
 * Base for status-only replies: parse stores the "status" field, and isSuccess reports whether it
 * equals "200".
 */
package app.response;

import debug.Logger;

import org.json.JSONObject;

public class StatusResponse extends ResponseBase {
    private static String OK_STATUS = "200";
    private String status;

    public StatusResponse() {
    }

    @Override
    public StatusResponse parse(String s) {
        try {
            JSONObject o = new JSONObject(s);
            status = o.optString("status");
        } catch (Exception ex) {
            markFailed(ex);
            Logger.error("ResponseError", "parse - Exception=" + ex.getMessage(), ex);
        }
        return this;
    }

    public boolean isSuccess() {
        // A missing field comes back from optString as an empty string, so such a reply is not a
        // success, nor is one not yet parsed, whose status is still null.
        return (status != null) && OK_STATUS.equals(status);
    }
}
