/*
 * Selects which authenticator serves a locally handled authentication request, then routes CBOR
 * commands to it. initRequest, initRequestHybrid and hasLocalAuth each try candidate
 * authenticators in a fixed priority order. Each keeps the first candidate that claims the request
 * in the authenticator field. exec, getTransports, forceLocal, support, isValidateFacet and the
 * statistics helpers read that field. Until a selection is made, they throw or answer false, null
 * or "unknown". Subclasses supply the matcher map and may supply a custom authenticator, an
 * unsupported-type list and passkey hooks; the defaults here return null or do nothing.
 */
package tee.communicator;

import android.content.Context;

import app.attest.AccountMessage;
import app.attest.CborConverter;
import app.attest.ClientInfoMessage;
import app.attest.Credential;
import app.attest.CredentialInfo;
import app.attest.KeyHandleMessage;

import app.auth.Authenticator2;
import app.auth.CertificateAuthenticator;
import app.auth.DeviceKeyAuthenticator;
import app.auth.DeviceKeyCertAuthenticator;
import app.auth.OlderFido2Authenticator;
import app.auth.PasskeyAuthenticator;
import app.auth.SafetyKeyAuthenticator;

import app.auth2.AbstractMatcher;

import app.support.GlobalCacheManager;

import app.util.ByteUtils;
import app.util.Logger2;

import auth.transport.AuthMethod;
import auth.transport.LocalTransport;

import co.nstant.in.cbor.CborException;

import fido.client.api.RequestSource;
import fido.client.api.TeeVersion;

import fido2.WebAuthnException;

import valtalin.DetectionRequest;
import valtalin.DetectionResponse;
import valtalin.NotifyData;

import webauthn.BaseRequest;
import webauthn.SignRequest;

