/*
 * Gson input for an authentication request: origin, user, challenge and level settings, optional
 * transaction text, window handle and button options, plus a CustomUI block kept as a raw JSON
 * tree.
 */
package com.garletra.android.framework.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

public class AuthenticateIn {

    @Expose
    public String Origin;

    @Expose
    public String UserID;

    /**
     * Created together with its nested Challenge, so callers can fill AuthInfo.Challenge without
     * null checks; every other nested object stays null until assigned.
     */
    @Expose
    public AuthInfoType AuthInfo = new AuthInfoType();

    @Expose
    public UIDataType UIData;
    
    @Expose
    public TransactionType Transaction;
    
    @Expose
    public JsonObject CustomUI;

    /**
     * Stays false when not set in code or absent from the input JSON.
     */
    @Expose
    public boolean strictMode;
    
    @Expose 
    public ChangeTokenButton ChangeTokenBtn;
    
    @Expose 
    public UpdateTransactionDetailsButton TransactionDetailsButton;
    
    @Expose
    public String LogoURL;
    
    public AuthenticateIn() {}

    public static class ChangeTokenButton {

		@Expose
        public boolean isEnabled;

		@Expose
        public String buttonText;
    }

    public static class AuthInfoType {

		@Expose
        public ServerChallenge Challenge = new ServerChallenge();

		@Expose
        public int Touch;

		@Expose
        public int Level;
        
    }

    public static class UpdateTransactionDetailsButton {

		@Expose
        public boolean IsDisplayed;

		@Expose
        public String ButtonText;
    }

    public static class TransactionType {

		@Expose
        public String Text;
    }

    public static class UIDataType {

		@Expose
        public int WindowHandle;
    }
}
