/*
 * Reads the status code of an invite reply and, when it is not 200, parses the full body into a
 * content batch. Callers read the batch's room and group data and apply it through applyBatch.
 */
package app.response;

import android.content.Context;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONObject;

import debug.Logger;

public class ResponseInviteOutsider extends ResponseBase {

	private final TTTalkContent.ContentBatch store = new TTTalkContent.ContentBatch();
	private int statusCode = 0;

	public void applyBatch(Context context) {
		try {
			this.store.applyChanges(context);
		} catch(Exception e) {
			Logger.error("ResponseInviteOutsider", "applyBatch - Exception=" + e.getMessage(), e);
			this.markFailed(e);
		}
	}

	@Override
	public ResponseInviteOutsider parse(String jsonResult) {
		try {
			// A missing status becomes 0, which is not 200, so the body is then parsed into the
			// batch.
			this.setStatusCode(new JSONObject(jsonResult).optInt("status", 0));
			if(this.getStatusCode() != 200) {
				this.store.parse(jsonResult);
			}
		} catch(Exception e) {
			Logger.error("ResponseInviteOutsider", "parse - Exception=" + e.getMessage(), e);
			this.markFailed(e);
		}

		return this;

	}

	public TTTalkContent.ChatRoom getContentValue() {
		return this.store.room;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * The batch itself is returned, typed as its group-info supertype.
	 */
	public TTTalkContent.GroupInfo getStore() {
		return this.store;
	}

	public void setStatusCode(int value) {
		this.statusCode = value;
	}

}
