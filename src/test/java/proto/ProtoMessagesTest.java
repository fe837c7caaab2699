/*
 * Checks the nano-protobuf messages Item and LongListMessage. Merged bytes must be written back
 * unchanged, unknown fields included. A repeated long field must accept both packed and unpacked
 * wire forms.
 */
package proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

public class ProtoMessagesTest {

    /**
     * The buffer is sized by updateCachedSize, and checkNoSpaceLeft throws if writeTo filled less
     * of it. This also checks that the computed size and the written bytes agree.
     */
    private static byte[] write(ProtoMessage message) throws IOException {
        byte[] bytes = new byte[message.updateCachedSize()];
        CodedOutputByteBufferNano output = CodedOutputByteBufferNano.newInstance(bytes);
        message.writeTo(output);
        output.checkNoSpaceLeft();
        return bytes;
    }

    @Test
    public void itemMergedFromBytesWritesThemBackWithItsUnknownField() throws IOException {
        byte[] buffer = new byte[64];
        CodedOutputByteBufferNano wire = CodedOutputByteBufferNano.newInstance(buffer);
        wire.writeInt64(1, 1234567890123L);
        wire.writeString(2, "open");
        wire.writeString(3, "app");
        wire.writeInt64(4, -5);
        wire.writeFloat(5, 1.5f);
        wire.writeDouble(6, 2.5);
        wire.writeInt32(9, 7); // unknown to Item
        byte[] input = Arrays.copyOf(buffer, wire.position());

        Item item = new Item();
        item.mergeFrom(CodedInputByteBufferNano.newInstance(input));

        assertEquals("open", item.name);
        assertEquals(Long.valueOf(-5), item.value);
        assertEquals(Double.valueOf(2.5), item.doubleValue);
        // Byte-for-byte equality means Item keeps unknown field 9 and writes every field back in
        // the order it was read.
        assertArrayEquals(input, write(item));
    }

    @Test
    public void longListReadsPackedAndUnpackedAlikeAndAppendsOnMerge() throws IOException {
        // Tag 8 is field 1 as a varint, with value 3, and tag 16 is field 2 as a varint. The bytes
        // 172, 2 are the varint 300 (44 + 2 × 128). In the packed form, tag 18 marks field 2 as
        // length-delimited, followed by length 3 and the same value bytes.
        byte[] unpacked = {8, 3, 16, 1, 16, (byte) 172, 2}; // version 3, values 1 and 300
        byte[] packed = {8, 3, 18, 3, 1, (byte) 172, 2};

        LongListMessage fromUnpacked = new LongListMessage();
        fromUnpacked.mergeFrom(CodedInputByteBufferNano.newInstance(unpacked));
        LongListMessage fromPacked = new LongListMessage();
        fromPacked.mergeFrom(CodedInputByteBufferNano.newInstance(packed));

        assertEquals(fromUnpacked, fromPacked);
        // Both inputs write back in the unpacked form.
        assertArrayEquals(unpacked, write(fromPacked));

        fromPacked.mergeFrom(CodedInputByteBufferNano.newInstance(new byte[] {16, 5}));
        // Merging appends 5 after 1 and 300 instead of replacing the list, and the version stays
        // 3.
        assertArrayEquals(new byte[] {8, 3, 16, 1, 16, (byte) 172, 2, 16, 5}, write(fromPacked));
    }
}
