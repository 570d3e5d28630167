/*
 * Single-result callback; onResult takes a plain Object whatever T is.
 */
package core.callback;

public interface ResultListener<T> {
    void onResult(Object result);
}
