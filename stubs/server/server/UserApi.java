/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): user profiles, the user search and the
 * organisation directory (app.http.ServerApis fetchUserProfile, updateUserProfile,
 * fetchUserProfileOpt, searchUsers, searchOrg, fetchOrgDept).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The organisation is the customer (id "ROOT") with one department per distinct deptName of its
 * users, in the order the users are kept; department ids are "D1", "D2", ...
 */
public final class UserApi {

    private UserApi() {
    }

    /**
     * Sets one of the customer's options (custOpts, which login hands out, e.g. 970 the
     * organisation chart); returns the value it had, null when it had none.
     */
    public static String customerOption(TTTalkServer server, int code, String value) throws Exception {
        synchronized (server.store) {
            JSONArray options = server.store.customer.getJSONArray("custOpts");
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                if (option.optInt("optCode") == code) {
                    String was = option.optString("optValue");
                    option.put("optValue", value);
                    return was;
                }
            }
            options.put(obj("optCode", code, "optValue", value));
            return null;
        }
    }

    static void register(TTTalkServer s) {
        s.route("GET", "/rest/user/{email}", 0, UserApi::profile);
        s.route("PUT", "/rest/user", 0, UserApi::update);
        s.route("GET", "/rest/user/profile/opt/{email}/{otherId}", 0, UserApi::profileOption);
        s.route("GET", "/rest/user", 0, UserApi::search);
        s.route("GET", "/rest/orgv2/searchOrgAll", 0, UserApi::searchOrg);
        s.route("GET", "/rest/orgv2/getDeptUser/{deptId}", 0, UserApi::department);
    }

    /** A user as ChatConnection.UserParser reads one; others see the phone only when it is open. */
    static JSONObject userJson(JSONObject u, String caller) throws Exception {
        JSONObject json = SyncApi.userJson(u);
        if (!u.optString("userId").equals(caller) && u.optInt("telOpenYn") != 1) json.put("tel", "");
        return json;
    }

    static JSONObject user(Request r, String userId) {
        JSONObject u = r.store.user(userId);
        if (u == null) throw new TTTalkServer.ApiError(400, 40006, "no such user: " + userId);
        return u;
    }

    /** GET /rest/user/{email}: UserResponse. */
    static Object profile(Request r) throws Exception {
        return userJson(user(r, r.var("email")), r.session.userId);
    }

    /**
     * PUT /rest/user (userId, userName, [telModifyYn], chattingAllowYn, [telOpenYn], [tel],
     * [fileKey: the key of the photo uploaded before, "0" = the default photo], [email]): the
     * caller's own profile; a phone number is taken only when telModifyYn is not 0. UserResponse.
     */
    static Object update(Request r) throws Exception {
        if (!r.session.userId.equals(r.param("userId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "not the signed-in user: " + r.param("userId"));
        }
        JSONObject u = user(r, r.session.userId);
        String name = r.param("userName", "").trim();
        if (name.isEmpty()) throw new TTTalkServer.ApiError(400, 40000, "no user name");
        String tel = r.param("tel");
        if (tel != null && !"0".equals(r.param("telModifyYn"))) {
            if (!tel.trim().matches("[0-9+*#() -]+")) throw new TTTalkServer.ApiError(400, 40000, "not a phone number: " + tel);
            u.put("tel", tel.trim());
        }
        u.put("userName", name);
        if (r.param("chattingAllowYn") != null) u.put("chattingAllowYn", "1".equals(r.param("chattingAllowYn")) ? 1 : 0);
        if (r.param("telOpenYn") != null) u.put("telOpenYn", "1".equals(r.param("telOpenYn")) ? 1 : 0);
        if (r.param("email") != null && !r.param("email").trim().isEmpty()) u.put("email", r.param("email").trim());
        GroupApi.linkImage(r.store, u, r.param("fileKey"));
        return userJson(u, r.session.userId);
    }

    /**
     * GET /rest/user/profile/opt/{own email}/{other id}: ProfileChatNameResponse; oneToOneChatName
     * is the name of the 1:1 room the two share (the other user's name), empty when they have none.
     */
    static Object profileOption(Request r) throws Exception {
        String me = r.self("email");
        JSONObject other = user(r, r.var("otherId"));
        String name = "";
        for (JSONObject room : r.store.chatRooms.values()) {
            JSONArray members = room.optJSONArray("members");
            if (room.optInt("chattRoomType") == 20 && Store.contains(members, me)
                    && Store.contains(members, other.getString("userId"))) {
                name = other.optString("userName");
            }
        }
        return obj("oneToOneChatName", name);
    }

    static boolean matches(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /** GET /rest/user?srchValue: {list} of the users whose name, department or e-mail contains it. */
    static Object search(Request r) throws Exception {
        String query = r.param("srchValue", "").trim();
        if (query.isEmpty()) throw new TTTalkServer.ApiError(400, 40000, "no search value");
        JSONArray list = new JSONArray();
        for (JSONObject u : r.store.users.values()) {
            if (matches(u.optString("userName"), query) || matches(u.optString("deptName"), query)
                    || matches(u.optString("email"), query)) list.put(userJson(u, r.session.userId));
        }
        return obj("list", list);
    }

    /** The departments: distinct deptName values of the users, in order. */
    static List<String> departments(Store store) {
        List<String> names = new ArrayList<>();
        for (JSONObject u : store.users.values()) {
            String dept = u.optString("deptName");
            if (!dept.isEmpty() && !names.contains(dept)) names.add(dept);
        }
        return names;
    }

    static JSONObject deptEntry(Store store, int index, String name) {
        return obj("id", "D" + (index + 1), "type", "D", "name", name, "dept", store.customer.optString("custName"));
    }

    static JSONObject userEntry(Store store, JSONObject u) {
        boolean online = false;
        for (Store.Session s : store.sessions.values()) online |= s.userId.equals(u.optString("userId"));
        return obj("id", u.optString("userId"), "type", "U", "name", u.optString("userName"),
                "dept", u.optString("deptName"), "onlineYn", online ? 1 : 0);
    }

    /**
     * GET /rest/orgv2/getDeptUser/{deptId}: OrganizationResponse {list, data:{sections}}; "ROOT"
     * lists the departments, a department its users. sections is the path "id:_:name" from the root.
     */
    static Object department(Request r) throws Exception {
        Store store = r.store;
        List<String> depts = departments(store);
        JSONArray list = new JSONArray();
        JSONArray sections = new JSONArray().put("ROOT:_:" + store.customer.optString("custName"));
        String id = r.var("deptId");
        if ("ROOT".equals(id)) {
            for (int i = 0; i < depts.size(); i++) list.put(deptEntry(store, i, depts.get(i)));
        } else {
            int index;
            try {
                index = Integer.parseInt(id.substring(1)) - 1;
            } catch (RuntimeException e) {
                index = -1;
            }
            if (!id.startsWith("D") || index < 0 || index >= depts.size()) {
                throw new TTTalkServer.ApiError(400, 40000, "no such department: " + id);
            }
            sections.put(id + ":_:" + depts.get(index));
            for (JSONObject u : store.users.values()) {
                if (depts.get(index).equals(u.optString("deptName"))) list.put(userEntry(store, u));
            }
        }
        return obj("list", list, "data", obj("sections", sections));
    }

    /** GET /rest/orgv2/searchOrgAll?searchWord: {list} of the departments and users whose name contains it. */
    static Object searchOrg(Request r) throws Exception {
        String query = r.param("searchWord", "").trim();
        if (query.isEmpty()) throw new TTTalkServer.ApiError(400, 40000, "no search word");
        List<String> depts = departments(r.store);
        JSONArray list = new JSONArray();
        for (int i = 0; i < depts.size(); i++) {
            if (matches(depts.get(i), query)) list.put(deptEntry(r.store, i, depts.get(i)));
        }
        for (JSONObject u : r.store.users.values()) {
            if (matches(u.optString("userName"), query)) list.put(userEntry(r.store, u));
        }
        return obj("list", list);
    }
}
