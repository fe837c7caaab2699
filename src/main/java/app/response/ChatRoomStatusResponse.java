/*
 * Parses a status-only reply through StatusResponse and returns itself, typed as this subclass, so
 * calls can be chained.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

public class ChatRoomStatusResponse extends StatusResponse {
    private TTTalkContent.GroupAccept group = new TTTalkContent.GroupAccept();

    @Override
    public ChatRoomStatusResponse parse(String s) {
        super.parse(s);
        return this;
    }
}
