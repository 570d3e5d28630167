/*
 * Splits a response into a trailing two-byte status and a body read in order. The body holds a
 * presence byte, a 65-byte public key, a one-byte length, the key handle, an X.509 certificate and
 * the remaining bytes as the signature. status starts at 0x6a80 from ResponseBase and is set back
 * to it on a read or certificate error.
 */
package app.attest;

import app.util.ByteUtils;
import app.util.Logger2;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class RegisterResponse extends ResponseBase {
    public byte userPresence;
    public byte[] publicKey;
    public byte[] keyHandle;
    public byte[] certificate;
    public byte[] signature;

    public void parse(byte[] decode) {
        Logger2.debug("U2FRegResponse","decode:"+ ByteUtils.toHexString(decode));
        // Null or shorter-than-two input sets status to 0x6a80 and reads nothing.
        if (decode == null) {
            status = (short) 0x6a80;
            return;
        }
        int length = decode.length;
        if (length < 2) {
            status = (short) 0x6a80;
            return ;
        }
        status = ByteUtils.readShort(decode, length - 2);

        // For any status other than 0x9000, only the status is kept.
        if (status != ( short ) 0x9000) {
            Logger2.warn("U2FRegResponse","status is :" + String.format("%x", status));
            return ;
        }

        try {
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(decode, 0, length - 2));
            userPresence = inputStream.readByte();
            publicKey = new byte[65];
            inputStream.readFully(publicKey);
            // The handle length is read as unsigned, so it ranges from 0 to 255. For example, a
            // length byte 0x40 gives a 64-byte handle.
            keyHandle = new byte[inputStream.readUnsignedByte()];
            inputStream.readFully(keyHandle);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // The certificate is parsed straight from the stream. The signature is whatever the
            // stream still has available afterwards, re-encoded certificate bytes going to
            // certificate.
            X509Certificate cert = ( X509Certificate ) factory.generateCertificate(inputStream);
            certificate = cert.getEncoded();
            int sigSize = inputStream.available();
            signature = new byte[sigSize];
            inputStream.readFully(signature);
        } catch (IOException e) {
            Logger2.error("U2FRegResponse","ioexception",e);
            // Fields read before a failure keep their values, and only status signals the error.
            status = (short) 0x6a80;
        } catch (CertificateException e) {
            Logger2.error("U2FRegResponse","CertificateException",e);
            status = (short) 0x6a80;
        }
    }
}
