/*
 * Payload carrying a client id, sender id, message id and read time; the short constructor stamps
 * a fresh header with type 9, the demux key for the read codec, while the other keeps a decoded
 * header, whose message id is null when the decoder runs without preview.
 */
package payload;

public class ReadMessage extends Payload {
	private final String clientId;
	private final int senderId;
	private final String messageId;
	private final long readTime;

	public ReadMessage(String clientId, int senderId, String messageId,
			long readTime) {
		super(new FixedHeader((byte) 9));
		this.clientId = clientId;
		this.senderId = senderId;
		this.messageId = messageId;
		this.readTime = readTime;
	}

	public ReadMessage(FixedHeader fixedHeader, String clientId, int senderId,
			String messageId, long readTime) {
		super(fixedHeader);
		this.clientId = clientId;
		this.senderId = senderId;
		this.messageId = messageId;
		this.readTime = readTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getClientId() {
		return clientId;
	}

	public long getReadTime() {
		return readTime;
	}

	public int getSenderId() {
		return senderId;
	}

	public long getTimestamp() {
		return fixedHeader.getTimestamp();
	}
}
