/*
 * Gson-mapped output object with a single deviceID string field.
 */
package com.dorrotro.android.uaf.asm.api;

import com.google.gson.annotations.Expose;

public class GetDeviceIDOut
{
    @Expose public String deviceID;
}
