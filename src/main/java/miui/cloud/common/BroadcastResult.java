/*
 * Holds an ordered broadcast's result code, data string and extras, as copied out by XBroadcast$1.
 */
package miui.cloud.common;

import android.os.Bundle;

public class BroadcastResult {
    public int code;
    public Bundle extras;
    public String data;

    public BroadcastResult(int resultCode, String resultData, Bundle extras) {
        this.code = resultCode;
        this.data = resultData;
        this.extras = extras;
    }
}
