/*
 * Counts failed attempts in the ASM database's key-value store and wipes the database once the
 * count reaches ten. setDbManager must be called first to supply the ASMDatabase. updateLockInfo
 * then either resets the count to zero or adds one, and in both cases checks the limit. The count
 * is stored as a decimal string under "anti_hammer", and a missing entry reads as 0.
 */
package com.dorrotro.android.fido.asm.implementation.asmcore;

import android.util.Log;

import com.dorrotro.android.fido.asm.sdk.exception.ASMException;
import com.dorrotro.android.utils.Logger;

public final class AntiHammering {
	public static enum AntiHammeringDataType {
		ATTRIBUTE_FAILED_TIMES;

	}

	private static final String ANTIHAMMER_STR = "anti_hammer";
	private static final String TAG = "AntiHammering";
	private String deviceID;
	private final int TIMES_TO_ERASE_DATA = 10;
	private ASMDatabase mAsmDatabase;

	private void cleanData() {
		try {
			// Keeps the "NNL_AK_CONFIG" entry across the wipe. eraseDB also drops the counter, so
			// counting restarts from 0. If the entry was absent, storeKeyValue rejects the null
			// and the error is only logged.
			String value = mAsmDatabase.getValue("NNL_AK_CONFIG");
			mAsmDatabase.eraseDB();
			mAsmDatabase.storeKeyValue("NNL_AK_CONFIG", value);
		} catch (ASMException e) {
			Logger.e(TAG, e);
		}
	}

	private void cleanLock() {
		setDefault();
	}

	/**
	 * Returns the stored string, or "0" when nothing is stored.
	 */
	private String getValue(AntiHammeringDataType dataType) {
		String s = "0";
		String value;
		value = mAsmDatabase.getValue(ANTIHAMMER_STR);
		if (value != null) {
			s = value;
		}
		return s;
	}

	private void increaseLock() {
		if (needInitialize())
			setDefault();
		// For example, a stored "9" becomes "10", which makes restoreLockStatus wipe the database
		// in the same updateLockInfo call.
		int falseAttemptsTimes = getFalseAttemptTimes() + 1;
		Log.d(TAG, "False attempts times:" + falseAttemptsTimes);
		setValue(falseAttemptsTimes);
	}

	private boolean needInitialize() {
		String value = getValue(AntiHammeringDataType.ATTRIBUTE_FAILED_TIMES);
		return value == null || value.length() == 0;
	}

	private void setDefault() {
		setValue(0);
	}

	private void setValue(int falseAttemptsTimes) {
		try {
			String s = Integer.toString(falseAttemptsTimes);
			mAsmDatabase.storeKeyValue(ANTIHAMMER_STR, s);
		} catch (ASMException e) {
			Logger.e(TAG, e);
		}
	}

	public int getFalseAttemptTimes() {
		String value = getValue(AntiHammeringDataType.ATTRIBUTE_FAILED_TIMES);
		return Integer.parseInt(value);
	}

	public boolean restoreLockStatus() {
		// Only an exact count of 10 triggers the wipe.
		if (getFalseAttemptTimes() == TIMES_TO_ERASE_DATA) {
			Log.d(TAG, "Database cleaned!");
			cleanData();
			return true;
		}
		return false;
	}

	public void setDbManager(Object obj, String deviceID) {
		this.deviceID = deviceID;
		mAsmDatabase = (ASMDatabase) obj;
	}

	/**
	 * Returns true only when this call wiped the database.
	 */
	public boolean updateLockInfo(boolean reset) {
		boolean isLock = false;
		if (reset)
			cleanLock();
		else {
			increaseLock();
		}
		isLock = restoreLockStatus();
		return isLock;
	}

}
