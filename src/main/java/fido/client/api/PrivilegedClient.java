/*
 * Client for privileged callers whose result is an Intent. Its checkState adds request checks: a
 * request error or missing options becomes a failure intent, delivered as the completed result,
 * and execute stops. The timeout comes from the request options, with a one minute default. When
 * it expires, a TIMEOUT failure is delivered unless a registered disposable reports it is
 * disposed. execute runs a PrivilegedExecutor and creates a fresh one when none exists or the last
 * has ended.
 */
package fido.client.api;

import android.content.Context;
import android.content.Intent;

import app.fido2.executor.PrivilegedExecutor;
import app.support.StatisticAgent;
import app.util.Logger2;
import fido2.request.CredentialRequest;
import webauthn.BaseRequest;
import webauthn.ErrorCode;
import webauthn.Operation;

import java.util.concurrent.TimeUnit;

public class PrivilegedClient extends BaseClient<Intent> {

    private static final String TAG = "Fido2PrivilegedClient";

    public PrivilegedExecutor executor;

    public PrivilegedClient(Context context, CredentialRequest credentialRequest) {
        super(context, credentialRequest);
    }

    /**
     * Posts the failure like any other result and records a CLIENT_INIT_FAIL statistics event.
     */
    public void notifyInitFail(Intent result) {
        super.notifyCompleted(result);
        StatisticAgent.dispatchEvent(request.getParams(), Operation.CLIENT_INIT_FAIL);
    }

    @Override
    public boolean checkState() {
        if (!super.checkState()) {
            return false;
        }

        if (request.getError() != null) {
            Intent result = request.makeResponseException(request.getError());
            notifyInitFail(result);
            return false;
        }

        if (request.getRequestOptions() == null) {
            ErrorException errorException = new ErrorException(ErrorCode.NOT_SUPPORTED_ERR,
                    "RequestOptions is null in the CredentialRequest");
            Intent result = request.makeResponseException(errorException);
            notifyInitFail(result);
            return false;
        }

        return true;
    }

    @Override
    public long getTimeoutSeconds() {
        Logger2.e(TAG, "initClient");
        BaseRequest sourceData = request.getRequestOptions();
        // Example: missing options or a timeout of 0 give 60; a timeout of 30 gives 30.
        long timeoutSeconds = TimeUnit.MINUTES.toSeconds(1);
        if (sourceData != null && sourceData.getTimeoutSeconds() != null &&
                sourceData.getTimeoutSeconds() > 0) {
            timeoutSeconds = sourceData.getTimeoutSeconds().longValue();
        }
        return timeoutSeconds;
    }

    @Override
    public void onTimeout() {
        Logger2.e(TAG, "onTimeout");
        boolean isDisposed = false;
        // One disposed entry is enough to skip the timeout result.
        for (Disposable disposable : disposables) {
            if (disposable.isDisposed()) {
                isDisposed = true;
            }
        }
        if (isDisposed) {
            Logger2.e(TAG, "onTimeout isDisposed");
            return;
        }
        ErrorException errorException = new ErrorException(ErrorCode.TIMEOUT,
                "Client timeout");
        Intent intent = request.makeResponseException(errorException);
        notifyInitFail(intent);
    }

    @Override
    public void release() {
        // A running executor is released before the base teardown; an ended one is left alone.
        if (executor != null && !executor.isEnd()) {
            executor.release();
        }
        super.release();
    }

    /**
     * Synchronized so that concurrent calls cannot build two executors. The view is set on every
     * call, and the executor runs only once it reports itself initialized.
     */
    public synchronized void execute(CallingAppChecker callingAppChecker) {
        Logger2.e(TAG, "execute");
        if (!checkState()) {
            return;
        }

        if (executor == null || executor.isEnd()) {
            executor = new PrivilegedExecutor(context, this, localClient);
        }
        Logger2.e(TAG, "executor state=" + executor.getState());

        executor.setView(callingAppChecker);
        if (executor.isInitialized()) {
            executor.execute();
        }
    }

    public BaseRequest getRequestOptions() {
        return request.getRequestOptions();
    }

    public interface CallingAppChecker {
        boolean onCheckCallingApp(String originUrl, BaseRequest request);
    }
}
