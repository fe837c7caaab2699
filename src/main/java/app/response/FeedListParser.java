/*
 * Turns a feed-list response into feed items in one of two ways: by streaming it with a JsonReader
 * (parseFeedList), or by loading it into org.json objects (parse, parseFeedObject,
 * parseSharedFeed). The numeric feedType of each feed selects one of three shapes (share, channel
 * or individual), and each shape is mapped to its own output type code. Each item then gets
 * recipients, owner, display text and attachments, with users, groups and channels found in the
 * content store overriding names carried in the response. A share feed carries another feed as a
 * JSON string in feedContent; that inner feed is parsed on its own, and its owner, text and
 * attachments are copied onto the outer item. Results build up in the instance's feeds list and
 * feedIds set, feedCount is updated at the end of a pass that completes, and any exception is
 * logged and passed to markFailed.
 */
package app.response;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent;

import app.settings2.SettingsStore;
import app.tags.TagParser;
import app.util.HtmlUtil;
import debug.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the results of every parse call made on it; nothing here clears feeds or feedIds between
 * calls, so reusing one instance appends to earlier results.
 */
public class FeedListParser extends ResponseBase {

    /**
     * Tag for this class's own log lines; the recipient warnings below log under a separate
     * literal tag instead.
     */
    private static String TAG = "ResponseFeed";

    /**
     * Content store singleton captured once per parser. Every user, group and channel lookup goes
     * through it, so whatever it holds at parse time decides the names, subtitles and departments
     * written onto items.
     */
    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    /**
     * One TagParser instance, reused by every htmlToText call on this parser.
     */
    private TagParser htmlParser = new TagParser();
    /**
     * Parsed items in the order they were completed. getFeeds returns this list directly, and
     * replaceFeeds swaps its contents wholesale.
     */
    private ArrayList<TTTalkContent.FeedItem> feeds = new ArrayList<TTTalkContent.FeedItem>();
    /**
     * Feed ids of every item added by a parse call. Because this is a set, a repeated feedId
     * appears here once, even though the item is added to feeds twice.
     */
    private HashSet<String> feedIds = new HashSet<String>();
    /**
     * Set to feeds.size() only when a whole parse pass finishes without an exception. After a
     * failure, or after replaceFeeds, it can differ from getFeeds().size().
     */
    private int feedCount = 0;

    /**
     * Read from settings when the parser is constructed. It becomes the subtitle of group
     * recipients whose stored group type is 10, so later settings changes are not seen by an
     * existing instance.
     */
    private String primaryUserId = SettingsStore.getInstance(TTTalkApplication.appContext).getSectionBaseGroup();
    /**
     * Subtitle given to group recipients whose stored group type is anything other than 10.
     */
    private String secondaryUserId = SettingsStore.getInstance(TTTalkApplication.appContext).getSectionWorkGroup();

    /**
     * Reads the streamed files array. Each object's values are first gathered into locals, because
     * keys may arrive in any order; only after endObject is an attachment built, chosen by
     * contentType.
     */
    private void parseAttachments(JsonReader jr, TTTalkContent.FeedItem feedItem)
            throws IOException {
        // Consumes the whole array, including an empty one, and leaves the reader positioned just
        // after it, as the caller's key loop expects.
        jr.beginArray();
        while (jr.hasNext()) {
            // -1 matches no case below, so an object without a readable contentType is dropped
            // entirely; so is any type other than 10, 20, 30 or 50.
            int contentType = -1;
            String fileId = null;
            String fileName = null;
            long fileSize = 0;
            String webUrl = null;
            String thumbUrl = null;
            int width = 0;
            int height = 0;

            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                // A key whose value is JSON null fails isNotNull and falls through to skipValue,
                // which consumes the null. Calling nextInt or nextString on a null token would
                // throw and abort the whole list.
                if (name.equals("contentType") && isNotNull(jr)) {
                    // 10 - FILE, 20 - IMAGE, 30 - VIDEO, 50 - PLACE
                    contentType = jr.nextInt();
                } else if (name.equals("fileId") && isNotNull(jr)) {
                    fileId = jr.nextString();
                } else if (name.equals("fileName") && isNotNull(jr)) {
                    fileName = jr.nextString();
                    // Only an empty name gets the fallback; a missing or null fileName leaves the
                    // local null.
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = "Unknown.dat";
                    }
                } else if (name.equals("fileSize") && isNotNull(jr)) {
                    fileSize = jr.nextLong();
                } else if (name.equals("width") && isNotNull(jr)) {
                    width = jr.nextInt();
                } else if (name.equals("height") && isNotNull(jr)) {
                    height = jr.nextInt();
                } else if (name.equals("webUrl") && isNotNull(jr)) {
                    webUrl = jr.nextString();
                } else if (name.equals("thumbUrl") && isNotNull(jr)) {
                    thumbUrl = jr.nextString();
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();

            // Every case copies only the fields that type uses, so, for example, width and height
            // read for a file entry are discarded.
            switch (contentType) {
                case 10: {
                    TTTalkContent.FeedAttachFile feedAttachFile = new TTTalkContent.FeedAttachFile();
                    feedAttachFile.fileId = fileId;
                    feedAttachFile.fileName = fileName;
                    feedAttachFile.fileSize = fileSize;
                    feedAttachFile.webUrl = webUrl;
                    feedItem.addFile(feedAttachFile);
                    break;
                }

                case 20: {
                    TTTalkContent.FeedAttachImage feedAttachImage = new TTTalkContent.FeedAttachImage();
                    feedAttachImage.fileId = fileId;
                    feedAttachImage.fileName = fileName;
                    feedAttachImage.fileSize = fileSize;
                    feedAttachImage.width = width;
                    feedAttachImage.height = height;
                    feedAttachImage.webUrl = webUrl;
                    feedAttachImage.thumbUrl = thumbUrl;
                    // Images and videos share the media collection, while plain files go to the
                    // separate file collection.
                    feedItem.addMedia(feedAttachImage);
                    break;
                }

                case 30: {
                    TTTalkContent.FeedAttachVideo feedAttachVideo = new TTTalkContent.FeedAttachVideo();
                    feedAttachVideo.fileId = fileId;
                    feedAttachVideo.fileName = fileName;
                    feedAttachVideo.fileSize = fileSize;
                    feedAttachVideo.webUrl = webUrl;
                    feedAttachVideo.thumbUrl = thumbUrl;
                    feedItem.addMedia(feedAttachVideo);
                    break;
                }

                case 50: {
                    // A place entry does not create a second place. It fills the place
                    // parseGpsInfo may already have made, or creates one for parseGpsInfo to fill
                    // later, so gpsInfo and files meet on the same object in either order.
                    // Coordinates are not checked here; callers decide later whether to keep the
                    // place.
                    TTTalkContent.FeedAttachPlace feedAttachPlace = feedItem.getPlace();
                    if (feedAttachPlace == null) {
                        feedAttachPlace = new TTTalkContent.FeedAttachPlace();
                        feedItem.setPlace(feedAttachPlace);
                    }
                    feedAttachPlace.fileId = fileId;
                    feedAttachPlace.fileName = fileName;
                    feedAttachPlace.fileSize = fileSize;
                    feedAttachPlace.webUrl = webUrl;
                    break;
                }
            }
        }
        jr.endArray();
    }

    /**
     * Adds each non-empty element of the hashtags array. Elements are read with nextString, which
     * also accepts numbers and returns them as text.
     */
    private void parseHashtags(JsonReader jr, TTTalkContent.FeedItem feedItem)
            throws IOException {
        jr.beginArray();
        while (jr.hasNext()) {
            String hashtag = jr.nextString();
            if (!TextUtils.isEmpty(hashtag)) {
                feedItem.addHashtag(hashtag);
            }
        }
        jr.endArray();
    }

