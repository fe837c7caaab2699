/*
 * Reads the status and ticket strings from the reply. Each becomes an empty string when absent,
 * and invalid JSON marks the response failed.
 */
package app.response;

import org.json.JSONObject;

import debug.Logger;

public class TicketResponse extends ResponseBase {
    private String status;
    public String ticket;
    @Override
    public TicketResponse parse (String data) {
        try {
            JSONObject json = new JSONObject(data);
            status = json.optString("status");
            ticket = json.optString("ticket");
        } catch (Exception e) {
            markFailed(e);
            Logger.error("ResponseError", "parse - Exception=" + e.getMessage(), e);
        }

        return this;
    }

}
