/*
 * Runs an authentication step in the UI on the main thread while the calling worker thread blocks
 * until that step reports back. The flows are passkey sign-in and registration, safety-key sign-in
 * and registration, and a biometric check. Each flow checks that the view is attached, fills in
 * the request, clears its result field and builds a main-looper handler that an InternalMessenger
 * wraps. It then posts a static run method that gives the request and messenger to the UiCallback,
 * and waits on the shared semaphore. The handler stores the message object in the matching
 * volatile field and releases the semaphore; if the client closes first, the close callback
 * releases it and the field stays null. setViewController must run before any flow, because every
 * flow and the handler constructor read viewController.
 */
package app.auth2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import fido.client.api.ClientManager;
import fido2.WebAuthnException;
import tee.communicator.AbstractTeeTransport;
import auth.transport.AuthEnrollment;
import auth.transport.AuthRequest;
import auth.transport.AuthSession;
import auth.transport.AuthSettings;
import auth.transport.BiometricResult;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;
import auth.transport.SafetyKeyResult;
import app.transport.UiCallback;
import app.util.Logger2;

/**
 * Subclasses supply only the activity class and the biometric flag. All flows share one semaphore
 * and one result field per kind, so concurrent flows on one instance would wake each other.
 */
public abstract class AbstractMatcher {
    // Blocks the calling thread until a handler delivers the UI result or the client closes.
    public final Semaphore lock = new Semaphore(0);
    /**
     * Null until setViewController is called. It supplies the attached check, the request source,
     * the UiCallback and the client token that each flow uses.
     */
    public AbstractTeeTransport viewController;

    /**
     * Written by a handler on the main thread and read by the blocked flow thread after it wakes.
     * Each flow sets its field to null before posting, so a result left by an earlier call is
     * never read as the new one.
     */
    public volatile PasskeyResult passkeyResult;
    public volatile SafetyKeyResult safetyKeyResult;
    public volatile BiometricResult biometricResult;
    public final Context context;

    public AbstractMatcher(Context context) {
        this.context = context;
    }


    /**
     * Static accessor used by the nested handlers to read back what they just stored.
     */
    public static PasskeyResult getPasskeyResult(AbstractMatcher wake) {
        return wake.passkeyResult;
    }

    /**
     * Static entry the nested handlers use to add one permit and wake the waiting flow.
     */
    public static void releaseLock(AbstractMatcher wake) {
        wake.unlock();
    }

    public static SafetyKeyResult getSafetyKeyResult(AbstractMatcher wake) {
        return wake.safetyKeyResult;
    }


    /**
     * Runs on the main looper because the flow posts it through its handler. The UI answers
     * through the messenger, which sends a message to that same handler.
     */
    public static void runPasskeyAuthentication(UiCallback callback, CredentialSet request, InternalMessenger messenger) {
        Logger2.info("AbstractMatcher", "passkeyAuthenticate run");
        callback.onPasskeyRequestView(request, messenger);
    }

    public static void runPasskeyRegistration(UiCallback callback, AuthSession request, InternalMessenger messenger) {
        Logger2.info("AbstractMatcher", "passkeyRegister run");
        callback.onPasskeyCreationView(request, messenger);
    }

    public static void runSafetyKeyAuthentication(UiCallback callback, AuthSettings request, InternalMessenger messenger) {
        Logger2.info("AbstractMatcher", "passkeyAuthenticate run");
        callback.onSafetyKeyRequestView(request, messenger);
    }

    public static void runSafetyKeyRegistration(UiCallback callback, AuthEnrollment request, InternalMessenger messenger) {
        Logger2.info("AbstractMatcher", "safetyKeyRegister run");
        callback.onSafetyKeyCreationView(request, messenger);
    }


