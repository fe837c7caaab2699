/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): groups and their members
 * (app.http.ServerApis createGroup, updateGroup, deleteGroup, setGroupLeader, deleteGroupLeader,
 * approveMemberPush, withdrawMember, rejectMember, blockMember, holdMember, fetchLeaderGroups,
 * inviteEmails).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * Member states as the client keeps them (TTT_USER_GROUP.state): 1 active, 2 invited or requested,
 * 3 dropped, 4 invited again, 5 refused. Member types: 0 member, 1 owner, 2 leader. The owner and
 * the leaders manage a group; only the owner names leaders or deletes the group.
 */
final class GroupApi {

    private GroupApi() {
    }

    static void register(TTTalkServer s) {
        s.route("POST", "/rest/group", 0, GroupApi::create);
        s.route("PUT", "/rest/group", 0, GroupApi::update);
        s.route("DELETE", "/rest/group/{groupId}", 0, GroupApi::delete);
        s.route("PUT", "/rest/group/leader/{groupId}/{userId}", 0, r -> leader(r, 2));
        s.route("DELETE", "/rest/group/leader/{groupId}/{userId}", 0, r -> leader(r, 0));
        s.route("PUT", "/rest/group/member/{groupId}/{memberId}", 0, GroupApi::memberStatus);
        s.route("GET", "/restasync/group/leader/{email}/{state}", 0, GroupApi::invitations);
        s.route("POST", "/rest/join/invite", 0, GroupApi::invite);
    }

    static JSONObject status() {
        return obj("status", "200");
    }

    static TTTalkServer.ApiError error(int code, String message) {
        return new TTTalkServer.ApiError(400, code, message);
    }

    /** The group of the id; 40033 when there is none. */
    static JSONObject group(Store store, String groupId) {
        JSONObject group = groupId == null ? null : store.groups.get(groupId);
        if (group == null) throw error(40033, "no such group: " + groupId);
        return group;
    }

    static boolean active(JSONObject member) {
        return member != null && member.optInt("mbrState", 1) == 1;
    }

    /** The caller's active membership, which must be the owner's (or a leader's, when allowed). */
    static JSONObject manager(Request r, JSONObject group, boolean leaderToo) {
        JSONObject me = r.store.membership(group, r.session.userId);
        int type = me == null ? -1 : me.optInt("mbrType");
        if (!active(me) || !(type == 1 || (leaderToo && type == 2))) {
            throw error(40003, "not allowed to manage the group: " + group.optString("grpId"));
        }
        return me;
    }

    /** Whether another group of the customer already has the name (the client's duplicate rule). */
    static boolean nameTaken(Store store, String name, String exceptGroupId) {
        for (JSONObject g : store.groups.values()) {
            if (name.equals(g.optString("grpName")) && !g.optString("grpId").equals(exceptGroupId)) return true;
        }
        return false;
    }

    /** Adds the users as invited members (state 2); ids already in the group or unknown are skipped. */
    static int invite(Store store, JSONObject group, List<String> userIds) throws Exception {
        int added = 0;
        for (String id : userIds) {
            if (store.user(id) == null || store.membership(group, id) != null) continue;
            group.getJSONArray("members").put(obj("userId", id, "mbrType", 0, "mbrState", 2, "joinYn", 0,
                    "reqDatetime", System.currentTimeMillis()));
            added++;
        }
        return added;
    }

    /** Links the image uploaded under fileKey ("0" = back to the default image) to the entity. */
    static void linkImage(Store store, JSONObject entity, String fileKey) throws Exception {
        if (fileKey == null || fileKey.isEmpty()) return;
        if ("0".equals(fileKey)) {
            entity.put("thumbUrl", "").put("imageUrl", "");
            return;
        }
        List<Store.Upload> uploads = store.uploadsOf(fileKey);
        if (uploads.isEmpty()) throw error(40000, "nothing uploaded under fileKey " + fileKey);
        Store.Upload image = uploads.get(0);
        entity.put("imageUrl", image.webUrl).put("thumbUrl", image.thumbUrl != null ? image.thumbUrl : image.webUrl);
    }

