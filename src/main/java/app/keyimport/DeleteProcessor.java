/*
 * Deletes passkey credentials in the TA and then in the local key metadata store, reporting
 * through the registered DeleteCallback. execute checks that a callback is set, then waits for the
 * TEE version asynchronously, and runDelete does the work inside that callback. A null or empty id
 * list sends one command with no parameters and clears the whole store. Otherwise the ids are
 * grouped by rpId into KeyHandleMessage requests, each sent as its own TA call. All TA statuses
 * are checked before anything is removed from the store.
 */
package app.keyimport;

import android.content.Context;
import android.text.TextUtils;

import app.attest.KeyHandleMessage;
import app.attest.PasskeyObject;

import fido.client.api.ClientManager;
import fido.client.api.TeeVersion;

import fido.passkey.PasskeyException;
import fido.passkey.PasskeyManager.DeleteCallback;
import fido.passkey.PasskeyStatus;

import app.util.ByteUtils;
import app.util.Logger2;

import store.KeyMetadataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys delete processor.
 */
public final class DeleteProcessor extends AbstractProcessor<List<String>, DeleteCallback> {
    public DeleteProcessor(Context context) {
        super(context);
    }

    /**
     * The callback check runs on the caller's thread, so a missing callback throws at once instead
     * of reaching onError. Every later outcome arrives only through the callback.
     */
    public void execute(List<String> keyIds) {
        super.requireCallback(keyIds);
        Logger2.info(DeleteProcessor.class.getSimpleName(), "execute");
        ClientManager.getInstance().getTeeVersionAsync(teeVersion -> runDelete(keyIds, teeVersion));
    }

    /**
     * Every exception ends in callback.onError; anything other than a PasskeyException is wrapped
     * as ERR_UNKNOWN with its toString text.
     */
    private void runDelete(List<String> keyIds, TeeVersion teeVersion) {
        try {
            checkTeeVersion(teeVersion);
            List<byte[]> bytesList = new ArrayList<>();
            KeyMetadataStore store = new KeyMetadataStore(context);
            // A null or empty list means delete everything.
            if (keyIds == null || keyIds.isEmpty()) {
                bytesList.add(executeTa((byte) 7, null));
                // The status is checked before the store is touched, so a TA error leaves the
                // local metadata unchanged.
                checkTaStatuses(bytesList);
                store.removeKeys(null);
            } else {
                List<KeyHandleMessage> akRequestList = new ArrayList<>();
                List<String> keyIdList = new ArrayList<>();

                for (String keyId : keyIds) {
                    // An empty rpId on any id aborts the whole delete before a single TA call is
                    // made.
                    PasskeyObject<?> passkeyObject = PasskeyObject.resolve(keyId);
                    if (TextUtils.isEmpty(passkeyObject.getRpId())) {
                        Logger2.warn(DeleteProcessor.class.getSimpleName(), "rpId is empty");
                        throw new PasskeyException(PasskeyStatus.ERR_PARAMETER, "The rpId cannot be empty");
                    }
                    // 同一 rpId 的请求最多携带 10 个凭据
                    KeyHandleMessage request = null;
                    // The search finds an open request for the same rpId with fewer than 10
                    // handles. For example, 12 ids with one rpId fill the first request with 10
                    // handles; the 11th finds it full and opens a second. Ids of different rpIds
                    // may interleave and still join their own rpId's request.
                    for (KeyHandleMessage r : akRequestList) {
                        if (passkeyObject.getRpId().equals(r.label) && (r.keyHandles == null || r.keyHandles.size() < 10)) {
                            request = r;
                            break;
                        }
                    }
                    if (request == null) {
                        request = new KeyHandleMessage();
                        request.label = passkeyObject.getRpId();
                        akRequestList.add(request);
                    }
                    if (request.keyHandles == null) {
                        request.keyHandles = new ArrayList<>();
                    }
                    // Duplicate ids are not merged: each is added as a handle and to keyIdList.
                    request.keyHandles.add(ByteUtils.toBytes(passkeyObject.getCredentialId()));
                    keyIdList.add(passkeyObject.getCredentialId());
                }
                Logger2.info(DeleteProcessor.class.getSimpleName(), "akRequestList size=" + akRequestList.size());

                // Each request gets one TA call, and the responses are collected in order. They
                // are checked only after every call, so a failing batch does not stop later
                // batches from being sent.
                for (KeyHandleMessage passkeyListRequest : akRequestList) {
                    bytesList.add(executeTa((byte) 97, passkeyListRequest.toBytes()));
                }
                checkTaStatuses(bytesList);
                store.removeKeys(keyIdList);
            }
            Logger2.info(DeleteProcessor.class.getSimpleName(), "execute completed");
            this.callback.onSuccess();
        } catch (Exception e) {
            Logger2.warn(DeleteProcessor.class.getSimpleName(), "execute exception," + e);
            if (e instanceof PasskeyException) {
                callback.onError((PasskeyException) e);
            } else {
                callback.onError(new PasskeyException(PasskeyStatus.ERR_UNKNOWN, e.toString()));
            }
        }
    }

    /**
     * Each response must be non-empty. Its first byte, read unsigned, is the status. A first byte
     * of 0x2e is accepted as is; any other value must equal SUCCESS, or the error code becomes 256
     * plus the status. For example, a first byte of 0xFF gives status 255 and code 511. The first
     * failing response throws, and later ones are not examined.
     */
    public final void checkTaStatuses(List<byte[]> taResponseList) throws PasskeyException {
        for (int index = 0; index < taResponseList.size(); index++) {
            byte[] taResponse = taResponseList.get(index);
            if (taResponse == null || taResponse.length == 0) {
                throw new PasskeyException(PasskeyStatus.ERR_TA_DATA, "TA returned bytes is null");
            }
            int statusCode = ByteUtils.toUnsigned(taResponse[0]);
            Logger2.info(DeleteProcessor.class.getSimpleName(), "checkTaResponseStatus index=" + index + ",statusCode=" + statusCode);
            if (taResponse[0] != (byte) 0x2e) {
                if (statusCode != PasskeyStatus.SUCCESS.toInt()) {
                    throw new PasskeyException(256 + statusCode, "TA returned error code");
                }
            }
        }
    }
}
