/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): chat rooms over REST
 * (app.http.ServerApis fetchChatRoomById, which the chat list calls with the user's id).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatApi {

    private ChatApi() {
    }

    static void register(TTTalkServer s) {
        s.route("GET", "/rest/chatt/room/{userId}", 0, ChatApi::roomList);
    }

    /** Whether the user is in the room: a group room's group, or the room's member list. */
    static boolean inRoom(Store store, JSONObject room, String userId) {
        if (room.optInt("chattRoomType") == 10) {
            JSONObject group = store.groups.get(room.optString("grpId"));
            return group != null && store.membership(group, userId) != null;
        }
        return Store.contains(room.optJSONArray("members"), userId);
    }

    /**
     * A room as ChatRoomPostResponse/ChatRoomListResponse read one. members leaves out the caller (the
     * list parser keeps every member it gets, and takes a 1:1 room without members as left).
     */
    static JSONObject roomJson(Store store, JSONObject room, String caller) throws Exception {
        int type = room.optInt("chattRoomType");
        JSONObject json = obj("chattRoomId", room.getString("chattRoomId"),
                "openDatetime", room.optLong("openDatetime"),
                "updDatetime", room.optLong("updDatetime"),
                "chattRoomType", type,
                "counselUserId", room.optString("counselUserId", "0"));
        if (type == 10) {
            JSONObject group = store.groups.get(room.optString("grpId"));
            JSONArray members = group != null ? group.optJSONArray("members") : null;
            return json.put("grpId", room.optString("grpId")).put("mbrCnt", members != null ? members.length() : 0);
        }
        JSONArray members = new JSONArray();
        JSONArray ids = room.optJSONArray("members");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject u = store.user(ids.getString(i));
            if (u == null || u.getString("userId").equals(caller)) continue;
            JSONObject user = SyncApi.userJson(u);
            user.remove("userId");
            members.put(obj("joinUserId", u.getString("userId"), "user", user));
        }
        json.put("mbrCnt", ids != null ? ids.length() : 0).put("members", members);
        if (room.has("leaveUserId")) json.put("leaveUserId", room.getString("leaveUserId"));
        return json;
    }

    /** GET /rest/chatt/room/{own id}: ChatRoomListResponse {list, chatbotList} of the caller's rooms. */
    static Object roomList(Request r) throws Exception {
        String me = r.self("userId");
        JSONArray list = new JSONArray();
        for (JSONObject room : r.store.chatRooms.values()) {
            if (inRoom(r.store, room, me)) list.put(roomJson(r.store, room, me));
        }
        return obj("list", list, "chatbotList", r.store.chatbots);
    }
}