    /**
     * POST /rest/group (userId, custId, grpName, [fileKey], memberIds×n, skinColor): a work group
     * (type 20) owned by the caller, the members invited; the group as GroupBatch reads it.
     */
    static Object create(Request r) throws Exception {
        Store store = r.store;
        String name = r.param("grpName", "").trim();
        if (name.isEmpty()) throw error(40000, "no group name");
        if (nameTaken(store, name, null)) throw error(40024, "a group with this name exists: " + name);
        if (!r.session.custId.equals(r.param("custId"))) throw error(40000, "not the signed-in customer");
        String grpId = "G" + Store.randomHex(4);
        JSONObject group = obj("grpId", grpId, "grpName", name, "grpType", 20,
                "skinColor", r.intParam("skinColor", 0), "chattYn", 1,
                "regUserId", r.session.userId, "regDatetime", System.currentTimeMillis(),
                "members", new JSONArray().put(obj("userId", r.session.userId, "mbrType", 1)));
        linkImage(store, group, r.param("fileKey"));
        invite(store, group, r.params("memberIds"));
        store.groups.put(grpId, group);
        return SyncApi.groupJson(store, group);
    }

    /**
     * PUT /rest/group (userId, grpId, grpName, skinColor, grpIntro, [fileKey], addMemberIds×n): by
     * the owner or a leader; added users are invited. The group as ContentBatch reads it.
     */
    static Object update(Request r) throws Exception {
        Store store = r.store;
        JSONObject group = group(store, r.param("grpId"));
        manager(r, group, true);
        String name = r.param("grpName", "").trim();
        if (name.isEmpty()) throw error(40000, "no group name");
        if (nameTaken(store, name, group.getString("grpId"))) throw error(40024, "a group with this name exists: " + name);
        group.put("grpName", name).put("skinColor", r.intParam("skinColor", group.optInt("skinColor")));
        if (r.param("grpIntro") != null) group.put("grpIntro", r.param("grpIntro").trim());
        linkImage(store, group, r.param("fileKey"));
        invite(store, group, r.params("addMemberIds"));
        return SyncApi.groupJson(store, group);
    }

    /** DELETE /rest/group/{groupId}: by the owner; the group and its room go. StatusResponse. */
    static Object delete(Request r) {
        JSONObject group = group(r.store, r.var("groupId"));
        manager(r, group, false);
        r.store.groups.remove(group.optString("grpId"));
        for (Iterator<JSONObject> it = r.store.chatRooms.values().iterator(); it.hasNext(); ) {
            if (group.optString("grpId").equals(it.next().optString("grpId"))) it.remove();
        }
        return status();
    }

    /** PUT/DELETE /rest/group/leader/{groupId}/{userId}: the owner makes an active member a leader, or not. */
    static Object leader(Request r, int type) throws Exception {
        JSONObject group = group(r.store, r.var("groupId"));
        manager(r, group, false);
        JSONObject member = r.store.membership(group, r.var("userId"));
        if (!active(member) || member.optInt("mbrType") == 1) {
            throw error(40038, "not an active member: " + r.var("userId"));
        }
        member.put("mbrType", type);
        return status();
    }

