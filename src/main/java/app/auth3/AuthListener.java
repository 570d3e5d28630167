/*
 * Callback that receives either a hybrid failure status with its cause, or a string list.
 */
package app.auth3;

import fido.client.api.HybridClient;

import java.util.List;

public interface AuthListener {
    void onFailure(HybridClient.HybridStatus hybridStatus, Exception exception);

    void onListResult(List<String> list);
}
