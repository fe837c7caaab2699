/*
 * Holds the state a bit-stream decoder shares across segments: the current bit offset and which of
 * three modes is active. Mode changes go only through endBlock, skipPunctuation and skipMode. A
 * caller that finds neither isAlphanumericMode nor isByteMode true is in numeric mode.
 */
package bitstream;

/**
 * Read position in the bit stream and the mode the next segment is read in; starts at 0 in numeric mode.
 */
final class BitCursor {
    private static final int NUMERIC = 0;
    private static final int ALPHANUMERIC = 1;
    private static final int BYTE = 2;

    private int position;
    /**
     * Numeric is the default, so both a fresh cursor and one after endBlock read digits.
     */
    private int mode = NUMERIC;

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /**
     * Adds without any bounds check, so a negative count moves back.
     */
    void skip(int bits) {
        position += bits;
    }

    boolean isAlphanumericMode() {
        return mode == ALPHANUMERIC;
    }

    boolean isByteMode() {
        return mode == BYTE;
    }

    /** The 000 end marker: back to numeric mode. */
    void endBlock() {
        mode = NUMERIC;
    }

    /** The 00100 latch from alphanumeric mode: on to byte (ISO/IEC 646) mode. */
    void skipPunctuation() {
        mode = BYTE;
    }

    /** The 0000 latch from numeric mode or the 00100 latch from byte mode: to alphanumeric mode. */
    void skipMode() {
        mode = ALPHANUMERIC;
    }
}
