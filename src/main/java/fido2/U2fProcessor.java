/*
 * Turns WebAuthn registration and sign requests into device messages sent through a Transport,
 * then builds WebAuthn responses from the parsed replies. process picks register or authenticate
 * by request type. Both get the client data JSON and hash from the ClientDataProcessor, take a
 * SHA-256 of the relying party id, and use sendData for every exchange. Status words are compared
 * as signed shorts: -28672 is 0x9000, 27013 is 0x6985 and 27392 is 0x6B00. checkAuthPolicy sends a
 * type 7 message laid out like an authentication and returns only its status; authenticate calls
 * it on HID transports, and register calls it for the exclude list.
 */
package fido2;

import app.attest.AttestationObject;
import app.attest.CertificateChain;
import app.attest.CborConverter;
import app.attest.DeviceInfoMessage;
import app.attest.EncryptedBlob;
import app.attest.HandleMessage;
import app.attest.AuthResponse;
import app.attest.RegisterResponse;
import app.attest.ResetMessage;
import app.attest.SignatureData;

import android.os.SystemClock;
import android.util.Log;

import app.transport.Transport;

import app.util.ByteUtils;
import app.util.Logger2;

import fido.client.api.ErrorException;

import co.nstant.in.cbor.CborException;

import usb.hid.HidTransport;


import webauthn.AssertionResponse;
import webauthn.AttestationResponse;
import webauthn.ClientResponse;
import webauthn.BaseRequest;
import webauthn.RegisterRequest;
import webauthn.SignRequest;

