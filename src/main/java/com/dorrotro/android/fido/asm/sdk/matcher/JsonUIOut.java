/*
 * Carries a matcher's outcome (a success flag, a user ID and a UVT string) and converts it to and
 * from JSON with Gson, logging each conversion.
 */
package com.dorrotro.android.fido.asm.sdk.matcher;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.utils.Logger;

public class JsonUIOut
{
	/**
	 * Gson builds this class through its no-arg constructor, so this initializer runs and JSON
	 * without a State key deserializes to false.
	 */
	@Expose( ) private boolean    State = false;
	@Expose( ) private String     UserID;
    @Expose( ) private String     UVT;

    private static final String TAG = JsonUIOut.class.getSimpleName();

	public static JsonUIOut deserialize( String in_strJsonUIOut )
	{
        // Logs the call before the null check, so null input is logged as well.
        Logger.d( TAG, "deserialize" );
		return in_strJsonUIOut == null ? null : new Gson().fromJson( in_strJsonUIOut, JsonUIOut.class );
	}

	public boolean getState()
	{
		return State;
	}

	public String getUVT()
	{
        return UVT;
    }

	public String getUserID()
	{
		return UserID;
	}

	public String serialize()
	{
		// Plain Gson ignores @Expose here; the static TAG is left out, and a null UserID or UVT is
		// omitted from the output.
		String strTmp = new Gson().toJson( this );
        Logger.d( TAG, "serialize" );
        return strTmp;
	}

	public void setState( boolean in_isState )
	{
		this.State = in_isState;
	}

    public void setUVT(String uvt)
    {
        this.UVT = uvt;
    }

	public void setUserID( String userID )
	{
		this.UserID = userID;
	}
}
