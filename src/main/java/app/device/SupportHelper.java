/*
 * Tells whether the process runs outside a secondary user space by comparing the current user id
 * with the id stored under the secure setting "second_user_id". Both ids come through reflection
 * on hidden platform members, and each failed lookup logs its stack trace and yields 0.
 * isInMainSpace combines the two lookups once and caches the answer in a static field.
 */
package app.device;

import android.content.ContentResolver;
import android.content.Context;
import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SupportHelper {

    private static final String TAG = "SupportHelper";

    /**
     * Null until the first isInMainSpace call fills it; this class never resets it afterwards.
     */
    public static Boolean inMainSpace;

    public static int getMyUserId() {
        int userId = 0;
        try {
            // myUserId is read reflectively; on a missing method or an access error the method
            // still returns 0, so a failure can't be told apart from user 0.
            Method m = UserHandle.class.getDeclaredMethod("myUserId");
            userId = (Integer) m.invoke(null);
            Log.e(TAG, "MyUserId is: " + String.valueOf(userId));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return userId;
    }

    public static int getUserHandleConstant(String varName) {
        int ret = 0;
        try {
            // getField finds only public fields, inherited ones included; a missing name returns
            // 0.
            Field userNull = UserHandle.class.getField(varName);
            ret = userNull.getInt(null);
            Log.e(TAG, varName + " : " + String.valueOf(ret));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static int getSecureSpaceUserId(Context context) {
        int userId = 0;
        try {
            Class<?> clsSettings = Class.forName("android.provider.Settings$Secure");
            Method methodSec = clsSettings.getMethod("getIntForUser", ContentResolver.class, String.class, int.class, int.class);
            // USER_NULL is passed as the default returned when the key is unset, and USER_OWNER as
            // the user whose settings are read; if either constant lookup fails, 0 is passed in
            // its place.
            userId = (Integer) methodSec.invoke(null, context.getContentResolver(), "second_user_id", getUserHandleConstant("USER_NULL"), getUserHandleConstant("USER_OWNER"));
            Log.e(TAG, "secSpaceUserId is: " + String.valueOf(userId));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Computed on the first call and cached for the life of the process. The cache is
     * unsynchronized, so simultaneous first calls may each compute it. The result is true when the
     * two ids differ, that is, outside the second space. If both lookups fail, both are 0 and the
     * result is false.
     */
    public static boolean isInMainSpace(Context context) {
        if (SupportHelper.inMainSpace == null) {
            SupportHelper.inMainSpace = Boolean.valueOf(!(SupportHelper.getMyUserId() == SupportHelper.getSecureSpaceUserId(context)));
        }
        return SupportHelper.inMainSpace;
    }

}