import webauthn2.CredentialDescriptor;
import webauthn2.Transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractTeeTransport extends LocalTransport {
    private static final String TAG = "AbstractTeeTransport";
    /**
     * Written by the three selection methods and read by the others. It is volatile, so a
     * selection made on one thread is seen by reads on another.
     */
    private volatile Authenticator2 authenticator;
    /**
     * Filled during field initialisation. That runs after the LocalTransport constructor but
     * before any subclass field initialisers, so an override of getMatcher sees subclass fields
     * still at their defaults.
     */
    public final Map<AuthMethod, AbstractMatcher> matcherMap = getMatcher();

    public AbstractTeeTransport(Context context) {
        super(context);
        Logger2.e(TAG, "AbstractTeeTransport: matcherMap=" + (matcherMap == null ? "null" : Integer.valueOf(matcherMap.size())));
    }

    /**
     * Matches by comparing the hex string of the descriptor id with that of each stored
     * credential, so equal contents match even in different arrays. A null list, descriptor or id
     * gives false.
     */
    private boolean containCredential(CredentialDescriptor credentialDescriptor, List<CredentialInfo> list) {
        if (list == null || credentialDescriptor == null || credentialDescriptor.id == null) {
            return false;
        }
        String credentialId = ByteUtils.toHex(credentialDescriptor.id);
        for (CredentialInfo credentialInfo : list) {
            if (credentialId.equals(ByteUtils.toHex(credentialInfo.credential))) {
                return true;
            }
        }
        return false;
    }

    private String getStatisticAkType() {
        // The instanceof checks run in this order and the first match names the type. A null
        // authenticator falls through to "unknown".
        return this.authenticator instanceof SafetyKeyAuthenticator ? "safetyKey" : this.authenticator instanceof PasskeyAuthenticator ? "passKey" : this.authenticator instanceof CertificateAuthenticator ? "certKey" : this.authenticator instanceof DeviceKeyAuthenticator ? "otherKey" : "unknown";
    }

    private String getStatisticRpId() {
        Object requestOptions = this.mRequestOptions;
        // Request options of any other type, or null, give a null relying-party id.
        return requestOptions instanceof BaseRequest ? ((BaseRequest) requestOptions).getRpId() : requestOptions instanceof Credential ? ((Credential) requestOptions).rp.id : requestOptions instanceof ClientInfoMessage ? ((ClientInfoMessage) requestOptions).rpId : null;
    }

    /**
     * Default hook that returns no method; subclasses may override it.
     */
    public AuthMethod aaguidMatcher(String aaguid) {
        return null;
    }

    /**
     * Dispatches by command byte: 1 registers, 2 authenticates, 96 lists credentials, 97 deletes,
     * and any other byte goes to execOther. Byte 7 (logged as reset) always throws code 1. Each
     * branch casts the converter to the message type it expects, so a mismatched converter fails
     * with ClassCastException. CBOR errors become a WebAuthnException with code 18.
     */
    @Override
    public final byte[] exec(byte cmd, CborConverter cborConverter) throws WebAuthnException {
        Logger2.e(TAG, "exec");
        // Nothing is selected until a selection method has chosen an authenticator, so calling
        // exec first throws code 1.
        if (this.authenticator == null) {
            Logger2.error(TAG, "exec: authenticator is null");
            throw new WebAuthnException((byte) 1, "init authenticator is Null");
        }
        try {
            if (cmd == 1) {
                Logger2.e(TAG, "exec register");
                return this.authenticator.execRegister((Credential) cborConverter);
            } else if (cmd != 2) {
                if (cmd == 7) {
                    Logger2.e(TAG, "exec reset");
                    throw new WebAuthnException((byte) 1);
                } else if (cmd != 96) {
                    return cmd != 97 ? this.authenticator.execOther(cmd, cborConverter) : this.authenticator.execDelete((KeyHandleMessage) cborConverter);
                } else {
                    return this.authenticator.execGetCredentialList((AccountMessage) cborConverter);
                }
            } else {
                Logger2.e(TAG, "exec authenticate");
                return this.authenticator.execAuthenticate((ClientInfoMessage) cborConverter);
            }
        } catch (CborException e) {
            throw new WebAuthnException((byte) 18, e.toString());
        }
    }

    @Override
    public final boolean forceLocal() {
        Authenticator2 authenticator2 = this.authenticator;
        boolean isForceLocal = false;
        if (authenticator2 != null && authenticator2.isForceLocal()) {
            isForceLocal = true;
        }
        Logger2.e(TAG, "forceLocal " + isForceLocal);
        return isForceLocal;
    }

    public final Authenticator2 getAuthenticator() {
        return this.authenticator;
    }

    /**
     * The default gives no custom authenticator. hasLocalAuth and initRequest skip the custom step
     * when an override returns null, or returns one whose hasTargetType is false.
     */
    public Authenticator2 getCustomAuthenticator(Object requestOptions) {
        return null;
    }

    /**
     * Called once during construction to fill matcherMap; the field's comment explains the
     * initialisation order.
     */
    public abstract Map<AuthMethod, AbstractMatcher> getMatcher();

    @Override
    public final byte[] getNotSupportAk() {
        // Only a DeviceKeyAuthenticator selection yields a list. Any other selection, or none,
        // returns null.
        if (!(this.authenticator instanceof DeviceKeyAuthenticator)) {
            return null;
        }
        TeeVersion fromCode = getAuthenticatorInfo() != null ? TeeVersion.fromCode(getAuthenticatorInfo().firmwareVersion) : null;
        // When the firmware version is unknown or below CODE_201, the passkey type code is
        // combined with the subclass's list from notSupportAk. Otherwise null is passed as the
        // second part.
        byte[] unsupportedTypes = fromCode == null || fromCode.getCode() < TeeVersion.CODE_201.getCode() ? new byte[]{AuthenticatorType.PASSKEY.getCode()} : null;
        return ByteUtils.concatNullable(notSupportAk(), unsupportedTypes);
    }

    @Override
    public final Transport[] getTransports() {
        Authenticator2 authenticator2 = this.authenticator;
        if (authenticator2 != null) {
            return authenticator2.getSupportedModes();
        }
        return null;
    }

    /**
     * Finds which authenticator holds a credential for the request and selects it. Only
     * SignRequest and ClientInfoMessage options are handled, and a null or empty allow list means
     * a discoverable-credential request. The order is: cached credentials with a passkey
     * authenticator, then the custom authenticator, then a passkey query. Discoverable requests
     * stop after the passkey query. Otherwise the allow list is walked in order, and for each
     * entry passkey results beat safety-key results, which beat older FIDO2 results. Example: with
     * allow list [A, B], where A is only a safety key and B a passkey, the safety-key
     * authenticator is selected.
     */
    @Override
    public final boolean hasLocalAuth() {
        List<CredentialDescriptor> list;
        boolean isDiscoverCredential;
        String rpId;
        Object requestOptions = this.mRequestOptions;
        if (requestOptions instanceof SignRequest) {
            rpId = ((SignRequest) requestOptions).getRpId();
            List<CredentialDescriptor> allowList = ((SignRequest) this.mRequestOptions).getAllowList();
            if (allowList == null || allowList.isEmpty()) {
                isDiscoverCredential = true;
                list = allowList;
            } else {
                list = allowList;
                isDiscoverCredential = false;
            }
        } else if (!(requestOptions instanceof ClientInfoMessage)) {
            Logger2.error(TAG, "hasLocalAuth unknown request");
            return false;
        } else {
            rpId = ((ClientInfoMessage) requestOptions).rpId;
            List<CredentialDescriptor> list2 = ((ClientInfoMessage) requestOptions).allowList;
            if (list2 == null || list2.isEmpty()) {
                isDiscoverCredential = true;
                list = list2;
            } else {
                isDiscoverCredential = false;
                list = list2;
            }
        }
        Logger2.e(TAG, "hasLocalAuth: isDiscoverCredential=" + isDiscoverCredential);
        try {
            // The cached list is used only if a passkey authenticator also claims the request.
            // Otherwise the cache is ignored and the queries below run.
            List<CredentialInfo> credentials = GlobalCacheManager.getInstance().getCredentials(rpId, list);
            if (credentials != null && !credentials.isEmpty()) {
                PasskeyAuthenticator passkeyAuthenticator = new PasskeyAuthenticator(this, this.mRequestOptions);
                if (passkeyAuthenticator.hasTargetType()) {
                    Logger2.e(TAG, "hasLocalAuth: cachePasskeyAk");
                    passkeyAuthenticator.setCredentialObjects(credentials);
                    this.authenticator = passkeyAuthenticator;
                    return true;
                }
            }
            AccountMessage accountMessage = new AccountMessage();
            accountMessage.rpId = rpId;
            // Key handles are filled only for allow-list requests; discoverable requests carry the
            // relying-party id alone.
            if (!isDiscoverCredential) {
                accountMessage.keyHandles = new ArrayList<>();
                for (CredentialDescriptor credentialDescriptor : list) {
                    accountMessage.keyHandles.add(credentialDescriptor.id);
                }
            }
            Authenticator2 customAuthenticator = getCustomAuthenticator(this.mRequestOptions);
            if (customAuthenticator != null && customAuthenticator.hasTargetType()) {
                Logger2.e(TAG, "hasLocalAuth: customAk");
                List<CredentialInfo> queryCredentials = null;
                try {
                    queryCredentials = customAuthenticator.queryCredentials(accountMessage);
                } catch (WebAuthnException | CborException e) {
                    Logger2.error(TAG, "hasLocalAuth: customAk query failed " + e);
                }
                if (queryCredentials != null && !queryCredentials.isEmpty()) {
                    this.authenticator = customAuthenticator;
                    return true;
                }
            }
            Authenticator2 passkeyAuthenticator2 = new PasskeyAuthenticator(this, this.mRequestOptions);
            List<CredentialInfo> queryCredentials2 = null;
            try {
                // queryCredentials2 stays null when the passkey authenticator does not claim the
                // request or its query fails.
                queryCredentials2 = passkeyAuthenticator2.hasTargetType() ? passkeyAuthenticator2.queryCredentials(accountMessage) : null;
            } catch (WebAuthnException | CborException e) {
                Logger2.error(TAG, "hasLocalAuth: passkeyAk query failed " + e);
            }
            if (isDiscoverCredential) {
                if (queryCredentials2 == null || queryCredentials2.isEmpty()) {
                    return false;
                }
                Logger2.e(TAG, "hasLocalAuth: passkeyAk");
                this.authenticator = passkeyAuthenticator2;
                return true;
            }
            Authenticator2 safetyKeyAuthenticator = new SafetyKeyAuthenticator(this, this.mRequestOptions);
            List<CredentialInfo> queryCredentials3 = null;
            try {
                queryCredentials3 = safetyKeyAuthenticator.queryCredentials(accountMessage);
            } catch (WebAuthnException | CborException e) {
                Logger2.error(TAG, "hasLocalAuth: safetyKeyAk query failed " + e);
            }
            Authenticator2 olderFido2Authenticator = new OlderFido2Authenticator(this, this.mRequestOptions);
            // Unlike the queries above, a failure here is not caught locally. It reaches the outer
            // catch, and the method returns false.
            List<CredentialInfo> queryCredentials4 = olderFido2Authenticator.queryCredentials(accountMessage);
            // containCredential returns false for a null result list, so a failed or skipped query
            // never matches.
            for (CredentialDescriptor credentialDescriptor2 : list) {
                if (containCredential(credentialDescriptor2, queryCredentials2)) {
                    Logger2.e(TAG, "hasLocalAuth: passkeyAk");
                    this.authenticator = passkeyAuthenticator2;
                    return true;
                } else if (containCredential(credentialDescriptor2, queryCredentials3)) {
                    Logger2.e(TAG, "hasLocalAuth: safetyKeyAk");
                    this.authenticator = safetyKeyAuthenticator;
                    return true;
                } else if (containCredential(credentialDescriptor2, queryCredentials4)) {
                    Logger2.e(TAG, "hasLocalAuth: olderFido2Ak");
                    this.authenticator = olderFido2Authenticator;
                    return true;
                }
            }
        } catch (WebAuthnException | CborException e) {
            // treated as no local credential
            Logger2.error(TAG, "hasLocalAuth: " + e);
        }
        Logger2.e(TAG, "hasLocalAuth: not fond");
        return false;
    }

    /**
     * Selection order is device key with certificate, then device key, then certificate. A
     * SignRequest gets nothing further. Other requests then try custom, older FIDO2, passkey and
     * safety key in turn. When nothing claims the request, the field keeps its previous value, as
     * it also does when no request options were set.
     */
    @Override
    public final void initRequest(BaseRequest baseRequest) {
        super.initRequest(baseRequest);
        if (this.mRequestOptions == null) {
            return;
        }
        Authenticator2 deviceKeyCertAuthenticator = new DeviceKeyCertAuthenticator(this, this.mRequestOptions);
        if (deviceKeyCertAuthenticator.hasTargetType()) {
            Logger2.e(TAG, "initRequest: device key cert");
            this.authenticator = deviceKeyCertAuthenticator;
            return;
        }
        Authenticator2 deviceKeyAuthenticator = new DeviceKeyAuthenticator(this, this.mRequestOptions);
        if (deviceKeyAuthenticator.hasTargetType()) {
            Logger2.e(TAG, "initRequest: device key");
            this.authenticator = deviceKeyAuthenticator;
            return;
        }
        Authenticator2 certificateAuthenticator = new CertificateAuthenticator(this, this.mRequestOptions);
        if (certificateAuthenticator.hasTargetType()) {
            Logger2.e(TAG, "initRequest: Certificate");
            this.authenticator = certificateAuthenticator;
        } else if (this.mRequestOptions instanceof SignRequest) {
            Logger2.e(TAG, "initRequest: PublicKeyCredentialRequestOptions");
        } else {
            Authenticator2 customAuthenticator = getCustomAuthenticator(this.mRequestOptions);
            if (customAuthenticator != null && customAuthenticator.hasTargetType()) {
                Logger2.e(TAG, "initRequest: Custom");
                this.authenticator = customAuthenticator;
                return;
            }
            Authenticator2 olderFido2Authenticator = new OlderFido2Authenticator(this, this.mRequestOptions);
            if (olderFido2Authenticator.hasTargetType()) {
                Logger2.e(TAG, "initRequest: OlderFido2");
                this.authenticator = olderFido2Authenticator;
                return;
            }
            Authenticator2 passkeyAuthenticator = new PasskeyAuthenticator(this, this.mRequestOptions);
            if (passkeyAuthenticator.hasTargetType()) {
                Logger2.e(TAG, "initRequest: Passkey");
                this.authenticator = passkeyAuthenticator;
                return;
            }
            Authenticator2 safetyKeyAuthenticator = new SafetyKeyAuthenticator(this, this.mRequestOptions);
            if (safetyKeyAuthenticator.hasTargetType()) {
                Logger2.e(TAG, "initRequest: SafetyKey");
                this.authenticator = safetyKeyAuthenticator;
                return;
            }
            Logger2.error(TAG, "initRequest: Null");
        }
    }

    /**
     * A get-assertion message clears the selection. Other messages try passkey, then safety key,
     * and clear the selection if neither claims them, so unlike initRequest no earlier choice
     * survives.
     */
    @Override
    public final void initRequestHybrid(CborConverter cborConverter) {
        super.initRequestHybrid(cborConverter);
        if (cborConverter instanceof ClientInfoMessage) {
            Logger2.e(TAG, "initRequestHybrid: AuthenticatorGetAssertionRequest");
            this.authenticator = null;
            return;
        }
        Authenticator2 passkeyAuthenticator = new PasskeyAuthenticator(this, cborConverter);
        if (passkeyAuthenticator.hasTargetType()) {
            Logger2.e(TAG, "initRequestHybrid: Passkey");
            this.authenticator = passkeyAuthenticator;
            return;
        }
        Authenticator2 safetyKeyAuthenticator = new SafetyKeyAuthenticator(this, cborConverter);
        if (safetyKeyAuthenticator.hasTargetType()) {
            Logger2.e(TAG, "initRequestHybrid: SafetyKey");
            this.authenticator = safetyKeyAuthenticator;
            return;
        }
        Logger2.e(TAG, "initRequestHybrid: Null");
        this.authenticator = null;
    }

    /**
     * True only when a safety-key or passkey authenticator is selected and isCorrectUserId rejects
     * the id.
     */
    @Override
    public final boolean isUserIdDecode(RequestSource requestSource, String userId) {
        return ((this.authenticator instanceof SafetyKeyAuthenticator) || (this.authenticator instanceof PasskeyAuthenticator)) && !isCorrectUserId(requestSource, userId);
    }

    @Override
    public final boolean isValidateFacet() {
        Authenticator2 authenticator2 = this.authenticator;
        return authenticator2 != null && authenticator2.isEnabled();
    }

    /**
     * Default hook with no unsupported types; getNotSupportAk combines its result with the
     * firmware check.
     */
    public byte[] notSupportAk() {
        return null;
    }

    /**
     * Default no-op hooks for passkey notifications and safety detection; subclasses may override
     * them.
     */
    public void passkeyNotify(NotifyData notifyData) {
    }

    public DetectionResponse passkeySafetyDetection(DetectionRequest detectionRequest) {
        return null;
    }

    /**
     * Reports statistics with the selected authenticator's type label and the request's
     * relying-party id, which may be "unknown" and null respectively.
     */
    @Override
    public void prepare() {
        statistic(getStatisticAkType(), getStatisticRpId());
    }

    /**
     * A null method asks the selected authenticator whether it is supported. Any other method is
     * answered by its matcher's biometric-enabled state, and a missing map or entry gives false.
     */
    @Override
    public final boolean support(AuthMethod authMethod) {
        Logger2.e(TAG, "support: matcherType=" + authMethod);
        if (authMethod == null) {
            Authenticator2 authenticator2 = this.authenticator;
            if (authenticator2 == null) {
                Logger2.debug(TAG, "support false");
                return false;
            }
            boolean isAkSupport = authenticator2.isSupported();
            Logger2.e(TAG, "isAkSupport=" + isAkSupport);
            return isAkSupport;
        }
        Map<AuthMethod, AbstractMatcher> map = this.matcherMap;
        if (map == null || map.get(authMethod) == null) {
            Logger2.debug(TAG, "support: matcherMap not contains");
            return false;
        }
        boolean isMatcherSupport = this.matcherMap.get(authMethod).isBiometricEnabled();
        Logger2.e(TAG, "isMatcherSupport=" + isMatcherSupport);
        return isMatcherSupport;
    }
}
