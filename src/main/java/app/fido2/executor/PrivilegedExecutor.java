/*
 * Runs a privileged client's request after approval of the caller. execute marks RUNNING and moves
 * executeCheck to the disk pool. executeCheck asks the view, a CallingAppChecker, to approve the
 * calling package and options, then runs a Fido2Processor. Every outcome, including a rejection,
 * reaches notifyCompleted unless the executor has ended. setView must come before execute, because
 * executeCheck calls the view without a null check.
 */
package app.fido2.executor;

import android.content.Context;

import fido.client.api.ErrorException;
import fido.client.api.PrivilegedClient;

import app.fido.AppExecutors;
import app.util.Logger2;

import auth.transport.LocalTransport;

import fido2.Fido2Processor;

import webauthn.ClientResponse;
import webauthn.ErrorCode;

public class PrivilegedExecutor extends Fido2Executor<PrivilegedClient, PrivilegedClient.CallingAppChecker> {
    public final LocalTransport client;

    /**
     * The options go to the client before execute, so the transport is initialized before the
     * processor uses it.
     */
    public PrivilegedExecutor(Context context, PrivilegedClient request, LocalTransport client) {
        super(context, request);
        this.client = client;
        client.initRequest(request.getRequest().getRequestOptions());
    }

    public void execute() {
        Logger2.info("PrivilegedExecutor", "execute");
        setState(ExecutorState.RUNNING);
        AppExecutors.getInstance().executeOnDiskPool(this::executeCheck);
    }

    private void executeCheck() {
        Logger2.info("PrivilegedExecutor", "execute run,State:" + getState());
        if (isEnd()) {
            return;
        }
        try {
            // A rejection is raised as a SECURITY_ERR ErrorException, so it takes the same catch
            // path as processing failures.
            final boolean isOk = view.onCheckCallingApp(this.request.getCallingPackage(), this.request.getRequestOptions());
            Logger2.info("PrivilegedExecutor", "execute checkCallingApp:" + isOk);
            if (!isOk) {
                throw new ErrorException(ErrorCode.SECURITY_ERR, "check calling app failed");
            }
            Fido2Processor p = new Fido2Processor(context, this.request.getRequest(), this.client);
            final ClientResponse result = p.process();
            respondSuccess(result);
        } catch (Exception e) {
            respondException(e);
        }
    }

    /**
     * After END the failure is only logged and no response is sent.
     */
    public final void respondException(Exception e) {
        Logger2.error("PrivilegedExecutor", "responseException:" + e.toString());
        if (isEnd()) {
            return;
        }
        this.request.notifyCompleted(this.request.getRequest().makeResponseException(e));
    }

    public final void respondSuccess(ClientResponse clientResponse) {
        Logger2.info("PrivilegedExecutor", "responseSuccess,State:" + getState());
        if (isEnd()) {
            return;
        }
        this.request.notifyCompleted(this.request.getRequest().makeResponseSuccess(clientResponse));
    }


}
