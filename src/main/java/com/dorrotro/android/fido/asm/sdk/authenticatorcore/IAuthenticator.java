package com.dorrotro.android.fido.asm.sdk.authenticatorcore;

import com.dorrotro.android.fido.asm.sdk.api.AuthenticateIn;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticatorInfo;
import com.dorrotro.android.fido.asm.sdk.api.DeregisterIn;
import com.dorrotro.android.fido.asm.sdk.api.Extension;
import com.dorrotro.android.fido.asm.sdk.api.RegisterIn;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;

import java.util.List;

/**
 * An interface that must be implemented by Authenticators.
 */
public interface IAuthenticator {

	/**
	 * A class for Authenticator responses.
	 */
	public static class Response {
		/**
		 * This is an int, while UserVerifyResponse below keeps its status as a short, so the two
		 * are not interchangeable without a cast.
		 */
		public int statusCode;
		/**
		 * Untyped payload: callers must cast it to whatever the operation stored, so a wrong guess
		 * shows up only at run time as a ClassCastException.
		 */
		public Object data;
	}

	/**
	 * A class for Authenticator user verify response.
	 */
	public static class UserVerifyResponse {
		/**
		 * Plain mutable holder with no constructor: each field stays zero or null until the
		 * authenticator fills it, so readers must allow for null arrays and a null userID.
		 */
		public short statusCode;
		public byte[] additionalAKArgument;
		public byte[] userVerifyToken;
		public String userID;
	}

	/**
	 * A class for Authenticator user's TC token display response.
     */
	public static class TCDisplayResponse {
        /**
         * A response status code
         */
		public int statusCode;
        /**
         * Opaque blob containing the Transaction Confirmation token
         */
		public byte[] tcToken;
        /**
         * additional custom arguments for ASM
         */
        public byte[] additionalAKArgument;
	}

	/**
	 * A class for Authenticator user's username information.
	 */
	public static class Username {
		public String username;
		public String keyHandle;
		/**
		 * Kept as a raw long; nothing here fixes its unit or epoch.
		 */
		public long timeStamp;

		/**
		 * References are stored as given with no checks, so a null username or keyHandle passes
		 * straight through to the picker.
		 */
		public Username(String username, String keyHandle, long timeStamp) {
			this.username = username;
			this.keyHandle = keyHandle;
			this.timeStamp = timeStamp;
		}
	}


	/**
	 * Returns Authenticator information.
	 * @return Information about the Authenticator
	 */
	public AuthenticatorInfo getInfo();


	/**
	 * Returns the Authenticator reference ID for this instance.
	 * @return Reference ID of this instance
	 */
	public long getReferenceID();


	/**
	 * Performs registration with the Authenticator.
	 * @param params RegisterIn data structure
	 * @param callerAkExtList List of extensions to process
	 * @return  Response
	 */
	public Response register(RegisterIn params, List<Extension> callerAkExtList);

	/**
	 * Performs authentication with the Authenticator.
	 * @param params AuthenticateIn data structure
	 * @param callerAkExtList List of extensions to process
	 * @return Response
	 */
	public Response authenticate(AuthenticateIn params, List<Extension> callerAkExtList);

	/**
	 * Performs deregistration with the Authenticator.
	 * @param params DeregisterIn data structure
     * @return  Response
	 */
	public Response deregister(DeregisterIn params);

	/**
	 * Returns a list of registrations for this Authenticator.
	 * @return Response
	 */
	public Response getRegistrations();

	/**
	 * Returns true if at least one user is enrolled.
	 * @return True if at least one user is enrolled
	 */
	public boolean isUserEnrolled();

	/**
	 * Opens settings for the Authenticator.
	 * @return Response
	 */
	public Response openSettings();


	/**
	 * Displays User Transaction Confirmation on the Authenticator.
	 * @param strHeader Header for the TC display
	 * @param strMessage Message string for the TC display
	 * @param imgImageBMP Message image for the TC display or NULL if none should be displayed
	 * @param clientDataHash Client data hash associated with this transaction
	 * @return TCDisplayResponse
	 */
	public TCDisplayResponse showTCDisplay(
			String strHeader,
			String strMessage,
			byte[] imgImageBMP,
			String clientDataHash) throws ASMException;


    /**
	 * Requests user verification from the Authenticator.
	 * @param i_strUsername Username associated with the user
	 * @param i_strAppID Application identity
	 * @param i_strKeyHandleList Comma-separated list of the keyHandle values to match
	 * @param i_ucFCParams FCParams data for UserVerify
	 * @param i_bWaitForResult Wait-for-result flag
	 * @param i_strPublicKey Comma-separated list of the public key values to match
	 * @return UserVerifyResponse
	 */
	public UserVerifyResponse verifyUser(
			String i_strUsername,
			String i_strAppID,
			String i_strKeyHandleList,
			byte[] i_ucFCParams,
			boolean i_bWaitForResult,
			String i_strPublicKey) throws ASMException;

	/**
	 * Invokes the Authenticator's user picker and returns a result to the caller.
	 * @param usernames List of usernames
	 * @return Selected username from the Authenticator
	 */
	public Username displayUsernamePicker(List<Username> usernames);
}
