/*
 * Parses one chat-room object, either from a raw JSON string through parse or from an existing
 * JSONObject through parseObject, into the public room field. Group rooms get a GroupInfo from the
 * ContentStore or a bare one holding only the group id. Other rooms build a member list without
 * the current device user, saving and registering with ChatConnection each member not yet in the
 * store. When built with a user id, the same pass records that member's name as callerName and
 * joins the other members' names into names. If any filterIds were added, names is limited to
 * them, so addFilterId must be called before parsing.
 */
package app.response;

import android.content.Context;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import debug.Logger;
import app.profile.ChatConnection;
import app.settings.AppConfig;

public class ChatRoomPostResponse extends ResponseBase {

    /**
     * Final and filled in place, so parsing twice on one instance overwrites the same ChatRoom.
     */
    public final TTTalkContent.ChatRoom room = new TTTalkContent.ChatRoom();
    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();

    private String rawJson = null;
    public String callerName = null;
    /**
     * Left null by the no-arg constructor, which turns off callerName and names collection
     * entirely.
     */
    public final String selfId;
    public StringBuffer names = new StringBuffer();
    public HashSet<String> filterIds = new HashSet<String>();

    public ChatRoomPostResponse () {
        selfId = null;
    }

    public ChatRoomPostResponse (String userId) {
        selfId = userId;
    }

    public void addFilterId (String id) {
        filterIds.add(id);
    }

    public String getNames () {
        return names.toString();
    }

    public String getRawJson () { return rawJson; }

    public String getCallerName () { return callerName; }

    private void parseRoom (JSONObject json) throws JSONException {

        // Unlike the list response, a missing "chattRoomId" gives an empty string here instead of
        // aborting the parse.
        String oid = json.optString("chattRoomId");
        room.roomId = TTTalkContent.ChatRoom.toRoomId(oid);
        room.openTime = json.optLong("openDatetime");
        room.updateTime = json.optLong("updDatetime");
        room.roomType = json.optInt("chattRoomType");

        String counselId = json.optString("counselUserId", "0");
        String userId = AppConfig.DeviceInfo.getEmail();

        // counsel room whose counsellor is the current user
        if(counselId.equals(userId)){
            room.roomType = 50;
        }

        // group room
        if (room.roomType == 10) {
            String groupId = json.optString("grpId");
            TTTalkContent.GroupInfo group = contentStore.findGroup(groupId);
            if (group != null) {
                room.setGroup(group);
            } else {
                // A group not found in the store gets a placeholder carrying only groupId, so
                // group rooms here always have a group.
                group = new TTTalkContent.GroupInfo();
                group.groupId = groupId;
                room.setGroup(group);
            }

        } else {
            Context context = TTTalkApplication.appContext;
            ChatConnection chatConn = ChatConnection.getInstance(context);

            JSONArray members = json.optJSONArray("members");

            if (members != null) {
                ArrayList<TTTalkContent.UserInfo> list = new ArrayList<TTTalkContent.UserInfo>();

                // Members whose id equals the device email are kept out of list, but they still
                // reach the name collection below.
                String skipUserId =  AppConfig.DeviceInfo.getEmail();

                for (int i=0; i<members.length(); i++) {
                    JSONObject mbr = members.getJSONObject(i);

                    String mbrId = mbr.optString("joinUserId");

                    if (mbrId != null) {
                        TTTalkContent.UserInfo user = contentStore.findUser(mbrId);
                        if (user != null) {
                            if (mbrId.equals(skipUserId) == false)
                                list.add(user);
                        }else{
                            JSONObject userInfo = mbr.optJSONObject("user");

                            if (userInfo != null) {
                                user = new TTTalkContent.UserInfo();

                                user.userId = mbrId;
                                user.userName = userInfo.optString("userName");
                                user.deptName = userInfo.optString("deptName");
                                user.tel = userInfo.optString("tel");
                                user.thumbUrl = userInfo.optString("thumbUrl");
                                user.imageUrl = userInfo.optString("imageUrl");
                                user.telOpen = userInfo.optInt("telOpenYn") == 1 ? true : false;
                                user.chattingAllowed = userInfo.optInt("chattingAllowYn") == 1 ? true : false;
                                user.appInstalled = userInfo.optInt("appInstallYn") == 1 ? true : false;

                                user.sortSeq = userInfo.optString("userSortSeq","999999");

                                // A new member who is the current user is not saved, registered or
                                // listed. Every other new member is saved, given status 0,
                                // registered with the connection, and then added.
                                if (mbrId.equals(skipUserId) == false) {
                                    user.save(context);
                                    user.status = 0;
                                    chatConn.registerMember(user);
                                    list.add(user);
                                }
                            }

                        }

                        // collect the caller's name and the names of the other (filtered) members
                        if(user != null) {
                            // Example: selfId "a" and members a, b, c with filterIds empty gives
                            // callerName set to a's userName and names "B, C". With filterIds {c},
                            // names is just "C". A member with no store entry and no "user" object
                            // contributes nothing.
                            if (selfId != null) {

                                if (mbrId.equals(selfId))
                                    callerName = user.userName;
                                else {
                                    if (filterIds.isEmpty()) {
                                        if (names.length() == 0)
                                            names.append(user.userName);
                                        else {
                                            names.append(", ");
                                            names.append(user.userName);
                                        }
                                    } else if (filterIds.contains(mbrId)) {
                                        if (names.length() == 0)
                                            names.append(user.userName);
                                        else {
                                            names.append(", ");
                                            names.append(user.userName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs only when "members" is present; otherwise the room's member list is left as
                // it was.
                room.setMembers(list);
            }
        }
    }

    @Override
    public ChatRoomPostResponse parse (String data) {
        // Stored before parsing, so getRawJson returns the input even when parsing fails.
        // parseObject never sets it, so it stays null on that path.
        rawJson = data;

        try {
            JSONObject json = new JSONObject(data);

            parseRoom(json);
        } catch (Exception e) {
            Logger.error("ResponseChattRoomPost", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }

    public ChatRoomPostResponse parseObject (JSONObject json) {
        try {
            parseRoom(json);
        } catch (Exception e) {
            Logger.error("ResponseChattRoomPost", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }

}
