package com.garletra.android.framework.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The message view of the confirmation dialogs.
 */
public class CustomAlertDialogTextView extends TextView {

	public CustomAlertDialogTextView(Context context) {
		super(context);
		int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, 0);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
	}
}
