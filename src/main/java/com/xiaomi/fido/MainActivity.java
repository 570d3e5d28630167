/*
 * Entry activity that takes all its behavior from AsmActivity; onCreate only forwards to the
 * superclass.
 */
package com.xiaomi.fido;

import android.os.Bundle;

import com.dorrotro.android.fido.asm.implementation.asmcore.AsmActivity;

public class MainActivity extends AsmActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
}
