/*
 * Gson-mapped input object with a single appID string field.
 */
package com.dorrotro.android.uaf.asm.api;

import com.google.gson.annotations.Expose;

public class GetDeviceIDIn
{
    @Expose public String appID;
}
