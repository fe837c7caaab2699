/*
 * Writes server-assigned ids and file details back into a FeedDraft after it is posted. Each entry
 * of the reply's "files" array is matched by seq number and content type to an attachment already
 * on the draft, then filled with file id, name, size and URLs. Entries with no local match are
 * skipped. apply then hands the updated draft to its own saveToCalendar, so parse should run
 * before it.
 */
package app.response;

import android.content.Context;

import app.http.ServerApis;
import debug.Logger;

import com.lorsatix.mthink.store.TTTalkContent.FeedAttachFile;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachPlace;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachVideo;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedResponse2 extends ResponseBase {
    private static String TAG = "ResponseFeed";
    /**
     * The draft belongs to the caller and is changed in place by parse.
     */
    private final ServerApis.FeedDraft feed;

    public FeedResponse2(ServerApis.FeedDraft feed) {
        this.feed = feed;
    }

    @Override
    public FeedResponse2 parse(String content) {
        try {
            JSONObject obj = new JSONObject(content);

            // Keeps the draft's existing id when the reply has none, so the ownerId values set
            // below still get an id.
            feed.feedId = obj.optString("feedId", feed.feedId);
            feed.regDatetime = obj.optLong("regDatetime");
            feed.updDatetime = obj.optLong("updDatetime");
            JSONObject g = obj.optJSONObject("gpsInfo");
            if (g != null) {
                double lat = g.optDouble("latitude", 0);
                double lng = g.optDouble("latitude", 0);
                String addr = g.optString("addr");
            }
            // A missing files array leaves every attachment untouched and still counts as a
            // successful parse.
            JSONArray files = obj.optJSONArray("files");
            if (files != null) {
                for (int ii=0; ii<files.length(); ii++) {
                    JSONObject fo = files.getJSONObject(ii);
                    // An entry without seq gets -1 and so only matches an attachment whose seq is
                    // -1.
                    final int seq = fo.optInt("seq", -1);
                    final int type = fo.optInt("contentType");
                    // Content types other than 10, 20, 30 and 50 match no case and are passed
                    // over.
                    switch(type) {
                        case 10: {
                            FeedAttachFile f = findFile(seq);
                            if (f != null) {
                                f.ownerId = feed.feedId;
                                f.fileId = fo.optString("fileId");
                                // "Unknown.dat" fills in a missing name, and 0 fills in a missing
                                // size.
                                f.fileName = fo.optString("fileName", "Unknown.dat");
                                f.fileSize = fo.optLong("fileSize", 0);
                                f.webUrl = fo.optString("webUrl");
                            }
                        } break;
                        case 20: {
                            FeedAttachImage f = findImage(seq);
                            if (f != null) {
                                f.ownerId = feed.feedId;
                                f.fileId = fo.optString("fileId");
                                f.fileName = fo.optString("fileName", "Unknown.dat");
                                f.fileSize = fo.optLong("fileSize", 0);
                                f.webUrl = fo.optString("webUrl");
                                f.thumbUrl = fo.optString("thumbUrl");
                            }
                        } break;
                        case 30: {
                            FeedAttachVideo f = (FeedAttachVideo) findImage(seq);
                            if (f != null) {
                                f.ownerId = feed.feedId;
                                f.fileId = fo.optString("fileId");
                                f.fileName = fo.optString("fileName", "Unknown.dat");
                                f.fileSize = fo.optLong("fileSize", 0);
                                f.webUrl = fo.optString("webUrl");
                                f.thumbUrl = fo.optString("thumbUrl");
                            }
                        } break;
                        case 50: {
                            // Type 50 ignores seq and updates whatever attachPlace returns, if
                            // anything.
                            FeedAttachPlace f = feed.attachPlace();
                            if (f != null) {
                                f.ownerId = feed.feedId;
                                f.fileId = fo.optString("fileId");
                                f.fileName = fo.optString("fileName", "Unknown.dat");
                                f.fileSize = fo.optLong("fileSize", 0);
                                f.webUrl = fo.optString("webUrl");
                            }
                        } break;
                    }
                }
            }
        } catch(Exception ex) {
            Logger.error(TAG, "parse - Exception=" + ex.getMessage(), ex);
            markFailed(ex);
        }
        return this;
    }

    /**
     * Linear search that returns the first file with this seq. With duplicate seqs the later files
     * are never updated, and no match gives null.
     */
    private FeedAttachFile findFile(int seq) {
        for (FeedAttachFile f : feed.getFiles()) {
            if (f.seq == seq) {
                return f;
            }
        }
        return null;
    }
    /**
     * Same search over the draft's images; entries of type 30 also look up their attachment here.
     */
    private FeedAttachImage findImage(int seq) {
        for (FeedAttachImage f : feed.getImages()) {
            if (f.seq == seq) {
                return f;
            }
        }
        return null;
    }

    /**
     * Persistence goes only through the draft's own saveToCalendar.
     */
    public void apply(Context c) {
        feed.saveToCalendar(c);
    }
}
