/*
 * Holds the matcher's UI input settings and converts them to and from JSON with Gson, whose keys
 * match the field names exactly, such as FailedAttemptCount.
 */
package com.dorrotro.android.fido.asm.sdk.matcher;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class JsonUIIn
{

	private static final String TAG = "JsonUIIn";
	private String Title;
	private int MaxMismatchTimes;
	@Expose
	private int FailedAttemptCount;
	@Expose
	private String TCDisplay_type;
	@Expose
	private String TransContent;
	@Expose
	private String FinalChallenge;

	public static JsonUIIn deserialize( String in_strJsonUIIn )
	{
		// Null input gives null rather than an object, and a key missing from the JSON leaves its
		// field at null or 0.
		return in_strJsonUIIn == null ? null : new Gson().fromJson( in_strJsonUIIn, JsonUIIn.class );
	}

	public int getFailedAttemptCount()
	{
		return FailedAttemptCount;
	}

	public String getFinalChallenge()
	{
		return FinalChallenge;
	}

	public int getMaxMismatchTimes()
	{
		return MaxMismatchTimes;
	}

	public String getTCDisplay_type()
	{
		return TCDisplay_type;
	}

	public String getTitle()
	{
		return Title;
	}

	public String getTransContent()
	{
		return TransContent;
	}

	public String serialize()
	{
		return new Gson().toJson( this );
	}

	public void setFailedAttemptCount( int in_nFailedAttemptCount )
	{
		FailedAttemptCount = in_nFailedAttemptCount;
	}

	public void setFinalChallenge( String in_strFinalChallenge )
	{
		FinalChallenge = in_strFinalChallenge;
	}

	public void setMaxMismatchTimes( int in_nMaxMismatchTimes )
	{
		MaxMismatchTimes = in_nMaxMismatchTimes;
	}

	public void setTCDisplay_type( String in_strTYPE )
	{
		this.TCDisplay_type = in_strTYPE;
	}

	public void setTitle( String in_strTitle )
	{
		this.Title = in_strTitle;
	}

	public void setTransContent( String in_strTransContent )
	{
		this.TransContent = in_strTransContent;
	}
}
