/*
 * Drives an authenticator kernel: processAK encodes a request with a TLV encoder, hands the bytes
 * to the kernel, decodes the reply and rewrites its status code into a smaller set. getAKInfo
 * sends a GetInfo command through processAK and picks the entry whose aaid matches, storing it in
 * mAKAuthenticatorInfo. prepareFinalChallenge hashes a challenge string with the digest method the
 * kernel provides. Each failure along these paths reaches the caller as an ASMException with
 * FAILURE.
 */
package com.dorrotro.android.fido.asm.implementation.authenticatorcore;

import com.dorrotro.android.fido.asm.implementation.asmcore.ASMDatabase;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticatorInfo;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAKCommandEncoder;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticator;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.dorrotro.android.fido.asm.sdk.exception.ASMError;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;
import com.dorrotro.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AKProcessor
{	
	private static final String TAG = AKProcessor.class.getSimpleName();

    /**
     * Runs the encoded requests and also supplies the digest method used for final challenges.
     */
    private IAuthenticatorKernel mAK;
    private IAKCommandEncoder mEncoder = null;
    /**
     * Replaced only when a GetInfo entry matches the requested aaid; a failed lookup leaves the
     * earlier value in place.
     */
    private AkAuthnrInfo mAKAuthenticatorInfo;

    public interface HashAlgorithms 
    {
        public final static String SHA256 = "SHA-256";
    }

    /**
     * Plain holder passed to mEncoder.encode; cmd also chooses how the reply is decoded and
     * whether processAK remaps its status.
     */
    public static class AKRequestParams
    {
		public short cmd;
        public byte authenticatorIndex;
        public byte[] appID;
        public byte[] finalChallenge;
        public byte[] transaction;
        public byte[] userName;
        public short attestationType;
        public byte[] KHAccessToken;
        public byte[] userVerifyToken;
        public byte[] transactionConfirmationToken;
        public byte[] keyID;
        public List<byte[]> keyHandles;
        public byte[] additionalAKArgument;
        public byte[] aaid;
        public List<byte[]> attestationCerts;
        
        @Override
        public String toString()
        {
            // Arrays.toString prints each byte array element by element, while the two lists use
            // List.toString, so their byte[] elements appear as array references.
            return "AKRequestParams [cmd=" + cmd + ", authenticatorIndex=" + authenticatorIndex + ", appID=" + Arrays.toString(appID) + ", finalChallenge=" + Arrays.toString(finalChallenge) + ", transaction=" + Arrays.toString(transaction) + ", userName=" + Arrays.toString(userName) + ", attestationType=" + attestationType + ", KHAccessToken=" + Arrays.toString(KHAccessToken) + ", userVerifyToken=" + Arrays.toString(userVerifyToken) + ", transactionConfirmationToken=" + Arrays.toString(transactionConfirmationToken) + ", keyID=" + Arrays.toString(keyID) + ", keyHandles=" + keyHandles + ", additionalAKArgument=" + Arrays.toString(additionalAKArgument) + ", aaid=" + Arrays.toString(aaid) + ", attestationCerts=" + attestationCerts + "]";
        }
    }
    
    public static class AuthnrAdditionalInfo
    {
        public boolean keyHandleStoredInside = false;
        public boolean builtinEnrollUI = false;
        public boolean builtinSettingUI = false;
        public boolean expectAPPID = false;
        public byte maxKeyHandle = 0;
        public String akHashAlg = "";
    }
    
    public static class AkAuthnrInfo
    {
        public AuthenticatorInfo generalInfo = new AuthenticatorInfo();
        public AuthnrAdditionalInfo additionalInfo = new AuthnrAdditionalInfo();
    }
    
    public static class AkInfo
    {
        public byte apiVersion;
        public List<AkAuthnrInfo> authenticators = new ArrayList<AkAuthnrInfo>();
    }
    
    /**
     * Nested objects and lists start non-null, so they can be read even when the decoder leaves
     * them unfilled.
     */
    public static class AKResponseParams
    {
        public short statusCode;
        public AkInfo info = new AkInfo();
        
        public ASMDatabase.RegistrationRecord regToBeStored = new ASMDatabase.RegistrationRecord();
        public byte[] additionalAKInfoToBeStored;
        public String assertion;
        public byte[] userVerifyToken;
        public byte[] transactionConfirmationToken;
        public List<IAuthenticator.Username> usernames = new ArrayList<IAuthenticator.Username>();
    }
        
    /**
     * Turns each byte into two uppercase hex digits, high nibble first; masking with 0xF0 before
     * the shift keeps negative bytes in range, so (byte)0xF0 gives "F0" and 0x3A gives "3A". A
     * null array throws a NullPointerException.
     */
    public static String getHex( byte[] rawData ) 
    {
        final String HEX="0123456789ABCDEF";
        StringBuilder hex = new StringBuilder(2 * rawData.length);
        
        for (byte b : rawData)
        {
            hex.append(HEX.charAt((b & 0xF0) >> 4)).append(HEX.charAt((b & 0x0F)));
        }
        
        return hex.toString();
     }    
    
    public AKProcessor(IAuthenticatorKernel AK)
    {    	
    	mAK = AK;
        // Only the kernel is injected; the encoder is always a TLVCommandEncoder.
        mEncoder = new TLVCommandEncoder();
    }
    
    /**
     * Keeps the first GetInfo entry whose aaid equals the requested one, ignoring case; any
     * exception inside the try, including an ASMException from processAK, is rethrown as a GetInfo
     * failure.
     */
    private void getLowLevelAuth(String aaid) throws ASMException
    {
        Boolean matched = false;
    	try
        {		
	        AKRequestParams AkReqObj = new AKRequestParams();		
	        // GetInfo command
	        AkReqObj.cmd = TLVCommandEncoder.TAG_UAFV1_GETINFO_CMD;		
	        AKResponseParams AkResObj = processAK(AkReqObj);
	        
	        for(int i = 0; i < AkResObj.info.authenticators.size(); i++)
	        {
	            AkAuthnrInfo aki = AkResObj.info.authenticators.get(i);       
	            // A null aaid argument throws here and is reported as a GetInfo failure; an entry
	            // with a null aaid simply does not match.
	            if (aaid.equalsIgnoreCase(aki.generalInfo.aaid))
	            {
	            	matched = true;
	            	mAKAuthenticatorInfo = aki;
	            	Logger.i(TAG, "Low Level Authenticator index is " + aki.generalInfo.authenticatorIndex);
	                break;
	            }
	        }
    	}
    	catch (Exception e)
        {
    		e.printStackTrace();
            throw new ASMException(ASMError.Error.FAILURE, "AK GetInfo failed. Caused by " + e);
        }
    	
        // Checked outside the try, so this message is not wrapped in the GetInfo one; an empty
        // authenticator list also ends here.
        if (!matched)
        {
            throw new ASMException(ASMError.Error.FAILURE, "Can not find requested Authenticator.");
        }
    }
    
    /**
     * Any failure, including a null digest method from the kernel, becomes a plain FAILURE without
     * the original cause.
     */
    private byte[] hashWithAuthenticatorFunction(byte[] msg) throws ASMException
    {
        try
        {
            return mAK.getDigestMethod().digest(msg);
        }
        catch (Exception e)
        {
            throw new ASMException(ASMError.Error.FAILURE, "Couldn't calculate hash");
        }
    }

    /**
     * Queries the kernel again on every call instead of reusing the stored entry; on success it
     * returns the same object kept in mAKAuthenticatorInfo.
     */
    public AkAuthnrInfo getAKInfo(String aaid) throws ASMException
    {	
    	getLowLevelAuth(aaid);
        return mAKAuthenticatorInfo;
    }
    
	public byte[] prepareFinalChallenge(String preChallengeStr) throws ASMException
	{
		byte[] finalChallengeBytes = null;
		// String.getBytes() encodes with the platform default charset, so the resulting hash
		// depends on it.
		finalChallengeBytes = hashWithAuthenticatorFunction (preChallengeStr.getBytes());
		return finalChallengeBytes;
	}

    /**
     * Request and reply bytes are logged in hex at debug level. A null reply from the kernel makes
     * getHex throw, and that failure is caught below like any other.
     */
    public AKResponseParams processAK(AKRequestParams job) throws ASMException
    {
        AKResponseParams response = null;
        
        try
        {
            byte[] requestBytes = mEncoder.encode(job);
            Logger.d(TAG, "AK.process request: " + getHex(requestBytes));
            byte[] responseBytes = mAK.processRequest(requestBytes);
            Logger.d(TAG, "AK.process response: " + getHex(responseBytes));
            response = mEncoder.decode(job.cmd, responseBytes);
            // Status codes are not mapped for the disable command
            if (13319 != job.cmd)
            {
	            // Mapping: 0 stays 0; 1, 4, 6 and 7 become 1; 2 and 3 become 2; 5 becomes 3. For
	            // example, a user cancel (5) returns 3.
	            switch (response.statusCode) {
	            case 0:
	            	response.statusCode = 0; 	
	            	break;
	            case 1:
	            	Logger.e(TAG, "Error: unknown.");
	            	response.statusCode = 1;
	            	break;
	            case 2:
	            	Logger.e(TAG, "Error: access denied.");
	            	response.statusCode = 2;
	            	break;
	            case 3:
	            	Logger.e(TAG, "Error: user not enrolled.");
	            	response.statusCode = 2;
	            	break;
	            case 4:
	            	Logger.e(TAG, "Error: cannot render transaction content.");
	            	response.statusCode = 1;
	            	break;
	            case 5:
	            	Logger.e(TAG, "Error: user cancelled.");
	            	response.statusCode = 3;
	            	break;
	            case 6:
	            	Logger.e(TAG, "Error: command not supported.");
	            	response.statusCode = 1;
	            	break;
	            case 7:
	            	Logger.e(TAG, "Error: attestation not supported.");
	            	response.statusCode = 1;
	            	break;
	            // Codes 8 to 17 all log the same message and set 4, but the 4 is kept only for the
	            // add-authenticator command; for any other command control falls into default,
	            // which logs again and sets 1, so code 9 on GetInfo ends as 1.
	            case 8:
	            case 9:
	            case 10:
	            case 11:
	            case 12:
	            case 13:
	            case 14:
	            case 15:
	            case 16:
	            case 17:
	            	Logger.e(TAG, "Error: Authenticator already exists.");
	            	response.statusCode = 4;
	            	if (TLVCommandEncoder.TAG_UAFV1_ADD_AUTHENTICATOR_CMD == job.cmd)
	            		break;
	            	// falls through
	            default:
	            	// Any unlisted code, negative ones included, ends as 1.
	            	Logger.e(TAG, "Error: unknown status code.");
	            	response.statusCode = 1;
	            	break;
	            }
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            // The original exception is only printed; the thrown ASMException carries neither its
            // message nor its cause.
            throw new ASMException(ASMError.Error.FAILURE, "AK process failed");
        }
        
        return response;
    }
}
