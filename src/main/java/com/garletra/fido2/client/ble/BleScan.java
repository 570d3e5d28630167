/*
 * Scans for nearby devices that advertise either of two service UUIDs and passes each discoverable
 * match to the listener. execute first runs the chained BleSwitch and the permission check. It
 * then needs location to be on before S, starts a balanced scan and parks the thread on a
 * semaphore. The scan keeps reporting until that wait ends, and then it is stopped. Failures map
 * to codes 2 (location off), 0 (no scanner) and 3 (scan failed).
 */
package com.garletra.fido2.client.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;

import ble.BleUuids;
import app.util.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class BleScan extends BleTask<ScanResult> {
    public BleScan(Context context) {
        super(context);
        setNextTask(new BleSwitch<>(context));
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean execute(BleListener<ScanResult> bleListener) {
        Logger2.e("AkBleScan", "execute");
        if (!super.execute(bleListener)) {
            Logger2.error("AkBleScan", "execute super is false");
            return false;
        }
        // Before S the platform delivers BLE scan results only while location services are on, so
        // scanning without them would find nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isLocationEnabled()) {
                Logger2.error("AkBleScan", "execute location disabled");
                if (listener != null) {
                    listener.onError(2);
                }
                return false;
            }
        }
        BluetoothLeScanner scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        // getBluetoothLeScanner returns null when the adapter is not on.
        if (scanner == null) {
            Logger2.error("AkBleScan", "startLeScan failed by scanner null");
            if (listener != null) {
                listener.onError(0);
            }
            return false;
        }
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // With a report delay of zero, results come through onScanResult, so batches are
                // only logged.
                Logger2.e("AkBleScan", "onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                Logger2.error("AkBleScan", "onScanFailed errorCode=" + errorCode);
                if (listener != null) {
                    listener.onError(3);
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                int advertiseFlags = result.getScanRecord().getAdvertiseFlags();
                Logger2.e("AkBleScan", "onScanResult: device advertise flag is " + advertiseFlags);
                // -1 means the scan record has no flags field, so the device cannot be classed as
                // discoverable.
                if (advertiseFlags == -1) {
                    return;
                }
                // Exactly one of the limited (0x01) and general (0x02) discoverable flags must be set
                boolean limit = (advertiseFlags & 1) != 0;
                boolean free  = (advertiseFlags & 2) != 0;
                // For flags 0x06, limit is false and free is true, so the result is reported; 0x05
                // also passes. 0x03 sets both bits and 0x04 sets neither, so both are dropped.
                if ((limit || free) && (!limit || !free)) {
                    Logger2.e("AkBleScan", "onScanResult: found device " + device.getName());
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
            }
        };

        // A result passes if it matches any one filter, so devices advertising either UUID are
        // reported.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleUuids.scanServiceUuid)).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleUuids.altScanServiceUuid)).build());

        ScanSettings settings = new ScanSettings.Builder()
                .setReportDelay(0L)
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();
        scanner.startScan(filters, settings, scanCallback);
        // Nothing in this class releases this semaphore. The wait ends when cancel in BleTask
        // releases it or the thread is interrupted, and only then is the scan stopped.
        semaphore = new Semaphore(0);
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.debug("AkBleScan", e.toString());
        }
        scanner.stopScan(scanCallback);
        Logger2.e("AkBleScan", "execute end");
        return true;
    }

    @Override
    public String[] getRequiredPermissions() {
        return permissionHelper.bluetoothScanAndConnectPermissions;
    }
}
