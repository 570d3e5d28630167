/*
 * Provides the activity that carries the UI part of a FIDO2 flow started through the public API
 * service, tagging its work with RequestSource.PUBLIC and leaving the rest to
 * AbstractFido2Activity.
 */
package com.garletra.fido2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.Logger2;

import fido.client.api.RequestSource;

/**
 * 作为oem框架下的fido流程activity
 */
public class Fido2ApiActivity extends AbstractFido2Activity {

    private static final String TAG = "Fido2ApiActivity";

    /**
     * 标准启动
     */
    public static void launch(Context context, String clientId) {
        Intent intent = new Intent(context, Fido2ApiActivity.class);
        // A service or application context has no task of its own, so NEW_TASK is added for any
        // non-Activity context; an Activity caller starts it in the caller's task.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The client id travels under the key clientToken.
        intent.putExtra("clientToken", clientId);
        context.startActivity(intent);
    }

    @Override
    public RequestSource getRequestSource() {
        return RequestSource.PUBLIC;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

}
