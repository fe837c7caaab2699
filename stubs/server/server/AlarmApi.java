/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): what the notification (alarm) list and
 * the push side write or read besides the alarm list itself, which is in SyncApi
 * (app.http.ServerApis deleteAlarm, registerDeviceToken, fetchLeaderGroups).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

final class AlarmApi {

    private AlarmApi() {
    }

    static void register(TTTalkServer s) {
        s.route("PUT", "/rest/alarm/del/{pushId}", 0, AlarmApi::delete);
        s.route("PUT", "/rest/client", 0, AlarmApi::registerToken);
        s.route("GET", "/restasync/group/leader/{email}/{kind}", 0, AlarmApi::leaderGroups);
    }

    /**
     * Adds an alarm for a user, under the next numeric push id (the client takes push ids as
     * numbers); message is the JSON that Notification2.fromMessage reads.
     */
    static JSONObject addAlarm(Store store, String toUserId, String regUserId, int eventType, JSONObject message)
            throws Exception {
        long last = 0;
        for (String id : store.alarms.keySet()) {
            try {
                last = Math.max(last, Long.parseLong(id));
            } catch (NumberFormatException e) {
                // not a numeric id: not counted
            }
        }
        String pushId = Long.toString(last + 1);
        JSONObject alarm = obj("pushId", pushId, "toUserId", toUserId, "regUserId", regUserId, "eventType", eventType,
                "alarmTimestamp", System.currentTimeMillis(), "readYn", "0", "delYn", "0", "message", message);
        store.alarms.put(pushId, alarm);
        return alarm;
    }

    /** PUT /rest/alarm/del/{pushId}: the caller's alarm is deleted (no longer listed); StatusResponse. */
    static Object delete(Request r) throws Exception {
        JSONObject alarm = r.store.alarms.get(r.var("pushId"));
        if (alarm == null || !r.session.userId.equals(alarm.optString("toUserId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "no such alarm: " + r.var("pushId"));
        }
        alarm.put("delYn", "1");
        return obj("status", "200");
    }

    /** PUT /rest/client userId, deviceToken: the push token of the caller's device; StatusResponse. */
    static Object registerToken(Request r) throws Exception {
        if (!r.session.userId.equals(r.param("userId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "not the signed-in user: " + r.param("userId"));
        }
        String token = r.param("deviceToken", "").trim();
        if (token.isEmpty()) throw new TTTalkServer.ApiError(400, 40000, "no device token");
        if (!r.user().has("deviceTokens")) r.user().put("deviceTokens", new JSONObject());
        r.user().getJSONObject("deviceTokens").put(r.session.deviceId, token);
        return obj("status", "200");
    }

    /**
     * GET /restasync/group/leader/{own email}/{kind}: GroupAcceptListResponse {list} of the join
     * requests (member entries not yet joined, joinYn 0) of the groups the caller leads (mbrType 1).
     */
    static Object leaderGroups(Request r) throws Exception {
        String me = r.self("email");
        JSONArray list = new JSONArray();
        for (JSONObject g : r.store.groupsOf(me)) {
            if (r.store.membership(g, me).optInt("mbrType") != 1) continue;
            JSONArray members = g.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                if (m.optInt("joinYn", 1) != 0 || "D".equals(m.optString("mbrStatus"))) continue;
                JSONObject u = r.store.user(m.optString("userId"));
                list.put(obj("grpId", g.getString("grpId"), "grpName", g.optString("grpName"),
                        "userId", m.optString("userId"), "userName", u != null ? u.optString("userName") : "",
                        "reqDatetime", m.optLong("reqDatetime", g.optLong("regDatetime"))));
            }
        }
        return obj("list", list);
    }
}
