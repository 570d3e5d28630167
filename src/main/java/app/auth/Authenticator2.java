/*
 * Base for authenticators that talk to a secure-environment authenticator through TeeCommunicator.
 * The constructor resolves a one-byte target type from the request: query and delete requests
 * supply an explicit index, and other requests go through subclass detection on their extensions.
 * It then picks a matcher from the session's matcherMap using the subclass's getMatcherType. Each
 * exec method first rejects a negative target type, then frames its CBOR payload with
 * ByteArrays.prefixTwo(targetType, command, payload) and transmits it. Credential listing pages
 * through several requests, can be cut short by a client timeout that resets a CyclicBarrier, and
 * leaves its filtered result in the shared credentials field.
 */
package app.auth;

import android.text.TextUtils;

import app.attest.AccountMessage;
import app.attest.AuthenticatorInfo2;
import app.attest.ByteArrays;
import app.attest.CborConverter;
import app.attest.ClientInfoMessage;
import app.attest.Credential;
import app.attest.CredentialInfo;
import app.attest.KeyHandleMessage;
import app.attest.QueryListMessage;

import app.auth2.AbstractMatcher;

import app.fido.FidoUtil;

import app.support.GlobalCacheManager;

import app.util.ByteUtils;
import app.util.Logger2;

import auth.transport.AuthMethod;

import co.nstant.in.cbor.CborException;

import fido.client.api.BaseClient;
import fido.client.api.ClientManager;

import fido2.WebAuthnException;

import tee.communicator.AbstractTeeTransport;
import tee.communicator.TeeCommunicator;

import webauthn.BaseRequest;
import webauthn.DeleteRequest;
import webauthn.FallbackRequest;
import webauthn.PinUpdateRequest;
import webauthn.QueryRequest;
import webauthn.RegisterRequest;
import webauthn.SignRequest;
import webauthn.TuiSetRequest;

