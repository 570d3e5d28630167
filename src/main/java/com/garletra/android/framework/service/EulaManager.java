/*
 * Records and queries licence consent in private shared preferences. showEulaDialog decides
 * whether to run on a new thread or the caller's, showDialog launches the consent activity for the
 * chosen protocol and compares its result with that activity's EULA_AGREED constant, and eulaAgree
 * stores the flag that isEluaAgreed reads, false until then.
 */
package com.garletra.android.framework.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.ActivityStarter;
import com.garletra.android.utils.CancelProcessor;
import com.dorrotro.android.utils.Logger;

import java.lang.reflect.Field;

public class EulaManager {

    private static final String TAG = EulaManager.class.getSimpleName();

    private static final String IS_AGREED = "IS_AGREED";

    public final static int PROTOCOL_UAF = 0;
    public final static int PROTOCOL_OSTP = 1;
    
    /**
     * Set when the class loads, so Fido.init must already have run; otherwise Fido.Instance() is
     * null and class initialisation fails.
     */
    private static SharedPreferences eulaPrefs = Fido.Instance().getSharedPreferences("EULAPrefs",
            Context.MODE_PRIVATE);

    private static void eulaAgree() {
        Logger.i(TAG, "User agreed license agreement");

        SharedPreferences.Editor editor = eulaPrefs.edit();
        editor.putBoolean(IS_AGREED, true);
        // commit() writes to disk before returning.
        editor.commit();
    }

    public static boolean isEluaAgreed() {
        return eulaPrefs.getBoolean(IS_AGREED, false);
    }

    private static void showDialog(int protocol) {
        final String classnameUaf = "com.dorrotro.android.uaf.framework.service.EulaDialogActivity";
        final String classnameOstp = "com.garletra.android.framework.ui.EulaDialogActivity";
        // An unknown protocol leaves this empty, so Class.forName throws, the catch only logs it,
        // and no consent is recorded.
        String classname = "";

        switch (protocol) {
            case PROTOCOL_UAF:
                classname = classnameUaf;
                break;
            case PROTOCOL_OSTP:
                classname = classnameOstp;
                break;          
        }

        try {
            Class<?> clz = Class.forName(classname);
            Field field = clz.getDeclaredField("EULA_AGREED");

            Intent intent = new Intent(Fido.Instance(), clz);
            
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            Integer retCode = (Integer) ActivityStarter.startActivityForResult(Fido.Instance(),
                    intent, null, 0);
            
            // The expected code is read reflectively from the activity's static EULA_AGREED int; a
            // null or different result throws CANCELED.
            if (retCode != null && retCode.intValue() == field.getInt(null)) {
                eulaAgree();
            } else {
                throw new TmException(TmError.Error.CANCELED);
            }
        } catch (TmException e) {
            // Rethrown so the unchecked cancellation reaches the caller instead of being swallowed
            // by the general catch below.
            throw e;
        } catch (Exception e) { 
            Logger.e(TAG, "Failed to show Eula dialog", e);
        }
    }

    public static void showEulaDialog(final int protocol) {
        // On the UI thread the flow runs on a new thread after CancelProcessor.initializeRecord,
        // and cancellation is only logged, so the caller gets no outcome; on any other thread it
        // runs inline and TmException propagates.
        if (Looper.myLooper() == Looper.getMainLooper()) { //called on UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CancelProcessor.initializeRecord();
                        showDialog(protocol);
                    } catch (TmException e) {
                        Logger.i(TAG, "User canceled EULA dialog");
                    }
                }
            }).start();
        } else {
            showDialog(protocol);
        }
    }
}
