/*
 * Runs one client request against an authenticator reached through a Transport and turns its
 * replies into client responses. process() runs FacetIdsValidator and loads and caches the
 * authenticator info. If that works, it asks for a PIN when the authenticator needs one and
 * dispatches on the request type. Otherwise it falls back to U2fProcessor or fails. Each operation
 * builds a CBOR message, sends it with a command byte, checks the leading status byte and parses
 * the reply. PIN entry and credential choice block the worker thread on a semaphore while a
 * callback runs on the main thread.
 */
package fido2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.transport.Transport;
import app.util.ByteUtils;
import app.util.Logger2;

import auth.transport.LocalTransport;

import co.nstant.in.cbor.CborException;

import core.AppContext;

import app.attest.AccountMessage;
import app.attest.AttestationMessage;
import app.attest.AuthenticatorInfo2;
import app.attest.CborConverter;
import app.attest.ChunkedValue;
import app.attest.ClientInfoMessage;
import app.attest.Credential;
import app.attest.KeyHandleMessage;
import app.attest.NamedPayload;
import app.attest.NoneAttestation;
import app.attest.QueryListMessage;
import app.attest.TypedPayload;
import app.attest.WrappedMessage;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import fido.facet.FacetIdsValidator;

import fido2.request.CredentialRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import webauthn.AssertionResponse;
import webauthn.AttestationResponse;
import webauthn.BaseRequest;
import webauthn.ClientResponse;
import webauthn.CredentialListResponse;
import webauthn.DeleteRequest;
import webauthn.ErrorCode;
import webauthn.ExtensionUtils;
import webauthn.FallbackRequest;
import webauthn.PinUpdateRequest;
import webauthn.QueryRequest;
import webauthn.RegisterRequest;
import webauthn.SignRequest;
import webauthn.TuiSetRequest;

import webauthn2.AttestationConveyancePreference;
import webauthn2.AuthenticatorSelectionCriteria;
import webauthn2.ResidentKeyRequirement;
import webauthn2.UserEntity;
import webauthn2.UserVerificationRequirement;

public final class Fido2Processor {
    public final Context context;
    public final CredentialRequest request;
    public final Transport authenticator;
    public final U2fProcessor u2fProcessor;
    /**
     * Holds the PIN session set up in verifyPin. register and authenticate ask it for pinAuth only
     * once pinVerified is true.
     */
    public final ClientPin pinProtocol;
    /**
     * Builds the client data JSON and its hash for the request's origin. It is also handed to
     * U2fProcessor, so both paths use the same converter.
     */
    public final ClientDataProcessor requestConverter;

    /**
     * May stay null. Without it, verifyPin fails with code 51 whenever a PIN is needed, and
     * authenticate keeps the first of several matching credentials.
     */
    public ProcessorCallback callback;
    /**
     * Set on the first successful info reply. After that, loadAuthenticatorInfo returns at once,
     * and the option checks read it.
     */
    public AuthenticatorInfo2 authenticatorInfo;
    /**
     * Written by convertRegisterRequest or convertAuthRequest and read by the matching convert
     * response method, so a request must be converted before its response.
     */
    public byte[] clientDataJson;
    /**
     * True only after verifyPin has obtained a PIN token during this call to process.
     */
    public boolean pinVerified;
    /**
     * Volatile because the result callbacks write these fields on the main thread while the
     * waiting worker thread reads them.
     */
    public volatile int selectedIndex;
    public volatile String pin;

    /**
     * Both methods are called on the main thread through a Handler post. Each must eventually call
     * onResult, because the worker waits for it with no timeout.
     */
    public interface ProcessorCallback {

        void requestCredentialSelect(List<UserEntity> users, ResultCallback<Integer> callback);

        void requestPin(ResultCallback<String> callback);
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    public Fido2Processor(Context context, CredentialRequest request, Transport authenticator)
            throws WebAuthnException {
        this.clientDataJson = null;
        this.authenticatorInfo = null;
        this.context = context;
        this.request = request;
        this.authenticator = authenticator;
        // The transport is prepared before ClientPin and U2fProcessor are built on it.
        // requestConverter is created before U2fProcessor because it is passed into its
        // constructor.
        this.authenticator.prepare();
        this.pinProtocol = new ClientPin(authenticator);
        this.requestConverter = new ClientDataProcessor(context, request.getOrigin());
        this.u2fProcessor = new U2fProcessor(authenticator, requestConverter);
    }

