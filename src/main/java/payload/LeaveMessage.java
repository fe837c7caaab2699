/*
 * Leave payload holding sender id, message id and text content; the short constructor tags a fresh
 * header with type 5, which the demux maps to the leave encoder and decoder, while the other
 * constructor keeps a decoded header.
 */
package payload;

public class LeaveMessage extends Payload {
	private int senderId;
	private final String messageId;
	private String content;

	public LeaveMessage(int senderId, String messageId, String content) {
		super(new FixedHeader((byte) 5));
		this.senderId = senderId;
		this.messageId = messageId;
		this.content = content;
	}

	public LeaveMessage(FixedHeader fixedHeader, int senderId,
			String messageId, String content) {
		super(fixedHeader);
		this.senderId = senderId;
		this.messageId = messageId;
		this.content = content;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getContent() {
		return content;
	}

	public int getSenderId() {
		return senderId;
	}

	public long getTimestamp() {
		return fixedHeader.getTimestamp();
	}
}
