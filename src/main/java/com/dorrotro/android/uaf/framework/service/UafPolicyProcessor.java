package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;

import com.dorrotro.android.fido.asm.sdk.api.AuthenticatorInfo;
import com.garletra.uaf.ver0100.types.MatchCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Applies a UAF policy to the available authenticators. The eligible ones are those no disallowed
 * criterion matches. Each accepted set whose every criterion matches an eligible authenticator
 * becomes one choice (a single-criterion set becomes one choice per matching authenticator).
 */
public class UafPolicyProcessor {

    public static class AcceptedAuthnr {
        /** Index into getEligibleAuthnrs(). */
        public int index;
        public List<String> keyIDList;

        AcceptedAuthnr(int index, List<String> keyIDList) {
            this.index = index;
            this.keyIDList = keyIDList != null ? keyIDList : new ArrayList<String>();
        }

        @Override
        public String toString() {
            return "{" + index + ", " + keyIDList + "}";
        }
    }

    private final List<Authenticator> mEligible = new ArrayList<Authenticator>();
    private final List<List<AcceptedAuthnr>> mAccepted = new ArrayList<List<AcceptedAuthnr>>();

    public UafPolicyProcessor(List<List<MatchCriteria>> accepted, List<MatchCriteria> disallowed,
                              List<Authenticator> authnrs, Activity activity) {
        for (Authenticator authnr : authnrs) {
            boolean allowed = true;
            for (MatchCriteria mc : disallowed != null ? disallowed : Collections.<MatchCriteria>emptyList()) {
                allowed &= !matches(mc, authnr.getAuthnrInfo());
            }
            if (allowed) {
                mEligible.add(authnr);
            }
        }
        for (List<MatchCriteria> set : accepted != null ? accepted : Collections.<List<MatchCriteria>>emptyList()) {
            List<AcceptedAuthnr> choice = new ArrayList<AcceptedAuthnr>();
            for (MatchCriteria mc : set) {
                for (int i = 0; i < mEligible.size(); i++) {
                    if (matches(mc, mEligible.get(i).getAuthnrInfo())) {
                        if (set.size() == 1) {
                            mAccepted.add(Collections.singletonList(new AcceptedAuthnr(i, mc.keyIDs)));
                        } else {
                            choice.add(new AcceptedAuthnr(i, mc.keyIDs));
                            break;
                        }
                    }
                }
            }
            if (set.size() > 1 && choice.size() == set.size()) {
                mAccepted.add(choice);
            }
        }
    }

    public List<Authenticator> getEligibleAuthnrs() {
        return mEligible;
    }

    public List<List<AcceptedAuthnr>> getAcceptedAuthnrs() {
        return mAccepted;
    }

    private static boolean matches(MatchCriteria mc, AuthenticatorInfo info) {
        if (mc.aaid != null && !mc.aaid.contains(info.aaid)) {
            return false;
        }
        if (mc.vendorID != null && (info.aaid == null || !mc.vendorID.contains(info.aaid.split("#")[0]))) {
            return false;
        }
        if (mc.userVerification != null) {
            long uv = mc.userVerification;
            // USER_VERIFY_ALL (0x400): the authenticator must offer exactly the given methods
            if ((uv & 0x400) != 0 ? (info.userVerification | 0x400) != uv : (info.userVerification & uv) == 0) {
                return false;
            }
        }
        if ((mc.keyProtection != null && (info.keyProtection & mc.keyProtection) == 0)
                || (mc.matcherProtection != null && (info.matcherProtection & mc.matcherProtection) == 0)
                || (mc.attachmentHint != null && (info.attachmentHint & mc.attachmentHint) == 0)
                || (mc.tcDisplay != null && (info.tcDisplay & mc.tcDisplay) == 0)) {
            return false;
        }
        if (mc.authenticationAlgorithms != null && !mc.authenticationAlgorithms.contains((int) info.authenticationAlgorithm)) {
            return false;
        }
        if (mc.assertionSchemes != null && !mc.assertionSchemes.contains(info.assertionScheme)) {
            return false;
        }
        if (mc.attestationTypes != null) {
            for (Short type : info.attestationTypes) {
                if (mc.attestationTypes.contains((int) type)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
