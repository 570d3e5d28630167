/*
 * Error result holding an integer code and a message. The message-only constructor uses code 0.
 */
package webauthn;

public final class ErrorResponse extends ClientResponse {
    private final int errorCode;
    private final String errorMessage;

    public ErrorResponse(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorResponse(String errorMessage) {
        this.errorCode = 0;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toJson() {
        return "";
    }
}
