/*
 * Pairs a tag with a byte array and gives them value equality: two instances match when their tags
 * are equal and their arrays hold equal contents.
 */
package proto;

import java.util.Arrays;

final class TaggedBytes {
    final int tag;

    final byte[] bytes;

    TaggedBytes(final int tag, final byte[] bytes) {
        this.tag = tag;
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TaggedBytes)) {
            return false;
        }
        TaggedBytes otherTagged = (TaggedBytes) other;
        return tag == otherTagged.tag && Arrays.equals(bytes, otherTagged.bytes);
    }

    @Override
    public final int hashCode() {
        // Agrees with equals; for tag 1 the result is 31 * 528 = 16368 plus the content hash.
        return (31 * (527 + tag)) + Arrays.hashCode(bytes);
    }
}
