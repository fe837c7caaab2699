/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): its in-memory data, loaded from the seed
 * file and changed by what requests write (sessions, agreements, deliveries, tickets, uploads).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entities are kept as the seed's JSON objects, keyed by id, in seed order; the handlers turn them
 * into the client's response shapes. Callers synchronize on the store (the router does).
 */
final class Store {

    /** A signed-in device: what login hands out and every later request sends back as headers. */
    static final class Session {
        final String accessKey;
        final String clientId;
        final String userId;
        final String custId;
        final String deviceId;
        final long created = System.currentTimeMillis();

        Session(String accessKey, String clientId, String userId, String custId, String deviceId) {
            this.accessKey = accessKey;
            this.clientId = clientId;
            this.userId = userId;
            this.custId = custId;
            this.deviceId = deviceId;
        }
    }

    /** An uploaded file, kept with the fields it came with and served back under /files/{fileId}/. */
    static final class Upload {
        final String fileId;
        final String userId;
        final String fileKey;
        final int fileSeq;
        final int contentType;
        final String fileName;
        final String mimeType;
        final byte[] data;
        final String webUrl;
        String thumbUrl;
        int width;
        int height;

        Upload(String fileId, String userId, String fileKey, int fileSeq, int contentType, String fileName,
               String mimeType, byte[] data, String webUrl) {
            this.fileId = fileId;
            this.userId = userId;
            this.fileKey = fileKey;
            this.fileSeq = fileSeq;
            this.contentType = contentType;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.data = data;
            this.webUrl = webUrl;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final JSONObject customer;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> groups = new LinkedHashMap<>();
    final Map<String, JSONObject> channels = new LinkedHashMap<>();
    final Map<String, JSONObject> extendMenus = new LinkedHashMap<>();
    final Map<String, JSONObject> feeds = new LinkedHashMap<>();
    final Map<String, JSONObject> notices = new LinkedHashMap<>();
    final Map<String, JSONObject> polls = new LinkedHashMap<>();
    final Map<String, JSONObject> chatRooms = new LinkedHashMap<>();
    final Map<String, JSONObject> alarms = new LinkedHashMap<>();
    /** The place list the Places stand-in (PlaceApi) answers from. */
    final Map<String, JSONObject> places = new LinkedHashMap<>();
    final JSONArray chatbots;

    final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Access keys no longer valid, with the error code a request using one gets (40104 or 40108). */
    final Map<String, Integer> endedSessions = new LinkedHashMap<>();
    /** Agreements per user: kind ("terms" at login, an infoSys code such as "CM") to the time given. */
    final Map<String, JSONObject> agreements = new LinkedHashMap<>();
    /** Tickets of /rest/ticket/newTicket to the user they were issued to. */
    final Map<String, String> tickets = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** Chat messages kept for the chat backup (seed "chatMessages", then what the broker relays). */
    final List<JSONObject> chatMessages = new ArrayList<>();
    /** Counselling logs saved when a counselling chat ends. */
    final List<JSONObject> counselLogs = new ArrayList<>();

    Store(JSONObject seed) throws Exception {
        customer = seed.getJSONObject("customer");
        index(seed, "users", "userId", users);
        index(seed, "groups", "grpId", groups);
        index(seed, "channels", "chnlId", channels);
        index(seed, "extendMenus", "menuId", extendMenus);
        index(seed, "feeds", "feedId", feeds);
        index(seed, "notices", "notiMsgId", notices);
        index(seed, "polls", "pollId", polls);
        index(seed, "chatRooms", "chattRoomId", chatRooms);
        index(seed, "alarms", "pushId", alarms);
        index(seed, "places", "placeId", places);
        for (JSONObject feed : feeds.values()) CalendarApi.resolveSchedule(feed);
        chatbots = seed.optJSONArray("chatbots") != null ? seed.getJSONArray("chatbots") : new JSONArray();
        JSONArray saved = seed.optJSONArray("chatMessages");
        for (int i = 0; saved != null && i < saved.length(); i++) chatMessages.add(saved.getJSONObject(i));
        JSONArray seedUploads = seed.optJSONArray("uploads");
        for (int i = 0; seedUploads != null && i < seedUploads.length(); i++) {
            JSONObject u = seedUploads.getJSONObject(i);
            String fileId = u.getString("fileId");
            String name = u.getString("fileName");
            // Seed files are served from a server-relative URL (the client resolves it against its base).
            Upload upload = new Upload(fileId, null, null, 0, u.optInt("contentType", 10), name, u.optString("mimeType"),
                    java.util.Base64.getDecoder().decode(u.getString("base64")), "/files/" + fileId + "/" + name);
            upload.width = u.optInt("width");
            upload.height = u.optInt("height");
            uploads.put(fileId, upload);
        }
    }

    /** A fresh store from the class-path resource server/seed.json. */
    static Store fromSeed() {
        try (InputStream in = Store.class.getResourceAsStream("/server/seed.json")) {
            if (in == null) throw new IllegalStateException("server/seed.json is not on the class path");
            return new Store(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("bad seed data", e);
        }
    }

    private static void index(JSONObject seed, String name, String key, Map<String, JSONObject> into)
            throws Exception {
        JSONArray list = seed.optJSONArray(name);
        if (list == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            into.put(item.getString(key), item);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- users and memberships

    JSONObject user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** The user whose login account or user id (email) is the given one, or null. */
    JSONObject userByLogin(String account) {
        for (JSONObject u : users.values()) {
            if (account.equals(u.optString("loginAccnt")) || account.equalsIgnoreCase(u.optString("userId"))) return u;
        }
        return null;
    }

    /** The group's member entry of the user, or null. */
    JSONObject membership(JSONObject group, String userId) {
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m != null && userId.equals(m.optString("userId"))) return m;
        }
        return null;
    }

    List<JSONObject> groupsOf(String userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject g : groups.values()) if (membership(g, userId) != null) list.add(g);
        return list;
    }

    static boolean contains(JSONArray ids, String id) {
        for (int i = 0; ids != null && i < ids.length(); i++) if (id.equals(ids.optString(i))) return true;
        return false;
    }

    /** Whether a "shares" list (shareType "G" = group, else a user id) reaches the user. */
    boolean sharedWith(JSONArray shares, String userId) {
        for (int i = 0; shares != null && i < shares.length(); i++) {
            JSONObject share = shares.optJSONObject(i);
            String target = share.optString("userGrpId");
            if ("G".equals(share.optString("shareType"))) {
                JSONObject group = groups.get(target);
                if (group != null && membership(group, userId) != null) return true;
            } else if (userId.equals(target)) {
                return true;
            }
        }
        return false;
    }

    // ---- sessions

    /** An open session of the user on another device, or null. */
    Session sessionElsewhere(String userId, String deviceId) {
        for (Session s : sessions.values()) {
            if (s.userId.equals(userId) && !s.deviceId.equals(deviceId)) return s;
        }
        return null;
    }

    /**
     * Opens a session for the user on the device. The user's earlier sessions end: on another device
     * with 40108 (logged in elsewhere), on this device with 40104 (its key is no longer valid).
     */
    Session openSession(JSONObject user, String deviceId) {
        String userId = user.optString("userId");
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.userId.equals(userId)) {
                endedSessions.put(s.accessKey, s.deviceId.equals(deviceId) ? 40104 : 40108);
                it.remove();
            }
        }
        // The client id is also the MQTT client id: kept to 23 characters for MQTT 3.1.
        String clientId = "A" + user.optString("userNo") + "_" + randomHex(6);
        Session session = new Session(randomHex(16), clientId, userId, customer.optString("custId"), deviceId);
        sessions.put(session.accessKey, session);
        return session;
    }

