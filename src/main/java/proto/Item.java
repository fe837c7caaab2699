/*
 * Holds six optional scalar values, each null until set, and converts them to and from the
 * protobuf wire format through the nano coded streams. computeSerializedSize and writeTo visit
 * fields 1 to 6 in the same order and skip nulls, so the computed size matches the bytes written.
 * mergeFrom reads tags until input ends and hands unrecognized ones to the base class. equals and
 * hashCode cover all six values plus unknown fields.
 */
package proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;

import java.io.IOException;

public final class Item extends ProtoBase<Item> {
    public Item() {
        unknownFields = null;
        cachedSize = -1;
    }

    /**
     * Shared zero-length array, created once under the nano library's lock with double-checked
     * locking; volatile makes the published reference visible to other threads.
     */
    private static volatile Item[] _emptyArray;
    public static Item[] getEmptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Item[0];
                }
            }
        }
        return _emptyArray;
    }
    public Long timestamp = null;
    public String name = null;
    public String origin = null;
    public Long value = null;
    /**
     * Private, and assigned in this class only by mergeFrom, yet it is still sized, written back
     * out and compared like the public fields.
     */
    private Float ratio = null;
    public Double doubleValue = null;
    @Override
    protected final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (timestamp != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(1, timestamp);
        }
        if (name != null) {
            size += CodedOutputByteBufferNano.computeStringSize(2, name);
        }
        if (origin != null) {
            size += CodedOutputByteBufferNano.computeStringSize(3, origin);
        }
        if (value != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(4, value);
        }
        if (ratio != null) {
            ratio.floatValue();
            // Floats are encoded as fixed 32 bits, so the size is the tag plus four bytes whatever
            // the value; field 5's tag takes one byte, giving 5 in all.
            size += CodedOutputByteBufferNano.computeTagSize(5) + 4;
        }
        if (doubleValue != null) {
            doubleValue.doubleValue();
            // Doubles use fixed 64 bits: one tag byte plus eight, giving 9 in all.
            size += CodedOutputByteBufferNano.computeTagSize(6) + 8;
        }
        return size;
    }

    @Override
    public final void writeTo(final CodedOutputByteBufferNano output)
            throws IOException {

        if (timestamp != null) {
            output.writeInt64(1, timestamp);
        }
        if (name != null) {
            output.writeString(2, name);
        }
        if (origin != null) {
            output.writeString(3, origin);
        }
        if (value != null) {
            output.writeInt64(4, value);
        }
        if (ratio != null) {
            output.writeFloat(5, ratio);
        }
        if (doubleValue != null) {
            output.writeDouble(6, doubleValue);
        }
        // Unknown fields kept from parsing are written after the known ones.
        super.writeTo(output);
    }

    @Override
    public final ProtoMessage mergeFrom(final CodedInputByteBufferNano input)
            throws IOException {
        while (true) {

            final int tag = input.readTag();
            // Each tag is the field number shifted left three bits plus the wire type: 8 is field
            // 1 varint, 18 is field 2 length-delimited, 45 is field 5 fixed32 (5*8+5) and 49 is
            // field 6 fixed64 (6*8+1). A zero tag marks the end of input.
            switch (tag) {
                case 0: {
                    return this;
                }
                default: {
                    // Unrecognized tags go to the base class; when it returns false, parsing stops
                    // and returns the message as read so far.
                    if (!super.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8:
                    timestamp = input.readInt64();
                    break;

                case 18:
                    name = input.readString();
                    break;

                case 26:
                    origin = input.readString();
                    break;

                case 32:
                    value = input.readInt64();
                    break;

                case 45:
                    // The fixed32 bits are reinterpreted as a float, not converted numerically.
                    ratio = Float.intBitsToFloat(input.readFixed32());
                    break;

                case 49:
                    doubleValue = Double.longBitsToDouble(input.readFixed64());
                    break;
            }
        }
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Item)) {
            return false;
        }
        final Item other = (Item) o;
        if (timestamp == null) {
            if (other.timestamp != null) {
                return false;
            }
        } else if (!timestamp.equals(other.timestamp)) {
            return false;
        }

        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }

        if (origin == null) {
            if (other.origin != null) {
                return false;
            }
        } else if (!origin.equals(other.origin)) {
            return false;
        }

        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }

        if (ratio == null) {
            if (other.ratio != null) {
                return false;
            }
        } else if (!ratio.equals(other.ratio)) {
            return false;
        }

        if (doubleValue == null) {
            if (other.doubleValue != null) {
                return false;
            }
        } else if (!doubleValue.equals(other.doubleValue)) {
            return false;
        }

        // A null and an empty unknown-field list count as equal, so a parsed message with no extra
        // fields matches a freshly built one.
        if (unknownFields == null || unknownFields.isEmpty()) {
            return other.unknownFields == null || other.unknownFields.isEmpty();
        }
        return unknownFields.equals(other.unknownFields);
    }

    @Override
    public final int hashCode() {
        // Seeding with the class name makes messages of different types with equal fields tend to
        // hash differently. Each field is folded in with multiplier 31, a null counting as 0, and
        // unknown fields follow the same null-or-empty rule as equals.
        int hash = 527 + Item.class.getName().hashCode();
        hash = hash * 31 + (timestamp == null ? 0 : timestamp.hashCode());
        hash = hash * 31 + (name == null ? 0 : name.hashCode());
        hash = hash * 31 + (origin == null ? 0 : origin.hashCode());
        hash = hash * 31 + (value == null ? 0 : value.hashCode());
        hash = hash * 31 + (ratio == null ? 0 : ratio.hashCode());
        hash = hash * 31 + (doubleValue == null ? 0 : doubleValue.hashCode());
        hash = hash * 31 + (unknownFields == null || unknownFields.isEmpty() ? 0 : unknownFields.hashCode());
        return hash;
    }
}
