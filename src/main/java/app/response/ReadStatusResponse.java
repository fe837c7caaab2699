package app.response;

/**
 * Same as the shared status parsing, typed for read-state calls.
 */
public class ReadStatusResponse extends StatusResponse {

    @Override
    public ReadStatusResponse parse(String s) {
        super.parse(s);
        return this;
    }
}
