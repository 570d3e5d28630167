package fido2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.SigningInfo;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialResponse;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.Looper;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateCredentialRequest;
import android.service.credentials.CredentialProviderService;
import android.service.credentials.GetCredentialRequest;

import org.robolectric.RuntimeEnvironment;

import app.util.ByteUtils;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.UnicodeString;
import fido.client.api.RequestSource;
import fido.facet.FacetIdsValidator;
import fido.facet.ValidateResult;
import fido2.request.CredentialRequest;
import fido2.request.Fido2IntentHandler;
import webauthn.ClientResponse;

import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Register and sign intents as a credential provider gets them, run by Fido2Processor against a
 * software CTAP2 authenticator; the replies are checked with the credential's public key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Fido2ProcessorTest {
    private static final String PKG = "com.example.rp";
    private static final String RP = "example.com";
    private static final String PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";

    private final Context context = RuntimeEnvironment.getApplication();
    private String pinAnswer;
    private int pickedIndex = -1;

    @Before
    public void setUp() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("30820101")};
        shadowOf(context.getPackageManager()).installPackage(info);
        FacetIdsValidator.getInstance().setConfig(new FacetIdsValidator.VendorValidateListener() {
            @Override
            public ValidateResult validateVendor(String serialNo, String id, String origin, String rpId) {
                ValidateResult result = new ValidateResult();
                result.setValid(RP.equals(id));
                return result;
            }

            @Override
            public ValidateResult validateVendorWithFingerprints(String serialNo, String id, String origin, String rpId, String[] fingerprints) {
                return null;
            }
        });
    }

    @Test
    public void registerThenSignVerifyWithTheCredentialKey() throws Exception {
        Ctap2Authenticator authenticator = new Ctap2Authenticator(null);
        byte[] createHash = Ctap2Authenticator.sha256("create".getBytes());
        JSONObject created = register(authenticator, "alice", createHash);

        byte[] attestationObject = ByteUtils.decode(created.getJSONObject("response").getString("attestationObject"));
        Map att = (Map) CborDecoder.decode(attestationObject).get(0);
        assertEquals("packed", ((UnicodeString) att.get(new UnicodeString("fmt"))).getString());
        byte[] authData = ((ByteString) att.get(new UnicodeString("authData"))).getBytes();
        Map attStmt = (Map) att.get(new UnicodeString("attStmt"));
        int idLength = ((authData[53] & 0xff) << 8) | (authData[54] & 0xff);
        byte[] credentialId = Arrays.copyOfRange(authData, 55, 55 + idLength);
        assertArrayEquals(ByteUtils.decode(created.getString("id")), credentialId);
        Map cose = (Map) CborDecoder.decode(Arrays.copyOfRange(authData, 55 + idLength, authData.length)).get(0);
        PublicKey key = Ctap2Authenticator.publicKey(((ByteString) cose.get(new NegativeInteger(-2))).getBytes(),
                ((ByteString) cose.get(new NegativeInteger(-3))).getBytes());
        assertTrue(verify(key, Ctap2Authenticator.concat(authData, createHash),
                ((ByteString) attStmt.get(new UnicodeString("sig"))).getBytes()));

        byte[] getHash = Ctap2Authenticator.sha256("get".getBytes());
        JSONObject assertion = sign(authenticator, "[{\"type\":\"public-key\",\"id\":\"" + created.getString("id") + "\"}]", getHash, false);
        assertEquals(created.getString("id"), assertion.getString("id"));
        JSONObject response = assertion.getJSONObject("response");
        assertTrue(verify(key, Ctap2Authenticator.concat(ByteUtils.decode(response.getString("authenticatorData")), getHash),
                ByteUtils.decode(response.getString("signature"))));
    }

    @Test
    public void signWithSeveralCredentialsUsesTheUsersPick() throws Exception {
        Ctap2Authenticator authenticator = new Ctap2Authenticator(null);
        register(authenticator, "alice", Ctap2Authenticator.sha256("a".getBytes()));
        register(authenticator, "bob", Ctap2Authenticator.sha256("b".getBytes()));
        pickedIndex = 1;
        byte[] getHash = Ctap2Authenticator.sha256("get".getBytes());

        JSONObject response = sign(authenticator, "[]", getHash, true).getJSONObject("response");

        Ctap2Authenticator.Cred bob = authenticator.creds.get(1);
        assertArrayEquals(bob.userId, ByteUtils.decode(response.getString("userHandle")));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(bob.keys.getPublic());
        verifier.update(Ctap2Authenticator.concat(ByteUtils.decode(response.getString("authenticatorData")), getHash));
        assertTrue(verifier.verify(ByteUtils.decode(response.getString("signature"))));
    }

    @Test
    public void pinProtectedAuthenticatorGoesThroughClientPin() throws Exception {
        Ctap2Authenticator authenticator = new Ctap2Authenticator("4321");
        pinAnswer = "4321";
        register(authenticator, "alice", Ctap2Authenticator.sha256("create".getBytes()));
        assertEquals(1, authenticator.creds.size());

        pinAnswer = "1111";
        CredentialRequest request = Fido2IntentHandler.retrieveRequest(RequestSource.PROVIDER,
                createIntent("carol"), PKG);
        Intent reply = run(request, authenticator);
        CreateCredentialException error = reply.getSerializableExtra(
                CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION, CreateCredentialException.class);
        assertNotNull(error);
        assertEquals(1, authenticator.creds.size());
    }

    @Test
    public void missingOrMalformedRequestGetsTheErrorReply() throws Exception {
        Intent noMessage = new Intent().putExtra("operation", "reg").putExtra("requestid", 7);
        Intent reply = errorReply(Fido2IntentHandler.retrieveRequest(RequestSource.PUBLIC, noMessage, PKG));
        assertEquals(7, reply.getIntExtra("requestid", 0));
        assertTrue(reply.getIntExtra("status", 0) != 0);

        Intent badJson = new Intent().putExtra("operation", "sign").putExtra("message", "{\"rpId\":");
        assertTrue(errorReply(Fido2IntentHandler.retrieveRequest(RequestSource.PUBLIC, badJson, PKG))
                .getIntExtra("status", 0) != 0);

        Intent malformed = createIntent("dave");
        ((CreateCredentialRequest) malformed.getParcelableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
                CreateCredentialRequest.class)).getData().putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", "{\"rp\":[");
        Intent providerReply = errorReply(Fido2IntentHandler.retrieveRequest(RequestSource.PROVIDER, malformed, PKG));
        assertNotNull(providerReply.getSerializableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION,
                CreateCredentialException.class));

        Intent noRequest = new Intent().putExtra("operation", "sign");
        assertNotNull(errorReply(Fido2IntentHandler.retrieveRequest(RequestSource.PROVIDER, noRequest, PKG))
                .getSerializableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION, Exception.class));
    }

    private Intent errorReply(CredentialRequest request) {
        assertNotNull(request.getError());
        return request.makeResponseException(request.getError());
    }

    private JSONObject register(Ctap2Authenticator authenticator, String user, byte[] hash) throws Exception {
        Intent intent = createIntent(user);
        ((CreateCredentialRequest) intent.getParcelableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
                CreateCredentialRequest.class)).getData().putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", hash);
        Intent reply = run(Fido2IntentHandler.retrieveRequest(RequestSource.PROVIDER, intent, PKG), authenticator);
        CreateCredentialResponse response = reply.getParcelableExtra(
                CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, CreateCredentialResponse.class);
        return new JSONObject(response.getData().getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"));
    }

    private Intent createIntent(String user) throws Exception {
        JSONObject options = new JSONObject()
                .put("rp", new JSONObject().put("id", RP).put("name", "Example"))
                .put("user", new JSONObject().put("id", ByteUtils.encode(user.getBytes())).put("name", user).put("displayName", user))
                .put("challenge", ByteUtils.encode("challenge".getBytes()))
                .put("pubKeyCredParams", new org.json.JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)))
                .put("attestation", "direct");
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", options.toString());
        data.putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", Ctap2Authenticator.sha256(user.getBytes()));
        return new Intent().putExtra("operation", "reg").putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
                new CreateCredentialRequest(caller(), PUBLIC_KEY, data));
    }

    private JSONObject sign(Ctap2Authenticator authenticator, String allowCredentials, byte[] hash, boolean pick) throws Exception {
        JSONObject options = new JSONObject().put("rpId", RP).put("challenge", ByteUtils.encode("challenge".getBytes()))
                .put("allowCredentials", new org.json.JSONArray(allowCredentials));
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", options.toString());
        data.putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", hash);
        List<CredentialOption> credentialOptions = Collections.singletonList(
                new CredentialOption.Builder(PUBLIC_KEY, data, data).build());
        Intent intent = new Intent().putExtra("operation", "sign").putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST,
                new GetCredentialRequest(caller(), credentialOptions));
        Intent reply = run(Fido2IntentHandler.retrieveRequest(RequestSource.PROVIDER, intent, PKG), authenticator);
        GetCredentialResponse response = reply.getParcelableExtra(
                CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE, GetCredentialResponse.class);
        return new JSONObject(response.getCredential().getData().getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"));
    }

    private static CallingAppInfo caller() {
        return new CallingAppInfo(PKG, new SigningInfo(), "https://" + RP);
    }

    /**
     * Runs the processor on a worker thread, as the executors do, answering its PIN and
     * credential prompts on the main looper.
     */
    private Intent run(CredentialRequest request, Ctap2Authenticator authenticator) throws Exception {
        assertNull(request.getError());
        Fido2Processor processor = new Fido2Processor(context, request, authenticator);
        processor.setCallback(new Fido2Processor.ProcessorCallback() {
            @Override
            public void requestCredentialSelect(List<webauthn2.UserEntity> users, Fido2Processor.ResultCallback<Integer> callback) {
                callback.onResult(pickedIndex);
            }

            @Override
            public void requestPin(Fido2Processor.ResultCallback<String> callback) {
                callback.onResult(pinAnswer);
            }
        });
        FutureTask<Intent> task = new FutureTask<>((Callable<Intent>) () -> {
            try {
                ClientResponse response = processor.process();
                return request.makeResponseSuccess(response);
            } catch (Exception e) {
                return request.makeResponseException(e);
            }
        });
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
