/*
 * Turns a BitArray into text by walking it with a BitCursor in three modes: numeric digit pairs,
 * 5- or 6-bit alphanumeric codes, and 5-, 7- or 8-bit byte codes. decode calls decodeChunk
 * repeatedly. Each chunk clears the shared result buffer, seeds it with any symbol left by the
 * previous chunk, and runs decodeSegment. decodeSegment dispatches on the cursor's mode until a
 * segment reports its end or a pass makes no progress. Each mode loop runs its latch test before
 * decoding a code, so the decoders see lengths and ranges they can handle. The cursor and result
 * buffer are instance state, so calls on one instance must not overlap.
 */
package bitstream;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitArray;

/**
 * 按数字、字母、字节三种模式解码位流
 */
final class SegmentDecoder {
    /**
     * Holds the read position and the current mode; decodeChunk moves it to each chunk's start
     * before decoding.
     */
    private final BitCursor cursor;
    /**
     * Text of the chunk being decoded. It is cleared at the start of every decodeChunk call and
     * copied into each returned DecodedSegment.
     */
    private final StringBuilder result;
    /**
     * Source bits; its size bounds every latch test and the clamped skips.
     */
    private final BitArray bits;

    SegmentDecoder(BitArray bitSource) {
        this.cursor = new BitCursor();
        this.result = new StringBuilder();
        this.bits = bitSource;
    }

    /**
     * 解码字母模块
     *
     * @param position 字母模块开始
     * @return 返回解码的字符和字母模块结束位置
     */
    private DecodedChar decodeAlphanumeric(int position) {
        char symbol;
        // Alphanumeric codes are 5 bits long when the first five bits read 5..15 and 6 bits
        // otherwise, so the 5-bit value is tested first.
        int firstValue = this.readBits(position, 5);
        if (firstValue == 15) {
            return new DecodedChar(position + 5, '$');
        } else if (firstValue >= 5 && firstValue < 15) {
            // Values 5..14 map to char codes 48..57; for example 7 gives 7 + 48 - 5 = 50.
            return new DecodedChar(position + 5, (char) (firstValue + 48 - 5));
        } else {
            // This rereads from the same start, so the 6-bit value includes the five bits just
            // read. After the latch test, only 32..62 reach this point.
            int value = this.readBits(position, 6);
            if (value >= 32 && value < 58) {
                // Values 32..57 map to char codes 65..90 and advance six bits.
                return new DecodedChar(position + 6, (char) (value + 33));
            } else {
                switch (value) {
                    case 58:
                        symbol = 42;
                        break;
                    case 59:
                        symbol = 44;
                        break;
                    case 60:
                        symbol = 45;
                        break;
                    case 61:
                        symbol = 46;
                        break;
                    case 62:
                        symbol = 47;
                        break;
                    default:
                        // Any other value is rejected here, such as 6-bit 0..9, which comes from a
                        // 5-bit value below 5. The latch keeps these out of the decode loop.
                        throw new IllegalStateException("Decoding invalid alphanumeric value: " + value);
                }

                return new DecodedChar(position + 6, symbol);
            }
        }
    }

    /**
     * 解码字节模块
     *
     * @param position 字节模块开始
     * @return 返回解码的字符和字节模块结束位置
     */
    private DecodedChar decodeByte(int position) {
        char symbol;
        // Byte codes share the 5-bit digit and '$' forms with the alphanumeric set; otherwise they
        // are 7 or 8 bits long.
        int firstValue = this.readBits(position, 5);

        if (firstValue == 15) {
            return new DecodedChar(position + 5, '$');
        } else if (firstValue >= 5 && firstValue < 15) {
            return new DecodedChar(position + 5, (char) (firstValue + 48 - 5));
        } else {
            // The 7-bit read includes the first five bits. Values 64..115 have leading five bits
            // 16..28, so they never collide with the 5-bit forms.
            int value = this.readBits(position, 7);
            if (value >= 64 && value < 90) {
                // Values 64..89 become char codes 65..90, and 90..115 become 97..122; for example
                // 100 + 7 gives 107.
                return new DecodedChar(position + 7, (char) (value + 1));
            } else if (value >= 90 && value < 116) {
                return new DecodedChar(position + 7, (char) (value + 7));
            } else {
                // Codes 232..252 are the only 8-bit values listed, and isByteLatch admits exactly
                // this range.
                value = this.readBits(position, 8);
                switch (value) {
                    case 232:
                        symbol = 33;
                        break;
                    case 233:
                        symbol = 34;
                        break;
                    case 234:
                        symbol = 37;
                        break;
                    case 235:
                        symbol = 38;
                        break;
                    case 236:
                        symbol = 39;
                        break;
                    case 237:
                        symbol = 40;
                        break;
                    case 238:
                        symbol = 41;
                        break;
                    case 239:
                        symbol = 42;
                        break;
                    case 240:
                        symbol = 43;
                        break;
                    case 241:
                        symbol = 44;
                        break;
                    case 242:
                        symbol = 45;
                        break;
                    case 243:
                        symbol = 46;
                        break;
                    case 244:
                        symbol = 47;
                        break;
                    case 245:
                        symbol = 58;
                        break;
                    case 246:
                        symbol = 59;
                        break;
                    case 247:
                        symbol = 60;
                        break;
                    case 248:
                        symbol = 61;
                        break;
                    case 249:
                        symbol = 62;
                        break;
                    case 250:
                        symbol = 63;
                        break;
                    case 251:
                        symbol = 95;
                        break;
                    case 252:
                        symbol = 32;
                        break;
                    default:
                        // Unlisted values throw zxing's checked FormatException through rethrow,
                        // so no throws clause is needed.
                        throw rethrow(FormatException.getFormatInstance());
                }

                return new DecodedChar(position + 8, symbol);
            }
        }
    }

