/*
 * Entry point for decoding: it checks that a buffer holds a full fixed header with a known type,
 * consumes that header, and hands the rest to the decoder registered for the type byte. The static
 * map is shared by all instances and filled once when the class loads.
 */
package payload;

import debug.Logger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PayloadMessageDemuxDecoder {

	static final Map<Byte, PayloadDecoder> decoders = new HashMap<Byte, PayloadDecoder>();
	static {
		// Keys must match the type bytes accepted in isValidMessage's switch, or a type that
		// passes validation would look up no decoder.
		decoders.put((byte) 1, new ChatMessageDecoder());
		decoders.put((byte) 9, new ReadMessageDecoder());
		decoders.put((byte) 11, new ReadHereMessageDecoder());
		decoders.put((byte) 10, new ReadLeaveMessageDecoder());
		decoders.put((byte) 3, new InviteMessageDecoder());
		decoders.put((byte) 4, new AdmissionMessageDecoder());
		decoders.put((byte) 5, new LeaveMessageDecoder());
		decoders.put((byte) 6, new PushMessageDecoder());
		decoders.put((byte) 99, new LogoutMessageDecoder());
	}

	private boolean isValidMessage(ByteBuffer in) {
		if (Logger.debugEnabled) {
			Logger.log("PayloadMessageDemuxDecoder","buffer.remaining=>{}"+
					+ in.remaining());
		}
		// Fewer than 9 bytes cannot hold the 8-byte timestamp and the type byte, so the message is
		// rejected before any read.
		if (in.remaining() < FixedHeader.headerLength) {
			return false;
		}
		// Peek at the fixed header, then rewind so the buffer is left unread
		in.mark();
		byte messageType;
		try {
			long timestamp = in.getLong();
			messageType = in.get();
			if (Logger.traceEnabled) {
				Logger.log("PayloadMessageDemuxDecoder","timestamp=>"+ timestamp
						+ ", messageType=>" + messageType);
			}
		} finally {
			in.reset();
		}
		// Only the nine registered type codes pass; any other value, for example 2, fails
		// validation.
		switch (messageType) {
		case 99:
		case 1:
		case 9:
		case 10:
		case 11:
		case 3:
		case 4:
		case 5:
		case 6:
			break;
		default:
			in.reset();
			return false;
		}
		in.reset();
		return true;
	}

	public Payload decode(ByteBuffer in) {
		if (Logger.debugEnabled) {
			Logger.log("PayloadMessageDemuxDecoder","in->{}"+ in);
		}
		if (!isValidMessage(in)) {
			throw new IllegalArgumentException("Message format is not valid");
		}
		if (Logger.debugEnabled) {
			Logger.log("PayloadMessageDemuxDecoder","in->{}"+ in);
		}
		// Consumes the 9 header bytes, so the type decoder starts at the body.
		FixedHeader header = readFixedHeader(in);

		if (Logger.debugEnabled) {
			Logger.log("PayloadMessageDemuxDecoder","header=>{}"+header);
		}
		PayloadDecoder decoder = decoders.get(header.getMessageType());
		if (Logger.debugEnabled) {
			Logger.log("PayloadMessageDemuxDecoder","decoder=>{}"+decoder);
		}
		return decoder.decode(in,header);
	}

	private FixedHeader readFixedHeader(ByteBuffer buf) {
		long timestamp = buf.getLong();
		byte messageType = buf.get();
		return new FixedHeader(timestamp, messageType);
	}
}
