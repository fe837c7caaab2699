/*
 * Push payload of a sender id and raw content bytes; the short constructor stamps type 6, and the
 * content array is stored and returned as given, not copied.
 */
package payload;

public class PushMessage extends Payload {
	private final int senderId;
	private final byte content[];

	public PushMessage(int senderId, byte content[]) {
		super(new FixedHeader((byte) 6));
		this.senderId = senderId;
		this.content = content;
	}
	public PushMessage(FixedHeader fixedHeader, int senderId, byte content[]) {
		super(fixedHeader);
		this.senderId = senderId;
		this.content = content;
	}
	
	public byte[] getContent() {
		return content;
	}
	
	public int getSenderId() {
		return senderId;
	}

	public long getTimestamp() {
		return fixedHeader.getTimestamp();
	}
}
