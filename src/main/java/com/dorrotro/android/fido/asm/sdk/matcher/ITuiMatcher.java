/*
 * Extends the matcher contract with finish steps for registration and authentication, each
 * returning RESULT.
 */
package com.dorrotro.android.fido.asm.sdk.matcher;

public interface ITuiMatcher extends IMatcher
{
    RESULT registerFinish();

    RESULT authenticateFinish();

}
