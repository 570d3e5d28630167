/*
 * Defines what a UI needs from one authenticator: identity, icon, service name, deregistration,
 * screen description, state get and set, an execute hook, logs and an enabled flag. Adapters
 * gathers implementations by reflection from two providers, TokenManager first and then
 * AuthenticatorManager, and getAuthenticator picks one by id.
 */
package com.garletra.android.framework.service;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import com.garletra.android.framework.api.DeregisterIn;
import com.garletra.android.framework.api.DsmGetLogsOut;
import com.garletra.android.framework.api.GetStateIn;
import com.garletra.android.framework.api.GetStateOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.api.SetStateIn;
import com.dorrotro.android.utils.Logger;
import com.dorrotro.android.uaf.framework.service.AuthenticatorManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public interface IAuthenticatorUIAdapter {

    public String id();

    public Drawable icon();

    public ComponentName serviceName();

    public void deregister(DeregisterIn din);

    public GetUIOut getUI();

    public void SetState(SetStateIn sin);

    public GetStateOut GetState(GetStateIn gsin);

    public void Execute(String param);

    public DsmGetLogsOut getDsmLogs();

    public boolean isEnabled();

    public static class Adapters {

        public static final String TAG = IAuthenticatorUIAdapter.class.getSimpleName();

        @SuppressWarnings("unchecked")
        public static List<IAuthenticatorUIAdapter> getAll(final Activity activity) {
            // Locking on Adapters.class makes concurrent callers build their lists one at a time.
            synchronized(Adapters.class) {
                List<IAuthenticatorUIAdapter> result = new ArrayList<IAuthenticatorUIAdapter>();

                Class<?> clz;
                // Each provider has its own try, so a failure in one is logged and the other's
                // adapters are still returned; if both fail the list is empty.
                try {
                    clz = Class.forName("com.garletra.android.framework.service.TokenManager");
                    // instance is invoked with a null receiver, so it must be static;
                    // tokenUIAdapters is then called on its result with an empty string.
                    Method method = clz.getDeclaredMethod("instance");

                    Method m = clz.getDeclaredMethod("tokenUIAdapters", new Class[] { String.class });
                    result.addAll((List<IAuthenticatorUIAdapter>) m.invoke(method.invoke(null), ""));
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to get a list of all authenticators, OSTP or UAF", e);
                }
                
                try {
                    int authType = AuthenticatorManager.DEFAULT_INDEX;

                    Method method = AuthenticatorManager.class.getDeclaredMethod("instance", new Class[] { Activity.class });
                    Method m = AuthenticatorManager.class.getDeclaredMethod("getAuthenticatorUIAdapters", new Class[] { String.class });
                    result.addAll((List<IAuthenticatorUIAdapter>) m.invoke(method.invoke(null, activity), ""));
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to get a list of all authenticators, OSTP or UAF", e);
                }

                return result;
            }
        }

        /**
         * Rebuilds the full list on each call and returns the first adapter whose id equals name,
         * so a TokenManager adapter wins over an AuthenticatorManager one with the same id;
         * returns null when none match, and name must be non-null.
         */
        public static IAuthenticatorUIAdapter getAuthenticator(String name, Activity act) {
            final List<IAuthenticatorUIAdapter> authenticators = getAll(act);
            for (IAuthenticatorUIAdapter a : authenticators) {
                if (name.equals(a.id())) {
                    return a;
                }
            }
            return null;
        }

    }
}