    void endSession(Session session) {
        sessions.remove(session.accessKey);
        endedSessions.put(session.accessKey, 40104);
    }

    /**
     * The session of the request's Access-Key, which must come with the User-Id and Client-Id that
     * login handed out; otherwise a 401 with 40104 (not valid) or 40108 (replaced by a login elsewhere).
     */
    Session checkSession(Request r) {
        String key = r.header("Access-Key");
        Session s = key == null ? null : sessions.get(key);
        if (s == null) {
            Integer code = key == null ? null : endedSessions.get(key);
            if (code != null && code == 40108) {
                throw new TTTalkServer.ApiError(401, 40108, "logged in on another device");
            }
            throw new TTTalkServer.ApiError(401, 40104, "the session is not valid");
        }
        if (!s.userId.equals(r.header("User-Id")) || !s.clientId.equals(r.header("Client-Id"))) {
            throw new TTTalkServer.ApiError(401, 40104, "the session is not valid");
        }
        return s;
    }

    // ---- writes of the jobs

    void agree(String userId, String kind) throws Exception {
        JSONObject given = agreements.computeIfAbsent(userId, k -> new JSONObject());
        given.put(kind, System.currentTimeMillis());
    }

    String issueTicket(String userId) {
        String ticket = randomHex(16);
        tickets.put(ticket, userId);
        return ticket;
    }

    Upload addUpload(String userId, String fileKey, int fileSeq, int contentType, Request.Part part,
                     String fileName, String origin) {
        String fileId = randomHex(8);
        String name = fileName != null && !fileName.isEmpty() ? fileName : part.fileName;
        Upload upload = new Upload(fileId, userId, fileKey, fileSeq, contentType, name,
                part.contentType != null ? part.contentType : "application/octet-stream", part.data,
                origin + "/files/" + fileId + "/" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        uploads.put(fileId, upload);
        return upload;
    }

    /** The uploads sent under a fileKey, in fileSeq order: what an entity posted with that key links to. */
    List<Upload> uploadsOf(String fileKey) {
        List<Upload> list = new ArrayList<>();
        for (Upload u : uploads.values()) if (fileKey.equals(u.fileKey)) list.add(u);
        list.sort((a, b) -> Integer.compare(a.fileSeq, b.fileSeq));
        return list;
    }
}
