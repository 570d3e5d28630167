package app.resources;

/**
 * The field below is a compile-time constant, so callers inline it and must be rebuilt when it
 * changes.
 */
public final class ResourceIds {
    // Raw Android resource id.
    public final static int resourceId = 2131362637;
}
