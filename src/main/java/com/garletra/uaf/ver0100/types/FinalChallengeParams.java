package com.garletra.uaf.ver0100.types;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * The final challenge sent to the authenticator: base64url of the serialized FinalChallengeParams.
 */
public class FinalChallengeParams {
    public String appID;
    public String challenge;
    public String facetID;
    public ChannelBinding channelBinding;

    public FinalChallengeParams(String appID, String challenge, String facetID, ChannelBinding channelBinding) {
        this.appID = appID;
        this.challenge = challenge;
        this.facetID = facetID;
        this.channelBinding = channelBinding != null ? channelBinding : new ChannelBinding();
    }

    public String getFinalChallenge() {
        byte[] json = new Gson().toJson(this).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(json, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
