package app.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class StringTruncator {

    /**
     * This method guarantees will not split UTF-8 byte sequences in the middle of character
     * (as new String(bytes) will do).
     */
    public static String truncateUtf8(String string, int maxLength)
    {

        String retVal = null;

        if( string == null ) return retVal;

        // Truncates to at most maxLength UTF-8 bytes without cutting a multi-byte character; a
        // null string gives null.
        Charset utf8 = Charset.forName("UTF-8");
        CharsetDecoder decoder = utf8.newDecoder();

        byte[] uuidBytes = string.getBytes(utf8);

        if( uuidBytes.length <= maxLength ){
             retVal = string;
        } else {


            // Construct B to be a ByteBuffer to contain UTF-8 bytes for the string.
            ByteBuffer B = ByteBuffer.wrap(uuidBytes, 0, maxLength);

            // Allocate a new CharBuffer to decode into

            CharBuffer C = CharBuffer.allocate(maxLength);  // large enough to hold all the UTF-8 chars
            // Make sure malformed chars are ignored and not replaced with the replacement char which is ?.
            decoder.onMalformedInput(CodingErrorAction.IGNORE);
            // A character whose bytes run past maxLength is malformed in the cut buffer and
            // dropped, so a three-byte character starting at byte 4 of a 5-byte limit is lost and
            // 3 bytes remain.
            decoder.decode(B, C, true);

            decoder.flush(C);

            int strLen;

            strLen = C.position();

            char[] charArray = C.array();

            // Only the decoded chars up to position form the result, not the whole allocated
            // array.
            retVal = new String(charArray, 0, strLen);
        }

        return retVal;
    }

    public static Byte zero = new Byte( (byte)0 );

}
