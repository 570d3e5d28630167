/*
 * Gson-mapped list of registrations, each pairing an appID with its key IDs; both lists start
 * empty rather than null.
 */
package com.dorrotro.android.uaf.asm.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetRegistrationsOut
{
    public static class AppRegistration
    {
        @Expose public String appID;
        @Expose public List<String> keyIDs = new ArrayList<String>();

        public AppRegistration()
        {
        }

        /**
         * Starts the key list with exactly one entry, keyID, even when it is null.
         */
        public AppRegistration(String appID, String keyID)
        {
            this.appID = appID;
            this.keyIDs.add( keyID );
        }
    }

    @Expose public List<AppRegistration> appRegs = new ArrayList<GetRegistrationsOut.AppRegistration>();
}
