/*
 * Stores, for each user JID, a set of blocked hashed JIDs in one private SharedPreferences file,
 * under a key made of a fixed prefix plus that JID. Both methods are static synchronized, so the
 * read, copy and write in an add cannot interleave with another call on this class.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BlockListStore {

    public static synchronized ArrayList<String> getBlockedUsers(Context context, String userJID){
        SharedPreferences blockListSharedPreferences = context.getSharedPreferences("TTTalkBlockUserPreferences", Context.MODE_PRIVATE);
        String blockedHashJIDListKey = "KEY_BLOCKER_"+userJID;

        Set<String> blockedHashJIDSet = blockListSharedPreferences.getStringSet(blockedHashJIDListKey,new HashSet<String>());

        // Callers get a new list copied from the stored set, and a missing key yields an empty
        // list.
        ArrayList<String> hashedBlockedUserList = new ArrayList<>(blockedHashJIDSet);

        return hashedBlockedUserList;
    }

    public static synchronized void addBlockedUser(Context context, String userJID, String blockedHashJID){
        SharedPreferences blockListSharedPreferences = context.getSharedPreferences("TTTalkBlockUserPreferences", Context.MODE_PRIVATE);
        String blockedHashJIDListKey = "KEY_BLOCKER_"+userJID;

        Set<String> blockedHashJIDSet = blockListSharedPreferences.getStringSet(blockedHashJIDListKey,new HashSet<String>());

        ArrayList<String> hashedBlockedUserList = new ArrayList<>(blockedHashJIDSet);
        // Adding an already blocked JID writes nothing. Otherwise a new set is stored rather than
        // the one read back.
        if(!hashedBlockedUserList.contains(blockedHashJID)){
            hashedBlockedUserList.add(blockedHashJID);
            Set<String> newBlockedHashJIDSet = new HashSet<>(hashedBlockedUserList);
            blockListSharedPreferences.edit().putStringSet(blockedHashJIDListKey, newBlockedHashJIDSet).apply();
        }
    }

}
