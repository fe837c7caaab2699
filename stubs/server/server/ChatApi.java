/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): chat rooms over REST (app.http.ServerApis
 * fetchChatRoomById, which the chat list calls with the user's id, createChatRoom, addChatMembers,
 * removeChatRoomMember, leaveChatRooms (the multi-room exit), saveChatList, closeCounsel,
 * fetchCode910) and the chat backup the rooms' messages go to as the broker relays them.
 */
package server;

import static server.TTTalkServer.obj;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class ChatApi {

    private static final String TOPIC_PREFIX = "/chat/";

    private ChatApi() {
    }

    static void register(TTTalkServer s) {
        s.route("GET", "/rest/chatt/room/{userId}", 0, ChatApi::roomList);
        s.route("POST", "/rest/chatt/room", 0, ChatApi::createRoom);
        s.route("POST", "/rest/chatt/room/member", 0, ChatApi::addMembers);
        s.route("DELETE", "/rest/chatt/room/member/{userId}/{roomId}/{type}", 0, ChatApi::leave);
        s.route("DELETE", "/rest/chatt/room/list", 0, ChatApi::leaveRooms);
        s.route("GET", "/rest/chatt/room/savechatlist/{roomKey}/{before}/{chatFlag}/{pageSize}", 0, ChatApi::savedMessages);
        s.route("POST", "/rest/chatt/room/closecounsel", 0, ChatApi::closeCounsel);
        s.route("GET", "/rest/code/910", 0, ChatApi::counselKinds);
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

    /** The form's userId, which must be the signed-in user. */
    private static String selfParam(Request r) {
        String userId = r.param("userId");
        if (!r.session.userId.equals(userId)) {
            throw new TTTalkServer.ApiError(400, 40000, "not the signed-in user: " + userId);
        }
        return userId;
    }

    /** The repeated "members" fields: known users, each once, without the caller. */
    private static List<String> memberIds(Request r, String caller) {
        List<String> ids = new ArrayList<>();
        for (String id : r.params("members")) {
            if (r.store.user(id) == null) throw new TTTalkServer.ApiError(400, 40400, "no such user: " + id);
            if (!id.equals(caller) && !ids.contains(id)) ids.add(id);
        }
        if (ids.isEmpty()) throw new TTTalkServer.ApiError(400, 40000, "no members");
        return ids;
    }

    private static JSONObject room(Request r, String roomId) {
        JSONObject room = roomId == null ? null : r.store.chatRooms.get(roomId);
        if (room == null) throw new TTTalkServer.ApiError(404, 40400, "no such room: " + roomId);
        return room;
    }

    /**
     * POST /rest/chatt/room (roomType 20 = 1:1 or 30 = 1:N, userId, members×n): a new room of the
     * caller and the members; a 1:1 room the two are both still in is answered instead of a second.
     * ChatRoomPostResponse shape.
     */
    static Object createRoom(Request r) throws Exception {
        String me = selfParam(r);
        int type = r.intParam("roomType", 0);
        List<String> ids = memberIds(r, me);
        if (type != 20 && type != 30) throw new TTTalkServer.ApiError(400, 40000, "bad roomType: " + type);
        if (type == 20 && ids.size() != 1) throw new TTTalkServer.ApiError(400, 40000, "a 1:1 room has one member");
        if (type == 20) {
            for (JSONObject room : r.store.chatRooms.values()) {
                JSONArray members = room.optJSONArray("members");
                if (room.optInt("chattRoomType") == 20 && members != null && members.length() == 2
                        && Store.contains(members, me) && Store.contains(members, ids.get(0))) {
                    return roomJson(r.store, room, me);
                }
            }
        }
        JSONArray members = new JSONArray().put(me);
        for (String id : ids) members.put(id);
        long now = System.currentTimeMillis();
        String roomId = "R" + Store.randomHex(4);
        JSONObject room = obj("chattRoomId", roomId, "chattRoomType", type, "members", members,
                "regUserId", me, "openDatetime", now, "updDatetime", now);
        r.store.chatRooms.put(roomId, room);
        return roomJson(r.store, room, me);
    }

    /**
     * POST /rest/chatt/room/member (userId, roomId, members×n): the members join the caller's room
     * (a 1:1 room only takes back the member who left it). 40005 when every one of them is in already.
     */
    static Object addMembers(Request r) throws Exception {
        String me = selfParam(r);
        JSONObject room = room(r, r.param("roomId"));
        if (!inRoom(r.store, room, me) || room.optInt("chattRoomType") == 10) {
            throw new TTTalkServer.ApiError(400, 40000, "not a member room of " + me);
        }
        JSONArray members = room.getJSONArray("members");
        List<String> added = new ArrayList<>();
        for (String id : memberIds(r, me)) if (!Store.contains(members, id)) added.add(id);
        if (added.isEmpty()) throw new TTTalkServer.ApiError(400, 40005, "already a member");
        if (room.optInt("chattRoomType") == 20 && (added.size() > 1 || !added.get(0).equals(room.optString("leaveUserId")))) {
            throw new TTTalkServer.ApiError(400, 40000, "a 1:1 room takes back only the member who left");
        }
        for (String id : added) members.put(id);
        room.remove("leaveUserId");
        room.put("updDatetime", System.currentTimeMillis());
        return roomJson(r.store, room, me);
    }

    /**
     * Takes the user out of the room: a 1:1 room keeps who left (leaveUserId) for the other member;
     * a room nobody is in any more goes. 40023 when the user is not in it (already left).
     */
    private static void leaveRoom(Store store, JSONObject room, String userId) throws Exception {
        if (room.optInt("chattRoomType") == 10) throw new TTTalkServer.ApiError(400, 40000, "a group room is left with the group");
        JSONArray members = room.getJSONArray("members");
        JSONArray rest = new JSONArray();
        for (int i = 0; i < members.length(); i++) if (!userId.equals(members.getString(i))) rest.put(members.getString(i));
        if (rest.length() == members.length()) throw new TTTalkServer.ApiError(400, 40023, "already left");
        if (rest.length() == 0) {
            store.chatRooms.remove(room.getString("chattRoomId"));
            return;
        }
        room.put("members", rest).put("updDatetime", System.currentTimeMillis());
        if (room.optInt("chattRoomType") == 20) room.put("leaveUserId", userId);
    }

    /** DELETE /rest/chatt/room/member/{own id}/{roomId}/{type}: the caller leaves the room; {status}. */
    static Object leave(Request r) throws Exception {
        String me = r.self("userId");
        leaveRoom(r.store, room(r, r.var("roomId")), me);
        return obj("status", "200");
    }

    /** DELETE /rest/chatt/room/list?roomIds=…: the caller leaves each of the rooms; {status}. */
    static Object leaveRooms(Request r) throws Exception {
        List<String> ids = r.params("roomIds");
        if (ids.isEmpty()) throw new TTTalkServer.ApiError(400, 40000, "no roomIds");
        for (String id : ids) room(r, id);
        for (String id : ids) leaveRoom(r.store, r.store.chatRooms.get(id), r.session.userId);
        return obj("status", "200");
    }

    /**
     * GET /rest/chatt/room/savechatlist/{roomKey}/{before}/{chatFlag}/{pageSize}: the newest pageSize
     * backed-up messages of a room of the caller, older than {before} (0: the newest), oldest first;
     * ResponseChatSaveList {list}.
     */
    static Object savedMessages(Request r) throws Exception {
        JSONObject room = room(r, r.var("roomKey"));
        if (!inRoom(r.store, room, r.session.userId)) throw new TTTalkServer.ApiError(400, 40000, "not in the room");
        long before = Long.parseLong(r.var("before"));
        int pageSize = Integer.parseInt(r.var("pageSize"));
        String topic = TOPIC_PREFIX + room.getString("chattRoomId");
        List<JSONObject> page = new ArrayList<>();
        for (int i = r.store.chatMessages.size() - 1; i >= 0 && page.size() < pageSize; i--) {
            JSONObject m = r.store.chatMessages.get(i);
            if (topic.equals(m.optString("topic")) && (before == 0 || m.optLong("timestamp") < before)) page.add(0, m);
        }
        JSONArray list = new JSONArray();
        for (JSONObject m : page) {
            list.put(obj("messageId", m.getString("messageId"), "topic", topic, "senderId", m.getString("senderId"),
                    "contents", m.getString("contents"), "timestamp", m.getLong("timestamp"),
                    "contentType", m.optInt("contentType", 1), "msgType", m.optInt("msgType", 1)));
        }
        return obj("list", list);
    }

    /**
     * POST /rest/chatt/room/closecounsel (cselTitle, cselContent, cselKind, chattRoomId, cselUserId,
     * studUserId): the counselling log of a room the caller counsels in is saved; {status}.
     */
    static Object closeCounsel(Request r) throws Exception {
        JSONObject room = room(r, r.param("chattRoomId"));
        String me = r.session.userId;
        if (!me.equals(r.param("cselUserId")) || !me.equals(room.optString("counselUserId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "not the counsellor of the room");
        }
        if (r.store.user(r.param("studUserId")) == null) throw new TTTalkServer.ApiError(400, 40400, "no such user");
        r.store.counselLogs.add(obj("chattRoomId", room.getString("chattRoomId"), "cselUserId", me,
                "studUserId", r.param("studUserId"), "cselKind", r.param("cselKind"),
                "cselTitle", r.param("cselTitle"), "cselContent", r.param("cselContent"),
                "regDatetime", System.currentTimeMillis()));
        return obj("status", "200");
    }

    /** GET /rest/code/910: the customer's counselling kinds; ContentListResponse {"910"}. */
    static Object counselKinds(Request r) throws Exception {
        JSONArray kinds = r.store.customer.optJSONArray("counselKinds");
        return obj("910", kinds != null ? kinds : new JSONArray());
    }

    /**
     * Keeps each chat message (payload type 1) the broker relays on a room topic for the backup. The
     * payload is the app's chat message: timestamp, type, contents type, sender (the 32-bit id of a
     * user: a numeric id itself, else the id's String hash), message id, targets, contents.
     */
    static InterceptHandler backup(final Store store) {
        return new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "chat-backup";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                if (!msg.getTopicName().startsWith(TOPIC_PREFIX)) return;
                byte[] bytes = new byte[msg.getPayload().readableBytes()];
                msg.getPayload().getBytes(msg.getPayload().readerIndex(), bytes);
                try {
                    ByteBuffer b = ByteBuffer.wrap(bytes);
                    long timestamp = b.getLong();
                    if (b.get() != 1) return;
                    int contentType = b.get();
                    int sender = b.getInt();
                    byte[] id = new byte[b.getShort()];
                    b.get(id);
                    int targets = b.getShort();
                    b.position(b.position() + 4 * targets);
                    String contents = StandardCharsets.UTF_8.decode(b).toString();
                    synchronized (store) {
                        String senderId = null;
                        for (String userId : store.users.keySet()) if (wireId(userId) == sender) senderId = userId;
                        if (senderId == null) return;
                        store.chatMessages.add(obj("messageId", new String(id, StandardCharsets.UTF_8),
                                "topic", msg.getTopicName(), "senderId", senderId, "contents", contents,
                                "timestamp", timestamp, "contentType", contentType, "msgType", 1));
                    }
                } catch (RuntimeException e) {
                    // not a chat message the app sends
                }
            }
        };
    }

    private static int wireId(String userId) {
        try {
            return Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return userId.hashCode();
        }
    }
}
