/*
 * Acts as the authenticator core of an ASM. It identifies the calling app by hashing its signing
 * certificate, configures and queries an authenticator kernel through AKProcessor, and drives a
 * pluggable matcher UI for registration, authentication and settings. initialize must run before
 * the other methods, because it sets the context, the digest method, the kernel processor, the
 * authenticator info and the matcher. verifyUser first shows or hashes any transaction text into a
 * TC token. It then passes JSON parameters to the matcher with this object as the result handler.
 * The matcher reports back through onFinalize, which fills the shared mUserVerifyResponse and
 * updates the anti-hammering counter.
 */
package com.dorrotro.android.fido.asm.implementation.authenticatorcore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.dorrotro.android.fido.asm.implementation.asmcore.ASMDatabase;
import com.dorrotro.android.fido.asm.implementation.asmcore.AntiHammering;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKProcessor.AKRequestParams;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKProcessor.AKResponseParams;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.ui.SelectFromDialogActivity;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.ui.TransactionActivity;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticatorInfo;
import com.dorrotro.android.fido.asm.sdk.api.GetUIOut;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticator;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticator.TCDisplayResponse;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticator.UserVerifyResponse;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticator.Username;
import com.dorrotro.android.fido.asm.sdk.authenticatordescriptor.DescriptorLoader;
import com.dorrotro.android.fido.asm.sdk.authenticatordescriptor.IAuthenticatorDescriptor;
import com.dorrotro.android.fido.asm.sdk.authenticatordescriptor.IAuthenticatorDescriptor.AAIDInfo;
import com.dorrotro.android.fido.asm.sdk.exception.ASMError.Error;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;
import com.dorrotro.android.fido.asm.sdk.exception.TooManyAttemptsException;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher.RESULT;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcherResultHandler;
import com.dorrotro.android.fido.asm.sdk.matcher.JsonUIIn;
import com.dorrotro.android.fido.asm.sdk.matcher.JsonUIOut;
import com.dorrotro.android.utils.ActivityStarter;
import com.dorrotro.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorCore extends Authenticator implements IMatcherResultHandler{

	/**
	 * Descriptor that supplies the AAID data, kernel, matcher class, icon and strings; mUafAuthDx
	 * is its UAF part, read in initialize for the user-verification and display fields.
	 */
	private IAuthenticatorDescriptor mAuthDx = null; 
	private IAuthenticatorDescriptor.IUAFDescriptor mUafAuthDx = null;
	private IMatcher mAuthenticatorUI;
	private byte[] mFinalChallenge;	
	/**
	 * Tracks failed verification attempts: it is bound to the database and restored in initialize,
	 * updated in onFinalize, and its count is sent to the matcher by set_UIParams.
	 */
	private AntiHammering antihammering = new AntiHammering(); 
	private Context  mContext;
    /**
     * Result of the current verifyUser call; verifyUser creates it with status 2 and onFinalize
     * completes it when the matcher reports success, so those two must run in that order.
     */
    private IAuthenticator.UserVerifyResponse mUserVerifyResponse;
    private static final String TAG = "AuthenticatorCore";
 
	/**
	 * A missing UAF descriptor is only logged here; initialize reads user-verification and display
	 * fields from it.
	 */
	public AuthenticatorCore(IAuthenticatorDescriptor authenticatorDx) 
	{
		super();
		mAuthDx = authenticatorDx;				
		mUafAuthDx = mAuthDx.getUAFDescriptor();	
		
		if(mUafAuthDx == null) {
			Logger.e(TAG, "UAF specific auth desciptor is not provided.");
		}
	
	}
		
	// Assumes non-null, non-"activity" context
	private void assertNotAnActivityContext(Context context) {
	}

	/**
	 * Derives an ID for the calling app as the SHA-256 digest of the first signing certificate of
	 * packageName. Returns null when the package has no signatures or when any step throws, since
	 * the exception is only logged.
	 */
	public byte[] getCallerID(Context context, String packageName) {
		
		Logger.i("CallerName", packageName);
		byte [] callerID = null;
		
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo appPackageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
	        Signature[] signatures = appPackageInfo.signatures;
	        if(signatures!=null && signatures.length!=0) { 
	            MessageDigest sig = MessageDigest.getInstance("SHA256");
	            
	            sig.update(signatures[0].toByteArray());
	            callerID = sig.digest();
	        } 
        } catch(Exception e){
        	Logger.e(TAG,e);
        }
		
		return callerID;			
	}	
	
	/**
	 * Returns the general info that initialize assembled from the kernel and the descriptors.
	 */
	@Override
	public AuthenticatorInfo getInfo() {
		Logger.d(TAG, "GEtInfo AttestationType" + mInfo.generalInfo.attestationTypes.get(0).toString());
		return mInfo.generalInfo;
	}
	
	/**
	 * Order matters: the base initialization with caller ID and AAID runs first, then the
	 * anti-hammering state is restored from mDB and the kernel processor is created. Only after
	 * that is the authenticator optionally configured, the info queried and the matcher loaded.
	 */
	public void initialize(Context context, String callerPackageName) throws ASMException {
		
		Logger.i(TAG, "initialize");
		
		assertNotAnActivityContext(context);		
		mContext = context;
		
		super.initialize(getCallerID(context, callerPackageName), mAuthDx.getAAIDInfo().aaid, context);

		antihammering.setDbManager(mDB, null);  
		antihammering.restoreLockStatus();
		mDigestMethod = mAuthDx.getAuthenticatorKernel().getDigestMethod();				
		AAIDInfo aaidInfo = mAuthDx.getAAIDInfo();
		mAkProcessor = new AKProcessor(mAuthDx.getAuthenticatorKernel());		
		
		if(aaidInfo.autoConfigure) {
												
			// With autoConfigure set, the AAID and attestation chain are pushed to the kernel;
			// status 0 and 4 are accepted, and any other code aborts initialization.
			AKResponseParams resp = addAuthenticator(aaidInfo);	        			        
	        if(resp.statusCode != 0 && resp.statusCode != 4) {
	        	Logger.e(TAG,"AddAuthenticator command failed with status code: " + resp.statusCode);
	        	throw new ASMException(Error.FAILURE, "Configuring AK with new Authenticator failed");
	        }
		}	
		
		// A failed info query is only logged, so mInfo keeps whatever value it already held.
		try {
			mInfo = mAkProcessor.getAKInfo(mAuthDx.getAAIDInfo().aaid);		
		}catch(ASMException ex)
		{
			Logger.e(TAG, ex);
		}
	
		// Descriptor values overwrite these kernel-reported fields; isUserEnrolled and getUIInfo
		// rely on mDB and mContext being set above.
		mInfo.generalInfo.userVerification = (int) mUafAuthDx.getUserVerification();
		mInfo.generalInfo.isSecondFactorOnly = mUafAuthDx.isSecondFactorOnly();	
		mInfo.generalInfo.isRoamingAuthenticator = mUafAuthDx.isRoamingAuthenticator();		
		mInfo.generalInfo.tcDisplay = mUafAuthDx.getTcDisplay();
		mInfo.generalInfo.tcDisplayContentType = mUafAuthDx.getTcDisplayContentType();		
		mInfo.generalInfo.attachmentHint = (int) mUafAuthDx.getAttachmentHint();		
		mInfo.generalInfo.hasSettings = mAuthDx.hasSettings();
		mInfo.generalInfo.isUserEnrolled = isUserEnrolled();
		
		GetUIOut uiInfo = getUIInfo();
		mInfo.generalInfo.icon = uiInfo.Icon;
		mInfo.generalInfo.description = uiInfo.Text;
		mInfo.generalInfo.title = uiInfo.Title;
		
		Logger.d(TAG, "ASM info:\n" + mInfo.generalInfo);		
		
		// The matcher is loaded by class name and must exist before the loop below asks it to
		// check each stored user ID.
		mAuthenticatorUI = DescriptorLoader.loadAuthenticatorUIFromClassName(mAuthDx.getMatcherClass(), mContext);	
		
		// Remove registrations whose user ID the matcher no longer accepts
		for(ASMDatabase.RegistrationRecord rec : mDB.getRegistrations(null, null, false)) {
			if(rec.userID != null && !rec.userID.equals(""))
			{
				// Stored user IDs are base64url without padding or line wraps; records with a null
				// or empty ID are left untouched.
				if(!mAuthenticatorUI.isIDValid(Base64.decode(rec.userID, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))) {
					Logger.d(TAG, "UserID not valid. Removing the record.");
					mDB.deleteRegistration(rec.appID, rec.keyID);
				}
			}
		}
	}
	
	/**
	 * True when the database holds at least one registration.
	 */
	@Override	
	public boolean isUserEnrolled() {	
		return (mDB.getNumberOfRegistrations()>0?true:false);
	}
	
	
	
	/**
	 * Builds the kernel request that registers this AAID, copying each certificate of the chain; a
	 * null chain yields an empty list. The AAID string is converted to bytes with the platform
	 * default charset.
	 */
	private AKResponseParams addAuthenticator(AAIDInfo aaidInfo) throws ASMException {		
		AKRequestParams aKRequestParams = new AKRequestParams();

        // Add-authenticator command
        aKRequestParams.cmd = 0x3408;
        aKRequestParams.aaid = aaidInfo.aaid.getBytes();
        
        int len = aaidInfo.certificateChain==null?0:aaidInfo.certificateChain.size();
        	                       		
        aKRequestParams.attestationCerts = new ArrayList<>(len);        
        
        for (int i = 0; i < len; i++) {      		
            aKRequestParams.attestationCerts.add(aaidInfo.certificateChain.get(i));
        }

        return mAkProcessor.processAK(aKRequestParams);       
	}

	/**
	 * Renders the descriptor icon as a PNG data URI and resolves the title and description from
	 * string resources; mContext must already be set by initialize.
	 */
	public GetUIOut getUIInfo() {
		
		Bitmap bitmap=BitmapFactory.decodeResource(mContext.getResources(),mAuthDx.getIcon());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		
		GetUIOut getUIOut = new GetUIOut();
		getUIOut.Text = mContext.getString(mAuthDx.getDescription());
		getUIOut.Title = mContext.getString(mAuthDx.getTitle());
		getUIOut.Icon = "data:image/png;base64,"
			+ Base64.encodeToString(byteArray, Base64.NO_WRAP);
		return getUIOut;
	}

	/**
	 * Opens the matcher's management UI with no transaction or challenge and a mismatch limit of
	 * 0. Any error raised by getResult is only logged, so the caller always receives status 0.
	 */
	@Override
	public IAuthenticator.Response openSettings() {
		
		IAuthenticator.Response resp = new IAuthenticator.Response();
		String jsonString = set_UIParams(null, null, null,null, 0);

		IMatcher.RESULT result = mAuthenticatorUI.manage(jsonString, this); 
		
		try {
			getResult(result);
		} catch (ASMException e) {
			Logger.e(TAG, e.getMessage(), e);
		}
		resp.statusCode = 0;
		return resp;
	}

	/**
	 * Shows the transaction text in TransactionActivity and blocks until it returns a result. The
	 * status stays 1 when no result arrives and becomes 3 when the activity reports anything other
	 * than success. On success the status is 0 and the base64url-decoded text is hashed into a TC
	 * token; decoded text of zero length sets the status back to 1.
	 */
	@Override
	public TCDisplayResponse showTCDisplay(String transactionTitle,
            String transactionText,
            byte[] hashedChallenge,
            String tcDisplayContentType)throws ASMException {
		
    	TCDisplayResponse tTCDisplayResponse = new TCDisplayResponse();
    	tTCDisplayResponse.statusCode = 1;		 
       	Intent tIntent = new Intent(mContext,TransactionActivity.class);
       	tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       	
       	tIntent.putExtra("TRANSACTION", transactionText);
       	tIntent.putExtra("TRANSACTION_TYPE", transactionTitle);
    	    
       	Integer tResult = (Integer)ActivityStarter.startActivityForResult(mContext, tIntent, null, 0);
    	
       	if(tResult != null){
       		
       		if(tResult.intValue() == Error.SUCCESS.code()) {
       			tTCDisplayResponse.statusCode = 0;
				byte[] hashedContent = Base64.decode(transactionText, Base64.URL_SAFE
						| Base64.NO_WRAP | Base64.NO_PADDING);
				if (hashedContent != null && hashedContent.length != 0)
					tTCDisplayResponse.tcToken = prepareTCToken(hashedContent, hashedChallenge);
				else {
					Logger.e(TAG, "Nothing to display");
					tTCDisplayResponse.statusCode = 1;
					return tTCDisplayResponse;
				}
       		}
       		else
       			tTCDisplayResponse.statusCode = 3;
       		
       	}
       	   	
    	return tTCDisplayResponse;
	}

	
	/**
	 * Status 2 is the default until onFinalize reports success and sets 0; status 3 is returned
	 * when the transaction display was rejected.
	 */
	@Override
	public UserVerifyResponse verifyUser(
		String tcDisplayTitle, 
		String transactionText, 
		String tcDisplayContentType, 
		byte[] hashedChallenge, 
		boolean isRegistration, 
		String extensions) throws ASMException {
		
		Logger.d(TAG, "verifyUser");
		
    	mUserVerifyResponse = new UserVerifyResponse();	    	
    	mUserVerifyResponse.statusCode = 2;	    	
    	
    	// When the matcher does not show the transaction itself, TransactionActivity does. A
    	// non-zero display status ends the call here, passing 3 through and otherwise leaving 2.
    	if(!mAuthDx.isTransactionShownByAuthUI() && transactionText != null)
    	{
    		tTCDisplayResponse = showTCDisplay(tcDisplayTitle, transactionText, hashedChallenge, tcDisplayContentType);
    		if(tTCDisplayResponse.statusCode != 0)
    		{
    			 if(tTCDisplayResponse.statusCode == 3)  
    				 mUserVerifyResponse.statusCode = 3;
    			 
    			 return mUserVerifyResponse;
    		}
    	} else if (transactionText != null) {
			tTCDisplayResponse = new TCDisplayResponse();
			tTCDisplayResponse.statusCode = 0;
			byte[] hashedContent = Base64.decode(transactionText, Base64.URL_SAFE | Base64.NO_WRAP |  Base64.NO_PADDING);
			if(hashedContent != null && hashedContent.length != 0) {				
				tTCDisplayResponse.tcToken = prepareTCToken(hashedContent, hashedChallenge);
			}
			else {
				Logger.e(TAG, "Nothing to display");
				tTCDisplayResponse.statusCode = 1;
				return mUserVerifyResponse;
			}
		}
    		 
    	
    	mFinalChallenge = hashedChallenge;
    	
		String jsonString = null;
		String title = null;
		int    maxMismatch= 0;
		boolean	bool  = true;
		
		JSONObject jObj = null;
		// Extensions are an optional JSON object with title and maxMismatchTimes. Each missing or
		// mistyped key keeps its default (null or 0), and unparsable JSON skips both keys. For
		// example, {"title":"Pay","maxMismatchTimes":3} gives title Pay and maxMismatch 3.
		if(extensions != null)
		{
			try {
				jObj = new JSONObject(extensions);
			} catch(JSONException Ex)
			{
				bool  = false;
				Logger.e(TAG,"parse Extension Exception");
			}
			
			if(bool)
			{
				try {
					title = jObj.getString("title");
				} catch(JSONException Ex)
				{
					Logger.e(TAG,"parse Extension Exception");
				}
				try
				{
					maxMismatch = jObj.getInt("maxMismatchTimes");
				} catch(JSONException Ex)
				{
					Logger.e(TAG,"parse Extension Exception");
				}
			}
		}
		
		jsonString = set_UIParams(tcDisplayTitle, transactionText, hashedChallenge,title,maxMismatch);    	
		
		// The matcher reports its outcome through onFinalize on this handler; the RESULT it
		// returns is then checked by getResult, which throws for failure outcomes.
		RESULT regResult = isRegistration ?
            mAuthenticatorUI.register(jsonString, this) : // add new user
            mAuthenticatorUI.authenticate(jsonString, this); // find matching user data
		
		getResult(regResult);
        
        return mUserVerifyResponse;
	}

	
	/**
	 * Maps matcher outcomes to ASM errors: null, cancel, too many attempts, error, mismatch and
	 * timeout each throw. Any other value returns normally and leaves the response as onFinalize
	 * set it.
	 */
	private void getResult(RESULT regResult) throws ASMException {
		if(regResult == null) {			
				throw new ASMException(Error.NULL_MATCHER_RESULT).setDetails("{\"errorDetails\" : \"Matcher Result is null.\"}");			
		}
		
    	if(regResult == RESULT.CANCEL) {    		
			throw new ASMException(Error.CANCELED);
		} else if(regResult == RESULT.TOOMANYATTEMPTS) {
			throw new ASMException(Error.FAILURE).setDetails("{\"errorDetails\" : \"Too many failed attempts.\"}");
		} else if(regResult == RESULT.ERRORAUTH) {
			throw new ASMException(Error.FAILURE).setDetails("{\"errorDetails\" : \"unspecified failure.\"}");
		} else if(regResult == RESULT.MISMATCH) {
			throw new ASMException(Error.NO_MATCH).setDetails("{\"errorDetails\" : \"Mismatch.\"}");
		} else if(regResult == RESULT.TIMEOUT) {
			throw new ASMException(Error.CANCELED).setDetails("{\"errorDetails\" : \"Timeout.\"}");
		}
	}
	
	/**
	 * Hashes the transaction content with the kernel's digest method, where null content gives an
	 * empty hash, and appends the challenge in the layout above. With a 32-byte hash and a 32-byte
	 * challenge the buffer is 9 + 64 = 73 bytes, and the TLV length field holds 64. Any hashing
	 * failure is rethrown as an ASMException.
	 */
	private byte[] prepareTCToken(byte[] transactionContent, byte[] finalChallenge) throws ASMException
    {
    	/* TC token format (little-endian)
    	bytes 0-1: tag 0x28F5
    	bytes 2-3: value 1
    	byte 4: 0
    	bytes 5-6: tag 0x28F6
    	bytes 7-8: length of the following data (uint16)
    	then: transaction content hash, followed by the final challenge
    	*/ 
    	final short TAG_TRANS_CONF_HASH = 0x28F5;  	
		final short TAG_INT_VALUE = 0x0001;
		final short TAG_UAFV1_TLV = 0x28F6;
		byte[] finalTCToken = null;
    	byte[] contentHash = null;
    	
    	try { 
    	
    		if(transactionContent != null) {
    			contentHash = mDigestMethod.digest(transactionContent);
    		} else {
    			contentHash = new byte[]{};
    		}
        } catch(Exception e) {
            ASMException ex = new ASMException(null, "cannot hash transaction content.");
            throw ex;
        }
    	
    	// The 9 fixed bytes are the two 2-byte tags, the 2-byte value, the zero byte and the
    	// 2-byte length.
    	short len1 = (short)(9 + contentHash.length + finalChallenge.length);
    	ByteBuffer tmpBuffer = ByteBuffer.allocate(len1);
    	tmpBuffer.order(ByteOrder.LITTLE_ENDIAN);
    	
    	tmpBuffer.putShort(TAG_TRANS_CONF_HASH);
    	tmpBuffer.putShort(TAG_INT_VALUE);
    	tmpBuffer.put((byte)0x00);
    	tmpBuffer.putShort(TAG_UAFV1_TLV);
    	tmpBuffer.putShort((short)(contentHash.length + finalChallenge.length));  // tlv len
    	tmpBuffer.put(contentHash);
    	tmpBuffer.put(finalChallenge);
    	
    	finalTCToken =  tmpBuffer.array();
    	    	    	
    	return finalTCToken;
    }			
	
	
	/**
	 * Handler that the matcher calls with its JSON result. Unparsable input returns false without
	 * touching the attempt counter. Otherwise the outcome updates anti-hammering first, and a lock
	 * throws before the response is filled. On success the base64url UVT is decoded, an absent or
	 * empty one becomes a zero-length token, the status becomes 0 and the user ID is copied.
	 */
	@Override
	public boolean onFinalize(String resp) throws TooManyAttemptsException {
		
		Logger.i(TAG, "onFinalize");
		JsonUIOut jRetOut = JsonUIOut.deserialize(resp);
		
		if(jRetOut == null)
			return false;
		
		boolean ret = jRetOut.getState();
		
		if(antihammering.updateLockInfo(ret))
			throw new TooManyAttemptsException("retREsout");
				
		String base64UVTResponse = jRetOut.getUVT();
				
		if(jRetOut.getState())
		{
			if(base64UVTResponse != null && !base64UVTResponse.equals("")){
				
				Logger.i(TAG, "onFinalize base64UVTResponse!=null");
				
				mUserVerifyResponse.userVerifyToken = Base64.decode(base64UVTResponse, Base64.URL_SAFE | Base64.NO_WRAP |  Base64.NO_PADDING);
				
				Logger.i(TAG, "onFinalize base64UVTResponse length:" + mUserVerifyResponse.userVerifyToken.length);
			}
			else
			{
				Logger.i(TAG, "onFinalize base64UVTResponse!=null");
				
				mUserVerifyResponse.userVerifyToken = new byte[0];
				
				Logger.i(TAG, "onFinalize base64UVTResponse length:" + mUserVerifyResponse.userVerifyToken.length);
			}
			
			mUserVerifyResponse.statusCode = 0;
			
			mUserVerifyResponse.userID = jRetOut.getUserID();
		}
				
		return ret;
		
	}
		
	/**
	 * Serializes the matcher input with Gson. It carries the current failed-attempt count,
	 * transaction text, display type, title, mismatch limit and, when given, the challenge as
	 * unpadded base64url.
	 */
	private String set_UIParams(String sTcDisplay, String sTransaction,
			byte[] byteFinalChallenge, String title, int maxMismatch) {
		
		JsonUIIn jUiIn = new JsonUIIn();
		
		jUiIn.setFailedAttemptCount(antihammering.getFalseAttemptTimes()); 
		jUiIn.setTransContent(sTransaction);
		jUiIn.setTCDisplay_type(sTcDisplay);
		jUiIn.setTitle(title);
		jUiIn.setMaxMismatchTimes(maxMismatch);
			
		if(byteFinalChallenge!=null){
			Logger.d(TAG, "setUIParams byteFinalChallenge before Base64 encoding : " + Authenticator.getHex(byteFinalChallenge)
					+ "length = " + byteFinalChallenge.length);
			jUiIn.setFinalChallenge(Base64.encodeToString(byteFinalChallenge, Base64.URL_SAFE | Base64.NO_WRAP |  Base64.NO_PADDING ));
		}
		Gson gson = new Gson();
		return gson.toJson(jUiIn);
     	
	}
	
	/**
	 * Lets the user choose among usernames in SelectFromDialogActivity, blocking until it returns.
	 * The chosen string is mapped back to the first Username with that name; null is returned when
	 * nothing is chosen or nothing matches.
	 */
	@Override
	public Username displayUsernamePicker(List<Username> usernameList) {
		Logger.d(TAG, "Display username picker.");
		ArrayList<String> stringList = new ArrayList<String>();
		for(Username username : usernameList) {
			stringList.add(username.username);
		}	
		
		Intent intent = new Intent(mContext, SelectFromDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putStringArrayListExtra("DIALOGLIST",stringList);
		// The dialog title string is looked up by name at runtime in the app's own package.
		int id = mContext.getResources().getIdentifier("select_user_title", "string", mContext.getPackageName());
		intent.putExtra("DIALOGTITLEID",mContext.getString(id));
		Logger.d(TAG, "StartActivityForResult: SelectFromDialogActivity");
		String aChosenName = (String)ActivityStarter.startActivityForResult(mContext, intent, null, 0);		
        
		Logger.d(TAG, "Selected username: " + aChosenName);
		if(aChosenName != null) {			
			for(Username username : usernameList) {
				if(username.username.equals(aChosenName)) {
					return username;
				}
			}
		}
		return null;	
		
	}
	
}
