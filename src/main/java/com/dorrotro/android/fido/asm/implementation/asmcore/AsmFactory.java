package com.dorrotro.android.fido.asm.implementation.asmcore;

import android.content.Context;

import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AuthenticatorCore;
import com.dorrotro.android.fido.asm.sdk.asmcore.IUafAsmApi;
import com.dorrotro.android.fido.asm.sdk.authenticatordescriptor.DescriptorLoader;
import com.dorrotro.android.fido.asm.sdk.authenticatordescriptor.IAuthenticatorDescriptor;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;
import com.dorrotro.android.utils.Logger;

/**
 * Builds an ASM with one initialized authenticator per listed descriptor for the given caller.
 */
public class AsmFactory {
	private static final String TAG = "AsmFactory";
	private Context mContext;

	public AsmFactory(Context context) {
		mContext = context;
	}

	/**
	 * An authenticator whose initialization fails is logged and left out.
	 */
	public IUafAsmApi createAsmInstance(String callerPackageName) {
		ASM asm = new ASM();
		for (IAuthenticatorDescriptor descriptor : DescriptorLoader.loadDescriptors(mContext)) {
			AuthenticatorCore authenticator = new AuthenticatorCore(descriptor);
			try {
				authenticator.initialize(mContext, callerPackageName);
				asm.addAuthenticator(authenticator);
			} catch (ASMException e) {
				Logger.e(TAG, "Authenticator initialization failed", e);
			}
		}
		return asm;
	}
}
