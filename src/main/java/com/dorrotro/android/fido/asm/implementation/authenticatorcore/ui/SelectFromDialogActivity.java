package com.dorrotro.android.fido.asm.implementation.authenticatorcore.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dorrotro.android.utils.ActivityStarter;
import com.dorrotro.android.utils.Logger;

import java.util.ArrayList;

/**
 * Lets the user pick one name of the "DIALOGLIST" extra under the "DIALOGTITLEID" title. The
 * chosen name goes back through ActivityStarter; cancelling hands back null.
 */
public class SelectFromDialogActivity extends Activity {
	private static final String TAG = SelectFromDialogActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ActivityStarter.setActivity(this, getIntent())) {
			finish();
			return;
		}
		final ArrayList<String> names = getIntent().getStringArrayListExtra("DIALOGLIST");
		new AlertDialog.Builder(this)
				.setTitle(getIntent().getStringExtra("DIALOGTITLEID"))
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.d(TAG, "Selected item " + which);
						ActivityStarter.setResult(getIntent(), names.get(which));
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ActivityStarter.setResult(getIntent(), null);
						finish();
					}
				})
				.show();
	}

	/**
	 * Leaving the screen without a choice counts as a cancel; after a choice this does nothing.
	 */
	@Override
	public void onDestroy() {
		ActivityStarter.setResult(getIntent(), null);
		super.onDestroy();
	}
}
