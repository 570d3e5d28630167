/*
 * Hosts the FIDO2 screens for credential provider requests: it reports RequestSource.PROVIDER to
 * the base onCreate, and launch starts it with a client token that the base onCreate looks up.
 */
package com.garletra.fido2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fido.client.api.RequestSource;

import app.util.Logger2;

public class CredProviderActivity extends AbstractFido2Activity {
    private static final String TAG = "CredProviderActivity";

    public static void launch(Context context, String clientToken) {
        Intent intent = new Intent(context, CredProviderActivity.class);
        // Starting an activity from a non-activity context needs a new task, so the flag is set
        // only in that case.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_CLIENT_TOKEN, clientToken);
        context.startActivity(intent);
    }

    @Override
    public RequestSource getRequestSource() {
        return RequestSource.PROVIDER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.info(TAG, "onCreate");

        super.onCreate(savedInstanceState);
    }

}
