package app.response;

/**
 * Status-only reply; parse defers to StatusResponse and returns this subclass for chaining.
 */
public class NoticeStatusResponse extends StatusResponse {

    @Override
    public NoticeStatusResponse parse(String s) {
        super.parse(s);
        return this;
    }
}
