/*
 * Tells the ASM SDK how to present and run this authenticator. The constructor reads the AAID from
 * a system property and creates one ECCAuthenticatorKernel. Their getters return both unchanged
 * for the life of the descriptor. The matcher is given as the ECCMatcher class, and the title,
 * description and icon as app resources. UAF metadata comes from the inner UAFDescriptor, whose
 * values are all constants.
 */
package com.xiaomi.fido1;

import android.content.Context;

import com.garletra.asm.R;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.dorrotro.android.fido.asm.sdk.authenticatordescriptor.IAuthenticatorDescriptor;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher;
import com.xiaomi.fido1.matcher.ECCMatcher;

import app.util2.SystemPropertiesUtil;

public class ECCAuthenticatorDescriptor implements IAuthenticatorDescriptor {

    private Context mContext = null;

    private AAIDInfo mAAIDInfo = null;
    private IAuthenticatorKernel mAK = null;
    private static SystemPropertiesUtil systemPropertiesUtil = new SystemPropertiesUtil();

    /**
     * The AAID is read once here, so a later change to the property does not reach getAAIDInfo.
     */
    public ECCAuthenticatorDescriptor(Context context) {
        mContext = context;
        mAAIDInfo = new AAIDInfo();

        String AAIDValue = "";
        AAIDValue = SystemPropertiesUtil.getStringProperty("persist.vendor.sys.pay.fido", "");
        String splitStr = "";
        splitStr = SystemPropertiesUtil.getStringProperty("persist.vendor.sys.pay.fido.cert", "");
        // the AAID is the part before the first ':'
        if(splitStr != null)
            AAIDValue = AAIDValue.split(":")[0];
        // For example, a property value of abc:def gives the AAID abc, and a value with no ':' is
        // used whole.
        mAAIDInfo.aaid = AAIDValue;

        // There is one kernel per descriptor, and getAuthenticatorKernel returns this same
        // instance for every request.
        mAK = new ECCAuthenticatorKernel(context);
    }

    @Override
    public AAIDInfo getAAIDInfo() {
        return mAAIDInfo;
    }

    /**
     * This returns a class rather than an instance; ECCMatcher's only constructor takes a Context.
     */
    @Override
    public Class<? extends IMatcher> getMatcherClass() {
        return ECCMatcher.class;
    }

    @Override
    public int getTitle() {
        return R.string.my_title_ecdsa;
    }

    @Override
    public int getDescription() {
        return R.string.my_description;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_launcher;
    }

    @Override
    public boolean hasSettings() {
        return false;
    }

    @Override
    public boolean isTransactionShownByAuthUI() {
        return true;
    }

    @Override
    public IAuthenticatorKernel getAuthenticatorKernel() {
        // returning the interface implemented by authenticator
        return mAK;
    }

    /**
     * Each call builds a new UAFDescriptor, but every instance returns the same fixed values.
     */
    @Override
    public IUAFDescriptor getUAFDescriptor() {
        return new UAFDescriptor();
    }

    /**
     * Fixed UAF metadata for this authenticator: text/plain transaction content, not
     * second-factor-only and not roaming, with the numeric codes returned exactly as written.
     */
    public class UAFDescriptor implements IUAFDescriptor {

        @Override
        public short getTcDisplay() {
            return 1;
        }

        @Override
        public String getTcDisplayContentType() {
            return "text/plain";
        }

        @Override
        public long getUserVerification() {
            return 2L;
        }

        @Override
        public long getAttachmentHint() {
            return 1L;
        }

        @Override
        public boolean isSecondFactorOnly() {
            return false;
        }

        @Override
        public boolean isRoamingAuthenticator() {
            return false;
        }
    }
}
