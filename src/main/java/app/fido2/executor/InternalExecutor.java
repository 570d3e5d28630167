/*
 * Runs one Fido2Client request on the device, choosing between the on-device authenticator and
 * external transports. execute branches on the request kind and the authenticator-attachment
 * preference. It then answers at once, schedules a Fido2Processor run on the disk pool, or asks
 * the view to offer external transports. Every result reaches request.notifyCompleted through
 * responseSuccess or responseException, which drop it once the executor has ended. ViewRelay sits
 * between the LocalTransport client and the real UI: it forwards prompts, stamps the current
 * transports onto them and keeps the last prompt so a newly attached UI can be shown it again.
 * attachView must run before execute, because several branches call view directly.
 */
package app.fido2.executor;

import android.content.Context;
import android.util.ArraySet;

import fido2.Fido2Processor;

import webauthn.ClientResponse;
import webauthn.ErrorCode;
import webauthn.ExtensionUtils;
import webauthn.OtherRequest;
import webauthn.RegisterRequest;

import webauthn2.AuthenticatorAttachment;
import webauthn2.Transport;

import fido.client.api.ErrorException;
import fido.client.api.Fido2Client;

import app.fido.AppExecutors;
import app.transport.OperationType;

import auth.transport.AuthEnrollment;
import auth.transport.AuthRequest;
import auth.transport.AuthSession;
import auth.transport.AuthSettings;
import auth.transport.BiometricResult;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.LocalTransport;
import auth.transport.PasskeyResult;
import auth.transport.SafetyKeyResult;

import app.util.Logger2;

import fido2.request.CredentialRequest;

import java.util.Arrays;
import java.util.Set;

public class InternalExecutor extends Fido2Executor<Fido2Client, Fido2Client.ViewCallback> {
    /**
     * Non-internal transports offered when the on-device authenticator is not used;
     * filterTransports narrows them to what the request allows.
     */
    public final static Transport[] LOCAL_TRANSPORTS = new Transport[]{
            Transport.HYBRID, Transport.BLE, Transport.NFC, Transport.USB};
    /**
     * Receives the request options at construction. Through attachView it also receives the
     * ViewRelay that carries its prompts to the UI.
     */
    public final LocalTransport client;
    /**
     * CredentialRequest taken from the client request; it supplies the options and builds both
     * success and error responses.
     */
    public final CredentialRequest responseBuilder;
    /**
     * Transports allowed by the request options; null or empty means no restriction in
     * filterTransports. The cross-platform registration branch removes INTERNAL from this set in
     * place, so later filtering also excludes it.
     */
    public final Set<Transport> supportedTransports;
    /**
     * Set last chosen for display. It is written from execute, the disk-pool runs and ViewRelay,
     * and read by ViewRelay to stamp abilities on prompts. It stays null until some branch assigns
     * it, and is cleared in platform-only registration.
     */
    public volatile Set<Transport> transports;

    /**
     * The options go to the client here so the transport is initialized before any run method
     * builds a Fido2Processor around the same client.
     */
    public InternalExecutor(Context context, Fido2Client request, LocalTransport client) {
        super(context, request);
        this.client = client;
        this.responseBuilder = request.getRequest();
        client.initRequest(this.responseBuilder.getRequestOptions());
        supportedTransports = ExtensionUtils.getTransports(this.responseBuilder.getRequestOptions());
    }

    /**
     * Authentication path, run on the disk pool. The local authenticator is used only when the
     * client reports local auth and the request is supported; otherwise the view is asked to offer
     * the filtered non-internal transports. Any exception, including one from process, becomes an
     * error response.
     */
    private void runAuth() {
        Logger2.info("InternalExecutor", "executeAuth run");
        try {
            boolean isSupportInternal = this.client.hasLocalAuth() && request.isSupported();
            Logger2.info("InternalExecutor", "executeAuth isSupportInternal:" + isSupportInternal);
            if (!isSupportInternal) {
                this.transports = filterTransports(LOCAL_TRANSPORTS);
                this.view.onExternalView(this.transports);
            } else {
                Fido2Processor p = new Fido2Processor(context, this.request.getRequest(), this.client);
                final ClientResponse result = p.process();
                responseSuccess(result);
            }
        } catch (Exception e) {
            responseException(e);
        }
    }

