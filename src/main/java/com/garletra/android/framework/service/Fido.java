/*
 * Keeps the application context in static state for other classes and reads settings from two
 * places: a raw JSON resource named mfac_config, loaded lazily, and a private preferences file of
 * feature switches. init must run first, because Instance, isEmbedded, isOn and the config loader
 * all return or dereference the stored context.
 */
package com.garletra.android.framework.service;

import android.content.Context;
import android.content.res.Resources;

import com.garletra.android.utils.Charsets;
import com.dorrotro.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First service initialization
 */
public class Fido {
    
    public static final String MFAC_PACKAGE_NAME = "com.dorrotro.android.mfac.service";
    
    public static final String SWITCH_MAIN     = "main";
    
    private static Context mAppContext;
    private static Fido mFido;

    private final static String TAG = Fido.class.getSimpleName() + ".Application";
   
    private static JSONObject mfacConfig;
    
    private Fido(Context mAppContext) {
        Fido.mAppContext = mAppContext;
    }

    //
    // Static constructor
    //
    static {
        mfacConfig = null;
    }
    
    public static Context Instance() {
        return mAppContext;
    }

    /**
     * Returns null when the config is missing or lacks an allowedSSLProtocols array; otherwise the
     * array's strings in order.
     */
    public static String[] getAllowedSSLProtocols() {     
        if (mfacConfig == null) {
            readMfacConfig();
        }

        String[] result = null;

        if (mfacConfig != null) {
            try {
                JSONArray arr =  mfacConfig.getJSONArray("allowedSSLProtocols");
                result = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++)
                    result[i] = arr.getString(i);
            } catch (JSONException e) {
            }
        }
        
        return result;
    }

    /**
     * Only the first call stores a context; later calls, even with a different context, are
     * ignored.
     */
    public static void init(Context context) {
        if (mFido == null) {
            mFido = new Fido(context);
        }
    }

    /**
     * True whenever the running app's package differs from Fido.MFAC_PACKAGE_NAME.
     */
    public static boolean isEmbedded() {
        return !mAppContext.getPackageName().equals(Fido.MFAC_PACKAGE_NAME); 
    }

    public static boolean isEnabled() {
       return isOn(SWITCH_MAIN);
    }

    public static boolean isOn(String feature) {
        boolean b = false;
        try {
            // A switch never written counts as on; if reading throws, the result is off and the
            // error is logged.
            b = mAppContext.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean(feature, true);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
      
        Logger.i(TAG, "'" + feature + "' = " + b);
     
        return b;
     }

    /**
     * getIdentifier returns 0 for a missing resource, so openRawResource throws and mfacConfig
     * stays null; since callers load only while it is null, a failed load is retried on every
     * later call.
     */
    private static void readMfacConfig() {
        InputStream is = null;
        try {
            Resources res = mAppContext.getResources();
            int resourceId = res.getIdentifier("mfac_config", "raw", mAppContext.getPackageName());
            is = res.openRawResource(resourceId);
            byte[] buf = new byte[is.available()];
            is.read(buf);

            String str = new String(buf, Charsets.utf8Charset);
            mfacConfig = new JSONObject(str);
        } catch (Exception e) {
          e.getMessage();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
        }
    }
    
    /**
     * False when the config is missing or has no usable usePreloadedOnly value.
     */
    public static boolean usePreloadedOnly() {
        if (mfacConfig == null) {
            readMfacConfig();
        }
        
        boolean result = false;
        
        if (mfacConfig != null) {
            try {
                result = mfacConfig.getBoolean("usePreloadedOnly");
            } catch (JSONException e) {
                // default value
            }            
        }

        return result;
    }    
}
