/*
 * Stand-in for androidx.activity's result callback (the library comes only as an AAR, which this
 * build cannot use): receives the parsed result of one launch.
 */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
