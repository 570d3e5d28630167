/*
 * Shows the NFC screen and acts as the NFC callback itself. NFC reading is enabled in onResume and
 * disabled in onPause, so it is active only while the fragment is in the foreground. PIN and
 * credential prompts are forwarded to the activity, and the other icons switch to BLE, USB or QR
 * or send CONTINUE for the internal authenticator.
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

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

import fido.client.api.Fido2Client;
import fido2.Fido2Processor;
import app.util.Logger2;
import webauthn2.UserEntity;

import java.util.List;

public class NfcFragment extends BaseFragment implements Fido2Client.NfcCallback {


  private void onBleClick(View view) {
    // Switching to BLE is left to the activity, which receives this fragment's tag; nothing is
    // removed locally.
    getFidoActivity().switchBleFragment("NfcFragment");
  }

  private void onUsbClick(View w) {
    getFidoActivity().addFragment(new UsbFragment(), "UsbFragment");
    getFidoActivity().removeFragment("NfcFragment");
  }

  private void onInternalClick(View view) {
    // The boolean from startInternal is ignored; NFC stays enabled until onPause.
    startInternal();
  }

  private void onQrClick(View view) {
    getFidoActivity().addFragment(new QrFragment(), "QRFragment");
    getFidoActivity().removeFragment("NfcFragment");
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
    Logger2.debug("NfcFragment", "onCreateView: ");
    View view = inflater.inflate(LayoutRes.fragment_nfc, container, false);
    setupView(view);
    return view;
  }


  public final void setupView(View view) {
    TextView title = view.findViewById(ViewIds.title);
    title.setText(StringRes.nfc_title);

    ImageView bleIcon = view.findViewById(ViewIds.icon_ble);
    ImageView usb = view.findViewById(ViewIds.icon_usb);
    ImageView internal = view.findViewById(ViewIds.icon_internal);
    ImageView qr = view.findViewById(ViewIds.icon_qr);


    bleIcon.setOnClickListener(v -> onBleClick(v));
    usb.setOnClickListener(v -> onUsbClick(v));
    internal.setOnClickListener(v -> onInternalClick(v));
    qr.setOnClickListener(v -> onQrClick(v));

    // The NFC icon is absent from this layout; the other icons are shown only when their transport
    // is available.
    if (isInternalAvailable()) {
      internal.setVisibility(View.VISIBLE);
    }

    if (isBleAvailable()) {
      bleIcon.setVisibility(View.VISIBLE);
    }
    if (isUsbAvailable()) {
      usb.setVisibility(View.VISIBLE);
    }
    if (isHybridAvailable()) {
      qr.setVisibility(View.VISIBLE);
    }

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Logger2.debug("NfcFragment", "onDestroyView: ");
  }

  @Override
  public void onPause() {
    super.onPause();
    Logger2.debug("NfcFragment", "onPause");
    // Pairs with enableNfc in onResume so reading stops whenever the screen leaves the foreground.
    getFido2Client().disableNfc();
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger2.debug("NfcFragment", "onResume");
    // Re-enabled on every resume with this fragment as the callback.
    getFido2Client().enableNfc(this);
  }
}
