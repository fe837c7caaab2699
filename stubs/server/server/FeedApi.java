/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): feeds and their comments (app.http.ServerApis
 * fetchFeeds / fetchFeedsByGroup / fetchMyFeeds / fetchBookmarks / fetchHashtagFeeds /
 * fetchChannelFeeds, fetchFeedDetail, postFeed, updateFeed, deleteFeed, shareFeed, likeFeed /
 * deleteFeedSymp, setFeedBookmark, fetchFeedComments, postComment, updateComment, deleteComment).
 * Attachments are the uploads of FileApi sent under the post's fileKey.
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Keeps feeds as JSON objects in the store's feed map, keyed by feedId, and serves them through
 * the routes that register binds to handler methods. Almost every handler passes a feed through
 * liveFeed, which throws ApiError 404/40025 when the feed is missing or delYn is 1, and 403/40300
 * when the caller is not its author, a subscriber of its type-2 channel, or reached by its shares.
 * Delete only sets delYn, and a share is a new type-3 feed whose feedContent is sent as the
 * original's feedJson text. List routes filter the live feeds, sort them newest first, and cut a
 * page counted from 1. Likes, bookmarks and readers are id arrays rebuilt by mark, and comments
 * live in the feed's own comments array.
 */
public final class FeedApi {

    private FeedApi() {
    }

    static void register(TTTalkServer s) {
        s.route("GET", "/rest/feed/{email}/{isBack}/{feedId}/{pageSize}/{pageNo}", TTTalkServer.GZIP, FeedApi::feedList);
        s.route("GET", "/rest/feed/my/{email}/{pageSize}/{pageNo}", TTTalkServer.GZIP, FeedApi::myFeeds);
        s.route("GET", "/rest/feed/bookmark/{userId}/{pageSize}/{pageNo}", TTTalkServer.GZIP, FeedApi::bookmarkList);
        s.route("GET", "/rest/feed/hashtag", TTTalkServer.GZIP, FeedApi::hashtagList);
        s.route("GET", "/rest/feed/channel/{chnlId}/{email}/{pageSize}/{pageNo}", TTTalkServer.GZIP, FeedApi::channelFeeds);
        s.route("GET", "/rest/feed/{feedId}/{email}", 0, FeedApi::detail);
        s.route("DELETE", "/rest/feed/{feedId}/{email}", 0, FeedApi::delete);
        s.route("POST", "/rest/feed", 0, FeedApi::post);
        s.route("PUT", "/rest/feed", 0, FeedApi::update);
        s.route("POST", "/rest/feed/share", 0, FeedApi::share);
        s.route("POST", "/rest/feed/symp/{email}/{feedId}/{joinType}", 0, FeedApi::like);
        s.route("DELETE", "/rest/feed/symp/{email}/{feedId}", 0, FeedApi::unlike);
        s.route("POST", "/rest/feed/bookmark/{userId}/{feedId}", 0, FeedApi::bookmark);
        s.route("DELETE", "/rest/feed/bookmark/{userId}/{feedId}", 0, FeedApi::bookmark);
        s.route("GET", "/rest/feed/comment/{feedId}", 0, FeedApi::comments);
        s.route("POST", "/rest/feed/comment", 0, FeedApi::postComment);
        s.route("PUT", "/rest/feed/comment", 0, FeedApi::updateComment);
        s.route("DELETE", "/rest/feed/comment/{feedCmntId}/{userId}", 0, FeedApi::deleteComment);
    }

    /** Copies of the feeds the server holds of the user's writing (shares too), for a look from outside. */
    public static List<JSONObject> feedsOf(TTTalkServer server, String userId) throws Exception {
        synchronized (server.store) {
            List<JSONObject> feeds = new ArrayList<>();
            for (JSONObject feed : server.store.feeds.values()) {
                if (userId.equals(feed.optString("regUserId"))) feeds.add(new JSONObject(feed.toString()));
            }
            return feeds;
        }
    }

    /** Whether the user may see the feed: author, a share reaching the user, or a subscribed channel. */
    static boolean visible(Store store, JSONObject feed, String userId) {
        if (userId.equals(feed.optString("regUserId"))) return true;
        if (feed.optInt("feedType") == 2) {
            JSONObject channel = store.channels.get(feed.optString("chnlId"));
            return channel != null && Store.contains(channel.optJSONArray("subscribers"), userId);
        }
        return store.sharedWith(feed.optJSONArray("shares"), userId);
    }

