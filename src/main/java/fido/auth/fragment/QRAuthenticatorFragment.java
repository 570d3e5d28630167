/*
 * Shows the passkey prompt as dialogs instead of a view. onCreate reads the same "callback",
 * "operation" and "data" arguments as PasskeyFragment and opens a confirm dialog for create (0), a
 * choice dialog for a get with several credentials, or a confirm dialog for a get with one.
 * Confirming starts an activity in this app's package with the messenger and, for a get, the
 * chosen credential, and sets intentLaunched so the next onStop does not cancel. Cancel clicks,
 * cancelled dialogs, and stopping without a launch while unlocked send CANCEL; unlike
 * PasskeyFragment, sending does not remove this fragment.
 */
package fido.auth.fragment;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

import resids.ResIds;
import miuix.appcompat.app.o_2;

import app.util.Logger2;
import auth.transport.AuthSession;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;

import java.util.ArrayList;

public class QRAuthenticatorFragment extends Fragment {
  public InternalMessenger<PasskeyResult> callback;
  public ArrayList<CredentialSet.Credential> credentials;
  /**
   * Set just before startActivity and cleared in onResume; onStop reads it to tell a launch apart
   * from the user leaving.
   */
  public boolean intentLaunched = false;

  /**
   * firstDialog holds the create dialog and secondDialog either get dialog; both are dismissed and
   * cleared in onDestroyView.
   */
  public o_2 firstDialog;
  public o_2 secondDialog;

  private void onCancelClick(DialogInterface dialog, int which) {
    callbackWithAction(PasskeyResult.PasskeyOutcome.CANCEL);
  }

  private void onCreateConfirmClick(DialogInterface dialog, int which) {
    intentLaunched = true;
    Intent intent = new Intent("com.xiaomi.fido.FIDO_CREDENTIAL_CREATE");
    // setPackage limits the implicit intent to an activity in this app's own package.
    intent.setPackage(getActivity().getPackageName());
    // The messenger is passed on so the started activity can deliver the result.
    intent.putExtra("callback", callback);
    startActivity(intent);
  }

  private void onCreateDismiss(DialogInterface dialog) {
    callbackWithAction(PasskeyResult.PasskeyOutcome.CANCEL);
  }

  public static void onItemSelected(int[] selected,DialogInterface dialog, int which) {
    // Stores the tapped index in the shared one-element array for the confirm handler. It starts
    // at 0, so confirming without a tap picks the first credential.
    selected[0] = which;
  }

  private void onChoiceCancelClick(DialogInterface dialog, int which) {
    callbackWithAction(PasskeyResult.PasskeyOutcome.CANCEL);
  }

  private void onChoiceConfirmClick(int[] selected, DialogInterface dialog, int i) {
    intentLaunched = true;
    Intent intent = new Intent("com.xiaomi.fido.FIDO_CREDENTIAL_GET");
    intent.setPackage(getActivity().getPackageName());
    intent.putExtra("callback", callback);
    // selected[0] indexes credentials directly because the choice labels were built in the same
    // order.
    intent.putExtra("data", credentials.get(selected[0]));
    startActivity(intent);
  }

  private void onGetCancelClick(DialogInterface dialog, int which) {
    callbackWithAction(PasskeyResult.PasskeyOutcome.CANCEL);
  }

  private void onGetConfirmClick(DialogInterface dialog, int which) {
    intentLaunched = true;
    Intent intent = new Intent("com.xiaomi.fido.FIDO_CREDENTIAL_GET");
    intent.setPackage(getActivity().getPackageName());
    intent.putExtra("callback", callback);
    // The single-credential dialog always sends index 0.
    intent.putExtra("data", credentials.get(0));
    startActivity(intent);
  }

  private void onChoiceDismiss(DialogInterface dialog) {
    callbackWithAction(PasskeyResult.PasskeyOutcome.CANCEL);
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger2.debug("QRAuthenticatorFragment", "onResume");
    // Cleared on every resume, so a return from the launched activity starts unflagged again.
    intentLaunched = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    Logger2.debug("QRAuthenticatorFragment", "onStop, StartFlag: " + intentLaunched);
    // Showing the lock screen also stops the fragment; while the keyguard is locked no CANCEL is
    // sent, so the request survives the device locking.
    if (!intentLaunched && !isDeviceLocked()) {
      callbackWithAction(PasskeyResult.PasskeyOutcome.CANCEL);
    }
  }

  public final void dismissDialog() {
    // The null check and reset make repeated calls harmless.
    if (firstDialog != null) {
      firstDialog.dismiss();
      firstDialog = null;
    }
  }

  public final void dismissSelectDialog() {
    if (secondDialog != null) {
      secondDialog.dismiss();
      secondDialog = null;
    }
  }

