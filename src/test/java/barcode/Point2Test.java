/*
 * Checks Point2.orderPoints against zxing's ResultPoint.orderBestPatterns on the same three
 * corners.
 */
package barcode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.google.zxing.ResultPoint;

public class Point2Test {

	// Every order of the three corners, so each corner pick and both turn orders come up.
	@Test
	public void orderPointsOrdersCornersLikeZxing() {
		// (10,10) is opposite the longest side, between (90,12) and (8,95), so it is the corner
		// every order must find.
		float[][] corners = { { 10, 10 }, { 90, 12 }, { 8, 95 } };
		int[][] orders = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
		for (int[] order : orders) {
			Point2[] points = new Point2[3];
			ResultPoint[] expected = new ResultPoint[3];
			for (int i = 0; i < 3; i++) {
				float[] c = corners[order[i]];
				points[i] = new Point2(c[0], c[1]);
				expected[i] = new ResultPoint(c[0], c[1]);
			}
			Point2.orderPoints(points);
			ResultPoint.orderBestPatterns(expected);
			for (int i = 0; i < 3; i++) {
				// Each result is compared through Point2's equality with the zxing answer at the
				// same index.
				assertEquals(new Point2(expected[i].getX(), expected[i].getY()), points[i]);
			}
		}
	}
}
