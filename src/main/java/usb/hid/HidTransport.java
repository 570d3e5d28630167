/*
 * Sends commands to a USB HID authenticator as 64-byte frames and rebuilds the framed replies.
 * prepare must run first: it sets the static channelId shared by all instances by sending an
 * 8-byte nonce with command 0x86 and taking the channel from bytes 8 to 11 of a reply that echoes
 * the nonce. exec then picks a command byte and calls exchange, which splits the body with
 * wrapRequest, writes each frame and reads frames until unwrapResponse can rebuild the whole
 * reply. stop or closeTransport releases the interface and closes the connection.
 */
package usb.hid;

import app.attest.ByteArrays;
import app.attest.CborConverter;
import app.transport.BaseTransport;
import app.util.ByteUtils;
import app.util.Logger2;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import fido2.WebAuthnException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import co.nstant.in.cbor.CborException;
import webauthn2.Transport;

/**
 * Transport over a USB HID (human interface device) connection.
 */
public class HidTransport extends BaseTransport<Object> {

    public final UsbDeviceConnection connection;
    public final UsbInterface usbInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    /**
     * One 64-byte buffer serves every frame that exchange writes or reads, so exchange calls must
     * not overlap.
     */
    public final byte[] frameBuffer;
    public final Random random;
    /**
     * Static, so a channel obtained by one transport is reused by later ones. -1 means no channel
     * is set, and it is also the channel written into frames while prepare asks for a new one.
     */
    public static int channelId = -1;

    public HidTransport(UsbDeviceConnection connection, UsbInterface usbInterface,UsbEndpoint inEndpoint,UsbEndpoint outEndpoint){
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        frameBuffer = new byte[64];
        random = new Random();
    }

