/*
 * Shows a remembered Bluetooth authenticator by name and starts a BLE session with it as soon as
 * the view is created. The other icons swap this screen for a scan, NFC, USB or QR screen, each by
 * adding the new fragment and then removing this one by its tag. The device travels through the
 * fragment arguments, so onCreateView restores it before setupView reads its name. When the client
 * reports URLs the fragment shows a toast and asks the activity to go back; destroying the view
 * disables the BLE/hybrid session again.
 */
package fido.auth.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class BleCachedFragment extends BaseFragment {
  /**
   * Reloaded from the arguments in onCreateView before setupView dereferences it.
   */
  public BluetoothDevice device;

  /**
   * device must be non-null because setupView reads its name. The arguments keep it for the
   * fragment that the system re-creates through the no-argument constructor.
   */
  public BleCachedFragment(BluetoothDevice device) {
    this.device = device;
    Bundle arguments = new Bundle();
    arguments.putParcelable("device", device);
    setArguments(arguments);
  }

  /**
   * Leaves device null; onCreateView fills it from the arguments.
   */
  public BleCachedFragment() {
  }

  private void onOtherPairClick(View view) {
    Logger2.debug("BleCachedFragment", "onClick other pair");
    // Every transport switch adds the replacement first and then removes this fragment by tag, the
    // same pattern as the NFC, USB and QR handlers.
    getFidoActivity().addFragment(new BleScanFragment(), "BleScanFragment");
    getFidoActivity().removeFragment("BleCachedFragment");
  }

  private void onFingerClick(View view) {
    Logger2.debug("BleCachedFragment", "onClick finger");
    // The BLE/hybrid session is torn down only when startInternal actually sent CONTINUE; with no
    // messenger the BLE session stays active.
    if (startInternal()) {
      getFido2Client().disableBleHybrid();
    }
  }

  private void onNfcClick(View w) {
    Logger2.debug("BleCachedFragment", "onClick nfc");
    getFidoActivity().addFragment(new NfcFragment(), "NfcFragment");
    getFidoActivity().removeFragment("BleCachedFragment");
  }

  private void onUsbClick(View w) {
    Logger2.debug("BleCachedFragment", "onClick usb");
    getFidoActivity().addFragment(new UsbFragment(), "UsbFragment");
    getFidoActivity().removeFragment("BleCachedFragment");
  }

  private void onQrClick(View view) {
    Logger2.debug("BleCachedFragment", "onClick qr");
    getFidoActivity().addFragment(new QrFragment(), "QRFragment");
    getFidoActivity().removeFragment("BleCachedFragment");
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Logger2.debug("BleCachedFragment", "onCreateView");
    // getArguments() is dereferenced without a check, so the fragment must carry arguments, as the
    // one-argument constructor sets.
    device = getArguments().getParcelable("device");
    View view = inflater.inflate(LayoutRes.fragment_ble_cached, container, false);
    setupView(view);

    // The session starts after setupView and is stopped in onDestroyView.
    getFido2Client().enableBle(device, new Fido2Client.BleCallback() {

      @Override
      public boolean onUrlsReceived(List<String> urls) {
        // The URL contents are not used; receiving them alone triggers the toast and the return to
        // the previous fragment.
        onFinished(BleCachedFragment.this);
        return true;
      }

      @Override
      public boolean onError(Fido2Client.ClientError err) {
        // Errors are not handled here; false is returned to the client.
        return false;
      }

      @Override
      public void onCancel() {
        // A loading screen is added on top; this fragment is not removed here.
        getFidoActivity().addFragment(new LoadingFragment(), "LoadingFragment");
      }

      @Override
      public void requestPin(Fido2Processor.ResultCallback<String> callback) {
        // PIN entry and credential choice are delegated to the activity, which answers through the
        // given callback.
        getFidoActivity().onInputPin(callback);
      }


      @Override
      public void requestCredentialSelect(List<UserEntity> credentialList, Fido2Processor.ResultCallback<Integer> callback) {
        getFidoActivity().onCredentialSelect(credentialList, callback);
      }
    });
    return view;
  }

  /**
   * device.getName() is a permission-guarded Bluetooth call; the lint check is suppressed rather
   * than checked here.
   */
  @SuppressLint("MissingPermission")
  public final void setupView(View view) {
    TextView title = view.findViewById(ViewIds.title);
    title.setText(StringRes.ble_cached_title);

    TextView detailTitle = view.findViewById(ViewIds.device_name);
    detailTitle.setText(device.getName());

    TextView otherPair = view.findViewById(ViewIds.other_pair);
    otherPair.setOnClickListener(v -> onOtherPairClick(v));

    ImageView nfc = view.findViewById(ViewIds.icon_nfc);
    ImageView usb = view.findViewById(ViewIds.icon_usb);
    ImageView internal = view.findViewById(ViewIds.icon_internal);
    ImageView qr = view.findViewById(ViewIds.icon_qr);

    internal.setOnClickListener(v -> onFingerClick(v));
    nfc.setOnClickListener(v -> onNfcClick(v));
    usb.setOnClickListener(v -> onUsbClick(v));
    qr.setOnClickListener(v -> onQrClick(v));

    if (isInternalAvailable()) {
      internal.setVisibility(View.VISIBLE);
    }

    if (isNfcAvailable()) {
      nfc.setVisibility(View.VISIBLE);
    }
    if (isUsbAvailable()) {
      usb.setVisibility(View.VISIBLE);
    }
    if (isHybridAvailable()) {
      qr.setVisibility(View.VISIBLE);
    }

  }


  /**
   * Static entry used by the BLE callback; it only forwards to the instance method.
   */
  public static void onFinished(BleCachedFragment bleCachedFragment) {

    bleCachedFragment.showToastAndGoBack();
  }

  public final void showToastAndGoBack() {
    // From Android 12 (API level S) onward the disconnected message is shown, and on older
    // releases the authenticated message.
    int toast_result_id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? StringRes.bluetooth_disconnected
      : StringRes.bluetooth_authed;
    Toast.makeText(this.getContext(), toast_result_id, Toast.LENGTH_LONG).show();
    getFidoActivity().goBackFragment();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Logger2.debug("BleCachedFragment", "onDestroyView");
    // Runs whenever the view goes away, including after a switch to another transport, so a BLE
    // session never outlives this screen.
    getFido2Client().disableBleHybrid();
  }
}
