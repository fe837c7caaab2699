/*
 * Checks PayloadMessageDemuxEncoder and PayloadMessageDemuxDecoder together. Every payload type is
 * encoded to bytes and decoded again with its fields intact. Bad frames must fail with
 * IllegalArgumentException and a message naming the problem. The failure cases cut or edit bytes
 * of encoder output, so they depend on where the encoder puts each field.
 */
package payload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class PayloadCodecTest {

	private final PayloadMessageDemuxEncoder encoder = new PayloadMessageDemuxEncoder();
	private final PayloadMessageDemuxDecoder decoder = new PayloadMessageDemuxDecoder();

	/**
	 * Encodes to a byte array, decodes from a buffer over it, and checks that the header's type
	 * and timestamp survive. Callers cast the result, so a decoder that builds the wrong class
	 * fails with ClassCastException.
	 */
	private Payload roundTrip(Payload msg) {
		Payload out = decoder.decode(ByteBuffer.wrap(encoder.encode(msg)));
		assertEquals(msg.getFixedHeader().getMessageType(), out.getFixedHeader().getMessageType());
		assertEquals(msg.getFixedHeader().getTimestamp(), out.getFixedHeader().getTimestamp());
		return out;
	}

	@Test
	public void everyTypeRoundTripsThroughTheDemuxCodecs() {
		// The contents hold a non-ASCII character and the target ids include "-3", so strings must
		// come back exactly as written.
		ChatMessage chat = (ChatMessage) roundTrip(new ChatMessage(ChatMessage.ContentsType.IMAGE,
				1700000000123L, 42, "m-1", new String[] {"7", "-3"}, "{\"url\":\"é\"}"));
		assertEquals(ChatMessage.ContentsType.IMAGE, chat.getContentsType());
		assertEquals(42, chat.getSenderId());
		assertEquals("m-1", chat.getMessageId());
		assertArrayEquals(new String[] {"7", "-3"}, chat.getTargetIds());
		assertEquals("{\"url\":\"é\"}", chat.getContents());

		InviteMessage invite = (InviteMessage) roundTrip(new InviteMessage(5, "m-3", "{\"inviteUserIds\":[]}"));
		assertEquals(5, invite.getSenderId());
		assertEquals("m-3", invite.getMessageId());
		assertEquals("{\"inviteUserIds\":[]}", invite.getContent());

		AdmissionMessage admission = (AdmissionMessage) roundTrip(new AdmissionMessage(6, "m-4", "info"));
		assertEquals(6, admission.getSenderId());
		assertEquals("m-4", admission.getMessageId());
		assertEquals("info", admission.getContents());

		LeaveMessage leave = (LeaveMessage) roundTrip(new LeaveMessage(7, "m-5", "{\"chatRoomType\":20}"));
		assertEquals(7, leave.getSenderId());
		assertEquals("m-5", leave.getMessageId());
		assertEquals("{\"chatRoomType\":20}", leave.getContent());

		PushMessage push = (PushMessage) roundTrip(new PushMessage(8, new byte[] {0, -1, 2}));
		assertEquals(8, push.getSenderId());
		assertArrayEquals(new byte[] {0, -1, 2}, push.getContent());

		ReadMessage read = (ReadMessage) roundTrip(new ReadMessage("client-1", 9, "m-9", 1700000000999L));
		assertEquals("client-1", read.getClientId());
		assertEquals(9, read.getSenderId());
		assertEquals("m-9", read.getMessageId());
		assertEquals(1700000000999L, read.getReadTime());

		StatusMessage status = (StatusMessage) roundTrip(new StatusMessage(10, "m-10", "leave"));
		assertEquals(10, status.getSenderId());
		assertEquals("m-10", status.getMessageId());
		assertEquals("leave", status.getContents());

		ReadHereMessage here = (ReadHereMessage) roundTrip(new ReadHereMessage(11, "m-11", "here"));
		assertEquals(11, here.getSenderId());
		assertEquals("m-11", here.getMessageId());
		assertEquals("here", here.getContents());

		// Unlike the others, this message takes its header as an argument; roundTrip still checks
		// its type byte and timestamp.
		LogoutMessage logout = (LogoutMessage) roundTrip(new LogoutMessage(new FixedHeader(1L, (byte) 99), "key-99"));
		assertEquals("key-99", logout.getAccessKey());
	}

	@Test
	public void emptyChatTailDecodesToNoTargetsAndNullContents() {
		ChatMessage chat = (ChatMessage) roundTrip(new ChatMessage(ChatMessage.ContentsType.TEXT,
				2L, 1, "m", new String[0], ""));
		// An empty target list comes back as an empty array, but empty contents come back as null
		// rather than "".
		assertEquals(0, chat.getTargetIds().length);
		assertNull(chat.getContents());
	}

	@Test
	public void demuxRejectsShortFramesAndUnknownTypes() {
		// Eight bytes are shorter than the fixed header, which holds an 8-byte timestamp and a
		// type byte, as the next frame shows.
		assertInvalid(decoderFailure(new byte[8]), "Message format is not valid");
		// This is a full header with timestamp 1 and type byte 2, plus four zero bytes. A type the
		// decoder does not accept gives the same message as a short frame.
		byte[] unknown = ByteBuffer.allocate(FixedHeader.headerLength + 4).putLong(1L).put((byte) 2).array();
		assertInvalid(decoderFailure(unknown), "Message format is not valid");
		try {
			// An anonymous Payload subclass is none of the known types, so the encoder refuses it
			// instead of writing a frame.
			encoder.encode(new Payload(new FixedHeader((byte) 2)) {});
			fail("unknown type encoded");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid payloadMessage:"));
		}
	}

	@Test
	public void truncatedOrBadBodiesAreFormatErrors() {
		Payload[] msgs = {
				new ChatMessage(ChatMessage.ContentsType.TEXT, 3L, 1, "m", new String[] {"2"}, "x"),
				new InviteMessage(1, "m", "x"), new AdmissionMessage(1, "m", "x"),
				new LeaveMessage(1, "m", "x"), new PushMessage(1, new byte[0]),
				new ReadMessage("c", 1, "m", 4L), new StatusMessage(1, "m", "x"),
				new ReadHereMessage(1, "m", "x")};
		for (Payload msg : msgs) {
			// Header plus three bytes: too short for any body's first fields.
			byte[] cut = Arrays.copyOf(encoder.encode(msg), FixedHeader.headerLength + 3);
			// Each type's message starts with its own name, so only the shared ending is checked.
			assertTrue(decoderFailure(cut).getMessage().contains("format is not valid"));
		}
		// A message-id length beyond the frame.
		byte[] longId = encoder.encode(new InviteMessage(1, "m", "x"));
		// In an invite frame, the short four bytes past the header is the message-id length. A
		// length of 100 points beyond the end of the frame.
		ByteBuffer.wrap(longId).putShort(FixedHeader.headerLength + 4, (short) 100);
		assertInvalid(decoderFailure(longId), "PayloadInviteMessage format is not valid");
		// An unknown chat contents-type code.
		byte[] badType = encoder.encode(new ChatMessage(ChatMessage.ContentsType.TEXT, 3L, 1, "m", new String[0], "x"));
		// The first body byte of a chat frame is its contents-type code, and 9 matches no
		// ContentsType.
		badType[FixedHeader.headerLength] = 9;
		assertTrue(decoderFailure(badType).getMessage().contains("Invalid ChatContentsType:9"));
		// The read-enter body must be JSON.
		byte[] notJson = encoder.encode(new StatusMessage(1, "m", "not json"));
		// Byte 8, just after the timestamp, is the type byte. Setting it to 9 makes the decoder
		// read the status body as the type named in the expected message, and that body must parse
		// as JSON.
		notJson[8] = 9;
		assertInvalid(decoderFailure(notJson), "PayloadReadMessage format is not valid");
	}

	private IllegalArgumentException decoderFailure(byte[] frame) {
		try {
			decoder.decode(ByteBuffer.wrap(frame));
		} catch (IllegalArgumentException e) {
			return e;
		}
		// Reached only when decode succeeds, which these cases count as a failure; the message
		// shows the frame bytes.
		throw new AssertionError("decoded " + Arrays.toString(frame));
	}

	private static void assertInvalid(IllegalArgumentException e, String message) {
		assertEquals(message, e.getMessage());
	}
}
