/*
 * Checks callers and service components by package-name prefix and reads an integer API level from
 * a service's manifest metadata. Both version checks build on getServiceApiLevel, which yields -1
 * when the lookup fails and otherwise at least 1.
 */
package com.garletra.android.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;

import java.util.List;

/**
 * Main Version class
 */
public final class Version {

	public static final boolean DEBUG = true;

	public static final String COMPANY_NAME = "Example Corp";
	public static final String MFAC_PACKAGE_NAME = "com.dorrotro.android.framework.service";

	public static final boolean CHECK_MFAC_CERTIFICATE = false;

    private Version() {}
    
    
    /**
     * Returns true at once when the running app's own package has the prefix, without looking at
     * the caller. Otherwise only the first package mapped to Binder.getCallingUid() is tested, so
     * with a shared UID the order the PackageManager returns decides.
     */
    public static boolean authorizeTmServiceClient(Context ctx) {
        if (ctx.getPackageName().startsWith("com.dorrotro.")) {
            return true;
        }     
        
        PackageManager pm = ctx.getPackageManager();
        
        String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
        
        if (packages[0].startsWith("com.dorrotro.") == false) {
            return false;
        }
       
        return true;
    }    
    
    private static int getServiceApiLevel(Context ctx, ComponentName name) {
        int mfacApiLevel = -1;
        try {
            ServiceInfo srvInfo = ctx.getPackageManager().getServiceInfo(name, PackageManager.GET_META_DATA);
            // A missing metaData bundle makes getInt throw into the catch, giving -1; a missing
            // "API" key returns 0, which the next check lifts to 1.
            mfacApiLevel = srvInfo.metaData.getInt("API");
            if (mfacApiLevel <= 0) {
                mfacApiLevel = 1;
            }
        } catch (Exception e) {
            // Do nothing
        }
        return mfacApiLevel;
    }
    
    /**
     * Adds to outPackages each resolved service whose package has the prefix and whose level
     * lookup succeeded. Returns -1 when nothing resolves, 1 when none qualify, else 0; the size
     * check also counts entries already in the list, so pass it empty.
     */
    public static int checkServiceVersion(Context ctx, String name, List<String> outPackages) {
        Intent intent = new Intent(name);
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) {
            return 0;
        }
        
        List<ResolveInfo> infos = pm.queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS);
        
        if (infos != null && infos.size() != 0) {
            for (ResolveInfo res : infos) {
                if (res.serviceInfo.packageName.startsWith("com.dorrotro.") == false) {
                    continue;
                }
                
                ComponentName cname = new ComponentName(res.serviceInfo.packageName, res.serviceInfo.name);
                final int mfacApiLevel = getServiceApiLevel(ctx, cname);
                if (mfacApiLevel < 1) {
                    continue;
                }
                
                outPackages.add(res.serviceInfo.packageName);
            }
            
            if (outPackages.size() == 0) {
                return 1; // need to upgrade
            }
            
            return 0; // ok
        }
        
        return -1; // not found
    }    
    
    public static int checkTmVersion(Context ctx, ComponentName name) {
        final int mfacApiLevel = getServiceApiLevel(ctx, name);
        // Level -1 (lookup failed) and level 1 (including a missing or non-positive API value)
        // both report an upgrade with 0; only 2 or more returns 1.
        if (mfacApiLevel <= 1) {
            return 0; // need to upgrade
        }
        return 1; // ok
    }
}
