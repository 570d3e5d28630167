/*
 * Runs a blocking BLE scan and returns the service data of the first advertisement that carries
 * one of two inherited service UUIDs and passes the QrEncoder check. execute starts an unfiltered
 * low-power scan, then parks the calling thread on a zero-permit semaphore. The scan callback
 * stores the accepted bytes in an AtomicReference and releases one permit. The waiting thread then
 * stops the scan and hands the stored value, possibly null, to the listener.
 */
package com.garletra.fido2.client.ble;

import android.annotation.SuppressLint;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import app.qr2.QrEncoder;
import app.util.ByteUtils;
import app.util.Logger2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Scans for BLE advertisements carrying one of the hybrid service UUIDs and returns the first service data that passes the check.
 */
public class HybridBleScanExecutor extends BleTask<byte[]> {

    /**
     * The UUIDs are wrapped as ParcelUuid so they can be used as keys in a scan record's service
     * data map. The primary key is checked first, so an advertisement carrying both yields the
     * primary data.
     */
    public final ParcelUuid primaryUuid = new ParcelUuid(serviceUuid);
    public final ParcelUuid secondaryUuid = new ParcelUuid(secondServiceUuid);
    /**
     * Must be set through setServiceDataChecker before a matching advertisement arrives, because
     * the callback calls it without a null check.
     */
    public QrEncoder serviceDataChecker;

    public HybridBleScanExecutor(Context context) {
        super(context);
        setNextTask(new BleSwitch<>(context));
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean execute(BleListener<byte[]> listener) {
        Logger2.info("HybridBleScan", "execute");

        if (!super.execute(listener)) {
            Logger2.error("HybridBleScan", "execute super is false");
            return false;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();

        if (null == bluetoothLeScanner) {
            Logger2.error("HybridBleScan", "startLeScan failed by scanner null");
            this.listener.onError(0);
            return false;
        }

        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        // Zero permits means acquire below blocks until the callback releases the single permit.
        this.semaphore = new Semaphore(0);
        AtomicReference<byte[]> resultReference = new AtomicReference<>();
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Map<ParcelUuid, byte[]> serviceData = result.getScanRecord().getServiceData();
                ParcelUuid targetUuid = null;

                if (null != serviceData && serviceData.containsKey(primaryUuid)) {
                    targetUuid = primaryUuid;
                } else if (null != serviceData && serviceData.containsKey(secondaryUuid)) {
                    targetUuid = secondaryUuid;
                } else {
                    // UUID 대상 아님.
                    return;
                }

                // Found the UUID. 해당 데이터만 사용.
                byte[] value = serviceData.get(targetUuid);
                Logger2.info("HybridBleScan", "ScanCallback success");

                // Empty or missing data and failed checks return without releasing, so the scan
                // keeps running and waits for the next advertisement.
                if (null == value || 0 == value.length) {
                    Logger2.error("HybridBleScan", "ScanCallback serviceData is null");
                    return;
                }
                if (!serviceDataChecker.checkBleServiceData(value)) {
                    Logger2.error("HybridBleScan", "ScanCallback checkServiceData failed");
                    return;
                }

                // The value is stored before the release, so the thread woken by acquire reads it.
                resultReference.set(value);
                semaphore.release();
            }

            @Override
            public void onScanFailed(int errorCode) {
                Logger2.info("HybridBleScan", "ScanCallback onScanFailed errorCode=" + errorCode);

                HybridBleScanExecutor.this.listener.onError(errorCode);
                resultReference.set(null);
                semaphore.release();
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                Logger2.info("HybridBleScan", "ScanCallback onBatchScanResults size=" + (null == results ? 0 : results.size()));
            }
        };

        Logger2.info("HybridBleScan", "execute startScan");
        // With a null filter list every advertisement reaches the callback, which does the UUID
        // filtering itself.
        bluetoothLeScanner.startScan(null, scanSettings, scanCallback);

        try {
            // Blocks until a valid advertisement or a scan failure releases the permit. An
            // interrupt ends the wait early, and whatever is stored at that moment, often null,
            // becomes the result.
            semaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.warn("HybridBleScan", e.toString());
        }

        // The scan is stopped on every path out of the wait, including after an interrupt.
        bluetoothLeScanner.stopScan(scanCallback);
        Logger2.debug("HybridBleScan", "execute result:" + ByteUtils.toLogString(resultReference.get()));

        if (null != this.listener) {
            // After onScanFailed, the listener receives onError and then onResult with null.
            this.listener.onResult(resultReference.get());
        }

        Logger2.info("HybridBleScan", "execute end");
        return true;
    }

    @Override
    public String[] getRequiredPermissions() {
        return permissionHelper.bluetoothScanPermissions;
    }

    public void setServiceDataChecker(QrEncoder serviceDataChecker) {
        this.serviceDataChecker = serviceDataChecker;
    }
}
