/*
 * Chat payload holding a content type, sender id, message id, target ids and contents over a
 * FixedHeader. The typed constructor builds a header with type code 1 from the given timestamp and
 * hands the content type's code to the byte-taking constructor. ChatMessageDecoder also calls that
 * byte-taking constructor, which converts the code back through ContentsType.fromCode; an unknown
 * code throws IllegalArgumentException there.
 */
package payload;

public class ChatMessage extends Payload {

    /**
     * 内容类型
     */
    private final ContentsType contentsType;
    /**
     * 发送者Id
     */
    private final int senderId;
    /**
     * 消息Id
     */
    private final String messageId;
    /**
     * 目标用户id列表
     */
    private final String[] targetIds;
    /**
     * 内容
     */
    private final String contents;

    public ChatMessage(ContentsType contentsType, long timestamp, int senderId, String messageId, String[] targetIds, String contents) {
        this(new FixedHeader(timestamp, (byte) 1), contentsType.getCode(), senderId, messageId, targetIds, contents);
    }

    public ChatMessage(FixedHeader fixedHeader, byte contentsType, int senderId, String messageId, String[] targetIds, String contents) {
        super(fixedHeader);
        this.contentsType = ContentsType.fromCode(contentsType);
        this.senderId = senderId;
        this.messageId = messageId;
        // Stores the caller's array itself, and getTargetIds returns the same reference, so
        // changes made on either side are shared.
        this.targetIds = targetIds;
        this.contents = contents;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContents() {
        return contents;
    }

    public ContentsType getContentsType() {
        return contentsType;
    }

    public String[] getTargetIds() {
        return targetIds;
    }

    public int getSenderId() {
        return senderId;
    }

    public long getTimestamp() {
        return fixedHeader.getTimestamp();
    }

    public enum ContentsType {
        /**
         * 枚举元素必须在最上面,否则编译错误
         */
        TEXT((byte) 0x01),
        IMAGE((byte) 0x02),
        VIDEO((byte) 0x03),
        FILE((byte) 0x04);

        private final byte code;

        ContentsType(byte code) {
            this.code = code;
        }

        /**
         * A linear scan over the four constants; only codes 1..4 are accepted, so for example 0x05
         * throws.
         */
        public static ContentsType fromCode(byte code) {
            for (ContentsType contentsType : ContentsType.values()) {
                if (contentsType.code == code) {
                    return contentsType;
                }
            }
            throw new IllegalArgumentException("Invalid ChatContentsType:" + code);
        }

        public byte getCode() {
            return code;
        }
    }

}
