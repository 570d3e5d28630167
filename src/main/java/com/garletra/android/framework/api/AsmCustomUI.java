/*
 * Gson data holder describing a custom dialog: background colour, position and size as ints,
 * success and description texts, and an auth factor string. Fields take part only if marked
 * @Expose when Gson is set to require that annotation.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class AsmCustomUI {

	@Expose
    public String Backcolor;

	@Expose
    public DialogPosition Position;

	@Expose
    public DialogSize Size;

	@Expose
    public CustomMessage Message;

	@Expose
    public String AuthFactor;

    public AsmCustomUI() {}

    public static class DialogSize {

		@Expose
	    public int height;

		@Expose
	    public int width;
    }

    public static class DialogPosition {

		@Expose
	    public int left;

		@Expose
	    public int top;
    }

    public static class CustomMessage {

		@Expose
	    public String successMessage;

		@Expose
	    public String descriptionMessage;
    }
}
