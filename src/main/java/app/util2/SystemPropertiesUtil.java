/*
 * Reads system properties by calling the android.os.SystemProperties getters reflectively and
 * returns the caller's default when reflection fails. The three device flags are read once, at
 * class initialization.
 */
package app.util2;

import java.lang.reflect.Method;

import app.util.Logger2;
import miui.os.Build;

public class SystemPropertiesUtil {
    public static final boolean isTablet = miui.os.Build.IS_TABLET;
    public static final boolean hasFodSensor = getBooleanProperty("ro.hardware.fp.fod");
    public static final boolean hasSideFingerprint = getBooleanProperty("ro.hardware.fp.sideCap");


    public static boolean getBooleanProperty(String key) {
        // Only the exact lowercase string "true" counts; "1", "TRUE" or an unset property give
        // false.
        return getStringProperty(key, "").equals("true");
    }

    /**
     * 获取属性值字符串
     */
    public static String getStringProperty(String key, String defValue) {
        String result = defValue;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The class object is passed as the receiver, which is ignored for a static method.
            result = (String) (get.invoke(c, key, defValue));
        } catch (final Exception e) {
            Logger2.log("SystemPropertiesUtil", "getString err: " + e.getMessage());
        }
        return result;
    }

    /**
     * 获取属性值int
     */
    public  static int getIntProperty(String key, int defValue) {
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method getInt = c.getMethod("getInt", String.class, int.class);
            Object resultObj = getInt.invoke(c, key, defValue);
            // A null result maps to 0, while an exception falls through to return defValue.
            return resultObj == null ? 0 : (int) resultObj;
        } catch (final Exception e) {
            Logger2.log("SystemPropertiesUtil", "getInt err: " + e.getMessage());
        }
        return defValue;
    }

}
