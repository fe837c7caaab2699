/*
 * Checks RssPatternReader's finder-pattern helpers on hand-made run widths against the nine RSS-14
 * finder patterns.
 */
package rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.google.zxing.NotFoundException;

public class RssPatternReaderTest {

	// GS1 DataBar (RSS-14) finder pattern element widths.
	private static final int[][] FINDER_PATTERNS = {
		{ 3, 8, 2, 1 }, { 3, 5, 5, 1 }, { 3, 3, 7, 1 }, { 3, 1, 9, 1 }, { 2, 7, 4, 1 },
		{ 2, 5, 6, 1 }, { 2, 3, 8, 1 }, { 1, 5, 7, 1 }, { 1, 3, 9, 1 } };

	@Test
	public void findMatchingPatternPicksTheFinderPatternOrThrows() throws Exception {
		// {3,3,7,1} seen at three pixels per module with a pixel of noise.
		assertEquals(2, RssPatternReader.findMatchingPattern(new int[] { 9, 10, 21, 3 }, FINDER_PATTERNS));
		try {
			// Four equal runs of 10 fit none of the patterns, so this throws NotFoundException.
			RssPatternReader.findMatchingPattern(new int[] { 10, 10, 10, 10 }, FINDER_PATTERNS);
			fail();
		} catch (NotFoundException expected) {
		}
	}

	@Test
	public void isValidRatioChecksTheShareOfTheFirstPairAndTheWidthSpread() {
		// {8,8,2,1} passes with its first pair at 16 of 19 modules. {2,2,8,8} has only 4 of 20,
		// and {9,9,1,1} has 18 of 20. {10,9,2,1} has 19 of 22 but widths from 10 down to 1. A zero
		// width is rejected too.
		assertTrue(RssPatternReader.isValidRatio(new int[] { 8, 8, 2, 1 }));
		assertFalse(RssPatternReader.isValidRatio(new int[] { 8, 8, 2, 0 }));
		assertFalse(RssPatternReader.isValidRatio(new int[] { 2, 2, 8, 8 }));
		assertFalse(RssPatternReader.isValidRatio(new int[] { 9, 9, 1, 1 }));
		assertFalse(RssPatternReader.isValidRatio(new int[] { 10, 9, 2, 1 }));
	}
}
