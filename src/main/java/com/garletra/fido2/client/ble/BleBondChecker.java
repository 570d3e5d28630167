/*
 * Looks up a device by its saved address and reports it only if it is already bonded, after the
 * chained BleSwitch has made sure Bluetooth is on. An empty address or an unbonded device yields
 * null, and execute still returns true in both cases.
 */
package com.garletra.fido2.client.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import app.util.Logger2;

public class BleBondChecker extends BleTask<BluetoothDevice> {
	public String address;

	public BleBondChecker(Context context) {
		super(context);
		setNextTask(new BleSwitch<>(context));
	}

	@SuppressLint("MissingPermission")
	@Override
	public boolean execute(BleListener<BluetoothDevice> bleListener) {
		Logger2.e("AkBleIsBonded", "execute");
		if (!super.execute(bleListener)) {
			Logger2.error("AkBleIsBonded", "execute super is false");
			return false;
		}
		BluetoothDevice device = null;
		if (TextUtils.isEmpty(address)) {
			listener.onResult(null);
		} else {
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			// getRemoteDevice throws IllegalArgumentException for a malformed address, which is
			// not caught here.
			device = bluetoothAdapter.getRemoteDevice(address);
			if (device == null || (device.getBondState() != BluetoothDevice.BOND_BONDED)) {
				device = null;
			}
			listener.onResult(device);
		}
		Logger2.e("AkBleIsBonded", "execute end");
		return true;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