    /**
     * Reads latitude, longitude and address, then writes them onto the feed's place only when both
     * coordinates are non-zero. For example, latitude 37.5 with longitude 0 leaves the place
     * untouched and discards the address as well.
     */
    private void parseGpsInfo(JsonReader jr, TTTalkContent.FeedItem feedItem) throws IOException {
        // Both start at zero, so a missing or null coordinate counts as zero and blocks the write
        // below.
        double latitude = 0.0f, longitude = 0.0f;
        String address = null;
        jr.beginObject();
        while (jr.hasNext()) {
            String name = jr.nextName();
            if (name.equals("latitude") && isNotNull(jr)) {
                latitude = jr.nextDouble();
            } else if (name.equals("longitude") && isNotNull(jr)) {
                longitude = jr.nextDouble();
            } else if (name.equals("addr") && isNotNull(jr)) {
                address = jr.nextString();
            } else {
                jr.skipValue();
            }
        }
        jr.endObject();

        // Comparing with the float literal 0.0f is the same as comparing with 0.0, since zero
        // converts exactly.
        if (latitude != 0.0f && longitude != 0.0f) {
            // Reuses a place created by a contentType 50 entry in files if that key was read
            // first.
            TTTalkContent.FeedAttachPlace feedAttachPlace = feedItem.getPlace();
            if (feedAttachPlace == null) {
                feedAttachPlace = new TTTalkContent.FeedAttachPlace();
                feedItem.setPlace(feedAttachPlace);
            }
            feedAttachPlace.latitude = latitude;
            feedAttachPlace.longitude = longitude;
            feedAttachPlace.address = address;
        }
    }

