/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): polls (app.http.ServerApis fetchPollPage,
 * fetchGroupPolls, fetchPollItem, createPoll, fetchPollJoin (a vote), joinPoll (voters / non-voters),
 * deletePollSymp (stop, "S"), fetchPollDone (delete, "D")).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PollApi {

    private PollApi() {
    }

    static void register(TTTalkServer s) {
        s.route("GET", "/rest/poll", 0, PollApi::list);
        s.route("POST", "/rest/poll", 0, PollApi::create);
        s.route("GET", "/rest/poll/{pollId}/{email}", 0, PollApi::item);
        s.route("POST", "/rest/poll/join", 0, PollApi::vote);
        s.route("GET", "/rest/poll/joinUnJoin", 0, PollApi::voters);
        s.route("DELETE", "/rest/poll/{email}/{pollId}/{kind}", 0, PollApi::stopOrDelete);
    }

    /** A poll the user may see: not deleted, and made by the user or shared with the user. */
    static boolean visible(Store store, JSONObject poll, String userId) {
        return !"D".equals(poll.optString("pollStatus"))
                && (userId.equals(poll.optString("userId")) || store.sharedWith(poll.optJSONArray("shares"), userId));
    }

    /** Who may vote: the author and every user the shares reach (group members, persons). */
    static Set<String> electors(Store store, JSONObject poll) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(poll.optString("userId"));
        for (String userId : store.users.keySet()) {
            if (store.sharedWith(poll.optJSONArray("shares"), userId)) ids.add(userId);
        }
        return ids;
    }

    /** The poll of that id the caller may see, or a 400 with 40026 (deleted). */
    static JSONObject poll(Request r, String pollId) {
        JSONObject poll = r.store.polls.get(pollId);
        if (poll == null || !visible(r.store, poll, r.session.userId)) {
            throw new TTTalkServer.ApiError(400, 40026, "the poll is deleted: " + pollId);
        }
        return poll;
    }

    /** The user's answer to an item ("" when none): text, an option number or numbers joined by ",". */
    static String answer(JSONObject poll, String userId, int itemNo) {
        JSONObject answers = poll.optJSONObject("answers");
        JSONObject mine = answers != null ? answers.optJSONObject(userId) : null;
        return mine != null ? mine.optString(Integer.toString(itemNo)) : "";
    }

    static boolean picked(String answer, int optNo) {
        return Arrays.asList(answer.split(",")).contains(Integer.toString(optNo));
    }

    /**
     * A poll as PollResponse reads one; with items as PollDetailResponse reads one, with the caller's
     * answers and, for those who may see them, the results.
     */
    static JSONObject pollJson(Store store, JSONObject poll, String caller, boolean withItems) throws Exception {
        JSONArray joined = poll.optJSONArray("joined");
        JSONObject json = obj("pollId", poll.getString("pollId"),
                "userId", poll.optString("userId"),
                "pollTitle", poll.optString("pollTitle"),
                "pollContent", poll.optString("pollContent"),
                "startDatetime", poll.optLong("startDatetime"),
                "endDatetime", poll.optLong("endDatetime"),
                "pollElecCnt", electors(store, poll).size(),
                "pollJoinCnt", joined != null ? joined.length() : 0,
                "pollJoinYn", Store.contains(joined, caller) ? 1 : 0,
                "pollShareYn", poll.optInt("pollShareYn", 1),
                "pollStatus", poll.optString("pollStatus", "C"),
                "pollProgress", SyncApi.pollProgress(poll, System.currentTimeMillis()));
        if (!withItems) return json;
        // results (counts, answers) go to voters, the author and everyone once the poll has ended
        boolean results = Store.contains(joined, caller) || caller.equals(poll.optString("userId"))
                || "E".equals(json.getString("pollProgress"));
        JSONArray items = new JSONArray();
        JSONArray list = poll.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            int itemNo = item.getInt("pollItemNo");
            JSONObject out = obj("pollItemType", item.getString("pollItemType"), "pollItemNo", itemNo,
                    "pollItemName", item.optString("pollItemName"), "pollAnswer", answer(poll, caller, itemNo));
            JSONArray answers = new JSONArray();
            JSONArray opts = new JSONArray();
            JSONArray optList = item.optJSONArray("opts");
            for (int o = 0; optList != null && o < optList.length(); o++) {
                int optNo = optList.getJSONObject(o).getInt("pollOptNo");
                int count = 0;
                for (int v = 0; results && joined != null && v < joined.length(); v++) {
                    if (picked(answer(poll, joined.getString(v), itemNo), optNo)) count++;
                }
                opts.put(obj("pollOptNo", optNo, "pollOptContent", optList.getJSONObject(o).optString("pollOptContent"),
                        "checkYn", picked(answer(poll, caller, itemNo), optNo) ? 1 : 0,
                        "pollAnswerCnt", count,
                        "pollAnswerRt", count == 0 ? 0 : count * 100 / joined.length()));
            }
            for (int v = 0; results && "SB".equals(item.getString("pollItemType")) && joined != null && v < joined.length(); v++) {
                answers.put(answer(poll, joined.getString(v), itemNo));
            }
            items.put(out.put("answers", answers).put("opts", opts));
        }
        return json.put("items", items);
    }

    /**
     * GET /rest/poll?finishYn&page&pageSize[&grpId]: PollResponse {noJoinCount, list} of the caller's
     * polls (made or shared), running or not started (finishYn 0) or ended (1), newest first;
     * with grpId only those shared with that group (of which the caller must be a member).
     */
    static Object list(Request r) throws Exception {
        String me = r.session.userId;
        String groupId = r.param("grpId");
        if (groupId != null) {
            JSONObject group = r.store.groups.get(groupId);
            if (group == null || r.store.membership(group, me) == null) {
                throw new TTTalkServer.ApiError(400, 40033, "no such group: " + groupId);
            }
        }
        boolean ended = "1".equals(r.param("finishYn"));
        int page = Math.max(1, r.intParam("page", 1));
        int pageSize = Math.max(1, r.intParam("pageSize", 20));
        long now = System.currentTimeMillis();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject poll : r.store.polls.values()) {
            if (!visible(r.store, poll, me) || ended != "E".equals(SyncApi.pollProgress(poll, now))) continue;
            if (groupId != null) {
                JSONArray shares = poll.optJSONArray("shares");
                boolean toGroup = false;
                for (int i = 0; shares != null && i < shares.length(); i++) {
                    JSONObject share = shares.getJSONObject(i);
                    toGroup |= "G".equals(share.optString("shareType")) && groupId.equals(share.optString("userGrpId"));
                }
                if (!toGroup) continue;
            }
            found.add(poll);
        }
        found.sort((a, b) -> Long.compare(b.optLong("startDatetime"), a.optLong("startDatetime")));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
            list.put(pollJson(r.store, found.get(i), me, false));
        }
        return obj("noJoinCount", SyncApi.unansweredPolls(r.store, me), "list", list);
    }

    /** GET /rest/poll/{pollId}/{own email}: PollDetailResponse of the poll with the caller's answers. */
    static Object item(Request r) throws Exception {
        return pollJson(r.store, poll(r, r.var("pollId")), r.self("email"), true);
    }

    /** A 400 with 40000 (bad request) naming what is wrong. */
    static TTTalkServer.ApiError bad(String message) {
        return new TTTalkServer.ApiError(400, 40000, message);
    }

    /**
     * POST /rest/poll (JSON of PollComposeActivity): a new poll of the caller, shared as "shares"
     * say; each elector but the author gets a poll alarm. Answers MyPollDetailResponse (the poll).
     */
    static Object create(Request r) throws Exception {
        JSONObject in = r.json();
        String me = r.session.userId;
        if (!me.equals(in.optString("userId"))) throw bad("not the signed-in user: " + in.optString("userId"));
        if (in.optString("pollTitle").isEmpty() || in.optString("pollContent").isEmpty()) throw bad("no title or content");
        long start = in.optLong("startDatetime");
        long end = in.optLong("endDatetime");
        if (end <= start || end <= System.currentTimeMillis()) throw bad("bad poll period: " + start + " - " + end);
        JSONArray shares = in.optJSONArray("shares");
        if (shares == null || shares.length() == 0) throw bad("no recipients");
        for (int i = 0; i < shares.length(); i++) {
            JSONObject share = shares.getJSONObject(i);
            String target = share.optString("userGrpId");
            if ("G".equals(share.optString("shareType")) ? r.store.groups.get(target) == null : r.store.user(target) == null) {
                throw bad("no such recipient: " + target);
            }
        }
        JSONArray items = in.optJSONArray("items");
        if (items == null || items.length() == 0) throw bad("no questions");
        JSONArray stored = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.optString("pollItemType");
            JSONArray opts = item.optJSONArray("opts");
            int optCount = opts != null ? opts.length() : 0;
            boolean fits = "SB".equals(type) ? optCount == 0 : "VS".equals(type) ? optCount == 2
                    : ("CS".equals(type) || "CM".equals(type)) && optCount > 0;
            if (!fits || item.optString("pollItemName").isEmpty()) throw bad("bad question " + (i + 1));
            JSONObject out = obj("pollItemNo", i + 1, "pollItemType", type, "pollItemName", item.optString("pollItemName"));
            JSONArray outOpts = new JSONArray();
            for (int o = 0; o < optCount; o++) {
                outOpts.put(obj("pollOptNo", o + 1, "pollOptContent", opts.getJSONObject(o).optString("pollOptContent")));
            }
            stored.put(optCount > 0 ? out.put("opts", outOpts) : out);
        }
        int number = r.store.polls.size() + 1;
        while (r.store.polls.containsKey("P" + number)) number++;
        String pollId = "P" + number;
        JSONObject poll = obj("pollId", pollId, "userId", me, "pollTitle", in.getString("pollTitle"),
                "pollContent", in.getString("pollContent"), "startDatetime", start, "endDatetime", end,
                "pollShareYn", in.optString("pollShareYn", "1"), "pollStatus", "C", "shares", shares,
                "items", stored, "joined", new JSONArray(), "answers", new JSONObject());
        r.store.polls.put(pollId, poll);
        JSONObject author = r.user();
        for (String userId : electors(r.store, poll)) {
            if (userId.equals(me)) continue;
            AlarmApi.addAlarm(r.store, userId, me, 5, obj("type", 5, "idKey", pollId, "userId", me,
                    "userName", author.optString("userName"), "title", poll.getString("pollTitle"),
                    "text", poll.getString("pollContent"), "data", obj("pollId", pollId, "pollTitle", poll.getString("pollTitle"))));
        }
        return pollJson(r.store, poll, me, true);
    }

    /**
     * POST /rest/poll/join {pollId, userId, items:[{pollItemNo, pollAnswer}]}: the caller's vote. The
     * poll must be running (40027 ended, 40032 not started), the caller an elector (40032) who has
     * not voted (40028); every item needs an answer that fits it. Answers PollVoteResponse.
     */
    static Object vote(Request r) throws Exception {
        JSONObject in = r.json();
        String me = r.session.userId;
        if (!me.equals(in.optString("userId"))) throw bad("not the signed-in user: " + in.optString("userId"));
        JSONObject poll = poll(r, in.optString("pollId"));
        String progress = SyncApi.pollProgress(poll, System.currentTimeMillis());
        if ("E".equals(progress)) throw new TTTalkServer.ApiError(400, 40027, "the poll has ended");
        if ("N".equals(progress) || !electors(r.store, poll).contains(me)) {
            throw new TTTalkServer.ApiError(400, 40032, "not allowed to vote");
        }
        if (Store.contains(poll.optJSONArray("joined"), me)) throw new TTTalkServer.ApiError(400, 40028, "already voted");
        JSONObject given = new JSONObject();
        JSONArray answers = in.optJSONArray("items");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            given.put(a.optString("pollItemNo"), a.optString("pollAnswer"));
        }
        JSONObject mine = new JSONObject();
        JSONArray items = poll.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String itemNo = item.getString("pollItemNo");
            String answer = given.optString(itemNo).trim();
            String type = item.getString("pollItemType");
            boolean fits = !answer.isEmpty();
            if (fits && !"SB".equals(type)) {
                String[] picks = answer.split(",");
                fits = "CM".equals(type) || picks.length == 1;
                for (String pick : picks) {
                    boolean known = false;
                    JSONArray opts = item.optJSONArray("opts");
                    for (int o = 0; opts != null && o < opts.length(); o++) {
                        known |= pick.trim().equals(opts.getJSONObject(o).getString("pollOptNo"));
                    }
                    fits &= known;
                }
            }
            if (!fits) throw bad("no fitting answer to question " + itemNo + ": " + answer);
            mine.put(itemNo, answer);
        }
        if (!poll.has("answers")) poll.put("answers", new JSONObject());
        poll.getJSONObject("answers").put(me, mine);
        NoticeApi.addTo(poll, "joined", me);
        return pollJson(r.store, poll, me, true);
    }

    /** GET /rest/poll/joinUnJoin?pollId&joinYn: PollUserGroupResponse {list} of the voters (1) or the electors who have not voted (0). */
    static Object voters(Request r) throws Exception {
        JSONObject poll = poll(r, r.param("pollId", ""));
        boolean joinedOnes = "1".equals(r.param("joinYn"));
        JSONArray list = new JSONArray();
        for (String userId : electors(r.store, poll)) {
            if (Store.contains(poll.optJSONArray("joined"), userId) == joinedOnes) list.put(obj("userGrpId", userId));
        }
        return obj("list", list);
    }

    /**
     * DELETE /rest/poll/{own email}/{pollId}/S stops the author's running poll (else 40031);
     * .../D deletes the author's poll that is not running (else 40030). StatusResponse.
     */
    static Object stopOrDelete(Request r) throws Exception {
        String me = r.self("email");
        JSONObject poll = poll(r, r.var("pollId"));
        boolean running = "Y".equals(SyncApi.pollProgress(poll, System.currentTimeMillis()));
        boolean author = me.equals(poll.optString("userId"));
        if ("S".equals(r.var("kind"))) {
            if (!author || !running) throw new TTTalkServer.ApiError(400, 40031, "the poll can't be stopped");
            poll.put("pollStatus", "S");
        } else if ("D".equals(r.var("kind"))) {
            if (!author || running) throw new TTTalkServer.ApiError(400, 40030, "the poll can't be deleted");
            poll.put("pollStatus", "D");
        } else {
            throw bad("no such poll action: " + r.var("kind"));
        }
        return obj("status", "200");
    }
}