  public final void showDialogFromArguments(@Nullable Bundle args) {
    o_2.b_2 dialogBuilder;
    // Get the arguments
    if (args == null) {
      throw new IllegalArgumentException("PasskeyFragment getArguments is null");
    }
    callback = args.getParcelable("callback");
    // getInt defaults to 0 when the key is missing, which selects create.
    int operation = args.getInt("operation");

    if (operation == 0) {
      // Create
      AuthSession session = args.getParcelable("data");
      dialogBuilder = new o_2.b_2(getActivity(), ResIds.dialogTheme);
      dialogBuilder.o(StringRes.mfi_passkey_create_passkey);
      // String.format fills the description into the subtitle resource.
      String message = String.format(getResources().getString(StringRes.mfi_passkey_qr_subtitle), session.getDescription());
      dialogBuilder.g(message);
      dialogBuilder.h(StringRes.mfi_passkey_button_cancel, this::onCancelClick);
      dialogBuilder.l(StringRes.mfi_passkey_button_continue, this::onCreateConfirmClick);
      firstDialog = dialogBuilder.a();
      // Cancelling the dialog counts as CANCEL, the same as the cancel button.
      firstDialog.setOnCancelListener(this::onCreateDismiss);
      firstDialog.show();
    } else if (operation == 1) {
      // Get / Authenticate
      CredentialSet request = args.getParcelable("data");
      credentials = request.getCredentials();
      ArrayList<String> users = new ArrayList<>();
      for (CredentialSet.Credential user : credentials) {
        users.add(user.credentialId);
      }
      // More than one credential gets the choice dialog and exactly one the plain confirm dialog;
      // for example 2 credentials give a list of 2 ids with the first preselected.
      if (credentials.size() > 1) {
        dialogBuilder = new o_2.b_2(getActivity(), ResIds.dialogTheme);

        String title = String.format(getResources().getString(StringRes.mfi_passkey_qr_select_passkey_subtitle), request.getRequestId());
        // Set custom title view
        View titleView = View.inflate(getActivity(), LayoutRes.dialog_passkey_title, null);
        ((TextView) titleView.findViewById(ViewIds.dialog_title)).setText(title);
        dialogBuilder.d(titleView);

        // A one-element array so the lambdas can share and update the chosen index, which a plain
        // local could not be.
        final int[] selected = {0};
        dialogBuilder.n(users.toArray(new CharSequence[0]), selected[0], (dialog, which) -> onItemSelected(selected, dialog, which));

        dialogBuilder.h(StringRes.mfi_passkey_button_cancel, this::onChoiceCancelClick);
        dialogBuilder.l(StringRes.mfi_passkey_button_continue, (dialog, which) -> onChoiceConfirmClick(selected, dialog, which));

      } else {
        dialogBuilder = new o_2.b_2(getActivity(), ResIds.dialogTheme);
        dialogBuilder.o(StringRes.mfi_passkey_qr_use_passkey);
        // The first credential id and the request id are formatted into the message.
        String message = String.format(getResources().getString(StringRes.mfi_passkey_qr_use_passkey_subtitle), users.get(0), request.getRequestId());
        dialogBuilder.g(message);
        dialogBuilder.h(StringRes.mfi_passkey_button_cancel, this::onGetCancelClick);
        dialogBuilder.l(StringRes.mfi_passkey_button_continue, this::onGetConfirmClick);
      }

      secondDialog = dialogBuilder.a();
      // Both get dialogs share this cancel listener, which sends CANCEL.
      secondDialog.setOnCancelListener(this::onChoiceDismiss);
      secondDialog.show();
    } else {
      throw new IllegalArgumentException("PasskeyFragment operation unknown");
    }

  }

  public final boolean isDeviceLocked() {
    KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
    // true while the lock screen is showing.
    boolean isLocked = keyguardManager.isKeyguardLocked();
    return isLocked;
  }

  public final void callbackWithAction(PasskeyResult.PasskeyOutcome action) {
    triggerCallback(action, null);
  }

  public final void triggerCallback(PasskeyResult.PasskeyOutcome action, CredentialSet.Credential credential) {
    Logger2.debug("QRAuthenticatorFragment", "triggerCallback " + action);
    // Only sends the result; dismissing dialogs and leaving the screen are handled elsewhere.
    callback.sendResult(new PasskeyResult(action, credential));
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Dialogs open from the arguments in onCreate, and the lifecycle callbacks then drive the
    // CANCEL logic.
    showDialogFromArguments(getArguments());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dismisses both dialogs so none outlives the view.
    dismissDialog();
    dismissSelectDialog();
    Logger2.debug("QRAuthenticatorFragment", "onDestroyView");
  }

}
