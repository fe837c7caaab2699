/*
 * An immutable result of decoding a run of bits: the text so far and the position where reading
 * stopped. The constructor used decides hasSymbol.
 */
package bitstream;

/**
 * Text decoded up to a bit position, with an optional digit held back for the next segment.
 */
final class DecodedSegment {
    private final int newPosition;
    private final String text;
    private final boolean hasSymbol;
    /**
     * Meaningful only when hasSymbol is true; the two-argument constructor leaves it 0, which is
     * also a valid digit, so check hasSymbol first.
     */
    private final int symbol;

    DecodedSegment(int newPosition, String text) {
        this.newPosition = newPosition;
        this.text = text;
        this.hasSymbol = false;
        this.symbol = 0;
    }

    DecodedSegment(int newPosition, String text, int symbol) {
        this.newPosition = newPosition;
        this.text = text;
        this.hasSymbol = true;
        this.symbol = symbol;
    }

    int getNewPosition() {
        return newPosition;
    }

    String getText() {
        return text;
    }

    boolean hasSymbol() {
        return hasSymbol;
    }

    int getSymbol() {
        return symbol;
    }
}
