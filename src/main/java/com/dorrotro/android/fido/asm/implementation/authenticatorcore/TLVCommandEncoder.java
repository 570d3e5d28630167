package com.dorrotro.android.fido.asm.implementation.authenticatorcore;

import android.util.Base64;

import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKProcessor.AKRequestParams;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKProcessor.AKResponseParams;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKProcessor.AkAuthnrInfo;
import com.dorrotro.android.fido.asm.sdk.api.Version;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAKCommandEncoder;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticator;
import com.dorrotro.android.fido.asm.sdk.exception.ASMError;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes kernel commands and decodes kernel responses in the UAF authenticator command format:
 * little-endian 16-bit tag, 16-bit length, then the value; a command or response TLV holds its
 * fields as nested TLVs, and a response tag is its command tag plus 0x200.
 */
public class TLVCommandEncoder implements IAKCommandEncoder
{
    public static final short TAG_UAFV1_GETINFO_CMD = 0x3401;
    public static final short TAG_UAFV1_REGISTER_CMD = 0x3402;
    public static final short TAG_UAFV1_SIGN_CMD = 0x3403;
    public static final short TAG_UAFV1_DEREGISTER_CMD = 0x3404;
    public static final short TAG_UAFV1_ADD_AUTHENTICATOR_CMD = 0x3408;
    public static final short RESPONSE_OFFSET = 0x200;

    public static final short TAG_KEYHANDLE = 0x2801;
    public static final short TAG_USERVERIFY_TOKEN = 0x2802;
    public static final short TAG_APPID = 0x2803;
    public static final short TAG_KEYHANDLE_ACCESS_TOKEN = 0x2805;
    public static final short TAG_USERNAME = 0x2806;
    public static final short TAG_ATTESTATION_TYPE = 0x2807;
    public static final short TAG_STATUS_CODE = 0x2808;
    public static final short TAG_AUTHENTICATOR_METADATA = 0x2809;
    public static final short TAG_ASSERTION_SCHEME = 0x280A;
    public static final short TAG_TC_DISPLAY_CONTENT_TYPE = 0x280C;
    public static final short TAG_AUTHENTICATOR_INDEX = 0x280D;
    public static final short TAG_API_VERSION = 0x280E;
    public static final short TAG_AUTHENTICATOR_ASSERTION = 0x280F;
    public static final short TAG_TRANSACTION_CONTENT = 0x2810;
    public static final short TAG_AUTHENTICATOR_INFO = 0x3811;
    public static final short TAG_SUPPORTED_EXTENSION_ID = 0x2812;
    public static final short TAG_USERNAME_AND_KEYHANDLE = 0x3802;

    public static final short TAG_UAFV1_REG_ASSERTION = 0x3E01;
    public static final short TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    public static final short TAG_UAFV1_KRD = 0x3E03;
    public static final short TAG_UAFV1_SIGNED_DATA = 0x3E04;
    public static final short TAG_ATTESTATION_CERT = 0x2E05;
    public static final short TAG_SIGNATURE = 0x2E06;
    public static final short TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    public static final short TAG_KEYID = 0x2E09;
    public static final short TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    public static final short TAG_AAID = 0x2E0B;
    public static final short TAG_PUB_KEY = 0x2E0C;
    public static final short TAG_COUNTERS = 0x2E0D;
    public static final short TAG_ASSERTION_INFO = 0x2E0E;
    public static final short TAG_AUTHENTICATOR_NONCE = 0x2E0F;
    public static final short TAG_TRANSACTION_CONTENT_HASH = 0x2E10;

    /** Bits of the authenticator type in TAG_AUTHENTICATOR_METADATA. */
    public static final int TYPE_SECOND_FACTOR = 0x0001;
    public static final int TYPE_ROAMING_AUTHENTICATOR = 0x0002;
    public static final int TYPE_KEY_HANDLE_STORAGE = 0x0004;
    public static final int TYPE_BUILTIN_UI = 0x0008;
    public static final int TYPE_SETTINGS = 0x0010;
    public static final int TYPE_EXPECT_APPID = 0x0020;

    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /** Appends one TLV; a null value writes nothing. */
    public static void putTlv(ByteArrayOutputStream out, short tag, byte[] value)
    {
        if (value == null)
            return;
        out.write(tag & 0xFF);
        out.write((tag >> 8) & 0xFF);
        out.write(value.length & 0xFF);
        out.write((value.length >> 8) & 0xFF);
        out.write(value, 0, value.length);
    }

