/*
 * Keeps a cache of registered credential ids for a safety-key authenticator that only applies to
 * TEE versions below CODE_201 and offers only the internal transport. After the parent class runs
 * a registration, execRegister parses the response. On status 0 it stores the credential id as
 * text through Fido2Cache. queryCredentials later rebuilds the shared credentials list from that
 * cache rather than from the TEE, filtered by the account's key handles. Ids therefore only appear
 * in queries after a successful registration has cached them.
 */
package app.auth;

import app.attest.AccountMessage;
import app.attest.CredentialInfo;
import app.attest.Credential;
import app.attest.TypedPayload;

import android.text.TextUtils;

import fido.client.api.ClientManager;
import fido.client.api.TeeVersion;

import app.util.ByteUtils;
import app.util.Logger2;

import fido2.Fido2Cache;
import fido2.WebAuthnException;

import tee.communicator.AbstractTeeTransport;

import co.nstant.in.cbor.CborException;

import webauthn2.Transport;

import java.util.ArrayList;
import java.util.List;

public class OlderFido2Authenticator extends SafetyKeyAuthenticator {
    private static final String TAG = "OlderFido2Authenticator";

    public OlderFido2Authenticator(AbstractTeeTransport transport, Object request) {
        super(transport, request);
    }

    /**
     * Parses the registration response as a TypedPayload. A non-zero status stores nothing. Any
     * exception, parse failures included, is logged and swallowed, so caching problems never fail
     * the registration itself.
     */
    public final void saveCacheCredential(byte[] rsp) {
        try {
            TypedPayload pay = new TypedPayload();
            pay.parse(rsp);
            if (pay.status != 0) {
                Logger2.warn(TAG, "saveCacheCredential failed");
                return;
            }
            // The id is stored in ByteUtils.toText form; queryCredentials turns it back with
            // ByteUtils.fromText, so both conversions must stay paired.
            String credential = ByteUtils.toText(pay.payload.authData.getCredentialData().credentialId);
            Fido2Cache.saveLocalCache(session.getContext(), credential);
        } catch (Exception e) {
            Logger2.error(TAG, "saveCacheCredential error ", e);
        }
    }

    @Override
    public byte[] execRegister(Credential message) throws WebAuthnException, CborException {
        // The parent performs the TEE exchange; its response is returned as is, whether or not
        // caching succeeded.
        byte[] rsp = super.execRegister(message);
        saveCacheCredential(rsp);
        return rsp;
    }

    @Override
    public Transport[] getSupportedModes() {
        return new Transport[]{Transport.INTERNAL};
    }

    @Override
    public boolean hasTargetType() {
        if (!super.hasTargetType()) {
            return false;
        }
        // A null version counts as unsupported. PasskeyAuthenticator requires CODE_201 or later,
        // so for any known version at most one of the two accepts.
        TeeVersion teeVersion = ClientManager.getInstance().getTeeVersion();
        Logger2.info(TAG, "TeeVersion:" + teeVersion);
        // only used on TEE versions older than 201
        return teeVersion != null && teeVersion.compareTo(TeeVersion.CODE_201) < 0;
    }

    @Override
    public List<CredentialInfo> queryCredentials(AccountMessage account) {
        Logger2.info(TAG, "queryCredentials");
        // The shared credentials field is replaced on each call, and the returned list is that
        // same object.
        credentials = new ArrayList<>();
        List<String> cacheIds = Fido2Cache.getLocalCacheKeyIds(session.getContext());
        if (cacheIds != null && !cacheIds.isEmpty()) {
            for (String cacheId : cacheIds) {
                // without a key handle list every cached credential is allowed
                boolean allowed = true;
                if (account.keyHandles != null && !account.keyHandles.isEmpty()) {
                    allowed = false;
                    // Each key handle is compared in text form; for example cached ids A and B
                    // with key handles [B] yield only B.
                    for (byte[] id : account.keyHandles) {
                        String allowedId = ByteUtils.toText(id);
                        if (TextUtils.equals(cacheId, allowedId)) {
                            allowed = true;
                            break;
                        }
                    }
                }
                if (allowed) {
                    CredentialInfo object = new CredentialInfo();
                    // Only the credential bytes are filled in; other CredentialInfo fields keep
                    // their defaults.
                    object.credential = ByteUtils.fromText(cacheId);
                    credentials.add(object);
                }
            }
        }
        Logger2.info(TAG, "queryCredentials end:" + credentials.size());
        return credentials;
    }
}