    public void setCallback(ProcessorCallback callback) {
        this.callback = callback;
    }

    public ClientResponse process() throws ErrorException, WebAuthnException {
        Logger2.info("Fido2Processor", "process");

        // Its return value is ignored, so only an exception stops processing, and that happens
        // before any command is sent.
        FacetIdsValidator.getInstance().validate(context, request, authenticator);

        // False when the info query fails, which sends the request to the U2F probe below instead
        // of failing at once.
        boolean isFido2 = loadAuthenticatorInfo();
        BaseRequest clientRequest = request.getRequestOptions();
        ClientResponse response = null;
        if (isFido2) {
            Logger2.info("Fido2Processor", "process fido2");
            // Runs before dispatch for every request type, including query and delete, so a PIN
            // can be asked for even though those operations never send pinAuth.
            verifyPin();
            authenticator.setAuthenticatorInfo(authenticatorInfo);
            if (clientRequest instanceof RegisterRequest) {
                // DO registration
                RegisterRequest registerRequest = (RegisterRequest) clientRequest;
                response = register(registerRequest);
            } else if (clientRequest instanceof SignRequest) {
                // DO sign
                SignRequest signRequest = (SignRequest) clientRequest;
                response = authenticate(signRequest);
            } else if (clientRequest instanceof QueryRequest) {
                QueryRequest queryRequest = (QueryRequest) clientRequest;
                response = getCredentialList(queryRequest);
            } else if (clientRequest instanceof DeleteRequest) {
                DeleteRequest deleteRequest = (DeleteRequest) clientRequest;
                deleteCredentials(deleteRequest);
            } else if (clientRequest instanceof FallbackRequest) {
                // Passed to the registered reset handler. The response stays null here, in the
                // delete, TUI and PIN-update branches, and for any other request type.
                if (AppContext.getAuthenticatorReset() != null) {
                    AppContext.getAuthenticatorReset().onReceiveCommand();
                } else {
                    throw new ErrorException(ErrorCode.UNKNOWN, "AuthenticatorReset is null");
                }
            } else if (clientRequest instanceof TuiSetRequest) {
                TuiSetRequest tuiSetRequest = (TuiSetRequest) clientRequest;
                setTui(tuiSetRequest);
            } else if (clientRequest instanceof PinUpdateRequest) {
                PinUpdateRequest pinUpdateRequest = (PinUpdateRequest) clientRequest;
                updatePin(pinUpdateRequest);
            }
        } else if (u2fProcessor.getVersion()) {
            Logger2.info("Fido2Processor", "process u2f");
            response = u2fProcessor.process(clientRequest);
        } else {
            Logger2.error("Fido2Processor", "get authenticator info failed");
            throw new ErrorException(ErrorCode.INVALID_STATE_ERR);
        }

        // Applied to FIDO2 and U2F responses alike, and skipped when the response is null.
        handleNotSupportAk(response);

        return response;
    }

    /**
     * Only a LocalTransport is asked for getNotSupportAk. A non-empty result is attached with
     * setNonSupportCert, while null or an empty array is ignored.
     */
    public final void handleNotSupportAk(ClientResponse response) {
        //add nonsupport ak
        if (response != null && authenticator instanceof LocalTransport) {
            byte[] nonSupportAk = ((LocalTransport) authenticator).getNotSupportAk();
            if (nonSupportAk != null && nonSupportAk.length != 0) {
                Logger2.debug("Fido2Processor", "notSupportAk:" + ByteUtils.toHexString(nonSupportAk));
                response.setNonSupportCert(nonSupportAk);
            }
        }
    }

    public boolean loadAuthenticatorInfo() throws WebAuthnException {
        if (authenticatorInfo != null) {
            return true;
        }

        AttestationMessage message = getAuthenticatorInfo();
        // A non-zero status or a missing attestation returns false rather than throwing.
        // authenticatorInfo then stays null, so a later call queries the authenticator again.
        if (message.status != 0 || message.attestation == null) {
            Logger2.error("Fido2Processor", "get authenticator info failed by null");
            return false;
        }

        authenticatorInfo = message.attestation;
        return true;
    }

