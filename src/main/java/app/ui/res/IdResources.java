/*
 * Holds one integer constant, resId, as a static final field.
 */
package app.ui.res;

public final class IdResources {
    public static final int resId = 2131362512;
}
