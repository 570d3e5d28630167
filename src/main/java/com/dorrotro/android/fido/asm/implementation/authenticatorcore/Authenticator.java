/*
 * Implements the shared register, authenticate, deregister and registration-listing flow of an
 * authenticator, while verifyUser, isUserEnrolled and displayUsernamePicker supply the user
 * interaction. initialize has to run first: it opens the encrypted registration database, loads or
 * creates the persistent ASM token and loads the stored AK config. Each operation checks its input
 * and builds an AKRequestParams holding a command tag, a digest-based key-handle access token and
 * the current AK config. It hands that to mAkProcessor.processAK and then stores any config the AK
 * returns. Results are Response objects whose statusCode is 0 on success, 1 for bad input or a
 * non-cancel ASMException, 2 for failed verification or lookup, 3 for a user cancel, or the AK's
 * own nonzero code.
 */
package com.dorrotro.android.fido.asm.implementation.authenticatorcore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.dorrotro.android.fido.asm.implementation.asmcore.ASMDatabase;
import com.dorrotro.android.fido.asm.implementation.asmcore.DBCryptoModule;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKProcessor.AKRequestParams;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKProcessor.AKResponseParams;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKProcessor.AkAuthnrInfo;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticateIn;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticateOut;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticatorInfo;
import com.dorrotro.android.fido.asm.sdk.api.DeregisterIn;
import com.dorrotro.android.fido.asm.sdk.api.Extension;
import com.dorrotro.android.fido.asm.sdk.api.RegisterIn;
import com.dorrotro.android.fido.asm.sdk.api.RegisterOut;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticator;
import com.dorrotro.android.fido.asm.sdk.exception.ASMError;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;
import com.dorrotro.android.utils.ByteUtil;
import com.dorrotro.android.utils.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base whose public fields are shared with subclasses and the AK layer; mAkProcessor,
 * mDigestMethod and mInfo are not assigned in this class, so they must be set before any operation
 * runs.
 */
public abstract class Authenticator implements IAuthenticator
{
    private static final String TAG = Authenticator.class.getSimpleName();
    /**
     * Read by authenticate right after verifyUser is called with a transaction; its tcToken
     * becomes the request's transactionConfirmationToken, so it must be populated by that point.
     */
    public TCDisplayResponse tTCDisplayResponse;
    public Context mContext;
    public ASMDatabase mDB;
    public AKProcessor mAkProcessor;
    public IAKDigestMethod mDigestMethod;
    /**
     * 32 random bytes persisted under "ASMToken" and fed into every KHAccessToken digest.
     */
    public byte[] mASMToken;
    /**
     * Opaque AK state: reloaded from the database before each AK request and replaced by whatever
     * non-null config the AK sends back; an empty array when nothing is stored.
     */
    public byte[] mAKConfig;
    /**
     * Also base64url-encoded to tag new registration records and to filter listing and deletion by
     * caller.
     */
    public byte[] mCallerID;
    /**
     * getPersonaID leaves this untouched, so unless another class sets it, it is null and
     * getKHAccessToken skips it.
     */
    public byte[] mPersonaID;
    public DBCryptoModule mDBCryptoModule = null;
    /**
     * generalInfo supplies the authenticator index, the second-factor and roaming flags and the
     * assertion scheme; additionalInfo.expectAPPID decides whether the appID is sent to the AK.
     */
    public AkAuthnrInfo mInfo = new AkAuthnrInfo();
    /**
     * Field initializers run before the constructor body, so this list already exists when
     * prioritizeAKs is called.
     */
    public List<String> mAKPriorityList = new ArrayList<String>();

    public Authenticator()
    {
        // An override of prioritizeAKs runs here, before any subclass field initializers, so it
        // can only rely on fields declared in this class.
        prioritizeAKs(); // setup the order AK will be loaded in
    }

