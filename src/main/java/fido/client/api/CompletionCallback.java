/*
 * Single-method callback that receives a finished response of type T.
 */
package fido.client.api;

public interface CompletionCallback<T> {

    void onCompleted(T response);
}