    @Override
    public byte[] exec(byte command, CborConverter cborConverter) throws WebAuthnException, CborException {
        Logger2.debug("HidTransport","exec start");
        byte[] cbor = cborConverter == null ? null : cborConverter.toBytes();
        byte[] data = ByteArrays.prefixOne(command,cbor);
        byte[] ret = null;
        try {
            if (data.length > 0) {
                if (data[0] == 0) {
                    if(data.length>1 && (data[1]==1 || data[1]==2)){
                        wink();
                    }
                    ret = this.exchange((byte) 0x83, data);
                }else{
                    ret = this.exchange((byte) 0x90, data);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WebAuthnException((byte) 11);
        }
        return ret;
    }

    public void closeTransport() {
        Logger2.debug("HidTransport","close");
        if(connection != null){
            Logger2.debug("HidTransport","close real");
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    @Override
    public Transport[] getTransports() {
        List<Transport> list = getAuthenticatorTransport();
        if (list == null || list.isEmpty()) {
            return new Transport[]{Transport.USB};
        }
        return list.toArray(new Transport[list.size()]);
    }

    /**
     * Writes the whole request, then reads until a final reply arrives. It returns the payload of
     * a reply whose first byte is one of the listed command bytes, or one byte for an error reply.
     * After a keep-alive or any other first byte, the frames read so far are dropped and a fresh
     * reply is awaited.
     */
    public byte[] exchange(byte command,byte[] request) throws IOException {
        Log.d("HidTransport","exchange all request:" + ByteUtils.toHexString(request));
        byte[] frames = wrapRequest(command, request, 64);
        UsbRequest requestWrite = new UsbRequest();
        if (!requestWrite.initialize(connection, this.outEndpoint)) {
            Logger2.error("HidTransport","initialize requestWrite failed");
            throw new IOException();
        }
        // Each pass copies at most 64 bytes into frameBuffer, queues 64 bytes and waits for a
        // request to complete before frameBuffer is reused.
        for (int i = 0; i != frames.length; ) {
            int copyLength = frames.length - i > 64 ? 64 : (frames.length - i);
            System.arraycopy(frames, i, frameBuffer, 0, copyLength);
            Log.d("HidTransport","exchange part request:" + ByteUtils.toHexString(frameBuffer));
            if (!requestWrite.queue(ByteBuffer.wrap(frameBuffer), 64)) {
                requestWrite.close();
                throw new IOException();
            }
            connection.requestWait();
            i += copyLength;
        }

        ByteBuffer buffer = ByteBuffer.allocate(64);
        UsbRequest requestRead = new UsbRequest();
        if (!requestRead.initialize(connection, this.inEndpoint)) {
            Logger2.error("HidTransport","initialize requestRead failed");
            requestRead.close();
            requestWrite.close();
            throw new IOException();
        }
        byte[] response;
        byte[] responseFrames = null;
        do {
            // Each attempt starts with no bytes, so unwrapResponse first returns null and at least
            // one 64-byte frame is read; frames are added until it returns a reply or throws.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (true) {
                try {
                    response = unwrapResponse(command, baos.toByteArray(), 64);
                } catch (IOException e) {
                    requestRead.close();
                    requestWrite.close();
                    throw e;
                }
                if (response != null) {
                    break;
                }
                buffer.clear();
                if (!requestRead.queue(buffer, 64)) {
                    requestRead.close();
                    requestWrite.close();
                    throw new IOException();
                }
                connection.requestWait();
                buffer.rewind();
                buffer.get(frameBuffer, 0, 64);
                Log.d("HidTransport","exchange part receive:" + ByteUtils.toHexString(frameBuffer));
                baos.write(frameBuffer, 0, 64);
            }
            baos.close();

            // response[0] is the reply's command byte; for an error reply, unwrapResponse puts the
            // first payload byte at index 3.
            if(response[0] == (byte) 0xbb){
                Logger2.debug("HidTransport","tag keep alive");
            }else if(response[0] == (byte) 0xbf){
                Logger2.debug("HidTransport","tag error");
                responseFrames = new byte[1];
                System.arraycopy(response,3,responseFrames,0,1);
                break;
            }else if(response[0] == (byte) 0x90
                    || response[0] == (byte) 0x83
                    || response[0] == (byte) 0x81
                    || response[0] == (byte) 0x86
                    || response[0] == (byte) 0x84
                    || response[0] == (byte) 0x88){
                Logger2.debug("HidTransport","tag :" + String.format("%x",response[0]));
                int length = ByteUtils.readShort(response, 1);
                // Rejects a length that is negative or longer than the bytes after the 3-byte
                // header.
                if (length < 0 || length > response.length - 3) {
                    requestWrite.close();
                    requestRead.close();
                    throw new IOException("Invalid response length");
                }
                responseFrames = new byte[length];
                System.arraycopy(response, 3, responseFrames, 0, length);
                break;
            }
            // Clearing response keeps the do-while running after a keep-alive or an unlisted first
            // byte.
            response = null;
        } while (response == null);
        Log.d("HidTransport","exchange all receive:" + ByteUtils.toHexString(responseFrames));
        requestWrite.close();
        requestRead.close();
        return responseFrames;
    }

    /**
     * Checks that the current channel still answers: an 8-byte random nonce goes out with 0x86 on
     * channelId, and the first 8 reply bytes must echo it, else an IOException is thrown and
     * channelId is left as it was.
     */
    public void resetChannel() throws IOException {
        Log.d("HidTransport","reset channel");
        byte[] channelInitNonce = new byte[8];
        this.random.nextBytes(channelInitNonce);
        byte[] response = this.exchange((byte) 0x86, channelInitNonce);
        if (response == null || response.length < 8) {
            throw new IOException("Invalid channel initialization");
        }
        byte[] nonce = new byte[8];
        System.arraycopy(response, 0, nonce, 0, 8);
        if (!Arrays.equals(channelInitNonce, nonce)) {
            throw new IOException("Invalid channel initialization");
        }
        Log.d("HidTransport","Reset success");
    }

    /**
     * Rebuilds a reply from the frames read so far, or returns null when more bytes are needed.
     * The first frame holds a 4-byte channel, the command at 4, a 2-byte length at 5 and up to
     * packetSize minus 7 payload bytes. Each later frame holds the channel, an index counting from
     * 0 and up to packetSize minus 5 bytes. Example with 64 and length 100: 57 bytes come from the
     * first frame, then index 0 at offset 68 and 43 bytes from offset 69.
     */
    public byte[] unwrapResponse(byte command,byte[] response,int packetSize) throws IOException {
        Logger2.debug("HidTransport","unwrapResponse:" + ByteUtils.toHexString(response));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (response != null && response.length >= 7) {
            int readChannel = ByteUtils.readInt(response, 0);
            // A frame on another channel fails the whole read, keep-alive frames included.
            if (readChannel != channelId) {
                Logger2.debug("HidTransport","unwrapResponse failed! readChannel:" + readChannel + " cacheChannel:" + channelId);
                throw new IOException("Invalid channel");
            }

            if(response[4] == command){

                baos.write(command);
                short length = ByteUtils.readShort(response, 5);
                if (length < 0) {
                    throw new IOException("Invalid length");
                }
                if (response.length < (length + 7)) {
                    return null;
                }
                byte[] tmp = new byte[2];
                ByteUtils.writeShort(tmp,(short) 0, length);
                baos.write(tmp);
                int size = packetSize - 7 > length ? length : (packetSize - 7);
                baos.write(response, 7, size);
                // Stops when the payload bytes (output size minus the 3 header bytes) reach
                // length; running out of collected bytes returns null, so the caller reads another
                // frame.
                for (int processedLength = 7 + size, index = 0; baos.size() - 3 != length; ) {
                    if (processedLength == response.length) {
                        return null;
                    }

                    int channel = ByteUtils.readInt(response, processedLength);
                    processedLength += 4;
                    if (channel != channelId) {
                        Logger2.debug("HidTransport","channel check failed , readChannel:" + channel + " channel:" + channelId);
                        throw new IOException("Invalid channel");
                    }
                    int offset = processedLength;
                    // The index must equal the number of continuation frames seen so far, so a
                    // dropped or reordered frame raises an IOException.
                    if (response[processedLength++] != index) {
                        Logger2.debug("HidTransport","index check failed , offset:" + offset + " index:" + index);
                        throw new IOException("Invalid sequence");
                    }
                    int maxLength = packetSize - 5;
                    int copyLength = length - baos.size() + 3 > maxLength ? maxLength : (length - baos.size() + 3);
                    if (copyLength > response.length - processedLength) {
                        return null;
                    }
                    baos.write(response, processedLength, copyLength);
                    processedLength += copyLength;
                    index++;
                }
                return baos.toByteArray();
            }else{
                String errMsg = "";
                if(response[4] == (byte) 0xBF){
                    errMsg = "error in parse";
                }else if(response[4] == (byte) 0xBB){
                    errMsg = "keep alive response";
                }else{
                    throw new IOException("Invalid command");
                }
                Logger2.error("HidTransport",errMsg);
                // Bytes 4 to 7 of the frame are its command byte, its two length bytes and its
                // first payload byte.
                baos.write(response,4,4);
                return baos.toByteArray();
            }

        } else {
            return null;
        }
    }
    /**
     * Sends 0x88 with no body and only logs the result; a failure is logged and swallowed, so exec
     * still goes on.
     */
    public final void wink(){
        Logger2.debug("HidTransport","wink");
        try {
            Logger2.debug("HidTransport","wink result:" + ByteUtils.toHexString((this.exchange((byte) 0x88, null))));
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.warn("HidTransport","wink result failed",e);
        }
    }
    /**
     * Example with 64: a 100-byte body makes a 64-byte first frame (4+1+2+57) and a 48-byte
     * continuation (4+1+43), padded with 16 zeros to 128. A null or empty body gives only the 7
     * bytes of channel, command and a zero length.
     */
    public byte[] wrapRequest(byte command,byte[] requestBody,int packetSize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(ByteUtils.intToBytes(channelId));

        baos.write(command);
        // The header gives the full body length; continuation frames carry no length.
        baos.write(ByteUtils.shortToBytes((short) (requestBody == null ? 0 : requestBody.length)));
        if (requestBody != null && requestBody.length > 0) {
            int size = requestBody.length > packetSize - 7 ? packetSize - 7 : requestBody.length;
            baos.write(requestBody, 0, size);
            int numProcessed = size;
            byte index = 0;
            while (numProcessed != requestBody.length) {
                baos.write(ByteUtils.intToBytes(channelId));
                baos.write(index);
                index = (byte) (index + 1);

                // Continuation frames spend 5 bytes on channel and index, which leaves packetSize
                // minus 5 for data.
                int i3 = requestBody.length - numProcessed > packetSize - 5 ? packetSize - 5 : requestBody.length - numProcessed;
                baos.write(requestBody,numProcessed,i3);
                numProcessed += i3;
            }
            if (baos.size() % packetSize != 0) {
                int padLength = packetSize - (baos.size() % packetSize);

                byte[] padding = new byte[padLength];
                baos.write(padding, 0, padLength);
            }
        }
        return baos.toByteArray();
    }

    @Override
    public void prepare() throws WebAuthnException {
        statistic("usb",mCredentialRequest.getRequestJson());
        try {
            Log.d("HidTransport","Initializing channel");

            if (channelId != -1) {
                try {
                    this.resetChannel();
                    Logger2.debug("HidTransport","Old channel " + channelId);
                } catch (IOException e) {
                    Logger2.debug("HidTransport","Old channel rejected " + channelId);
                    channelId = -1;
                }
            }
            if (channelId == -1) {
                byte[] channelInitNonce = new byte[8];
                this.random.nextBytes(channelInitNonce);

                channelId = -1;

                // channelId is -1 here, so wrapRequest writes -1 as the channel and unwrapResponse
                // expects -1 back.
                byte[] response = this.exchange((byte) 0x86, channelInitNonce);
                if (response == null || response.length < 12) {
                    throw new IOException("Invalid channel initialization");
                }

                byte[] nonce = new byte[8];
                System.arraycopy(response, 0, nonce, 0, 8);

                if (!Arrays.equals(channelInitNonce, nonce)) {
                    throw new IOException("Invalid channel initialization");
                }
                // Bytes 8 to 11 of the reply become the channel for every later frame, in this
                // transport and in later ones.
                channelId = ByteUtils.readInt(response, 8);
                Log.d("HidTransport","New channel " + channelId);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WebAuthnException((byte) 11);
        }
    }

    /**
     * The endpoints are cleared before closing; errors while closing are printed and not rethrown.
     */
    public void stop() {
        Logger2.info("HidTransport","stop()");
        inEndpoint = null;
        outEndpoint = null;
        try{
            closeTransport();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
