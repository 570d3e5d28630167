/*
 * Bound service whose binder lets another process import, export and delete passkeys. Each binder
 * method gets a PasskeyManager from PasskeyManager.create with this service and hands over the
 * caller's list. It then turns the manager's asynchronous callback into a call on the caller's
 * remote callback: a single status code for import and delete, and JSON strings sent in chunks of
 * ten for export. A method given a null callback returns without doing anything. A RemoteException
 * while reporting back is logged and not rethrown, and the lifecycle overrides only log.
 */
package com.garletra.fido2.ui;

import app.cymebex.PasskeyCallback;
import app.cymebex.PasskeyExportCallback;
import app.cymebex.PasskeyService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import fido.passkey.PasskeyException;
import fido.passkey.PasskeyResult;
import fido.passkey.PasskeyFailedResult;
import fido.passkey.PasskeyManager;
import fido.passkey.PasskeyStatus;
import fido.passkey.PasskeySuccessResult;

import app.util.Logger2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Fido2PasskeyService extends Service {
    private static final String TAG = "Fido2PasskeyService";

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.info(TAG, "onBind: " + intent);
        // A new binder is returned for each bind; it keeps no fields, so every call goes straight
        // to the manager.
        return new PasskeyServiceBinder();
    }

    @Override
    public void onCreate() {
        Logger2.info(TAG, "onCreate() " + this);
    }

    @Override
    public void onDestroy() {
        Logger2.info(TAG, "onDestroy() " + this);
    }

    /**
     * Inner class so its methods can pass the enclosing service as context; each method only
     * starts the manager call, and the result reaches the caller through the supplied callback.
     */
    public class PasskeyServiceBinder extends PasskeyService.PasskeyServiceStub {
        @Override
        public void createPasskeys(List<String> passkeys, PasskeyCallback callback) {
            // Without a callback there is nowhere to report, so the request is dropped before the
            // manager is touched; the same guard opens the other two methods.
            if (callback == null) {
                return;
            }

            PasskeyManager.create(Fido2PasskeyService.this).importKeys(passkeys, new PasskeyManager.ImportCallback() {
                @Override
                public void onImported(List<String> importSuccess, List<String> importFailed) {
                    try {
                        // SUCCESS is reported whenever the manager calls onImported, whatever
                        // importSuccess and importFailed contain; neither list is passed on.
                        callback.onStatus(PasskeyStatus.SUCCESS.toInt());
                    } catch (RemoteException e) {
                        Logger2.error(TAG, "importKeys RemoteException", e);
                    }
                }

                @Override
                public void onError(PasskeyException e) {
                    try {
                        // The manager's error code is forwarded unchanged as the status.
                        callback.onStatus(e.getErrorCode());
                    } catch (RemoteException ex) {
                        Logger2.error(TAG, "importKeys RemoteException", e);
                    }
                }
            });
        }

        @Override
        public void exportPasskeys(List<String> credentialIds, PasskeyExportCallback callback) {
            if (callback == null) {
                return;
            }

            PasskeyManager.create(Fido2PasskeyService.this).exportKeys(credentialIds, new PasskeyManager.ExportCallback() {
                @Override
                public String filterCredentialId(String keyString, PasskeyResult result) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("credentialId", result.getCredentialId());
                        object.put("status", result.getStatus());

                        if (result instanceof PasskeySuccessResult) {
                            object.put("origin", keyString);
                            object.put("rpId", ((PasskeySuccessResult) result).getRpId());
                            object.put("fidoUniqueId", ((PasskeySuccessResult) result).getUniqueId());
                            object.put("displayName", ((PasskeySuccessResult) result).getUserName());
                            object.put("packageName", ((PasskeySuccessResult) result).getPackageName());
                        } else if (result instanceof PasskeyFailedResult) {
                            object.put("message", ((PasskeyFailedResult) result).getMessage());
                        } else {
                            // Any other result type drops the partly built object and returns
                            // keyString unchanged.
                            return keyString;
                        }

                    } catch (JSONException e) {
                        // The object is still serialised below, so a failing put yields JSON that
                        // lacks the fields after it.
                        Logger2.error(TAG, "onPasskeyConvert JSONException", e);
                    }
                    return object.toString();
                }

                @Override
                public void onExported(List<String> exportSuccess, List<String> exportFailed) {
                    try {
                        // Successes come first and failures after them, so chunk boundaries follow
                        // that order.
                        List<String> allResult = new ArrayList<>();
                        allResult.addAll(exportSuccess);
                        allResult.addAll(exportFailed);
                        int fromIndex = 0;
                        int size = 10;
                        // Results are delivered in chunks of 10
                        while (fromIndex < allResult.size()) {
                            int endIndex = Math.min(fromIndex + size, allResult.size());
                            // The code compares the chunk end with credentialIds.size(), not
                            // allResult.size(): with 25 ids and 25 results, the chunks [0,10) and
                            // [10,20) go out as SUBPACKAGE and [20,25) as SUCCESS.
                            int code = endIndex == credentialIds.size() ? PasskeyStatus.SUCCESS.toInt() : PasskeyStatus.SUBPACKAGE.toInt();
                            callback.onExport(code, allResult.subList(fromIndex, endIndex));
                            fromIndex = endIndex;
                        }
                    } catch (RemoteException e) {
                        Logger2.error(TAG, "exportKeys RemoteException", e);
                    }
                }

                @Override
                public void onError(PasskeyException e) {
                    try {
                        // Errors are reported with the manager's code and a null list rather than
                        // an empty one.
                        callback.onExport(e.getErrorCode(), null);
                    } catch (RemoteException ex) {
                        Logger2.error(TAG, "exportKeys RemoteException", e);
                    }
                }
            });
        }

        @Override
        public void deletePasskeys(List<String> credentialIds, PasskeyCallback callback) {
            if (callback == null) {
                return;
            }

            PasskeyManager.create(Fido2PasskeyService.this).deleteKeys(credentialIds, new PasskeyManager.DeleteCallback() {
                @Override
                public void onSuccess() {
                    try {
                        callback.onStatus(PasskeyStatus.SUCCESS.toInt());
                    } catch (RemoteException e) {
                        Logger2.error(TAG, "delete RemoteException", e);
                    }
                }

                @Override
                public void onError(PasskeyException exception) {
                    try {
                        callback.onStatus(exception.getErrorCode());
                    } catch (RemoteException e) {
                        Logger2.error(TAG, "delete RemoteException", exception);
                    }
                }
            });
        }

    }
}