    /**
     * A feed as FeedListParser reads one; feedType comes before chnlId and
     * feedContent, which the streaming parser needs.
     */
    static JSONObject feedJson(Store store, JSONObject feed, String caller) throws Exception {
        JSONArray shares = new JSONArray();
        JSONArray list = feed.optJSONArray("shares");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject share = list.getJSONObject(i);
            String id = share.optString("userGrpId");
            boolean group = "G".equals(share.optString("shareType"));
            JSONObject target = group ? store.groups.get(id) : store.user(id);
            shares.put(obj("shareType", group ? "G" : "P", "userGrpId", id,
                    "userGrpName", target == null ? "" : target.optString(group ? "grpName" : "userName")));
        }
        JSONObject author = store.user(feed.optString("regUserId"));
        JSONObject json = obj("feedId", feed.getString("feedId"),
                "feedType", feed.optInt("feedType", 1),
                "feedShareList", shares,
                "regUserId", feed.optString("regUserId"),
                "regUserName", author != null ? author.optString("userName") : "",
                "regDatetime", feed.optLong("regDatetime"),
                "updDatetime", feed.optLong("updDatetime"));
        if (feed.has("chnlId")) json.put("chnlId", feed.getString("chnlId"));
        JSONArray comments = feed.optJSONArray("comments");
        json.put("hashtags", feed.optJSONArray("hashtags") != null ? feed.getJSONArray("hashtags") : new JSONArray())
                .put("feedTitle", feed.optString("feedTitle"))
                .put("htmlYn", feed.optInt("htmlYn"))
                .put("feedContent", sharedContent(store, feed, caller))
                .put("commentCnt", comments != null ? comments.length() : 0)
                .put("sympCnt", feed.optJSONArray("symps") != null ? feed.getJSONArray("symps").length() : 0)
                .put("sympYn", Store.contains(feed.optJSONArray("symps"), caller) ? 1 : 0)
                .put("bookMarkYn", Store.contains(feed.optJSONArray("bookmarks"), caller) ? 1 : 0)
                .put("readYn", Store.contains(feed.optJSONArray("readers"), caller) ? 1 : 0);
        if (feed.has("schedule")) json.put("schedule", feed.getJSONObject("schedule"));
        if (feed.has("gpsInfo")) json.put("gpsInfo", feed.getJSONObject("gpsInfo"));
        json.put("files", feed.optJSONArray("files") != null ? feed.getJSONArray("files") : new JSONArray())
                .put("delYn", feed.optInt("delYn"));
        return json;
    }

    /**
     * GZ GET /rest/feed/{own email}/{isBack}/{feedId}/{pageSize}/{pageNo}: {list} of the feeds the
     * caller sees, newest first. With a reference feedId (not "0"): isBack 1 gives the older feeds,
     * 0 the newer ones. pageNo counts from 1 (0 reads as 1).
     */
    static Object feedList(Request r) throws Exception {
        String me = r.self("email");
        JSONObject ref = r.store.feeds.get(r.var("feedId"));
        boolean older = "1".equals(r.var("isBack"));
        return page(r, me, r.var("pageSize"), r.var("pageNo"), f -> {
            if (!visible(r.store, f, me)) return false;
            if (ref == null) return true;
            long t = f.optLong("regDatetime");
            long refTime = ref.optLong("regDatetime");
            return older ? t < refTime : t > refTime;
        });
    }

    /** GZ GET /rest/feed/my/{own email}/{pageSize}/{pageNo}: {list} of the caller's own feeds. */
    static Object myFeeds(Request r) throws Exception {
        String me = r.self("email");
        return page(r, me, r.var("pageSize"), r.var("pageNo"), f -> me.equals(f.optString("regUserId")));
    }

    /** GZ GET /rest/feed/bookmark/{own id}/{pageSize}/{pageNo}: {list} of the feeds the caller bookmarked. */
    static Object bookmarkList(Request r) throws Exception {
        String me = r.self("userId");
        return page(r, me, r.var("pageSize"), r.var("pageNo"),
                f -> Store.contains(f.optJSONArray("bookmarks"), me) && visible(r.store, f, me));
    }

    /**
     * GZ GET /rest/feed/hashtag?hashtag=&page=&pageSize=: {list} of the visible feeds carrying the
     * tag, with or without its leading '#' (tags are kept as the composer sent them).
     */
    static Object hashtagList(Request r) throws Exception {
        String me = r.session.userId;
        String wanted = bareTag(r.param("hashtag", ""));
        return page(r, me, r.param("pageSize", "20"), r.param("page", "1"), f -> {
            JSONArray tags = f.optJSONArray("hashtags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                if (wanted.equalsIgnoreCase(bareTag(tags.optString(i)))) return visible(r.store, f, me);
            }
            return false;
        });
    }

    private static String bareTag(String tag) {
        return tag.startsWith("#") ? tag.substring(1) : tag;
    }

    /**
     * One page ({list}) of the live feeds passing the filter, newest first. pageNo counts from 1 (0
     * reads as 1).
     */
    private static JSONObject page(Request r, String me, String pageSizeText, String pageNoText,
                                   Predicate<JSONObject> filter) throws Exception {
        int pageSize;
        int pageNo;
        try {
            pageSize = Math.max(1, Integer.parseInt(pageSizeText));
            pageNo = Math.max(1, Integer.parseInt(pageNoText));
        } catch (NumberFormatException e) {
            throw new TTTalkServer.ApiError(400, 40000, "bad page: " + pageSizeText + "/" + pageNoText);
        }
        List<JSONObject> feeds = new ArrayList<>();
        for (JSONObject f : r.store.feeds.values()) {
            if (f.optInt("delYn") != 1 && filter.test(f)) feeds.add(f);
        }
        feeds.sort((a, b) -> Long.compare(b.optLong("regDatetime"), a.optLong("regDatetime")));
        JSONArray list = new JSONArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(feeds.size(), pageNo * pageSize); i++) {
            list.put(feedJson(r.store, feeds.get(i), me));
        }
        return obj("list", list);
    }

    /** The feedContent sent: a share's is its original feed as JSON text, which the client parses. */
    private static String sharedContent(Store store, JSONObject feed, String caller) throws Exception {
        if (feed.optInt("feedType") != 3) return feed.optString("feedContent");
        JSONObject original = store.feeds.get(feed.optString("shareFeedId"));
        if (original == null) return "{}";
        JSONObject json = feedJson(store, original, caller);
        json.put("feedShareList", new JSONArray());
        return json.toString();
    }

    /** The live feed of the id, which the user must see; 40025 when it is gone (the client closes its screen). */
    static JSONObject liveFeed(Request r, String feedId, String userId) {
        JSONObject feed = feedId == null ? null : r.store.feeds.get(feedId);
        if (feed == null || feed.optInt("delYn") == 1) {
            throw new TTTalkServer.ApiError(404, 40025, "The post has been deleted.");
        }
        if (!visible(r.store, feed, userId)) {
            throw new TTTalkServer.ApiError(403, 40300, "no access to feed " + feedId);
        }
        return feed;
    }

    private static JSONObject ownFeed(Request r, String feedId, String userId) {
        JSONObject feed = liveFeed(r, feedId, userId);
        if (!userId.equals(feed.optString("regUserId"))) {
            throw new TTTalkServer.ApiError(403, 40300, "not the author of feed " + feedId);
        }
        return feed;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** GET /rest/feed/{feedId}/{own email}: the feed as FeedListParser.parseFeedObject reads one. */
    static Object detail(Request r) throws Exception {
        String me = r.self("email");
        return feedJson(r.store, liveFeed(r, r.var("feedId"), me), me);
    }

    /** DELETE /rest/feed/{feedId}/{own email}: the author's feed is marked deleted. */
    static Object delete(Request r) throws Exception {
        String me = r.self("email");
        JSONObject feed = ownFeed(r, r.var("feedId"), me);
        feed.put("delYn", 1).put("updDatetime", now());
        return obj("status", "200");
    }

    /** The form's recipients as a shares list: groupIds the caller belongs to, userIds of known users. */
    private static JSONArray shares(Request r, String me) throws Exception {
        JSONArray shares = new JSONArray();
        for (String id : r.params("groupIds")) {
            JSONObject group = r.store.groups.get(id);
            if (group == null || r.store.membership(group, me) == null) {
                throw new TTTalkServer.ApiError(403, 40300, "not a member of group " + id);
            }
            shares.put(obj("shareType", "G", "userGrpId", id));
        }
        for (String id : r.params("userIds")) {
            if (r.store.user(id) == null) throw new TTTalkServer.ApiError(404, 40400, "no such user: " + id);
            shares.put(obj("shareType", "P", "userGrpId", id));
        }
        return shares;
    }

    /** Writes the form's content, recipients, tags, schedule and place into the feed. */
    private static void fill(Request r, String me, JSONObject feed) throws Exception {
        JSONArray shares = shares(r, me);
        if (shares.length() == 0) throw new TTTalkServer.ApiError(400, 40000, "no recipients");
        JSONArray tags = new JSONArray();
        for (String tag : r.params("hashtags")) if (!tag.isEmpty()) tags.put(tag);
        feed.put("feedContent", r.param("feedContent", "")).put("shares", shares).put("hashtags", tags);
        if (r.param("startDate") != null) {
            feed.put("schedule", obj("startDate", Long.parseLong(r.param("startDate")),
                    "endDate", Long.parseLong(r.param("endDate", r.param("startDate"))),
                    "alldayYn", r.intParam("alldayYn", 0), "repeatOpt", r.intParam("repeatOpt", 0)));
        } else {
            feed.remove("schedule");
        }
        if (r.param("latitude") != null) {
            feed.put("gpsInfo", obj("latitude", Double.parseDouble(r.param("latitude")),
                    "longitude", Double.parseDouble(r.param("longitude", "0")), "addr", r.param("addr", "")));
        } else {
            feed.remove("gpsInfo");
        }
    }

    /** A kept upload as an entry of a feed's "files" (FeedListParser / FeedUpdateResponse fields). */
    static JSONObject fileJson(Store.Upload u, Request r) {
        return obj("seq", u.fileSeq, "contentType", u.contentType, "fileId", u.fileId,
                "fileName", u.fileName, "fileSize", u.data.length,
                "width", u.width, "height", u.height,
                "webUrl", u.webUrl, "thumbUrl", u.thumbUrl != null ? u.thumbUrl : "");
    }

    /** Adds the uploads sent under the form's fileKey to the feed's files. */
    private static void attach(Request r, JSONObject feed) throws Exception {
        String fileKey = r.param("fileKey");
        JSONArray files = feed.optJSONArray("files");
        if (files == null) feed.put("files", files = new JSONArray());
        if (fileKey == null || fileKey.isEmpty()) return;
        for (Store.Upload u : r.store.uploadsOf(fileKey)) files.put(fileJson(u, r));
    }

    /** The reply of a post or edit: FeedUpdateResponse {feedId, regDatetime, updDatetime, files, gpsInfo}. */
    private static JSONObject postReply(JSONObject feed) throws Exception {
        JSONObject reply = obj("status", "200", "feedId", feed.getString("feedId"),
                "regDatetime", feed.optLong("regDatetime"), "updDatetime", feed.optLong("updDatetime"),
                "files", feed.getJSONArray("files"));
        if (feed.has("gpsInfo")) reply.put("gpsInfo", feed.getJSONObject("gpsInfo"));
        return reply;
    }

    /**
     * POST /rest/feed (form userId, feedContent, groupIds, userIds, hashtags, [fileKey], [startDate,
     * endDate, alldayYn, repeatOpt, alarmOpt, retryYn], [countryCode, latitude, longitude, addr]).
     */
    static Object post(Request r) throws Exception {
        String me = r.session.userId;
        long time = now();
        JSONObject feed = obj("feedId", "F" + Store.randomHex(6), "feedType", 1, "regUserId", me,
                "regDatetime", time, "updDatetime", time, "feedTitle", "", "htmlYn", 0,
                "comments", new JSONArray(), "symps", new JSONArray(), "bookmarks", new JSONArray(),
                "readers", new JSONArray());
        fill(r, me, feed);
        attach(r, feed);
        r.store.feeds.put(feed.getString("feedId"), feed);
        return postReply(feed);
    }

    /** PUT /rest/feed (form userId, feedId, the post's fields, delFileIds): the author's edit. */
    static Object update(Request r) throws Exception {
        String me = r.session.userId;
        JSONObject feed = ownFeed(r, r.param("feedId"), me);
        fill(r, me, feed);
        List<String> deleted = r.params("delFileIds");
        JSONArray kept = new JSONArray();
        JSONArray files = feed.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            if (!deleted.contains(files.getJSONObject(i).optString("fileId"))) kept.put(files.get(i));
        }
        feed.put("files", kept).put("updDatetime", Math.max(now(), feed.optLong("regDatetime") + 1));
        attach(r, feed);
        return postReply(feed);
    }

    /** POST /rest/feed/share (form shareFeedId, groupIds, userIds): a new feed (type 3) sharing a visible one. */
    static Object share(Request r) throws Exception {
        String me = r.session.userId;
        JSONObject original = liveFeed(r, r.param("shareFeedId"), me);
        if (original.optInt("feedType") == 3) original = liveFeed(r, original.optString("shareFeedId"), me);
        JSONArray shares = shares(r, me);
        if (shares.length() == 0) throw new TTTalkServer.ApiError(400, 40000, "no recipients");
        long time = now();
        JSONObject feed = obj("feedId", "F" + Store.randomHex(6), "feedType", 3, "regUserId", me,
                "shareFeedId", original.getString("feedId"), "regDatetime", time, "updDatetime", time,
                "shares", shares, "hashtags", new JSONArray(), "feedTitle", "", "htmlYn", 0,
                "feedContent", "", "comments", new JSONArray(), "symps", new JSONArray(),
                "bookmarks", new JSONArray(), "readers", new JSONArray(), "files", new JSONArray());
        r.store.feeds.put(feed.getString("feedId"), feed);
        return obj("status", "200", "feedId", feed.getString("feedId"), "regDatetime", time, "updDatetime", time);
    }

    /** Adds or removes the id in the feed's list (symps, bookmarks, readers). */
    private static void mark(JSONObject feed, String list, String userId, boolean on) throws Exception {
        JSONArray ids = feed.optJSONArray(list);
        JSONArray next = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!userId.equals(ids.optString(i))) next.put(ids.optString(i));
        }
        if (on) next.put(userId);
        feed.put(list, next);
    }

    /** POST /rest/feed/symp/{own email}/{feedId}/{joinType}: the caller likes the feed. */
    static Object like(Request r) throws Exception {
        String me = r.self("email");
        mark(liveFeed(r, r.var("feedId"), me), "symps", me, true);
        return obj("status", "200");
    }

    /** DELETE /rest/feed/symp/{own email}/{feedId}: the caller's like is taken back. */
    static Object unlike(Request r) throws Exception {
        String me = r.self("email");
        mark(liveFeed(r, r.var("feedId"), me), "symps", me, false);
        return obj("status", "200");
    }

    /** POST (add) or DELETE (remove) /rest/feed/bookmark/{own id}/{feedId}. */
    static Object bookmark(Request r) throws Exception {
        String me = r.self("userId");
        mark(liveFeed(r, r.var("feedId"), me), "bookmarks", me, "POST".equals(r.method));
        return obj("status", "200");
    }

    private static JSONObject commentJson(Store store, JSONObject feed, JSONObject c) throws Exception {
        JSONObject author = store.user(c.optString("regUserId"));
        JSONObject json = obj("feedCmntId", c.getString("feedCmntId"), "feedId", feed.getString("feedId"),
                "regUserId", c.optString("regUserId"),
                "regUserName", author != null ? author.optString("userName") : "",
                "commentContent", c.optString("commentContent"),
                "regDatetime", c.optLong("regDatetime"), "updDatetime", c.optLong("updDatetime"));
        if (c.has("file")) json.put("file", c.getJSONObject("file"));
        return json;
    }

    private static JSONArray users(JSONArray ids) {
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) list.put(obj("userId", ids.optString(i)));
        return list;
    }

    /**
     * GET /rest/feed/comment/{feedId}: FeedResponse {feedComments, feedReads, feedSymps}. Opening a
     * feed's comments counts as the caller reading it.
     */
    static Object comments(Request r) throws Exception {
        String me = r.session.userId;
        JSONObject feed = liveFeed(r, r.var("feedId"), me);
        if (!Store.contains(feed.optJSONArray("readers"), me)) mark(feed, "readers", me, true);
        JSONArray list = new JSONArray();
        JSONArray comments = feed.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            list.put(commentJson(r.store, feed, comments.getJSONObject(i)));
        }
        return obj("feedComments", list, "feedReads", users(feed.optJSONArray("readers")),
                "feedSymps", users(feed.optJSONArray("symps")));
    }

    /** The image uploaded under the form's fileKey as a comment's "file", or null. */
    private static JSONObject commentFile(Request r) {
        String fileKey = r.param("fileKey");
        if (fileKey == null || fileKey.isEmpty()) return null;
        List<Store.Upload> uploads = r.store.uploadsOf(fileKey);
        if (uploads.isEmpty()) throw new TTTalkServer.ApiError(400, 1005, "no file uploaded under " + fileKey);
        JSONObject file = fileJson(uploads.get(uploads.size() - 1), r);
        file.remove("seq");
        return file;
    }

    /** The comment of the id and the feed holding it; 40025 when either is gone. */
    private static JSONObject[] findComment(Request r, String commentId, String me) {
        for (JSONObject feed : r.store.feeds.values()) {
            JSONArray comments = feed.optJSONArray("comments");
            for (int i = 0; comments != null && i < comments.length(); i++) {
                JSONObject c = comments.optJSONObject(i);
                if (c != null && commentId.equals(c.optString("feedCmntId"))) {
                    liveFeed(r, feed.optString("feedId"), me);
                    if (!me.equals(c.optString("regUserId"))) {
                        throw new TTTalkServer.ApiError(403, 40300, "not the writer of comment " + commentId);
                    }
                    return new JSONObject[]{feed, c};
                }
            }
        }
        throw new TTTalkServer.ApiError(404, 40025, "The comment has been deleted.");
    }

    private static JSONObject commentReply(JSONObject c) throws Exception {
        JSONObject reply = obj("status", "200", "feedCmntId", c.getString("feedCmntId"),
                "regDatetime", c.optLong("regDatetime"), "updDatetime", c.optLong("updDatetime"));
        if (c.has("file")) reply.put("file", c.getJSONObject("file"));
        return reply;
    }

    /** POST /rest/feed/comment (form userId, feedId, commentContent, [fileKey]): FeedPostCommentResponse. */
    static Object postComment(Request r) throws Exception {
        String me = r.session.userId;
        JSONObject feed = liveFeed(r, r.param("feedId"), me);
        long time = now();
        JSONObject c = obj("feedCmntId", "C" + Store.randomHex(6), "regUserId", me,
                "commentContent", r.param("commentContent", ""), "regDatetime", time, "updDatetime", time);
        JSONObject file = commentFile(r);
        if (file != null) c.put("file", file);
        JSONArray comments = feed.optJSONArray("comments");
        if (comments == null) feed.put("comments", comments = new JSONArray());
        comments.put(c);
        return commentReply(c);
    }

    /** PUT /rest/feed/comment (form userId, feedCmntId, [remFileId], commentContent, [fileKey]): the writer's edit. */
    static Object updateComment(Request r) throws Exception {
        String me = r.session.userId;
        JSONObject c = findComment(r, r.param("feedCmntId", ""), me)[1];
        String removed = r.param("remFileId");
        if (removed != null && c.has("file") && removed.equals(c.getJSONObject("file").optString("fileId"))) {
            c.remove("file");
        }
        JSONObject file = commentFile(r);
        if (file != null) c.put("file", file);
        c.put("commentContent", r.param("commentContent", ""))
                .put("updDatetime", Math.max(now(), c.optLong("updDatetime") + 1));
        return commentReply(c);
    }

    /** DELETE /rest/feed/comment/{feedCmntId}/{own id}: the writer's comment is removed. */
    static Object deleteComment(Request r) throws Exception {
        String me = r.self("userId");
        JSONObject[] found = findComment(r, r.var("feedCmntId"), me);
        JSONArray comments = found[0].getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i) == found[1]) {
                comments.remove(i);
                break;
            }
        }
        return obj("status", "200");
    }

    /**
     * GZ GET /rest/feed/channel/{chnlId}/{own email}/{pageSize}/{pageNo} (fetchChannelFeeds, the side
     * menu's channel rows): {list} of the channel's feeds, newest first; pageNo counts from 1.
     */
    static Object channelFeeds(Request r) throws Exception {
        String me = r.self("email");
        if (!r.store.channels.containsKey(r.var("chnlId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "no such channel: " + r.var("chnlId"));
        }
        int pageSize;
        int pageNo;
        try {
            pageSize = Math.max(1, Integer.parseInt(r.var("pageSize")));
            pageNo = Math.max(1, Integer.parseInt(r.var("pageNo")));
        } catch (NumberFormatException e) {
            throw new TTTalkServer.ApiError(400, 40000, "bad page: " + r.var("pageSize") + "/" + r.var("pageNo"));
        }
        List<JSONObject> feeds = new ArrayList<>();
        for (JSONObject f : r.store.feeds.values()) {
            if (f.optInt("delYn") != 1 && r.var("chnlId").equals(f.optString("chnlId"))) feeds.add(f);
        }
        feeds.sort((a, b) -> Long.compare(b.optLong("regDatetime"), a.optLong("regDatetime")));
        JSONArray list = new JSONArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(feeds.size(), pageNo * pageSize); i++) {
            list.put(feedJson(r.store, feeds.get(i), me));
        }
        return obj("list", list);
    }
}
