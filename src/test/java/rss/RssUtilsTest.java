/*
 * Checks RssUtils.getRank against zxing's RSSUtils.getRSSvalue on every four-element width set
 * with widths 1 to 8, for each allowed maximum and both flag values.
 */
package rss;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.google.zxing.oned.rss.RSSUtils;

public class RssUtilsTest {

	// All four-element width sets of 4..17 modules, each width limit and both narrow rules.
	@Test
	public void getRankMatchesTheRssValueOfEveryWidthSet() {
		for (int a = 1; a <= 8; a++) {
			for (int b = 1; b <= 8; b++) {
				for (int c = 1; c <= 8; c++) {
					for (int d = 1; d <= 8; d++) {
						int[] widths = { a, b, c, d };
						int widest = Math.max(Math.max(a, b), Math.max(c, d));
						// Maxima start at the widest element, since a smaller limit cannot hold
						// these widths.
						for (int max = widest; max <= 8; max++) {
							assertEquals(RSSUtils.getRSSvalue(widths, max, false), RssUtils.getRank(widths, max, false));
							assertEquals(RSSUtils.getRSSvalue(widths, max, true), RssUtils.getRank(widths, max, true));
						}
					}
				}
			}
		}
	}
}
