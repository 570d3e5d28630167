/*
 * Runs the Bluetooth security-key flow on one screen that moves through four panels: a prepare
 * prompt, a scanning indicator, a list of found devices and a pairing panel. Pressing the prepared
 * button starts a scan through the FIDO client. Each result arrives through BleScanCallback, is
 * dropped if its device was already seen, and is otherwise added to the list adapter. Picking a
 * list entry cancels the scan and shows the pairing panel. That panel's button passes the device
 * to enableBle with a BleAuthCallback, which sends credential-choice and PIN requests to the
 * activity. The scan handle is shared state: it is cancelled on selection and again when the view
 * is destroyed, and BLE hybrid is also turned off then.
 */
package fido.auth.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import executor.Cancellable;
import app.util.Logger2;

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

import fido.client.api.Fido2Client;
import fido2.Fido2Processor;
import webauthn2.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class BleScanFragment extends BaseFragment {
    /**
     * Devices already shown in the list, used to ignore repeat results for the same device;
     * nothing here clears it, so it lasts as long as the fragment instance.
     */
    public final List<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Handle of the running scan, or null when no scan is active; cancelScan cancels it and sets
     * it back to null.
     */
    public Cancellable scanHandle;
    public TextView titleText;
    public LinearLayout scanningLayout;
    public LinearLayout deviceListLayout;
    public ListView deviceList;
    /**
     * Created on the first scan result, so the list has no adapter until a device is found.
     */
    public ArrayAdapter<ScanResultItem> deviceAdapter = null;
    public LinearLayout pairKeyLayout;
    public Button pairKeyButton;
    public TextView pairKeyText;

    private void onDeviceItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger2.debug("BleScanFragment", "onItemClick position:" + position);
        // The adapter holds items in the order they were added, so position is the index of the
        // tapped row.
        ScanResultItem item = this.deviceAdapter.getItem(position);
        if (item != null) {
            this.showPairKeyView(item);
        }

    }

    /**
     * Called once per scan result delivered by BleScanCallback.
     */
    public final void bleQueryResult(ScanResult scanResult) {
        Logger2.debug("BleScanFragment", "bleQueryResult");
        if (this.foundDevices.contains(scanResult.getDevice())) {
            Logger2.warn("BleScanFragment", "ready contains,return");
        } else {
            this.foundDevices.add(scanResult.getDevice());
            // Only the first new device switches from the scanning panel to the list panel; the
            // visibility check keeps the title change and listener registration from repeating.
            if (this.deviceListLayout.getVisibility() != View.VISIBLE) {
                this.deviceListLayout.setVisibility(View.VISIBLE);
                this.scanningLayout.setVisibility(View.GONE);
                this.titleText.setText(StringRes.titleBleDevices);
                this.deviceList.setOnItemClickListener((parent, view, position, id) -> {
                    this.onDeviceItemClick(parent, view, position, id);
                });
            }

            ScanResultItem item = new ScanResultItem(scanResult);
            if (this.deviceAdapter == null) {
                // Each row uses the device-name text view of the item layout, and ArrayAdapter
                // fills it from ScanResultItem.toString.
                this.deviceAdapter = new ArrayAdapter<>(this.getFidoActivity(), LayoutRes.itemBleDevice, ViewIds.tvDeviceName);
                this.deviceList.setAdapter(this.deviceAdapter);
            }

            this.deviceAdapter.add(item);
            this.deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Here view is the fragment root captured in bindViews and v is the pressed button. The
     * prepare panel is hidden, the scanning panel is shown, and the returned handle is kept so the
     * scan can be cancelled later.
     */
    private void onPrepareClick(View view, View v) {
        Logger2.debug("BleScanFragment", "onClick prepared");
        view.findViewById(ViewIds.layoutPrepare).setVisibility(View.GONE);
        this.scanningLayout.setVisibility(View.VISIBLE);
        this.titleText.setText(StringRes.titleBleScanning);
        this.scanHandle = this.getFido2Client().queryBleScanned(new BleScanCallback(this));
    }

    private void onFingerClick(View v) {
        Logger2.debug("BleScanFragment", "onClick finger");
        this.startInternal();
    }

    private void onNfcClick(View v) {
        Logger2.debug("BleScanFragment", "onClick nfc");
        // The NFC screen is added and then this one is removed by its tag, which also triggers
        // onDestroyView and stops the scan.
        this.getFidoActivity().addFragment(new NfcFragment(), "NfcFragment");
        this.getFidoActivity().removeFragment("BleScanFragment");
    }

    private void onUsbClick(View v) {
        Logger2.debug("BleScanFragment", "onClick usb");
        this.getFidoActivity().addFragment(new UsbFragment(), "UsbFragment");
        this.getFidoActivity().removeFragment("BleScanFragment");
    }

    private void onQrClick(View v) {
        Logger2.debug("BleScanFragment", "onClick qr");
        this.getFidoActivity().addFragment(new QrFragment(), "QRFragment");
        this.getFidoActivity().removeFragment("BleScanFragment");
    }

    /**
     * Can be called when no scan is running; the handle is nulled either way, so a second call
     * does nothing.
     */
    public final void cancelScan() {
        if (this.scanHandle != null) {
            this.scanHandle.cancel();
        }

        this.scanHandle = null;
    }

    /**
     * Caches the panel views and wires every click listener. The two tip strings get fixed format
     * arguments (5, then 4 and 6). Transport icons are made visible only when the matching
     * transport is available; otherwise they keep the visibility set in the layout.
     */
    public final void bindViews(View view) {
        this.titleText = (TextView)view.findViewById(ViewIds.tvAlert);
        this.titleText.setText(StringRes.titleBlePrepare);
        this.scanningLayout = (LinearLayout)view.findViewById(ViewIds.layoutScanning);
        this.deviceListLayout = (LinearLayout)view.findViewById(ViewIds.layoutDeviceList);
        this.deviceList = (ListView)view.findViewById(ViewIds.lvDevices);
        this.pairKeyLayout = (LinearLayout)view.findViewById(ViewIds.layoutPairKey);
        this.pairKeyButton = (Button)view.findViewById(ViewIds.btnPairKey);
        // This uses the same id that the list rows use for their text. It is looked up in the
        // fragment layout before any row exists, so it resolves to the pairing panel's text view.
        this.pairKeyText = (TextView)view.findViewById(ViewIds.tvDeviceName);
        TextView resetText = (TextView)view.findViewById(ViewIds.tvReset);
        resetText.setText(this.getString(StringRes.resetTip, 5));
        TextView publicNameText = (TextView)view.findViewById(ViewIds.tvPublicName);
        publicNameText.setText(this.getString(StringRes.publicNameTip, 4, 6));
        ImageView fingerprint = (ImageView)view.findViewById(ViewIds.ivFinger);
        ImageView nfc = (ImageView)view.findViewById(ViewIds.ivNfc);
        ImageView usb = (ImageView)view.findViewById(ViewIds.ivUsb);
        ImageView qr = (ImageView)view.findViewById(ViewIds.ivQr);
        ((Button)view.findViewById(ViewIds.btnPrepared)).setOnClickListener((v) -> {
            this.onPrepareClick(view, v);
        });
        fingerprint.setOnClickListener((v) -> {
            this.onFingerClick(v);
        });
        nfc.setOnClickListener((v) -> {
            this.onNfcClick(v);
        });
        usb.setOnClickListener((v) -> {
            this.onUsbClick(v);
        });
        qr.setOnClickListener((v) -> {
            this.onQrClick(v);
        });
        if (this.isInternalAvailable()) {
            fingerprint.setVisibility(View.VISIBLE);
        }

        if (this.isNfcAvailable()) {
            nfc.setVisibility(View.VISIBLE);
        }

        if (this.isUsbAvailable()) {
            usb.setVisibility(View.VISIBLE);
        }

        if (this.isHybridAvailable()) {
            qr.setVisibility(View.VISIBLE);
        }

    }

    public final void showFailureAndGoBack() {
        // API level 31 (Android 12) and later get their own permission-denied text. The duration
        // value 1 is Toast.LENGTH_LONG.
        int resId = Build.VERSION.SDK_INT >= 31 ? StringRes.permissionDeniedS : StringRes.permissionDenied;
        Toast.makeText(this.getContext(), resId, 1).show();
        this.getFidoActivity().goBackFragment();
    }

    /**
     * The scan is cancelled first, so no later result can change the list while pairing is shown.
     * The button listener is replaced on each call, so it always acts on the latest chosen item.
     */
    public final void showPairKeyView(ScanResultItem item) {
        Logger2.debug("BleScanFragment", "showPairKeyView");
        this.cancelScan();
        this.deviceListLayout.setVisibility(View.GONE);
        this.pairKeyLayout.setVisibility(View.VISIBLE);
        this.titleText.setText(StringRes.titlePairKey);
        this.pairKeyText.setText(item.toString());
        // The item is captured here and used when the pair button is pressed.
        this.pairKeyButton.setOnClickListener(v -> {
            this.onPairKeyClick(item, v);
        });
    }

    private void onPairKeyClick(ScanResultItem item, View v) {
        Logger2.debug("BleScanFragment", "onClick btnPairKey");
        this.getFido2Client().enableBle(ScanResultItem.getScanResult(item).getDevice(), new BleAuthCallback(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("BleScanFragment", "onCreateView");
        View view = inflater.inflate(LayoutRes.fragmentBleScan, container, false);
        this.bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger2.debug("BleScanFragment", "onDestroyView");
        this.cancelScan();
        this.getFido2Client().disableBleHybrid();
    }

    /**
     * Forwards scan events to the fragment. Received URLs lead to the permission-denied toast and
     * going back, an error only goes back, and each result goes to bleQueryResult.
     */
    private static class BleScanCallback implements Fido2Client.ExecutorCallback<ScanResult> {
        final BleScanFragment fragment;

        BleScanCallback(BleScanFragment bleScanFragment) {
            this.fragment = bleScanFragment;
        }

        @Override
        public void onUrlsReceived(List<String> urls) {
            this.fragment.showFailureAndGoBack();
        }

        @Override
        public void onError(Fido2Client.ClientError error) {
            this.fragment.getFidoActivity().goBackFragment();
        }

        @Override
        public void onResult(ScanResult result) {
            this.fragment.bleQueryResult(result);
        }
    }

    @SuppressLint("MissingPermission")
    public static class ScanResultItem {
        public final ScanResult scanResult;

        public ScanResultItem(ScanResult scanResult) {
            this.scanResult = scanResult;
        }

        // Shows the device name, or its address when the name is empty.
        @Override
        public String toString() {
            if (this.scanResult != null && this.scanResult.getDevice() != null) {
                String name = this.scanResult.getDevice().getName();
                return TextUtils.isEmpty(name) ? this.scanResult.getDevice().getAddress() : name;
            } else {
                return "";
            }
        }

        /**
         * Reads the wrapped result; item must not be null.
         */
        public static ScanResult getScanResult(ScanResultItem item) {
            return item.scanResult;
        }
    }

    /**
     * Pairing callbacks. Received URLs show the permission-denied toast and return true, errors
     * return false, and cancel pushes the loading screen. Credential-choice and PIN requests go to
     * the activity together with the processor's callback.
     */
    private static class BleAuthCallback implements Fido2Client.BleCallback {
        private final BleScanFragment fragment;

        BleAuthCallback(BleScanFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onUrlsReceived(List<String> urls) {
            this.fragment.showFailureAndGoBack();
            return true;
        }

        @Override
        public boolean onError(Fido2Client.ClientError error) {
            return false;
        }

        @Override
        public void onCancel() {
            this.fragment.getFidoActivity().addFragment(new LoadingFragment(), "LoadingFragment");
        }

        @Override
        public void requestCredentialSelect(List<UserEntity> data, Fido2Processor.ResultCallback<Integer> callback) {
            this.fragment.getFidoActivity().onCredentialSelect(data, callback);
        }

        @Override
        public void requestPin(Fido2Processor.ResultCallback<String> callback) {
            this.fragment.getFidoActivity().onInputPin(callback);
        }
    }
}
