/*
 * Broadcasts the given service data as a BLE advertisement under serviceUuid, after the chained
 * BleSwitch has turned Bluetooth on. Unlike the scan and bond tasks, execute does not block: it
 * starts advertising and returns, and advertising goes on until cancel stops it. A start failure
 * arrives later through the callback with the platform's own error code.
 */
package com.garletra.fido2.client.ble;

import android.annotation.SuppressLint;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import app.util.Logger2;

public class HybridBleAdvertiser extends BleTask<Boolean> {
    public byte[] serviceData;

    public BluetoothLeAdvertiser advertiser;
    public AdvertiseCallback advertiseCallback;
    public HybridBleAdvertiser(Context context) {
        super(context);
        setNextTask(new BleSwitch<>(context));
    }

    /**
     * Stopping needs the advertise permission, so checkPermission may prompt and block here. The
     * advertiser and callback are cleared either way, so a second cancel does nothing more.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (advertiser != null && advertiseCallback != null) {
            if (checkPermission(permissionHelper.bluetoothAdvertisePermissions)) {
                advertiser.stopAdvertising(advertiseCallback);
                Logger2.e("HybridBleAdvertise", "cancel stopAdvertising");
            }
            advertiseCallback = null;
            advertiser = null;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean execute(BleListener<Boolean> bleListener) {
        Logger2.e("HybridBleAdvertise", "execute");
        // Checked before super.execute, so empty data fails without running the chain or calling
        // the listener.
        if (serviceData == null || serviceData.length == 0) {
            Logger2.error("HybridBleAdvertise", "execute failed by serviceData is null");
            return false;
        }
        if (!super.execute(bleListener)) {
            Logger2.error("HybridBleAdvertise", "execute super is false");
            return false;
        }

        advertiser = bluetoothManager.getAdapter().getBluetoothLeAdvertiser();
        if (advertiser == null) {
            Logger2.error("HybridBleAdvertise", "getBluetoothLeAdvertiser failed");
            listener.onError(0);
            return false;
        }
        ParcelUuid pUid = new ParcelUuid(serviceUuid);
        // Low-latency mode and high TX power make the advertisement frequent and far-reaching.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // Leaving out the name and TX power keeps the payload to the UUID and service data. If
        // that still exceeds the advertising size limit, onStartFailure reports it.
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(pUid)
                .addServiceData(pUid, serviceData)
                .build();
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Logger2.error("HybridBleAdvertise", "AdvertiseCallback onStartFailure errorCode:" + errorCode);
                if (listener != null) {
                    // The code passed on is the platform's AdvertiseCallback failure code, not one
                    // of the small codes the other tasks use.
                    listener.onError(errorCode);
                }
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Logger2.e("HybridBleAdvertise", "AdvertiseCallback onStartSuccess");
            }
        };
        advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
        Logger2.e("HybridBleAdvertise", "execute end");
        // True means advertising was requested, not that it started; success is only logged in
        // onStartSuccess.
        return true;
    }

    @Override
    public String[] getRequiredPermissions() {
        return permissionHelper.bluetoothAdvertisePermissions;
    }

    public void setServiceData(byte[] serviceData) {
        this.serviceData = serviceData;
        Logger2.e("HybridBleAdvertise", "setServiceData length="
                + (serviceData == null ? 0 : serviceData.length));
    }
}
