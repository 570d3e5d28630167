/*
 * Callback given the output JSON string; it may throw TooManyAttemptsException.
 */
package com.dorrotro.android.fido.asm.sdk.matcher;

import com.dorrotro.android.fido.asm.sdk.exception.TooManyAttemptsException;

public interface IMatcherResultHandler
{
    boolean onFinalize( String out_strJsonUIout ) throws TooManyAttemptsException;
}
