package com.garletra.fido2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.attest.PasskeyV2;
import app.cymebex.PasskeyCallback;
import app.cymebex.PasskeyExportCallback;
import app.cymebex.PasskeyService;
import app.util.ByteUtils;
import fido.FidoService;
import fido.daemon.AidlDaemonManager;
import fido.passkey.PasskeyStatus;
import standin.tee.SecureElementDaemon;
import standin.Binders;

/**
 * A client app binds Fido2PasskeyService and imports, exports and deletes passkeys through its
 * binder; the app starts as the manifest says and reaches the secure-element daemon stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Fido2PasskeyServiceTest {
    private static final int CREATE = 1;
    private static final int EXPORT = 2;
    private static final int DELETE = 3;

    private IBinder service;
    private KeyPairGenerator keys;
    private final List<Integer> chunkStatuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, new SecureElementDaemon());
        keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(new ECGenParameterSpec("secp256r1"));
        service = Robolectric.buildService(Fido2PasskeyService.class).create().get().onBind(new Intent());
    }

    @Test
    public void importsExportsAndDeletesPasskeys() throws Exception {
        String first = passkey("example.com", "alice", "com.example.app");
        String second = passkey("example.org", "bob", null);
        assertEquals(0, status(CREATE, Arrays.asList(first, second)));

        JSONObject sent = new JSONObject(first);
        String firstId = sent.getString("credential");
        String secondId = new JSONObject(second).getString("credential");
        Map<String, JSONObject> exported = export(Arrays.asList(firstId, secondId));
        assertEquals(2, exported.size());
        JSONObject record = exported.get(firstId);
        assertEquals(0, record.getInt("status"));
        assertEquals("example.com", record.getString("rpId"));
        assertEquals("alice", record.getString("displayName"));
        assertEquals(sent.getString("uniqueID"), record.getString("fidoUniqueId"));
        assertEquals("com.example.app", record.getString("packageName"));
        JSONObject origin = new JSONObject(record.getString("origin"));
        assertEquals(sent.getString("userID"), origin.getString("userID"));
        assertEquals(sent.getString("keyHandle"), origin.getString("keyHandle"));
        assertEquals("example.org", exported.get(secondId).getString("rpId"));

        JSONObject delete = new JSONObject().put("rpID", "example.com").put("credential", firstId);
        assertEquals(0, status(DELETE, Collections.singletonList(delete.toString())));
        exported = export(Arrays.asList(firstId, secondId));
        assertEquals(PasskeyStatus.ERR_TA_DATA.toInt(), exported.get(firstId).getInt("status"));
        assertEquals(0, exported.get(secondId).getInt("status"));
        assertEquals("example.org", exported.get(secondId).getString("rpId"));
    }

    @Test
    public void passkeyMadeOnThePhoneSignsAgainAfterExportDeleteAndImport() throws Exception {
        Fido2ServicesTest phone = new Fido2ServicesTest();
        phone.setUp();
        try {
            JSONObject credential = phone.providerCreate("erin");
            String id = credential.getString("id");
            String record = export(Collections.singletonList(id)).get(id).getString("origin");
            JSONObject delete = new JSONObject().put("rpID", new JSONObject(record).getString("rpID")).put("credential", id);
            assertEquals(0, status(DELETE, Collections.singletonList(delete.toString())));
            assertEquals(PasskeyStatus.ERR_TA_DATA.toInt(), export(Collections.singletonList(id)).get(id).getInt("status"));
            assertEquals(0, status(CREATE, Collections.singletonList(record)));
            phone.providerSigns(credential, new JSONArray().put(new JSONObject().put("type", "public-key").put("id", id)));
        } finally {
            phone.tearDown();
        }
    }

    @Test
    public void twelvePasskeysGoInBatchesAndComeBackInTwoChunks() throws Exception {
        List<String> passkeys = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            passkeys.add(passkey("example.com", "user" + i, null));
            ids.add(new JSONObject(passkeys.get(i)).getString("credential"));
        }
        assertEquals(0, status(CREATE, passkeys));
        Map<String, JSONObject> exported = export(ids);
        assertEquals(Arrays.asList(PasskeyStatus.SUBPACKAGE.toInt(), 0), chunkStatuses);
        assertEquals(12, exported.size());
        for (JSONObject record : exported.values()) {
            assertEquals(0, record.getInt("status"));
        }
    }

    @Test
    public void deleteWithEmptyListRemovesAll() throws Exception {
        String first = passkey("example.com", "alice", null);
        String second = passkey("example.com", "carol", null);
        assertEquals(0, status(CREATE, Arrays.asList(first, second)));
        assertEquals(0, status(DELETE, new ArrayList<>()));
        List<String> ids = Arrays.asList(new JSONObject(first).getString("credential"), new JSONObject(second).getString("credential"));
        for (JSONObject record : export(ids).values()) {
            assertEquals(PasskeyStatus.ERR_TA_DATA.toInt(), record.getInt("status"));
        }
    }

    @Test
    public void malformedImportAndUnknownExportGiveTheirStatuses() throws Exception {
        assertEquals(PasskeyStatus.ERR_UNKNOWN.toInt(), status(CREATE, Collections.singletonList("{\"VERSION\":\"2\",")));
        assertEquals(PasskeyStatus.ERR_PARAMETER.toInt(), status(CREATE, new ArrayList<>()));

        String unknown = ByteUtils.encode(new byte[]{1, 2, 3});
        Map<String, JSONObject> exported = export(Collections.singletonList(unknown));
        assertEquals(1, exported.size());
        assertEquals(PasskeyStatus.ERR_TA_DATA.toInt(), exported.get(unknown).getInt("status"));
    }

    private String passkey(String rpId, String name, String packageName) {
        PasskeyV2 passkey = new PasskeyV2();
        passkey.timeStamp = 1700000000;
        passkey.rpID = rpId;
        passkey.username = name + "@" + rpId;
        passkey.userDisplayName = name;
        passkey.userID = ByteUtils.encode((name + "-user").getBytes());
        passkey.uniqueID = ByteUtils.encode((name + "-unique").getBytes());
        passkey.keyHandle = ByteUtils.encode(keys.generateKeyPair().getPrivate().getEncoded());
        passkey.credential = ByteUtils.encode((name + "-credential-" + rpId).getBytes());
        passkey.packageName = packageName;
        return passkey.toJson();
    }

    /** Sends one create or delete call as a client app would and waits for onStatus. */
    private int status(int code, List<String> list) throws Exception {
        LinkedBlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
        transact(code, list, new PasskeyCallback.PasskeyCallbackStub() {
            @Override
            public void onStatus(int status) {
                statuses.add(status);
            }
        });
        return statuses.poll(10, TimeUnit.SECONDS);
    }

    /** Sends one export call and collects the records by credential id until the SUCCESS chunk. */
    private Map<String, JSONObject> export(List<String> credentialIds) throws Exception {
        LinkedBlockingQueue<Object[]> chunks = new LinkedBlockingQueue<>();
        transact(EXPORT, credentialIds, new PasskeyExportCallback.PasskeyExportStub() {
            @Override
            public void onExport(int status, List<String> records) {
                chunks.add(new Object[]{status, records});
            }
        });
        chunkStatuses.clear();
        Map<String, JSONObject> records = new HashMap<>();
        while (true) {
            Object[] chunk = chunks.poll(10, TimeUnit.SECONDS);
            chunkStatuses.add((int) chunk[0]);
            for (Object text : (List<?>) chunk[1]) {
                JSONObject record = new JSONObject((String) text);
                records.put(record.getString("credentialId"), record);
            }
            if ((int) chunk[0] != PasskeyStatus.SUBPACKAGE.toInt()) {
                assertEquals(0, (int) chunk[0]);
                return records;
            }
        }
    }

    private void transact(int code, List<String> list, Binder callback) throws Exception {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(PasskeyService.PasskeyServiceStub.DESCRIPTOR);
            data.writeStringList(list);
            data.writeStrongBinder(callback);
            data.setDataPosition(0);
            assertTrue(service.transact(code, data, null, 0));
        } finally {
            data.recycle();
        }
    }
}
