/*
 * Makes sure the Bluetooth adapter is on, turning it on and waiting when it is off. Several tasks
 * chain it in as their prior step. Its boolean result decides whether the task after it proceeds.
 * On failure it reports code 0 when LE is unsupported and 1 when the adapter ends up off.
 */
package com.garletra.fido2.client.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import app.util.Logger2;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleSwitch<T> extends BleTask<T> {
	public BleSwitch(Context context) {
		super(context);
	}

	@SuppressLint("MissingPermission")
	@Override
	public boolean execute(BleListener<T> bleListener) {
		Logger2.e("BleSwitch", "execute");
		if (!super.execute(bleListener)) {
			Logger2.error("BleSwitch", "execute super is false");
			return false;
		}
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ||
				bluetoothManager.getAdapter() == null) {
			Logger2.error("BleSwitch", "Bluetooth LE is not supported");
			listener.onError(0);
			return false;
		}
		boolean isEnabled = bluetoothManager.getAdapter().isEnabled();
		Logger2.e("BleSwitch", "Bluetooth isEnabled:" + isEnabled);
		if (isEnabled) {
			// Already on: the listener is not called, and the task that chained this one
			// continues.
			return true;
		}

		semaphore = new Semaphore(0);
		AtomicBoolean bleState = new AtomicBoolean(false);
		BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				Logger2.e("BleSwitch", "mBluetoothReceiver onReceive state=" + state);
				// Only the final ON and OFF states end the wait; TURNING_ON and TURNING_OFF are
				// ignored.
				if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
					bleState.set(state == BluetoothAdapter.STATE_ON);
					semaphore.release();
				}
			}
		};
		IntentFilter inFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(mBluetoothReceiver, inFilter);
		// 打开蓝牙
		if (!bluetoothManager.getAdapter().enable()) {
			// When enable() refuses, releasing here ends the wait with bleState still false. The
			// listener then gets error 1 and execute returns false.
			semaphore.release();
		}
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			Logger2.error("BleSwitch", e.toString());
		}
		context.unregisterReceiver(mBluetoothReceiver);
		if (listener != null && !bleState.get()) {
			listener.onError(1);
		}
		return bleState.get();
	}

	@Override
	public String[] getRequiredPermissions() {
		return permissionHelper.bluetoothConnectPermissions;
	}
}
