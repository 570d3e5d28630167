/*
 * Implements the passkey (resident credential) authenticator for TEE versions CODE_201 and later.
 * Query, register and authenticate each start with a passkey safety detection through the session.
 * Query rejects an unsafe result and drops credentials whose sysId differs from the SHA-256 of the
 * detection's evaluation id; register sends that hash in the extensions. Authentication lets the
 * user choose a credential, narrows the allow list to it and rewrites the response for the
 * discoverable or allow-list flow. The shared credentials field must be filled by queryCredentials
 * or setCredentialObjects before execAuthenticate reads it.
 */
package app.auth;

import app.attest.AccountMessage;
import app.attest.Credential;
import app.attest.CredentialInfo;
import app.attest.DeviceRecord;
import app.attest.ByteArrays;
import app.attest.PasskeyV2;
import app.attest.TypedPayload;
import app.attest.WrappedMessage;
import app.attest.ClientInfoMessage;

import android.text.TextUtils;

import webauthn.ExtensionUtils;
import webauthn.QueryRequest;
import webauthn.RegisterRequest;

import webauthn2.AuthenticatorSelectionCriteria;
import webauthn2.CredentialDescriptor;
import webauthn2.CredentialType;
import webauthn2.FingerprintType;
import webauthn2.ResidentKeyRequirement;

import fido.client.api.ClientManager;
import fido.client.api.RequestSource;
import fido.client.api.TeeVersion;

import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.Logger2;

import fido2.WebAuthnException;
import fido2.request.CredentialRequest;
import fido2.request.GetCredentialRequest;

import co.nstant.in.cbor.CborException;

import tee.communicator.AbstractTeeTransport;
import tee.communicator.AuthenticatorType;

import app.transport.OperationType;

import app.fido.AppExecutors;

import auth.transport.AuthMethod;
import auth.transport.AuthRequest;
import auth.transport.AuthSession;
import auth.transport.BiometricResult;
import auth.transport.CredentialSet;
import auth.transport.KeyType;

import valtalin.DetectionRequest;
import valtalin.DetectionResponse;
import valtalin.NotifyData;

