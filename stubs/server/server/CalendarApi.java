/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): the calendar's schedule sync
 * (app.http.ServerApis fetchSchedule, a DataSync route) and the seed's schedule times.
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class CalendarApi {

    private CalendarApi() {
    }

    static void register(TTTalkServer s) {
        s.route("GET", "/rest/schedule/{email}/{since}", TTTalkServer.GZIP, CalendarApi::schedule);
    }

    /**
     * GZ GET /rest/schedule/{own email}/{since yyyyMMddHHmmss}: {list} of the live schedule feeds the
     * caller sees, and those removed (delYn 1) after since (the client's last cache time), by start time.
     */
    static Object schedule(Request r) throws Exception {
        String me = r.self("email");
        long since;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setLenient(false);
            since = format.parse(r.var("since")).getTime();
        } catch (ParseException e) {
            throw new TTTalkServer.ApiError(400, 40000, "bad since time: " + r.var("since"));
        }
        List<JSONObject> feeds = new ArrayList<>();
        for (JSONObject f : r.store.feeds.values()) {
            boolean listed = f.optInt("delYn") != 1 || f.optLong("updDatetime") > since;
            if (f.has("schedule") && listed && FeedApi.visible(r.store, f, me)) feeds.add(f);
        }
        feeds.sort((a, b) -> Long.compare(a.optJSONObject("schedule").optLong("startDate"),
                b.optJSONObject("schedule").optLong("startDate")));
        JSONArray list = new JSONArray();
        for (JSONObject f : feeds) list.put(FeedApi.feedJson(r.store, f, me));
        return obj("list", list);
    }

    /**
     * A seed schedule given relative to the day the store is made ({inDays, hour, hours}, so the
     * calendar, which shows the months around today, has it in range) becomes the client's
     * {startDate, endDate} in epoch milliseconds; alldayYn and repeatOpt stay.
     */
    static void resolveSchedule(JSONObject feed) throws Exception {
        JSONObject schedule = feed.optJSONObject("schedule");
        if (schedule == null || !schedule.has("inDays")) return;
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, schedule.optInt("hour"));
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_MONTH, schedule.getInt("inDays"));
        long startDate = start.getTimeInMillis();
        feed.put("schedule", obj("startDate", startDate,
                "endDate", startDate + schedule.optLong("hours", 1) * 3600_000L,
                "alldayYn", schedule.optInt("alldayYn"),
                "repeatOpt", schedule.optInt("repeatOpt")));
    }
}