    /** The value of the first TLV with this tag among the TLVs of data, or null. */
    public static byte[] findTlv(byte[] data, short tag)
    {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= 4)
        {
            short t = in.getShort();
            byte[] value = new byte[in.getShort() & 0xFFFF];
            in.get(value);
            if (t == tag)
                return value;
        }
        return null;
    }

    private static byte[] u16(int value)
    {
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    @Override
    public byte[] encode(AKRequestParams request) throws ASMException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] index = new byte[] { request.authenticatorIndex };
        switch (request.cmd)
        {
            case TAG_UAFV1_GETINFO_CMD:
                break;
            case TAG_UAFV1_REGISTER_CMD:
                putTlv(body, TAG_AUTHENTICATOR_INDEX, index);
                putTlv(body, TAG_APPID, request.appID);
                putTlv(body, TAG_FINAL_CHALLENGE_HASH, request.finalChallenge);
                putTlv(body, TAG_USERNAME, request.userName);
                putTlv(body, TAG_ATTESTATION_TYPE, u16(request.attestationType));
                putTlv(body, TAG_KEYHANDLE_ACCESS_TOKEN, request.KHAccessToken);
                putTlv(body, TAG_USERVERIFY_TOKEN, request.userVerifyToken);
                break;
            case TAG_UAFV1_SIGN_CMD:
                putTlv(body, TAG_AUTHENTICATOR_INDEX, index);
                putTlv(body, TAG_APPID, request.appID);
                putTlv(body, TAG_FINAL_CHALLENGE_HASH, request.finalChallenge);
                putTlv(body, TAG_TRANSACTION_CONTENT, request.transaction);
                putTlv(body, TAG_KEYHANDLE_ACCESS_TOKEN, request.KHAccessToken);
                putTlv(body, TAG_USERVERIFY_TOKEN, request.userVerifyToken);
                for (byte[] keyHandle : request.keyHandles)
                    putTlv(body, TAG_KEYHANDLE, keyHandle);
                // The token built by AuthenticatorCore is already a sequence of TLVs.
                if (request.transactionConfirmationToken != null)
                    body.write(request.transactionConfirmationToken, 0, request.transactionConfirmationToken.length);
                break;
            case TAG_UAFV1_DEREGISTER_CMD:
                putTlv(body, TAG_AUTHENTICATOR_INDEX, index);
                putTlv(body, TAG_APPID, request.appID);
                putTlv(body, TAG_KEYID, request.keyID);
                putTlv(body, TAG_KEYHANDLE_ACCESS_TOKEN, request.KHAccessToken);
                break;
            case TAG_UAFV1_ADD_AUTHENTICATOR_CMD:
                putTlv(body, TAG_AAID, request.aaid);
                for (byte[] cert : request.attestationCerts)
                    putTlv(body, TAG_ATTESTATION_CERT, cert);
                break;
            default:
                throw new ASMException(ASMError.Error.NOT_SUPPORTED, "command " + request.cmd);
        }
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        putTlv(command, request.cmd, body.toByteArray());
        return command.toByteArray();
    }

    /**
     * Fields the response does not carry keep their defaults; unknown tags are skipped.
     */
    @Override
    public AKResponseParams decode(short cmd, byte[] response)
    {
        AKResponseParams params = new AKResponseParams();
        ByteBuffer outer = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN);
        if (outer.getShort() != (short) (cmd + RESPONSE_OFFSET))
            throw new IllegalArgumentException("Response does not answer command " + cmd);
        ByteBuffer in = ByteBuffer.wrap(response, 4, outer.getShort() & 0xFFFF).slice().order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= 4)
        {
            short tag = in.getShort();
            byte[] value = new byte[in.getShort() & 0xFFFF];
            in.get(value);
            switch (tag)
            {
                case TAG_STATUS_CODE:
                    params.statusCode = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    break;
                case TAG_API_VERSION:
                    params.info.apiVersion = value[0];
                    break;
                case TAG_AUTHENTICATOR_INFO:
                    params.info.authenticators.add(decodeAuthenticatorInfo(value));
                    break;
                case TAG_AUTHENTICATOR_ASSERTION:
                    params.assertion = Base64.encodeToString(value, B64);
                    byte[] krd = findTlv(value, TAG_UAFV1_REG_ASSERTION);
                    byte[] keyID = krd == null ? null : findTlv(findTlv(krd, TAG_UAFV1_KRD), TAG_KEYID);
                    if (keyID != null)
                        params.regToBeStored.keyID = Base64.encodeToString(keyID, B64);
                    break;
                case TAG_KEYHANDLE:
                    params.regToBeStored.keyHandle = Base64.encodeToString(value, B64);
                    break;
                case TAG_USERNAME_AND_KEYHANDLE:
                    params.usernames.add(new IAuthenticator.Username(
                            new String(findTlv(value, TAG_USERNAME), StandardCharsets.UTF_8),
                            Base64.encodeToString(findTlv(value, TAG_KEYHANDLE), B64), 0));
                    break;
                default:
                    break;
            }
        }
        return params;
    }

    private static AkAuthnrInfo decodeAuthenticatorInfo(byte[] data)
    {
        AkAuthnrInfo info = new AkAuthnrInfo();
        // The ASM JSON API version this ASM speaks.
        info.generalInfo.asmVersions.add(new Version((short) 1, (short) 0));
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= 4)
        {
            short tag = in.getShort();
            byte[] value = new byte[in.getShort() & 0xFFFF];
            in.get(value);
            ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            switch (tag)
            {
                case TAG_AUTHENTICATOR_INDEX:
                    info.generalInfo.authenticatorIndex = (short) (value[0] & 0xFF);
                    break;
                case TAG_AAID:
                    info.generalInfo.aaid = new String(value, StandardCharsets.UTF_8);
                    break;
                case TAG_AUTHENTICATOR_METADATA:
                    // type u16, max key handles u8, user verification u32, key protection u16,
                    // matcher protection u16, transaction confirmation display u16, algorithm u16
                    int type = v.getShort() & 0xFFFF;
                    info.additionalInfo.maxKeyHandle = v.get();
                    info.generalInfo.userVerification = v.getInt() & 0xFFFFFFFFL;
                    info.generalInfo.keyProtection = v.getShort();
                    info.generalInfo.matcherProtection = v.getShort();
                    info.generalInfo.tcDisplay = v.getShort();
                    info.generalInfo.authenticationAlgorithm = v.getShort();
                    info.generalInfo.isSecondFactorOnly = (type & TYPE_SECOND_FACTOR) != 0;
                    info.generalInfo.isRoamingAuthenticator = (type & TYPE_ROAMING_AUTHENTICATOR) != 0;
                    info.additionalInfo.keyHandleStoredInside = (type & TYPE_KEY_HANDLE_STORAGE) != 0;
                    info.additionalInfo.builtinEnrollUI = (type & TYPE_BUILTIN_UI) != 0;
                    info.additionalInfo.builtinSettingUI = (type & TYPE_SETTINGS) != 0;
                    info.generalInfo.hasSettings = info.additionalInfo.builtinSettingUI;
                    info.additionalInfo.expectAPPID = (type & TYPE_EXPECT_APPID) != 0;
                    break;
                case TAG_TC_DISPLAY_CONTENT_TYPE:
                    info.generalInfo.tcDisplayContentType = new String(value, StandardCharsets.UTF_8);
                    break;
                case TAG_ASSERTION_SCHEME:
                    info.generalInfo.assertionScheme = new String(value, StandardCharsets.UTF_8);
                    break;
                case TAG_ATTESTATION_TYPE:
                    info.generalInfo.attestationTypes.add(v.getShort());
                    break;
                case TAG_SUPPORTED_EXTENSION_ID:
                    info.generalInfo.supportedExtensionIDs.add(new String(value, StandardCharsets.UTF_8));
                    break;
                default:
                    break;
            }
        }
        return info;
    }
}
