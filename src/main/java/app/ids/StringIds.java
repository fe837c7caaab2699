/*
 * Holds one compile-time int constant, stringId, for use by other code.
 */
package app.ids;

public final class StringIds {
    public static final int stringId =
            2131690191;
}
