package cable.protocol;

import static org.junit.Assert.assertNull;

import android.net.Uri;

import app.qr2.QrContents;
import app.qr2.QrDecoder;
import app.qr2.QrEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The authenticator's side of the hybrid handshake refuses a handshake made for another QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QRAuthenticatorCryptoTest {
    @Test
    public void handshakeFromAnotherQrCodeFails() throws Exception {
        QrEncoder qr = new QrEncoder(QrContents.QrOperation.SIGN);
        QrDecoder scanned = new QrDecoder();
        scanned.decodeUri(Uri.parse("FIDO:/" + qr.getEncodedQrDigits()));
        scanned.initRandomFields(new byte[]{15, 2});
        qr.setBleServiceData(scanned.getBleServiceData());
        byte[] handshake = new QRInitiatedCrypto(qr).startHandshake();

        QrDecoder other = new QrDecoder();
        other.decodeUri(Uri.parse("FIDO:/" + new QrEncoder(QrContents.QrOperation.SIGN).getEncodedQrDigits()));
        other.initRandomFields(new byte[]{15, 2});
        other.getBleServiceData();
        assertNull(new QRAuthenticatorCrypto(other).handleHandshake(handshake));
    }
}
