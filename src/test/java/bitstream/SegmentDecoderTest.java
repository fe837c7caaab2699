/*
 * Checks SegmentDecoder on bit streams built by hand, decoded from bit 0 into an empty builder.
 */
package bitstream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.google.zxing.common.BitArray;

public class SegmentDecoderTest {

	/**
	 * Takes value and bit-count pairs and appends each value most significant bit first, so
	 * bits(9, 7) adds 0001001.
	 */
	private static BitArray bits(int... valueAndLength) {
		BitArray bits = new BitArray();
		for (int i = 0; i < valueAndLength.length; i += 2) {
			bits.appendBits(valueAndLength[i], valueAndLength[i + 1]);
		}
		return bits;
	}

	/**
	 * Packs two digits into one value, e.g. pair(0, 1) = 9, pair(3, 1) = 42 and pair(10, 1) = 119;
	 * both tests write each pair in 7 bits.
	 */
	private static int pair(int first, int second) {
		return 8 + first * 11 + second;
	}

	// (01)12345678901231 FNC1 (10)AB: digit pairs, an FNC1 that carries the 1 over, the 0000 latch
	// to alphanumeric, then 0, A and B.
	@Test
	public void decodesNumericThenAlphanumericElementStrings() {
		BitArray source = bits(pair(0, 1), 7, pair(1, 2), 7, pair(3, 4), 7, pair(5, 6), 7,
				pair(7, 8), 7, pair(9, 0), 7, pair(1, 2), 7, pair(3, 1), 7, pair(10, 1), 7,
				0, 4, 5, 5, 32, 6, 33, 6);

		assertEquals("(01)12345678901231(10)AB", new SegmentDecoder(source).decode(new StringBuilder(), 0));
	}

	// 10, latch 0000 to alphanumeric, 00100 to byte mode, 'a' and '!', 00100 back, 000 to numeric,
	// then the 4-bit tail that holds a single 5.
	@Test
	public void switchesThroughByteModeAndReadsTheShortNumericTail() {
		BitArray source = bits(pair(1, 0), 7, 0, 4, 4, 5, 90, 7, 232, 8, 4, 5, 0, 3, 6, 4);

		assertEquals("(10)a!5", new SegmentDecoder(source).decode(new StringBuilder(), 0));
	}
}
