/*
 * Offers the other transports from the QR screen and draws the bitmap the client sends once it is
 * ready. BLE switching goes through the activity. NFC and USB add their screen and remove this
 * one. The finger icon starts the internal authenticator. Each transport icon is shown only when
 * that transport is available.
 */
package fido.auth.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.Logger2;

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

import fido.client.api.Fido2Client;

import java.util.List;

/**
 * Shows the hybrid QR code. Hybrid starts each time the view is created and is turned off again in
 * onDestroyView.
 */
public class QrFragment extends BaseFragment {
    /**
     * Set in bindViews, which runs before enableHybrid, so it is ready when onQrCodeReady draws
     * the code.
     */
    public ImageView qrImageView;

    private void onBleSwitchClick(View v) {
        // Passes this screen's tag, while SelectFragment passes null.
        this.getFidoActivity().switchBleFragment("QRFragment");
    }

    private void onNfcClick(View v) {
        this.getFidoActivity().addFragment(new NfcFragment(), "NfcFragment");
        this.getFidoActivity().removeFragment("QRFragment");
    }

    private void onUsbClick(View v) {
        this.getFidoActivity().addFragment(new UsbFragment(), "UsbFragment");
        this.getFidoActivity().removeFragment("QRFragment");
    }

    /**
     * Bound to the finger icon; it starts the internal authenticator rather than closing the
     * screen.
     */
    private void onCancelClick(View v) {
        this.startInternal();
    }

    public final void bindViews(View view) {
        TextView tvAlert = view.findViewById(ViewIds.tvAlert);
        tvAlert.setText(StringRes.titleQr);
        ImageView btnBleSwitch = view.findViewById(ViewIds.ivBle);
        ImageView btnNfc = view.findViewById(ViewIds.ivNfc);
        ImageView btnUsb = view.findViewById(ViewIds.ivUsb);
        ImageView btnCancel = view.findViewById(ViewIds.ivFinger);
        this.qrImageView = view.findViewById(ViewIds.ivQrCode);
        btnBleSwitch.setOnClickListener((v) -> {
            this.onBleSwitchClick(v);
        });
        btnNfc.setOnClickListener((v) -> {
            this.onNfcClick(v);
        });
        btnUsb.setOnClickListener((v) -> {
            this.onUsbClick(v);
        });
        btnCancel.setOnClickListener((v) -> {
            this.onCancelClick(v);
        });
        if (this.isInternalAvailable()) {
            btnCancel.setVisibility(View.VISIBLE);
        }

        if (this.isBleAvailable()) {
            btnBleSwitch.setVisibility(View.VISIBLE);
        }

        if (this.isNfcAvailable()) {
            btnNfc.setVisibility(View.VISIBLE);
        }

        if (this.isUsbAvailable()) {
            btnUsb.setVisibility(View.VISIBLE);
        }

    }

    public final void showQrFailureAndGoBack() {
        // API level 31 and later get their own permission-denied text; 1 is Toast.LENGTH_LONG.
        int resId = Build.VERSION.SDK_INT >= 31 ? StringRes.permissionDeniedS : StringRes.permissionDenied;
        Toast.makeText(this.getContext(), resId, 1).show();
        this.getFidoActivity().goBackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("QRFragment", "onCreateView");
        View view = inflater.inflate(LayoutRes.fragmentQr, container, false);
        this.bindViews(view);
        // Received URLs lead to the permission-denied toast and going back, errors return false,
        // the ready code is drawn, and cancel pushes the loading screen.
        this.getFido2Client().enableHybrid(new Fido2Client.HybridCallback() {
            @Override
            public boolean onUrlsReceived(List<String> urls) {
                QrFragment.this.showQrFailureAndGoBack();
                return true;
            }

            @Override
            public boolean onError(Fido2Client.ClientError error) {
                return false;
            }

            @Override
            public void onQrCodeReady(Bitmap qrCode) {
                QrFragment.this.qrImageView.setImageBitmap(qrCode);
            }

            @Override
            public void onCancel() {
                QrFragment.this.getFidoActivity().addFragment(new LoadingFragment(), "LoadingFragment");
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger2.debug("QRFragment", "onDestroyView");
        // Turns hybrid off through the client's cable-hybrid call, pairing with the enableHybrid
        // call in onCreateView.
        this.getFido2Client().disableCableHybrid();
    }
}
