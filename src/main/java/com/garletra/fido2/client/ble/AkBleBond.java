/*
 * Pairs with the device given to setBleDevice and reports the bonded device, or null, to the
 * listener. A device that is already bonded is reported at once. Otherwise execute registers a
 * bond-state receiver and calls createBond. It then blocks the calling thread until the receiver
 * sees a final state or cancel releases the semaphore.
 */
package com.garletra.fido2.client.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.util.Logger2;

import java.util.concurrent.Semaphore;

public class AkBleBond extends BleTask<BluetoothDevice> {

	/**
	 * Volatile because the receiver writes it on the main thread while execute reads it on the
	 * worker. After the wait it holds the bonded device, or null when bonding ended in BOND_NONE.
	 */
	public volatile BluetoothDevice bleDevice;
	public AkBleBond(Context context) {
		super(context);
	}

	@SuppressLint("MissingPermission")
	@Override
	public boolean execute(BleListener<BluetoothDevice> bleListener) {
		Logger2.e("AkBleBond", "execute");
		if (!super.execute(bleListener)) {
			Logger2.error("AkBleBond", "execute super is false");
			return false;
		}
		if (bleDevice == null) {
			Logger2.error("AkBleBond", "execute failed by mBleDevice is null");
			listener.onResult(null);
			return false;
		}

		if (bleDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			listener.onResult(bleDevice);
			return true;
		}

		Logger2.e("AkBleBond", "execute start bond");
		semaphore = new Semaphore(0);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger2.e("AkBleBond", "BroadcastReceiver onReceive");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bond broadcasts arrive for every device, so those for another address leave the
				// wait in place.
				if (device == null || !device.getAddress().equals(bleDevice.getAddress())) {
					Logger2.error("AkBleBond", "BluetoothDevice error,return");
					return;
				}
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
				Logger2.e("AkBleBond", "bondState:" + bondState);
				if (bondState == BluetoothDevice.BOND_BONDED) {
					bleDevice = device;
				} else if (bondState == BluetoothDevice.BOND_NONE) {
					bleDevice = null;
				} else {
					// Intermediate states such as BOND_BONDING keep waiting for a final state.
					return;
				}
				semaphore.release();
			}
		};

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.registerReceiver(receiver, filter);

		if (!bleDevice.createBond()) {
			context.unregisterReceiver(receiver);
			listener.onError(3);
			return false;
		}
		try {
			// Must not run on the main thread, where the receiver is delivered by default, or the
			// release never arrives. An interrupt ends the wait early, and whatever bleDevice
			// holds then is reported.
			semaphore.acquire();
		} catch (InterruptedException e) {
			Logger2.error("AkBleBond", e.toString());
		}
		context.unregisterReceiver(receiver);
		if (listener != null) {
			listener.onResult(bleDevice);
		}
		Logger2.e("AkBleBond", "execute end");
		return true;
	}

	public void setBleDevice(BluetoothDevice bleDevice) {
		this.bleDevice = bleDevice;
	}
}
