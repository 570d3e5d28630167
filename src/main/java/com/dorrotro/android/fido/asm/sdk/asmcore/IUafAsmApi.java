package com.dorrotro.android.fido.asm.sdk.asmcore;

/**
 * An interface that must be implemented by receivers of calls from ASM.
 */
public interface IUafAsmApi {

	/**
	 * Processes the specified request and returns a response message.
	 * @param message Request message
	 * @return Response message
	 */
    public String process(String message);
}
