/*
 * Produces the WebAuthn client data JSON and its SHA-256 hash for registration and sign requests
 * made by a given package. processRequest dispatches on the request class to processCreateRequest
 * or processGetRequest, which differ only in the type string and request class. Each first asks
 * isUsingLinkFormat. In link format, an AndroidClientData with the package's facet id as origin
 * and the package name is serialised. Otherwise a client data hash already on the request is
 * returned with null JSON. Only when that hash is absent or empty is a CollectedClientData built,
 * with an origin from getOrigin and the request's token binding.
 */
package fido2;

import android.content.Context;
import android.text.TextUtils;

import app.fido.FidoUtil;
import app.util.ByteUtils;
import app.util.JsonHelper;
import app.util.Logger2;

import fido.client.api.ErrorException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import webauthn.AndroidClientData;
import webauthn.BaseRequest;
import webauthn.CollectedClientData;
import webauthn.ErrorCode;
import webauthn.RegisterRequest;
import webauthn.SignRequest;

public class ClientDataProcessor {
    public final Context context;
    public final String packageName;

    public ClientDataProcessor(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * In link format any client data hash carried by the request is ignored and recomputed from
     * the new JSON.
     */
    public final ClientDataResult processGetRequest(SignRequest request) throws ErrorException, WebAuthnException{
        byte[] result;
        byte[] clientDataHash;
        if(isUsingLinkFormat(request)) {
            byte[] challenge = request.getChallenge();
            AndroidClientData clientData = new AndroidClientData();
            clientData.challenge = ByteUtils.toBase64Url(challenge);
            clientData.origin = FidoUtil.getFacetId(context, packageName);
            clientData.androidPackageName = packageName;
            clientData.type = "webauthn.get";
            // The JSON is encoded with the platform default charset and hashed over exactly these
            // bytes, so both fields of the result match.
            result = JsonHelper.toJson(clientData).getBytes();
            clientDataHash = hashSha256(result);
        } else {
            clientDataHash = request.getClientDatHash();
            if(clientDataHash != null && clientDataHash.length != 0) {
                // A caller-supplied hash is passed through as-is; the result then has no JSON, so
                // consumers must allow a null getClientDataJson.
                result = null;
            } else {

                byte[] challenge = request.getChallenge();
                CollectedClientData clientData = new CollectedClientData();
                clientData.challenge = ByteUtils.toBase64Url(challenge);
                clientData.origin = getOrigin(request);
                clientData.tokenBinding = request.getTokenBinding();
                clientData.type = "webauthn.get";
                result = JsonHelper.toJson(clientData).getBytes();
                clientDataHash = hashSha256(result);
            }
        }

        return new ClientDataResult(result, clientDataHash);
    }

    /**
     * Any request that is neither a RegisterRequest nor a SignRequest, null included, fails with
     * code 2.
     */
    public ClientDataResult processRequest(BaseRequest request) throws ErrorException, WebAuthnException{
        if (request instanceof RegisterRequest) {
            return processCreateRequest((RegisterRequest) request);
        } else if (request instanceof SignRequest) {
            return processGetRequest((SignRequest) request);
        }
        throw new WebAuthnException((byte) 2, "getClientData failed by request error");
    }

    /**
     * Returns the 32-byte SHA-256 digest; a missing algorithm is logged and rethrown as an
     * ErrorException with code UNKNOWN.
     */
    public final byte[] hashSha256(byte[] clientDataJson) throws ErrorException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(clientDataJson);
        } catch (NoSuchAlgorithmException e) {
            Logger2.errorWithCause("ClientDataProcessor", "getClientDataHash NoSuchAlgorithmException", e);
            throw new ErrorException(ErrorCode.UNKNOWN, e.toString());
        }
    }

    public final String getOrigin(BaseRequest baseRequest) throws WebAuthnException {
        if(TextUtils.isEmpty(baseRequest.getOrigin())) {
            if (baseRequest instanceof RegisterRequest) {
                return "https://" + ((RegisterRequest) baseRequest).getRp().id;
            } else {
                if (baseRequest instanceof SignRequest) {
                    return "https://" + ((SignRequest) baseRequest).getRpId();
                }
                throw new WebAuthnException((byte) 2);
            }
        } else {
            return baseRequest.getOrigin();
        }
    }

    public final ClientDataResult processCreateRequest(RegisterRequest request) throws ErrorException, WebAuthnException{
        byte[] result;
        byte[] clientDataHash;
        if(isUsingLinkFormat(request)) {
            byte[] challenge = request.getChallenge();
            AndroidClientData clientData = new AndroidClientData();
            clientData.challenge = ByteUtils.toBase64Url(challenge);
            clientData.origin = FidoUtil.getFacetId(context, packageName);
            clientData.androidPackageName = packageName;
            clientData.type = "webauthn.create";
            result = JsonHelper.toJson(clientData).getBytes();
            clientDataHash = hashSha256(result);
        } else {
            clientDataHash = request.getClientDatHash();
            if(clientDataHash != null && clientDataHash.length != 0) {
                result = null;
            } else {

                byte[] challenge = request.getChallenge();
                CollectedClientData clientData = new CollectedClientData();
                clientData.challenge = ByteUtils.toBase64Url(challenge);
                clientData.origin = getOrigin(request);
                clientData.tokenBinding = request.getTokenBinding();
                clientData.type = "webauthn.create";
                result = JsonHelper.toJson(clientData).getBytes();
                clientDataHash = hashSha256(result);
            }
        }

        return new ClientDataResult(result, clientDataHash);
    }

    /**
     * An asset_link option that is present and a Boolean decides the format; a non-Boolean value
     * fails the cast, is logged and ignored. Without a usable option, link format is chosen
     * exactly when the request origin is empty, so a request with no options and a null origin
     * uses link format.
     */
    public final boolean isUsingLinkFormat(BaseRequest origin) {
        Map<String, Object> options = origin.getOptions();
        Boolean isUsingLinkFormat = null;
        if (options != null) {
            if (options.containsKey("asset_link")) {
                try {
                    isUsingLinkFormat = (Boolean) options.get("asset_link");
                } catch (Exception e) {
                    Logger2.errorWithCause("ClientDataProcessor", "isUsingLinkFormat", e);
                }
            }
        }

        if (isUsingLinkFormat == null) {
            isUsingLinkFormat = TextUtils.isEmpty(origin.getOrigin());
        }
        Logger2.info("ClientDataProcessor", "isUsingLinkFormat:" + isUsingLinkFormat);
        return isUsingLinkFormat;
    }

    public static class ClientDataResult {
        public final byte[] clientDataHash;
        public final byte[] clientDataJson;

        /**
         * Takes the JSON first and the hash second, the reverse of the field declaration order.
         */
        public ClientDataResult(byte[] clientDataJson, byte[] clientDataHash) {
            this.clientDataHash = clientDataHash;
            this.clientDataJson = clientDataJson;
        }

        public byte[] getClientDataHash() {
            return clientDataHash;
        }

        public byte[] getClientDataJson() {
            return clientDataJson;
        }
    }
}
