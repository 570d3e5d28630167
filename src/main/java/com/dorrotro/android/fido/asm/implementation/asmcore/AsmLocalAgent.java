/*
 * Runs a request in the same process through an IUafAsmApi built by AsmFactory for the context's
 * own package, with no Intent round trip. instance() lazily creates one shared static agent. Each
 * process call builds a new API object, keeps it in mUafAsmApi for getAsmApi, and returns its
 * response, or null when processing throws.
 */
package com.dorrotro.android.fido.asm.implementation.asmcore;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dorrotro.android.fido.asm.sdk.asmcore.IUafAsmApi;
import com.dorrotro.android.utils.Logger;

public class AsmLocalAgent {
    public ComponentName mInfo = null;
    public Drawable mIcon = null;

    public static final String TAG = AsmLocalAgent.class.getSimpleName();

    private static AsmLocalAgent mService;

    public AsmLocalAgent(Context context) {
        // Pairs the app's package with this class's name; mIcon stays null unless something
        // outside sets it.
        mInfo = new ComponentName(context.getPackageName(), AsmLocalAgent.class.getName());
    }

    public static AsmLocalAgent instance(Context context) {
        // Whichever context arrives first builds the agent; later calls get the same object
        // whatever context they pass.
        if (mService == null) {
            mService = new AsmLocalAgent(context);
        }

        return mService;
    }

    public ComponentName getComponentName() {
        return mInfo;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public IUafAsmApi mUafAsmApi= null;
    public IUafAsmApi getAsmApi() {
        return mUafAsmApi;
    }

    public String process(Context context, String message) {

        String response = null;
        Log.i(TAG, "process,callername:"+context.getPackageName());

        AsmFactory mAsmFactory = new AsmFactory(context);
        // The caller name given to the factory is the context's own package, not an external
        // caller.
        mUafAsmApi = mAsmFactory.createAsmInstance(context.getPackageName());

        // Only exceptions from process are caught and turned into a null response; failures in
        // createAsmInstance propagate to the caller.
        try {
            response = mUafAsmApi.process(message);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG,"process exception:"+e.getMessage());
        }

        return response;
    }
}
