/*
 * Stand-in for the external credential app (not available here) that the app tells of passkeys
 * made on the phone, through aidl.ICredentialPassService. It records each call it is sent: the
 * operation type and the credential ids.
 */
package standin.credential;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import aidl.ICredentialPassService;

public class CredentialPassApp extends ICredentialPassService.Stub {
    /** One importKeys call as the app received it. */
    public static final class Received {
        public final byte type;
        public final List<String> credentialIds;

        Received(byte type, List<String> credentialIds) {
            this.type = type;
            this.credentialIds = credentialIds;
        }
    }

    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void importKeys(byte type, List<String> credentialIds) {
        received.add(new Received(type, new ArrayList<>(credentialIds)));
    }

    public List<Received> getReceived() {
        return new ArrayList<>(received);
    }
}
