/*
 * Holds one compile-time int constant, layoutId, for use by other code.
 */
package app.ids;

public final class LayoutIds {
    public static final int layoutId = 2130903276;
}
