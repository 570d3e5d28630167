/*
 * Declares what a matcher offers: three operations each take a JSON UI input string and a result
 * handler and return a RESULT code, and isIDValid checks a serialized ID.
 */
package com.dorrotro.android.fido.asm.sdk.matcher;

public interface IMatcher
{
    enum RESULT
    {
        SUCCESS,
        CANCEL,
        MISMATCH,
        TOOMANYATTEMPTS,
        TIMEOUT,
        ERRORAUTH
    };

    RESULT register( String in_strJsonUIIn, IMatcherResultHandler in_MatcherResultHandler );
    RESULT authenticate( String in_strJsonUIIn, IMatcherResultHandler in_MatcherResultHandler );
    RESULT manage( String in_strJsonUIIn, IMatcherResultHandler in_MatcherResultHandler );
    boolean isIDValid( byte[] in_bIdSerialized );
    void cancel();
}