import webauthn2.CredentialDescriptor;
import webauthn2.Transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public abstract class Authenticator2 {
    /**
     * Result of the latest queryCredentialsInternal call; each call replaces it with a new list,
     * and execGetCredentialList reads it afterwards to build its reply.
     */
    public List<CredentialInfo> credentials;
    /**
     * Assigned inside resolveTargetType, so it is already set when getRequestExtensions and the
     * subclass detectTargetType read it during construction.
     */
    public Object request;
    /**
     * Negative means no usable authenticator: -1 when mapping or detection finds nothing, and
     * CertificateAuthenticator can also give -2; checkTargetType rejects every negative value.
     */
    public byte targetType;
    public AuthMethod matcherType;

    public AbstractMatcher matcher;
    public AbstractTeeTransport session;

    public Authenticator2(AbstractTeeTransport session, Object request) {
        this.session = session;
        // resolveTargetType calls the abstract detectTargetType or mapTargetType while this
        // superclass constructor runs, so those overrides execute before the subclass's own field
        // initializers.
        this.targetType = resolveTargetType(request);
        Logger2.info("Authenticator","TargetAK " + targetType);

        this.matcherType = getMatcherType(targetType);

        // The matcher stays null when the subclass returns no matcher type or the session has no
        // map; isSupported then reports false.
        if (matcherType != null && session.matcherMap != null)
        {
            this.matcher = session.matcherMap.get(matcherType);
        }
        Logger2.info("Authenticator","Matcher " + matcher);
    }

    /**
     * Guard called at the start of every exec path; it throws code -32 with the offending value
     * for any negative type, e.g. -2 from a request without GMCert.
     */
    public void checkTargetType() throws WebAuthnException {
        if (targetType < 0) {
            throw new WebAuthnException((byte) -32,
                    "Authenticator targetAK error(" + targetType + ")");
        }
    }

    /**
     * When the authenticator info reports a firmwareVersion above zero, the message goes out
     * unchanged. Otherwise options or userFlags and every descriptor's transports are nulled in
     * place, so this must run before toBytes.
     */
    public void clearTransports(CborConverter message) {
        // Stays 0 when the session has no authenticator info, so absent info is treated like
        // firmwareVersion 0 and the fields are stripped.
        int compatibleOldTa = 0;
        if (session.getAuthenticatorInfo() != null)
        {
            compatibleOldTa = session.getAuthenticatorInfo().firmwareVersion;
        }
        Logger2.info("Authenticator","compatibleOldTa:" + compatibleOldTa);
        if (compatibleOldTa > 0) {
            return;
        }

        List<CredentialDescriptor> devices = null;
        // Only Credential and ClientInfoMessage carry descriptor lists; any other message type
        // passes through untouched.
        if (message instanceof Credential) {
            Credential credential = (Credential) message;
            credential.options = null;
            devices = credential.excludeList;
        } else if (message instanceof ClientInfoMessage) {
            ClientInfoMessage clientInfo = (ClientInfoMessage) message;
            clientInfo.userFlags = null;
            devices = clientInfo.allowList;
        }
        if (devices != null) {
            for (CredentialDescriptor device : devices) {
                device.transports = null;
            }
        }
    }

    /**
     * The base version only validates the target type and returns null; subclasses call it first,
     * then build and send their own request.
     */
    public byte[] execAuthenticate(ClientInfoMessage clientInfo) throws WebAuthnException, CborException {
        Logger2.info("Authenticator","execAuthenticate: targetAK=" + targetType);
        checkTargetType();
        return null;
    }

    /**
     * Sends the key-handle message framed with command 97 and returns the raw response without
     * parsing it.
     */
    public byte[] execDelete(KeyHandleMessage request) throws WebAuthnException, CborException {
        Logger2.info("Authenticator", "execDelete: targetAK=" + targetType);
        checkTargetType();
        return transmit(ByteArrays.prefixTwo(targetType, (byte) 97, request.toBytes()));
    }

    public byte[] execGetCredentialList(AccountMessage request) throws WebAuthnException, CborException {
        Logger2.info("Authenticator","execGetCredentialList: targetAK=" + targetType);
        checkTargetType();
        // The receiver links a client timeout to the barrier that is handed to every transmit in
        // the query, so a timeout resets that barrier.
        QueryTimeoutReceiver timeout = new QueryTimeoutReceiver();
        QueryTimeoutReceiver.startTimeout(timeout);
        try {
            queryCredentialsInternal(request, timeout.barrier);
        } finally {
            QueryTimeoutReceiver.stopTimeout(timeout);
        }
        // Status is fixed at 0 here; a query that fails throws before this point is reached.
        QueryListMessage message = new QueryListMessage();
        message.status = 0;
        message.queries = this.credentials;
        message.count = this.credentials != null ? this.credentials.size() : 0;
        return message.toBytes();
    }

    public byte[] execOther(byte command, CborConverter request) throws WebAuthnException, CborException {
        Logger2.info("Authenticator", "execOther: targetAK=" + targetType);
        checkTargetType();
        // Command 4 is answered from GlobalCacheManager's copy for this target type, with no round
        // trip. Any other command is forwarded, and a null request passes a null payload to
        // prefixTwo.
        if (4 == command) {
            return GlobalCacheManager.getInstance().getAuthenticatorInfo(targetType);
        }
        return transmit(ByteArrays.prefixTwo(targetType, command, request != null ? request.toBytes() : null));
    }

    public byte[] execRegister(Credential credential) throws WebAuthnException, CborException {
        Logger2.info("Authenticator","execRegister: targetAK=" + targetType);
        checkTargetType();
        return null;
    }

    /**
     * Returns the app name derived from the session's credential-request origin only when the
     * current request is a BaseRequest whose own origin is null or empty; every other case gives
     * null.
     */
    public String getFallbackAccountId() {
        String accountId = null;
        if (session != null && session.getCredentialRequest() != null
                && request instanceof BaseRequest && TextUtils.isEmpty(((BaseRequest) request).getOrigin())) {
            accountId = FidoUtil.getAppName(session.getContext(), session.getCredentialRequest().getOrigin());
        }
        return accountId;
    }

    public Map<String, Object> getRequestExtensions() {
        // Stays null for any other request type, such as QueryRequest, DeleteRequest or
        // FallbackRequest. detectTargetType then receives null, which the shown overrides treat as
        // no match.
        Map<String, Object> requestExtensions = null;
        if (request instanceof RegisterRequest) {
            requestExtensions = ((RegisterRequest) request).getExtensions();
        } else if (request instanceof SignRequest) {
            requestExtensions = ((SignRequest) request).getExtensions();
        } else if (request instanceof Credential) {
            requestExtensions = ((Credential) request).extensions;
        } else if (request instanceof ClientInfoMessage) {
            requestExtensions = ((ClientInfoMessage) request).extensions;
        } else if (request instanceof TuiSetRequest) {
            requestExtensions = ((TuiSetRequest) request).getExtensions();
        } else if (request instanceof PinUpdateRequest) {
            requestExtensions = ((PinUpdateRequest) request).getExtensions();
        }
        return requestExtensions;
    }

    // Query and delete requests carry their authenticator type; others are detected from extensions
    public final byte resolveTargetType(Object request) {
        // Must be assigned before the branches, because getRequestExtensions and the subclass
        // detectTargetType read the field rather than the parameter.
        this.request = request;
        if (request instanceof QueryRequest) {
            return mapTargetType(((QueryRequest) request).getAkIndex());
        }
        if (request instanceof DeleteRequest) {
            return mapTargetType(((DeleteRequest) request).getAkIndex());
        }
        return detectTargetType(getRequestExtensions());
    }

    /**
     * Only -1 counts as unset here, so -2 reports true while checkTargetType still rejects it.
     */
    public boolean hasTargetType() {
        return this.targetType != -1;
    }

    public abstract byte detectTargetType(Map<String, Object> extension);

    public abstract AuthMethod getMatcherType(byte targetType);

    /**
     * Default offering both hybrid and internal transports; every shown subclass narrows this to
     * INTERNAL.
     */
    public Transport[] getSupportedModes() {
        return new Transport[] {
            Transport.HYBRID,
            Transport.INTERNAL
        };
    }

    /**
     * True for fallback, query, delete, TUI-set and PIN-update requests. Register, sign and CBOR
     * message requests return false here, though every shown subclass overrides this to return
     * true.
     */
    public boolean isForceLocal()
    {
        if (request instanceof FallbackRequest
                || request instanceof QueryRequest
                || request instanceof DeleteRequest
                || request instanceof TuiSetRequest
                || request instanceof PinUpdateRequest)
        {
            return true;
        }
        return false;
    }

    /**
     * Support depends on the matcher reporting biometrics enabled; with no matcher, as for
     * DeviceKeyAuthenticator, the answer is false.
     */
    public boolean isSupported() {
        boolean supported = false;
        if (matcher != null)
        {
            supported = matcher.isBiometricEnabled();
        }
        Logger2.info("Authenticator","isSupported " + supported);
        return supported;
    }

    public boolean isEnabled() {
        return true;
    }

    public abstract byte mapTargetType(int authenticatorType);

    public Map<String, Object> putExtensions(Map<String, Object> extensions) {
        return putExtensionsWithUvt(extensions, null);
    }

    /**
     * putExtensions and putExtensionsWithUvt both lead into putAkExtensions, passing null for the
     * arguments they lack.
     */
    public Map<String, Object> putExtensionsWithUvt(Map<String, Object> extensions, byte[] uvtData) {
        return putAkExtensions(extensions, uvtData, null);
    }

    /**
     * Mutates and returns the caller's map, creating a HashMap when it is null. Keys not listed in
     * the authenticator info are removed, and if the info or its list is absent or empty, every
     * key is removed. sysTime, in whole epoch seconds, is always added afterwards. Example: input
     * {a, b} with info.extensions [a] keeps a, drops b, then adds sysTime.
     */
    public Map<String, Object> putAkExtensions(Map<String, Object> extensions, byte[] uvtData, byte[] accountId) {
        if (extensions == null) {
            extensions = new HashMap<>();
        }

        AuthenticatorInfo2 info = session.getAuthenticatorInfo();
        List<String> supportedExtensions = null;
        if (info != null) supportedExtensions = info.extensions;
        if (info != null && supportedExtensions != null && !supportedExtensions.isEmpty()) {
            List<String> removeExtensions = new ArrayList<>();
            for (String key : extensions.keySet()) {//Map 转 List
                if (!info.extensions.contains(key)) {
                    removeExtensions.add(key);
                }
            }
            Logger2.warn("Authenticator","putAkExtensions remove:" + Arrays.toString(removeExtensions.toArray()));
            for (String key : removeExtensions) {
                extensions.remove(key);
            }
        } else {
            Logger2.warn("Authenticator","putAkExtensions remove all");
            extensions.clear();
        }

        // Collect extensions
        extensions.put("sysTime", (int) (System.currentTimeMillis() / 1000));
        Logger2.debug("Authenticator","UVT length:" + (uvtData == null ? 0 : uvtData.length));
        // An empty UVT array is treated like null and not added.
        if (uvtData != null && uvtData.length > 0) {
            extensions.put("uvt", uvtData);// UVT
        }

        Logger2.info("Authenticator","AccountId:" + ByteUtils.toHexString(accountId));
        // Likewise an empty account id adds nothing.
        if (accountId != null && accountId.length > 0) {
            extensions.put("sysAccountId", accountId);
        }
        return extensions;
    }

    /**
     * Runs without a barrier, so each transmit uses plain execute and no client timeout can reset
     * anything.
     */
    public List<CredentialInfo> queryCredentials(AccountMessage request) throws WebAuthnException, CborException {
        return queryCredentialsInternal(request, null);
    }

    public List<CredentialInfo> queryCredentialsInternal(AccountMessage request, CyclicBarrier barrier) throws WebAuthnException, CborException {
        Logger2.info("Authenticator","queryCredentials");
        // Reset before any transmit, so a thrown exception leaves an empty list behind rather than
        // the previous result.
        this.credentials = new ArrayList<>();
        // Cache the response data in memory
        List<CredentialInfo> tempCredentials = new ArrayList<>();
        // Query data
        byte[] data = ByteArrays.prefixTwo(targetType, (byte) 96, request.toBytes());
        byte[] pdata;
        try {
            // An interrupted or broken wait on the first request is not rethrown; a single zero
            // byte is parsed in place of a response.
            pdata = transmitAwaitingBarrier(data, barrier);
        } catch (BrokenBarrierException
                | InterruptedException e) {
            Logger2.warn("Authenticator","queryCredentials BrokenBarrierException or InterruptedException");
            pdata = new byte[]{0};
        }
        QueryListMessage message = new QueryListMessage();
        message.parse(pdata);
        // Checked before the status: status 46 with any count, or count 0 with any status, returns
        // the empty list instead of throwing.
        if (message.status == 46
                || message.count == 0) {
            Logger2.warn("Authenticator","queryCredentials is empty");
            return this.credentials;
        }
        // Any other non-zero status becomes an exception code offset by 256, e.g. status 5 gives
        // 261.
        if (message.status != 0) {
            throw new WebAuthnException(ByteUtils.toUnsignedInt(message.status) + 256);
        }
        if (message.queries != null) {
            tempCredentials.addAll(message.queries);
        }
        int count = message.count;
        // Sends one follow-up request (command 113, same payload) for each further 10 reported
        // entries. Count 25 gives 15 and then 5, so two follow-ups, and then -5 ends the loop;
        // count 10 gives none.
        while ((count -= 10) > 0) {
            data = ByteArrays.prefixTwo(targetType, (byte) 113, request.toBytes());
            try {
                pdata = transmitAwaitingBarrier(data, barrier);
            } catch (BrokenBarrierException
                    | InterruptedException e) {
                Logger2.warn("Authenticator","queryCredentials BrokenBarrierException or InterruptedException");
                // A timed-out follow-up keeps the entries collected so far; follow-up statuses are
                // not checked.
                break;
            }
            message = new QueryListMessage();
            message.parse(pdata);
            if (message.queries != null) {
                tempCredentials.addAll(message.queries);
            }
        }
        // Filter precedence is key handles first, then user id in payload, else everything. Each
        // matching handle-credential pair adds one entry, so a handle listed twice adds its
        // credential twice.
        if (request.keyHandles != null && !request.keyHandles.isEmpty()) {
            Logger2.info("Authenticator","queryCredentials match credentials");
            for (byte[] credentialId : request.keyHandles) {
                for (CredentialInfo info : tempCredentials) {
                    if (ByteUtils.bytesEqual(credentialId, info.credential)) {
                        this.credentials.add(info);
                    }
                }
            }
        } else if (request.payload != null && request.payload.length > 0) {
            Logger2.info("Authenticator","queryCredentials match user");
            for (CredentialInfo info : tempCredentials) {
                if (ByteUtils.bytesEqual(info.userId, request.payload)) {
                    this.credentials.add(info);
                }
            }
        } else {
            Logger2.info("Authenticator","queryCredentials match all");
            this.credentials.addAll(tempCredentials);
        }
        Logger2.info("Authenticator","queryCredentials end:" + this.credentials.size());
        return this.credentials;
    }

    /**
     * Sends the framed bytes and returns the raw response; transmitWithFlag differs only in
     * passing the support-check flag to the communicator.
     */
    public byte[] transmit(byte[] data) {
        return TeeCommunicator.fromBytes(data).execute();
    }

    /**
     * With a barrier, executeSync receives the same barrier that QueryTimeoutReceiver resets on
     * timeout; without one, this behaves like transmit.
     */
    public byte[] transmitAwaitingBarrier(byte[] data, CyclicBarrier barrier) throws InterruptedException, BrokenBarrierException {
        TeeCommunicator communicator = TeeCommunicator.fromBytes(data);
        if (barrier != null) {
            return communicator.executeSync(barrier);
        } else {
            return communicator.execute();
        }
    }

    public byte[] transmitWithFlag(byte[] data, boolean supportCheck) {
        return TeeCommunicator.fromBytesWithFlag(data, supportCheck).execute();
    }

    /**
     * Ties one credential listing to the calling client's timeout callback through a two-party
     * barrier; it is created, started and stopped around a single queryCredentialsInternal call.
     */
    public final class QueryTimeoutReceiver {
        public final CyclicBarrier barrier;
        public final BaseClient.Disposable timeoutListener;

        public QueryTimeoutReceiver() {
            barrier = new CyclicBarrier(2);//同步器
            timeoutListener = this::onTimeout;
        }

        public static void startTimeout(QueryTimeoutReceiver receiver) {
            receiver.registerReceiver();
        }

        public static void stopTimeout(QueryTimeoutReceiver receiver) {
            receiver.unregisterReceiver();
        }

        private boolean onTimeout() {
            Logger2.info("Authenticator","QueryTimeoutReceiver onTimeout");
            // CyclicBarrier.reset makes any thread currently waiting on it throw
            // BrokenBarrierException, which queryCredentialsInternal catches.
            barrier.reset();
            return true;
        }

        /**
         * Looks up the client by the session's token; with no client, nothing is registered and no
         * timeout can reset the barrier.
         */
        public final void registerReceiver() {//注册消息监听器
            BaseClient client = ClientManager.getInstance().getClient(
                    session.getClientToken(), null);
            if (client != null) {
                client.addDisposable(timeoutListener);
            }
        }

        /**
         * Repeats the lookup rather than keeping the client, so removal targets whichever client
         * the token maps to at this moment.
         */
        public final void unregisterReceiver() {
            BaseClient client = ClientManager.getInstance().getClient(
                    session.getClientToken(), null);
            if (client != null) {
                client.removeDisposable(timeoutListener);
            }
        }
    }
}
