/*
 * Shared base for the transport screens: each availability check pairs the host activity's set of
 * transports to show with a device or client condition, so a transport icon appears only when both
 * hold. getFidoActivity casts the host activity, so these checks assume the fragment is attached
 * to an AbstractFido2Activity. startInternal hands control back through the activity's messenger
 * by sending a CONTINUE result.
 */
package fido.auth.fragment;

import android.bluetooth.BluetoothAdapter;
import android.nfc.NfcAdapter;

import androidx.fragment.app.Fragment;

import com.garletra.fido2.ui.AbstractFido2Activity;

import fido.client.api.Fido2Client;
import app.util.Logger2;
import auth.transport.SafetyKeyResult;
import webauthn2.Transport;

import java.util.Set;

public abstract class BaseFragment extends Fragment {
  /**
   * A null transport set from the activity counts as nothing shown, not as everything shown.
   */
  public final boolean isTransportShown(Transport transport) {
    final Set<Transport> transports = getFidoActivity().getShowOfTransports();
    return transports != null && transports.contains(transport);
  }

  public boolean isBleAvailable() {
    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    // A null default adapter means the device has no Bluetooth, so BLE stays hidden even when the
    // activity asks to show it.
    return defaultAdapter != null && isTransportShown(Transport.BLE);
  }

  public boolean isInternalAvailable() {
    // The messenger is required as well because startInternal sends through it; without one the
    // internal option could not do anything.
    return isTransportShown(Transport.INTERNAL) && getFidoActivity().mSafetyKeyMessenger != null;
  }

  public boolean isNfcAvailable() {
    NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(this.getContext());
    return defaultAdapter != null && isTransportShown(Transport.NFC);
  }

  public boolean isHybridAvailable() {
    // Hybrid needs a client from an attached activity, a client version check and the transport to
    // be shown; getFido2Client returns null when detached.
    return getFido2Client() != null && getFido2Client().isVersionAtLeast201() && isTransportShown(Transport.HYBRID);
  }

  public boolean isUsbAvailable() {
    return isTransportShown(Transport.USB);
  }


  public Fido2Client getFido2Client() {
    AbstractFido2Activity fidoActivity = (AbstractFido2Activity) getActivity();
    // A detached fragment has no activity, and null is returned instead of a client.
    return fidoActivity != null ? fidoActivity.getFido2ApiClient() : null;
  }

  public AbstractFido2Activity getFidoActivity() {
    return (AbstractFido2Activity) getActivity();
  }

  public boolean startInternal() {
    Logger2.debug("BaseFragment", "startInternal");
    // Returns false without sending anything, so callers such as BleCachedFragment can skip their
    // follow-up step.
    if (getFidoActivity().mSafetyKeyMessenger == null) {
      Logger2.warn("BaseFragment", "startInternal mSafetyKeyMessenger is null");
      return false;
    }
    getFidoActivity().mSafetyKeyMessenger.sendResult(new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.CONTINUE));
    return true;
  }
}
