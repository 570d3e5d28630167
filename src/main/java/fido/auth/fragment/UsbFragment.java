/*
 * Shows the USB screen and serves as the USB callback. The client is enabled with this fragment in
 * onCreateView and disabled in onDestroyView, so the USB session lasts as long as the view. PIN
 * and credential choices are forwarded to the activity; the other icons switch to BLE, NFC or QR
 * or trigger the internal authenticator.
 */
package fido.auth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import webauthn2.UserEntity;

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

import fido.client.api.Fido2Client;
import fido2.Fido2Processor;
import app.util.Logger2;

import java.util.List;

public class UsbFragment extends BaseFragment implements Fido2Client.UsbCallback {


  private void onBleClick(View view) {
    // Switching to BLE is left to the activity, which receives this fragment's tag.
    getFidoActivity().switchBleFragment("UsbFragment");
  }

  private void onNfcClick(View w) {
    getFidoActivity().addFragment(new NfcFragment(), "NfcFragment");
    // The NFC screen is added first, then this one removed by tag, and its onDestroyView disables
    // USB.
    getFidoActivity().removeFragment("UsbFragment");
  }

  private void onInternalClick(View view) {
    // The result is ignored; USB stays enabled until the view is destroyed.
    startInternal();
  }

  private void onQrClick(View view) {
    getFidoActivity().addFragment(new QrFragment(), "QRFragment");
    getFidoActivity().removeFragment("UsbFragment");
  }

  @Override
  public void requestPin(Fido2Processor.ResultCallback<String> callback) {
    getFidoActivity().onInputPin(callback);
  }


  @Override
  public void requestCredentialSelect(List<UserEntity> credentialList, Fido2Processor.ResultCallback<Integer> callback) {
    getFidoActivity().onCredentialSelect(credentialList, callback);
  }

  @Override
  public boolean onError(Fido2Client.ClientError err) {
    // Errors are not handled here; false is returned to the client.
    return false;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Logger2.debug("UsbFragment", "onCreateView");

    View view = inflater.inflate(LayoutRes.fragment_usb, container, false);
    setupView(view);
    // Started after setupView and stopped in onDestroyView, matching the view's lifetime.
    getFido2Client().enableUsb(this);
    return view;
  }


  public final void setupView(View view) {
    TextView title = view.findViewById(ViewIds.title);
    title.setText(StringRes.usb_title);

    ImageView bleIcon = view.findViewById(ViewIds.icon_ble);
    ImageView nfc = view.findViewById(ViewIds.icon_nfc);
    ImageView internal = view.findViewById(ViewIds.icon_internal);
    ImageView qr = view.findViewById(ViewIds.icon_qr);


    bleIcon.setOnClickListener(v -> onBleClick(v));
    nfc.setOnClickListener(v -> onNfcClick(v));
    internal.setOnClickListener(v -> onInternalClick(v));
    qr.setOnClickListener(v -> onQrClick(v));

    // The USB icon is absent from this layout; the other icons are shown only when their transport
    // is available.
    if (isInternalAvailable()) {
      internal.setVisibility(View.VISIBLE);
    }

    if (isBleAvailable()) {
      bleIcon.setVisibility(View.VISIBLE);
    }
    if (isNfcAvailable()) {
      nfc.setVisibility(View.VISIBLE);
    }
    if (isHybridAvailable()) {
      qr.setVisibility(View.VISIBLE);
    }

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Logger2.debug("UsbFragment", "onDestroyView");
    // Runs on every view teardown, including transport switches, so USB never stays enabled after
    // this screen.
    getFido2Client().disableUsb();
  }

}
