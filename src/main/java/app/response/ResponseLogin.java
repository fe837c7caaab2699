/*
 * Parses a login reply whose rtnCode decides success; any rtnCode other than "success", including
 * a missing one, counts as failed.
 */
package app.response;

import org.json.JSONObject;

import debug.Logger;

public class ResponseLogin extends ResponseBase {

	public String rtnCode;
	public String msg;
	public boolean success = false; // flag set in parse

	@Override
	public ResponseLogin parse(String jsonResult) {
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			this.rtnCode = jsonObject.optString("rtnCode", "fail");
			this.msg = jsonObject.optString("msg", null);
			// A missing rtnCode falls back to "fail", so equals never runs on null.
			this.success = this.rtnCode.equals("success");
		} catch (Exception e) {
			Logger.error("ResponseLogin", "parse - Exception=" + e.getMessage(), e);
			this.markFailed(e);
		}

		return this;
	}

	@Override
	public boolean isFailed() {
		return super.isFailed() || !this.success;
	}

}
