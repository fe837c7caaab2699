/*
 * Decodes one payload body from a buffer positioned just past the fixed header.
 */
package payload;

import java.nio.ByteBuffer;

public interface PayloadDecoder<T extends Payload> {
	<T extends Payload> T decode(ByteBuffer in, FixedHeader fixedHeader);
}
