/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): the feed list of the main screen
 * (app.http.ServerApis fetchFeeds / fetchFeedsByGroup) and a channel's feeds (fetchChannelFeeds).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class FeedApi {

    private FeedApi() {
    }

    static void register(TTTalkServer s) {
        s.route("GET", "/rest/feed/{email}/{isBack}/{feedId}/{pageSize}/{pageNo}", TTTalkServer.GZIP, FeedApi::feedList);
        s.route("GET", "/rest/feed/channel/{chnlId}/{email}/{pageSize}/{pageNo}", TTTalkServer.GZIP, FeedApi::channelFeeds);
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
     * A feed as FeedListParser reads one (times in epoch seconds); feedType comes before chnlId and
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
                .put("feedContent", feed.optString("feedContent"))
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
        int pageSize;
        int pageNo;
        try {
            pageSize = Math.max(1, Integer.parseInt(r.var("pageSize")));
            pageNo = Math.max(1, Integer.parseInt(r.var("pageNo")));
        } catch (NumberFormatException e) {
            throw new TTTalkServer.ApiError(400, 40000, "bad page: " + r.var("pageSize") + "/" + r.var("pageNo"));
        }
        JSONObject ref = r.store.feeds.get(r.var("feedId"));
        boolean older = "1".equals(r.var("isBack"));
        List<JSONObject> feeds = new ArrayList<>();
        for (JSONObject f : r.store.feeds.values()) {
            if (f.optInt("delYn") == 1 || !visible(r.store, f, me)) continue;
            if (ref != null) {
                long t = f.optLong("regDatetime");
                long refTime = ref.optLong("regDatetime");
                if (older ? t >= refTime : t <= refTime) continue;
            }
            feeds.add(f);
        }
        feeds.sort((a, b) -> Long.compare(b.optLong("regDatetime"), a.optLong("regDatetime")));
        JSONArray list = new JSONArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(feeds.size(), pageNo * pageSize); i++) {
            list.put(feedJson(r.store, feeds.get(i), me));
        }
        return obj("list", list);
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
