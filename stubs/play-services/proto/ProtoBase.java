/*
 * Stand-in for the base of extendable protobuf-nano messages that Play services measurement bundles
 * (protobuf-javanano's ExtendableMessageNano cannot serve here: it extends the library's MessageNano, not
 * this package's ProtoMessage). Written from Item and LongListMessage: it keeps the fields a message does
 * not know, counts them in the size and writes them back after the known ones.
 */
package proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ProtoBase<M extends ProtoBase<M>> extends ProtoMessage {
    /**
     * These are kept in the order read, unlike protobuf-javanano's ExtendableMessageNano, which
     * stores unknown fields by field number, writes them in that order and offers getExtension and
     * setExtension.
     */
    protected List<TaggedBytes> unknownFields;

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        if (unknownFields != null) {
            for (TaggedBytes field : unknownFields) {
                size += CodedOutputByteBufferNano.computeRawVarint32Size(field.tag) + field.bytes.length;
            }
        }
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (unknownFields != null) {
            for (TaggedBytes field : unknownFields) {
                output.writeRawVarint32(field.tag);
                output.writeRawBytes(field.bytes);
            }
        }
    }

    /** Keeps the field whose tag was just read; false for an end-group tag, which ends the message. */
    protected final boolean parseUnknownField(CodedInputByteBufferNano input, int tag) throws IOException {
        int start = input.getPosition();
        if (!input.skipField(tag)) {
            return false;
        }
        if (unknownFields == null) {
            unknownFields = new ArrayList<>();
        }
        unknownFields.add(new TaggedBytes(tag, input.getData(start, input.getPosition() - start)));
        return true;
    }
}
