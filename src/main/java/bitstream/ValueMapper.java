/*
 * Walks the element string from left to right. At each step it reads a two-digit prefix and
 * derives from it the number of AI digits and whether AI plus data has a fixed total length. It
 * then appends the AI in brackets, followed by its data. A fixed-length piece ends at position +
 * total, where the next AI is read. A variable-length piece ends at the text's end, so the loop
 * stops.
 */
package bitstream;

/**
 * Writes a GS1 element string (application identifiers followed by their data, FNC1 already removed)
 * in its bracketed form, e.g. "011234567890123110AB" gives "(01)12345678901231(10)AB". Only an AI
 * whose first two digits fix its length (GS1 General Specifications, predefined-length table) can be
 * followed directly by another AI; any other AI takes the rest of the text.
 */
final class ValueMapper {

    private ValueMapper() {
    }

    /** Returns null for empty text; throws IllegalArgumentException if the text is no element string. */
    static String map(String text) {
        if (text.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int position = 0;
        while (position < text.length()) {
            int prefix = digits(text, position, 2);
            int aiLength = aiLength(prefix);
            // Called only to check that every AI digit is present and numeric; the value is
            // discarded.
            digits(text, position, aiLength);
            int total = predefinedLength(prefix);
            // For "011234567890123110AB": prefix 01 gives aiLength 2 and total 16, so the first
            // piece ends at 16. At 16, prefix 10 gives -1, so "10AB" takes the rest.
            int end = total < 0 ? text.length() : position + total;
            if (end > text.length()) {
                throw new IllegalArgumentException("Element string too short: " + text);
            }
            out.append('(').append(text, position, position + aiLength).append(')')
                    .append(text, position + aiLength, end);
            position = end;
        }
        return out.toString();
    }

    private static int digits(String text, int start, int count) {
        // Checked before reading, so a truncated AI at the tail fails with the "too short" message
        // instead of an index exception.
        if (start + count > text.length()) {
            throw new IllegalArgumentException("Element string too short: " + text);
        }
        int value = 0;
        for (int i = start; i < start + count; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                throw new IllegalArgumentException("No application identifier at " + start + ": " + text);
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    /** Number of AI digits, read from the first two. */
    private static int aiLength(int prefix) {
        if (prefix <= 22 || prefix == 30 || prefix == 37 || prefix >= 90) {
            return 2;
        }
        if (prefix < 30 || (prefix >= 40 && prefix < 50) || prefix == 71) {
            return 3;
        }
        // For example, prefix 31 falls through to here, a four-digit AI whose predefined length of
        // 10 leaves six data digits.
        return 4;
    }

    /** Length of AI plus data for the predefined-length prefixes, else -1. */
    private static int predefinedLength(int prefix) {
        if (prefix == 0) {
            return 20;
        }
        if (prefix >= 1 && prefix <= 3 || prefix == 41) {
            return 16;
        }
        if (prefix == 4) {
            return 18;
        }
        if (prefix >= 11 && prefix <= 19) {
            return 8;
        }
        if (prefix == 20) {
            return 4;
        }
        if (prefix >= 31 && prefix <= 36) {
            return 10;
        }
        return -1;
    }
}
