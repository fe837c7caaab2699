/*
 * Holds one compile-time Android resource ID for a layout.
 */
package fcm.message;

public final class ResourceIds {
    public static final int LAYOUT_ID = 0x7f0e0118;
}
