/*
 * Parses a notice list reply into Notice items plus the server's unread count. Each entry is
 * filled field by field, normalized, then appended. A missing "list" yields no notices, and the
 * count defaults to 0.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class NoticeListResponse extends ResponseBase {
    private static String LOG_TAG = "ResponseNotice";

    private ArrayList<TTTalkContent.Notice> notices = new ArrayList<>();
    private int unreadCount = 0;

    @Override
    public NoticeListResponse parse (String data) {
        try {
            JSONObject result = new JSONObject(data);

            // Taken as sent by the server, not counted from the read flags of the parsed items.
            unreadCount = result.optInt("unreadCount", 0);

            JSONArray list = result.optJSONArray("list");

            if (list != null) {
                for (int i=0; i<list.length(); i++) {
                    JSONObject json = list.getJSONObject(i);

                    TTTalkContent.Notice item = new TTTalkContent.Notice();

                    // optString without a fallback gives empty strings for missing keys here,
                    // whereas NoticeDetailResponse gives null.
                    item.id = json.optString("notiMsgId");
                    item.senderId = json.optString("sendUserId");
                    item.senderName = json.optString("sendUserName");
                    item.title = json.optString("notiTitle");
                    item.issueTime = json.optLong("issueDatetime", 0);
                    item.readCount = json.optInt("readCnt", 0);
                    item.read = (json.optInt("readYn", 0) == 1);
                    item.fileCount = json.optInt("fileCnt", 0);

                    item.normalize();
                    notices.add(item);
                }
            }

        } catch (Exception e) {
            Logger.error(LOG_TAG, "parse - Exception=" + e.getMessage(), e);
            // Notices appended before the exception stay in the list.
            markFailed(e);
        }

        return this;
    }

    public int getNoticeCount () {
        return notices.size();
    }

    public int getUnreadCount () { return unreadCount; }

    public ArrayList<TTTalkContent.Notice> getNotices () {
        return notices;
    }

}
