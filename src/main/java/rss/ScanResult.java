/*
 * One matched value, with its counts and two points on row y at x1 and x2. Equality and hash code
 * depend on the value alone, so results at different places with the same value are equal. The
 * counts array is stored as given, and getPairs returns the internal array.
 */
package rss;

import barcode.Point2;

public final class ScanResult
{
	private final int value;
	private final int[] counts;
	private final Point2[] pairs;

	public ScanResult(int value, int[] counts, int x1, int x2, int y)
	{
		this.value = value;
		this.counts = counts;

		Point2 point1 = new Point2(x1, y);
		Point2 point2 = new Point2(x2, y);

		pairs = new Point2[] { point1, point2 };
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof ScanResult)) {
			return false;
		}
		ScanResult result = (ScanResult)obj;

		return value == result.value;
	}

	public Point2[] getPairs()
	{
		return pairs;
	}

	public int[] getCounts()
	{
		return counts;
	}

	public int getValue()
	{
		return value;
	}

	public int hashCode()
	{
		return value;
	}
}
