/*
 * Runs a FIDO2 request against an NFC tag using Android reader mode. execute first rejects a
 * device without an NFC adapter or without an activity. It then registers a receiver for adapter
 * state changes and either opens NFC settings or enables reader mode. Each discovered tag is
 * handed to the disk pool, which opens an IsoDep transport, runs Fido2Processor and sends a
 * success or exception response. Errors are posted to the main thread, where the first one ends
 * the executor. release unregisters the receiver, disables reader mode and stops the transport.
 */
package com.garletra.fido2.client.executor.external;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.provider.Settings;

import com.garletra.fido2.client.ActivityState;

import fido.client.api.ErrorException;
import fido.client.api.Fido2Client;

import app.fido2.executor.Fido2Executor;

import fido2.Fido2Processor;

import nfc.NfcTransport;

import app.fido.AppExecutors;

import app.util.Logger2;

import webauthn.ClientResponse;
import webauthn.ErrorCode;

public class NfcExecutor extends Fido2Executor<Fido2Client, Fido2Client.NfcCallback> {

    /**
     * getDefaultAdapter returns null on a device without NFC hardware, which execute reports as
     * UNSUPPORTED.
     */
    public final NfcAdapter nfcAdapter;
    /**
     * The volatile fields are shared between the main thread, the state receiver and the disk-pool
     * worker that handles tags.
     */
    public volatile NfcTransport tagConnection;
    public volatile BroadcastReceiver stateReceiver;
    /**
     * Lets release call disableReaderMode only if enableReaderMode ran.
     */
    public volatile boolean readerModeEnabled;

    public NfcExecutor(ActivityState activityState, Fido2Client request) {
        super(activityState, request);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
    }