import store.KeyMetadataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PasskeyAuthenticator extends Authenticator2 {
    private static final String TAG = "PasskeyAuthenticator";

    public PasskeyAuthenticator(AbstractTeeTransport transport, Object request) {
        super(transport, request);
    }

    /**
     * Runs on the disk executor. A null record skips saving but listeners are still notified, and
     * every exception is logged rather than rethrown, so nothing surfaces to the registration
     * caller.
     */
    private void finishRegister(PasskeyV2 credential, NotifyData data) {
        try {
            if (credential != null) {
                List<PasskeyV2> credentials = new ArrayList<>();
                credentials.add(credential);
                KeyMetadataStore store = new KeyMetadataStore(session.getContext());
                store.save(credentials);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "registerFinish Exception", e);
        } finally {
            try {
                // always notify passkey listeners, also when saving failed
                session.passkeyNotify(data);
            } catch (Exception e) {
                Logger2.error(TAG, "passkeyNotify Exception", e);
            }
        }
        Logger2.info(TAG, "registerFinish end");
    }

    /**
     * Byte 0 of the TEE response is the status. Only status 0 with a view attached triggers
     * onPasskeyFinish; null or empty responses are ignored.
     */
    public void notifyPasskeyResult(byte[] response, OperationType operationType) {
        if (response != null && response.length != 0) {
            if (response[0] == 0 && session.isAttachedView()) {
                session.getView().onPasskeyFinish(operationType);
            }
        }
    }

    /**
     * Returns null unless the session's request options are a RegisterRequest, so only register
     * flows produce a record for KeyMetadataStore.
     */
    public final PasskeyV2 buildCredentialObject(String rpID, byte[] userId, String credential) {
        CredentialRequest request = session.getCredentialRequest();
        PasskeyV2 obj = null;
        if (request != null && request.getRequestOptions() instanceof RegisterRequest) {
            String origin = request.getRequestOptions().getOrigin();
            // requests carrying an origin are not recorded
            if (!TextUtils.isEmpty(origin)) {
                return null;
            }
            obj = new PasskeyV2();
            obj.rpID = rpID;
            // The user id bytes are stored in ByteUtils.toText form.
            obj.userID = ByteUtils.toText(userId);
            obj.credential = credential;
            // The package name comes from the CredentialRequest's own origin, not from the options
            // origin tested above.
            obj.packageName = request.getOrigin();
        }
        return obj;
    }

    /**
     * Returns null for a missing response or empty evaluation id. Otherwise it hashes the id's
     * bytes in the platform default charset with SHA-256, and any hashing failure becomes
     * WebAuthnException code 127.
     */
    public final byte[] getAccountHash(DetectionResponse response) throws WebAuthnException {
        if (response == null || TextUtils.isEmpty(response.getEvaluationId())) {
            return null;
        }
        try {
            return CryptoUtil.sha256(response.getEvaluationId().getBytes());
        } catch (Exception e) {
            Logger2.error(TAG, "getAccountHash Exception", e);
            throw new WebAuthnException((byte) 127, e.toString());
        }
    }

    /**
     * Never returns null: a missing session throws code 127 and a null detection result throws
     * code -15, so callers dereference the result without checks.
     */
    public DetectionResponse detectPasskeySafety(DetectionRequest request) throws WebAuthnException {
        Logger2.info(TAG, "passkeyDetection");
        if (session == null) {
            Logger2.error(TAG, "passkeyDetection AbstractTeeTransport is null");
            throw new WebAuthnException((byte) 127, "AbstractTeeTransport error");
        }
        DetectionResponse response = session.passkeySafetyDetection(request);
        if (response == null) {
            Logger2.error(TAG, "passkeyDetection response is null");
            throw new WebAuthnException((byte) -15, "Passkey detection response is null");
        }
        Logger2.debug(TAG, response.toString());
        return response;
    }


    /**
     * Parses a copy of the response. An empty response, a parse failure or a non-zero status
     * leaves the method without storing or notifying anything.
     */
    public final void handleRegisterResponse(String rpID, byte[] userId, byte[] data) {
        Logger2.info(TAG, "registerFinish start");
        //注册完成调用一次
        if (data == null || data.length == 0) {
            return;
        }
        byte[] rsp = new byte[data.length];
        System.arraycopy(data, 0, rsp, 0, data.length);
        TypedPayload pay = new TypedPayload();
        try {
            pay.parse(rsp);
        } catch (CborException e) {
            Logger2.error(TAG, "registerFinish CborException", e);
            return;
        }

        Logger2.info(TAG, "registerFinish status=" + pay.status);
        if (pay.status != 0) {
            return;
        }

        // The same textual credential id goes into both the notification and the stored record.
        String credential = ByteUtils.toText(pay.payload.authData.getCredentialData().credentialId);

        NotifyData notifyData = new NotifyData();
        notifyData.status = NotifyData.OperationType.CREATE.code;
        notifyData.time = System.currentTimeMillis();
        notifyData.credentials = new ArrayList<>();
        notifyData.credentials.add(credential);

        PasskeyV2 obj = buildCredentialObject(rpID, userId, credential);
        // Both objects are built on the calling thread, but saving and notification run on the
        // disk pool, so execRegister can return before they finish.
        AppExecutors.getInstance().executeOnDiskPool(() -> finishRegister(obj, notifyData));
    }

    /**
     * A null selection returns the devices unchanged. With no devices, a single PUBLIC_KEY
     * descriptor is built from the selected public key. Otherwise only descriptors with that id
     * are kept: devices [A, B] with selection B give [B], while selection C gives an empty list
     * and throws code 127.
     */
    public List<CredentialDescriptor> selectCredential(CredentialSet.Credential selected, List<CredentialDescriptor> devices) throws WebAuthnException {
        if (selected == null) {
            Logger2.warn(TAG, "selectedCredential selected is null");
            return devices;
        }
        Logger2.info(TAG, "selectedCredential: " + ByteUtils.toText(selected.publicKey));
        List<CredentialDescriptor> result = new ArrayList<>();
        if (devices == null || devices.isEmpty()) {
            result.add(new CredentialDescriptor(CredentialType.PUBLIC_KEY, selected.publicKey));
        } else {
            for (CredentialDescriptor descriptor : devices) {
                if (ByteUtils.bytesEqual(descriptor.id, selected.publicKey)) {
                    result.add(descriptor);
                }
            }
        }

        if (result.isEmpty()) {
            Logger2.error(TAG, "selectedCredential is empty");
            throw new WebAuthnException((byte) 127, "selectCredential is null");
        }
        return result;
    }

    /**
     * Replaces the shared list by reference; execAuthenticate and getUserSelectCredentials read it
     * later.
     */
    public void setCredentialObjects(List<CredentialInfo> creds) {
        credentials = creds;
    }

    /**
     * Byte 0 is the status. Empty or failed responses pass through untouched. On success the
     * discoverable flow marks the record verified, the other flow drops the user, and the
     * message is re-encoded.
     */
    public byte[] setUserSelected(byte[] data, boolean isDiscoverCredential) throws CborException {
        Logger2.info(TAG, "setUserSelected isDiscoverCredential:" + isDiscoverCredential);
        if (data == null || data.length == 0) {
            return data;
        }
        // Masking with 0xff reads the status as unsigned, and any value other than 0 skips
        // re-encoding.
        int status = data[0] & 0xff;
        if (status != 0) {
            return data;
        }
        WrappedMessage rsp = new WrappedMessage();
        rsp.parse(data);
        DeviceRecord obj = rsp.body;
        if (isDiscoverCredential) {
            obj.verified = true;
        } else {
            obj.user = null;
        }
        return rsp.toBytes();
    }

    /**
     * Iterates the shared credentials list, which must be non-null. Without a requested descriptor
     * every credential is offered in list order; with one, the result has at most one entry and is
     * empty when nothing matches.
     */
    public ArrayList<CredentialSet.Credential> getUserSelectCredentials() {
        ArrayList<CredentialSet.Credential> userSelect = new ArrayList<>();
        CredentialDescriptor descriptor = null;
        if (session.getCredentialRequest() instanceof GetCredentialRequest) {
            descriptor = ((GetCredentialRequest) session.getCredentialRequest()).getDescriptor();
        }

        for (CredentialInfo obj : credentials) {
            Logger2.info(TAG, "credentialId:" + ByteUtils.toText(obj.credential));
            if (descriptor == null) {
                userSelect.add(new CredentialSet.Credential(obj.getDisplayNameEncoded(), obj.credential));
            } else if (ByteUtils.bytesEqual(descriptor.id, obj.credential)) {
                // with a requested descriptor only its matching credential is offered
                userSelect.add(new CredentialSet.Credential(obj.getDisplayNameEncoded(), obj.credential));
                break;
            }
        }
        Logger2.info(TAG, "userSelectCredentials size:" + userSelect.size());
        return userSelect;
    }

    @Override
    public byte[] execAuthenticate(ClientInfoMessage message) throws WebAuthnException, CborException {
        super.execAuthenticate(message);
        Logger2.info(TAG, "execAuthenticate");
        // Throws code 46 when no credentials were queried or set beforehand.
        if (credentials == null || credentials.isEmpty()) {
            throw new WebAuthnException((byte) 46);
        }
        // An absent or empty allow list marks the discoverable flow, which later decides how
        // setUserSelected rewrites the response.
        boolean isDiscoverCredential = message.allowList == null || message.allowList.isEmpty();
        String rpId = message.rpId;
        // Passkey safety detection before the TEE is called
        DetectionRequest detectRequest = new DetectionRequest(DetectionRequest.RequestType.SIGN,
                rpId,
                null
        );
        DetectionResponse response = detectPasskeySafety(detectRequest);
        ArrayList<CredentialSet.Credential> userSelectList = getUserSelectCredentials();

        // True only in the allow-list flow when its size equals the credential count: allow list 1
        // and credentials 1 give true, allow list 2 and credentials 1 give false.
        boolean isUserHasAttested = !isDiscoverCredential
                && message.allowList.size() == credentials.size();
        CredentialSet ids = new CredentialSet(rpId, null, userSelectList,
                response,
                isUserHasAttested,
                null);

        matcher.setViewController(session);
        // The user's choice supplies credentialId for the biometric request; its publicKey is what
        // selectCredential matches against the allow list.
        CredentialSet.Credential selected = matcher.authenticatePasskey(ids);

        byte[] request = message.clientDataHash;
        String displayText = ExtensionUtils.getTxAuthSimple(getRequestExtensions());
        AuthRequest req = new AuthRequest(OperationType.SIGN,
                matcherType,
                KeyType.PASSKEY,
                rpId,
                null,
                selected.credentialId,
                request,
                displayText,
                null
        );
        // The detection result travels with the biometric request, as it does in execRegister.
        req.setAuthInfo(response);
        req.setDisplayName(getFallbackAccountId());
        BiometricResult bioResult = matcher.startBiometric(req);
        // The allow list is narrowed after the biometric step, so the TEE only signs with the
        // chosen credential.
        message.allowList = selectCredential(selected, message.allowList);
        message.extensions = putExtensionsWithUvt(message.extensions, bioResult.uvtData);
        // The payload is prefixed with targetType and operation byte 2 for signing; execRegister
        // uses 1.
        byte[] response2 = transmit(ByteArrays.prefixTwo(targetType, (byte) 2, message.toBytes()));
        // The response is rewritten before notification; notifyPasskeyResult reads its status
        // byte.
        response2 = setUserSelected(response2, isDiscoverCredential);
        notifyPasskeyResult(response2, OperationType.SIGN);
        return response2;
    }

    @Override
    public byte[] execRegister(Credential message) throws WebAuthnException, CborException {
        super.execRegister(message);
        Logger2.info(TAG, "execRegister");
        // A user with a non-empty id and a name is required (code 2); an empty display name then
        // falls back to the name.
        if (message.user == null || message.user.id == null || message.user.id.length == 0 || TextUtils.isEmpty(message.user.name)) {
            Logger2.error(TAG, "Request parameter user is incomplete");
            throw new WebAuthnException((byte) 2, "Request parameter user is incomplete");
        }
        if (TextUtils.isEmpty(message.user.displayName)) {
            message.user.displayName = message.user.name;
        }

        String rpID = message.rp.id;
        //Passkey safety detect REG operation
        DetectionRequest detectRequest = new DetectionRequest(DetectionRequest.RequestType.REG, rpID, null);
        DetectionResponse response = detectPasskeySafety(detectRequest);

        String name = message.rp.name;
        String displayName = message.user.displayName;
        matcher.setViewController(session);
        matcher.registerPasskey(new AuthSession(rpID, name, displayName, response, null));
        byte[] challenge = message.clientDataHash;
        AuthRequest req = new AuthRequest(OperationType.REG, matcherType, KeyType.PASSKEY,
                rpID, name, displayName, challenge);
        req.setAuthInfo(response);
        req.setDisplayName(getFallbackAccountId());
        BiometricResult bioResult = matcher.startBiometric(req);
        // Besides the verification token, the extensions carry the account hash from detection. It is
        // null when detection gave no evaluation id.
        message.extensions = putAkExtensions(message.extensions, bioResult.uvtData, getAccountHash(response));
        // The payload is prefixed with targetType and operation byte 1 for registration.
        byte[] response2 = transmit(ByteArrays.prefixTwo(targetType, (byte) 1, message.toBytes()));
        // Stores and announces the new credential under the request's user id, then notifies the
        // view on success.
        handleRegisterResponse(rpID, message.user.id, response2);
        notifyPasskeyResult(response2, OperationType.REG);
        return response2;
    }

    @Override
    public AuthMethod getMatcherType(byte usage) {
        // For PASSKEY usage, scans the UVM assignments in the request extensions. The first
        // Integer equal to FINGERPRINT_INTERNAL gives FINGER; no list, only non-Integer entries or
        // no match give INTERNAL. Other usages give null.
        if (usage == AuthenticatorType.PASSKEY.getCode()) {
            Object[] uvms = ExtensionUtils.getUvmAssign(getRequestExtensions());
            if (uvms != null) {
                for (Object uvm : uvms) {
                    if (uvm instanceof Integer) {
                        if (FingerprintType.FINGERPRINT_INTERNAL.getValue() == (Integer) uvm) {
                            Logger2.info(TAG, "getMatcherType FINGER");
                            return AuthMethod.FINGER;
                        }
                    }
                }
            }
            Logger2.info(TAG, "getMatcherType INTERNAL");
            return AuthMethod.INTERNAL;
        }
        Logger2.warn(TAG, "getMatcherType Null");
        return null;
    }

    @Override
    public boolean hasTargetType() {
        // targetType -1 is what mapTargetType yields for any non-PASSKEY type.
        if (targetType == -1) {
            return false;
        }
        TeeVersion teeVersion = ClientManager.getInstance().getTeeVersion();
        if (teeVersion == null || teeVersion.compareTo(TeeVersion.CODE_201) < 0) {
            Logger2.warn(TAG, "isEnable: TeeVersion not supported");
            return false;
        }

        // RegisterRequest needs selection criteria asking for a resident key. A Credential needs
        // options.residentKey set to true. Any other request type is accepted.
        if (request instanceof RegisterRequest) {
            AuthenticatorSelectionCriteria criteria = ((RegisterRequest) request).getAuthenticatorSelection();
            if (criteria == null) {
                return false;
            }
            ResidentKeyRequirement require = criteria.getResidentKey();
            if (require != null) {
                // An explicit residentKey takes precedence over the boolean flag: DISCOURAGED
                // gives false even when requireResidentKey is true.
                return require == ResidentKeyRequirement.REQUIRED || require == ResidentKeyRequirement.PREFERRED;
            }
            return Boolean.TRUE.equals(criteria.getRequireResidentKey());
        }else if(request instanceof Credential){
            Credential.Flags flags = ((Credential) request).options;
            return flags != null && Boolean.TRUE.equals(flags.residentKey);
        }
        return true;
    }

    @Override
    public boolean isEnabled() {
        // queries coming from the provider do not use the passkey authenticator
        if (request instanceof QueryRequest && session.getRequestSource() == RequestSource.PROVIDER) {
            return false;
        }
        return super.isEnabled();
    }

    @Override
    public List<CredentialInfo> queryCredentials(AccountMessage account) throws WebAuthnException, CborException {
        Logger2.info(TAG, "queryCredentials");
        //1.do Passkey safety detect
        DetectionRequest detectRequest = new DetectionRequest(DetectionRequest.RequestType.QUERY,
                account.rpId,
                null
        );
        DetectionResponse response = detectPasskeySafety(detectRequest);
        // An unsafe result throws code -15 before the TEE is queried.
        if (!response.isSafe()) {
            throw new WebAuthnException((byte) -15, "Passkey detection response not safe");
        }
        //2.do tee query
        credentials = super.queryCredentials(account);
        // Without an evaluation id there is no hash to compare, so every credential is kept.
        if (TextUtils.isEmpty(response.getEvaluationId())) {
            Logger2.warn(TAG, "accountId is empty,return");
            return credentials;
        }
        //3.filter by account id hash
        byte[] accoundIdHash = getAccountHash(response);
        Logger2.info(TAG, "accountIdHash:" + ByteUtils.toHexString(accoundIdHash));
        Iterator<CredentialInfo> iterator = credentials.iterator();
        while (iterator.hasNext()) {
            CredentialInfo obj = iterator.next();
            // sysId carries the account id hash of the credential
            if (obj.sysId == null || obj.sysId.length == 0) {
                // no account hash: keep the credential
                continue;
            }
            // With account hash H, a credential whose sysId is H stays, while one with a different
            // non-empty sysId is removed.
            if (!Arrays.equals(accoundIdHash, obj.sysId)) {
                Logger2.warn(TAG, "remove GetCredentialObject:" + ByteUtils.toText(obj.credential));
                iterator.remove();
            }
        }
        return credentials;
    }

    @Override
    public byte mapTargetType(int type) {
        // Only PASSKEY maps to itself; anything else gives -1, which hasTargetType rejects.
        if (type == AuthenticatorType.PASSKEY.getCode()) {
            return AuthenticatorType.PASSKEY.getCode();
        }
        return -1;
    }

    @Override
    public byte detectTargetType(Map<String,Object> extensions){
        // The extensions are ignored; the target is always PASSKEY.
        return AuthenticatorType.PASSKEY.getCode();
    }
}