    /**
     * Platform-only path, run on the disk pool. The end check matters because release can run
     * between scheduling and this task starting; a released executor then does no processing.
     */
    private void runPlatform() {
        Logger2.info("InternalExecutor", "executePlatform run,State:" + getState());
        if (isEnd()) {
            return;
        }
        try {
            Fido2Processor p = new Fido2Processor(context, this.request.getRequest(), client);
            final ClientResponse result = p.process();
            responseSuccess(result);
        } catch (Exception e) {
            responseException(e);
        }
    }

    /**
     * Registration path when both attachments are allowed and INTERNAL survived filtering. The
     * decision needs the processor's loadAuthenticatorInfo, so the processor is built first and
     * reused for process when the device can serve the request.
     */
    private void runRegAllPlatform() {
        Logger2.info("InternalExecutor", "executeRegAllPlatform run,State:" + getState());
        if (isEnd()) {
            return;
        }
        try {
            Fido2Processor p = new Fido2Processor(context, this.request.getRequest(), client);
            // isSupported is evaluated first, so loadAuthenticatorInfo is skipped when the request
            // is unsupported.
            boolean isSupportInternal = this.request.isSupported() && p.loadAuthenticatorInfo();
            Logger2.info("InternalExecutor", "executeRegAllPlatform isSupportInternal:" + isSupportInternal);
            if (!isSupportInternal) {
                this.transports = filterTransports(LOCAL_TRANSPORTS);
                this.view.onExternalView(this.transports);
            } else {
                final ClientResponse result = p.process();
                responseSuccess(result);
            }
        } catch (Exception e) {
            responseException(e);
        }
    }

    /**
     * Turns any failure into the responseBuilder's error response. After END the result is only
     * logged, so a released executor never notifies the client.
     */
    public final void responseException(Exception e) {
        Logger2.error("InternalExecutor", "responseException:" + e.toString() + ". State:" + getState());
        if (isEnd()) {
            return;
        }
        this.request.notifyCompleted(this.responseBuilder.makeResponseException(e));
    }

    /**
     * Same end guard as responseException; the payload is the processor's ClientResponse.
     */
    public final void responseSuccess(ClientResponse clientResponse) {
        Logger2.info("InternalExecutor", "responseSuccess,State:" + getState());
        if (isEnd()) {
            return;
        }
        this.request.notifyCompleted(this.responseBuilder.makeResponseSuccess(clientResponse));
    }

    /**
     * The relay is created once and kept; later calls only swap the UI behind it. When a prompt
     * was already shown, attach replays it at once on this thread, so a recreated UI sees the
     * current prompt. The client always receives the relay, never the raw view.
     */
    public void attachView(Fido2Client.ViewCallback view) {
        if (this.view == null) {
            this.view = new ViewRelay();
        }
        ((ViewRelay) this.view).attach(view);
        this.client.attachView(this.view);
    }

