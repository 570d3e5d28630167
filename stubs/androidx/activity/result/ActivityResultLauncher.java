/*
 * Stand-in for androidx.activity's result launcher (AAR-only): starts the request registered with
 * ComponentActivity.registerForActivityResult.
 */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);

    public abstract void unregister();
}