    /**
     * Example: {0x0A, (byte)0xF3} yields "0AF3"; an empty array yields an empty string.
     */
    public static String getHex(byte[] bytes)
    {
        // two upper-case hex digits per byte
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // Masking with 0xf0 before shifting drops the sign bits that a negative byte gets on
            // promotion to int: for 0xF3, 0xF3 & 0xf0 = 0xF0, shifted right by 4 = 15, giving 'F'.
            hex.append("0123456789ABCDEF".charAt((b & 0xf0) >> 4));
            hex.append("0123456789ABCDEF".charAt(b & 0xf));
        }
        return hex.toString();
    }

    @Override
    public long getReferenceID()
    {
        // The same index is narrowed to a byte whenever it is placed in an AK request.
        return mInfo.generalInfo.authenticatorIndex;
    }
    
    /**
     * Flow: validate input, verify the user (showing any transaction), send one sign command with
     * all candidate key handles, and, if the AK answers with usernames instead of an assertion,
     * let the user pick one and sign again for that key handle only.
     */
    @Override
    public Response authenticate(AuthenticateIn args, List<Extension> _extensions)
    {
        Logger.startTimer(TAG, "authenticate");
        Response response = new Response();
        AKRequestParams akPackage = new AKRequestParams();

        // Check we have a valid AuthenticateIn
        if (null == args.appID || args.appID.equals("") || null == args.finalChallenge || args.finalChallenge.equals(""))
        {
            Logger.e(TAG, "Invalid AuthenticateIn.");
            // Missing or empty appID or finalChallenge is treated as invalid input.
            response.statusCode = 1;
            Logger.endTimer(TAG, "authenticate");
            return response;
        }

        // A non-empty keyIDs list counts as naming specific keys; an empty list is the same as
        // none.
        boolean userVerifyUsingKeyID = (args.keyIDs != null && args.keyIDs.size() != 0);

        // The method will fail if the authenticator is second factor only and no
        // keyIDList is specified.
        if (!userVerifyUsingKeyID && mInfo.generalInfo.isSecondFactorOnly)
        {
            Logger.e(TAG, "keyIDList not provided for 2nd factor authenticator");
            // A second-factor-only authenticator cannot search for keys on its own, so it needs
            // explicit key IDs.
            response.statusCode = 2;
            Logger.endTimer(TAG, "authenticate");
            return response;
        }
        
        try
        {
            // The enrollment check runs before extension validation and before any UI is shown.
            if (!isUserEnrolled())
            {
                Logger.e(TAG, "user is not enrolled");
                response.statusCode = 2;
                Logger.endTimer(TAG, "authenticate");
                return response;
            }

            // Unsupported extensions become NOT_SUPPORTED, which the catch below turns into status
            // 1.
            if (!ExtensionValidator.validate(_extensions))
                throw new ASMException(ASMError.Error.NOT_SUPPORTED);
            
            // Prepared once and reused for verifyUser and for both possible sign requests.
            byte[] finalChallenge = mAkProcessor.prepareFinalChallenge(args.finalChallenge);

            UserVerifyResponse userVerifyResponse = null;

            byte[] transaction = null;

            // If it is possible there is no transaction passed in. That does not mean we do not need to prompt
            // UV UI for authentication purpose.
            // It has to be verified that there is a user there.
            // The UI can be customized and user needs to proceed unless they want to cancel.
            TCDisplayResponse tc = null;

            // check if there is a transaction
            if (null == args.transaction || 0 == args.transaction.size() || null == args.transaction.get(0).content || args.transaction.get(0).content.equals(""))
            {
                // Without a transaction the user is still verified; false marks this as
                // authentication rather than enrollment (register passes true), and only the
                // extension with id "0" is handed over.
                userVerifyResponse = verifyUser(null, null, null, finalChallenge, false, ExtensionValidator.extractExt(_extensions, "0"));
            }
            else
            {
                // Only the first transaction entry is used; its content type, content and appID
                // are passed for display.
                userVerifyResponse = verifyUser(args.transaction.get(0).contentType, args.transaction.get(0).content, args.appID, finalChallenge, false, ExtensionValidator.extractExt(_extensions, "0"));
                // Only this branch maps a cancel to status 3; with no transaction, a verifyUser
                // status of 3 reaches the general check below and becomes 2.
                if (userVerifyResponse.statusCode == 3)
                {
                    Logger.e(TAG, "Transaction cancelled by user");
                    response.statusCode = 3;
                    Logger.endTimer(TAG, "authenticate");
                    return response;
                }

                // tc keeps the token for the second sign request; a later verifyUser call could
                // overwrite the field.
                tc = tTCDisplayResponse;

                // Decode transaction content
                if (args.transaction.get(0).contentType.equals("image/png"))
                    transaction = Base64.decode(args.transaction.get(0).content, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                else
                    transaction = Base64.decode(args.transaction.get(0).content.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                // Content that decodes to zero bytes is rejected as invalid, status 1.
                if (transaction.length == 0)
                {
                    Logger.e(TAG, "Nothing to display");
                    response.statusCode = 1;
                    Logger.endTimer(TAG, "authenticate");
                    return response;
                }

                // The decoded transaction and its confirmation token go to the AK together with
                // the sign command.
                akPackage.transaction = transaction;
                akPackage.transactionConfirmationToken = tc.tcToken;
            }

            // return error if user not verified
            if (userVerifyResponse.statusCode != 0)
            {
                // Any other nonzero verification status ends as 2, before any AK call is made.
                Logger.e(TAG, "user not verified");
                response.statusCode = 2;
                Logger.endTimer(TAG, "authenticate");
                return response;
            }

            // send AKRequest
            loadAuthenticatorConfig();
            // Sign command; the config was reloaded just above so mAKConfig reflects the latest
            // stored AK state.
            akPackage.cmd = TLVCommandEncoder.TAG_UAFV1_SIGN_CMD;
            // The appID is included only when the authenticator declares it expects one.
            if (mInfo.additionalInfo.expectAPPID)
                akPackage.appID = args.appID.getBytes();
            akPackage.KHAccessToken = getKHAccessToken(args.appID, mCallerID, mASMToken, mPersonaID);
            akPackage.userVerifyToken = userVerifyResponse.userVerifyToken;
            akPackage.additionalAKArgument = mAKConfig;
            // The cast keeps the low 8 bits, so an index of 200 is sent as -56.
            akPackage.authenticatorIndex = (byte) mInfo.generalInfo.authenticatorIndex;
            akPackage.finalChallenge = finalChallenge;

            akPackage.keyHandles = new ArrayList<byte[]>();
            ASMDatabase.RegistrationRecord[] regCandidates = null;
            // Roaming authenticators keep no local records: the caller's key IDs are sent as the
            // raw bytes of the strings, without base64 decoding, and regCandidates stays null.
            if (mInfo.generalInfo.isRoamingAuthenticator)
            {
                if (args.keyIDs != null)
                    for( String keyID : args.keyIDs)
                    akPackage.keyHandles.add(keyID.getBytes());
            }
            else
            {
                // Bound authenticators look up stored registrations for this appID and the given
                // key IDs.
                List<ASMDatabase.RegistrationRecord> regRecords = mDB.getRegistrations(args.appID, args.keyIDs, true);
                if (0 == regRecords.size())
                {
                    // No stored registration matches, so there is nothing for the AK to sign with:
                    // status 2.
                    Logger.e(TAG, "No registration found.");
                    response.statusCode = 2;
                    Logger.endTimer(TAG, "authenticate");
                    return response;
                }

                // Stored key handles are base64url strings; the AK receives the decoded bytes.
                for (ASMDatabase.RegistrationRecord r : regRecords)
                    akPackage.keyHandles.add(Base64.decode(r.keyHandle, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

                int i = 0;
                // Array copy of the candidate records, used below to map usernames returned by the
                // AK to registration timestamps.
                regCandidates = new ASMDatabase.RegistrationRecord[regRecords.size()];
                for(ASMDatabase.RegistrationRecord r : regRecords)
                    regCandidates[i++] = r;
            }
            AKResponseParams responsePackage = mAkProcessor.processAK(akPackage);
            // The AK config is stored before the status check, so state changed by a failed AK
            // call is still kept.
            saveAuthenticatorConfig(responsePackage.additionalAKInfoToBeStored);
            
            // A failing AK status is passed through unchanged as the response status.
            if (responsePackage.statusCode != 0) // 0 = success
            {
                Logger.e(TAG, "AK failed to sign");
                response.statusCode = responsePackage.statusCode;
                Logger.endTimer(TAG, "authenticate");
                return response;
            }
            
            AuthenticateOut authOut = null;
            
            Logger.d(TAG, "Check if assertion is null.");
            // A null assertion is handled as the AK returning usernames for its key handles
            // instead of a signature, which leads to an account choice and a second sign request.
            if (responsePackage.assertion == null)
            {
                Logger.d(TAG, "ASSERTION IS NULL");
                // Neither an assertion nor any username means no key handle matched: status 2.
                if (0 == responsePackage.usernames.size()) // AK didn't find any keyhandle
                {
                    Logger.e(TAG, "no keyhandle returned");
                    response.statusCode = 2;
                    Logger.endTimer(TAG, "authenticate");
                    return response;
                }

                // Second factor only authenticators must always return an assertion.
                if (mInfo.generalInfo.isSecondFactorOnly)
                {
                    // A second-factor authenticator gets no username-selection path, so a missing
                    // assertion is a failure.
                    Logger.e(TAG, "no assertion is returned for this second factor authenticator");
                    response.statusCode = 2;
                    Logger.endTimer(TAG, "authenticate");
                    return response;
                }

                // Get the username(s) to display.
                Map<String, Username> nameToDisplay = new HashMap<String, Username>();
                // For bound authenticators each returned username is matched by its base64url
                // keyHandle string to a candidate record, and per username the newest registration
                // wins: "alice" with records stamped 100 and 200 keeps the entry stamped 200.
                // Usernames with no matching record are dropped.
                if(!mInfo.generalInfo.isRoamingAuthenticator)
                {
                    Logger.d(TAG, "Get Username to display for bound authenticator.");
                    for(Username u : responsePackage.usernames)
                    {
                        Logger.d(TAG, "Username: " + u.username);
                        for(ASMDatabase.RegistrationRecord r : regCandidates)
                        {
                            if(r.keyHandle.equals(u.keyHandle))
                            {
                                Username nameEntry = nameToDisplay.get(u.username);
                                if(nameEntry == null || r.timeStamp > nameEntry.timeStamp)
                                {
                                    u.timeStamp = r.timeStamp;
                                    nameToDisplay.put(u.username, u);
                                }

                                // Only the first record whose key handle matches is considered for
                                // each returned username.
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Roaming authenticator, at this point we don't have any info on the username. Simply display them.
                    Logger.d(TAG, "Get Username to display for Roaming authenticator.");
                    // Keyed by username, so duplicates from the AK collapse to the last one
                    // returned.
                    for(Username u : responsePackage.usernames)
                        nameToDisplay.put(u.username, u);                        
                }

                // Consolidate everything and display the name.
                Username authenticatedName = null;
                // The picker is shown only when more than one distinct username remains; with one,
                // that name's entry is taken directly.
                if(nameToDisplay.size() > 1)
                {
                    Logger.d(TAG, "nameToDisplay1.size() > 1");
                    authenticatedName = displayUsernamePicker(new ArrayList<Username>(nameToDisplay.values()));
                    if(authenticatedName == null)
                    {
                        // A null choice from the picker means the user cancelled: status 3.
                        Logger.e(TAG, "user canceled username selection");
                        response.statusCode = 3;
                        Logger.endTimer(TAG, "authenticate");
                        return response;
                    }
                }
                else
                    authenticatedName = nameToDisplay.get(responsePackage.usernames.get(0).username);

                // At this point, the authentication is complete and we know who the user is.
                // We will attempt to sign another Assertion without Verification. (With another trip to the AK)
                loadAuthenticatorConfig();
                // Second request: same challenge, transaction and tokens as the first, but
                // restricted to the single chosen key handle.
                AKRequestParams akPackage2 = new AKRequestParams();
                akPackage2.keyHandles = new ArrayList<byte[]>();
                akPackage2.cmd = TLVCommandEncoder.TAG_UAFV1_SIGN_CMD;
                if (mInfo.additionalInfo.expectAPPID)
                    akPackage2.appID = args.appID.getBytes();
                akPackage2.KHAccessToken = getKHAccessToken(args.appID, mCallerID, mASMToken, mPersonaID);
                akPackage2.finalChallenge = finalChallenge;
                akPackage2.transaction = transaction;
                // The token from the one verifyUser call is reused, so the user is not verified a
                // second time.
                akPackage2.userVerifyToken = userVerifyResponse.userVerifyToken;
                if(tc != null)
                    akPackage2.transactionConfirmationToken = tc.tcToken;
                akPackage2.additionalAKArgument = mAKConfig;
                akPackage2.authenticatorIndex = (byte) mInfo.generalInfo.authenticatorIndex;
            
                // Stored key handles are base64url strings; the AK receives the decoded bytes.
                akPackage2.keyHandles.add(Base64.decode(authenticatedName.keyHandle, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

                responsePackage = mAkProcessor.processAK(akPackage2);
                // The config returned by the second AK call is stored as well, again before its
                // status is checked.
                saveAuthenticatorConfig(responsePackage.additionalAKInfoToBeStored);

                // A failure on the second sign call is reported with the AK's own status code.
                if (responsePackage.statusCode != 0) // 0 = success
                {
                    Logger.e(TAG, "AK failed to sign");
                    response.statusCode = responsePackage.statusCode;
                    Logger.endTimer(TAG, "authenticate");
                    return response;
                }
            }
			
			// Reached with an assertion either from the first AK call or from the second,
			// username-specific one.
			authOut = new AuthenticateOut();
            authOut.assertion = responsePackage.assertion;
            authOut.assertionScheme = mInfo.generalInfo.assertionScheme;
            response.statusCode = 0;
            response.data = authOut;
        }
        catch (ASMException ex)
        {
            Logger.e(TAG, ex);
            // Only a CANCELED error maps to 3; every other ASMException, including NOT_SUPPORTED,
            // becomes 1.
            if (ex.error().equals(ASMError.Error.CANCELED))
                response.statusCode = 3;
            else
                response.statusCode = 1;
        }

        Logger.endTimer(TAG, "authenticate");
        return response;
    }

    @Override
    public AuthenticatorInfo getInfo()
    {
        // Returns the live generalInfo object, so callers that modify it change what this class
        // reads.
        return  mInfo.generalInfo;
    }
    
    /**
     * Three cases: appID and keyID both given deletes one registration, appID alone deletes every
     * registration under it, and anything without an appID erases the whole database.
     */
    @Override
    public Response deregister(DeregisterIn args)
    {
        Logger.startTimer(TAG, "deregister");
        Response response = new Response();
        
        // Both appID and keyID non-empty: remove the single registration.
        if (null != args.appID && !args.appID.equals("") && null != args.keyID && !args.keyID.equals(""))
        {
        	// deregister a single registration
            response = deleteRegistration(args.appID, args.keyID);
        }
        else if (null != args.appID && !args.appID.equals("") && (null == args.keyID || args.keyID.equals("") ))
        {
        	// null keyid here means deregister all registrations under this appid
            response = deleteRegistration(args.appID, null);
        }
        else
        {
            // Reached whenever appID is missing or empty, whatever keyID holds; the AK is not
            // contacted and the stored ASM token and AK config entries are not touched here.
            Logger.e(TAG, "Invalid DeregisterIn.");
            // this is the only use case where there is no appid or keyid given to deregister
            mDB.eraseDB();

            // TODO: do we need to erase ASMToken and AK_CONFIG??
        }
        
        // Each branch returns the Response it produced; the erase branch returns the Response
        // created at the start.
        Logger.endTimer(TAG, "deregister");
        return response;
    }

    /**
     * Call order matters: the crypto module must exist before the database, and the database must
     * be loaded before the token and config reads below.
     */
    public void initialize(byte[] _callerID, String _dbPath, Context _ctx) throws ASMException
    {
        Logger.i(TAG, "initialize( aFilePath = " + _dbPath + " )");

        mDBCryptoModule = new DBCryptoModule(_dbPath, _ctx);
        mDB = new ASMDatabase(_dbPath, mDBCryptoModule, _ctx);
        // Later getValue and storeKeyValue calls depend on the loaded data.
        mDB.load();

        mCallerID = _callerID;
        mContext = _ctx;

        // Has no effect, so mPersonaID keeps whatever value it already has.
        getPersonaID();
        // Must follow load(), otherwise a stored token would not be found and a new one would
        // replace it.
        getASMToken();
        loadAuthenticatorConfig();
    }
    
    /**
     * Lists only the registrations stored under this caller, keyed by the same base64url caller ID
     * that register writes.
     */
    @Override
    public Response getRegistrations()
    {
        Response response = new Response();
        
        String callerIDstr = Base64.encodeToString(mCallerID, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                
        response.data = mDB.getAppRegistrations(callerIDstr);
        response.statusCode = 0;

        return response;
    }

    public void loadAuthenticatorConfig()
    {
        // A missing entry gives an empty config, so the AK request always carries a non-null
        // additionalAKArgument.
        final String config = mDB.getValue("NNL_AK_CONFIG");

        if (null != config)
            mAKConfig = Base64.decode(config, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        else
            mAKConfig = new byte[0];
    }

    /**
     * A null config leaves the stored value unchanged, so an AK response with no config keeps the
     * previous state.
     */
    public void saveAuthenticatorConfig(byte[] config) throws ASMException
    {
        if (config != null)
            mDB.storeKeyValue("NNL_AK_CONFIG", Base64.encodeToString(config, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    /**
     * Empty hook called from the constructor; overrides can fill mAKPriorityList to set the order
     * in which AKs are loaded.
     */
    public void prioritizeAKs()
    {
    }
    
    /**
     * Feeds appID, ASM token, persona ID and caller ID into the digest in that fixed order,
     * skipping null parts, so register, authenticate and deregister build the token from the same
     * inputs for the same appID. Any exception from the digest is rethrown as an ASMException.
     */
    private byte[] getKHAccessToken(String _appID, byte[] _callerID, byte[] _asmToken, byte[] _personaID) throws ASMException
    {
        // KHaccessToken = digest(<app id><ASMToken><personalID><callerID >)
        // app id - the id of the app associated with operation being invoked
        // call id - the id of the FIDO Client invoked the operation.
        // ASM token - ASM token that is maintained internally in ASM through out
        // its lifetime as a registered trusted app.
        // person id - external identifier of the container
        try
        {
            // String.getBytes() without a charset uses the platform default encoding.
            if (null != _appID)
                mDigestMethod.update(_appID.getBytes());

            if (null != _asmToken)
                mDigestMethod.update(_asmToken);

            if (null != _personaID)
                mDigestMethod.update(_personaID);

            if (null != _callerID)
                mDigestMethod.update(_callerID);

            // Returns the digest over all the parts added above.
            return mDigestMethod.digest();
        }
        catch (Exception ex)
        {
            throw new ASMException(null, "cannot get access key: no such algorithm");
        }
    }
    
    /**
     * Flow: validate input, run user verification in enrollment mode, send the register command to
     * the AK, then complete the returned record and store it for bound authenticators.
     */
    @Override
    public Response register(RegisterIn args, List<Extension> _extensions)
    {
        Logger.startTimer(TAG, "register");
        Response response = new Response();
        
        RegisterOut out = new RegisterOut();

        // appID, username and finalChallenge are all required; any missing or empty one gives
        // status 1 before any UI or AK call.
        if (args.appID == null || args.appID.equals("") || args.username == null || args.username.equals("") || args.finalChallenge == null || args.finalChallenge.equals(""))
        {
            Logger.e(TAG, "Invalid RegisterIn.");
            response.statusCode = 1;
            Logger.endTimer(TAG, "register");
            return response;
        }

		try
		{
            if (!ExtensionValidator.validate(_extensions))
                throw new ASMException(ASMError.Error.NOT_SUPPORTED);
			
            byte[] finalChallenge = mAkProcessor.prepareFinalChallenge(args.finalChallenge);
            // true requests enrollment; no transaction is shown during registration.
            UserVerifyResponse userVerifyResponse = verifyUser(null, null, null, finalChallenge, true, ExtensionValidator.extractExt(_extensions, "0"));
            Logger.e(TAG, "userVerifyResponse back");

            // Return error if User Enroll failed
            if (userVerifyResponse.statusCode != 0)
            {
                // Any nonzero enrollment status, including a cancel reported as a status, becomes
                // 2; only a thrown CANCELED becomes 3.
                Logger.e(TAG, "failed to enroll user");
                response.statusCode = 2;
                Logger.endTimer(TAG, "register");
                return response;
            }

    		loadAuthenticatorConfig();
    
    		AKRequestParams akPackage = new AKRequestParams();
            // Same one-byte narrowing of the index as in authenticate.
            akPackage.authenticatorIndex = (byte) mInfo.generalInfo.authenticatorIndex;

            if (mInfo.additionalInfo.expectAPPID)
                akPackage.appID = args.appID.getBytes();

            akPackage.finalChallenge = finalChallenge;
            akPackage.userName = args.username.getBytes();
            akPackage.attestationType = args.attestationType;
            akPackage.KHAccessToken = getKHAccessToken(args.appID, mCallerID, mASMToken, mPersonaID);
            akPackage.userVerifyToken = userVerifyResponse.userVerifyToken;
            akPackage.additionalAKArgument = mAKConfig;
            // Register command; attestationType is forwarded to the AK unchanged.
            akPackage.cmd = TLVCommandEncoder.TAG_UAFV1_REGISTER_CMD;

            AKResponseParams response2 = mAkProcessor.processAK(akPackage);
            akPackage.additionalAKArgument = response2.additionalAKInfoToBeStored;
            // As in authenticate, the AK config is stored before the status check.
            saveAuthenticatorConfig(akPackage.additionalAKArgument);

            // A failing AK status is passed through unchanged as the response status.
            if (response2.statusCode != 0) // 0 = success
            {
                Logger.e(TAG, "AK failed to register");
                response.statusCode = response2.statusCode;
                Logger.endTimer(TAG, "register");
                return response;
            }
            
            response2.regToBeStored.userIdentify = ByteUtil.sha256Encrypt(args.username.getBytes());
            // Same base64url form of the caller ID that getRegistrations and deleteRegistration
            // compare against.
            response2.regToBeStored.callerID = Base64.encodeToString(mCallerID, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);              
            response2.regToBeStored.appID = response2.regToBeStored.appID = args.appID;
            // authenticate compares this timestamp to keep the newest registration per username.
            response2.regToBeStored.timeStamp = System.currentTimeMillis();

            // set base64(userID) into regRecord
            String userID = userVerifyResponse.userID;
            // userID is copied into the record only when verification returned a non-empty value.
            if (null != userID && !userID.equals(""))
            {
                Logger.d(TAG, "UserID is not null");
                Logger.e(TAG + "_ISVALID", "register " + "base64(" + "userID" + ") set");
                try
                {
                    response2.regToBeStored.userID = userVerifyResponse.userID;
                }
                catch (IllegalArgumentException ex)
                {
                    Logger.e(TAG, "UserID not valid base64 encoding", ex);
                    Logger.endTimer(TAG, "register");
                    throw new ASMException(ASMError.Error.INVALID_MESSAGE);
                }
            }
            
            // Only store if bound authenticator
            if(!mInfo.generalInfo.isRoamingAuthenticator)
            {
                // Only bound authenticators keep a local record; roaming ones rely on the caller
                // passing key IDs at authentication time.
                mDB.addRegistrationRecord(response2.regToBeStored);
            }
            
            // The assertion produced by the AK's register command is returned together with the
            // configured assertion scheme.
            out.assertion = response2.assertion;
            out.assertionScheme = mInfo.generalInfo.assertionScheme;
            response.statusCode = 0;
            response.data = out;
        }
        catch (ASMException ex)
        {
            Logger.e(TAG, ex);
            // Only a CANCELED error maps to 3; every other ASMException becomes 1.
            if (ex.error().equals(ASMError.Error.CANCELED))
                response.statusCode = 3;
            else
                response.statusCode = 1;
        }

        Logger.endTimer(TAG, "register");
        return response;
    }

    /**
     * Loads the 32-byte ASM token from the database, or on first use creates one and persists it.
     */
    private void getASMToken() throws ASMException
    {
        // load asmtoken from DB, create and save one if it is not there.
        String asmTokenB64Encoded = mDB.getValue("ASMToken");
        
        if (null == asmTokenB64Encoded)
        {
            // 32 bytes from SecureRandom.
            mASMToken = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(mASMToken);
            
            String asmTokenStr = Base64.encodeToString(mASMToken, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // Persisting the token keeps it the same after the database is reloaded, so the
            // derived KHAccessToken stays the same as well.
            mDB.storeKeyValue("ASMToken", asmTokenStr);
        }
        else
        {
            // Stored base64url text is decoded back to the raw token bytes.
            mASMToken = Base64.decode(asmTokenB64Encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }
    
    /**
     * Currently does nothing.
     */
    private void getPersonaID() 
    {
        // TODO: Determine if personalID is needed in native.
    }

    /*
     * For a bound authenticator, removes the registration records of this
     * caller matching the given AppID and KeyID from the database. Then asks
     * the AK to delete the registration.
     */
    private Response deleteRegistration(String appID, String keyID)
    {
        // Status is 0 once the AK request has been sent, whatever the AK answers, and 1 if any
        // ASMException is thrown.
        Response responseAuthenticator = new Response();
        try
        {
            // Roaming authenticators have no local records, so only the AK request below runs for
            // them.
            if (!mInfo.generalInfo.isRoamingAuthenticator)
            {
                ArrayList<String> keyIDList = null;
                // An empty keyID gives a null list, which is the case deregister uses for removing
                // every registration under the appID.
                if (!TextUtils.isEmpty(keyID))
                {
                    keyIDList = new ArrayList<String>();
                    keyIDList.add(keyID);
                }

                List<ASMDatabase.RegistrationRecord> registrationRecord = mDB.getRegistrations(appID, keyIDList, false);              
                String callerIDstr = Base64.encodeToString(mCallerID, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                for (ASMDatabase.RegistrationRecord r : registrationRecord)
                {
                    // Only records whose callerID matches this caller are deleted, so other
                    // callers' registrations under the same appID stay.
                    if (callerIDstr.equals(r.callerID))
                        mDB.deleteRegistration(appID, r.keyID);
                }
            }

            // The deregister command is sent even when no local record matched.
            AKRequestParams akPackage = new AKRequestParams();
            if (mInfo.additionalInfo.expectAPPID)
                akPackage.appID = appID.getBytes();

            // No keyID is sent to the AK as a zero-length array.
            if (TextUtils.isEmpty(keyID))
                akPackage.keyID = new byte[0]; // if no keyID, set a zero length byte array
            else
                akPackage.keyID = Base64.decode(keyID, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            akPackage.KHAccessToken = getKHAccessToken(appID, mCallerID, mASMToken, mPersonaID);
            akPackage.authenticatorIndex = (byte) mInfo.generalInfo.authenticatorIndex;
            akPackage.cmd = TLVCommandEncoder.TAG_UAFV1_DEREGISTER_CMD;
            
            // The AK's response is not inspected.
            mAkProcessor.processAK(akPackage);
            
            // reset the AK config once no registration is left
            if (mDB.getNumberOfRegistrations() == 0)
            {
                // The stored config entry is overwritten with an empty string.
                mDB.storeKeyValue("NNL_AK_CONFIG", "");
            }
            responseAuthenticator.statusCode = 0;
        }
        catch (ASMException e)
        {
            Logger.e(TAG, e);
            // Any failure in the database or digest steps reports status 1.
            responseAuthenticator.statusCode = 1;
        }

        return responseAuthenticator;
    }
}