    public void execute() {
        Logger2.info("NfcExecutor", "execute");

        setState(ExecutorState.RUNNING);

        if (null == this.nfcAdapter) {
            Exception exception = new ErrorException(ErrorCode.ABORT_ERR);
            postNfcError(Fido2Client.ClientError.UNSUPPORTED, this.request.getRequest().makeResponseException(exception));
            return;
        }

        Activity activity = null == this.activityState ? null : this.activityState.getActivity();

        if (null == activity) {
            Exception exception = new ErrorException(ErrorCode.UNKNOWN);
            postNfcError(Fido2Client.ClientError.ERROR_OTHER, this.request.getRequest().makeResponseException(exception));
            return;
        }

        this.stateReceiver = new SwitchBroadcastReceiver();
        // The receiver is registered before the enabled check, so turning NFC on in Settings lets
        // the receiver enable reader mode.
        this.context.registerReceiver(this.stateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        // Open Settings when it is off.
        if (!this.nfcAdapter.isEnabled()) {
            Logger2.info("NfcExecutor", "execute nfc isEnabled is false");
            // Returns without reader mode, and the flow resumes from the receiver when the adapter
            // reports STATE_ON.
            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            return;
        }

        enableReaderMode(activity);
        Logger2.info("NfcExecutor", "execute end");
    }

    private void onTagDiscovered(Tag tag) {
        Logger2.info("NfcExecutor", "onTagDiscovered run,State:" + getState());

        if (isEnd()) {
            return;
        }

        try {
            // Each tag gets a fresh transport, stored in the field so release can stop it.
            this.tagConnection = new NfcTransport(IsoDep.get(tag));
            this.tagConnection.setInitParam(this.request.getClientId(), this.request.getRequest());

            Fido2Processor processor = new Fido2Processor(this.context, this.request.getRequest(), this.tagConnection);
            processor.setCallback(this.view);

            // process blocks this worker thread for the whole exchange with the tag.
            ClientResponse clientResponse = processor.process();

            // If release ran while the processor was working, the response is dropped.
            if (isEnd()) {
                Logger2.warn("NfcExecutor", "onTagDiscovered processor isStateEnd,return");
                return;
            }

            this.request.sendResult(this.request.getRequest().makeResponseSuccess(clientResponse));
        } catch (Exception e) {
            Logger2.error("NfcExecutor", e.toString());

            if (isEnd()) {
                return;
            }

            // Any exception from the transport or the processor is turned into an exception
            // response.
            this.request.sendResult(this.request.getRequest().makeResponseException(e));
        }
    }

    private void onTagDiscoveredAsync(Tag tag) {
        Logger2.info("NfcExecutor", "onTagDiscovered State:" + getState() + ", " + tag);

        if (isEnd()) {
            return;
        }

        // The reader-mode callback only schedules work, and the blocking tag exchange runs on the
        // disk pool.
        AppExecutors.getInstance().executeOnDiskPool(() -> onTagDiscovered(tag));
    }

    private void handleNfcError(Fido2Client.ClientError status, Intent errorIntent) {
        Logger2.info("NfcExecutor", "callNfcError run");

        if (isEnd()) {
            return;
        }

        setState(ExecutorState.END);
        // onError reports whether the view handled the error itself. Only if it did not is the
        // error intent sent back as the result.
        boolean isDisposed = this.view.onError(status);
        Logger2.info("NfcExecutor", "callNfcError isDisposed:" + isDisposed);

        if (!isDisposed) {
            this.request.sendResult(errorIntent);
        }

        release();
    }

    public final void postNfcError(Fido2Client.ClientError status, Intent errorIntent) {
        Logger2.error("NfcExecutor", "callNfcError status:" + status);
        AppExecutors.getInstance().postToMainThread(() -> handleNfcError(status, errorIntent));
    }

    public final void enableReaderMode(Activity activity) {
        Logger2.info("NfcExecutor", "enableReaderMode");
        this.readerModeEnabled = true;

        // Polls for NFC-A tags only and skips the NDEF check, with no extra options.
        this.nfcAdapter.enableReaderMode(activity, tag -> onTagDiscoveredAsync(tag),
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    @Override
    public void release() {
        Logger2.info("NfcExecutor", "release");
        super.release();

        if (null != this.stateReceiver) {
            // The state receiver is unregistered here whenever it was set.
            this.context.unregisterReceiver(this.stateReceiver);
        }

        if (this.readerModeEnabled) {
            Activity activity = null == this.activityState ? null : this.activityState.getActivity();

            if (null != activity) {
                Logger2.info("NfcExecutor", "release disableReaderMode");
                this.nfcAdapter.disableReaderMode(activity);
            }
        }

        if (null != this.tagConnection) {
            this.tagConnection.stop();
        }
    }

    /**
     * Reacts to the NFC adapter being turned off or on.
     */
    private class SwitchBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the adapter state extra are ignored.
            if (null == intent || !intent.hasExtra(NfcAdapter.EXTRA_ADAPTER_STATE)) {
                Logger2.error("NfcExecutor", "onReceive not hava state,return");
                return;
            }

            int nfcState = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, 0);

            Logger2.info("NfcExecutor", "onReceive nfcState:" + nfcState + ",State:" + getState());

            if (isEnd()) {
                return;
            }

            // Turning NFC off mid-flow ends with ERROR_NFC_OFF, while turning it on re-enables
            // reader mode on the current activity.
            if (nfcState == NfcAdapter.STATE_OFF) {
                Exception exception = new ErrorException(ErrorCode.NOT_ALLOWED_ERR);
                postNfcError(Fido2Client.ClientError.ERROR_NFC_OFF, request.getRequest().makeResponseException(exception));
            } else if (nfcState == NfcAdapter.STATE_ON) {
                Activity activity = null == activityState ? null : activityState.getActivity();

                if (null == activity) {
                    Exception exception = new ErrorException(ErrorCode.UNKNOWN);
                    postNfcError(Fido2Client.ClientError.ERROR_OTHER, request.getRequest().makeResponseException(exception));
                    return;
                }

                enableReaderMode(activity);
            }
        }
    }
}
