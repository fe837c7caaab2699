/*
 * Holds two fixed resource identifiers, assigned in a static initializer.
 */
package res;

public final class ResourceIds
{
	public static final int firstId;
	public static final int secondId;

	static
	{
		firstId = 2131099751;
		secondId = 2131099752;
	}
}
