/*
 * Splits a decrypted frame into its type byte and body, and builds outgoing frames. For a request,
 * the second byte of a CTAP frame picks the CBOR parser and records protocolVersion. For a
 * response, the bytes after the type are kept raw. Empty input, unknown types or parse failures
 * leave fields at their defaults or null.
 */
package cable.protocol;

import app.attest.CborConverter;
import app.attest.ClientInfoMessage;
import app.attest.Credential;
import app.util.ByteUtils;
import app.util.Logger2;

public class MessageProtocol {
    public  MessageType type;
    public CborConverter message;
    public byte command;
    public byte[] payload;

    public byte protocolVersion;

    /**
     * <pre>
     *   message<br/>
     *   This first byte of a message denotes its type. There
     *   are three message types:<br/>
     *     00:		shutdown request<br/>
     *     01:		ctap message<br/>
     *     02:		update message<br/>
     * </pre>
     * @param message    ctap msg
     */
    public MessageProtocol(boolean isRequest, byte[] message){
        // Null or empty input leaves type null, message null and protocolVersion 0.
        if(null == message || message.length == 0){
            return;
        }
        // fromCode returns null for bytes other than 0x00, 0x01 and 0x02, so the later comparisons
        // with CTAP fail.
        type = MessageType.fromCode(message[0]);
        if(isRequest){
            // The frame needs a type byte, a selector and at least one CBOR byte. Example: {0x01,
            // 0x02, cbor...} parses the cbor as a ClientInfoMessage and sets protocolVersion to 2.
            if(type == MessageType.CTAP && message.length > 2){
                try {
                    byte[] clientRequest = new byte[message.length - 2];
                    System.arraycopy(message, 2, clientRequest, 0, clientRequest.length);
                    switch (message[1]){
                        case 0x01:
                            this.message = new Credential();
                            this.message.parse(clientRequest);
                            protocolVersion = 1;
                            break;
                        case 0x02:
                            this.message = new ClientInfoMessage();
                            this.message.parse(clientRequest);
                            protocolVersion = 2;
                            break;
                        // Other selector values leave message null and protocolVersion 0.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Logger2.error("MessageProtocol", "MessageProtocol Exception", e);
                    this.message = null;
                }
            }
        }else{
            // payload keeps every byte after the type, so its first byte is the same value stored
            // in command.
            if(type == MessageType.CTAP && message.length > 1){
                this.payload = new byte[message.length - 1];
                System.arraycopy(message, 1, payload, 0, payload.length);
                command = message[1];
            }

        }
    }

    /**
     * Prefixes the CTAP message type and the command byte to the payload.
     */
    public static byte[] encodeCommand(byte command, byte[] unencryptedCbor){
        // The result is {0x01, command} followed by the CBOR, or only those two bytes when the
        // CBOR is null.
        byte[] commandmessage = {MessageType.codeOf(MessageType.CTAP), command};
        if(null != unencryptedCbor){
            commandmessage = ByteUtils.concat(commandmessage, unencryptedCbor);
        }
        return commandmessage;
    }

    /**
     * Prefixes the CTAP message type to the payload.
     */
    public static byte[] encodeCtap(byte[] plaintextCbor){
        // Unlike encodeCommand, this needs a non-null argument, because reading its length throws
        // on null.
        byte[] messageHeader = new byte[plaintextCbor.length + 1];
        messageHeader[0] = MessageType.codeOf(MessageType.CTAP);
        System.arraycopy(plaintextCbor, 0, messageHeader, 1, plaintextCbor.length);
        return messageHeader;
    }


    public MessageType getType(){
        return type;
    }

    public CborConverter getMessage(){
        return message;
    }

    public byte[] getPayload(){
        return  payload;
    }


    public enum  MessageType{
        SHUTDOWN(((byte) 0x00)),CTAP(((byte) 0x01)), UPDATE(((byte) 0x02));

        public final byte code;

        MessageType(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }

        public static byte codeOf(final MessageType messageType) {
            return messageType.getCode();
        }

        /**
         * Linear search over the three constants; an unmatched code returns null instead of
         * throwing.
         */
        public static MessageType fromCode(byte code){
            for(MessageType value:values()){
                if(value.getCode() == code){
                    return value;
                }
            }
            return null;
        }
    }

}
