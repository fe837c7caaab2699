/*
 * An IntPair that also keeps a ScanResult and a counter that starts at zero. The inherited equals
 * compares only the two ints.
 */
package rss;

final class CountedIntPair extends IntPair
{
	private int count;
	private final ScanResult pair;

	CountedIntPair(int value1, int value2, ScanResult pair)
	{
		super(value1, value2);
		this.pair = pair;
	}

	int getCount()
	{
		return count;
	}

	ScanResult getPair()
	{
		return pair;
	}

	void increment()
	{
		count += 1;
	}
}
