/*
 * Parses a feed attachment reply into its file key, sequence and thumbnail and web URLs; only an
 * unparseable body marks it failed.
 */
package app.response;

import org.json.JSONObject;

import debug.Logger;

public class ResponseFeedAttachment extends ResponseBase {

	public String fileKey;
	public int fileSeq;
	public String thumbUrl;
	public String webUrl;

	@Override
	public ResponseFeedAttachment parse(String jsonResult) {
		try {
			JSONObject data = new JSONObject(jsonResult);
			// Missing strings become empty via optString, and a missing fileSeq becomes -1.
			this.fileKey = data.optString("fileKey");
			this.fileSeq = data.optInt("fileSeq", -1);
			this.thumbUrl = data.optString("thumbUrl");
			this.webUrl = data.optString("webUrl");
		} catch (Exception e) {
			Logger.error("ResponseFeedAttachment", "parse - Exception=" + e.getMessage(), e);
			this.markFailed(e);
		}

		return this;
	}

}
