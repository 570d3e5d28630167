package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * PNG characteristics of a transaction confirmation display.
 */
public class DisplayPNGCharacteristicsDescriptor
{
	public static class rgbPalletteEntry
	{
		@Expose public short r;
		@Expose public short g;
		@Expose public short b;
	}

	@Expose public long width;
	@Expose public long height;
	@Expose public short bitDepth;
	@Expose public short colorType;
	@Expose public short compression;
	@Expose public short filter;
	@Expose public short interlace;
	@Expose public List<rgbPalletteEntry> plte;
}
