/*
 * Ranks a set of element widths against all width sets with the same total, using binomial counts
 * built from integer arithmetic. getRank can cap each element at val and, when flag is set, drop
 * some further combinations.
 */
package rss;

public final class RssUtils
{
	// Binomial coefficient "num over den", dividing along the way to keep the product small
	private static int combinations(int num, int den)
	{
		int minDen;
		int maxDen;
		if (num - den > den)
		{
			minDen = den;
			maxDen = num - den;
		}
		else
		{
			minDen = num - den;
			maxDen = den;
		}
		// For example, combinations(5,2) sets minDen 2 and maxDen 3; the result goes 5, 5/1=5,
		// then 20, 20/2=10, which is C(5,2).
		int result = 1;
		int j = 1;
		int i = num;
		while (i > maxDen)
		{
			result *= i;
			if (j <= minDen)
			{
				result /= j;
				j += 1;
			}
			i -= 1;
		}
		while (j <= minDen)
		{
			result /= j;
			j += 1;
		}
		return result;
	}

	// Combinatorial value of the element widths in mask, limited to widths of at most val
	public static int getRank(int[] mask, int val, boolean flag)
	{
		// n is the total width still left to share out between the current element and the ones
		// after it.
		int n = 0;
		for (int width : mask)
		{
			n += width;
		}
		int elements = mask.length;
		int rank = 0;
		int narrowMask = 0;

		int i = 0;
		while (i < elements - 1)
		{
			int bit = 1 << i;
			// The bit stays set on the first width step and is cleared after it, so narrowMask is
			// zero only from the second step on and only if every earlier element was wider than
			// 1.
			narrowMask |= bit;
			int width = 1;
			while (width < mask[i])
			{
				int remaining = n - width;
				int left = elements - i;
				int k = left - 2;
				// This counts the ways to share the remaining width among the elements that
				// follow.
				int count = combinations(remaining - 1, k);
				if (flag && (narrowMask == 0))
				{
					int rest = left - 1;
					if (remaining - rest >= rest) {
						count -= combinations(remaining - left, k);
					}
				}

				// When more than one element follows, sets that put more than val in one element
				// are subtracted; with exactly one element left, one set is dropped if that
				// element alone would exceed val.
				if (left - 1 > 1)
				{
					int sum = 0;
					int m = remaining - k;
					while (m > val)
					{
						sum += combinations(remaining - m - 1, left - 3);
						m -= 1;
					}
					count -= sum * (elements - 1 - i);
				}
				else if (remaining > val)
				{
					count -= 1;
				}
				rank += count;
				width += 1;
				narrowMask &= ~bit;
			}
			// width ends equal to mask[i], so that element's width is taken out of n before moving
			// to the next element.
			n -= width;
			i += 1;
		}
		return rank;
	}
}
