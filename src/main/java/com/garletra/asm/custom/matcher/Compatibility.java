/*
 * Reads the manufacturer and brand from Build when the class loads. It also offers a model-logging
 * helper and version checks that always return true.
 */
package com.garletra.asm.custom.matcher;

import android.os.Build;
import android.util.Log;

public class Compatibility {
    private static String strManufacturer;
    private static String strBrand;
    private static final String TAG = "Compatibility";
    static {
        strManufacturer = Build.MANUFACTURER;
        strBrand = Build.BRAND;
    }

    public static void getModel(){
            Log.e(TAG,"model is "+ Build.MODEL);
    }

    public static final boolean isAndroidM()
    {
        return true;
    }

    public static final boolean isAndroidP()
    {
        return true;
    }
}
