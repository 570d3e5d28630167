/*
 * Helpers that query the package manager and the current user through the context held by
 * AppContextHolder, fetching user details with ReflectUtil's static methods.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.UserManager;

import app.context.AppContextHolder;
import app.util.Logger2;

public class AppUtil {
    public static ReflectUtil reflectUtil = new ReflectUtil();

    public static boolean canResolveIntent(Intent intent) {
        // True when at least one activity matches the intent; flags of 0 add no extra match
        // filters.
        return AppContextHolder.getContext().getPackageManager().resolveActivity(intent, 0) != null;
    }


    public static boolean isManagedProfile() {
        // Looks up the user info of the calling process's user, then calls its isManagedProfile
        // reflectively; any failure there is logged and yields false.
        UserInfo object = ReflectUtil.getUserInfo((UserManager) AppContextHolder.getContext().getSystemService(Context.USER_SERVICE), ReflectUtil.getMyUserId());
        Object result;
        try {
            result = ReflectUtil.invokeNoArgMethod(object, "isManagedProfile");
            return (boolean) result;
        } catch (Exception e) {
            Logger2.logError("CommonUtil", "isManagedProfile error", e);
            return false;
        }
    }

}
