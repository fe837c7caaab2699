/*
 * Collects group members from a streaming JsonReader and separately reads the status field from a
 * whole JSON string. The two paths are independent. readMembers fills the list that getMembers
 * returns, and parse only sets status. Calling readMembers more than once appends to the same
 * list.
 */
package app.response;

import android.util.JsonReader;

import debug.Logger;

import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.GroupMember;

import java.util.ArrayList;

import org.json.JSONObject;

public class GroupMembersResponse extends ResponseBase {
    private ArrayList<TTTalkContent.MemberItem> members = new ArrayList<>();
    private String status;

    public GroupMembersResponse() {
    }
    public GroupMembersResponse readMembers(JsonReader reader) {
        try {
            reader.beginObject() ;
            // Only "groupMembers" is read, and only when the reader reports an array; every other
            // value is skipped so the reader ends up ready for endObject.
            while(reader.hasNext()){
                String name = reader.nextName();
                if(name.equals("groupMembers") && TTTalkContent.isArray(reader)){
                    reader.beginArray();
                    while (reader.hasNext()) {
                        TTTalkContent.MemberItem one = new TTTalkContent.MemberItem();
                        one.read(reader);
                        // Members whose status is "D" in any case, or whose joined is not 1, are
                        // left out.
                        if (!one.memberStatus.equalsIgnoreCase("D")
                                && one.joined == 1) {
                            members.add(one);
                        }
                    }
                    reader.endArray();
                }else{
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    @Override
    public GroupMembersResponse parse(String s) {
        try {
            JSONObject o = new JSONObject(s);
            status = o.optString("status");
        } catch (Exception ex) {
            markFailed(ex);
            Logger.error("ResponseError", "parse - Exception=" + ex.getMessage(), ex);
        }
        return this;
    }



    public ArrayList<TTTalkContent.MemberItem> getMembers() {
        return members;
    }
}
