package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrotro.android.utils.Logger;
import com.garletra.uaf.ver0100.types.ChannelBinding;
import com.garletra.uaf.ver0100.types.UafError;
import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fidoalliance.intent.api.UAFMessage;

/**
 * The UAF client's entry for the FIDO UAF client intent (action org.fidoalliance.intent.FIDO_OPERATION,
 * type application/fido.uaf_client+json), started for a result. DISCOVER, CHECK_POLICY and
 * UAF_OPERATION run through UafProcessor on a worker thread and are answered with the matching
 * *_RESULT intent carrying errorCode and discoveryData or message.
 */
public class UafClientActivity extends Activity {
    private static final String TAG = UafClientActivity.class.getSimpleName();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String type = getIntent().getStringExtra("UAFIntentType");
        Logger.i(TAG, "UAF client intent " + type + " from " + getCallingPackage());
        if (!"DISCOVER".equals(type) && !"CHECK_POLICY".equals(type) && !"UAF_OPERATION".equals(type)) {
            finish();
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Intent result = process(type);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        });
    }

    private Intent process(String type) {
        Gson gson = new Gson();
        UafProcessor processor = new UafProcessor();
        Intent result = new Intent().putExtra("UAFIntentType", type + "_RESULT")
                .putExtra("componentName", getComponentName().flattenToString());
        if ("DISCOVER".equals(type)) {
            return result.putExtra("discoveryData", gson.toJson(processor.getDiscoveryData()))
                    .putExtra("errorCode", UafError.Error.NO_ERROR.code());
        }
        UafRequestTask task = new UafRequestTask();
        task.mActivity = this;
        task.mOrigin = getIntent().getStringExtra("origin");
        task.mCheckPolicy = "CHECK_POLICY".equals(type);
        task.mChannelBindings = gson.fromJson(getIntent().getStringExtra("channelBindings"), ChannelBinding.class);
        UafProcessor.UafResponseTask response;
        try {
            UAFMessage request = gson.fromJson(getIntent().getStringExtra("message"), UAFMessage.class);
            task.mUafMessage = request.uafProtocolMessage;
            task.mAdditionalData = request.additionalData;
            response = processor.processUafRequest(task);
        } catch (RuntimeException e) {
            Logger.e(TAG, "Bad UAF client request", e);
            return result.putExtra("errorCode", UafError.Error.PROTOCOL_ERROR.code());
        }
        Logger.i(TAG, response.toString());
        if (response.uafResponseMessage != null) {
            result.putExtra("message", gson.toJson(response.uafResponseMessage));
        }
        return result.putExtra("errorCode", response.returnCode.code());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UAFIntentASMCommunicationClient.onActivityResult(requestCode, resultCode, data);
    }
}
