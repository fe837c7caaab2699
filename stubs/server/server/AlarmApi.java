/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): what the notification (alarm) list and
 * the push side write or read besides the alarm list itself, which is in SyncApi
 * (app.http.ServerApis deleteAlarm).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONObject;

final class AlarmApi {

    private AlarmApi() {
    }

    static void register(TTTalkServer s) {
        s.route("PUT", "/rest/alarm/del/{pushId}", 0, AlarmApi::delete);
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
}
