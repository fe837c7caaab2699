/*
 * Loads the reply into a GroupBatch during parse and lets the caller commit it later with
 * applyBatch. getGroup and getBatch both read from that same batch. Failures in either step are
 * logged and mark the response failed instead of being thrown.
 */
package app.response;

import android.content.Context;

import debug.Logger;

import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.GroupBatch;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;

public class GroupActionAcceptResponse  extends ResponseBase {
    private final GroupBatch batch = new GroupBatch();

    public GroupActionAcceptResponse() {
    }

    /**
     * Meant to follow parse, because it applies whatever load put into the batch.
     */
    public void applyBatch(Context ctx) {
        try {
            this.batch.apply(ctx);
        } catch (Exception ex) {
            Logger.error("ResponseGroupActionAccept", "applyBatch - Exception=" + ex.getMessage(), ex);
            markFailed(ex);
        }
    }

    @Override
    public GroupActionAcceptResponse parse(String s) {
        try {
            batch.load(s);
        } catch (Exception ex) {
            Logger.error("ResponseGroupActionAccept", "parse - Exception=" + ex.getMessage(), ex);
            markFailed(ex);
        }
        return this;
    }

    public ChatRoom getGroup() {
        return this.batch.group;
    }

    public GroupInfo getBatch() {
        return this.batch;
    }
}
