// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// a create request the system hands to a credential provider: the caller and the request data.
package credential.provider;

import android.service.credentials.CallingAppInfo;

public class ProviderCreateRequest {
    private final CallingAppInfo callingInfo;
    private final Object data;

    public ProviderCreateRequest(CallingAppInfo callingInfo, Object data) {
        this.callingInfo = callingInfo;
        this.data = data;
    }

    public CallingAppInfo getCallingInfo() {
        return callingInfo;
    }

    public Object getData() {
        return data;
    }
}
