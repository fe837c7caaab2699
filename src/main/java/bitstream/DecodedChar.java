/*
 * An immutable pair returned for one read character, so the caller can use the character and move
 * its cursor to newPosition; isEnd compares it against the FNC1 marker.
 */
package bitstream;

/**
 * One decoded character and the bit position after it; '$' stands for FNC1, which ends a segment.
 */
final class DecodedChar {
    private static final char FNC1 = '$';

    private final int newPosition;
    private final char value;

    DecodedChar(int newPosition, char value) {
        this.newPosition = newPosition;
        this.value = value;
    }

    int getNewPosition() {
        return newPosition;
    }

    char getValue() {
        return value;
    }

    boolean isEnd() {
        return value == FNC1;
    }
}
