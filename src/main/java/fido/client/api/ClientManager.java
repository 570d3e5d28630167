/*
 * Process-wide registry that builds clients from incoming intents and keeps them keyed by client
 * id, so later calls can look them up by token. Each factory resolves the calling package, builds
 * a CredentialRequest, constructs the client and stores it. Services take the calling package from
 * the binder calling uid; activities take it from their calling package. BaseClient.release
 * removes the entry again through removeClient. Close listeners are attached to one client by
 * token but detached from all clients at once. The TEE firmware version is read from cached
 * authenticator info, either synchronously or on the disk pool.
 */
package fido.client.api;

import app.attest.AttestationMessage;
import app.attest.AuthenticatorInfo2;
import app.fido.AppExecutors;
import app.support.GlobalCacheManager;
import app.util.ByteUtils;
import app.util.Logger2;
import fido2.request.CredentialRequest;
import fido2.request.Fido2IntentHandler;
import tee.communicator.AuthenticatorType;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ClientManager {

    /**
     * Maps client id to client. It is a plain HashMap with no locking in this class; factories add
     * entries and removeClient deletes them.
     */
    public final Map<String, BaseClient<?>> clients;
    public static volatile ClientManager instance;

    public ClientManager() {
        clients = new HashMap<>();
    }

    /**
     * Double-checked locking: the volatile field lets a thread that skips the lock see a fully
     * built instance.
     */
    public static ClientManager getInstance() {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new ClientManager();
                }
            }
        }

        return instance;
    }

    public Fido2Client getServiceApiClient(Service context, Intent intent, RequestSource source) {
        Logger2.e("Fido2ClientManager", "getApiClient:service requestSource=" + source);
        Context context2 = context.getApplicationContext();
        // Binder.getCallingUid gives the caller's uid only while an incoming binder call is being
        // handled; elsewhere it returns this process's own uid.
        String callingPackage = getPackageName(context2, Binder.getCallingUid());
        CredentialRequest credentialRequest = Fido2IntentHandler.retrieveRequest(source, intent, callingPackage);
        Fido2Client fido2Client = new Fido2Client(context2, credentialRequest);
        clients.put(fido2Client.getClientId(), fido2Client);
        return fido2Client;
    }

    public Fido2Client getActivityApiClient(ComponentActivity activity, Intent intent, RequestSource source) {
        Logger2.e("Fido2ClientManager", "getApiClient:activity requestSource=" + source);
        Context context2 = activity.getApplicationContext();
        CredentialRequest credentialRequest = Fido2IntentHandler.retrieveRequest(source, intent,
                activity.getCallingPackage());
        Fido2Client fido2Client = new Fido2Client(context2, credentialRequest);
        clients.put(fido2Client.getClientId(), fido2Client);
        return fido2Client;
    }

    /**
     * Returns null for an unknown token, or when clsName is given and the client's class differs
     * from it exactly, so a subclass does not match. The cast is unchecked, so a wrong T fails in
     * the caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseClient<?>> T getClient(String clientToken, Class<? extends BaseClient<?>> clsName) {
        Logger2.e("Fido2ClientManager", "getClientFromToken:" + clientToken);
        BaseClient<?> client = clients.get(clientToken);
        if (client == null || (clsName != null && client.getClass() != clsName)) {
            Logger2.debug("Fido2ClientManager", "getClientFromToken error,client=" + client);
            return null;
        }
        return (T) client;
    }

    /**
     * A uid can be shared by several packages; only the first returned name is used, and null
     * comes back when there is none.
     */
    public final String getPackageName(Context context, int callingUid) {
        PackageManager packageManager = context.getPackageManager();
        String[] packageNames = packageManager.getPackagesForUid(callingUid);
        if (packageNames == null || packageNames.length == 0) {
            return null;
        }
        return packageNames[0];
    }

    public PrivilegedClient getPrivilegedClient(Service context, Intent intent) {
        Logger2.e("Fido2ClientManager", "getPrivilegedClient:service");
        Context context2 = context.getApplicationContext();
        String callingPackage = getPackageName(context2, Binder.getCallingUid());
        CredentialRequest credentialRequest = Fido2IntentHandler.retrieveRequestFromPrivileged(intent, callingPackage);
        PrivilegedClient privilegedClient = new PrivilegedClient(context2, credentialRequest);
        clients.put(privilegedClient.getClientId(), privilegedClient);
        return privilegedClient;
    }

    public HybridClient getQrAuthenticatorClient(ComponentActivity activity, Intent intent) {
        Logger2.e("Fido2ClientManager", "getQRAuthenticatorClient:activity");
        Context context2 = activity.getApplicationContext();
        // Unlike the other factories, this one builds the request directly from the intent and
        // sets its origin and source here.
        CredentialRequest credentialRequest = new CredentialRequest(intent);
        credentialRequest.setOrigin(activity.getCallingPackage());
        credentialRequest.setSource(RequestSource.HYBRID);
        HybridClient hybridClient = new HybridClient(context2, credentialRequest);
        clients.put(hybridClient.getClientId(), hybridClient);
        return hybridClient;
    }

    /**
     * Returns null when the info bytes are missing, the parse status is nonzero, the attestation
     * data is missing or any exception occurs, so callers must handle null.
     */
    public TeeVersion getTeeVersion() {
        Logger2.e("Fido2ClientManager", "getTeeVersion");
        try {
            byte[] akInfoBytes = GlobalCacheManager.getInstance().getAuthenticatorInfo(
                    AuthenticatorType.DEVICE_ID.getCode());
            if (akInfoBytes == null || akInfoBytes.length == 0) {
                Logger2.error("Fido2ClientManager", "getTeeVersion error by akInfoBytes is null");
                return null;
            }

            AttestationMessage akInfo = new AttestationMessage();
            akInfo.parse(akInfoBytes);
            if (akInfo.status != 0) {
                int intStatus = ByteUtils.byteToInt(akInfo.status);
                Logger2.error("Fido2ClientManager", String.format(Locale.getDefault(),
                        "getTeeVersion error by akInfo status(%1$d)", intStatus));
                return null;
            }

            AuthenticatorInfo2 getInfoObject = akInfo.attestation;
            if (getInfoObject == null) {
                Logger2.error("Fido2ClientManager", "getTeeVersion error by GetInfoObject is null");
                return null;
            }
            // The version is read from firmwareVersion and bucketed by TeeVersion.fromCode.
            TeeVersion type = TeeVersion.fromCode(getInfoObject.firmwareVersion);
            return type;
        } catch (Exception e) {
            Logger2.d("Fido2ClientManager", "getTeeVersion Exception", e);
            return null;
        }
    }

    /**
     * The callback runs on the disk pool thread, not on the main thread.
     */
    public void getTeeVersionAsync(final TeeVersionCallback callback) {
        Logger2.e("Fido2ClientManager", "getTeeVersionAsync");
        AppExecutors.getInstance().executeOnDiskPool(() -> {
            notifyTeeVersion(callback);
        });
    }

    private void notifyTeeVersion(TeeVersionCallback callbacks) {
        TeeVersion version = getTeeVersion();
        callbacks.onTeeVersion(version);
    }

    /**
     * Bad input and unknown tokens are only logged; the call returns without telling the caller.
     */
    public void registerClientCallbacks(String clientToken, ClientCloseListener callbacks) {
        Logger2.e("Fido2ClientManager", "registerClientCallbacks");
        String message = null;
        if (TextUtils.isEmpty(clientToken) || callbacks == null) {
            message = "clientToken or callbacks is null";
            Logger2.error("Fido2ClientManager", message);
            return;
        }

        BaseClient<?> fido2Client = clients.get(clientToken);
        if (fido2Client == null) {
            message = "Get fido2Client is null";
            Logger2.error("Fido2ClientManager", message);
            return;
        }
        fido2Client.addClientCallback(callbacks);
    }

    /**
     * Called from BaseClient.release; an unknown token is a no-op.
     */
    public void removeClient(String clientToken) {
        Logger2.e("Fido2ClientManager", "removeClient:" + clientToken);
        clients.remove(clientToken);
    }

    /**
     * Detaches the listener from every registered client, because it is not tied to one token
     * here.
     */
    public void unregisterClientCallbacks(ClientCloseListener callback) {
        Logger2.e("Fido2ClientManager", "unregisterClientCallbacks");
        if (callback == null) {
            return;
        }
        for (BaseClient<?> client : clients.values()) {
            client.removeClientCallback(callback);
        }
    }

    public interface TeeVersionCallback {
        void onTeeVersion(TeeVersion teeVersion);
    }

    /**
     * BaseClient.release calls each registered listener once and then clears the list.
     */
    public interface ClientCloseListener {

        void onClientClosed();
    }
}
