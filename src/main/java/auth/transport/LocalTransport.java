/*
 * Abstract base for transports that run authentication on the device, holding a Context and the
 * current request options. initRequest stores a BaseRequest and initRequestHybrid stores a
 * CborConverter in the same field, so the later call wins and readers must check the runtime type.
 * Subclasses supply the capability checks.
 */
package auth.transport;

import android.content.Context;

import app.attest.CborConverter;
import app.transport.BaseTransport;
import app.transport.UiCallback;
import app.util.Logger2;
import fido.client.api.RequestSource;
import fido2.request.CredentialRequest;
import webauthn.BaseRequest;

public abstract class LocalTransport extends BaseTransport<UiCallback> {

  private static final String TAG = "AbstractLocalTransport";
  public final Context mContext;
  /**
   * Typed as Object because it holds either a BaseRequest or a CborConverter.
   */
  public Object mRequestOptions;

  public LocalTransport(Context context) {
    super();
    mContext = context;
  }

  public void initRequest(BaseRequest request) {
    mRequestOptions = request;
    Logger2.e(TAG, "initRequest " + mRequestOptions);
  }

  public void initRequestHybrid(CborConverter cborConverter) {
    mRequestOptions = cborConverter;
    Logger2.e(TAG, "initRequestHybrid " + cborConverter);
  }

  public abstract boolean hasLocalAuth();

  public abstract boolean forceLocal();

  public abstract boolean isValidateFacet();

  public abstract boolean support(AuthMethod authMethod);

  public abstract byte[] getNotSupportAk();

  /**
   * Final, so subclasses cannot change how the client token and request are stored.
   */
  @Override
  public final void setInitParam(String clientToken, CredentialRequest context) {
    super.setInitParam(clientToken, context);
  }

  /**
   * Does nothing by default.
   */
  public void stop() {
  }

  public Context getContext() {
    return this.mContext;
  }

  /**
   * The default rejects every source and user id; subclasses that verify user ids override this.
   */
  public boolean isCorrectUserId(RequestSource source, String userId) {
    return false;
  }
}