import webauthn2.AuthenticatorSelectionCriteria;
import webauthn2.CoseAlgorithm;
import webauthn2.CoseKey2;
import webauthn2.CredentialDescriptor;
import webauthn2.UserVerificationRequirement;
import webauthn2.PubKeyCredParam;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class U2fProcessor {
    /**
     * Shared by every exchange. authenticate also checks its runtime type to decide whether to run
     * the type 7 pre-check.
     */
    public final Transport transport;
    public final ClientDataProcessor clientDataProcessor;

    public U2fProcessor(Transport transport, ClientDataProcessor clientDataProcessor) {
        this.transport = transport;
        this.clientDataProcessor = clientDataProcessor;
    }

    /**
     * 处理鉴权请求 ，返回结果
     */
    public AssertionResponse authenticate(SignRequest signReq) throws ErrorException, WebAuthnException {
        Logger2.info("U2FProcessor","authenticate operate");
        AssertionResponse result = null;
        List<CredentialDescriptor> allowCredentialDescriptorList = signReq.getAllowList();

        // A null or empty allow list is rejected with error 43 before any client data is processed
        // or anything is sent.
        if (allowCredentialDescriptorList == null || allowCredentialDescriptorList.size() == 0) {
            Logger2.warning("U2FProcessor","authenticate failed , allow list is empty");
            throw new WebAuthnException((byte) 43);
        }
        ClientDataProcessor.ClientDataResult processResult;
        // The one client data hash produced here is the nonce of every message in the loop, so all
        // credentials are tried against the same client data.
        processResult = clientDataProcessor.processRequest(signReq);
        byte[] clientDataJSONBytes = processResult.getClientDataJson();
        byte[] clientDataHash = processResult.getClientDataHash();

        //计算rpIdHash
        byte[] rpIdHashBytes;
        // Unlike in register, a missing SHA-256 provider makes this method return null instead of
        // throwing.
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            rpIdHashBytes = digest.digest(ByteUtils.toUtf8Bytes(signReq.getRpId()));
            Logger2.info("U2FProcessor","authenticate rpIdHash finish");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e("U2FProcessor", "hash encodeBytes failed!!!");
            return null;
        }
        //循环尝试
        for (CredentialDescriptor allowEntry : allowCredentialDescriptorList) {
            Logger2.info("U2FProcessor","authenticate credential");
            boolean check = true;
            // Only HID transports run the type 7 pre-check. Any status other than 0x9000 or 0x6985
            // skips this credential without sending the type 3 message, while other transports go
            // straight to that message.
            if( transport instanceof HidTransport ){
                Logger2.info("U2FProcessor","authenticate usb,checkpolicy first");
                short status = checkAuthPolicy(allowEntry.id,clientDataHash,rpIdHashBytes);

                Logger2.info("U2FProcessor","authenticate usb,checkpolicy status:"+status);
                // 0x9000 成功，0x6985 条件不满足
                if( status != -28672 && status != 27013 ){
                    check = false;
                }else{
                    Logger2.info("U2FProcessor","check success , go on this");
                }
            }
            if( check ) {
                Logger2.info("U2FProcessor", "begin authenticate");
                //发送认证请求
                HandleMessage handleMessage = new HandleMessage();
                // A type 3 request is sent, so the user must confirm presence. A 0x6B00 (27392)
                // answer causes the same message to be resent as type 3.
                handleMessage.type = 3;
                // nonce carries the client data hash, challenge the rpId hash and payload the
                // credential id, the same layout checkAuthPolicy uses.
                handleMessage.nonce = clientDataHash;
                handleMessage.challenge = rpIdHashBytes;
                handleMessage.payload = allowEntry.id;
                byte[] auth = sendData(handleMessage);
                AuthResponse akResponse = new AuthResponse();
                akResponse.parse(auth);
                //处理鉴权结果
                Logger2.info("U2FProcessor", "authenticate result:" + akResponse.status);

                // 0x6B00
                if (akResponse.status == 27392) {
                    handleMessage.type = 3;
                    auth = sendData(handleMessage);
                    // A fresh AuthResponse replaces the first one, so the checks below see only
                    // the second reply.
                    akResponse = new AuthResponse();
                    akResponse.parse(auth);
                    Logger2.info("U2FProcessor", "authenticate2 result:" + akResponse.status);
                }

                // While the device answers 0x6985, the identical message is resent every 200 ms
                // until the status changes; the client's timeout or cancel stops the transport.
                while (akResponse.status == 27013) {
                    Logger2.info("U2FProcessor", "6985 , need process again");
                    SystemClock.sleep(200);
                    akResponse.parse(sendData(handleMessage));
                    Logger2.info("U2FProcessor", "authenticate2 result again:" + akResponse);
                }

                // Any final status other than 0x9000 leaves result unchanged and moves on to the
                // next credential.
                if (akResponse.status == -28672) {
                    byte flags = akResponse.userPresence;
                    // Only bits 0 and 1 of the device's userPresence byte are kept; for example,
                    // 0x05 becomes 0x01.
                    byte newFlags = (byte) ((flags & 2) | (flags & 1)); //1 up & 2 uv

                    int counter = akResponse.counter;
                    // The fourth argument, which register fills with the credential blob, stays
                    // null here, as does the fifth.
                    SignatureData signatureData = new SignatureData(rpIdHashBytes, newFlags, counter, null, null);

                    byte[] authData = null;
                    try {
                        authData = signatureData.toBytes();
                    } catch (CborException e) {
                        e.printStackTrace();
                        Logger2.info("U2FProcessor", "authenticate failed by cbor");
                        // A CBOR failure ends the whole call with error 16 instead of moving on to
                        // the next credential.
                        throw new WebAuthnException((byte) 16);
                    }
                    result = new AssertionResponse(clientDataJSONBytes, authData, akResponse.signature, allowEntry.id);
                } else {

                    Logger2.info("U2FProcessor", "authenticate failed , go on");
                }
            }else {
                Logger2.info("U2FProcessor", "check failed , go on next");
            }
        }
        // Error 127 is raised when no credential got a 0x9000 reply, including when every HID
        // pre-check was rejected.
        if (result == null) {
            Logger2.warning("U2FProcessor", "authenticate failed by all");
            throw new WebAuthnException((byte) 127); //没有这个credential
        } else {
            Logger2.info("U2FProcessor", "authenticate end");
            return result;
        }
    }

    /**
     * Builds the same fields as an authentication message but with type 7, and returns the parsed
     * status without reading any other field. Callers treat 0x9000 and 0x6985 alike.
     */
    public final short checkAuthPolicy(byte[] credentialId, byte[] clientDataHash, byte[] rpIdHashBytes) throws WebAuthnException {
        Logger2.info("U2FProcessor","checkAuthPolicy operate");

        HandleMessage handleMessage = new HandleMessage();
        handleMessage.type = 7;
        handleMessage.nonce = clientDataHash;
        handleMessage.challenge = rpIdHashBytes;
        handleMessage.payload = credentialId;

        byte[] response = sendData(handleMessage);
        AuthResponse resp = new AuthResponse();
        resp.parse(response);
        Logger2.info("U2FProcessor","checkAuthPolicy end");
        return resp.status;
    }

    /**
     * 获取版本
     */
    public boolean getVersion() throws WebAuthnException {
        // Sends a ResetMessage and reads the reply as version text followed by a two-byte status.
        // For an 8-byte reply, bytes 0 to 5 are the text and bytes 6 and 7 are the status.
        Logger2.info("U2FProcessor","getVersion operate");
        ResetMessage resetMessage = new ResetMessage();
        byte[] response = sendData(resetMessage);
        //取返回的最后两位判断成功失败
        if (response != null && response.length >= 2) {
            int len = response.length;
            int respCode = ByteUtils.readShort(response, len - 2);
            if (respCode == -28672) {
                byte[] version = Arrays.copyOfRange(response, 0, len - 2);
                String versionString = new String(version, StandardCharsets.UTF_8);
                Logger2.info("U2FProcessor","version:"+versionString);
                // Returns true only when the status is 0x9000 and the text is exactly U2F_V2. A
                // null reply, one shorter than two bytes, or any other status falls through to
                // false.
                return "U2F_V2".equals(versionString);
            }
        }
        Logger2.info("U2FProcessor","getVersion end failed");
        return false;
    }

    /**
     * 注册或者认证处理
     *  @param request 请求信息
     * @return 响应，分为注册响应和认证响应
     */
    public ClientResponse process(BaseRequest request) throws ErrorException, WebAuthnException {

        // Stays null when the request is neither a RegisterRequest nor a SignRequest, so callers
        // get null rather than an exception.
        ClientResponse response = null;

        if( request instanceof RegisterRequest ){
            response = register((RegisterRequest) request);
        }
        if( request instanceof SignRequest ){
            //异常喷出来
            response = authenticate((SignRequest) request);
        }

        return response;
    }

    /**
     * 处理注册请求
     */
    public AttestationResponse register(RegisterRequest registerReq) throws ErrorException, WebAuthnException {
        Logger2.info("U2FProcessor","register operate");
        //先拦截
        if( registerReq.getAuthenticatorSelection() != null ){
            Logger2.info("U2FProcessor","register operate check selection");
            // A required resident key or required user verification is refused with error 43
            // before any device message is sent. A null selection or null fields skip these
            // checks.
            AuthenticatorSelectionCriteria asc = registerReq.getAuthenticatorSelection();
            //判断requireResidentKey
            if( asc.getRequireResidentKey() != null && asc.getRequireResidentKey() ){
                Logger2.info("U2FProcessor","register operate check selection failed by resident key");
                throw new WebAuthnException((byte) 43); //不满足
            }
            //判断uvPolicy
            if( asc.getUserVerification() != null && asc.getUserVerification() == UserVerificationRequirement.REQUIRED ){
                Logger2.info("U2FProcessor","register operate check selection failed by uv");
                throw new WebAuthnException((byte) 43); //不满足
            }
        }
        //判断options
        if( registerReq.getPubKeyCredParams() != null ){
            Logger2.info("U2FProcessor","register operate check options");
            // A null parameter list skips the algorithm check. A non-null list without ES256,
            // including an empty list, fails with error 43.
            boolean check = false;
            List<PubKeyCredParam> params = registerReq.getPubKeyCredParams();
            if (params != null) {
                Logger2.info("U2FProcessor", "register operate alg check");
                for (PubKeyCredParam param : params) {
                    if( param.alg == CoseAlgorithm.ES256 ){
                        Logger2.info("U2FProcessor","register operate alg fit");
                        check = true; //check 正确
                        break;
                    }
                }
                if( !check ){
                    Logger2.info("U2FProcessor","register operate alg failed");
                    throw new WebAuthnException((byte) 43);
                }
            }
        }

        //构造deviceInfoMessage
        DeviceInfoMessage dim = new DeviceInfoMessage();
        ClientDataProcessor.ClientDataResult clientDataResult;
        clientDataResult = clientDataProcessor.processRequest(registerReq);
        byte[] clientDataJSONBytes = clientDataResult.getClientDataJson();
        //appId 就是 clientDataHash
        byte[] clientDataHash = clientDataResult.getClientDataHash();
        // The generate message carries the client data hash as appId and the rpId hash as
        // challenge.
        dim.appId = clientDataHash;

        //rpIdHashBytes， 作为challenge参数
        byte[] rpIdHashBytes;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            rpIdHashBytes = digest.digest(ByteUtils.toUtf8Bytes(registerReq.getRp().id));
            dim.challenge = rpIdHashBytes;
            Logger2.info("U2FProcessor","rpIdHash finish");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e("U2FProcessor", "hash encodeBytes failed!!!");
            throw new WebAuthnException((byte) 127);
        }

        //比对excludeList
        if( registerReq.getExcludeList() != null ){
            Logger2.info("U2FProcessor","exclude list check");
            List<CredentialDescriptor> excludeList = registerReq.getExcludeList();
            if (excludeList != null) {
                for (CredentialDescriptor entry : excludeList) {
                    Logger2.info("U2FProcessor","exclude check");
                    // A 0x9000 or 0x6985 for any exclude entry aborts with error 25 before the
                    // generate message is sent; other statuses let the loop continue.
                    short status = checkAuthPolicy(entry.id,clientDataHash,rpIdHashBytes);

                    if( status == -28672 || status == 27013 ){
                        Logger2.warning("U2FProcessor","exclude check failed");
                        throw new WebAuthnException((byte) 25);
                    }
                }
            }
            Logger2.info("U2FProcessor","exclude check finish");
        }

        //调用generate
        byte[] generateResponse = sendData(dim);
        //给出uncompressed public key，作为credentialPublicKey
        RegisterResponse akResponse = new RegisterResponse();
        // The reply supplies keyHandle, publicKey, signature and certificate, which are read below
        // only after the status is 0x9000.
        akResponse.parse(generateResponse);

        Logger2.info("U2FProcessor", "recv:" + akResponse);
        // A 0x6985 answer makes the same generate message be resent every 200 ms until the status
        // changes. Anything that then differs from 0x9000 ends with 127.
        while( akResponse.status == 27013 ){
            Logger2.info("U2FProcessor", "6985 , need process again");
            SystemClock.sleep(200);
            akResponse.parse(sendData(dim));
            Logger2.info("U2FProcessor", "recv again:" + akResponse);
        }
        if( akResponse.status != -28672  ){
            //出现了错误则返回错误
            Logger2.warning("U2FProcessor", "akResponse is success,status:" + akResponse.status);

            throw new WebAuthnException((byte) 127);
        }
        // The key handle becomes the credential id, used both inside the encrypted blob and in the
        // returned response.
        byte[] credentialId = akResponse.keyHandle;
        Logger2.info("U2FProcessor","credentialId:"+ByteUtils.toHex(credentialId));

        byte[] userPublicKey = akResponse.publicKey;

        //convert  ByteArray to COSE key
        if( userPublicKey[0] != 0x4 ){
            Logger2.warning("U2FProcessor", "parse userPublicKey failed,not uncompressed");
            throw new WebAuthnException((byte) 16);
        }

        // The key must be uncompressed: a 0x04 prefix followed by a 32-byte x and a 32-byte y.
        // Bytes 1 to 32 fill x and bytes 33 to 64 fill y, and an array shorter than 65 bytes
        // throws ArrayIndexOutOfBoundsException.
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        //忽略0x04
        for( int i=1;i<33;i++ ){
            x[i-1] = userPublicKey[i];
        }
        for( int i=33;i<65;i++ ){
            y[i-33] = userPublicKey[i];
        }
        //算法都写死了
        CoseKey2 ck = new CoseKey2(CoseAlgorithm.ES256,x,y);

        byte[] salt = new byte[16]; //暂时不用
        // The credential id and COSE key travel inside the encrypted blob that becomes part of the
        // authenticator data.
        EncryptedBlob encryptedBlob  = new EncryptedBlob(salt,credentialId,ck);
        // Flags 65 is 0x41, which sets bits 0 and 6: WebAuthn authenticator data defines these as
        // user present and attested credential data included. The counter is 0.
        SignatureData signatureData = new SignatureData(rpIdHashBytes,(byte) 65,0,encryptedBlob,null);

        // The device's signature and certificate form the attestation statement.
        CertificateChain certificateChain = new CertificateChain(akResponse.signature, akResponse.certificate,null);
        AttestationObject attestationObject = new AttestationObject();
        attestationObject.attStmt = certificateChain;
        attestationObject.authData = signatureData;
        attestationObject.fmt = "fido-u2f"; //暂时找不到其他fmt

        byte[] attestationObjectBytes;
        try {
            attestationObjectBytes = attestationObject.toCbor();
        } catch (CborException e) {
            e.printStackTrace();
            Logger2.error("U2FProcessor","attestationObject failed",e);
            throw new WebAuthnException((byte) 16);
        }

        //构造key
        AttestationResponse response = new AttestationResponse(clientDataJSONBytes, attestationObjectBytes, credentialId);
        Logger2.info("U2FProcessor","register end");

        return response;
    }

    /**
     * 封装通讯指令，错误码返回失败
     * @throws WebAuthnException 发送失败
     */
    public final byte[] sendData(CborConverter command) throws WebAuthnException {
        Logger2.debug("U2FProcessor","sendData");
        try {
            // Every exchange goes through transport.exec with a first argument of 0, and a
            // CborException is turned into error 16.
            return transport.exec((byte) 0, command);
        } catch (CborException e) {
            e.printStackTrace();
            throw new WebAuthnException((byte) 16);
        }
    }
}
