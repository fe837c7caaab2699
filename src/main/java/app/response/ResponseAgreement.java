/*
 * Parses an agreement-status JSON reply into public string fields. The reply counts as failed when
 * parsing throws or when the display flag is missing or empty.
 */
package app.response;

import android.text.TextUtils;

import org.json.JSONObject;

import debug.Logger;

public class ResponseAgreement extends ResponseBase {

	public String agreeYn; // 약관동의 여부
	public String agreeDisplayYn;
	public String userNo;
	public String loginAccnt;
	public String userType;
	public String userId;

	@Override
	public ResponseAgreement parse(String jsonResult) {
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			// Absent keys stay null through optString's null fallback, so a missing field never
			// throws here.
			this.agreeYn = jsonObject.optString("strAgreeYn", null);
			this.agreeDisplayYn = jsonObject.optString("strAgreeDisplayYn", null);
			this.userNo = jsonObject.optString("userNo", null);
			this.loginAccnt = jsonObject.optString("loginAccnt", null);
			this.userType = jsonObject.optString("userType", null);
			this.userId = jsonObject.optString("userId", null);
		} catch (Exception e) {
			Logger.error("ResponseLogin", "parse - Exception=" + e.getMessage(), e);
			this.markFailed(e);
		}

		return this;
	}

	@Override
	public boolean isFailed() {
		// A well-formed reply without strAgreeDisplayYn still counts as failed.
		return super.isFailed() || TextUtils.isEmpty(this.agreeDisplayYn);
	}

}
