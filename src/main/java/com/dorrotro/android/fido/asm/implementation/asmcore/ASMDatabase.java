/*
 * Keeps registration records and a string key-value map in one encrypted file in the app's private
 * storage. load must run before any other method that reads or changes mDb, which is null until
 * then. load reads the file, decrypts it with the supplied IDBCryptoModule and parses the JSON
 * into a Database. Each mutating method changes the in-memory Database and then calls flush, which
 * serializes, encrypts and rewrites the whole file. Query methods read only the in-memory copy.
 */
package com.dorrotro.android.fido.asm.implementation.asmcore;

import android.content.Context;

import com.google.gson.Gson;
import com.dorrotro.android.fido.asm.sdk.api.GetRegistrationsOut;
import com.dorrotro.android.fido.asm.sdk.asmcore.IDBCryptoModule;
import com.dorrotro.android.fido.asm.sdk.exception.ASMError;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;
import com.dorrotro.android.utils.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ASMDatabase {
	/**
	 * Root of the stored JSON. Field names become JSON keys, so renaming them changes the file
	 * format that load parses.
	 */
	public static class Database {
		/**
		 * Set to 2 for new databases; load keeps whatever value the file holds.
		 */
		public int v;
		public HashMap<String, String> kvs;
		/**
		 * CopyOnWriteArrayList lets deleteRegistration remove records while iterating, since each
		 * iterator walks a snapshot.
		 */
		public CopyOnWriteArrayList<RegistrationRecord> regs;

		public Database() {
			v = 2;
			kvs = new HashMap<String, String>();
			regs = new CopyOnWriteArrayList<RegistrationRecord>();
		}
	}

	public static class RegistrationRecord {
		public String callerID;
		public String appID;
		public String keyID;
		public String keyHandle;
		public String userID;
		public long timeStamp;
		public HashMap<String, String> exts;
		public String userIdentify;

		public RegistrationRecord() {
			exts = new HashMap<String, String>();
		}

		/**
		 * Copies field by field, but exts refers to the same map as the source record, so changing
		 * one record's exts changes the other's.
		 */
		public RegistrationRecord(RegistrationRecord registrationRecord) {
			callerID = registrationRecord.callerID;
			appID = registrationRecord.appID;
			keyID = registrationRecord.keyID;
			keyHandle = registrationRecord.keyHandle;
			userID = registrationRecord.userID;
			timeStamp = registrationRecord.timeStamp;
			exts = registrationRecord.exts;
			userIdentify = registrationRecord.userIdentify;
		}
	}

	private static final String TAG = "ASMDatabase";
	private String mDbPath;
	private Gson mGson;
	private Database mDb;
	private Context mContext;
	public IDBCryptoModule mCryptoModule;

	public ASMDatabase(String dbPath, IDBCryptoModule cryptoModule, Context context) {
		mDbPath = null;
		mGson = new Gson();
		mDbPath = dbPath;
		mCryptoModule = cryptoModule;
		mContext = context;
	}

	/**
	 * Serializes, encrypts and overwrites the file in private mode. Failures are logged and thrown
	 * as IllegalStateException, though memory keeps the change even when the write fails.
	 */
	private void flush() {
		Logger.i(TAG, "SaveEncFile");
		Context context = mContext;
		FileOutputStream fileoutputstream = null;
		try {
			String jsonDatabase = mGson.toJson(mDb);
			byte[] buffer = jsonDatabase.getBytes("UTF-8");
			Logger.i(TAG, (new StringBuilder("size of database: ")).append(String.valueOf(buffer.length)).toString());
			// Passes null as the second argument, as decryptData does in load. The two calls must
			// stay paired or load cannot read the file back.
			byte[] decryptedDatabase = mCryptoModule.encryptData(buffer, null);
			// Mode 0 is Context.MODE_PRIVATE, which replaces any existing file content.
			fileoutputstream = context.openFileOutput(mDbPath, 0);
			fileoutputstream.write(decryptedDatabase);
		} catch (Exception exception) {
			Logger.e(TAG, exception);
			throw new IllegalStateException("Failed to save database", exception);
		} finally {
			if (fileoutputstream != null)
				try {
					fileoutputstream.close();
				} catch (IOException ioexception3) {
					Logger.e(TAG, ioexception3.getMessage(), ioexception3);
				}
		}
	}

	public void addRegistrationRecord(RegistrationRecord registrationRecord) {
		mDb.regs.add(registrationRecord);
		flush();
	}

	/**
	 * Removes every record of appID whose keyID matches, or every record of appID when keyID is
	 * null. The file is rewritten even if nothing matched.
	 */
	public void deleteRegistration(String appID, String keyID) {
		Iterator iterator = mDb.regs.iterator();
		do {
			if (!iterator.hasNext())
				break;
			RegistrationRecord registrationRecord = (RegistrationRecord) iterator.next();
			if (registrationRecord.appID.equals(appID) && (keyID != null && registrationRecord.keyID.equals(keyID) || keyID == null))
				mDb.regs.remove(registrationRecord);
		} while (true);
		flush();
	}

	public void eraseDB() {
		// Replaces everything, key-value entries included, with a fresh Database of version 2.
		mDb = new Database();
		flush();
	}

	public void eraseRegistrations() {
		// Clears only registrations; the key-value map survives.
		mDb.regs = new CopyOnWriteArrayList<RegistrationRecord>();
		flush();
	}

	/**
	 * Groups the caller's records by appID, keeping the first-seen order of apps and of key IDs.
	 * For example, records (A,k1), (B,k2), (A,k3) for this caller give [A:{k1,k3}, B:{k2}].
	 */
	public GetRegistrationsOut getAppRegistrations(String callerID) {
		Logger.i(TAG, "getAppRegistrations:" + callerID);
		ArrayList arraylist = new ArrayList();
		// appID -> index of its entry in arraylist
		HashMap hashmap = new HashMap();
		GetRegistrationsOut getRegistrationsOut = new GetRegistrationsOut();
		Iterator iterator = mDb.regs.iterator();
		do {
			if (!iterator.hasNext())
				break;
			RegistrationRecord registrationRecord = (RegistrationRecord) iterator.next();
			Logger.i(TAG, (new StringBuilder("getAppRegistrations value:")).append(mGson.toJson(registrationRecord)).toString());
			if (registrationRecord.callerID.equals(callerID)) {
				Integer integer = (Integer) hashmap.get(registrationRecord.appID);
				if (integer == null) {
					hashmap.put(registrationRecord.appID, Integer.valueOf(arraylist.size()));
					arraylist.add(new GetRegistrationsOut.AppRegistration(registrationRecord.appID, registrationRecord.keyID));
				} else {
					GetRegistrationsOut.AppRegistration appRegistration = (GetRegistrationsOut.AppRegistration) arraylist.get(integer.intValue());
					appRegistration.keyIDs.add(registrationRecord.keyID);
				}
			}
		} while (true);
		getRegistrationsOut.appRegs = arraylist;
		return getRegistrationsOut;
	}

	public int getNumberOfRegistrations() {
		return mDb.regs.size();
	}

	/**
	 * Filters in three stages: by appID, then by keyIDList if it is non-empty, then, when flag is
	 * set, down to one record per userIdentify.
	 */
	public List<RegistrationRecord> getRegistrations(String appID, List<String> keyIDList, boolean flag) {
		List arraylist;
		if (appID == null) {
			if (keyIDList != null)
				throw new IllegalArgumentException("The appID is null but the keyIDList isn't.");
			// With no appID, the live regs list itself is returned, not copies, so changes the
			// caller makes reach the in-memory database.
			arraylist = mDb.regs;
		} else {
			arraylist = new ArrayList();
			Iterator iterator = mDb.regs.iterator();
			do {
				if (!iterator.hasNext())
					break;
				RegistrationRecord registrationRecord1 = (RegistrationRecord) iterator.next();
				// Matches are copied so callers get separate record objects, though exts is still
				// shared with the stored record.
				if (registrationRecord1.appID.equals(appID))
					arraylist.add(new RegistrationRecord(registrationRecord1));
			} while (true);
			// A null or empty keyIDList keeps all records of the app.
			if (keyIDList != null && keyIDList.size() != 0) {
				Iterator iterator1 = arraylist.iterator();
				do {
					if (!iterator1.hasNext())
						break;
					if (!keyIDList.contains(((RegistrationRecord) iterator1.next()).keyID))
						iterator1.remove();
				} while (true);
			}
			// For each userIdentify, keeps the record with the largest timeStamp; on equal
			// timestamps the later one in the list wins because of <=. For example, u1@100, u1@200
			// and u2@50 yield u1@200 and u2@50. The result follows HashMap iteration order, not
			// list order.
			if (flag && arraylist.size() > 1) {
				Iterator iterator2 = arraylist.iterator();
				HashMap hashmap = new HashMap();
				do {
					if (!iterator2.hasNext())
						break;
					RegistrationRecord registrationRecord2 = (RegistrationRecord) iterator2.next();
					RegistrationRecord registrationRecord3 = (RegistrationRecord) hashmap.get(registrationRecord2.userIdentify);
					if (registrationRecord3 == null || registrationRecord3.timeStamp <= registrationRecord2.timeStamp)
						hashmap.put(registrationRecord2.userIdentify, registrationRecord2);
				} while (true);
				arraylist = new ArrayList();
				java.util.Map.Entry entry;
				for (Iterator iterator3 = hashmap.entrySet().iterator(); iterator3.hasNext(); arraylist.add(entry.getValue()))
					entry = (java.util.Map.Entry) iterator3.next();

			}
		}
		Logger.d((new StringBuilder(String.valueOf(TAG))).append(".getRegistrations").toString(), (new StringBuilder(String.valueOf(appID))).append(", ").append(keyIDList).append(". count=").append(arraylist.size()).toString());
		return arraylist;
	}

	/**
	 * Returns null for an absent key.
	 */
	public String getValue(String key) {
		return mDb.kvs.get(key);
	}

	/**
	 * A missing file starts an empty database. Any other failure, including decryption, throws and
	 * leaves the file as it is.
	 */
	public void load() throws ASMException {
		FileInputStream inputStream = null;
		try {
			Logger.i(TAG, "load: " + mDbPath);
			Context context = mContext;
			inputStream = context.openFileInput(mDbPath);

			BufferedInputStream bufferedinputstream = new BufferedInputStream(inputStream);
			// The buffer is sized by available() and filled with a single read call.
			int available = bufferedinputstream.available();
			byte[] encryptedDatabase = new byte[available];
			bufferedinputstream.read(encryptedDatabase, 0, available);
			bufferedinputstream.close();
			byte[] decryptedDatabase = mCryptoModule.decryptData(encryptedDatabase, null);
			String jsonDatabase = new String(decryptedDatabase, "UTF-8");
			mDb = mGson.fromJson(jsonDatabase, Database.class);
		} catch (FileNotFoundException filenotfoundexception) {
			Logger.i(TAG, "First time, creating an empty database");
			// The empty database is written to disk only at the next flush.
			mDb = new Database();
		} catch (Exception exception) {
			Logger.e(TAG, (new StringBuilder("ASMDatabase.Load( ")).append(exception.getMessage()).append(" )").toString());
			throw new ASMException(ASMError.Error.FAILURE, "Failed to load database");
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException ioexception5) {
					Logger.e(TAG, ioexception5.getMessage(), ioexception5);
				}
		}
	}

	/**
	 * A null key or value is rejected before anything changes. Otherwise the entry is added or
	 * replaced and the whole file is rewritten.
	 */
	public void storeKeyValue(String key, String value) throws ASMException {
		if (key == null || value == null)
			throw new ASMException(ASMError.Error.FAILURE);
		mDb.kvs.put(key, value);
		flush();
	}
}
