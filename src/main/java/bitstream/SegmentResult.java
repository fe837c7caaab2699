/*
 * An immutable result of one mode's decode step. The one-argument constructor leaves the segment
 * null, so getSegment can return null whether isEnd is true or false.
 */
package bitstream;

/**
 * Outcome of one mode's segment: whether decoding ended, and the segment when it did.
 */
final class SegmentResult {
    private final DecodedSegment segment;
    private final boolean end;

    SegmentResult(boolean end) {
        this(null, end);
    }

    SegmentResult(DecodedSegment segment, boolean end) {
        this.segment = segment;
        this.end = end;
    }

    boolean isEnd() {
        return end;
    }

    DecodedSegment getSegment() {
        return segment;
    }
}
