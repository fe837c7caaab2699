/*
 * Wraps a content batch seeded with a group edit's member IDs and group ID. parse fills the batch
 * from the reply, and applyBatch then writes it using a context.
 */
package app.response;

import android.content.Context;

import com.lorsatix.mthink.store.TTTalkContent;

import app.http.ServerApis;
import debug.Logger;

public class ResponseGroupPostUpdate extends ResponseBase {

	private final ServerApis.GroupEdit source;
	private final TTTalkContent.ContentBatch store = new TTTalkContent.ContentBatch();

	public ResponseGroupPostUpdate(ServerApis.GroupEdit info) {
		this.source = info;
		String[] memberIds = info.getMemberIds();
		// getMemberIds must return a non-null array, or this loop throws from the constructor.
		for(String m : memberIds) {
			this.store.addMemberId(m);
		}

		this.store.groupId = info.groupId;
	}

	public void applyBatch(Context context) {
		try {
			// Exceptions are logged and mark the response failed instead of reaching the caller.
			this.store.applyBatch(context);
		} catch (Exception e) {
			Logger.error("ResponseGroupPostUpdate", "applyBatch - Exception=" + e.getMessage(), e);
			this.markFailed(e);
		}
	}

	@Override
	public ResponseGroupPostUpdate parse(String jsonResult) {
		try {
			this.store.parse(jsonResult);
		} catch (Exception e) {
			Logger.error("ResponseGroupPostUpdate", "parse - Exception=" + e.getMessage(), e);
			this.markFailed(e);
		}

		return this;
	}

}
