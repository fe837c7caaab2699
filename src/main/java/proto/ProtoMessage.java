/*
 * Base for messages that merge from and write to nano coded buffers while caching their encoded
 * size. A cachedSize of -1 means not yet computed; getCachedSize fills it on first use, while
 * updateCachedSize always recomputes. Recomputing is needed after a field changes, because setting
 * a field does not clear the cache.
 */
package proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public abstract class ProtoMessage {
    protected volatile int cachedSize = -1;

    public abstract ProtoMessage mergeFrom(CodedInputByteBufferNano input) throws IOException;
    public void writeTo(CodedOutputByteBufferNano output) throws IOException { }
    protected int computeSerializedSize() {
        return 0;
    }

    public ProtoMessage copy() throws CloneNotSupportedException {
        return (ProtoMessage) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so a subclass that overrides copy changes clone as well.
        return copy();
    }

    public final int getCachedSize() {
        return cachedSize < 0 ? updateCachedSize() : cachedSize;
    }

    public final int updateCachedSize() {
        cachedSize = computeSerializedSize();
        return cachedSize;
    }

    public String toString() {
        return MessageFormatter.format(this);
    }
}