    /**
     * Only the first byte of a reply is checked. Zero means success, and the caller's parser then
     * reads the reply.
     */
    public final void checkAkStatus(byte[] response) throws WebAuthnException {
        if (response == null || response.length == 0) {
            Logger2.error("Fido2Processor", "checkAkResponseStatus:Null");
            throw new WebAuthnException((byte) 127, "ta response null");
        }

        byte status = response[0];
        if (status != 0) {
            Logger2.error("Fido2Processor", "checkAkResponseStatus:" + ByteUtils.toHexString(new byte[]{status}));
            // The status byte is offset by 256 before it is reported. For example, status 0x2E
            // becomes 46 + 256 = 302.
            throw new WebAuthnException(ByteUtils.toUnsignedInt(status) + 256);
        }
    }

    public final AttestationMessage getAuthenticatorInfo() throws WebAuthnException {
        Logger2.info("Fido2Processor", "getInfo operate");
        // Command byte 4 is sent with no CBOR body. The parsed status is left to
        // loadAuthenticatorInfo to check.
        byte[] response = sendCommand((byte) 4);
        AttestationMessage attestationResponse = new AttestationMessage();
        attestationResponse.parse(response);
        Logger2.info("Fido2Processor", "getInfo end");
        return attestationResponse;
    }

    public void verifyPin() throws WebAuthnException {
        // Cleared first so a reused processor never carries a verification over from an earlier
        // call.
        pinVerified = false;
        // No PIN is asked for when the authenticator reports no options, no clientPin option or
        // clientPin false, or when its userVerification option is true. It must run after
        // loadAuthenticatorInfo has set authenticatorInfo.
        if (authenticatorInfo.options == null) return;
        if (authenticatorInfo.options.clientPin == null
                || !authenticatorInfo.options.clientPin.booleanValue())
            return;
        if (authenticatorInfo.options.userVerification != null
                && authenticatorInfo.options.userVerification.booleanValue()) {
            return;
        }
        Logger2.info("Fido2Processor", "verify pin");
        if (callback == null) {
            // A PIN is needed here but cannot be requested without a callback.
            throw new WebAuthnException((byte) 51);
        }
        // Blocks until the UI replies, and throws if the wait is interrupted.
        String pin = getPin();
        // The shared secret is set up before the PIN token is requested. pinVerified becomes true
        // only after both return, so an exception from either leaves it false.
        pinProtocol.getSharedSecret();
        pinProtocol.getPinToken(pin);
        pinVerified = true;
    }

    public final void setTui(TuiSetRequest tuiSetRequest) throws WebAuthnException {
        Logger2.info("Fido2Processor", "set tui operate");
        // An empty logo is rejected with code 2 before anything is sent; rpId is not checked.
        if (TextUtils.isEmpty(tuiSetRequest.getLogo())) {
            throw new WebAuthnException((byte) 2, "logo cannot be empty");
        }
        ChunkedValue message = new ChunkedValue();
        message.title = tuiSetRequest.getRpId();
        message.encoded = tuiSetRequest.getLogo();
        // Command byte 114 carries the rpId as title and the logo as the encoded value.
        byte[] response = sendRequest((byte) 114, message);
        checkAkStatus(response);
        Logger2.info("Fido2Processor", "set tui end");
    }

    public final void updatePin(PinUpdateRequest pinUpdateRequest) throws WebAuthnException {
        Logger2.info("Fido2Processor", "update pin operate");
        // Only the credential id is required. It is decoded with ByteUtils.decodeString and sent
        // with the rpId under command byte 115.
        if (TextUtils.isEmpty(pinUpdateRequest.getCredentialId())) {
            throw new WebAuthnException((byte) 2, "credentialId cannot be empty");
        }
        NamedPayload message = new NamedPayload();
        message.name = pinUpdateRequest.getRpId();
        message.data = ByteUtils.decodeString(pinUpdateRequest.getCredentialId());
        byte[] response = sendRequest((byte) 115, message);
        checkAkStatus(response);
        Logger2.info("Fido2Processor", "update pin end");
    }

