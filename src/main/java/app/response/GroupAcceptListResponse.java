/*
 * Turns a list of group entries from the server into Notification2 objects ready for display.
 * Entries whose groupKey is empty or already among the store's existing ids are skipped. Results
 * accumulate in items, which getItems returns directly and hasNoItems checks. A bad entry costs
 * only that entry, while an unreadable body marks the whole response failed.
 */
package app.response;

import android.text.TextUtils;

import debug.Logger;

import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.GroupAccept;
import com.lorsatix.mthink.store.TTTalkContent.Notification2;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAcceptListResponse extends ResponseBase {
    private ContentStore store = ContentStore.getInstance();
    private ArrayList<TTTalkContent.Notification2> items = new ArrayList<>();
    public String nextCursor = null;

    public GroupAcceptListResponse() {
    }

    @Override
    public GroupAcceptListResponse parse(String s) {
        try {
            JSONObject o = new JSONObject(s);
            JSONArray list = o.optJSONArray("list");
            if (list != null) {
                // One timestamp is taken for the whole batch, so every notification from a reply
                // gets the same time, while createdAt keeps each entry's own date.
                long currentTime = System.currentTimeMillis();
                // The id set is read once before the loop, so two entries in the same reply with
                // the same groupKey are both added.
                HashSet<String> ids = this.store.existingIds();
                for (int ii = 0; ii < list.length(); ii++) {
                    // Per-entry try block: a malformed entry is logged and skipped without marking
                    // the whole response failed.
                    try {
                        JSONObject one = list.getJSONObject(ii);
                        GroupAccept item = new GroupAccept().parse(one);
                        if (!TextUtils.isEmpty(item.groupKey) && !ids.contains(item.groupKey)) {
                            // The raw entry JSON is passed in as the notification's payload; type,
                            // key, category and the other fields are then set from the parsed
                            // GroupAccept.
                            Notification2 n = Notification2.create("9000", 60, one.toString());
                            n.type = 8;
                            n.key = item.groupKey;
                            n.accept = item;
                            n.title = item.title;
                            n.time = currentTime;
                            n.createdAt = item.date;
                            n.message = item.message;
                            n.owner = item.owner;
                            n.category = 1;
                            items.add(n);
                        }
                    } catch (Exception ex) {
                        Logger.error("ResponseGroupAccept", "parse - Exception=" + ex.getMessage(), ex);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("ResponseGroupAccept", "parse - Exception=" + ex.getMessage(), ex);
            // Only a body that is not valid JSON reaches here; a missing list just yields no
            // items.
            markFailed(ex);
        }

        return this;
    }

    public boolean hasNoItems() {
        return items.isEmpty();
    }

    public ArrayList<TTTalkContent.Notification2> getItems() {
        return items;
    }
}