    /**
     * PUT /rest/group/member/{groupId}/{memberId} (mbrStatus[, pushId]), StatusResponse, or the
     * group for an approval:
     * 5 approve: an invitation (state 2/4) accepted by the member, or a request approved by a manager → 1;
     * 1 withdraw: an invitation declined by the member, or refused by a manager → 5;
     * 3 reject: a manager drops an active member → 3;
     * 4 block: a manager invites again a member who refused or was dropped → 4;
     * 2 hold: members leave on their own (owners delete the group instead) → removed.
     */
    static Object memberStatus(Request r) throws Exception {
        Store store = r.store;
        JSONObject group = group(store, r.var("groupId"));
        String memberId = r.var("memberId");
        JSONObject member = store.membership(group, memberId);
        if (member == null) throw error(40038, "not a member of the group: " + memberId);
        boolean self = r.session.userId.equals(memberId);
        int state = member.optInt("mbrState", 1);
        int action = r.intParam("mbrStatus", 0);
        switch (action) {
            case 5:
            case 1:
                if (state != 2 && state != 4) throw error(40048, "no pending request of " + memberId);
                if (!self) manager(r, group, true);
                member.put("mbrState", action == 5 ? 1 : 5).put("joinYn", action == 5 ? 1 : 0);
                if (action == 5) return SyncApi.groupJson(store, group);
                return status();
            case 3:
            case 4:
                manager(r, group, true);
                if (member.optInt("mbrType") == 1) throw error(40003, "the owner cannot be dropped");
                if (action == 3 && state != 1) throw error(40038, "not an active member: " + memberId);
                if (action == 4 && state != 5 && state != 3) throw error(40038, "nothing to invite again: " + memberId);
                member.put("mbrState", action).put("mbrType", 0).put("joinYn", 0);
                return status();
            case 2:
                if (!self) throw error(40003, "members leave on their own");
                if (member.optInt("mbrType") == 1) throw error(40003, "the owner deletes the group instead");
                JSONArray members = group.getJSONArray("members");
                for (int i = 0; i < members.length(); i++) {
                    if (members.getJSONObject(i) == member) members.remove(i);
                }
                return status();
            default:
                throw error(40000, "bad mbrStatus: " + r.param("mbrStatus"));
        }
    }

    /**
     * GET /restasync/group/leader/{own email}/4: the caller's open invitations (state 2/4) as
     * GroupAcceptListResponse reads them: {list:[{grpId, grpName, userId (who invited),
     * userName, regDatetime}]}.
     */
    static Object invitations(Request r) throws Exception {
        String me = r.self("email");
        JSONArray list = new JSONArray();
        for (JSONObject g : r.store.groups.values()) {
            JSONObject m = r.store.membership(g, me);
            if (m == null || (m.optInt("mbrState", 1) != 2 && m.optInt("mbrState", 1) != 4)) continue;
            JSONObject owner = r.store.user(g.optString("regUserId"));
            list.put(obj("grpId", g.getString("grpId"), "grpName", g.optString("grpName"),
                    "userId", g.optString("regUserId"), "userName", owner != null ? owner.optString("userName") : "",
                    "regDatetime", m.optLong("reqDatetime", g.optLong("regDatetime"))));
        }
        return obj("list", list);
    }

    /**
     * POST /rest/join/invite (grpId, emails×n): by a manager. Addresses of the customer's users
     * invite them into the group; the others are kept as outside invitations. {status:200} when
     * only outsiders were invited, else {status:201} with the group (ResponseInviteOutsider).
     */
    static Object invite(Request r) throws Exception {
        Store store = r.store;
        JSONObject group = group(store, r.param("grpId"));
        manager(r, group, true);
        List<String> emails = r.params("emails");
        if (emails.isEmpty()) throw error(40000, "no e-mail address");
        JSONArray outside = group.optJSONArray("outsideInvites");
        if (outside == null) group.put("outsideInvites", outside = new JSONArray());
        List<String> known = new java.util.ArrayList<>();
        for (String email : emails) {
            String address = email.trim();
            if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(40000, "not an e-mail address: " + email);
            JSONObject user = store.userByLogin(address);
            if (user != null) known.add(user.getString("userId"));
            else if (!Store.contains(outside, address)) outside.put(address);
        }
        if (invite(store, group, known) == 0) return status();
        return SyncApi.groupJson(store, group).put("status", 201);
    }
}