    /**
     * 查找返回有没有内部通道设备
     */
    public final boolean containsInternal(Set<Transport> transports) {
        // Null and empty both count as having no INTERNAL.
        if (transports == null || transports.isEmpty()) {
            return false;
        }
        for (Transport e : transports) {
            if (e == Transport.INTERNAL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Intersects input with supportedTransports, or takes all of input when the request names
     * none, then drops HYBRID when isVersionAtLeast201 is false. Example: supported {USB,
     * INTERNAL} with LOCAL_TRANSPORTS gives {USB}. Supported null gives HYBRID, BLE, NFC and USB,
     * minus HYBRID on an older request. The result can be empty.
     */
    public final Set<Transport> filterTransports(Transport[] input) {
        Set<Transport> outputSet = new ArraySet<>();
        if (this.supportedTransports == null || this.supportedTransports.isEmpty()) {
            outputSet.addAll(Arrays.asList(input));
        } else {
            for (Transport item : this.supportedTransports) {
                for (Transport item2 : input) {
                    if (item == item2) {
                        outputSet.add(item);
                    }
                }
            }
        }

        if (!request.isVersionAtLeast201()) {
            if (outputSet.contains(Transport.HYBRID)) {
                Logger2.warn("InternalExecutor", "not supported hybrid");
                outputSet.remove(Transport.HYBRID);
            }
        }
        Logger2.info("InternalExecutor", "convertShowOfTransports:" + Arrays.toString(outputSet.toArray()));
        return outputSet;
    }

    /**
     * Chooses one path, then completes the request synchronously, schedules a disk-pool run, or
     * hands a transport set to the view. The state stays RUNNING after a synchronous completion;
     * only release sets END.
     */
    public void execute() {
        setState(ExecutorState.RUNNING);
        // OtherRequest options only ask whether the device can serve requests. The answer is
        // success with a null payload or NOT_SUPPORTED, and no processor runs.
        if (this.responseBuilder.getRequestOptions() instanceof OtherRequest) {
            Logger2.info("InternalExecutor", "execute PlatformSupportOptions");
            if (this.request.isSupported()) {
                this.request.notifyCompleted(this.responseBuilder.makeResponseSuccess(null));
            } else {
                ErrorException e = new ErrorException(ErrorCode.NOT_SUPPORTED, "Device does not support internal");
                this.request.notifyCompleted(this.responseBuilder.makeResponseException(e));
            }
        } else if (this.client.forceLocal()) {
            Logger2.info("InternalExecutor", "execute force local");
            schedulePlatform();
        } else if (this.request.isCableOptions()) {
            // Given the two helpers below, this pair is true only for a RegisterRequest whose
            // attachment is PLATFORM.
            if (allowsPlatform() && !allowsCrossPlatform()) {
                Logger2.info("InternalExecutor", "execute reg platform");
                if (!this.request.isSupported()) {
                    ErrorException e = new ErrorException(ErrorCode.NOT_SUPPORTED, "Device does not support internal");
                    this.request.notifyCompleted(this.responseBuilder.makeResponseException(e));
                } else {
                    // Clearing transports makes ViewRelay stamp null abilities on prompts in this
                    // path.
                    this.transports = null;
                    schedulePlatform();
                }
            } else if (!allowsPlatform() && allowsCrossPlatform()) {
                Logger2.info("InternalExecutor", "execute reg cross_platform");
                if (this.supportedTransports != null) {
                    // Removing INTERNAL changes the shared set, so it also affects every later
                    // filterTransports call.
                    this.supportedTransports.remove(Transport.INTERNAL);
                }
                this.transports = filterTransports(LOCAL_TRANSPORTS);
                this.view.onExternalView(this.transports);
            } else {
                // Reached when the attachment or the authenticator selection is missing, or when
                // the options are not a RegisterRequest. Filtering all transport values keeps
                // INTERNAL when the request allows it.
                Logger2.info("InternalExecutor", "execute reg platform and cross_platform");
                this.transports = filterTransports(Transport.values());
                if (containsInternal(this.transports)) {
                    // runRegAllPlatform may still fall back to external transports if the device
                    // cannot serve the request.
                    scheduleRegAllPlatform();
                } else {
                    this.view.onExternalView(this.transports);
                }
            }
        } else if (this.request.isNfcOptions()) {
            Logger2.info("InternalExecutor", "execute auth");
            // The filtered set is stored only on the external branch; on the internal branch
            // transports keeps its current value unless runAuth falls back.
            Set<Transport> set = filterTransports(Transport.values());
            if (containsInternal(set)) {
                //if transport contains internal
                scheduleAuth();
            } else {
                this.transports = set;
                this.view.onExternalView(this.transports);
            }
        } else {
            Logger2.error("InternalExecutor", "execute unknown");
            // Options that are neither cable nor NFC options are rejected with NOT_SUPPORTED_ERR.
            ErrorException e = new ErrorException(ErrorCode.NOT_SUPPORTED_ERR);
            this.request.notifyCompleted(this.responseBuilder.makeResponseException(e));
        }


    }

    /**
     * Each schedule method moves its run onto the disk pool, so the processor work does not block
     * the caller of execute.
     */
    public final void scheduleAuth() {
        Logger2.info("InternalExecutor", "executeAuth");
        AppExecutors.getInstance().executeOnDiskPool(this::runAuth);
    }

    public final void schedulePlatform() {
        Logger2.info("InternalExecutor", "executePlatform");
        AppExecutors.getInstance().executeOnDiskPool(this::runPlatform);
    }

    public final void scheduleRegAllPlatform() {
        Logger2.info("InternalExecutor", "executeRegAllPlatform");
        AppExecutors.getInstance().executeOnDiskPool(this::runRegAllPlatform);
    }

    /**
     * False only for a RegisterRequest whose attachment is PLATFORM. A missing selection or
     * attachment counts as allowed, and options that are not registration options always allow it.
     */
    public final boolean allowsCrossPlatform() {
        if (this.responseBuilder.getRequestOptions() instanceof RegisterRequest) {
            RegisterRequest request = (RegisterRequest) this.responseBuilder.getRequestOptions();
            return request.getAuthenticatorSelection() == null
                    || request.getAuthenticatorSelection().getAuthenticatorAttachment() == null
                    || request.getAuthenticatorSelection().getAuthenticatorAttachment()
                    != AuthenticatorAttachment.PLATFORM;
        }

        return true;
    }

    /**
     * Mirror of allowsCrossPlatform. Example: attachment PLATFORM gives platform true and cross
     * false, CROSS_PLATFORM gives the reverse, and null gives both true.
     */
    public final boolean allowsPlatform() {
        if (this.responseBuilder.getRequestOptions() instanceof RegisterRequest) {
            RegisterRequest request = (RegisterRequest) this.responseBuilder.getRequestOptions();
            return request.getAuthenticatorSelection() == null
                    || request.getAuthenticatorSelection().getAuthenticatorAttachment() == null
                    || request.getAuthenticatorSelection().getAuthenticatorAttachment()
                    != AuthenticatorAttachment.CROSS_PLATFORM;
        }

        return true;
    }

    // Forwards view calls and replays the last one when a new view is attached.
    public class ViewRelay implements Fido2Client.ViewCallback {
        /**
         * UI set by attach; the forwarding methods dereference it without a null check, so they
         * need attach to have run.
         */
        public Fido2Client.ViewCallback view;
        /**
         * Last prompt to replay. Each prompt method overwrites it and nothing clears it, so every
         * attach replays the latest one, subject to the retry guards.
         */
        public Runnable pendingCall = null;

        public ViewRelay() {
        }

        /**
         * The replay runs synchronously on the thread that calls attach.
         */
        public void attach(Fido2Client.ViewCallback view) {
            this.view = view;
            if (this.pendingCall != null) {
                this.pendingCall.run();
            }
        }

        @Override
        public void onBiometricView(AuthRequest request, InternalMessenger<BiometricResult> messenger) {
            Logger2.info("InternalExecutor", "onBiometricView,State:" + getState());
            if (isEnd()) {
                return;
            }
            // Recorded before forwarding, so the prompt can be replayed to a later UI if this one
            // goes away.
            this.pendingCall = () -> {
                retryBiometricView(messenger, request);
            };
            this.view.onBiometricView(request, messenger);
        }

        @Override
        public void onExternalView(Set<Transport> transports) {
            Logger2.info("InternalExecutor", "onExternalView");
            AppExecutors.getInstance().postToMainThread(() -> showExternalView(transports));
        }

        @Override
        public void onPasskeyCreationView(AuthSession session, InternalMessenger<PasskeyResult> messenger) {
            Logger2.info("InternalExecutor", "onPasskeyCreationView,State:" + getState());
            if (isEnd()) {
                return;
            }
            // Prompts carry the executor's current transports as abilities; in platform-only
            // registration that is null.
            session.setAbilities(InternalExecutor.this.transports);
            this.pendingCall = () -> {
                retryPasskeyCreationView(messenger, session);
            };
            this.view.onPasskeyCreationView(session, messenger);
        }

        @Override
        public void onPasskeyFinish(OperationType operation) {
            Logger2.info("InternalExecutor", "onPasskeyFinish Operation:" + operation + ",State:" + getState());
            if (isEnd()) {
                return;
            }
            this.view.onPasskeyFinish(operation);
        }

        @Override
        public void onPasskeyRequestView(CredentialSet credentials, InternalMessenger<PasskeyResult> messenger) {
            Logger2.info("InternalExecutor", "onPasskeyRequestView isWholeInternal:" + credentials.isAllowFallback() + ",State:" + getState());
            if (isEnd()) {
                return;
            }
            // When fallback is allowed, the executor's transports are replaced by a set holding
            // only INTERNAL, and every later reader sees that change.
            if (credentials.isAllowFallback()) {
                Set<Transport> set = new ArraySet<>();
                set.add(Transport.INTERNAL);
                InternalExecutor.this.transports = set;
            }
            credentials.setAbilities(InternalExecutor.this.transports);
            this.pendingCall = () -> {
                retryPasskeyRequestView(messenger, credentials);
            };
            this.view.onPasskeyRequestView(credentials, messenger);
        }

        @Override
        public void onSafetyKeyCreationView(AuthEnrollment enrollments, InternalMessenger<SafetyKeyResult> messenger) {
            Logger2.info("InternalExecutor", "onSafetyKeyCreationView,State:" + getState());
            if (isEnd()) {
                return;
            }
            enrollments.setAbilities(InternalExecutor.this.transports);
            this.pendingCall = () -> {
                retrySafetyKeyCreationView(messenger, enrollments);
            };
            this.view.onSafetyKeyCreationView(enrollments, messenger);
        }

        @Override
        public void onSafetyKeyRequestView(AuthSettings settings, InternalMessenger<SafetyKeyResult> messenger) {
            Logger2.info("InternalExecutor", "onSafetyKeyRequestView,State:" + getState());
            if (isEnd()) {
                return;
            }
            settings.setAbilities(InternalExecutor.this.transports);
            this.pendingCall = () -> {
                retrySafetyKeyRequestView(messenger, settings);
            };
            this.view.onSafetyKeyRequestView(settings, messenger);
        }

        /**
         * Unlike the prompt retries, this has no sent-count guard, so the transport list is shown
         * again on every attach.
         */
        private void retryExternalView(Set<Transport> transports) {
            Logger2.info("InternalExecutor", "onExternalView: mAgainCall");
            this.view.onExternalView(transports);
        }

        private void retryBiometricView(InternalMessenger<BiometricResult> messenger,
                                        AuthRequest request) {
            Logger2.info("InternalExecutor", "onBiometricView: mAgainCall");
            // Each prompt retry is skipped once its messenger has sent anything, so an answered
            // prompt is not shown again to a new UI.
            if (messenger.getSentCount() > 0) {
                Logger2.warn("InternalExecutor", "again call failed");
                return;
            }
            this.view.onBiometricView(request, messenger);
        }

        private void retryPasskeyCreationView(InternalMessenger<PasskeyResult> messenger,
                                              AuthSession session) {
            Logger2.info("InternalExecutor", "onPasskeyCreationView: mAgainCall");
            if (messenger.getSentCount() > 0) {
                Logger2.warn("InternalExecutor", "again call failed");
                return;
            }
            this.view.onPasskeyCreationView(session, messenger);
        }

        private void retryPasskeyRequestView(InternalMessenger<PasskeyResult> messenger,
                                             CredentialSet credentials) {
            Logger2.info("InternalExecutor", "onPasskeyRequestView: mAgainCall");
            if (messenger.getSentCount() > 0) {
                Logger2.warn("InternalExecutor", "again call failed");
                return;
            }
            this.view.onPasskeyRequestView(credentials, messenger);
        }

        private void retrySafetyKeyCreationView(InternalMessenger<SafetyKeyResult> messenger,
                                                AuthEnrollment enrollments) {
            Logger2.info("InternalExecutor", "onSafetyKeyCreationView: mAgainCall");
            if (messenger.getSentCount() > 0) {
                Logger2.warn("InternalExecutor", "again call failed");
                return;
            }
            this.view.onSafetyKeyCreationView(enrollments, messenger);
        }

        private void retrySafetyKeyRequestView(InternalMessenger<SafetyKeyResult> messenger,
                                               AuthSettings settings) {
            Logger2.info("InternalExecutor", "onSafetyKeyRequestView: mAgainCall");
            if (messenger.getSentCount() > 0) {
                Logger2.warn("InternalExecutor", "again call failed");
                return;
            }
            this.view.onSafetyKeyRequestView(settings, messenger);
        }

        /**
         * Runs on the main thread through onExternalView. Example: supported {INTERNAL} filtered
         * with LOCAL_TRANSPORTS gives an empty set, so the request ends with TRANSPORTS_EMPTY
         * instead of showing an empty list. A non-empty set is recorded for replay before it is
         * shown.
         */
        private void showExternalView(Set<Transport> transports) {
            Logger2.info("InternalExecutor", "onExternalView run,State:" + getState());
            if (isEnd()) {
                return;
            }
            //empty set
            if (transports == null || transports.isEmpty()) {
                ErrorException e = new ErrorException(ErrorCode.TRANSPORTS_EMPTY);
                InternalExecutor.this.request.notifyCompleted(InternalExecutor.this.responseBuilder.makeResponseException(e));
            } else {
                this.pendingCall = () -> {
                    retryExternalView(transports);
                };
                this.view.onExternalView(transports);
            }
        }
    }

}