    public final AttestationResponse register(RegisterRequest registerRequest)
            throws ErrorException, WebAuthnException {
        Logger2.info("Fido2Processor", "register operate");
        // Can throw before any command is sent, for example from checkResidentKey or
        // checkUserVerification.
        Credential request = convertRegisterRequest(registerRequest);
        // The pin auth is computed over the client data hash in clientDataHash, and pinProtocol is
        // set to 1 alongside it.
        if (pinVerified) {
            request.pinProtocol = 1;
            request.pinAuth = pinProtocol.getPinAuth(request.clientDataHash);
        }
        // Command byte 1. checkAkStatus must pass before parsing, and a CBOR parse failure becomes
        // code 16.
        byte[] response = sendRequest((byte) 1, request);
        checkAkStatus(response);
        TypedPayload message = new TypedPayload();
        try {
            message.parse(response);
        } catch (CborException e) {
            Logger2.error("Fido2Processor", "register CborException", e);
            throw new WebAuthnException((byte) 16, e.toString());
        }
        // Must run before convertRegisterResponse, which serialises the possibly altered payload
        // into the attestation object.
        handleAttestationConveyance(message, registerRequest.getAttestation());
        AttestationResponse resp = convertRegisterResponse(message);
        Logger2.info("Fido2Processor", "register end");
        return resp;
    }

    public final AssertionResponse authenticate(SignRequest signRequest)
            throws ErrorException, WebAuthnException {
        Logger2.info("Fido2Processor", "authenticate operate");
        // Also sets clientDataJson, which convertAuthResponse reads below.
        ClientInfoMessage request = convertAuthRequest(signRequest);
        if (pinVerified) {
            request.pinProtocol = 1;
            request.pinAuth = pinProtocol.getPinAuth(request.clientDataHash);
        }
        // Command byte 2 returns the first assertion. The same status check and the same code 16
        // on a parse failure apply here and in the loop below.
        byte[] response = sendRequest((byte) 2, request);
        checkAkStatus(response);
        WrappedMessage responseMessage = new WrappedMessage();
        try {
            responseMessage.parse(response);
        } catch (CborException e) {
            Logger2.error("Fido2Processor", "authenticate CborException", e);
            throw new WebAuthnException((byte) 16, e.toString());
        }

        // The first response's body.numberOfCredentials carries the total number of matching credentials.
        int numberOfCredentials = responseMessage.body.numberOfCredentials;
        Logger2.info("Fido2Processor", "numberOfCredentials: " + numberOfCredentials);

        // With zero or one credential, the single reply is used directly and no selection happens.
        if (numberOfCredentials > 1) {
            List<WrappedMessage> responseMessages = new ArrayList<>();
            List<UserEntity> matchingUsers = new ArrayList<>();

            responseMessages.add(responseMessage);
            matchingUsers.add(responseMessage.body.user);

            // Each further assertion is fetched with command byte 8 and the same request. For 3
            // credentials, this loop sends two commands, giving lists with indices 0 to 2 in reply
            // order.
            for (int i = 0; i < numberOfCredentials - 1; ++i) {
                response = sendRequest((byte) 8, request);
                checkAkStatus(response);
                responseMessage = new WrappedMessage();
                try {
                    responseMessage.parse(response);
                } catch (CborException e) {
                    Logger2.error("Fido2Processor", "authenticate CborException", e);
                    throw new WebAuthnException((byte) 16, e.toString());
                }

                responseMessages.add(responseMessage);
                matchingUsers.add(responseMessage.body.user);
            }

            // Without a callback, the first reply is kept. The chosen index goes straight into
            // get, so the callback must return a value from 0 to the list size minus one.
            if (callback != null) {
                int resp = selectCredential(matchingUsers);
                responseMessage = responseMessages.get(resp);
            }
        }

        AssertionResponse resp = convertAuthResponse(request, responseMessage);
        Logger2.info("Fido2Processor", "authenticate end");

        return resp;
    }

