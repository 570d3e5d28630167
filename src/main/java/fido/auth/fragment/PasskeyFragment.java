/*
 * Presents a passkey prompt for a create (operation 0) or a get (operation 1) request read from
 * the fragment arguments. The user's choice goes back through the InternalMessenger stored under
 * "callback". bindViews must run before bindArguments because bindArguments fills the views that
 * bindViews finds. Every outcome goes through triggerCallback, which sends one PasskeyResult and
 * then removes this fragment; picking another authenticator instead adds SelectFragment without
 * sending anything.
 */
package fido.auth.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import valtalin.DetectionResponse;

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

import app.util.Logger2;
import auth.transport.AuthSession;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;

import java.util.ArrayList;

public class PasskeyFragment extends BaseFragment implements View.OnClickListener {

  public TextView otherAuthButton;
  public TextView titleView;
  public TextView subtitleView;
  public TextView continueButton;
  public TextView infoText;

  /**
   * Set only for operation 1 and null for create, which onClick checks. Row positions match
   * indexes here because the adapter is filled in list order.
   */
  public ArrayList<CredentialSet.Credential> credentials;
  /**
   * Read from the arguments; every PasskeyResult from this fragment is sent through it.
   */
  public InternalMessenger<PasskeyResult> callback;

  public ListView credentialList;
  public View infoContainer;

  /**
   * The cancel button is not kept in a field; all three buttons share this fragment's onClick.
   */
  public final void bindViews(View view) {
    titleView = view.findViewById(ViewIds.title);
    subtitleView = view.findViewById(ViewIds.subtitle);
    TextView cancelButton = view.findViewById(ViewIds.cancel_button);
    continueButton = view.findViewById(ViewIds.continue_button);
    credentialList = view.findViewById(ViewIds.credential_list);
    infoText = view.findViewById(ViewIds.info_text);
    infoContainer = view.findViewById(ViewIds.info_container);
    otherAuthButton = view.findViewById(ViewIds.other_authenticator);

    otherAuthButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    continueButton.setOnClickListener(this);
  }

  public final void setCredentialInfo(DetectionResponse info) {
    // TextUtils.isEmpty is also true for null, so a missing nonce hides both the container and the
    // text; otherwise only the text changes and visibility stays as in the layout.
    if (TextUtils.isEmpty(info.getNonce())) {
      infoContainer.setVisibility(View.GONE);
      infoText.setVisibility(View.GONE);
    } else {
      infoText.setText(info.getNonce());
    }
  }

  public final void bindArguments(@Nullable Bundle args) {
    // Get the arguments
    if (args == null) {
      throw new IllegalArgumentException("PasskeyFragment getArguments is null");
    }
    callback = args.getParcelable("callback");
    // getInt returns 0 when the key is absent, so a missing operation is treated as create.
    int operation = args.getInt("operation");
    if (operation == 0) {
      // Create
      AuthSession session = args.getParcelable("data");
      titleView.setText(StringRes.mfi_passkey_create_passkey);
      subtitleView.setText(this.getString(StringRes.mfi_passkey_subtitle, session.getRequestId()));

      // Show description with a single row
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), LayoutRes.item_passkey, ViewIds.item_text);
      // Create shows one row with the description and sets no item click listener, so only the
      // continue button sends a result.
      adapter.add(session.getDescription());
      credentialList.setAdapter(adapter);
      continueButton.setVisibility(View.VISIBLE);

      setCredentialInfo(session.getAuthInfo());
      // The other-authenticator button shows if any of the four external transports is available.
      otherAuthButton.setVisibility((isBleAvailable() || isNfcAvailable() || isUsbAvailable() || isHybridAvailable()) ? View.VISIBLE : View.GONE);
    } else if (operation == 1) {
      // Get / Authenticate
      CredentialSet request = args.getParcelable("data");
      titleView.setText(StringRes.mfi_passkey_use_passkey);
      subtitleView.setText(request.getRequestId());
      credentials = request.getCredentials();

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), LayoutRes.item_passkey, ViewIds.item_text);
      for (CredentialSet.Credential user : credentials) {
        adapter.add(user.credentialId);
      }
      credentialList.setAdapter(adapter);
      // With two or more credentials continue is hidden and a row must be tapped; with zero or one
      // it is shown. For example 3 credentials give GONE, 1 gives VISIBLE.
      continueButton.setVisibility(adapter.getCount() > 1 ? View.GONE : View.VISIBLE);
      credentialList.setOnItemClickListener((parent, view, position, id) -> onOptionClick(parent, view, position, id));

      setCredentialInfo(request.getAuthInfo());
      otherAuthButton.setVisibility((isBleAvailable() || isNfcAvailable() || isUsbAvailable() || isHybridAvailable()) ? View.VISIBLE : View.GONE);
    } else {
      throw new IllegalArgumentException("PasskeyFragment operation unknown");
    }

  }

  private void onOptionClick(AdapterView parent, View view, int position, long id) {
    Logger2.debug("PasskeyFragment", "onItemClick position=" + position);
    // position indexes credentials directly because rows were added in the same order.
    triggerCallback(PasskeyResult.PasskeyOutcome.CONTINUE, credentials.get(position));
  }

  public final void callbackWithAction(PasskeyResult.PasskeyOutcome action) {
    triggerCallback(action, null);
  }

  public final void triggerCallback(PasskeyResult.PasskeyOutcome action, CredentialSet.Credential credential) {
    Logger2.debug("PasskeyFragment", "triggerCallback " + action);
    // The result is sent before the fragment is removed; credential is null for CANCEL and for a
    // create CONTINUE.
    callback.sendResult(new PasskeyResult(action, credential));
    getFidoActivity().removeFragment("PasskeyFragment");
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == ViewIds.cancel_button) {
      Logger2.debug("PasskeyFragment", "onClick: cancel");
      callbackWithAction(PasskeyResult.PasskeyOutcome.CANCEL);
    } else if (view.getId() == ViewIds.continue_button) {
      Logger2.debug("PasskeyFragment", "onClick: continue");
      // Without a credential list the first entry cannot be chosen
      if (credentials == null || credentials.size() == 0) {
        callbackWithAction(PasskeyResult.PasskeyOutcome.CONTINUE);
      } else {
        // Reached with exactly one credential in practice, since continue is hidden when there are
        // more.
        triggerCallback(PasskeyResult.PasskeyOutcome.CONTINUE, credentials.get(0));
      }
    } else if (view.getId() == ViewIds.other_authenticator) {
      Logger2.debug("PasskeyFragment", "onClick: other_authenticator");
      // SelectFragment is added on top without sending a result or removing this fragment, so the
      // messenger is still waiting.
      getFidoActivity().addFragment(new SelectFragment(), "SelectFragment");
    }
  }


  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Logger2.debug("PasskeyFragment", "onCreateView: ");
    View view = inflater.inflate(LayoutRes.fragment_passkey, container, false);
    bindViews(view);
    // Must follow bindViews; an unknown operation or missing arguments throw here while creating
    // the view.
    bindArguments(getArguments());
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Logger2.debug("PasskeyFragment", "onDestroyView");
  }
}
