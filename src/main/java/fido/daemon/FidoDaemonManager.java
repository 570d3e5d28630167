/*
 * Chooses between the AIDL and HIDL daemon transports from the device's vendor API level.
 * createInstance builds a new manager on every call and also records it in the matching static
 * field.
 */
package fido.daemon;

import android.util.Log;

import app.util2.SystemPropertiesUtil;

public abstract class FidoDaemonManager {

    public static SystemPropertiesUtil propertyReader =
            new SystemPropertiesUtil();

    public static int vendorApiLevel;
    public static FidoDaemonManager hidlInstance=null;
    public static FidoDaemonManager aidlInstance=null;

    public static FidoDaemonManager createInstance() {
        vendorApiLevel = getVendorApiLevel();
        // Example: if ro.board.api_level is unset and ro.board.first_api_level is 33, the level is
        // 33 and the HIDL manager is built. With no property set, the fallback 10000 selects AIDL.
        if (vendorApiLevel>=34){
            aidlInstance = new AidlDaemonManager();
            return aidlInstance;
        }else{
            hidlInstance = new HidlDaemonManager();
            return hidlInstance;
        }
    }

    public static int getVendorApiLevel() {
        Log.d("FidoDaemonManager", "getVendorApiLevel");
        String[] propNames = {
                "ro.board.api_level",
                "ro.board.first_api_level",
                "ro.vndk.version" };

        // The properties are tried in this order, and the first whose value is not the -1 default
        // wins.
        for (int i = 0, len = propNames.length; i < len; ++i) {
            int apiLevel = SystemPropertiesUtil.getIntProperty(propNames[i], -1);
            if (apiLevel != -1) {
                return apiLevel;
            }
        }
        // None of the properties is set
        return 10000;
    }

    public abstract byte[] execute(byte[] request, int len);
}
