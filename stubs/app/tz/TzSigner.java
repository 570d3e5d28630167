// Stand-in for the device's TrustZone key signer: this machine has no device key, so it is never available and
// HybridHand sends the tunnel without the Tz-* headers.
package app.tz;

import android.content.Context;

public class TzSigner {
    public TzSigner(Context context) {
    }

    public boolean isAvailable() {
        return false;
    }

    public String getId() {
        throw new IllegalStateException("no device key");
    }

    public byte[] sign(byte[] content) {
        throw new IllegalStateException("no device key");
    }
}
