/*
 * Holds a broadcast receiver that, on each broadcast, reads a connectivity state for the context
 * and passes it to the state handler, calling both static helpers with a null Utils argument.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Utils {
    public class NetworkConnectivityChangedReceiver extends BroadcastReceiver {
        private NetworkConnectivityChangedReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.handleConnectivityState(null, Utils.getConnectivityState(null, context));
        }
    }

    public static int handleConnectivityState(Utils utils, int state) {
        throw null;
    }

    public static int getConnectivityState(Utils utils, Context context) {
        throw null;
    }
}
