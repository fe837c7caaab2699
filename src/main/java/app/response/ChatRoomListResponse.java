/*
 * Parses a chat-room list reply into ChatRoom objects, plus a chatbot list ordered by botSeq,
 * which callers read through the getters after parse. Each entry in "list" is resolved against the
 * shared ContentStore. Group rooms (type 10) take their GroupInfo from the store and are dropped
 * when none is found. Other rooms build a member list from store users or, failing that, from the
 * embedded "user" object, which is saved first. The id of each kept room is collected in roomIds
 * alongside rooms. An exception stops parsing where it happens, keeps any rooms already added, and
 * marks the response failed.
 */
package app.response;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;
import app.settings.AppConfig;

public class ChatRoomListResponse extends ResponseBase {
    /**
     * A singleton obtained once per response. Groups and users are looked up here, and group
     * member counts and new users are written back through their own save calls.
     */
    private TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();
    private ArrayList<TTTalkContent.ChatRoom> rooms = new ArrayList<TTTalkContent.ChatRoom>();
    private ArrayList<TTTalkContent.ChatbotItem> chatbots = new ArrayList<TTTalkContent.ChatbotItem>();
    /**
     * Holds the roomId of each room appended to rooms, so it mirrors that list as a set; repeated
     * ids collapse into one entry.
     */
    private HashSet<String> roomIds = new HashSet<String>();

    private boolean loaded = false;

    public ChatRoomListResponse () {
    }

    @Override
    public ChatRoomListResponse parse (String data) {
        try {
            JSONObject result = new JSONObject(data);
            JSONArray list = result.optJSONArray("list");

            if(list != null){
                for(int i=0; i<list.length(); i++){

                    TTTalkContent.ChatRoom room = new TTTalkContent.ChatRoom();

                    JSONObject info = list.getJSONObject(i);
                    // getString throws when "chattRoomId" is missing, which aborts the whole parse
                    // rather than skipping this one entry.
                    String oid = info.getString("chattRoomId");
                    room.openTime = info.optLong("openDatetime");
                    room.updateTime = info.optLong("updDatetime");
                    room.roomType = info.optInt("chattRoomType");

                    room.roomId = TTTalkContent.ChatRoom.toRoomId(oid);

                    // The switch to 50 happens before the type-10 test below, so a room whose
                    // counsellor is the current user never takes the group-room path, even if the
                    // server sent 10.
                    String counselId = info.optString("counselUserId", "0");
                    String userId = AppConfig.DeviceInfo.getEmail();

                    // counsel room whose counsellor is the current user
                    if (counselId.equals(userId)) {
                        room.roomType = 50;
                    }

                    // group room
                    if (room.roomType == 10) {
                        // A missing "grpId" makes getString throw, which ends the whole parse
                        // through the catch at the bottom.
                        String gid = info.getString("grpId");
                        if (gid != null) {
                            TTTalkContent.GroupInfo group = store.findGroup(gid);

                            int mbrCnt = info.optInt("mbrCnt", 0);
                            // The member count is only synced when isCameraEnabled returns true.
                            // For example, a stored group with memberCount 5 and a reply with
                            // mbrCnt 7 becomes 7 and is saved; equal counts skip the write.
                            if(AppConfig.UserSettings.isCameraEnabled()){
                                if(group != null && group.memberCount!=mbrCnt){
                                    group.memberCount = info.optInt("mbrCnt", 0);
                                    group.save(TTTalkApplication.appContext, group.buildValues());
                                }
                            }
                            room.setGroup(group);
                        }

                        // Rooms whose group could not be resolved leave through continue, so they
                        // appear in neither rooms nor roomIds.
                        if (room.getGroup() == null) {
                            Logger.info("ResponseChattRoom", "parse - Group isn't exist, so skip !!!! - groupId=" + gid);
                            continue;
                        }
                    } else {
                        ArrayList<TTTalkContent.UserInfo> members = new ArrayList<TTTalkContent.UserInfo>();

                        String skipUserId = AppConfig.DeviceInfo.getEmail();

                        JSONArray mbrList = info.optJSONArray("members");

                        if (mbrList != null) {

                            for (int j = 0; j < mbrList.length(); j++) {
                                JSONObject mbr = mbrList.getJSONObject(j);

                                String mbrId = mbr.optString("joinUserId");

                                // A store entry wins over the embedded data. A member found
                                // neither in the store nor with a "user" object is left out of the
                                // list.
                                TTTalkContent.UserInfo user = store.findUser(mbrId);
                                if (user == null) {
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

                                        // The new user is persisted with the application context
                                        // before it joins the member list.
                                        user.save(TTTalkApplication.appContext);

                                        members.add(user);
                                    }
                                } else {
                                        members.add(user);
                                }
                            }
                        }

                        // optString returns an empty string rather than null for a missing
                        // "leaveUserId", so this branch runs whenever no member resolved. For
                        // example, type 50 with no members becomes 51 and type 20 becomes 40, and
                        // the leaving user is added back if the store knows the id.
                        if (room.roomType == 20 || room.roomType == 50) {
                            String leaveUserId = info.optString("leaveUserId");
                            if (leaveUserId != null && members.isEmpty()) {

                                // DM 대화방 퇴장 처리
                                if(room.roomType == 50){
                                    room.roomType = 51;
                                }else{
                                    room.roomType = 40;
                                }

                                TTTalkContent.UserInfo user = store.findUser(leaveUserId);
                                if (user != null) {
                                    members.add(user);
                                    Logger.debug("ResponseChattRoom", "leaveUserId member = " + user.toString());
                                }
                            }
                        }

                        room.setMembers(members);
                    }

                    // Only non-group rooms and group rooms with a resolved group reach this point;
                    // they are added to both collections together.
                    rooms.add(room);
                    roomIds.add(room.roomId);
                }
            }

            // When "chatbotList" is absent, botList is null and no chatbots are added.
            JSONArray botList = result.optJSONArray("chatbotList");
            for(int i=0 ; botList != null && i<botList.length() ; i++){
                JSONObject info = botList.getJSONObject(i);
                TTTalkContent.ChatbotItem item = new TTTalkContent.ChatbotItem();
                // The object returned by item.parse is what is stored, while the log line below
                // reads fields of item itself.
                chatbots.add(item.parse(info));
                Logger.debug("ResponseChattRoom", item.name + ", mBotId= " + item.botId + ", mImageUrl= " + item.imageUrl + ", mBotSeq= " + item.botSeq);
            }
            if(chatbots.size()>0){
                // Sorts by botSeq in ascending order using explicit comparisons, not subtraction.
                // Collections.sort is stable, so bots with equal botSeq keep the order the server
                // sent.
                Collections.sort(chatbots, new Comparator<TTTalkContent.ChatbotItem>() {
                    @Override
                    public int compare(TTTalkContent.ChatbotItem item1, TTTalkContent.ChatbotItem item2) {
                        if(item1.botSeq > item2.botSeq) return 1;
                        else if(item1.botSeq < item2.botSeq) return -1;
                        else return 0;
                    }
                });
            }

        } catch (Exception e) {
            // A failure while reading rooms happens before the chatbot block, so chatbots stays
            // empty in that case.
            Logger.error("ResponseChattRoom", "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }

        return this;
    }

    /**
     * Returns the live set; changes made by callers show up in this response.
     */
    public HashSet<String> getRoomIds () {
        return roomIds;
    }

    public ArrayList<TTTalkContent.ChatbotItem> getChatbots(){
        return chatbots;
    }

    public ArrayList<TTTalkContent.ChatRoom> getRooms () {
        return rooms;
    }

}