    public final void deleteCredentials(DeleteRequest deleteRequest) throws WebAuthnException {
        Logger2.info("Fido2Processor", "delete operate");
        // Both rpId and a non-empty credential list are required, and failing either gives code 2.
        if (TextUtils.isEmpty(deleteRequest.getRpId())
                || deleteRequest.getCredentials() == null || deleteRequest.getCredentials().isEmpty()) {
            throw new WebAuthnException((byte) 2, "rpId or credentials cannot be empty");
        }
        KeyHandleMessage request = new KeyHandleMessage();
        request.label = deleteRequest.getRpId();
        request.keyHandles = new ArrayList<>();
        // Each credential string is decoded into a key handle, and all of them go in one command,
        // byte 97.
        for (String credential : deleteRequest.getCredentials()) {
            request.keyHandles.add(ByteUtils.decodeString(credential));
        }
        byte[] response = sendRequest((byte) 97, request);
        checkAkStatus(response);
        Logger2.info("Fido2Processor", "delete end");
    }

    public final CredentialListResponse getCredentialList(QueryRequest queryRequest)
            throws ErrorException, WebAuthnException {
        Logger2.info("Fido2Processor", "getCredentialList operate");
        AccountMessage request = new AccountMessage();
        request.rpId = queryRequest.getRpId();
        // Explicit credentials take precedence over userId. When both are absent, only rpId is
        // sent with command byte 96.
        if (queryRequest.getCredentials() != null && !queryRequest.getCredentials().isEmpty()) {
            request.keyHandles = new ArrayList<>();
            for (String credential : queryRequest.getCredentials()) {
                request.keyHandles.add(ByteUtils.decodeString(credential));
            }
        } else if (queryRequest.getUserId() != null) {
            // The user id passes through decodeUserId with this rpId, so it is either decoded or
            // sent as given.
            request.payload = decodeUserId(queryRequest.getUserId(), request.rpId);
        }
        byte[] response = sendRequest((byte) 96, request);
        checkAkStatus(response);
        QueryListMessage queryResponse = new QueryListMessage();
        try {
            queryResponse.parse(response);
        } catch (CborException e) {
            throw new WebAuthnException((byte) 16, e.toString());
        }

        CredentialListResponse resp = new CredentialListResponse(queryResponse.queries);

        Logger2.info("Fido2Processor", "getCredentialList end");
        return resp;
    }

    public final byte[] decodeUserId(byte[] userId, String rpId) throws ErrorException {
        // Returns the input unchanged unless rpId is non-empty, userId is non-null, the source is
        // PUBLIC or PRIVILEGED and the transport's isUserIdDecode agrees. Only then is it run
        // through ByteUtils.decodeBytes, and any failure becomes ENCODING_ERR.
        byte[] checkedUserId = userId;
        if (!TextUtils.isEmpty(rpId) && userId != null) {
            boolean userIdDecode = false;
            RequestSource requestSource = request.getSource();
            if (requestSource == RequestSource.PUBLIC || requestSource == RequestSource.PRIVILEGED) {
                if (authenticator.isUserIdDecode(requestSource, rpId)) {
                    userIdDecode = true;
                }
            }
            Logger2.info("Fido2Processor", "isUserIdDecode:" + userIdDecode);
            if (userIdDecode) {
                try {
                    checkedUserId = ByteUtils.decodeBytes(userId);
                } catch (Exception e) {
                    Logger2.error("Fido2Processor", "userIdDecode exception", e);
                    throw new ErrorException(ErrorCode.ENCODING_ERR, "User id must be base64 encoded");
                }
            }
        }
        return checkedUserId;
    }

    private void onPinReceived(Semaphore semaphore, String pin) {
        // The pin is stored before the release, so the worker reads it once acquire returns.
        this.pin = pin;
        semaphore.release();
    }

    private void runGetPin(Semaphore semaphore) {
        Logger2.info("Fido2Processor", "getPin run");
        callback.requestPin(pin -> onPinReceived(semaphore, pin));
    }

