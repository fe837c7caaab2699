/*
 * An abstract ZXing OneDReader base that gives subclasses fixed scratch arrays: eight data counts,
 * four odd and four even counts with their rounding errors, and four odd and four even widths. The
 * getters hand out these live arrays for subclasses to fill in place. The static helpers adjust
 * counts by rounding error, test count ratios, and look up a pattern index.
 */
package rss;

import com.google.zxing.NotFoundException;

import com.google.zxing.oned.OneDReader;

public abstract class RssPatternReader extends OneDReader
{
	private final int[] oddCounts = new int[4];
	private final int[] dataCounts = new int[8];
	private final float[] oddRoundingErrors = new float[4];
	private final float[] evenRoundingErrors = new float[4];
	private final int[] oddWidths = new int[dataCounts.length / 2];
	private final int[] evenWidths = new int[dataCounts.length / 2];

	protected RssPatternReader()
	{
	}

	/**
	 * Decrements the count with the smallest error, taking the first one on a tie. The errors
	 * array must be at least as long as counts.
	 */
	protected static void decrementMinError(int[] counts, float[] errors)
	{
		int i = 0;
		int j = 1;
		float f = errors[0];
		while (j < counts.length)
		{
			if (errors[j] < f)
			{
				i = j;
				f = errors[j];
			}
			j += 1;
		}
		counts[i] -= 1;
	}

	/**
	 * Mirrors decrementMinError: the count with the largest error, first on a tie, is incremented.
	 */
	protected static void incrementMaxError(int[] counts, float[] errors)
	{
		int i = 0;
		int j = 1;
		float f = errors[0];
		while (j < counts.length)
		{
			if (errors[j] > f)
			{
				i = j;
				f = errors[j];
			}
			j += 1;
		}
		counts[i] += 1;
	}

	// The first two counts must make up a narrow share of the total, and no count may reach ten times the smallest
	protected static boolean isValidRatio(int[] counts)
	{
		// For example, counts {4,4,1,1} give a share of 8/10 = 0.8, inside the range, and the
		// largest count 4 is below 1*10, so the result is true.
		int i = Integer.MAX_VALUE;
		int j = Integer.MIN_VALUE;
		int i1 = counts[0] + counts[1];
		float f = (float) i1 / (i1 + (counts[2] + counts[3]));
		if ( (f >= 0.7916667F) && (f <= 0.89285713F))
		{
			int i2 = counts.length;
			int i3 = 0;
			while (i3 < i2)
			{
				int i4 = counts[i3];
				if (i4 > j) {
					j = i4;
				}
				if (i4 < i) {
					i = i4;
				}
				i3 += 1;
			}
			if (j < i * 10) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the index of the first pattern whose overall variance is under 0.2, with 0.45 as the
	 * limit per element; if none matches, it throws NotFoundException.
	 */
	protected static int findMatchingPattern(int[] counts, int[][] patterns)
		throws NotFoundException
	{
		int i = 0;
		for (;;)
		{
			if (i >= patterns.length) {
				throw NotFoundException.getNotFoundInstance();
			}
			if (OneDReader.patternMatchVariance(counts, patterns[i], 0.45F) < 0.2F) {
				break;
			}
			i += 1;
		}
		return i;
	}

	protected final int[] getDataCounts()
	{
		return dataCounts;
	}

	protected final int[] getEvenWidths()
	{
		return evenWidths;
	}

	protected final float[] getEvenRoundingErrors()
	{
		return evenRoundingErrors;
	}

	protected final int[] getOddCounts()
	{
		return oddCounts;
	}

	protected final int[] getOddWidths()
	{
		return oddWidths;
	}

	protected final float[] getOddRoundingErrors()
	{
		return oddRoundingErrors;
	}
}