    /**
     * 解码数字模块
     *
     * @param endPos 数字模块开始
     * @return 返回解码的两位数字和数字模块结束位置
     */
    private NumericResult decodeNumeric(int endPos) {
        // The parameter is the start of a pair. A full pair needs 7 bits; a shorter tail is read
        // as 4 bits and consumes the rest of the array.
        int nextPosition = endPos + 7;
        if (nextPosition > this.bits.getSize()) {
            int fourBits = this.readBits(endPos, 4);
            // A zero 4-bit tail gives 10 in both slots. Otherwise the digit is the value minus 1,
            // with 10 in the second slot; for example 0101 gives 4.
            return fourBits == 0 ? new NumericResult(this.bits.getSize(), 10, 10) : new NumericResult(this.bits.getSize(), fourBits - 1, 10);
        } else {
            // isNumericLatch guarantees that one of the first four bits is set, so the 7-bit value
            // is at least 8 and the result lies in 0..119. For example 100 gives 92, which splits
            // into 92 / 11 = 8 and 92 % 11 = 4.
            int value = this.readBits(endPos, 7) - 8;
            return new NumericResult(nextPosition, value / 11, value % 11);
        }
    }

    /**
     * 判断从指定位置起是否为三个零位（切换到数字模式）
     *
     * @param position 开始位置
     * @return 是否为三个零位
     */
    private boolean isEndMarker(int position) {
        // Needs three bits; near the end of the array the check fails rather than reading past it.
        if (position + 3 > this.bits.getSize()) {
            return false;
        } else {
            for (int offset = 0; offset < 3; ++offset) {
                if (this.bits.get(position + offset)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 判断从指定位置起是否为 00100 切换位型
     *
     * @param position 开始位置
     * @return 是否为切换位型
     */
    private boolean isPunctuationLatch(int position) {
        // Needs at least one bit. The pattern is 0, 0, 1, 0, 0, and a mismatch on any available
        // bit fails. Running out of bits after a matching prefix counts as a match, so a lone
        // trailing 0 returns true.
        if (position + 1 > this.bits.getSize()) {
            return false;
        } else {
            for (int offset = 0; offset < 5; ++offset) {
                if (offset + position >= this.bits.getSize()) {
                    return true;
                }

                if (offset == 2) {
                    if (!this.bits.get(position + 2)) {
                        return false;
                    }
                } else if (this.bits.get(position + offset)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Tests for four zero bits at position and needs at least one bit to be present. As in
     * isPunctuationLatch, a run cut short by the end of the array counts as a match when the bits
     * present are all zero. It is checked after the numeric loop stops.
     */
    private boolean isMixedLatch(int position) {
        if (position + 1 > this.bits.getSize()) {
            return false;
        } else {
            for (int offset = 0; offset < 4; ++offset) {
                if (offset + position >= this.bits.getSize()) {
                    return true;
                }

                if (this.bits.get(position + offset)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * 是否需要字母模块
     *
     * @param position 开始位置
     * @return 是否仍为字母模块的值
     */
    private boolean isAlphanumericLatch(int position) {
        // Needs five bits. A 5-bit value in 5..15 is accepted at once. Otherwise a sixth bit must
        // exist and the 6-bit value must fall in 16..62, which after the failed 5-bit test leaves
        // 32..62; 63 is refused.
        if (position + 5 > this.bits.getSize()) {
            return false;
        } else {
            int fiveBits = this.readBits(position, 5);
            if (fiveBits >= 5 && fiveBits < 16) {
                return true;
            } else if (position + 6 > this.bits.getSize()) {
                return false;
            } else {
                int sixBits = this.readBits(position, 6);
                return sixBits >= 16 && sixBits < 63;
            }
        }
    }

    /**
     * Mirrors decodeByte's code lengths so the decode loop never meets an unlisted value. It tries
     * 5-bit 5..15, then 7-bit 64..115, then 8-bit 232..252, taking each longer read only when
     * enough bits remain. For example 11101000 fails as 5-bit 29 and as 7-bit 116, then passes as
     * 8-bit 232.
     */
    private boolean isByteLatch(int position) {
        if (position + 5 > this.bits.getSize()) {
            return false;
        } else {
            int fiveBits = this.readBits(position, 5);
            if (fiveBits >= 5 && fiveBits < 16) {
                return true;
            } else if (position + 7 > this.bits.getSize()) {
                return false;
            } else {
                int sevenBits = this.readBits(position, 7);
                if (sevenBits >= 64 && sevenBits < 116) {
                    return true;
                } else if (position + 8 > this.bits.getSize()) {
                    return false;
                } else {
                    int eightBits = this.readBits(position, 8);
                    return eightBits >= 232 && eightBits < 253;
                }
            }
        }
    }

    /**
     * With fewer than 7 bits left, accepts any tail of at least 4 bits, which decodeNumeric reads
     * as a 4-bit value. With 7 or more bits left, accepts only when one of the first four bits is
     * 1, meaning the 7-bit value is at least 8. Four leading zeros end the numeric run.
     */
    private boolean isNumericLatch(int position) {
        if (position + 7 > this.bits.getSize()) {
            return position + 4 <= this.bits.getSize();
        } else {
            for (int index = position; index < position + 3; ++index) {
                if (this.bits.get(index)) {
                    return true;
                }
            }

            return this.bits.get(position + 3);
        }
    }

    /**
     * Decodes alphanumeric codes at the cursor and appends each to result, returning an ended
     * segment as soon as a decoded char reports its end. When the latch fails, three zero bits are
     * skipped and endBlock is called. Otherwise a possibly truncated 00100 pattern is skipped and
     * skipPunctuation follows. If neither pattern matches, the cursor stays put and
     * decodeSegment's no-progress check stops its loop.
     */
    private SegmentResult decodeAlphanumericSegment() {

        while (this.isAlphanumericLatch(this.cursor.getPosition())) {
            DecodedChar decoded = decodeAlphanumeric(this.cursor.getPosition());
            // The cursor advances before the end check, so an ended segment records the position
            // after its final code.
            this.cursor.setPosition(decoded.getNewPosition());
            if (decoded.isEnd()) {
                DecodedSegment segment = new DecodedSegment(this.cursor.getPosition(), this.result.toString());
                return new SegmentResult(segment, true);
            }

            this.result.append(decoded.getValue());
        }

        if (this.isEndMarker(this.cursor.getPosition())) {
            this.cursor.skip(3);
            this.cursor.endBlock();
        } else if (this.isPunctuationLatch(this.cursor.getPosition())) {
            // Clamps the skip so the cursor never passes the array end when the pattern was
            // truncated; with exactly five bits left, both branches land on the size.
            if (this.cursor.getPosition() + 5 < this.bits.getSize()) {
                this.cursor.skip(5);
            } else {
                this.cursor.setPosition(this.bits.getSize());
            }

            this.cursor.skipPunctuation();
        }

        return new SegmentResult(false);
    }

    /**
     * Same structure and clamping as decodeAlphanumericSegment, but over byte codes; the
     * punctuation-pattern branch ends with skipMode instead of skipPunctuation.
     */
    private SegmentResult decodeByteSegment() {
        while (this.isByteLatch(this.cursor.getPosition())) {
            DecodedChar decoded = this.decodeByte(this.cursor.getPosition());
            this.cursor.setPosition(decoded.getNewPosition());
            if (decoded.isEnd()) {
                DecodedSegment segment = new DecodedSegment(this.cursor.getPosition(), this.result.toString());
                return new SegmentResult(segment, true);
            }

            this.result.append(decoded.getValue());
        }

        if (this.isEndMarker(this.cursor.getPosition())) {
            this.cursor.skip(3);
            this.cursor.endBlock();
        } else if (this.isPunctuationLatch(this.cursor.getPosition())) {
            if (this.cursor.getPosition() + 5 < this.bits.getSize()) {
                this.cursor.skip(5);
            } else {
                this.cursor.setPosition(this.bits.getSize());
            }

            this.cursor.skipMode();
        }

        return new SegmentResult(false);
    }

    /**
     * Decodes digit pairs and appends each digit to result. A pair that reports its end finishes
     * the segment and passes its second digit as the segment's symbol, unless the pair is
     * single-digit. A single-digit pair that is not an end appends only its first digit and also
     * finishes. When the latch fails, a run of zero bits matched by isMixedLatch triggers skipMode
     * and a 4-bit skip.
     */
    private SegmentResult decodeNumericSegment() {
        while (this.isNumericLatch(this.cursor.getPosition())) {
            NumericResult numeric = this.decodeNumeric(this.cursor.getPosition());
            this.cursor.setPosition(numeric.getNewPosition());
            if (numeric.isEnd()) {
                DecodedSegment segment;
                if (numeric.isSingleDigit()) {
                    segment = new DecodedSegment(this.cursor.getPosition(), this.result.toString());
                } else {
                    segment = new DecodedSegment(this.cursor.getPosition(), this.result.toString(), numeric.getSecondDigit());
                }

                return new SegmentResult(segment, true);
            }

            this.result.append(numeric.getFirstDigit());
            if (numeric.isSingleDigit()) {
                DecodedSegment segment = new DecodedSegment(this.cursor.getPosition(), this.result.toString());
                return new SegmentResult(segment, true);
            }

            this.result.append(numeric.getSecondDigit());
        }

        if (this.isMixedLatch(this.cursor.getPosition())) {
            this.cursor.skipMode();
            this.cursor.skip(4);
        }

        return new SegmentResult(false);
    }

    /**
     * Runs the segment method for the cursor's current mode in a loop until one reports its end. A
     * pass that neither ends nor moves the cursor breaks out, so a stream with no matching code or
     * latch cannot loop forever. It returns that last pass's segment, which decodeChunk tests for
     * null.
     */
    private DecodedSegment decodeSegment() {
        SegmentResult segmentResult;
        boolean end;
        int startPosition;
        do {
            startPosition = this.cursor.getPosition();
            if (this.cursor.isAlphanumericMode()) {
                segmentResult = this.decodeAlphanumericSegment();
            } else if (this.cursor.isByteMode()) {
                segmentResult = this.decodeByteSegment();
            } else {
                segmentResult = this.decodeNumericSegment();
            }
            end = segmentResult.isEnd();
            if (startPosition == this.cursor.getPosition() && !end) {
                break;
            }
        } while (!end);
        return segmentResult.getSegment();
    }

    /**
     * Appends the mapped text of successive chunks to builder, starting at bit start, and returns
     * the builder's contents. Each chunk's text goes through ValueMapper.map and is appended only
     * when the result is non-null. A chunk's symbol is passed on as remainder so that it opens the
     * next chunk's text. The loop returns only when a chunk ends where it began.
     */
    String decode(StringBuilder builder, int start) {
        String remainder = null;
        while (true) {
            DecodedSegment segment = decodeChunk(start, remainder);
            String parsed = ValueMapper.map(segment.getText());
            if (parsed != null) {
                builder.append(parsed);
            }

            if (segment.hasSymbol()) {
                remainder = String.valueOf(segment.getSymbol());
            } else {
                remainder = null;
            }

            if (start == segment.getNewPosition()) {
                return builder.toString();
            }

            start = segment.getNewPosition();
        }
    }

    /**
     * 解码一段数据
     *
     * @param position  开始位置
     * @param remainder 上一段遗留的字符，可为 null
     * @return 解码结果
     */
    DecodedSegment decodeChunk(int position, String remainder) {
        // The result buffer is shared across calls, so it is cleared first; the carried remainder
        // then becomes the start of this chunk's text.
        this.result.setLength(0);
        if (remainder != null) {
            this.result.append(remainder);
        }

        this.cursor.setPosition(position);
        // The position reported below is the cursor's final one, which also counts latch bits
        // skipped after the last decoded code.
        DecodedSegment segment = this.decodeSegment();
        if (segment != null && segment.hasSymbol()) {
            return new DecodedSegment(this.cursor.getPosition(), this.result.toString(), segment.getSymbol());
        } else {
            return new DecodedSegment(this.cursor.getPosition(), this.result.toString());
        }
    }

    /**
     * Reads length bits from start, most significant first: bit start + i carries weight 1 <<
     * (length - i - 1), since shift binds more loosely than subtraction. For example bits 1, 0, 1
     * with length 3 give 4 + 1 = 5. Callers here read at most 8 bits.
     */
    static int readBitsFrom(BitArray source, int start, int length) {
        int value = 0;
        for (int i = 0; i < length; ++i) {
            if (source.get(start + i)) {
                value |= 1 << length - i - 1;
            }
        }

        return value;
    }

    /**
     * 从指定位置开始读取长度位bits，然后把读出的结果转化为int类型的值返回
     *
     * @param startPos 开始位置
     * @param length   读取的位数
     * @return 读出的值
     */
    int readBits(int startPos, int length) {
        return readBitsFrom(this.bits, startPos, length);
    }

    /**
     * 抛出异常而不要求在方法签名中声明
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown unchanged. T
        // is inferred as RuntimeException at the call site, so nothing is declared. The
        // RuntimeException return type lets callers write throw rethrow(...), which the compiler
        // treats as ending the branch.
        throw (T) thrown;
    }
}
