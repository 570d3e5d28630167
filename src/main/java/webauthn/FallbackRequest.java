/*
 * Request type with no fields of its own. Its getOperation reports OPERATION_OTHER.
 */
package webauthn;

public final class FallbackRequest extends BaseRequest {
    @Override
    public Operation getOperation() {
        return Operation.OPERATION_OTHER;
    }
}
