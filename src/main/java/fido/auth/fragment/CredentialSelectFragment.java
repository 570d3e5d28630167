/*
 * Lists candidate credentials by display name, reports the tapped row's index to the processor
 * callback, and then removes itself. The row order matches the credentials list, so the index sent
 * back selects that same credential.
 */
package fido.auth.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.util.Logger2;

import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.ViewIds;

import fido2.Fido2Processor;
import webauthn2.UserEntity;

import java.util.List;

public class CredentialSelectFragment extends BaseFragment {
    public final List<UserEntity> credentials;
    public final Fido2Processor.ResultCallback<Integer> resultCallback;

    public CredentialSelectFragment(List<UserEntity> credentials, Fido2Processor.ResultCallback<Integer> resultCallback) {
        this.credentials = credentials;
        this.resultCallback = resultCallback;
    }


    /**
     * Position is an index into credentials. The fragment is removed even when no callback was
     * given. Nothing is reported if the fragment goes away without a tap.
     */
    private void onCredentialItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger2.debug("CredentialSelectFragment", "onItemClick position:" + position);
        if (this.resultCallback != null) {
            this.resultCallback.onResult(position);
        }

        this.getFidoActivity().removeFragment("CredentialSelectFragment");
    }

    public final void bindCredentialList(View view) {
        ListView credList = view.findViewById(ViewIds.lvCredentials);
        credList.setOnItemClickListener((parent, v, position, id) -> {
            this.onCredentialItemClick(parent, v, position, id);
        });
        // Built in list order, so row i shows credentials.get(i).displayName; an empty list gives
        // an empty screen.
        String[] items = new String[this.credentials.size()];

        for (int index = 0; index < items.length; ++index) {
            items[index] = credentials.get(index).displayName;
        }

        Context context = this.getContext();
        // Uses the platform's stock one-line row layout, with text1 as the text view to fill.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
        credList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("CredentialSelectFragment", "onCreateView");
        View view = inflater.inflate(LayoutRes.fragmentCredentialSelect, container, false);
        this.bindCredentialList(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger2.debug("CredentialSelectFragment", "onDestroyView");
    }
}
