/*
 * Asks for a PIN and returns it through the processor callback. Confirm sends the typed text and
 * cancel sends null; both then remove the fragment.
 */
package fido.auth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.Logger2;

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

import fido2.Fido2Processor;

public class InputPinFragment extends BaseFragment {
    public final Fido2Processor.ResultCallback<String> pinCallback;

    public InputPinFragment(Fido2Processor.ResultCallback<String> callback) {
        this.pinCallback = callback;
    }

    /**
     * bindViews passes the fragment root first, so v here is the root and etPin is looked up in
     * the whole layout, not in the button.
     */
    private void onConfirmClick(View v, View view) {
        Logger2.debug("InputPinFragment", "onClick confirm");
        EditText pinInput = v.findViewById(ViewIds.etPin);
        if (this.pinCallback != null) {
            // An empty field sends an empty string, which differs from the null that cancel sends.
            this.pinCallback.onResult(pinInput.getText().toString());
        }

        this.getFidoActivity().removeFragment("InputPinFragment");
    }

    private void onCancelClick(View view) {
        Logger2.debug("InputPinFragment", "onClick cancel");
        if (this.pinCallback != null) {
            // null is the cancel signal to the processor.
            this.pinCallback.onResult(null);
        }

        this.getFidoActivity().removeFragment("InputPinFragment");
    }

    public final void bindViews(View view) {
        TextView tvAlert = view.findViewById(ViewIds.tvAlert);
        tvAlert.setText(StringRes.titleInputPin);
        Button btnConfirm = view.findViewById(ViewIds.btnConfirm);
        Button btnCancel = view.findViewById(ViewIds.btnCancel);
        btnConfirm.setOnClickListener((v) -> {
            this.onConfirmClick(view, v);
        });
        btnCancel.setOnClickListener((v) -> {
            this.onCancelClick(v);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("InputPinFragment", "onCreateView");
        View view = inflater.inflate(LayoutRes.fragmentInputPin, container, false);
        this.bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger2.debug("InputPinFragment", "onDestroyView");
    }
}
