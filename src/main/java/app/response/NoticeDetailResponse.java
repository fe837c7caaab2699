/*
 * Parses a single notice reply, including its attachments, into one NoticeDetail that getDetail
 * returns. Text fields default to null when absent, and flags are true only for the value 1.
 * normalize runs once, after all attachments are added.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class NoticeDetailResponse extends ResponseBase {
    private static String LOG_TAG = "ResponseNoticeDetail";

    private TTTalkContent.NoticeDetail detail = new TTTalkContent.NoticeDetail();

    public NoticeDetailResponse () {
    }

    @Override
    public NoticeDetailResponse parse (String data) {
        try {
            JSONObject result = new JSONObject(data);

            detail.id = result.optString("notiMsgId", null);
            detail.senderId = result.optString("sendUserId", null);
            detail.senderName = result.optString("sendUserName", null);
            detail.title = result.optString("notiTitle", null);
            detail.message = result.optString("notiMessage", null);
            detail.read = (result.optInt("readYn", 0) == 1);
            detail.readCount = result.optInt("readCnt", 0);
            detail.html = (result.optInt("htmlYn", 0) == 1);
            detail.issueTime = result.optLong("issueDatetime", 0);

            // When readYn isn't 1, the stored count is raised by one; for example, readCnt 4 with
            // readYn 0 gives readCount 5.
            if (!detail.read) {
                detail.readCount++;
            }

            JSONArray files = result.optJSONArray("files");
            if (files != null) {
                for (int i=0; i<files.length(); i++) {
                    JSONObject json = files.getJSONObject(i);

                    TTTalkContent.NoticeDetail.AttachmentInfo file = new TTTalkContent.NoticeDetail.AttachmentInfo();

                    file.id = json.optString("fileId");
                    // A missing name falls back to "Unknown.dat" and a missing size to 0. Missing
                    // id and url become empty strings.
                    file.name = json.optString("fileName", "Unknown.dat");
                    file.size = json.optLong("fileSize", 0);
                    file.url  = json.optString("webUrl");

                    detail.addAttachment(file);
                }
            }
            // Skipped when any earlier step throws, which leaves detail partly filled and not
            // normalized.
            detail.normalize();

        } catch (Exception e) {
            Logger.error(LOG_TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }

    /**
     * Always returns the same instance that parse fills in place.
     */
    public TTTalkContent.NoticeDetail getDetail () {
        return detail;
    }

}
