package com.dorrotro.android.uaf.framework.service;

import static org.junit.Assert.assertEquals;

import com.dorrotro.android.fido.asm.sdk.api.AuthenticatorInfo;
import com.garletra.uaf.ver0100.types.Policy;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UafPolicyProcessorTest {

    private static Authenticator authnr(String aaid, int userVerification) {
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.aaid = aaid;
        info.userVerification = userVerification;
        info.assertionScheme = "UAFV1TLV";
        return new Authenticator(info, "M" + aaid, "M");
    }

    private static UafPolicyProcessor apply(String policyJson) {
        Policy policy = new Gson().fromJson(policyJson, Policy.class);
        List<Authenticator> authnrs = Arrays.asList(authnr("AAAA#0001", 2), authnr("AAAA#0002", 2 | 4), authnr("BBBB#0001", 16));
        return new UafPolicyProcessor(policy.accepted, policy.disallowed, authnrs, null);
    }

    @Test
    public void disallowedAuthenticatorsAreNotEligible() {
        UafPolicyProcessor p = apply("{accepted:[[{vendorID:['AAAA']}]], disallowed:[{aaid:['AAAA#0001']}]}");
        assertEquals(2, p.getEligibleAuthnrs().size());
        assertEquals(1, p.getAcceptedAuthnrs().size());
        assertEquals("AAAA#0002", p.getEligibleAuthnrs().get(p.getAcceptedAuthnrs().get(0).get(0).index).mAuthnrInfo.aaid);
    }

    @Test
    public void eachAuthenticatorMeetingASingleCriterionIsAChoice() {
        assertEquals(2, apply("{accepted:[[{userVerification:2}]]}").getAcceptedAuthnrs().size());
        // USER_VERIFY_ALL: only the authenticator with exactly fingerprint and passcode
        assertEquals(1, apply("{accepted:[[{userVerification:1030}]]}").getAcceptedAuthnrs().size());
        assertEquals(0, apply("{accepted:[[{assertionSchemes:['UAFV1KRD']}]]}").getAcceptedAuthnrs().size());
    }

    @Test
    public void aCombinationNeedsEveryCriterionMet() {
        List<List<UafPolicyProcessor.AcceptedAuthnr>> accepted =
                apply("{accepted:[[{aaid:['AAAA#0001']},{aaid:['BBBB#0001'],keyIDs:['k1']}],[{aaid:['AAAA#0001']},{aaid:['CCCC#0001']}]]}")
                        .getAcceptedAuthnrs();
        assertEquals(1, accepted.size());
        assertEquals(2, accepted.get(0).size());
        assertEquals(Arrays.asList("k1"), accepted.get(0).get(1).keyIDList);
    }
}
