package webauthn2;

/**
 * The credential type as the provider request path names it.
 */
public enum DescriptorType {
    PUBLIC_KEY(VersionCode.PUBLIC_KEY);

    public final VersionCode type;

    DescriptorType(VersionCode type) {
        this.type = type;
    }
}
