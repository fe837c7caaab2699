/*
 * Chooses an encoder by the payload header's type byte and returns that encoder's bytes; the
 * static table uses the same type codes as the demux decoder, so the output can be decoded again.
 */
package payload;

import debug.Logger;
import java.util.HashMap;
import java.util.Map;

public class PayloadMessageDemuxEncoder {
	static final Map<Byte, PayloadEncoder> encoders = new HashMap<Byte, PayloadEncoder>();
	
	static {
		encoders.put((byte)1, new ChatMessageEncoder());
		encoders.put((byte)9, new ReadMessageEncoder());
		encoders.put((byte)11, new ReadHereMessageEncoder());
		encoders.put((byte)10, new ReadLeaveMessageEncoder());
		encoders.put((byte)3, new InviteMessageEncoder());
		encoders.put((byte)4, new AdmissionMessageEncoder());
		encoders.put((byte)5, new LeaveMessageEncoder());
		encoders.put((byte)6, new PushMessageEncoder());
		encoders.put((byte)99, new LogoutMessageEncoder());
	}
	
	public byte[] encode(Payload msg) {
		if (Logger.debugEnabled) {
			Logger.log("PayloadMessageDemuxEncoder","messageType=>{}"+(int)msg.fixedHeader.getMessageType());
		}
		// Unknown types are rejected here, with the payload's toString in the message.
		if(!encoders.containsKey(msg.fixedHeader.getMessageType())){
			throw new IllegalArgumentException("Invalid payloadMessage:"+msg);
		}
		PayloadEncoder encoder = encoders.get(msg.fixedHeader.getMessageType());
		if (Logger.debugEnabled) {
			Logger.log("PayloadMessageDemuxEncoder","encoder=>{}"+encoder);
		}
		// The raw-typed call casts msg to the chosen encoder's payload class, so the header type
		// must agree with the payload's actual class.
		return encoder.encode(msg);
	}
}
