/*
 * Activity entry point that only hands onCreate to the base ASM activity.
 */
package com.garletra.asm.custom;

import android.os.Bundle;

import com.dorrotro.android.fido.asm.implementation.asmcore.AsmActivity;

public class MyAsmActivity extends AsmActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
