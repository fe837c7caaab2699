/*
 * Stores an optional int field 1 and a repeated int64 field 2, converting them to and from the
 * protobuf wire format. Writing always uses one tag per element. Parsing accepts both that
 * unpacked form (tag 16) and the packed form (tag 18), appending new values after any already
 * held, so merging twice concatenates the lists. Unknown fields pass through the base class, and
 * equality and hashing compare the array by content.
 */
package proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class LongListMessage extends ProtoBase<LongListMessage> {
    public LongListMessage() {
        unknownFields = null;
        cachedSize = -1;
    }

    private static volatile LongListMessage[] _emptyArray;
    public static LongListMessage[] getEmptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new LongListMessage[0];
                }
            }
        }
        return _emptyArray;
    }
    private Integer version = null;
    /**
     * Starts as the shared empty array rather than null; writeTo and computeSerializedSize write
     * and count nothing for it while it is empty.
     */
    private long[] values = WireFormatNano.EMPTY_LONG_ARRAY;
    @Override
    protected final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (version != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, version);
        }

        if (values != null && values.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < values.length; ++i) {
                dataSize += CodedOutputByteBufferNano.computeInt64SizeNoTag(values[i]);
            }
            size += dataSize;
            // Every element carries its own tag, and field 2's tag fits in one byte; for values
            // {1, 300} the varints take 1 and 2 bytes, so 3 + 2 = 5.
            size += 1 * values.length;
        }

        return size;
    }

    @Override
    public final void writeTo(final CodedOutputByteBufferNano output)
            throws IOException {

        if (version != null) {
            output.writeInt32(1, version);
        }

        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; ++i) {
                // Elements are written unpacked even if they were read packed.
                output.writeInt64(2, values[i]);
            }
        }

        super.writeTo(output);
    }

    @Override
    public final ProtoMessage mergeFrom(final CodedInputByteBufferNano input)
            throws IOException {
        while (true) {

            final int tag = input.readTag();
            switch (tag) {
                case 0: {
                    return this;
                }
                default: {
                    if (!super.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8:
                    version = input.readInt32();
                    break;

                case 16:
                    // Tag 16 for the first element has already been read; this counts it plus the
                    // run of identical tags that follows directly, then restores the position so
                    // the values can be read.
                    final int arrayLength0 = WireFormatNano.getRepeatedFieldArrayLength(input, 16);
                    final long[] values0;
                    final int existingLength0;
                    if (values == null) {
                        existingLength0 = 0;
                    } else {
                        existingLength0 = values.length;
                    }
                    // Old values come first, then the run: 2 existing values and a run of 3 give
                    // length 5, with the new values at indexes 2, 3 and 4.
                    values0 = new long[arrayLength0 + existingLength0];

                    if (existingLength0 != 0) {
                        System.arraycopy(values, 0, values0, 0, existingLength0);
                    }

                    // Reads every element but the last and consumes the repeated tag after each
                    // one; the last value is read without a following tag, leaving the next
                    // field's tag for the outer loop.
                    for (int i = 0; i < arrayLength0 - 1; i++) {
                        values0[existingLength0 + i] = input.readInt64();

                        input.readTag();
                    }

                    values0[values0.length - 1] = input.readInt64();

                    values = values0;
                    break;

                case 18: {
                    // Packed encoding: count the elements first, then rewind and read them.
                    final int sizeLimit3 = input.pushLimit(input.readInt32());

                    int arrayLength3 = 0;
                    final int startPos3 = input.getPosition();
                    // Each varint must be decoded to count it, because varints vary in length; a
                    // 3-byte payload holding 1 and 300 yields 2 elements.
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt64();
                        arrayLength3++;
                    }
                    input.rewindToPosition(startPos3);
                    final long[] values2;
                    final int existingLength2;
                    if (values == null) {
                        existingLength2 = 0;
                    } else {
                        existingLength2 = values.length;
                    }
                    values2 = new long[arrayLength3 + existingLength2];

                    if (existingLength2 != 0) {
                        System.arraycopy(values, 0, values2, 0, existingLength2);
                    }

                    for (int i = existingLength2; i < values2.length; i++) {
                        values2[i] = input.readInt64();

                    }

                    values = values2;
                    input.popLimit(sizeLimit3);
                    break;
                }
            }
        }
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LongListMessage)) {
            return false;
        }
        final LongListMessage other = (LongListMessage) o;
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }

        if (!InternalNano.equals(values, other.values)) {
            return false;
        }

        if (unknownFields == null || unknownFields.isEmpty()) {
            return other.unknownFields == null || other.unknownFields.isEmpty();
        }
        return unknownFields.equals(other.unknownFields);
    }

    @Override
    public final int hashCode() {
        int hash = 527 + LongListMessage.class.getName().hashCode();
        hash = hash * 31 + (version == null ? 0 : version.hashCode());
        hash = hash * 31 + InternalNano.hashCode(values);
        hash = hash * 31 + (unknownFields == null || unknownFields.isEmpty() ? 0 : unknownFields.hashCode());
        return hash;
    }
}
