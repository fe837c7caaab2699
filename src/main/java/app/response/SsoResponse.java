/*
 * Reads ssoid, ssoUrl and method from the nested "data" object, each null when absent. A missing
 * "data" makes getJSONObject throw, which marks the response failed.
 */
package app.response;

import org.json.JSONObject;

import debug.Logger;

public class SsoResponse extends ResponseBase {

	public String ssoId;
	public String ssoUrl;
	public String method;

	public SsoResponse () {
	}

	@Override
	public SsoResponse parse (String data) {
		try {
			JSONObject json = new JSONObject(data);

			JSONObject ob = json.getJSONObject("data");
			if (ob == null) {
				return this;
			}

			ssoId = ob.optString("ssoid", null);
			ssoUrl = ob.optString("ssoUrl", null);
			method = ob.optString("method", null);

		} catch (Exception e) {
			markFailed(e);
			Logger.error("ResponseError", "parse - Exception=" + e.getMessage(), e);
		}

		return this;
	}

}