    /**
     * Streaming counterpart of the feedShareList loops in parseFeedObject and parseSharedFeed:
     * each entry becomes a recipient unless its id or share type is empty. Unlike those loops, it
     * does not skip the registering user, because regUserId may not have been read yet when this
     * array arrives. parseFeedList removes that user after the whole feed object is read.
     */
    private void parseRecipients(JsonReader jr, TTTalkContent.FeedItem feedItem)
            throws IOException {
        jr.beginArray();
        while (jr.hasNext()) {
            String recptId = null;
            String shareType = null;
            String userGrpName = null;
            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                if (name.equals("shareType") && isNotNull(jr)) {
                    shareType = jr.nextString();
                } else if (name.equals("userGrpId") && isNotNull(jr)) {
                    recptId = jr.nextString();
                } else if (name.equals("userGrpName") && isNotNull(jr)) {
                    userGrpName = jr.nextString();
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();
            // Both values are needed: the id keys the store lookup, and the share type chooses
            // between group and user.
            if (TextUtils.isEmpty(recptId) || TextUtils.isEmpty(shareType)) {
                Logger.warn("MTHINK", "ResponseFeed.parse - recptId is NULL");
                continue;
            }
            TTTalkContent.FeedRecipient feedRecipient = new TTTalkContent.FeedRecipient();
            feedRecipient.id = recptId;
            // The name from the response is the fallback; it is overwritten below when the store
            // knows the group or user.
            feedRecipient.name = userGrpName;
            // Any share type other than exactly "G", including lowercase "g", is handled as a
            // user.
            if (shareType.equals("G")) {
                // Recipient type is GROUP
                TTTalkContent.GroupInfo groupinfo = contentStore.getGroup(recptId);
                if (groupinfo != null) {
                    feedRecipient.name = groupinfo.name; // Update name.
                    feedRecipient.detail = groupinfo.detail;
                    // Stored group type 10 gives recipient type 10 with the primary subtitle.
                    // Every other stored group type gives 20 with the secondary subtitle.
                    if (groupinfo.type == 10) {
                        feedRecipient.type = 10;
                        feedRecipient.subtitle = primaryUserId;
                    } else {
                        feedRecipient.type = 20;
                        feedRecipient.subtitle = secondaryUserId;
                    }
                } else {
                    // Unknown group: type 1, keeping the response name set above, with no subtitle
                    // or detail.
                    feedRecipient.type = 1;
                }
            } else {
                // Recipient type is User
                TTTalkContent.UserInfo userInfo = contentStore.getUser(recptId);
                if (userInfo != null) {
                    feedRecipient.name = userInfo.name;
                    feedRecipient.subtitle = userInfo.subtitle;
                    feedRecipient.detail = userInfo.department;
                }
                // User recipients are always type 0, found in the store or not. parseFeedList
                // depends on this value to find and remove the registering user.
                feedRecipient.type = 0;
            }
            feedItem.recipients.add(feedRecipient);
        }
        jr.endArray();
    }

    /**
     * Writes schedule fields straight onto the item and formats each date as soon as it is read. A
     * missing or null startDate or endDate leaves both that field and its text as they were.
     */
    private void parseSchedule(JsonReader jr, TTTalkContent.FeedItem feedItem)
            throws IOException {
        jr.beginObject();
        while (jr.hasNext()) {
            String name = jr.nextName();
            if (name.equals("startDate") && isNotNull(jr)) {
                feedItem.startDate = jr.nextLong();
                feedItem.startDateText = TTTalkContent.formatDate(feedItem.startDate);
            } else if (name.equals("endDate") && isNotNull(jr)) {
                feedItem.endDate = jr.nextLong();
                feedItem.endDateText = TTTalkContent.formatDate(feedItem.endDate);
            } else if (name.equals("alldayYn") && isNotNull(jr)) {
                // Only 1 means all-day; 0, 2 or any other value means not all-day.
                feedItem.allDay = (jr.nextInt() == 1);
            } else if (name.equals("repeatOpt") && isNotNull(jr)) {
                feedItem.repeatOption = jr.nextInt();
            } else {
                jr.skipValue();
            }
        }
        jr.endObject();
    }

    /**
     * Strips markup with HtmlUtil, then collapses each run of line breaks, and then each run of
     * whitespace, to one space before trimming. For a stripped result "a\r\n\r\n  b ", the first
     * step gives "a   b ", the second "a b ", and trim gives "a b". An empty or null strip result
     * is returned unchanged.
     */
    private String normalizeText(String s) {
        String result = HtmlUtil.stripHtml(s);
        if (!TextUtils.isEmpty(result)) {
            // The whitespace pass on the next line would also match these characters; running this
            // pass first does not change the final result.
            result = result.replaceAll("(\\r|\\n)+", " ");
            result = result.replaceAll("\\s+", " ");
            result = result.trim();
        }
        return result;
    }

    /**
     * Renders the content through TagParser's clickable-span conversion and keeps only the plain
     * text. Each newline becomes one space and runs are not collapsed, so "a\n\nb" becomes "a  b".
     */
    private String htmlToText(String s) {
        return htmlParser.toClickableSpanned(s).toString().replaceAll("\n", " ");
    }

    /**
     * Builds one feed item from an org.json object, following the same per-type rules as
     * parseFeedList but with opt getters: missing keys read as "", 0 or false instead of being
     * skipped. Any exception in the body is logged, markFailed is called and null is returned. A
     * failure while parsing the nested shared feed is caught separately and only leaves the share
     * fields unset.
     */
    public TTTalkContent.FeedItem parseFeedObject(JSONObject jObj) {
        try {
            TTTalkContent.FeedItem feedItem = new TTTalkContent.FeedItem();
            // These common fields are read before the type switch. For a share, feedContent is
            // replaced later by the inner feed's content.
            feedItem.feedId = jObj.optString("feedId");
            feedItem.feedContent = jObj.optString("feedContent");
            feedItem.regDatetime = jObj.optLong("regDatetime");
            feedItem.updDatetime = jObj.optLong("updDatetime");
            feedItem.commentCount = jObj.optInt("commentCnt");
            feedItem.likeCount = jObj.optInt("sympCnt");
            // Each flag is true only for the exact value 1; a missing key reads as 0 and gives
            // false.
            feedItem.liked = (jObj.optInt("sympYn") == 1);
            feedItem.bookmarked = (jObj.optInt("bookMarkYn") == 1);
            feedItem.read = (jObj.optInt("readYn") == 1);

            // A missing or non-array hashtags value gives null here and adds nothing.
            JSONArray hashtags = jObj.optJSONArray("hashtags");
            String hashtag;
            if (hashtags != null) {
                for (int k = 0; k < hashtags.length(); k++) {
                    // optString turns a non-string element into its text form and a missing index
                    // into "", which the empty check then drops.
                    hashtag = hashtags.optString(k);
                    if (!TextUtils.isEmpty(hashtag)) {
                        feedItem.addHashtag(hashtag);
                    }
                }
            }

            // feedType 3 - share, 2 - channel, otherwise individual
            int feedType =  jObj.optInt("feedType");
            // Input 3 maps to output type 2 and input 2 maps to output type 1. Anything else,
            // including a missing key read as 0, maps to 0.
            if (feedType == 3) {
                feedItem.feedType = 2;
                // optString returns "" when regUserId is absent, so the equals check on the
                // registering user below never receives a null.
                feedItem.registerUserId = jObj.optString("regUserId");

                JSONArray recipients = jObj.optJSONArray("feedShareList");
                if (recipients != null) {
                    for (int k = 0; k < recipients.length(); k++) {
                        // getJSONObject throws if an entry is not an object. That exception skips
                        // the nested catch, reaches the outer one, and makes the whole feed return
                        // null.
                        JSONObject o = recipients.getJSONObject(k);
                        String sRecptId = o.optString("userGrpId");
                        String sShareType = o.optString("shareType");
                        String sUserGrpName = o.optString("userGrpName");
                        // Same rule as parseRecipients: an entry lacking an id or share type is
                        // logged and skipped, and the rest of the list continues.
                        if (TextUtils.isEmpty(sRecptId) || TextUtils.isEmpty(sShareType)) {
                            Logger.warn("MTHINK", "ResponseFeed.parse - recptId is NULL");
                            continue;
                        }

                        TTTalkContent.FeedRecipient feedRecipient = new TTTalkContent.FeedRecipient();
                        feedRecipient.id = sRecptId;

                        if (sShareType.equals("G")) {
                            // Recipient type is GROUP
                            TTTalkContent.GroupInfo groupinfo = contentStore.getGroup(sRecptId);
                            if (groupinfo != null) {
                                feedRecipient.name = groupinfo.name; // Update name.
                                feedRecipient.detail = groupinfo.detail;
                                if (groupinfo.type == 10) {
                                    feedRecipient.type = 10;
                                    feedRecipient.subtitle = primaryUserId;
                                } else {
                                    feedRecipient.type = 20;
                                    feedRecipient.subtitle = secondaryUserId;
                                }
                            } else {
                                // Unknown group: type 1, with the name carried in the response.
                                feedRecipient.type = 1;
                                feedRecipient.name = sUserGrpName;
                            }

                            feedItem.recipients.add(feedRecipient);
                        } else {
                            // Recipient type is User
                            // The registering user is not added as a recipient.
                            if (feedItem.registerUserId.equals(feedRecipient.id)) {
                                continue;
                            }

                            TTTalkContent.UserInfo userInfo = contentStore.getUser(sRecptId);
                            if (userInfo != null) {
                                feedRecipient.name = userInfo.name;
                                feedRecipient.subtitle = userInfo.subtitle;
                                feedRecipient.detail = userInfo.department;
                            } else {
                                feedRecipient.name = sUserGrpName;
                            }
                            feedRecipient.type = 0;

                            feedItem.recipients.add(feedRecipient);
                        }
                    }
                }

                // Fills in the sharing user's own name, thumbnail and department; all three stay
                // unset when the store has no entry.
                TTTalkContent.UserInfo userInfo = contentStore.getUser(feedItem.registerUserId);
                if (userInfo != null) {
                    feedItem.registerUserName = userInfo.name;
                    feedItem.registerUserThumbUrl = userInfo.thumbUrl;
                    feedItem.registerUserDepartment = userInfo.department;
                }

                // This nested try keeps a malformed inner JSON string from discarding the outer
                // share item. The error is logged, and the item is returned without owner, display
                // text or copied attachments.
                try {
                    // For share feeds, feedContent holds the shared feed as a JSON string rather
                    // than readable text.
                    String shareContent = jObj.optString("feedContent");
                    JSONObject shareObject = new JSONObject(shareContent);
                    // parseSharedFeed returns null only when its own body throws, after it has
                    // called markFailed.
                    TTTalkContent.FeedItem sharedFeedItem = parseSharedFeed(shareObject);
                    if (sharedFeedItem != null) {
                        // Inner type 1 is a channel feed whose registerUserId holds a channel id,
                        // so the owner comes from the channel store; otherwise the user store is
                        // tried. If the lookup misses, the inner feed's own registering id, name
                        // and department are used instead.
                        if (sharedFeedItem.feedType == 1) {
                            TTTalkContent.Channel channel = contentStore.getChannel(sharedFeedItem.registerUserId);
                            if (channel != null) {
                                feedItem.setOwner(sharedFeedItem.feedId, 1,
                                        channel.id,
                                        channel.name,
                                        channel.department,
                                        sharedFeedItem.regDatetime);
                            } else {
                                feedItem.setOwner(sharedFeedItem.feedId, 1,
                                        sharedFeedItem.registerUserId,
                                        sharedFeedItem.registerUserName,
                                        sharedFeedItem.registerUserDepartment,
                                        sharedFeedItem.regDatetime);
                            }

                        } else {
                            TTTalkContent.UserInfo user = contentStore.getUser(sharedFeedItem.registerUserId);
                            if (user != null) {
                                feedItem.setOwner(sharedFeedItem.feedId, 0,
                                        user.id,
                                        user.name,
                                        user.department,
                                        sharedFeedItem.regDatetime);
                            } else {
                                feedItem.setOwner(sharedFeedItem.feedId, 0,
                                        sharedFeedItem.registerUserId,
                                        sharedFeedItem.registerUserName,
                                        sharedFeedItem.registerUserDepartment,
                                        sharedFeedItem.regDatetime);
                            }
                        }

                        // isHtml follows the inner feed, and the display text is derived from the
                        // inner content with the same htmlYn rule used for the other types.
                        feedItem.isHtml = sharedFeedItem.isHtml;
                        if (!TextUtils.isEmpty(sharedFeedItem.feedContent)) {
                            if (sharedFeedItem.isHtml == 1) {
                                feedItem.displayContent = normalizeText(sharedFeedItem.feedContent);
                            } else {
                                feedItem.displayContent = htmlToText(sharedFeedItem.feedContent);
                            }
                        }
                        // Overwrites the outer JSON string with the inner feed's raw content, so
                        // later readers of this item see the shared text rather than JSON.
                        feedItem.feedContent = sharedFeedItem.feedContent;
                        // The same attachment objects are moved onto the outer item, and their
                        // feedId is rewritten to the outer feed id.
                        if (sharedFeedItem.hasImages()) {
                            for (TTTalkContent.FeedAttachImage feedAttachment : sharedFeedItem.getImages()) {
                                feedAttachment.feedId = feedItem.feedId;
                                feedItem.addMedia(feedAttachment);
                            }
                        }

                        if (sharedFeedItem.hasFiles()) {
                            for (TTTalkContent.FeedAttachFile feedAttachment : sharedFeedItem.getFiles()) {
                                feedAttachment.feedId = feedItem.feedId;
                                feedItem.addFile(feedAttachment);
                            }
                        }

                        // An inner place that fails isValid is not copied; the outer place is
                        // explicitly set to null.
                        TTTalkContent.FeedAttachPlace feedAttachment = sharedFeedItem.getPlace();
                        if (feedAttachment != null) {
                            if (feedAttachment.isValid()) {
                                feedAttachment.feedId = feedItem.feedId;
                                feedItem.setPlace(feedAttachment);
                            } else {
                                feedItem.setPlace(null);
                            }
                        }

                        // A zero startDate is taken as no schedule and nothing is copied.
                        // Otherwise the date texts are formatted again from the inner dates.
                        if (sharedFeedItem.startDate != 0L) {
                            feedItem.startDate = sharedFeedItem.startDate;
                            feedItem.endDate = sharedFeedItem.endDate;
                            feedItem.allDay = sharedFeedItem.allDay;
                            feedItem.repeatOption = sharedFeedItem.repeatOption;
                            feedItem.startDateText = TTTalkContent.formatDate(sharedFeedItem.startDate);
                            feedItem.endDateText = TTTalkContent.formatDate(sharedFeedItem.endDate);
                        }
                    } else {
                        // Reached only when parseSharedFeed threw; markFailed has already been
                        // called there, yet the outer item is still returned.
                        Logger.warn(TAG, "[NAVER GET HERE] parse - FEED_TYPE_SHARE, share is null !!!");
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
                }
            } else if (feedType == 2) {
                // Channel feeds store the channel id in registerUserId, so the channel lookup
                // below, and any later owner lookup, use it as a channel id.
                feedItem.feedType = 1;
                feedItem.registerUserId = jObj.optString("chnlId"); // Channel Id
                // Only channel feeds read a title on this path.
                feedItem.feedTitle = jObj.optString("feedTitle");

                JSONArray recipients = jObj.optJSONArray("feedShareList");
                if (recipients != null) {
                    for (int k=0; k<recipients.length(); k++) {
                        JSONObject o = recipients.getJSONObject(k);
                        String sRecptId = o.optString("userGrpId");
                        String sShareType = o.optString("shareType");
                        String sUserGrpName = o.optString("userGrpName");
                        if (TextUtils.isEmpty(sRecptId) || TextUtils.isEmpty(sShareType)) {
                            Logger.warn("MTHINK", "ResponseFeed.parse - recptId is NULL");
                            continue;
                        }
                        TTTalkContent.FeedRecipient feedRecipient = new TTTalkContent.FeedRecipient();
                        feedRecipient.id = sRecptId;

                        if (sShareType.equals("G")) {
                            // Recipient type is GROUP
                            TTTalkContent.GroupInfo groupinfo = contentStore.getGroup(sRecptId);
                            if (groupinfo != null) {
                                feedRecipient.name = groupinfo.name; // Update name.
                                feedRecipient.detail = groupinfo.detail;
                                if (groupinfo.type == 10) {
                                    feedRecipient.type = 10;
                                    feedRecipient.subtitle = primaryUserId;
                                } else {
                                    feedRecipient.type = 20;
                                    feedRecipient.subtitle = secondaryUserId;
                                }
                            } else {
                                feedRecipient.name = sUserGrpName;
                            }
                        } else {
                            // Recipient type is User
                            TTTalkContent.UserInfo userInfo = contentStore.getUser(sRecptId);
                            if (userInfo != null) {
                                feedRecipient.name = userInfo.name;
                                feedRecipient.subtitle = userInfo.subtitle;
                                feedRecipient.detail = userInfo.department;
                            } else {
                                feedRecipient.name = sUserGrpName;
                            }
                            feedRecipient.type = 0;
                        }

                        feedItem.recipients.add(feedRecipient);
                    }
                }

                // Get channel detail from the content store.
                TTTalkContent.Channel channel = contentStore.getChannel(feedItem.registerUserId);
                if (channel != null) {
                    feedItem.registerUserName = channel.name;
                    feedItem.registerUserDepartment = channel.department;
                } else {
                    // Without a stored channel, the name falls back to regUserName, or "" when
                    // that key is absent; the department stays unset.
                    feedItem.registerUserName = jObj.optString("regUserName", "");
                }

                // Any htmlYn value other than 1, including a missing one, is stored as 0.
                feedItem.isHtml = jObj.optInt("htmlYn", 0) == 1 ? 1 : 0;
                if (!TextUtils.isEmpty(feedItem.feedContent)) {
                    // htmlYn 1 goes through normalizeText, and everything else goes through
                    // htmlToText.
                    if (feedItem.isHtml == 1) {
                        feedItem.displayContent = normalizeText(feedItem.feedContent);
                    } else {
                        feedItem.displayContent = htmlToText(feedItem.feedContent);
                    }
                }

                JSONArray files = jObj.optJSONArray("files");
                if (files != null) {
                    for(int k = 0; k < files.length(); k++) {
                        JSONObject e = files.getJSONObject(k);
                        // Channel feeds keep only file attachments.
                        int contentType = e.optInt("contentType");
                        if (contentType == 10) {
                            TTTalkContent.FeedAttachFile feedAttachFile = new TTTalkContent.FeedAttachFile();
                            feedAttachFile.feedId = feedItem.feedId;
                            feedAttachFile.fileId = e.optString("fileId");
                            // The fallback name applies only when fileName is absent; an empty
                            // string present in the response is kept as is, unlike on the
                            // streaming path.
                            feedAttachFile.fileName = e.optString("fileName", "Unknown.dat");
                            feedAttachFile.fileSize = e.optLong("fileSize", 0);
                            feedAttachFile.webUrl = e.optString("webUrl");
                            feedItem.addFile(feedAttachFile);
                        }
                    }
                }

            } else {
                feedItem.feedType = 0;
                // optString returns "" when absent, keeping the equals call on the registering
                // user below free of nulls.
                feedItem.registerUserId = jObj.optString("regUserId");

                JSONArray recipients = jObj.optJSONArray("feedShareList");
                if (recipients != null) {
                    for (int k=0; k<recipients.length(); k++) {
                        JSONObject o = recipients.getJSONObject(k);
                        String sRecptId = o.optString("userGrpId");
                        String sShareType = o.optString("shareType");
                        String sUserGrpName = o.optString("userGrpName");
                        if (TextUtils.isEmpty(sRecptId) || TextUtils.isEmpty(sShareType)) {
                            Logger.warn("MTHINK", "ResponseFeed.parse - recptId is NULL");
                            continue;
                        }
                        TTTalkContent.FeedRecipient feedRecipient = new TTTalkContent.FeedRecipient();
                        feedRecipient.id = sRecptId;

                        if (sShareType.equals("G")) {
                            // Recipient type is GROUP
                            TTTalkContent.GroupInfo groupinfo = contentStore.getGroup(sRecptId);
                            if (groupinfo != null) {
                                feedRecipient.name = groupinfo.name; // Update name.
                                feedRecipient.detail = groupinfo.detail;
                                if (groupinfo.type == 10) {
                                    feedRecipient.type = 10;
                                    feedRecipient.subtitle = primaryUserId;
                                } else {
                                    feedRecipient.type = 20;
                                    feedRecipient.subtitle = secondaryUserId;
                                }
                            } else {
                                feedRecipient.type = 1;
                                feedRecipient.name = sUserGrpName;
                            }

                            feedItem.recipients.add(feedRecipient);
                        } else {
                            // Recipient type is User
                            // The registering user is not added as a recipient.
                            if (feedItem.registerUserId.equals(feedRecipient.id)) {
                                continue;
                            }

                            TTTalkContent.UserInfo userInfo = contentStore.getUser(sRecptId);
                            if (userInfo != null) {
                                feedRecipient.name = userInfo.name;
                                feedRecipient.subtitle = userInfo.subtitle;
                                feedRecipient.detail = userInfo.department;
                            } else {
                                feedRecipient.name = sUserGrpName;
                            }
                            feedRecipient.type = 0;

                            feedItem.recipients.add(feedRecipient);
                        }
                    }
                }

                // Fills in the registering user's display details when the store knows that user.
                TTTalkContent.UserInfo userInfo = contentStore.getUser(feedItem.registerUserId);
                if (userInfo != null) {
                    feedItem.registerUserName = userInfo.name;
                    feedItem.registerUserThumbUrl = userInfo.thumbUrl;
                    feedItem.registerUserDepartment = userInfo.department;
                }

                // Same rule as the channel branch: only 1 counts as HTML.
                feedItem.isHtml = jObj.optInt("htmlYn") == 1 ? 1 : 0;

                if (!TextUtils.isEmpty(feedItem.feedContent)) {
                    if (feedItem.isHtml == 1) {
                        feedItem.displayContent = normalizeText(feedItem.feedContent);
                    } else {
                        feedItem.displayContent = htmlToText(feedItem.feedContent);
                    }
                }

                // Schedule dates are formatted even when a key is absent and reads as 0.
                JSONObject scheduleObject = jObj.optJSONObject("schedule");
                if (scheduleObject != null) {
                    feedItem.startDate = scheduleObject.optLong("startDate");
                    feedItem.endDate = scheduleObject.optLong("endDate");
                    feedItem.allDay = (scheduleObject.optInt("alldayYn") == 1);
                    feedItem.repeatOption = scheduleObject.optInt("repeatOpt");
                    feedItem.startDateText = TTTalkContent.formatDate(feedItem.startDate);
                    feedItem.endDateText = TTTalkContent.formatDate(feedItem.endDate);
                }

                // Coordinates are collected first and applied only through a contentType 50 entry
                // in files. For example, gpsInfo with latitude 37.5 and longitude 127.0, plus one
                // files entry of type 50, gives one place carrying both. gpsInfo alone gives no
                // place.
                double latitude = 0, longitude = 0;
                String sAddress = null;
                JSONObject gpsInfoObject = jObj.optJSONObject("gpsInfo");
                if (gpsInfoObject != null) {
                    latitude = gpsInfoObject.optDouble("latitude", 0.0);
                    longitude = gpsInfoObject.optDouble("longitude", 0.0);
                    // addr reads as "" when absent, not null.
                    sAddress = gpsInfoObject.optString("addr");
                }

                // Unlike the streaming path, every attachment built here gets the feed id
                // immediately, because feedId was read before this point.
                JSONArray files = jObj.optJSONArray("files");
                if (files != null) {
                    for(int k = 0; k < files.length(); k++) {
                        JSONObject e = files.getJSONObject(k);
                        int contentType = e.optInt("contentType");
                        // A missing contentType reads as 0, falls to default and is dropped.
                        switch (contentType) {
                            case 10: {
                                TTTalkContent.FeedAttachFile feedAttachFile = new TTTalkContent.FeedAttachFile();
                                feedAttachFile.feedId = feedItem.feedId;
                                feedAttachFile.fileId = e.optString("fileId");
                                feedAttachFile.fileName = e.optString("fileName", "Unknown.dat");
                                feedAttachFile.fileSize = e.optLong("fileSize", 0);
                                feedAttachFile.webUrl = e.optString("webUrl");
                                feedItem.addFile(feedAttachFile);
                                break;
                            }
                            case 20: {
                                TTTalkContent.FeedAttachImage feedAttachImage = new TTTalkContent.FeedAttachImage();
                                feedAttachImage.feedId = feedItem.feedId;
                                feedAttachImage.fileId = e.optString("fileId");
                                feedAttachImage.fileName = e.optString("fileName", "Unknown.dat");
                                feedAttachImage.fileSize = e.optLong("fileSize", 0);
                                feedAttachImage.width = e.optInt("width", 0);
                                feedAttachImage.height = e.optInt("height", 0);
                                feedAttachImage.webUrl = e.optString("webUrl");
                                feedAttachImage.thumbUrl = e.optString("thumbUrl");
                                feedItem.addMedia(feedAttachImage);
                                break;
                            }
                            case 30: {
                                TTTalkContent.FeedAttachVideo feedAttachVideo = new TTTalkContent.FeedAttachVideo();
                                feedAttachVideo.feedId = feedItem.feedId;
                                feedAttachVideo.fileId = e.optString("fileId");
                                feedAttachVideo.fileName = e.optString("fileName", "Unknown.dat");
                                feedAttachVideo.fileSize = e.optLong("fileSize", 0);
                                feedAttachVideo.webUrl = e.optString("webUrl");
                                feedAttachVideo.thumbUrl = e.optString("thumbUrl");
                                feedItem.addMedia(feedAttachVideo);
                                break;
                            }
                            case 50: {
                                // A place entry is dropped unless both coordinates from gpsInfo
                                // are non-zero, so a place at latitude 0 or longitude 0 is never
                                // kept.
                                if (latitude != 0.0 && longitude != 0.0) {
                                    TTTalkContent.FeedAttachPlace feedAttachPlace = new TTTalkContent.FeedAttachPlace();
                                    feedAttachPlace.feedId = feedItem.feedId;
                                    feedAttachPlace.fileId = e.optString("fileId");
                                    feedAttachPlace.fileName = e.optString("fileName", "Unknown.dat");
                                    feedAttachPlace.fileSize = e.optLong("fileSize", 0);
                                    feedAttachPlace.webUrl = e.optString("webUrl");
                                    feedAttachPlace.address = sAddress;
                                    feedAttachPlace.latitude = latitude;
                                    feedAttachPlace.longitude = longitude;
                                    feedItem.setPlace(feedAttachPlace);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            // Reached for every feed type, including a share whose inner parse failed.
            return feedItem;
        } catch (Exception e) {
            // Any throw outside the nested share try lands here, such as a non-object recipient or
            // file entry.
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return null;
    }

    /**
     * Streams {"list":[...]} one feed object at a time, reading each key where it stands and
     * handing nested arrays and objects to the parse helpers. Values are consumed as they arrive,
     * so fields whose meaning depends on feedType are read correctly only when feedType comes
     * earlier in the object; per-type fix-ups that need the whole object run after endObject. Each
     * item is appended as its object closes, so after an exception the items already read remain
     * and feedCount is not updated.
     */
    public FeedListParser parseFeedList(JsonReader jr) {

        try {

            jr.beginObject();
            while (jr.hasNext()) {

                String name = jr.nextName();
                // A null list is skipped like any unknown key and yields no feeds.
                if (name.equals("list") && isNotNull(jr)) {
                    jr.beginArray();
                    while (jr.hasNext()) {

                        TTTalkContent.FeedItem feedItem = new TTTalkContent.FeedItem();

                        TTTalkContent.FeedItem sharedFeedItem = null;
                        // With no feedType key, this default of 1 falls through to the final else
                        // branch, and the item becomes output type 0.
                        int feedType = 1;

                        jr.beginObject();
                        while (jr.hasNext()) {

                            // Reuses the outer name variable; the top-level loop reads a fresh
                            // name on its next pass, so this does no harm.
                            name = jr.nextName();
                            if (name.equals("feedType") && isNotNull(jr)) {
                                feedType = jr.nextInt();
                            } else if (name.equals("feedShareList") && isNotNull(jr)) {
                                // Recipients are resolved as soon as the array is read, but
                                // removal of the registering user waits until the whole object has
                                // been read.
                                parseRecipients(jr, feedItem);
                            } else if (name.equals("feedId") && isNotNull(jr)) {
                                feedItem.feedId = jr.nextString();
                            } else if (name.equals("regUserId") && isNotNull(jr)) {
                                feedItem.registerUserId = jr.nextString();
                            } else if (name.equals("regDatetime") && isNotNull(jr)) {
                                feedItem.regDatetime = jr.nextLong();
                            } else if (name.equals("updDatetime") && isNotNull(jr)) {
                                feedItem.updDatetime = jr.nextLong();
                            } else if (name.equals("chnlId") && isNotNull(jr)) {
                                // chnlId is taken only if feedType 2 was already read. If it
                                // arrives before feedType, it is skipped, and registerUserId keeps
                                // any regUserId value or stays unset.
                                if (feedType == 2) {
                                    feedItem.registerUserId = jr.nextString();
                                } else {
                                    jr.skipValue();
                                }
                            } else if (name.equals("hashtags") && isNotNull(jr)) {
                                parseHashtags(jr, feedItem);
                            } else if (name.equals("feedTitle") && isNotNull(jr)) {
                                feedItem.feedTitle = jr.nextString();
                            } else if (name.equals("htmlYn") && isNotNull(jr)) {
                                int textCodeType = jr.nextInt();
                                if (textCodeType == 1) {
                                    feedItem.isHtml = 1;
                                } else {
                                    feedItem.isHtml = 0;
                                }
                            } else if (name.equals("feedContent") && isNotNull(jr)) {
                                // Same ordering rule: feedContent is parsed as a nested shared
                                // feed only when feedType 3 came first; otherwise it is stored as
                                // plain content.
                                if (feedType == 3) {
                                    try {
                                        String content = jr.nextString();
                                        JSONObject shareObject = new JSONObject(content);
                                        // A malformed string throws in the JSONObject constructor
                                        // and is logged here, leaving sharedFeedItem null. A
                                        // failure inside parseFeedObject instead returns null
                                        // after markFailed.
                                        sharedFeedItem = parseFeedObject(shareObject);
                                    } catch (Exception e) {
                                        Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
                                    }
                                } else {
                                    feedItem.feedContent = jr.nextString();
                                }
                            } else if (name.equals("commentCnt") && isNotNull(jr)) {
                                feedItem.commentCount = jr.nextInt();
                            } else if (name.equals("sympCnt") && isNotNull(jr)) {
                                feedItem.likeCount = jr.nextInt();
                            } else if (name.equals("sympYn") && isNotNull(jr)) {
                                feedItem.liked = (jr.nextInt() == 1);
                            } else if (name.equals("bookMarkYn") && isNotNull(jr)) {
                                feedItem.bookmarked = (jr.nextInt() == 1);
                            } else if (name.equals("readYn") && isNotNull(jr)) {
                                feedItem.read = (jr.nextInt() == 1);
                            } else if (name.equals("schedule") && isNotNull(jr)) {
                                parseSchedule(jr, feedItem);
                            } else if (name.equals("gpsInfo") && isNotNull(jr)) {
                                parseGpsInfo(jr, feedItem);
                            } else if (name.equals("files") && isNotNull(jr)) {
                                parseAttachments(jr, feedItem);
                            } else if (name.equals("delYn") && isNotNull(jr)) {
                                // Only 1 marks the item deleted, with state 2; any other value
                                // leaves deleteState as it was.
                                if (jr.nextInt() == 1) {
                                    feedItem.deleteState = 2;
                                }
                            } else {
                                jr.skipValue();
                            }
                        }
                        jr.endObject();

                        if (feedType == 3) {
                            feedItem.feedType = 2;
                            // The registering user is not listed as a recipient.
                            for (TTTalkContent.FeedRecipient feedRecipient : feedItem.recipients) {
                                if (feedRecipient.type == 0 &&
                                        feedItem.registerUserId.equals(feedRecipient.id)) {
                                    feedItem.recipients.remove(feedRecipient);
                                    break;
                                }
                            }

                            // Get user detail from the content store.
                            TTTalkContent.UserInfo userInfo = contentStore.getUser(feedItem.registerUserId);
                            if (userInfo != null) {
                                feedItem.registerUserName = userInfo.name;
                                feedItem.registerUserThumbUrl = userInfo.thumbUrl;
                                feedItem.registerUserDepartment = userInfo.department;
                            }

                            // When nested parsing failed or feedContent was absent, the item keeps
                            // only the outer fields and gets no owner, display text or shared
                            // attachments.
                            if (sharedFeedItem != null) {
                                // The inner item came from parseFeedObject, so its type 1 means a
                                // channel feed whose registerUserId is a channel id.
                                if (sharedFeedItem.feedType == 1) {
                                    TTTalkContent.Channel channel = contentStore.getChannel(sharedFeedItem.registerUserId);
                                    if (channel != null) {
                                        feedItem.setOwner(sharedFeedItem.feedId, 1,
                                                channel.id,
                                                channel.name,
                                                channel.department,
                                                sharedFeedItem.regDatetime);
                                    } else {
                                        feedItem.setOwner(sharedFeedItem.feedId, 1,
                                                sharedFeedItem.registerUserId,
                                                sharedFeedItem.registerUserName,
                                                sharedFeedItem.registerUserDepartment,
                                                sharedFeedItem.regDatetime);
                                    }
                                } else {
                                    TTTalkContent.UserInfo user = contentStore.getUser(sharedFeedItem.registerUserId);
                                    if (user != null) {
                                        feedItem.setOwner(sharedFeedItem.feedId, 0,
                                                user.id,
                                                user.name,
                                                user.department,
                                                sharedFeedItem.regDatetime);
                                    } else {
                                        feedItem.setOwner(sharedFeedItem.feedId, 0,
                                                sharedFeedItem.registerUserId,
                                                sharedFeedItem.registerUserName,
                                                sharedFeedItem.registerUserDepartment,
                                                sharedFeedItem.regDatetime);
                                    }
                                }

                                // isHtml follows the inner feed, replacing any htmlYn read from
                                // the outer object.
                                feedItem.isHtml = sharedFeedItem.isHtml;
                                if (!TextUtils.isEmpty(sharedFeedItem.feedContent)) {
                                    if (sharedFeedItem.isHtml == 1) {
                                        feedItem.displayContent = normalizeText(sharedFeedItem.feedContent);
                                    } else {
                                        feedItem.displayContent = htmlToText(sharedFeedItem.feedContent);
                                    }
                                }

                                // The outer feedContent was never set on this path, because the
                                // string was consumed as the nested feed; it now takes the inner
                                // content.
                                feedItem.feedContent = sharedFeedItem.feedContent;

                                // The inner attachment objects are moved, and their feedId is
                                // rewritten to the outer feed id.
                                if (sharedFeedItem.hasImages()) {
                                    for (TTTalkContent.FeedAttachImage feedAttachment : sharedFeedItem.getImages()) {
                                        feedAttachment.feedId = feedItem.feedId;
                                        feedItem.addMedia(feedAttachment);
                                    }
                                }

                                if (sharedFeedItem.hasFiles()) {
                                    for (TTTalkContent.FeedAttachFile feedAttachment : sharedFeedItem.getFiles()) {
                                        feedAttachment.feedId = feedItem.feedId;
                                        feedItem.addFile(feedAttachment);
                                    }
                                }

                                // An inner place is kept only if isValid accepts it; otherwise the
                                // outer place is cleared.
                                TTTalkContent.FeedAttachPlace feedAttachment = sharedFeedItem.getPlace();
                                if (feedAttachment != null) {
                                    if (feedAttachment.isValid()) {
                                        feedAttachment.feedId = feedItem.feedId;
                                        feedItem.setPlace(feedAttachment);
                                    } else {
                                        feedItem.setPlace(null);
                                    }
                                }

                            } else {
                                Logger.warn(TAG, "[NAVER GET HERE] parse - FEED_TYPE_SHARE, share is null !!!");
                            }
                        } else if (feedType == 2) {
                            feedItem.feedType = 1;
                            // Get channel detail from the content store.
                            TTTalkContent.Channel channel = contentStore.getChannel(feedItem.registerUserId);
                            if (channel != null) {
                                feedItem.registerUserName = channel.name;
                                feedItem.registerUserDepartment = channel.department;
                            }

                            if (!TextUtils.isEmpty(feedItem.feedContent)) {
                                if (feedItem.isHtml == 1) {
                                    feedItem.displayContent = normalizeText(feedItem.feedContent);
                                } else {
                                    feedItem.displayContent = htmlToText(feedItem.feedContent);
                                }
                            }

                            // Channel feeds keep no place attachment.
                            feedItem.setPlace(null);
                            // File attachments were built by parseAttachments before feedId was
                            // necessarily known, so the id is stamped on them now.
                            if (feedItem.hasFiles()) {
                                for(TTTalkContent.FeedAttachFile feedAttachment : feedItem.getFiles()) {
                                    feedAttachment.feedId = feedItem.feedId;
                                }
                            }
                        } else {
                            feedItem.feedType = 0;
                            // Same registering-user removal as the share branch, with the same
                            // reason for waiting until after endObject.
                            for (TTTalkContent.FeedRecipient feedRecipient : feedItem.recipients) {
                                if (feedRecipient.type == 0 &&
                                        feedItem.registerUserId.equals(feedRecipient.id)) {
                                    feedItem.recipients.remove(feedRecipient);
                                    break;
                                }
                            }

                            // Get user detail from the content store.
                            TTTalkContent.UserInfo userInfo = contentStore.getUser(feedItem.registerUserId);
                            if (userInfo != null) {
                                feedItem.registerUserName = userInfo.name;
                                feedItem.registerUserThumbUrl = userInfo.thumbUrl;
                                feedItem.registerUserDepartment = userInfo.department;
                            }
                            feedItem.displayContent = htmlToText(feedItem.feedContent);

                            // feedId is stamped on after the object closes, because the feedId key
                            // may follow files.
                            if (feedItem.hasImages()) {
                                for(TTTalkContent.FeedAttachImage feedAttachment : feedItem.getImages()) {
                                    feedAttachment.feedId = feedItem.feedId;
                                }
                            }
                            if (feedItem.hasFiles()) {
                                for(TTTalkContent.FeedAttachFile feedAttachment : feedItem.getFiles()) {
                                    feedAttachment.feedId = feedItem.feedId;
                                }
                            }

                            // When content is present, this replaces the display text set above
                            // using the htmlYn rule: 1 goes to normalizeText, anything else to
                            // htmlToText.
                            if (!TextUtils.isEmpty(feedItem.feedContent)) {
                                if (feedItem.isHtml == 1) {
                                    feedItem.displayContent = normalizeText(feedItem.feedContent);
                                } else {
                                    feedItem.displayContent = htmlToText(feedItem.feedContent);
                                }
                            }

                            // A place assembled from gpsInfo and a contentType 50 entry gets the
                            // feed id only if isValid accepts it; otherwise it is removed from the
                            // item.
                            TTTalkContent.FeedAttachPlace feedAttachPlace = feedItem.getPlace();
                            if (feedAttachPlace != null) {
                                if (feedAttachPlace.isValid()) {
                                    feedAttachPlace.feedId = feedItem.feedId;
                                } else {
                                    feedItem.setPlace(null);
                                }
                            }
                        }
                        // Added even when a share's inner feed failed. If no feedId was read, the
                        // item is still added, and the set then holds a null entry.
                        feeds.add(feedItem);
                        feedIds.add(feedItem.feedId);
                    }
                    jr.endArray();
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();

            // Only reached when the whole stream was read without an exception.
            feedCount = feeds.size();
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "parse - mFeeds Count=" + feeds.size());
            }
        } catch (Exception e) {
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }

    /**
     * Non-streaming entry point: loads the whole string into org.json and runs parseFeedObject on
     * each list entry. A missing list returns at once without touching feedCount, and entries for
     * which parseFeedObject returns null are skipped. A non-object entry throws from
     * getJSONObject, which stops the loop, keeps earlier items and leaves feedCount unchanged.
     */
    @Override
    public FeedListParser parse(String json) {

        try {
            JSONObject jo = new JSONObject(json);
            JSONArray list = jo.optJSONArray("list");
            if (list == null) {
                // An empty or absent list is not a failure; the parser is returned with its
                // earlier results intact.
                return this;
            }

            for (int i = 0; i < list.length(); i++) {

                // A feed that fails inside parseFeedObject has already caused markFailed, yet the
                // loop goes on with the remaining entries.
                TTTalkContent.FeedItem feedItem = parseFeedObject(list.getJSONObject(i));
                if (feedItem != null) {
                    feeds.add(feedItem);
                    feedIds.add(feedItem.feedId);
                }
            }

            feedCount = feeds.size();

            if (Logger.debugEnabled) {
                Logger.debug(TAG, "parse - mFeeds Count=" + feeds.size());
            }
        } catch (Exception e) {
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }

    /**
     * Parses the feed nested inside a share's feedContent, following the field rules of
     * parseFeedObject's channel and individual branches. An inner share (type 3) only logs a
     * warning and returns the common fields and hashtags, with no type, registering user, text or
     * attachments set. Returns null only after its own body throws and markFailed has been called.
     */
    public TTTalkContent.FeedItem parseSharedFeed(JSONObject jObj) {

        try {
            TTTalkContent.FeedItem sharingFeedItem = new TTTalkContent.FeedItem();
            sharingFeedItem.feedId = jObj.optString("feedId");
            sharingFeedItem.feedContent = jObj.optString("feedContent");
            sharingFeedItem.regDatetime = jObj.optLong("regDatetime");
            sharingFeedItem.updDatetime = jObj.optLong("updDatetime");
            sharingFeedItem.commentCount = jObj.optInt("commentCnt");
            sharingFeedItem.likeCount = jObj.optInt("sympCnt");
            sharingFeedItem.liked = (jObj.optInt("sympYn") == 1);
            sharingFeedItem.bookmarked = (jObj.optInt("bookMarkYn") == 1);
            sharingFeedItem.read =  (jObj.optInt("readYn") == 1);

            JSONArray hashtags = jObj.optJSONArray("hashtags");
            String hashtag;
            if (hashtags != null) {
                for(int k = 0; k < hashtags.length(); k++) {
                    hashtag = hashtags.optString(k);
                    if (!TextUtils.isEmpty(hashtag)) {
                        sharingFeedItem.addHashtag(hashtag);
                    }
                }
            }

            // A missing feedType reads as 0 and takes the individual branch.
            int feedType =  jObj.optInt("feedType");
            if (feedType == 3) {
                // A shared feed is not expected to be a share itself.
                Logger.warn(TAG, "parseShare - feedType == FEED_TYPE_SHARE ");
            } else if (feedType == 2) {
                // As in parseFeedObject, the channel id goes into registerUserId; the share code
                // checks type 1 to look it up as a channel.
                sharingFeedItem.feedType = 1;
                sharingFeedItem.registerUserId = jObj.optString("chnlId"); // Channel Id
                sharingFeedItem.feedTitle = jObj.optString("feedTitle");
                JSONArray recipients = jObj.optJSONArray("feedShareList");
                if (recipients != null) {
                    for (int k=0; k<recipients.length(); k++) {
                        JSONObject o = recipients.getJSONObject(k);
                        String sRecptId = o.optString("userGrpId");
                        String sShareType = o.optString("shareType");
                        String sUserGrpName = o.optString("userGrpName");
                        if (TextUtils.isEmpty(sRecptId) || TextUtils.isEmpty(sShareType)) {
                            Logger.warn("MTHINK", "ResponseFeed.parse - recptId is NULL");
                            continue;
                        }
                        TTTalkContent.FeedRecipient feedRecipient = new TTTalkContent.FeedRecipient();
                        feedRecipient.id = sRecptId;

                        if (sShareType.equals("G")) {
                            // Recipient type is GROUP
                            TTTalkContent.GroupInfo groupinfo = contentStore.getGroup(sRecptId);
                            if (groupinfo != null) {
                                feedRecipient.name = groupinfo.name; // Update name.
                                feedRecipient.detail = groupinfo.detail;
                                if (groupinfo.type == 10) {
                                    feedRecipient.type = 10;
                                    feedRecipient.subtitle = primaryUserId;
                                } else {
                                    feedRecipient.type = 20;
                                    feedRecipient.subtitle = secondaryUserId;
                                }
                            } else {
                                feedRecipient.name = sUserGrpName;
                            }
                        } else {
                            // Recipient type is User
                            TTTalkContent.UserInfo userInfo = contentStore.getUser(sRecptId);
                            if (userInfo != null) {
                                feedRecipient.name = userInfo.name;
                                feedRecipient.subtitle = userInfo.subtitle;
                                feedRecipient.detail = userInfo.department;
                            } else {
                                feedRecipient.name = sUserGrpName;
                            }
                            feedRecipient.type = 0;
                        }
                        sharingFeedItem.recipients.add(feedRecipient);
                    }
                }

                // Get channel detail from the content store.
                TTTalkContent.Channel channel = contentStore.getChannel(sharingFeedItem.registerUserId);
                if (channel != null) {
                    sharingFeedItem.registerUserName = channel.name;
                    sharingFeedItem.registerUserDepartment = channel.department;
                } else {
                    // Without a stored channel, the name falls back to regUserName or "".
                    sharingFeedItem.registerUserName = jObj.optString("regUserName", "");
                }

                sharingFeedItem.isHtml = jObj.optInt("htmlYn") == 1 ? 1 : 0;

                if (!TextUtils.isEmpty(sharingFeedItem.feedContent)) {
                    if (sharingFeedItem.isHtml == 1) {
                        sharingFeedItem.displayContent = normalizeText(sharingFeedItem.feedContent);
                    } else {
                        sharingFeedItem.displayContent = htmlToText(sharingFeedItem.feedContent);
                    }
                }

                JSONArray files = jObj.optJSONArray("files");
                if (files != null) {
                    for(int k = 0; k < files.length(); k++) {
                        JSONObject e = files.getJSONObject(k);
                        // Only contentType 10 survives for a channel feed; every other value,
                        // including a missing one read as 0, is ignored.
                        int contentType = e.optInt("contentType");
                        switch (contentType) {
                            case 10: {
                                TTTalkContent.FeedAttachFile feedAttachFile = new TTTalkContent.FeedAttachFile();
                                feedAttachFile.feedId = sharingFeedItem.feedId;
                                feedAttachFile.fileId = e.optString("fileId");
                                feedAttachFile.fileName = e.optString("fileName", "Unknown.dat");
                                feedAttachFile.fileSize = e.optLong("fileSize", 0);
                                feedAttachFile.webUrl = e.optString("webUrl");
                                sharingFeedItem.addFile(feedAttachFile);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else {
                sharingFeedItem.feedType = 0;
                // optString returns "" when absent, so the equals call on the registering user
                // below never sees a null.
                sharingFeedItem.registerUserId = jObj.optString("regUserId");

                JSONArray recipients = jObj.optJSONArray("feedShareList");
                if (recipients != null) {
                    for (int k=0; k<recipients.length(); k++) {
                        JSONObject o = recipients.getJSONObject(k);
                        String sRecptId = o.optString("userGrpId");
                        String sShareType = o.optString("shareType");
                        String sUserGrpName = o.optString("userGrpName");
                        if (TextUtils.isEmpty(sRecptId) || TextUtils.isEmpty(sShareType)) {
                            Logger.warn("MTHINK", "ResponseFeed.parse - recptId is NULL");
                            continue;
                        }
                        TTTalkContent.FeedRecipient feedRecipient = new TTTalkContent.FeedRecipient();
                        feedRecipient.id = sRecptId;

                        if (sShareType.equals("G")) {
                            // Recipient type is GROUP
                            TTTalkContent.GroupInfo groupinfo = contentStore.getGroup(sRecptId);
                            if (groupinfo != null) {
                                feedRecipient.name = groupinfo.name; // Update name.
                                feedRecipient.detail = groupinfo.detail;
                                if (groupinfo.type == 10) {
                                    feedRecipient.type = 10;
                                    feedRecipient.subtitle = primaryUserId;
                                } else {
                                    feedRecipient.type = 20;
                                    feedRecipient.subtitle = secondaryUserId;
                                }
                            } else {
                                feedRecipient.type = 1;
                                feedRecipient.name = sUserGrpName;
                            }

                            sharingFeedItem.recipients.add(feedRecipient);
                        } else {
                            // Recipient type is User
                            // The registering user is not added as a recipient.
                            if (sharingFeedItem.registerUserId.equals(feedRecipient.id)) {
                                continue;
                            }

                            TTTalkContent.UserInfo userInfo = contentStore.getUser(sRecptId);
                            if (userInfo != null) {
                                feedRecipient.name = userInfo.name;
                                feedRecipient.subtitle = userInfo.subtitle;
                                feedRecipient.detail = userInfo.department;
                            } else {
                                feedRecipient.name = sUserGrpName;
                            }
                            feedRecipient.type = 0;

                            sharingFeedItem.recipients.add(feedRecipient);
                        }
                    }
                }

                // Only name and department are copied. Share owners are built from registerUserId,
                // registerUserName, registerUserDepartment and regDatetime, so no thumbnail is
                // needed here.
                TTTalkContent.UserInfo userInfo = contentStore.getUser(sharingFeedItem.registerUserId);
                if (userInfo != null) {
                    sharingFeedItem.registerUserName = userInfo.name;
                    sharingFeedItem.registerUserDepartment = userInfo.department;
                }

                sharingFeedItem.isHtml = jObj.optInt("htmlYn") == 1 ? 1 : 0;

                if (!TextUtils.isEmpty(sharingFeedItem.feedContent)) {
                    if (sharingFeedItem.isHtml == 1) {
                        sharingFeedItem.displayContent = normalizeText(sharingFeedItem.feedContent);
                    } else {
                        sharingFeedItem.displayContent = htmlToText(sharingFeedItem.feedContent);
                    }
                }

                JSONObject scheduleObject = jObj.optJSONObject("schedule");
                if (scheduleObject != null) {
                    sharingFeedItem.startDate = scheduleObject.optLong("startDate");
                    sharingFeedItem.endDate = scheduleObject.optLong("endDate");
                    sharingFeedItem.allDay = (scheduleObject.optInt("alldayYn") == 1);
                    sharingFeedItem.repeatOption = scheduleObject.optInt("repeatOpt");
                    sharingFeedItem.startDateText = TTTalkContent.formatDate(sharingFeedItem.startDate);
                    sharingFeedItem.endDateText = TTTalkContent.formatDate(sharingFeedItem.endDate);
                }

                // Same coordinate rule as parseFeedObject: a place comes only from a contentType
                // 50 entry in files, and only when both gpsInfo coordinates are non-zero.
                double latitude = 0, longitude = 0;
                String sAddress = null;
                JSONObject gpsInfoObject = jObj.optJSONObject("gpsInfo");
                if (gpsInfoObject != null) {
                    latitude = gpsInfoObject.optDouble("latitude", 0.0);
                    longitude = gpsInfoObject.optDouble("longitude", 0.0);
                    sAddress = gpsInfoObject.optString("addr");
                }

                JSONArray files = jObj.optJSONArray("files");
                if (files != null) {
                    for(int k = 0; k < files.length(); k++) {
                        JSONObject e = files.getJSONObject(k);
                        int contentType = e.optInt("contentType");
                        switch (contentType) {
                            case 10: {
                                TTTalkContent.FeedAttachFile feedAttachFile = new TTTalkContent.FeedAttachFile();
                                feedAttachFile.feedId = sharingFeedItem.feedId;
                                feedAttachFile.fileId = e.optString("fileId");
                                feedAttachFile.fileName = e.optString("fileName", "Unknown.dat");
                                feedAttachFile.fileSize = e.optLong("fileSize", 0);
                                feedAttachFile.webUrl = e.optString("webUrl");
                                sharingFeedItem.addFile(feedAttachFile);
                                break;
                            }
                            case 20: {
                                TTTalkContent.FeedAttachImage feedAttachImage = new TTTalkContent.FeedAttachImage();
                                feedAttachImage.feedId = sharingFeedItem.feedId;
                                feedAttachImage.fileId = e.optString("fileId");
                                feedAttachImage.fileName = e.optString("fileName", "Unknown.dat");
                                feedAttachImage.fileSize = e.optLong("fileSize", 0);
                                feedAttachImage.width = e.optInt("width", 0);
                                feedAttachImage.height = e.optInt("height", 0);
                                feedAttachImage.webUrl = e.optString("webUrl");
                                feedAttachImage.thumbUrl = e.optString("thumbUrl");
                                sharingFeedItem.addMedia(feedAttachImage);
                                break;
                            }
                            case 30: {
                                TTTalkContent.FeedAttachVideo feedAttachVideo = new TTTalkContent.FeedAttachVideo();
                                feedAttachVideo.feedId = sharingFeedItem.feedId;
                                feedAttachVideo.fileId = e.optString("fileId");
                                feedAttachVideo.fileName = e.optString("fileName", "Unknown.dat");
                                feedAttachVideo.fileSize = e.optLong("fileSize", 0);
                                feedAttachVideo.webUrl = e.optString("webUrl");
                                feedAttachVideo.thumbUrl = e.optString("thumbUrl");
                                sharingFeedItem.addMedia(feedAttachVideo);
                                break;
                            }
                            case 50: {
                                if (latitude != 0.0 && longitude != 0.0) {
                                    TTTalkContent.FeedAttachPlace feedAttachPlace = new TTTalkContent.FeedAttachPlace();
                                    feedAttachPlace.feedId = sharingFeedItem.feedId;
                                    feedAttachPlace.fileId = e.optString("fileId");
                                    feedAttachPlace.fileName = e.optString("fileName", "Unknown.dat");
                                    feedAttachPlace.fileSize = e.optLong("fileSize", 0);
                                    feedAttachPlace.webUrl = e.optString("webUrl");
                                    feedAttachPlace.address = sAddress;
                                    feedAttachPlace.latitude = latitude;
                                    feedAttachPlace.longitude = longitude;
                                    sharingFeedItem.setPlace(feedAttachPlace);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            // Every attachment built here already carries this inner feed's id; the share code
            // rewrites it to the outer id when it moves them.
            return sharingFeedItem;
        } catch (Exception e) {
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return null;
    }

    /**
     * Replaces the list contents in place, so a list obtained earlier from getFeeds sees the
     * change. feedIds and feedCount keep the values the last parse set.
     */
    public void replaceFeeds(Collection<TTTalkContent.FeedItem> replacement) {
        feeds.clear();
        feeds.addAll(replacement);
    }

    /**
     * Peeks without consuming anything, so the caller must still read or skip the value
     * afterwards.
     */
    private boolean isNotNull(JsonReader jr) throws IOException {
        return jr.peek() != JsonToken.NULL;
    }

    /**
     * Count from the last completed parse, not the current size of the live list.
     */
    public int getFeedCount() {
        return feedCount;
    }

    /**
     * Builds a new array on each call, with one entry per distinct id, in the set's iteration
     * order rather than list order.
     */
    public String[] getFeedIds() {
        return feedIds.toArray(new String[0]);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this parser's
     * results.
     */
    public ArrayList<TTTalkContent.FeedItem> getFeeds() {
        return feeds;
    }
}
