package com.dorrotro.android.fido.asm.sdk.authenticatorcore;

/**
 * A callback interface for calculating digests.
 */
public interface IAKDigestMethod {

	/**
	 * Returns algorithm name.
	 * @return Algorithm name
	 */
	public String getAlgorithm();
	
	/**
	 * Updates internal digest buffer with specified data.
	 * @param data Data to include in digest
	 */
	public void update(byte[] data);
	
	/**
	 * Returns digest.
	 * @return Digest
	 */
	public byte[] digest();
	
	/**
	 * Updates internal digest buffer with specified data and returns digest.
	 * @param data Data to include in digest
	 * @return Digest
	 */
	public byte[] digest(byte[] data);
}
