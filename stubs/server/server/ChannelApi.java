/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): channel subscription (app.http.ServerApis
 * subscribeChannel with a channel login, subscribeChannelById, unsubscribeChannel). The channel
 * list is the "channel" cache of SyncApi; a channel report is the badge-count request there.
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelApi {

    private ChannelApi() {
    }

    static void register(TTTalkServer s) {
        s.route("POST", "/rest/channel/subscribe", 0, ChannelApi::subscribe);
        s.route("DELETE", "/rest/channel/unsubscribe/{chnlId}/{email}", 0, ChannelApi::unsubscribe);
    }

    /** A copy of what the server holds for the channel (subscribers, logins), for a look from outside. */
    public static JSONObject channelRecord(TTTalkServer server, String chnlId) throws Exception {
        synchronized (server.store) {
            JSONObject channel = server.store.channels.get(chnlId);
            return channel == null ? null : new JSONObject(channel.toString());
        }
    }

    /** Puts back a record taken with channelRecord, so what one run changed does not leak into the next. */
    public static void restoreChannel(TTTalkServer server, JSONObject record) throws Exception {
        synchronized (server.store) {
            server.store.channels.put(record.getString("chnlId"), new JSONObject(record.toString()));
        }
    }

    /** The channel of the id, open (chnlState 1) and not one of fixed subscription (chnlType 30). */
    private static JSONObject changeable(Request r, String chnlId) {
        JSONObject channel = chnlId == null ? null : r.store.channels.get(chnlId);
        if (channel == null) throw new TTTalkServer.ApiError(400, 40060, "no such channel: " + chnlId);
        if (channel.optInt("chnlState", 1) == 0) throw new TTTalkServer.ApiError(400, 40061, "the channel is closed");
        if (channel.optInt("chnlType") == 30) {
            throw new TTTalkServer.ApiError(400, 40062, "the channel's subscription is fixed");
        }
        return channel;
    }

    /**
     * Form chnlId[, chnlUserId]: subscribes the caller. A login channel (chnlType 10) needs a
     * chnlUserId among its channel accounts (40063 otherwise), kept as the caller's channel login.
     * StatusResponse.
     */
    static Object subscribe(Request r) throws Exception {
        JSONObject channel = changeable(r, r.param("chnlId"));
        String me = r.session.userId;
        if (channel.optInt("chnlType") == 10) {
            String account = r.param("chnlUserId", "");
            if (!Store.contains(channel.optJSONArray("accounts"), account)) {
                throw new TTTalkServer.ApiError(400, 40063, "no such channel account: " + account);
            }
            if (!channel.has("logins")) channel.put("logins", new JSONObject());
            channel.getJSONObject("logins").put(me, account);
        }
        if (!channel.has("subscribers")) channel.put("subscribers", new JSONArray());
        JSONArray subscribers = channel.getJSONArray("subscribers");
        if (!Store.contains(subscribers, me)) subscribers.put(me);
        return obj("status", "200");
    }

    /** DELETE /rest/channel/unsubscribe/{chnlId}/{own email}: ends the caller's subscription. StatusResponse. */
    static Object unsubscribe(Request r) throws Exception {
        String me = r.self("email");
        JSONObject channel = changeable(r, r.var("chnlId"));
        JSONArray subscribers = channel.optJSONArray("subscribers");
        if (!Store.contains(subscribers, me)) throw new TTTalkServer.ApiError(400, 40064, "not subscribed");
        for (int i = subscribers.length() - 1; i >= 0; i--) if (me.equals(subscribers.optString(i))) subscribers.remove(i);
        JSONObject logins = channel.optJSONObject("logins");
        if (logins != null) logins.remove(me);
        return obj("status", "200");
    }
}
