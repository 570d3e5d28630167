/*
 * Takes a request string from the launching Intent, processes it on a worker thread through an
 * IUafAsmApi that AsmFactory builds for the caller's package, and returns the response as the
 * activity result before finishing. A request goes ahead only when the activity was started for a
 * result and the caller's package name is non-empty; otherwise the activity returns
 * RESULT_CANCELED with an error text. The static one-thread executor, plus the class-level lock in
 * doInBackground, keeps requests in order, one at a time, even across activity instances.
 */
package com.dorrotro.android.fido.asm.implementation.asmcore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrotro.android.fido.asm.sdk.asmcore.IUafAsmApi;
import com.dorrotro.android.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsmActivity extends Activity {

    private static final String TAG = AsmActivity.class.getSimpleName();

    /**
     * The request and response keys share the value "message", so the reply uses the same extra
     * name that the request came in under.
     */
    public static final String UAF_REQUEST_INTENT_EXTRA_ID = "message";
    public static final String UAF_RESPONSE_INTENT_EXTRA_ID = "message";

    /**
     * Static, so it is shared by every instance of this activity, and its single thread runs
     * queued tasks one after another in the order they were submitted.
     */
    private static final ExecutorService fixedThread = Executors.newFixedThreadPool(1);
    private MessageProcessorTask mMessProTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        String requests =
                intent.getStringExtra(AsmActivity.UAF_REQUEST_INTENT_EXTRA_ID);
        // enable Logging
        Logger.setLogEnabled(true);

        // Validate request was called by StartActivityForResult
        if (getCallingActivity() != null) {
            // getCallingActivity is non-null only for a startActivityForResult launch; this
            // package name is what AsmFactory gets to choose the ASM instance.
            String callerName = getCallingActivity().getPackageName();
            Logger.v(TAG, "callerName: " + callerName);
            // Only null and empty names are rejected here.
            if (callerName != null && !callerName.equals("")) {
                Logger.i(TAG, "Received request via Intent: " + requests);
                mMessProTask = new MessageProcessorTask(requests, callerName);
                // The activity stays open until the task posts its result back on the UI thread.
                fixedThread.execute(mMessProTask);
            } else {
                Logger.e(TAG, "The calling package name is not in the white list:" + callerName);
                sendResultBack(Activity.RESULT_CANCELED,
                        "Access Denied! The calling package name is not in the white list.");
            }
        } else {
            String msg =
                    "Cannot obtain calling activity. ASM must be called via startActivityForResult.";
            Logger.e(TAG, "No CallingActivity.ASM must be called via startActivityForResult.");
            sendResultBack(Activity.RESULT_CANCELED, msg);
        }
    }

    /**
     * Leaving out the superclass call stops Back from finishing the activity before a result has
     * been set.
     */
    @Override
    public void onBackPressed() {
        // don't do anything on back press
    }

    /** Send results back in the Intent extra. */
    private void sendResultBack(int result, String responses) {
        //create Intent
        Intent resultIntent = new Intent();
        // For a null response the Intent carries no extra, so the caller gets only the result
        // code.
        if (responses != null) {
            // put extra named Messsage
            resultIntent.putExtra(UAF_RESPONSE_INTENT_EXTRA_ID, responses);
        }
        Logger.i(TAG, "Send response back via Intent (result=" + result + "): " + responses);
        // setResult must come before finish, or the caller would not receive this code and Intent.
        setResult(result, resultIntent);
        finish();
    }

    // Process the requests in a separate worker thread to prevent blocking
    // the UI.
    public class MessageProcessorTask implements Runnable {
        private String requests;
        private String response;
        private String callerName;

        public MessageProcessorTask(String requests,
                                    String callerName) {
            this.requests = requests;
            this.callerName = callerName;
            Logger.v(TAG, "MessageProcessorTask callerName: " + callerName);
        }

        /**
         * Locking on the class object rather than on this instance serializes processing across
         * all tasks; any exception from the factory or from process is logged and turned into
         * null.
         */
        public String doInBackground(String requests) {
            synchronized (AsmActivity.MessageProcessorTask.class) {

                String responseStr = null;
                try {
                    AsmFactory factory = new AsmFactory(AsmActivity.this);
                    IUafAsmApi asmApi = factory.createAsmInstance(callerName);
                    responseStr = asmApi.process(requests);

                } catch (Exception e) {
                    Logger.e(TAG, e);
                }
                return responseStr;
            }
        }

        // This is called on the worker thread.
        public void run() {
            response = doInBackground(requests);

            // sendResultBack calls setResult and finish on the activity, so it is posted to the UI
            // thread instead of running on the worker.
            runOnUiThread(new Runnable() {
                public void run() {
                    // A non-null response gives RESULT_OK and a null one gives RESULT_CANCELED.
                    sendResultBack(response != null ? RESULT_OK : RESULT_CANCELED, response);
                }
            });
        }
    }
}
