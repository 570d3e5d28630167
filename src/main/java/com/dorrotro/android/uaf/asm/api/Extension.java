/*
 * Gson-mapped pair of an extension id and its data string.
 */
package com.dorrotro.android.uaf.asm.api;

import com.google.gson.annotations.Expose;

public class Extension
{
    @Expose public String id;
    @Expose public String data;
}
