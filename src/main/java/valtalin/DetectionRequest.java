package valtalin;

/**
 * Immutable request: the kind of operation plus its payload and origin strings.
 */
public final class DetectionRequest {
    public final String origin;
    public final String payload;
    public final RequestType type;

    public enum RequestType {
        REG,
        SIGN,
        QUERY
    }

    public DetectionRequest(RequestType requestType, String payload, String origin) {
        this.type = requestType;
        this.payload = payload;
        this.origin = origin;
    }
}
