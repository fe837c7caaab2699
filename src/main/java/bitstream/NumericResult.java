/*
 * An immutable pair of digits read in numeric mode, plus the bit position after them; either digit
 * may be the FNC1 value instead of 0-9.
 */
package bitstream;

/**
 * A decoded digit pair and the bit position after it; a digit of 10 is FNC1 (no digit).
 */
final class NumericResult {
    /**
     * 10 lies just outside 0-9, so it cannot clash with a real digit.
     */
    private static final int FNC1 = 10;

    private final int newPosition;
    private final int firstDigit;
    private final int secondDigit;

    NumericResult(int newPosition, int firstDigit, int secondDigit) {
        this.newPosition = newPosition;
        this.firstDigit = firstDigit;
        this.secondDigit = secondDigit;
    }

    int getNewPosition() {
        return newPosition;
    }

    int getFirstDigit() {
        return firstDigit;
    }

    int getSecondDigit() {
        return secondDigit;
    }

    /** The first digit is FNC1: the segment ends here. */
    boolean isEnd() {
        return firstDigit == FNC1;
    }

    /** The second digit is FNC1: only the first one carries a digit. */
    boolean isSingleDigit() {
        // For example, digits 7 and 10 give the single digit 7.
        return secondDigit == FNC1;
    }
}
