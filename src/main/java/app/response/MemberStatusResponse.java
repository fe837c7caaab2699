package app.response;

/**
 * Status-only reply; parse defers to StatusResponse and returns this subclass for chaining.
 */
public class MemberStatusResponse extends StatusResponse {

    @Override
    public MemberStatusResponse parse(String s) {
        super.parse(s);
        return this;
    }
}
