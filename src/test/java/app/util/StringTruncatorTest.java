/*
 * Checks that truncateUtf8 cuts a string to a UTF-8 byte limit only between whole characters.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StringTruncatorTest {

  @Test
  public void cutsAtByteLimitWithoutSplittingACharacter() {
    // "a" is 1 byte, "한" 3 bytes, "b" 1 byte: 5 bytes in all.
    String text = "a\uD55Cb";
    // With 3 bytes, a plus the 3-byte character would need 4, so the character is dropped whole
    // rather than cut.
    assertEquals("a", StringTruncator.truncateUtf8(text, 3));
    assertEquals("a\uD55C", StringTruncator.truncateUtf8(text, 4));
    // At the full byte length the same String instance comes back, not a copy.
    assertSame(text, StringTruncator.truncateUtf8(text, 5));
    assertNull(StringTruncator.truncateUtf8(null, 5));
  }
}
