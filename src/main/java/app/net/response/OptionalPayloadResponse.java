/*
 * A response that validates without a payload; only errorCode must be 0.
 */
package app.net.response;

public class OptionalPayloadResponse extends ProtocolResponse<Object> {

    @Override
    public boolean requiresPayloadCheck() {
        return false;
    }
}
