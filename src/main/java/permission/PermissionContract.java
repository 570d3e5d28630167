package permission;

import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contract for requesting several permissions at once. The result maps each permission name to
 * whether it was granted.
 */
public final class PermissionContract extends ActivityResultContract<String[], Map<String, Boolean>> {
    @Override // androidx.activity.result.contract.ActivityResultContract
    public ActivityResultContract.SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] permissions) {
        // With no names there is nothing to ask, so an empty map is returned without launching
        // anything.
        if (permissions == null || permissions.length == 0) {
            return new ActivityResultContract.SynchronousResult<>(Collections.emptyMap());
        }
        Map<String, Boolean> grantState = new ArrayMap<>();
        boolean allGranted = true;
        for (String permission : permissions) {
            // A result of 0 counts as granted. Anything else marks the request as not yet
            // satisfied.
            if (context.checkSelfPermission(permission) == 0) {
                grantState.put(permission, Boolean.TRUE);
            } else {
                grantState.put(permission, Boolean.FALSE);
                allGranted = false;
            }
        }
        // Returning null makes the launcher start the request intent. A map is returned only when
        // every permission is already granted.
        return allGranted ? new ActivityResultContract.SynchronousResult<>(grantState) : null;
    }

    @Override // androidx.activity.result.contract.ActivityResultContract
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // Any result code other than -1 (RESULT_OK), a missing intent or a missing extra yields an
        // empty map.
        if (resultCode != -1) {
            return Collections.emptyMap();
        }
        if (intent == null) {
            return Collections.emptyMap();
        }
        String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (intArrayExtra == null || stringArrayExtra == null) {
            return Collections.emptyMap();
        }
        Map<String, Boolean> hashMap = new HashMap<>();
        int length = stringArrayExtra.length;
        // Names and grant results are paired by index, so the grant array must be at least as long
        // as the names array.
        for (int index = 0; index < length; index++) {
            hashMap.put(stringArrayExtra[index], Boolean.valueOf(intArrayExtra[index] == 0));
        }
        return hashMap;
    }

    @Override // androidx.activity.result.contract.ActivityResultContract
    public Intent createIntent(Context context, String[] permissions) {
        return buildIntent(permissions);
    }

    public static Intent buildIntent(String[] permissions) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
    }
}
