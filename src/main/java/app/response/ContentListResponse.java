/*
 * Parses the array under key "910" into ChatMember items, each filled by its own parse method.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class ContentListResponse extends ResponseBase {
	public ArrayList<TTTalkContent.ChatMember> items;

	public ContentListResponse () {
		items = new ArrayList<TTTalkContent.ChatMember>();
	}

	@Override
	public ContentListResponse parse (String data) {
		try {
			JSONObject json = new JSONObject(data);
			// getJSONArray throws when the key is missing, which marks the response failed. Items
			// parsed before any exception remain in items.
			JSONArray array = json.getJSONArray("910");

			if (array == null) {
				return this;
			}

			for (int i=0; i<array.length(); i++) {
				JSONObject ob = array.getJSONObject(i);

				TTTalkContent.ChatMember mem = new TTTalkContent.ChatMember();
				mem.parse(ob);

				items.add(mem);
			}
		} catch (Exception e) {
			markFailed(e);
			Logger.error("ResponseError", "parse - Exception=" + e.getMessage(), e);
		}
		return this;
	}

}
