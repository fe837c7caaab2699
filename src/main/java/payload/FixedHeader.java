/*
 * Carries the timestamp and message-type byte that start every encoded payload; the one-argument
 * constructor stamps the current time, and the other restores decoded values.
 */
package payload;

public class FixedHeader {
	/**
	 * An 8-byte timestamp plus one type byte.
	 */
	public static int headerLength = 9;

	private final long timestamp;
	private final byte messageType;

	public FixedHeader(byte messageType) {
		this.timestamp = System.currentTimeMillis();
		this.messageType = messageType;
	}

	public FixedHeader(long timestamp, byte messageType) {
		this.timestamp = timestamp;
		this.messageType = messageType;
	}

	public byte getMessageType() {
		return messageType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "PayloadFixedHeader{" + "timestamp=" + timestamp
				+ ", messageType=" + messageType + '}';
	}
}
