/*
 * Base for authenticator transports that keeps per-request state. setInitParam stores the client
 * token and credential request, setAuthenticatorInfo stores the authenticator data, and attachView
 * and detachView hold an optional view. Getters derive the request source and transport list from
 * this state, and statistic adds tags to the stored request, while prepare, exec and getTransports
 * are left to subclasses.
 */
package app.transport;

import app.attest.AuthenticatorInfo2;

import app.util.Logger2;

import fido.client.api.RequestSource;

import fido2.request.CredentialRequest;

import java.util.ArrayList;
import java.util.List;


public abstract class BaseTransport<T> implements Transport {
    private static final String TAG = "BaseTransport";
    /**
     * Null while detached; isAttachedView tests exactly this.
     */
    private T mView;
    public String mClientToken;
    public CredentialRequest mCredentialRequest;
    public AuthenticatorInfo2 mAuthenticatorInfo;

    public final T getView() {
        return this.mView;
    }

    public final boolean isAttachedView() {
        return this.mView != null;
    }

    public final AuthenticatorInfo2 getAuthenticatorInfo() {
        return this.mAuthenticatorInfo;
    }

    public final String getClientToken() {
        return this.mClientToken;
    }

    public final CredentialRequest getCredentialRequest() {
        return this.mCredentialRequest;
    }

    public final RequestSource getRequestSource() {
        // Null until setInitParam supplies a request.
        return this.mCredentialRequest != null ? this.mCredentialRequest.getSource() : null;
    }

    @Override
    public boolean isUserIdDecode(RequestSource source, String userId) {
        // Accepts every source and user id unless a subclass overrides it.
        return true;
    }

    @Override
    public final void setAuthenticatorInfo(AuthenticatorInfo2 authenticatorInfo) {
        this.mAuthenticatorInfo = authenticatorInfo;
    }

    public void setInitParam(String clientToken, CredentialRequest credentialRequest) {
        this.mClientToken = clientToken;
        this.mCredentialRequest = credentialRequest;
    }

    public final void attachView(T view) {
        this.mView = view;
    }

    public final void detachView() {
        this.mView = null;
    }

    public List<webauthn2.Transport> getAuthenticatorTransport() {
        // Returns null when there is no info or no transport list, but an empty list when no name
        // is recognised; names that fromString maps to null are dropped.
        if (this.mAuthenticatorInfo != null && this.mAuthenticatorInfo.transports != null) {
            List<webauthn2.Transport> list = new ArrayList<>();
            for (String name : this.mAuthenticatorInfo.transports) {
                webauthn2.Transport transport = webauthn2.Transport.fromString(name);
                if (transport != null) {
                    list.add(transport);
                }
            }
            return list;
        } else {
            return null;
        }
    }

    public void statistic(String akType, String rpId) {
        // Logs and skips tagging when no request has been set.
        if (mCredentialRequest == null) {
            Logger2.error(TAG, "statistic error");
            return;
        }
        mCredentialRequest.addParam("akType", akType);
        mCredentialRequest.addParam("rpId", rpId);
    }
}
