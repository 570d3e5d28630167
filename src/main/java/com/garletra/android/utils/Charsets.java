/*
 * Holds the UTF-8 charset name and Charset instance used when decoding text.
 */
package com.garletra.android.utils;

import java.nio.charset.Charset;

public class Charsets 
{
	public static String utf8Name = "UTF-8";
	public static Charset utf8Charset = Charset.forName(utf8Name);
}
