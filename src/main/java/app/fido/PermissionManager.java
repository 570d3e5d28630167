/*
 * Picks the Bluetooth-related runtime permissions for the running Android version, checks whether
 * they are granted, and requests them through an ActivityResult launcher. registerLauncher must
 * run before requestPermissions, which stores one callback; the launcher's result then reaches
 * onPermissionResult, which reports success or the denied names once and clears the callback.
 * release unregisters the launcher and drops any pending callback.
 */
package app.fido;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import permission.PermissionContract;

import app.util.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionManager {

    public interface PermissionCallback {
        void onGranted();

        void onDenied(List<String> permissions);
    }

    public ActivityResultLauncher<String[]> multiplePermissionLauncher;
    public PermissionCallback callback;

    public final String[] bluetoothScanPermissions;
    public final String[] bluetoothConnectPermissions;
    public final String[] bluetoothScanAndConnectPermissions;
    public final String[] bluetoothAdvertisePermissions;

    public PermissionManager() {
        // From API 31 the split Bluetooth permissions apply; below it, all four fields share one
        // array holding only fine location access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothScanPermissions = new String[]{Manifest.permission.BLUETOOTH_SCAN};
            bluetoothConnectPermissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT};
            bluetoothScanAndConnectPermissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
            bluetoothAdvertisePermissions = new String[]{Manifest.permission.BLUETOOTH_ADVERTISE};
        } else {
            String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
            bluetoothScanPermissions = permission;
            bluetoothConnectPermissions = permission;
            bluetoothScanAndConnectPermissions = permission;
            bluetoothAdvertisePermissions = permission;
        }
    }

    public boolean hasPermissions(Context context, String [] permissions) {
        // An empty request counts as not granted rather than trivially granted.
        if (permissions.length == 0) {
            return false;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public void registerLauncher(ComponentActivity activity) {
        // androidx requires this registration before the activity is started, so it has to happen
        // ahead of any request.
        multiplePermissionLauncher = activity.registerForActivityResult(new PermissionContract(),
                result -> onPermissionResult(result));
    }

    public boolean requestPermissions(String [] permissions, PermissionCallback callback) {
        if (multiplePermissionLauncher == null) {
            Logger2.warn("PermissionManage", "requestPermission mMultipleLauncher is null");
            return false;
        }

        // A new request replaces any callback still waiting, so the earlier caller is never
        // notified.
        this.callback = callback;
        multiplePermissionLauncher.launch(permissions);

        return true;
    }

    public void release() {
        if (multiplePermissionLauncher != null) {
            multiplePermissionLauncher.unregister();
            multiplePermissionLauncher = null;
        }
        callback = null;
    }

    private void onPermissionResult(Map<String, Boolean> result) {
        if (callback == null) {
            return;
        }

        // Handle permission denied
        List<String> deniedPermissions = new ArrayList<>();
        for (String permissionName : result.keySet()) {
            // Only an explicit false counts as denied; an entry with a null value is not reported,
            // and a result with no entries falls through to onGranted.
            if (Boolean.FALSE.equals(result.get(permissionName))) {
                Logger2.warn("PermissionManage", "permission DENIED");
                deniedPermissions.add(permissionName);
            }
        }

        if (deniedPermissions.isEmpty()) {
            callback.onGranted();
        } else {
            callback.onDenied(deniedPermissions);
        }

        // Clearing the callback means each request is answered at most once, and a result arriving
        // after release is dropped by the null check above.
        callback = null;
    }

}
