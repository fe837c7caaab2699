/*
 * An immutable pair of ints. Any two IntPair objects, subclasses included, are equal when both
 * values match. hashCode XORs the values, so (3,5) and (5,3) both hash to 6. toString prints (3,5)
 * as "3(5)".
 */
package rss;

public class IntPair
{
	private final int first;
	private final int second;

	public IntPair(int first, int second)
	{
		this.first = first;
		this.second = second;
	}

	public final boolean equals(Object obj)
	{
		if (!(obj instanceof IntPair)) {
			return false;
		}
		IntPair pair = (IntPair)obj;

		return (first == pair.first) && (second == pair.second);
	}

	public final int getSecond()
	{
		return second;
	}

	public final int getFirst()
	{
		return first;
	}

	public final int hashCode()
	{
		return first ^ second;
	}

	public final String toString()
	{
		return first + "(" + second + ')';
	}
}
