/*
 * Turns one payload into a complete byte array, fixed header included.
 */
package payload;

public interface PayloadEncoder<T extends Payload> {
	byte[] encode(T msg);
}
