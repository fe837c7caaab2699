/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): the notice board
 * (app.http.ServerApis fetchNotices, fetchNotice (a delete of comma-joined ids), fetchNoticeContent,
 * deleteAllNotices, readAllNotices, fetchCustomMenu) and the notices' attached files.
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class NoticeApi {

    private NoticeApi() {
    }

    static void register(TTTalkServer s) {
        s.route("GET", "/rest/notice", 0, NoticeApi::list);
        s.route("DELETE", "/rest/notice/{ids}", 0, NoticeApi::delete);
        s.route("GET", "/rest/notice/content/{email}/{notiMsgId}/{clientId}", 0, NoticeApi::content);
        s.route("POST", "/rest/notice/deleteall", 0, NoticeApi::deleteAll);
        s.route("POST", "/rest/notice/readall", 0, NoticeApi::readAll);
        s.route("GET", "/rest/menu/custom-links", 0, NoticeApi::customLinks);
        s.route("GET", "/notice/files/{notiMsgId}/{fileId}/{name}", TTTalkServer.OPEN, NoticeApi::file);
    }

    /** A notice of the customer's board that the user has not deleted. */
    static boolean visible(JSONObject notice, String userId) {
        return !Store.contains(notice.optJSONArray("deletedBy"), userId);
    }

    /** The user's notices of a category ("" = every category), newest first. */
    static List<JSONObject> board(Store store, String userId, String category) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : store.notices.values()) {
            if (visible(n, userId) && (category.isEmpty() || category.equals(n.optString("notiCatCd")))) list.add(n);
        }
        list.sort((a, b) -> Long.compare(b.optLong("issueDatetime"), a.optLong("issueDatetime")));
        return list;
    }

    static void addTo(JSONObject entity, String key, String userId) throws Exception {
        if (!entity.has(key)) entity.put(key, new JSONArray());
        if (!Store.contains(entity.getJSONArray(key), userId)) entity.getJSONArray(key).put(userId);
    }

    /** A notice as NoticeListResponse reads one. */
    static JSONObject noticeJson(Store store, JSONObject n, String caller) throws Exception {
        JSONObject sender = store.user(n.optString("sendUserId"));
        JSONArray readers = n.optJSONArray("readers");
        JSONArray files = n.optJSONArray("files");
        return obj("notiMsgId", n.getString("notiMsgId"),
                "sendUserId", n.optString("sendUserId"),
                "sendUserName", sender != null ? sender.optString("userName") : "",
                "notiTitle", n.optString("notiTitle"),
                "issueDatetime", n.optLong("issueDatetime"),
                "readCnt", readers != null ? readers.length() : 0,
                "readYn", Store.contains(readers, caller) ? 1 : 0,
                "fileCnt", files != null ? files.length() : 0);
    }

    /**
     * GET /rest/notice?page&pageSize[&srchValue][&notiCatCd]: NoticeListResponse {unreadCount, list}
     * of the category, filtered by the search text (title or message), page counted from 1.
     */
    static Object list(Request r) throws Exception {
        String me = r.session.userId;
        int page = Math.max(1, r.intParam("page", 1));
        int pageSize = Math.max(1, r.intParam("pageSize", 20));
        String search = r.param("srchValue", "").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject n : board(r.store, me, r.param("notiCatCd", ""))) {
            if (search.isEmpty() || n.optString("notiTitle").toLowerCase().contains(search)
                    || n.optString("notiMessage").toLowerCase().contains(search)) found.add(n);
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
            list.put(noticeJson(r.store, found.get(i), me));
        }
        return obj("unreadCount", SyncApi.unreadNotices(r.store, me), "list", list);
    }

    /** The user's notice of that id, or a 400 with 40047 (deleted). */
    static JSONObject notice(Request r, String id) {
        JSONObject n = r.store.notices.get(id);
        if (n == null || !visible(n, r.session.userId)) {
            throw new TTTalkServer.ApiError(400, 40047, "the notice is deleted: " + id);
        }
        return n;
    }

    /** DELETE /rest/notice/{id[,id...]}: the notices leave the caller's board; StatusResponse. */
    static Object delete(Request r) throws Exception {
        List<JSONObject> notices = new ArrayList<>();
        for (String id : r.var("ids").split(",")) notices.add(notice(r, id.trim()));
        for (JSONObject n : notices) addTo(n, "deletedBy", r.session.userId);
        return obj("status", "200");
    }

    /**
     * GET /rest/notice/content/{own email}/{notiMsgId}/{own client id}: NoticeDetailResponse, with
     * readYn as it was before this reading, which marks the notice read.
     */
    static Object content(Request r) throws Exception {
        String me = r.self("email");
        if (!r.session.clientId.equals(r.var("clientId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "not the signed-in client: " + r.var("clientId"));
        }
        JSONObject n = notice(r, r.var("notiMsgId"));
        JSONArray files = new JSONArray();
        JSONArray list = n.optJSONArray("files");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            files.put(obj("fileId", f.getString("fileId"), "fileName", f.optString("fileName"),
                    "fileSize", f.optString("text").getBytes(StandardCharsets.UTF_8).length,
                    "webUrl", r.origin() + "/notice/files/" + n.getString("notiMsgId") + "/" + f.getString("fileId")
                            + "/" + f.optString("fileName")));
        }
        JSONObject json = noticeJson(r.store, n, me);
        json.remove("fileCnt");
        json.put("notiMessage", n.optString("notiMessage")).put("htmlYn", n.optInt("htmlYn")).put("files", files);
        addTo(n, "readers", me);
        return json;
    }

    /** POST /rest/notice/deleteall notiCatCd: every notice of the category leaves the caller's board. */
    static Object deleteAll(Request r) throws Exception {
        for (JSONObject n : board(r.store, r.session.userId, r.param("notiCatCd", ""))) {
            addTo(n, "deletedBy", r.session.userId);
        }
        return obj("status", "200");
    }

    /** POST /rest/notice/readall notiCatCd: every notice of the category counts as read by the caller. */
    static Object readAll(Request r) throws Exception {
        for (JSONObject n : board(r.store, r.session.userId, r.param("notiCatCd", ""))) {
            addTo(n, "readers", r.session.userId);
        }
        return obj("status", "200");
    }

    /** GET /rest/menu/custom-links: CustomLinksResponse {customLinks} of the extend menus that are links. */
    static Object customLinks(Request r) throws Exception {
        JSONArray links = new JSONArray();
        for (JSONObject m : r.store.extendMenus.values()) {
            if (m.has("linkUrl")) links.put(obj("title", m.optString("menuName"), "url", m.getString("linkUrl")));
        }
        if (links.length() == 0) throw new TTTalkServer.ApiError(404, 20400, "no custom links");
        return obj("customLinks", links);
    }

    /** GET /notice/files/{notiMsgId}/{fileId}/{name}: a notice's attached file (seed text), no session. */
    static Object file(Request r) {
        JSONObject n = r.store.notices.get(r.var("notiMsgId"));
        JSONArray list = n != null ? n.optJSONArray("files") : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject f = list.optJSONObject(i);
            if (f != null && r.var("fileId").equals(f.optString("fileId"))) {
                return new TTTalkServer.Reply("application/octet-stream", f.optString("text").getBytes(StandardCharsets.UTF_8));
            }
        }
        throw new TTTalkServer.ApiError(404, 40400, "no such file: " + r.var("fileId"));
    }
}
