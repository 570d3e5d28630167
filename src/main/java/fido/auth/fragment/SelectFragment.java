/*
 * Shows the menu of authenticator transports. Each row is hidden when its transport is
 * unavailable. Tapping a row adds the matching screen without removing this one. BLE goes through
 * the activity's switchBleFragment, and the internal row starts the internal authenticator.
 */
package fido.auth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Logger2;

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

public class SelectFragment extends BaseFragment {
    public SelectFragment() {
    }

    private void onBackClick(View view) {
        this.startInternal();
    }

    private void onBleClick(View view) {
        // Passes null where the QR screen passes its own tag.
        this.getFidoActivity().switchBleFragment(null);
    }

    private void onNfcClick(View view) {
        // This screen stays in place, unlike the transport screens, which remove themselves when
        // switching.
        this.getFidoActivity().addFragment(new NfcFragment(), "NfcFragment");
    }

    private void onUsbClick(View view) {
        this.getFidoActivity().addFragment(new UsbFragment(), "UsbFragment");
    }

    private void onQrClick(View view) {
        this.getFidoActivity().addFragment(new QrFragment(), "QRFragment");
    }

    public final void bindViews(View view) {
        TextView tvAlert = view.findViewById(ViewIds.tvAlert);
        tvAlert.setText(StringRes.titleSelect);
        LinearLayout btnBack = view.findViewById(ViewIds.layoutInternal);
        LinearLayout btnBle = view.findViewById(ViewIds.layoutBle);
        LinearLayout btnNfc = view.findViewById(ViewIds.layoutNfc);
        LinearLayout btnUsb = view.findViewById(ViewIds.layoutUsb);
        LinearLayout btnQr = view.findViewById(ViewIds.layoutQr);
        btnBack.setOnClickListener((v) -> {
            this.onBackClick(v);
        });
        btnBle.setOnClickListener((v) -> {
            this.onBleClick(v);
        });
        btnNfc.setOnClickListener((v) -> {
            this.onNfcClick(v);
        });
        btnUsb.setOnClickListener((v) -> {
            this.onUsbClick(v);
        });
        btnQr.setOnClickListener((v) -> {
            this.onQrClick(v);
        });
        // Rows here start visible in the layout and are hidden when unavailable, the reverse of
        // the icons on the BLE and QR screens.
        if (!this.isInternalAvailable()) {
            btnBack.setVisibility(View.GONE);
        }

        if (!this.isBleAvailable()) {
            btnBle.setVisibility(View.GONE);
        }

        if (!this.isNfcAvailable()) {
            btnNfc.setVisibility(View.GONE);
        }

        if (!this.isUsbAvailable()) {
            btnUsb.setVisibility(View.GONE);
        }

        if (!this.isHybridAvailable()) {
            btnQr.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("SelectFragment", "onCreateView");
        View view = inflater.inflate(LayoutRes.fragmentSelect, container, false);
        this.bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger2.debug("SelectFragment", "onDestroyView");
    }
}
