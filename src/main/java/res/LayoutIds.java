/*
 * Holds one fixed layout identifier, assigned in a static initializer.
 */
package res;

public final class LayoutIds
{
    public static final int layoutId;

    static
    {
        layoutId = 2130903080;
    }
}
