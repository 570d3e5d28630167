// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// a get request the system hands to a credential provider: the caller and the credential options.
package credential.provider;

import android.service.credentials.CallingAppInfo;

import credential.CredentialOption;

import java.util.List;

public class ProviderGetRequest {
    private final CallingAppInfo callingInfo;
    private final List<CredentialOption> options;

    public ProviderGetRequest(CallingAppInfo callingInfo, List<CredentialOption> options) {
        this.callingInfo = callingInfo;
        this.options = options;
    }

    public CallingAppInfo getCallingInfo() {
        return callingInfo;
    }

    public List<CredentialOption> getOptions() {
        return options;
    }
}
