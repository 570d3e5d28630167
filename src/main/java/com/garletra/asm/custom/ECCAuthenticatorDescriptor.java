package com.garletra.asm.custom;

import android.content.Context;

import com.garletra.asm.R;
import com.garletra.asm.custom.matcher.ECCMatcher;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.dorrotro.android.fido.asm.sdk.authenticatordescriptor.IAuthenticatorDescriptor;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher;

/**
* An implementation of IAuthenticatorDescriptor for an authenticator
*/
public class ECCAuthenticatorDescriptor implements IAuthenticatorDescriptor
{
    // Andoid Context
    private Context mContext = null;
    // Authenticator Attestation ID Information
    private AAIDInfo mAAIDInfo = new AAIDInfo();
    //IAuthenticatorKernel instance
    private IAuthenticatorKernel mAK = null;

    // UAFDecriptor class
    public class UAFDescriptor implements IUAFDescriptor
    {
        @Override
        public long getAttachmentHint() 
        {
            // Internal authenticator
            return 1L;
        }

        @Override
        public short getTcDisplay() 
        {
            // Any display
            return 1;
        }

        @Override
        public String getTcDisplayContentType() {
		//String content type ( preferably MIME type as listed in [UAFRegistry] ).
        return "text/plain";
	}

        @Override
        public long getUserVerification() {
	    //Bit flags of the user verification methods supported by the authenticator.
		//Fingerprint Internal = 0x00000002
            return 2L;
        }

        @Override
        public boolean isSecondFactorOnly() 
        {
            // Not restricted to second-factor use
            return false;
        }
        /**
         * Consistent with the internal attachment hint above: not a roaming authenticator.
         */
        @Override
        public boolean isRoamingAuthenticator() {
            return false;
        }
    }

    public ECCAuthenticatorDescriptor(Context context)
    {
        // Must be non-null; it is used right away to read the AAID string resource.
        mContext = context;
        //requir aaid dynamic.
        mAAIDInfo.aaid =  mContext.getString(R.string.aaid);
        // The kernel is created once here and every getAuthenticatorKernel call returns this same
        // instance.
        mAK = new ECCAuthenticatorKernel(context);
    }

    /*
     * Method to get the title of the authenticator
     */
    @Override
    public int getTitle()
    {
        return R.string.my_title_ecdsa;
    }
    
    /*
     * Method to get the description of the authenticator
     */
    @Override
    public int getDescription()
    {
        return R.string.my_description;
    }

    /*
     * Method to get the icon of the authenticator
     */
    @Override
    public int getIcon() 
    {
        return R.drawable.ic_launcher;
    }
    
    @Override
    public boolean isTransactionShownByAuthUI()
    {
        // If the transaction will be displayed by the authenticator
        // Set to true
        // Otherwise set to false
        return true;
    }
    
    @Override
    public boolean hasSettings()
    {
        return false;
    }

    /*
     * Method to get the AAIDInfo object
     */
    @Override
    public AAIDInfo getAAIDInfo()
    {
        // Returns the shared AAIDInfo, so changes made by a caller are seen by later calls.
        return mAAIDInfo;
    }

    /*
    * Method to get UAFDescriptor object
    */
    @Override
    public IUAFDescriptor getUAFDescriptor()
    {
        // A new descriptor object is built on every call; all its values are constants.
        return new UAFDescriptor();
    }

    /*
     * Method to get the IAuthenticatorKernel instance
     */
    @Override
    public IAuthenticatorKernel getAuthenticatorKernel()
    {
        return mAK;
    }

    /*
     * Method to get the IMatcher class
     */
    @Override
    public Class<? extends IMatcher> getMatcherClass() 
    {
        // Given as a class, not an instance; ECCMatcher's only constructor takes a Context.
        return ECCMatcher.class;
    }
}
