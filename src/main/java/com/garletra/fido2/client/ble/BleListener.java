/*
 * Callbacks through which BLE tasks report results, numeric error codes or denied permissions.
 */
package com.garletra.fido2.client.ble;

import java.util.List;

public interface BleListener<T> {
    void onPermissionDenied(List<String> permission);
    void onResult(T result);
    void onError(int errorCode);
}
