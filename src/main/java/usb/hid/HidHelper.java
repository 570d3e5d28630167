/*
 * Finds a USB HID interface whose report descriptor holds two fixed values, and opens it.
 * openHidDevice tries each interface in turn: it opens a connection, reads up to 256 descriptor
 * bytes and asks getLengthForTag8 and getLengthForTag4 for the data of the first matching short
 * items. findLength walks the item headers and readLengthField decodes the data of the item it
 * matched. On a match the connection and endpoints go to a new HidTransport; on a miss the
 * connection is released and closed.
 */
package usb.hid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.util.ByteUtils;
import app.util.Logger2;

public class HidHelper {
    /**
     * Reads a little-endian value from the bytes after the prefix byte at bp. If the field would
     * reach bLen, it returns 0. Any size other than 1, 2, 3 or 4 also gives 0, and sizes 3 and 4 read four
     * bytes. Example: bytes 06 D0 F1 at bp 0 with size 2 give 0xF1D0.
     */
    public static int readLengthField(byte[] bArr, int bLen,int localTagLenFieldSize, int bp) {
        int iLen = 0;
        if (bp + localTagLenFieldSize >= bLen) {
            return 0;
        }
        switch(localTagLenFieldSize) {
            case 1:
                iLen = bArr[bp + 1] & 255;
                break;
            case 2:
                iLen = bArr[bp + 2] & 255;
                iLen = (iLen << 8) | (bArr[bp + 1] & 255);
                break;
            case 3:
            case 4:
                iLen = bArr[bp + 4] & 255;
                iLen = (iLen << 8) | (bArr[bp + 3] & 255);
                iLen = (iLen << 8) | (bArr[bp + 2] & 255);
                iLen = (iLen << 8) | (bArr[bp + 1] & 255);
                break;
            default:
                break;
        }
        return iLen;
    }
    public static int getLengthForTag8(byte[] bytes){
        return findLength(bytes,bytes.length,true);
    }
    public static int getLengthForTag4(byte[] bytes){
        return findLength(bytes,bytes.length,false);
    }
    /**
     * Walks item headers from offset 0 and returns the data of the first item whose prefix byte,
     * with its low two bits masked, equals 4 (tag8 false) or 8 (tag8 true), or -1 if none is
     * found. Example: for 06 D0 F1 09 01, tag 4 matches at offset 0 and gives 0xF1D0; tag 8 skips
     * 1+2 bytes and reads 0x01 at offset 3.
     */
    public static int findLength(byte[] bytes, int iBytes, boolean tag8){
        int bp = 0;
        while(bp < iBytes) {
            final short bv0 = (short)(bytes[bp + 0] & 0xFF);

            short tag = (short)(bv0&0b11111100);

            int nLenFieldsBytes = 0 ;
            int headerSize = 1;

            short bType = (short)(bv0&0b11110000);

            // A prefix with high nibble F takes its size from the next byte, or 0 if that byte is
            // past the end; any other prefix keeps its size code in the low two bits.
            int localTagLenFieldSize = bType == 0xF0 ? (bp+1 < iBytes) ? (bytes[bp+1] & 0xFF) : 0 : (bv0&0b11);
            if (bType == 0xF0) {
                // long item: the data size follows the prefix byte and the header takes 3 bytes
                nLenFieldsBytes = localTagLenFieldSize;
                headerSize = 3;
            } else {
                switch(localTagLenFieldSize) {
                    case 0:
                        nLenFieldsBytes = 0;
                        break;
                    case 1:
                        nLenFieldsBytes = 1;
                        break;
                    case 2:
                        nLenFieldsBytes = 2;
                        break;
                    // Size code 3 means four data bytes, so the walk skips 4 and readLengthField
                    // reads 4.
                    case 3:
                        nLenFieldsBytes = 4;
                        break;
                }
            }
            if(tag==4 && !tag8 || tag==8 && tag8){
                return readLengthField(bytes,iBytes,nLenFieldsBytes,bp);
            }
            // Zero bytes parse as one-byte items of size 0, so an all-zero buffer walks to the end
            // and yields -1.
            bp += headerSize + nLenFieldsBytes;

        }
        return -1;
    }
    public static HidTransport openHidDevice(UsbManager usbManager, UsbDevice usbDevice) {
        Logger2.info("HidHelper","open");
        if (usbDevice != null) {
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                // With several endpoints in one direction, the last one seen is kept; a direction
                // with no endpoint stays null.
                UsbEndpoint in = null,out = null;
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        Logger2.debug("HidHelper","in size:" + usbEndpoint.getMaxPacketSize());
                        in = usbEndpoint;
                    } else {
                        Logger2.debug("HidHelper","out size:" + usbEndpoint.getMaxPacketSize());
                        out = usbEndpoint;
                    }

                }
                // Each interface gets its own connection, claimed with force so that a kernel
                // driver is detached first.
                UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
                usbDeviceConnection.claimInterface(usbInterface, true);
                byte[] descriptor = new byte[256];
                try {
                    // read the HID report descriptor of this interface
                    usbDeviceConnection.controlTransfer(0x81, 0x06, 0x2200, usbInterface.getId(), descriptor, 256, 2000);
                    Logger2.debug("HidHelper","descriptor:" + ByteUtils.toHexString(descriptor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger2.debug("HidHelper","controlTransfer finish");
                // Both items must match. The returned transport then owns the open connection and
                // must close it.
                if(getLengthForTag8(descriptor) == 0x01 && (getLengthForTag4(descriptor) == 0xF1D0)){
                    Logger2.debug("HidHelper","fido device");
                    return new HidTransport(usbDeviceConnection,usbInterface,in,out);
                }else{
                    Logger2.debug("HidHelper","not fido device");
                    usbDeviceConnection.releaseInterface(usbInterface);
                    usbDeviceConnection.close();
                }
            }
        }
        return null;
    };
}
