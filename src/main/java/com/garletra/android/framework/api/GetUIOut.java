/*
 * Gson reply for building an authenticator screen: title, text, icons, the auth factor shown and a
 * list of buttons that starts empty.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetUIOut {

    @Expose
    public AuthFactor AuthFactor;

    @Expose
    public List<Button> Button;

    @Expose
    public String Text;

    @Expose
    public String Title;

    @Expose
    public String Icon;

    @Expose
    public String BtnIcon;

    public GetUIOut() {
        this.Button = new ArrayList<Button>();
    }

    public static class AuthFactor {

		@Expose
        public AuthenticatorApi.AuthFactorEnum Id;

		@Expose
        public String Text;

		@Expose
        public String Title;

        /**
         * Falls back to the enum constant's name when no text was sent, so Id must be non-null
         * whenever Text is null; getTitle follows the same rule.
         */
        public String getText() {
            return this.Text != null ? this.Text : this.Id.name();
        }

        public String getTitle() {
            return this.Title != null ? this.Title : this.Id.name();
        }
    }

    public static class Button {

		/**
		 * An Integer, so an absent id reads as null, unlike Enabled which reads as false.
		 */
		@Expose
        public Integer Id;

		@Expose
        public String Action;

		@Expose
        public String Name;

		@Expose
        public String ConfirmText;

		@Expose
        public boolean Enabled;

    }
}
