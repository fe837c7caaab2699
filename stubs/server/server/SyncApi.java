/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): the start's sync and cache routes, badge
 * counts, the notification (alarm) list, push arrival and the side menu's ticket
 * (app.http.ServerApis fetchAppCache, fetchCachedGroupMembers, fetchGroupMemberSecurity,
 * fetchBadgeCount, fetchAlarm, fetchPushDetail, newTicket).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class SyncApi {

    private SyncApi() {
    }

    static void register(TTTalkServer s) {
        int gzip = TTTalkServer.GZIP;
        s.route("GET", "/rest/cache/app/{custId}/{path}", gzip, SyncApi::appCache);
        s.route("GET", "/restasync/cache/app/groupmember/{a}/{groupId}/{b}", gzip, SyncApi::groupMembers);
        s.route("GET", "/restasync/cache/app/groupmember/security/{a}/{groupId}/{b}", gzip, SyncApi::groupMembers);
        s.route("GET", "/restasync/badge/count/{userId}", 0, SyncApi::badgeCount);
        s.route("GET", "/restasync/alarm/{email}/{since}", 0, SyncApi::alarms);
        s.route("GET", "/restasync/push/{clientId}/{pushId}/{category}", 0, SyncApi::pushArrived);
        s.route("GET", "/rest/ticket/newTicket", 0, SyncApi::newTicket);
    }

    /** A user as the client's user parsers read one (ChatConnection.UserParser, GroupMember.read). */
    static JSONObject userJson(JSONObject u) {
        return obj("userId", u.optString("userId"),
                "userName", u.optString("userName"),
                "deptName", u.optString("deptName"),
                "tel", u.optString("tel"),
                "email", u.optString("email"),
                "thumbUrl", u.optString("thumbUrl"),
                "imageUrl", u.optString("imageUrl"),
                "telOpenYn", u.optInt("telOpenYn"),
                "chattingAllowYn", u.optInt("chattingAllowYn"),
                "appInstallYn", u.optInt("appInstallYn"),
                "userSortSeq", u.optString("userSortSeq", "999999"));
    }

    /** A group member entry of a member list: the user plus grpId, mbrType, mbrState, mbrStatus, joinYn. */
    static JSONObject memberJson(Store store, JSONObject group, JSONObject m) throws Exception {
        JSONObject u = store.user(m.optString("userId"));
        JSONObject json = u != null ? userJson(u) : obj("userId", m.optString("userId"));
        return json.put("grpId", group.getString("grpId"))
                .put("mbrType", m.optInt("mbrType"))
                .put("mbrState", m.optInt("mbrState", 1))
                .put("mbrStatus", m.optString("mbrStatus", "A"))
                .put("joinYn", m.optInt("joinYn", 1));
    }

    /** A group as GroupBatch.load reads one, with its members. */
    static JSONObject groupJson(Store store, JSONObject g) throws Exception {
        JSONArray members = new JSONArray();
        JSONArray list = g.optJSONArray("members");
        for (int i = 0; list != null && i < list.length(); i++) {
            members.put(memberJson(store, g, list.getJSONObject(i)));
        }
        return obj("grpId", g.getString("grpId"),
                "grpName", g.optString("grpName"),
                "grpType", g.optInt("grpType", 10),
                "skinColor", g.optInt("skinColor"),
                "thumbUrl", g.optString("thumbUrl"),
                "imageUrl", g.optString("imageUrl"),
                "mbrCnt", members.length(),
                "chattYn", g.optInt("chattYn", 1),
                "regUserId", g.optString("regUserId"),
                "regDatetime", g.optLong("regDatetime"),
                "members", members);
    }

    /**
     * GZ GET /rest/cache/app/{custId}/{path}?apsm=1&whitelisting=1&bgnet=n: the customer's data for
     * the post-login sync. path "user" → {users}, "group" → {groups} (the caller's), "channel" →
     * {channels} (subscribeYn for the caller), "extendmenu" → {extendMenus}.
     */
    static Object appCache(Request r) throws Exception {
        Store store = r.store;
        if (!r.session.custId.equals(r.var("custId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "not the signed-in customer: " + r.var("custId"));
        }
        String me = r.session.userId;
        JSONArray list = new JSONArray();
        switch (r.var("path").toLowerCase()) {
            case "user":
                for (JSONObject u : store.users.values()) list.put(userJson(u));
                return obj("users", list);
            case "group":
                for (JSONObject g : store.groupsOf(me)) {
                    // invitations not yet accepted are not the user's groups
                    if (store.membership(g, me).optInt("mbrState", 1) == 1) list.put(groupJson(store, g));
                }
                return obj("groups", list);
            case "channel":
                for (JSONObject c : store.channels.values()) {
                    list.put(obj("chnlId", c.getString("chnlId"), "chnlName", c.optString("chnlName"),
                            "chnlDesc", c.optString("chnlDesc"), "chnlUserId", c.optString("chnlUserId"),
                            "thumbUrl", c.optString("thumbUrl"), "sortSeq", c.optInt("sortSeq"),
                            "chnlType", c.optInt("chnlType", 20), "chnlState", c.optInt("chnlState", 1),
                            "subscribeYn", Store.contains(c.optJSONArray("subscribers"), me) ? 1 : 0));
                }
                return obj("channels", list);
            case "extendmenu":
                for (JSONObject m : store.extendMenus.values()) list.put(WebApi.resolve(r, m));
                return obj("extendMenus", list);
            default:
                throw new TTTalkServer.ApiError(404, 40400, "no such cache: " + r.var("path"));
        }
    }

    /**
     * GZ GET /restasync/cache/app/groupmember[/security]/{a}/{groupId}/{b}: {groupMembers} of a group
     * the caller belongs to. {b} is a member id (that member only) or a since-stamp (all members).
     */
    static Object groupMembers(Request r) throws Exception {
        JSONObject group = r.store.groups.get(r.var("groupId"));
        if (group == null || r.store.membership(group, r.session.userId) == null) {
            throw new TTTalkServer.ApiError(400, 40033, "no such group: " + r.var("groupId"));
        }
        JSONArray out = new JSONArray();
        JSONArray list = group.optJSONArray("members");
        JSONObject one = r.store.membership(group, r.var("b"));
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            if (one == null || one == m) out.put(memberJson(r.store, group, m));
        }
        return obj("groupMembers", out);
    }

    /** Notices the user has not read. */
    static int unreadNotices(Store store, String userId) {
        int n = 0;
        for (JSONObject notice : store.notices.values()) {
            if (!Store.contains(notice.optJSONArray("readers"), userId)
                    && !Store.contains(notice.optJSONArray("deletedBy"), userId)) n++;
        }
        return n;
    }

    /** "Y" running, "N" not started, "E" ended; a stopped poll (pollStatus "S") has ended. */
    static String pollProgress(JSONObject poll, long now) {
        if ("S".equals(poll.optString("pollStatus")) || now > poll.optLong("endDatetime")) return "E";
        return now < poll.optLong("startDatetime") ? "N" : "Y";
    }

    /** Running polls shared with (or made by) the user that the user has not answered. */
    static int unansweredPolls(Store store, String userId) {
        long now = System.currentTimeMillis();
        int n = 0;
        for (JSONObject poll : store.polls.values()) {
            boolean mine = userId.equals(poll.optString("userId"));
            if ((mine || store.sharedWith(poll.optJSONArray("shares"), userId))
                    && !"D".equals(poll.optString("pollStatus"))
                    && "Y".equals(pollProgress(poll, now))
                    && !Store.contains(poll.optJSONArray("joined"), userId)) n++;
        }
        return n;
    }

    /**
     * GET /restasync/badge/count/{own id}: {notice, poll} as the splash reads them. The report
     * actions (profile card, chat) send another user's id here: that user is reported by the caller.
     */
    static Object badgeCount(Request r) throws Exception {
        JSONObject reported = r.store.user(r.var("userId"));
        if (reported != null && !r.session.userId.equals(r.var("userId"))) {
            JSONArray by = reported.optJSONArray("reportedBy");
            if (by == null) reported.put("reportedBy", by = new JSONArray());
            if (!Store.contains(by, r.session.userId)) by.put(r.session.userId);
            return obj("status", "200");
        }
        String me = r.self("userId");
        return obj("notice", unreadNotices(r.store, me), "poll", unansweredPolls(r.store, me));
    }

    /**
     * GET /restasync/alarm/{own email}/{since ms}: NotificationResponse {nowDatetime, list} of the
     * caller's alarms newer than since (the client's last nowDatetime, else its login time), every
     * time it asks (the seed's alarms are dated after any login). message is the JSON text that
     * Notification2.fromMessage reads.
     */
    static Object alarms(Request r) throws Exception {
        String me = r.self("email");
        long since;
        try {
            since = Long.parseLong(r.var("since"));
        } catch (NumberFormatException e) {
            throw new TTTalkServer.ApiError(400, 40000, "bad since time: " + r.var("since"));
        }
        List<JSONObject> due = new ArrayList<>();
        for (JSONObject a : r.store.alarms.values()) {
            if (me.equals(a.optString("toUserId")) && !"1".equals(a.optString("delYn"))
                    && a.optLong("alarmTimestamp") > since) due.add(a);
        }
        JSONArray list = new JSONArray();
        for (JSONObject a : due) {
            JSONObject message = a.optJSONObject("message");
            list.put(obj("pushId", a.getString("pushId"),
                    "regUserId", a.optString("regUserId"),
                    "eventType", a.optInt("eventType"),
                    "alarmTimestamp", a.optLong("alarmTimestamp"),
                    "readYn", a.optString("readYn", "0"),
                    "delYn", a.optString("delYn", "0"),
                    "message", message != null ? message.toString() : a.optString("message")));
        }
        return obj("nowDatetime", System.currentTimeMillis(), "list", list);
    }

    /** GET /restasync/push/{own client id}/{pushId}/8: marks the push (alarm) arrived; StatusResponse. */
    static Object pushArrived(Request r) throws Exception {
        if (!r.session.clientId.equals(r.var("clientId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "not the signed-in client: " + r.var("clientId"));
        }
        JSONObject alarm = r.store.alarms.get(r.var("pushId"));
        if (alarm == null || !r.session.userId.equals(alarm.optString("toUserId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "no such push: " + r.var("pushId"));
        }
        alarm.put("delivered", true);
        return obj("status", "200");
    }

    /** GET /rest/ticket/newTicket: a one-time ticket for the caller; TicketResponse {status, ticket}. */
    static Object newTicket(Request r) {
        return obj("status", "200", "ticket", r.store.issueTicket(r.session.userId));
    }
}
