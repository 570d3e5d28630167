package permission;

import android.app.Activity;

public final class ActivityManagerHelper {
    private ActivityManagerHelper() {
    }

    /**
     * True when the system would show a rationale, that is, the user denied the permission once
     * without choosing "don't ask again".
     */
    public static boolean shouldShowPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
