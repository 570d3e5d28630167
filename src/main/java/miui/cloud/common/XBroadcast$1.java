/*
 * Receiver for the final result of an ordered broadcast: it hands the code, data and extras to a
 * ResultReceiver, then releases a latch so a thread waiting on it can continue.
 */
package miui.cloud.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

class XBroadcast$1 extends BroadcastReceiver {
    public final ResultReceiver val$result;
    public final CountDownLatch val$cl;

    public XBroadcast$1(ResultReceiver result, CountDownLatch latch) {
        this.val$result = result;
        this.val$cl = latch;
    }

    public void onReceive(Context context, Intent intent) {
        SyncLog.debug("result received. ");
        // Passing true makes getResultExtras create an empty Bundle when none was set, so extras
        // is not null.
        this.val$result.onResult(new BroadcastResult(getResultCode(), getResultData(), getResultExtras(true)));
        this.val$cl.countDown();
    }
}