    /**
     * The semaphore starts with zero permits, so acquire blocks until one unlock. If the thread is
     * interrupted, the trace is printed and the method returns without a permit. The caller then
     * reads whatever its result field holds, usually null, which maps to code 127.
     */
    public final void awaitLock() {
        Logger2.info("AbstractMatcher", "lock lockObject:" + lock);
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the chosen credential only when the result is CONTINUE and carries a credential.
     * Example: CONTINUE with no credential gives 127 "credential is null". A credential with none
     * of the three outcomes falls through to 127 "ERROR".
     */
    public final CredentialSet.Credential authenticatePasskey(CredentialSet request) throws WebAuthnException {
        Logger2.info("AbstractMatcher", "passkeyAuthenticate");
        // Checked before any state changes, so a detached view fails at once without posting
        // anything or waiting.
        if (!viewController.isAttachedView()) {
            throw new WebAuthnException((byte) 127, "passkeyAuthenticate isAttachedView false");
        }

        // Stamped before posting so the UI sees the request source when it builds its view.
        request.setStatus(viewController.getRequestSource());

        this.passkeyResult = null;
        // The handler constructor registers a client-close callback under the client token, so the
        // wait can end even if the UI never answers.
        Handler handler = new PasskeyHandler(this);
        InternalMessenger<PasskeyResult> messenger = new InternalMessenger<>(handler);
        UiCallback callback = viewController.getView();
        // Posting hands the work to the main looper. The calling thread must therefore not be the
        // main thread, or awaitLock would block the looper that has to run this runnable and
        // deliver the result.
        handler.post(() -> runPasskeyAuthentication(callback, request, messenger));

        Logger2.info("AbstractMatcher", "passkeyAuthenticate prepare lock");
        awaitLock();
        Logger2.info("AbstractMatcher", "passkeyAuthenticate prepare going. " + this.passkeyResult);

        // The order decides the code. CANCEL and NOT_ALLOWED are checked before the credential,
        // so a result with no credential still reports its own outcome code.
        if (this.passkeyResult == null) {
            throw new WebAuthnException((byte) 127, "passkeyAuthenticate result is null");
        } else if (this.passkeyResult.hasOutcome(PasskeyResult.PasskeyOutcome.CANCEL)) {
            throw new WebAuthnException((byte) 39, "passkeyAuthenticate CANCEL");
        } else if (this.passkeyResult.hasOutcome(PasskeyResult.PasskeyOutcome.NOT_ALLOWED)) {
            throw new WebAuthnException((byte) 48, "passkeyAuthenticate NOT_ALLOWED");
        } else if (this.passkeyResult.getCredential() == null) {
            throw new WebAuthnException((byte) 127, "passkeyAuthenticate credential is null");
        } else if (this.passkeyResult.hasOutcome(PasskeyResult.PasskeyOutcome.CONTINUE)) {
            return this.passkeyResult.getCredential();
        }
        throw new WebAuthnException((byte) 127, "passkeyAuthenticate ERROR");
    }

    /**
     * Same wait as sign-in, but success needs only the CONTINUE outcome and nothing is returned.
     * CANCEL gives 39, NOT_ALLOWED gives 48, and anything else gives 127.
     */
    public final void registerPasskey(AuthSession request) throws WebAuthnException {
        Logger2.info("AbstractMatcher", "passkeyRegister");

        if (!viewController.isAttachedView()) {
            throw new WebAuthnException((byte) 127, "passkeyRegister isAttachedView false");
        }

        request.setStatus(viewController.getRequestSource());

        this.passkeyResult = null;
        Handler handler = new PasskeyHandler(this);
        InternalMessenger<PasskeyResult> messenger = new InternalMessenger<>(handler);
        UiCallback callback = viewController.getView();
        handler.post(() -> runPasskeyRegistration(callback, request, messenger));

        Logger2.info("AbstractMatcher", "passkeyRegister prepare lock");
        awaitLock();
        Logger2.info("AbstractMatcher", "passkeyRegister prepare going. " + this.passkeyResult);

        if (this.passkeyResult == null) {
            throw new WebAuthnException((byte) 127, "passkeyRegister result is null");
        } else if (this.passkeyResult.hasOutcome(PasskeyResult.PasskeyOutcome.CANCEL)) {
            throw new WebAuthnException((byte) 39, "passkeyRegister CANCEL");
        } else if (this.passkeyResult.hasOutcome(PasskeyResult.PasskeyOutcome.NOT_ALLOWED)) {
            throw new WebAuthnException((byte) 48, "passkeyRegister NOT_ALLOWED");
        } else if (!this.passkeyResult.hasOutcome(PasskeyResult.PasskeyOutcome.CONTINUE)) {
            throw new WebAuthnException((byte) 127, "passkeyRegister ERROR");
        }
    }

    /**
     * Mirrors registerPasskey but uses safetyKeyResult and the safety-key handler, so a pending
     * passkey result is left untouched.
     */
    public final void authenticateSafetyKey(AuthSettings request) throws WebAuthnException {
        Logger2.info("AbstractMatcher", "safetyKeyAuthenticate");
        if (!viewController.isAttachedView()) {
            throw new WebAuthnException((byte) 127, "safetyKeyAuthenticate isAttachedView false");
        }

        request.setStatus(viewController.getRequestSource());

        this.safetyKeyResult = null;
        Handler handler = new SafetyKeyHandler(this);
        InternalMessenger<SafetyKeyResult> messenger = new InternalMessenger<>(handler);
        UiCallback callback = viewController.getView();
        handler.post(() -> runSafetyKeyAuthentication(callback, request, messenger));

        Logger2.info("AbstractMatcher", "safetyKeyAuthenticate prepare lock");
        awaitLock();
        Logger2.info("AbstractMatcher", "safetyKeyAuthenticate prepare going. " + this.safetyKeyResult);

        if (this.safetyKeyResult == null) {
            throw new WebAuthnException((byte) 127, "safetyKeyAuthenticate result is null");
        } else if (this.safetyKeyResult.hasOutcome(SafetyKeyResult.SafetyKeyOutcome.CANCEL)) {
            throw new WebAuthnException((byte) 39, "safetyKeyAuthenticate CANCEL");
        } else if (this.safetyKeyResult.hasOutcome(SafetyKeyResult.SafetyKeyOutcome.NOT_ALLOWED)) {
            throw new WebAuthnException((byte) 48, "safetyKeyAuthenticate NOT_ALLOWED");
        } else if (!this.safetyKeyResult.hasOutcome(SafetyKeyResult.SafetyKeyOutcome.CONTINUE)) {
            throw new WebAuthnException((byte) 127, "safetyKeyAuthenticate NOT CONTINUE");
        }
    }

    /**
     * Same outcome mapping as authenticateSafetyKey; only the request type and the UI callback
     * differ.
     */
    public final void registerSafetyKey(AuthEnrollment request) throws WebAuthnException {
        Logger2.info("AbstractMatcher", "safetyKeyRegister");
        if (!viewController.isAttachedView()) {
            throw new WebAuthnException((byte) 127, "safetyKeyRegister isAttachedView false");
        }

        request.setStatus(viewController.getRequestSource());

        this.safetyKeyResult = null;
        Handler handler = new SafetyKeyHandler(this);
        InternalMessenger<SafetyKeyResult> messenger = new InternalMessenger<>(handler);
        UiCallback callback = viewController.getView();
        handler.post(() -> runSafetyKeyRegistration(callback, request, messenger));

        Logger2.info("AbstractMatcher", "safetyKeyRegister prepare lock");
        awaitLock();
        Logger2.info("AbstractMatcher", "safetyKeyRegister prepare going. " + this.safetyKeyResult);

        if (this.safetyKeyResult == null) {
            throw new WebAuthnException((byte) 127, "safetyKeyRegister result is null");
        } else if (this.safetyKeyResult.hasOutcome(SafetyKeyResult.SafetyKeyOutcome.CANCEL)) {
            throw new WebAuthnException((byte) 39, "safetyKeyRegister CANCEL");
        } else if (this.safetyKeyResult.hasOutcome(SafetyKeyResult.SafetyKeyOutcome.NOT_ALLOWED)) {
            throw new WebAuthnException((byte) 48, "safetyKeyRegister NOT_ALLOWED");
        } else if (!this.safetyKeyResult.hasOutcome(SafetyKeyResult.SafetyKeyOutcome.CONTINUE)) {
            throw new WebAuthnException((byte) 127, "safetyKeyRegister NOT CONTINUE");
        }
    }

    /**
     * Must be called before any flow or handler is created; both dereference this field without a
     * null check.
     */
    public final void setViewController(AbstractTeeTransport requestHandler) {
        this.viewController = requestHandler;
    }

    /**
     * Subclass hook that startBiometric copies into the request so the UI knows which activity to
     * show.
     */
    public abstract Class<? extends Activity> getActivityClass();

    /**
     * Subclass hook reporting whether biometric checks are enabled.
     */
    public abstract boolean isBiometricEnabled();

    public static void runBiometric(UiCallback callback, AuthRequest request, InternalMessenger messenger) {
        Logger2.info("AbstractMatcher", "startBiometric run");
        callback.onBiometricView(request, messenger);
    }


    /**
     * Differs from the other flows: it does not stamp the request source. Instead it sets the
     * activity class and uses the client token as the user id. It returns the whole result only on
     * SUCCESS and is not final, so a subclass may override it.
     */
    public BiometricResult startBiometric(AuthRequest request) throws WebAuthnException {
        Logger2.info("AbstractMatcher", "startBiometric");
        if (!viewController.isAttachedView()) {
            throw new WebAuthnException((byte) 127, "startBiometric isAttachedView false");
        }

        this.biometricResult = null;
        Handler handler = new BiometricHandler(this);
        InternalMessenger<BiometricResult> messenger = new InternalMessenger<>(handler);
        UiCallback callback = viewController.getView();
        // Both fields are filled in before the post, so the UI runnable always sees them set.
        request.setActivityClass(getActivityClass());
        request.setUserId(viewController.getClientToken());


        handler.post(() -> runBiometric(callback, request, messenger));

        Logger2.info("AbstractMatcher", "startBiometric prepare lock");
        awaitLock();
        Logger2.info("AbstractMatcher", "startBiometric prepare going. " + this.biometricResult);

        // Each failure outcome maps to its own error code.
        if (this.biometricResult == null) {
            throw new WebAuthnException((byte) 127, "startBiometric result is null");
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.CANCEL)) {
            throw new WebAuthnException((byte) 39);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.TIMEOUT)) {
            throw new WebAuthnException((byte) 47);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.TOO_MISMATCH)) {
            throw new WebAuthnException((byte) 60);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_NO_MATCH)) {
            // The PIN codes are negative byte values; each ResultCode keeps a separate value, so
            // callers can tell the PIN failures apart.
            throw new WebAuthnException((byte) -73);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_UN_SAFETY)) {
            throw new WebAuthnException((byte) -72);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_TOO_SHORT)) {
            throw new WebAuthnException((byte) -71);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_SHOW_TUI)) {
            throw new WebAuthnException((byte) -70);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_SHOW_TRANS_DATA)) {
            throw new WebAuthnException((byte) -75);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_READ_FILE)) {
            throw new WebAuthnException((byte) -69);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_INVALID_INPUT_LENGTH)) {
            throw new WebAuthnException((byte) -68);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_TRANSMISSION)) {
            throw new WebAuthnException((byte) -67);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_WRITE_READ)) {
            throw new WebAuthnException((byte) -66);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_FOUND_NOT_LOGO)) {
            throw new WebAuthnException((byte) -65);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_INVALID_INPUT_PROTOCOL)) {
            throw new WebAuthnException((byte) -64);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_INPUT_1)) {
            throw new WebAuthnException((byte) -47);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_INPUT_2)) {
            throw new WebAuthnException((byte) -46);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_INPUT_3)) {
            throw new WebAuthnException((byte) -45);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_INPUT_4)) {
            throw new WebAuthnException((byte) -44);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_INPUT_5)) {
            throw new WebAuthnException((byte) -43);
        } else if (this.biometricResult.hasResult(BiometricResult.ResultCode.PIN_ERR_LOCKED)) {
            throw new WebAuthnException((byte) -42);
        } else if (!this.biometricResult.hasResult(BiometricResult.ResultCode.SUCCESS)) {
            throw new WebAuthnException((byte) 63, this.biometricResult.message);
        }

        return this.biometricResult;
    }

    /**
     * Returns the value it stored, so a caller can use it inline.
     */
    public static PasskeyResult setPasskeyResult(AbstractMatcher wake, PasskeyResult result) {
        wake.passkeyResult = result;
        return result;
    }

    public static SafetyKeyResult setSafetyKeyResult(AbstractMatcher wake, SafetyKeyResult result) {
        wake.safetyKeyResult = result;
        return result;
    }

    public static BiometricResult setBiometricResult(AbstractMatcher wake, BiometricResult result) {
        wake.biometricResult = result;
        return result;
    }

    /**
     * Each call adds exactly one permit, so each unlock lets one awaitLock return.
     */
    public final void unlock() {
        Logger2.info("AbstractMatcher", "unlock lockObject:" + lock);
        lock.release();
    }


    /**
     * Bound to the main looper and holding the matcher only weakly, so a pending message or close
     * registration does not keep the matcher alive.
     */
    public static abstract class MatcherHandler extends Handler implements ClientManager.ClientCloseListener {
        public final WeakReference<AbstractMatcher> matcherRef;

        public MatcherHandler(AbstractMatcher matcher) {
            super(Looper.getMainLooper());
            this.matcherRef = new WeakReference<>(matcher);
            // Reads the client token from viewController, so viewController must be set before any
            // handler is built.
            String clientToken = matcher.viewController.getClientToken();
            ClientManager.getInstance().registerClientCallbacks(clientToken, this);
        }

        @Override
        public void handleMessage(Message msg) {
            // The first message unregisters the close callback, so a client close after the result
            // has arrived does not release the semaphore a second time.
            ClientManager.getInstance().unregisterClientCallbacks(this);
        }


        @Override
        public void onClientClosed() {
            Logger2.info("AbstractMatcher", "IClientCallbacks onClientClosed");
            // With nothing left to wake, the close is only logged.
            if (matcherRef == null || matcherRef.get() == null) {
                Logger2.warn("AbstractMatcher", "handleMessage: wake is null");
                return;
            }
            AbstractMatcher wake = matcherRef.get();
            // Cleared so a later result message finds no matcher and does not release again.
            matcherRef.clear();
            // The flow wakes with its result field still null and reports code 127 "result is
            // null".
            releaseLock(wake);
        }

    }

    public static class PasskeyHandler extends MatcherHandler {
        public PasskeyHandler(AbstractMatcher matcher) {
            super(matcher);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // The weak reference may be cleared by onClientClosed or by garbage collection; either
            // way this message is dropped without a release.
            if (matcherRef == null || matcherRef.get() == null) {
                Logger2.warn("AbstractMatcher", "handleMessage: wake is null");
                return;
            }
            AbstractMatcher wake = matcherRef.get();
            // msg.obj is expected to be a PasskeyResult because the flow built the messenger typed
            // to this handler. A null object is stored and later reported as 127.
            PasskeyResult result = (PasskeyResult) msg.obj;
            setPasskeyResult(wake, result);

            // Reads the field back only to log the stored value.
            PasskeyResult tempResult = getPasskeyResult(wake);
            Logger2.info("AbstractMatcher", "handleMessage: result=" + tempResult);
            releaseLock(wake);
        }
    }

    public static class SafetyKeyHandler extends MatcherHandler {
        public SafetyKeyHandler(AbstractMatcher matcher) {
            super(matcher);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (matcherRef == null || matcherRef.get() == null) {
                Logger2.warn("AbstractMatcher", "handleMessage: wake is null");
                return;
            }
            AbstractMatcher wake = matcherRef.get();
            // Cast relies on the SafetyKeyResult-typed messenger that authenticateSafetyKey and
            // registerSafetyKey create with this handler.
            SafetyKeyResult result = (SafetyKeyResult) msg.obj;
            setSafetyKeyResult(wake, result);

            SafetyKeyResult tempResult = getSafetyKeyResult(wake);

            Logger2.info("AbstractMatcher", "handleMessage: result=" + tempResult);
            releaseLock(wake);
        }
    }

    /**
     * Used only by startBiometric. It fills biometricResult and wakes that flow.
     */
    public static class BiometricHandler extends MatcherHandler {
        public BiometricHandler(AbstractMatcher matcher) {
            super(matcher);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (matcherRef == null || matcherRef.get() == null) {
                Logger2.warn("AbstractMatcher", "handleMessage: wake is null");
                return;
            }
            AbstractMatcher wake = matcherRef.get();
            // msg.obj must not be null here, because its fields are read for logging before the
            // value is stored.
            BiometricResult result = (BiometricResult) msg.obj;

            Logger2.info("AbstractMatcher", "handleMessage: result=" + result.result);
            // Logs only whether uvtData is present, never its contents.
            Logger2.debug("AbstractMatcher", "uvt present:" + (result.uvtData != null));
            setBiometricResult(wake, result);

            releaseLock(wake);
        }
    }
}
