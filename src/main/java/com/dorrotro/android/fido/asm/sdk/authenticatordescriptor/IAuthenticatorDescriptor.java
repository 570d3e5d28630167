package com.dorrotro.android.fido.asm.sdk.authenticatordescriptor;

import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher;

import java.util.List;

/**
 * An interface that must be implemented by Authenticator descriptors. The ASM loads the classes
 * listed under "descriptorclass" in res/raw/asmdescriptors through their (Context) constructor.
 */
public interface IAuthenticatorDescriptor {

	/**
	 * AAID of the authenticator. With autoConfigure set, the ASM adds the authenticator to the
	 * kernel with this AAID and certificate chain before asking for its info.
	 */
	public static class AAIDInfo {
		public String aaid;
		public boolean autoConfigure;
		public List<byte[]> certificateChain;
	}

	/**
	 * UAF metadata reported for the authenticator.
	 */
	public interface IUAFDescriptor {
		public long getAttachmentHint();
		public short getTcDisplay();
		public String getTcDisplayContentType();
		public long getUserVerification();
		public boolean isSecondFactorOnly();
		public boolean isRoamingAuthenticator();
	}

	public AAIDInfo getAAIDInfo();

	/**
	 * The matcher class needs a public (Context) constructor.
	 */
	public Class<? extends IMatcher> getMatcherClass();

	/** String resource id of the title. */
	public int getTitle();

	/** String resource id of the description. */
	public int getDescription();

	/** Drawable resource id of the icon; it must be a bitmap. */
	public int getIcon();

	public boolean hasSettings();

	public boolean isTransactionShownByAuthUI();

	public IAuthenticatorKernel getAuthenticatorKernel();

	public IUAFDescriptor getUAFDescriptor();
}