    public final String getPin() {
        Logger2.info("Fido2Processor", "getPin start");
        // Refused on the main thread because the request is posted to that thread's looper.
        // Waiting there would block the looper, so the post could never run.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalThreadStateException("Must run in working thread");
        }
        // Cleared first. A callback that reports null therefore makes getPin return null to
        // verifyPin.
        this.pin = null;
        // Zero permits, so acquire blocks until onPinReceived releases one.
        Semaphore semaphore = new Semaphore(0);
        new Handler(Looper.getMainLooper()).post(() -> runGetPin(semaphore));

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.error("Fido2Processor", "getPin InterruptedException", e);
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("getPin interrupted", e);
        }
        Logger2.info("Fido2Processor", "getPin end");
        return this.pin;
    }

    private void onCredentialSelected(Semaphore semaphore, Integer selected) {
        Logger2.info("Fido2Processor", "getCredentialSelect end " + selected);
        this.selectedIndex = selected;
        semaphore.release();
    }

    private void runCredentialSelect(List<UserEntity> users, Semaphore semaphore) {
        Logger2.info("Fido2Processor", "getCredentialSelect run");
        callback.requestCredentialSelect(users, index -> onCredentialSelected(semaphore, index));
    }

    /**
     * Works the same way as getPin. The index is reset to 0 first, and an interrupted wait throws.
     */
    public final int selectCredential(List<UserEntity> users) {
        Logger2.info("Fido2Processor", "getCredentialSelect start");
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalThreadStateException("Must run in working thread");
        }
        this.selectedIndex = 0;
        Semaphore semaphore = new Semaphore(0);
        new Handler(Looper.getMainLooper()).post(() -> runCredentialSelect(users, semaphore));

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.error("Fido2Processor", "getCredentialSelect InterruptedException", e);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("getCredentialSelect interrupted", e);
        }
        Logger2.info("Fido2Processor", "getCredentialSelect end");
        return this.selectedIndex;
    }

    /**
     * Sends a command byte with no CBOR body.
     */
    public final byte[] sendCommand(byte command) throws WebAuthnException {
        return sendRequest(command, null);
    }

    public final byte[] sendRequest(byte command, CborConverter data) throws WebAuthnException {
        Logger2.info("Fido2Processor", "sendData operate");
        try {
            // Only a CborException from exec is turned into code 18. Anything else exec throws
            // passes through unchanged.
            return this.authenticator.exec(command, data);
        } catch (CborException e) {
            Logger2.error("Fido2Processor", "sendData CborException", e);
            throw new WebAuthnException((byte) 18, e.toString());
        }
    }

    public final void handleAttestationConveyance(TypedPayload response, AttestationConveyancePreference preference) {
        Logger2.info("Fido2Processor", "handleAttestationConveyance");
        // Only a successful reply with preference NONE is changed: fmt becomes "none" and attStmt
        // a NoneAttestation. Every other preference keeps the authenticator's attestation.
        if (response != null && response.status == 0 && preference != null) {
            switch (preference) {
                case NONE:
                    Logger2.info("Fido2Processor", "handleAttestationConveyance none");
                    if (response.payload != null) {
                        response.payload.fmt = "none";
                        response.payload.attStmt = new NoneAttestation();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final ClientInfoMessage convertAuthRequest(SignRequest signRequest)
            throws ErrorException, WebAuthnException {
        Logger2.info("Fido2Processor", "convertRequest");
        ClientInfoMessage message = new ClientInfoMessage();
        ClientDataProcessor.ClientDataResult cdr = requestConverter.processGetRequest(signRequest);
        // The responses later pass clientDataJson as their first argument. The hash itself goes to
        // the authenticator as clientDataHash.
        clientDataJson = cdr.getClientDataJson();
        message.clientDataHash = cdr.getClientDataHash();
        message.rpId = signRequest.getRpId();
        message.allowList = signRequest.getAllowList();
        // Extensions are converted against the cached authenticatorInfo, so they depend on what
        // the authenticator reported.
        message.extensions = ExtensionUtils.convertExtensions(authenticatorInfo, signRequest.getExtensions());
        return message;
    }

    public final AssertionResponse convertAuthResponse(ClientInfoMessage request,
                                                  WrappedMessage response) {
        Logger2.info("Fido2Processor", "convertResponse");
        AssertionResponse assertionResponse = null;

        // A reply without a body gives a null response rather than an exception.
        if (response == null || response.body == null) {
            Logger2.error("Fido2Processor", "convertResponse failed null");
            return assertionResponse;
        }

        byte[] credentialId = null;
        // The id comes from the reply when present. Otherwise the single allow-list entry is used,
        // and with zero or several entries it stays null while the response is still built.
        if (response.body.credential != null) {
            credentialId = response.body.credential.id;
        } else if (request.allowList != null && request.allowList.size() == 1) {
            credentialId = request.allowList.get(0).id;
        } else {
            Logger2.error("Fido2Processor", "convertResponse failed by credential null");
        }

        // Exceptions are logged, not thrown. A failure in the constructor returns null, and a
        // later failure returns the object built so far.
        try {
            assertionResponse = new AssertionResponse(clientDataJson,
                    response.body.authData, response.body.signature, credentialId);
            if (response.body.user != null) {
                assertionResponse.setUserHandle(response.body.user.id);
            }
            if (response.body.keyMap != null) {
                Logger2.info("Fido2Processor", "unsignedExtensionOutputs");
                // Only a String devicePubKey is decoded with ByteUtils.decodeString; a value of
                // any other type is ignored.
                Object devicePubKey = response.body.keyMap.get("devicePubKey");
                if (devicePubKey instanceof String) {
                    Logger2.info("Fido2Processor", "devicePubKey:" + devicePubKey);
                    assertionResponse.setDevicePubKey(ByteUtils.decodeString((String)devicePubKey));
                }
            }
        } catch (Exception e) {
            Logger2.error("Fido2Processor", "convertResponse Exception", e);
        }

        return assertionResponse;
    }

    public final Credential convertRegisterRequest(RegisterRequest registerRequest)
            throws ErrorException, WebAuthnException {
        Logger2.info("Fido2Processor", "convertRequest");
        Credential request = new Credential();

        ClientDataProcessor.ClientDataResult cdr = requestConverter.processCreateRequest(registerRequest);
        clientDataJson = cdr.getClientDataJson();
        request.clientDataHash = cdr.getClientDataHash();

        // Options are set only when authenticatorSelection is given. Each option may come back
        // null from the check methods, and then no value is set.
        if (registerRequest.getAuthenticatorSelection() != null) {
            request.options = new Credential.Flags();
            AuthenticatorSelectionCriteria criteria = registerRequest.getAuthenticatorSelection();
            // checkResidentKey may throw code 43 here, which ends registration before any command
            // is sent.
            request.options.residentKey = checkResidentKey(
                    criteria.getResidentKey(), criteria.getRequireResidentKey());
            request.options.userVerified = checkUserVerification(criteria.getUserVerification());
        }

        request.rp = registerRequest.getRp();

        UserEntity requestUser = registerRequest.getUser();
        if (requestUser != null) {
            // A new UserEntity is filled in, so the decoded id does not replace the id in the
            // caller's request.
            request.user = new UserEntity();
            // Reads rp.id, so getRp() must be non-null whenever a user is given.
            request.user.id = decodeUserId(requestUser.id, request.rp.id);
            request.user.name = requestUser.name;
            request.user.displayName = requestUser.displayName;
        }
        request.pubKeyCredParams = registerRequest.getPubKeyCredParams();
        request.excludeList = registerRequest.getExcludeList();
        request.extensions = ExtensionUtils.convertExtensions(authenticatorInfo, registerRequest.getExtensions());

        return request;
    }

    public final AttestationResponse convertRegisterResponse(TypedPayload response) {
        Logger2.info("Fido2Processor", "convertResponse");
        AttestationResponse attestationResponse = null;

        // A reply without a payload gives a null response rather than an exception.
        if (response == null || response.payload == null) {
            Logger2.error("Fido2Processor", "convertResponse failed null");
            return attestationResponse;
        }

        try {
            // The attestation object is the payload re-encoded with toCbor, so changes made by
            // handleAttestationConveyance are included. The credential id is read from the
            // attested credential data.
            attestationResponse = new AttestationResponse(clientDataJson,  response.payload.toCbor(), response.payload.authData.getCredentialData().credentialId);
            Logger2.debug("Fido2Processor", "attestationObj:" + ByteUtils.encodeToString(attestationResponse.getAttestationObject()));
            Logger2.debug("Fido2Processor", "clientDataJson:" + ByteUtils.encodeToString(attestationResponse.getClientDataJson()));
            Logger2.debug("Fido2Processor", "credentialId:" + ByteUtils.encodeToString(attestationResponse.getCredentialId()));
            attestationResponse.setAuthenticatorData(response.payload.authData.toBytes());
            // Transports come from the Transport in use, not from the reply.
            attestationResponse.setTransports(authenticator.getTransports());
            if (response.payload.extras != null) {
                Logger2.info("Fido2Processor", "unsignedExtensionOutputs");
                Object devicePubKey = response.payload.extras.get("devicePubKey");
                if (devicePubKey instanceof String) {
                    Logger2.info("Fido2Processor", "devicePubKey:" + devicePubKey);
                    attestationResponse.setDevicePubKey(ByteUtils.decodeString((String)devicePubKey));
                }
            }
        } catch (Exception e) {
            // As in convertAuthResponse, failures are only logged, and null or the object built so
            // far is returned.
            Logger2.error("Fido2Processor", "convertResponse Exception", e);
        }

        return attestationResponse;
    }

    public final Boolean checkResidentKey(ResidentKeyRequirement residentKey,
                                     Boolean requireResidentKey) throws WebAuthnException {
        AuthenticatorInfo2 supportInfo = authenticatorInfo;
        Boolean authenticatorRk =
                supportInfo != null && supportInfo.options != null
                        ? supportInfo.options.residentKey
                        : null;
        Logger2.info("Fido2Processor", "checkRk authenticatorRk=" + authenticatorRk
                + ",residentKey=" + residentKey + ",requireResidentKey=" + requireResidentKey);
        // residentKey takes precedence over the boolean requireResidentKey. Example: PREFERRED
        // with an authenticator residentKey of true gives true, and with none reported gives null.
        if (residentKey != null) {
            switch (residentKey) {
                case DISCOURAGED:
                    requireResidentKey = false;
                    break;
                case PREFERRED:
                    requireResidentKey = authenticatorRk;
                    break;
                case REQUIRED:
                    requireResidentKey = true;
                    break;
                default:
                    requireResidentKey = null;
                    break;
            }
        } else if (requireResidentKey == null) {
            // Neither field was given, so the authenticator's support is not consulted.
            return null;
        }

        // Requiring a resident key fails with code 43 when the authenticator reports false or
        // nothing. Example: REQUIRED with authenticator residentKey false throws.
        if (Boolean.TRUE.equals(requireResidentKey)
                && (authenticatorRk == null || !authenticatorRk)) {
            Logger2.error("Fido2Processor", "checkRk failed by authencicatorRk not support and request true");
            throw new WebAuthnException((byte) 43);
        }

        // When the authenticator reports no residentKey option, the result is null, even for
        // DISCOURAGED.
        if (authenticatorRk != null) {
            return requireResidentKey;
        }
        return null;
    }

    public final Boolean checkUserVerification(UserVerificationRequirement userVerification)
            throws WebAuthnException {
        if (userVerification == null) {
            return null;
        }
        AuthenticatorInfo2 supportInfo = authenticatorInfo;
        Boolean supportUv =
                supportInfo != null && supportInfo.options != null
                        ? supportInfo.options.userVerification
                        : null;
        Boolean result = null;
        switch (userVerification) {
            // REQUIRED needs the authenticator's userVerification option to be true and otherwise
            // fails with code 43.
            case REQUIRED:
                if (supportUv != null && supportUv.booleanValue()) {
                    result = true;
                } else {
                    Logger2.error("Fido2Processor", "checkUv failed by authencicatorUv null and request required");
                    throw new WebAuthnException((byte) 43);
                }
                break;
            // PREFERRED mirrors the authenticator's value, including false, and stays null when
            // none is reported.
            case PREFERRED:
                if (supportUv != null) {
                    result = supportUv;
                }

                break;
            case DISCOURAGED:
                // DISCOURAGED gives false whenever the authenticator reports the option at all,
                // and null when it does not.
                if (supportUv != null) {
                    result = false;
                }

                break;
            default:
                break;
        }
        return result;
    }
}
