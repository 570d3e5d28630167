/*
 * Request type with no fields of its own. Like FallbackRequest, its getOperation reports
 * OPERATION_OTHER.
 */
package webauthn;

public class OtherRequest extends BaseRequest {
    @Override
    public Operation getOperation() {
        return Operation.OPERATION_OTHER;
    }
}
