package com.garletra.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.dorrotro.android.utils.R;

public class MessageBox {
	private AlertDialog dialog;
	private Activity    activity;
	private DialogInterface.OnClickListener clickListener;
	/**
	 *
	 * @param activity parent activity (usually is the current activity which can act as the parent for created dialogs )
	 */
	public MessageBox(Activity activity){
		this.activity = activity;
		this.dialog = null;
	}
	
	/**
	 * 
	 * make the message dialog disappear
	 */
	public void dismiss(){
		if(this.dialog != null){
			this.dialog.dismiss();
			this.dialog = null;
		}
	}
	
	/**
	 * 
	 * show an error dialog 
	 * note that this dialog will close the current activity
	 * @param message
	 */
	public void showError(String message){
		// The dialog is built later on the thread whose looper the handler is bound to, so this
		// call can be made from any thread.
		handler.sendMessage(handler.obtainMessage(2, message));
	}
	
	/**
	 * 
	 * show a warning dialog with an OK button
	 * @param message
	 */
	public void show_OK(String message){
		handler.sendMessage(handler.obtainMessage(1, message));
	}

	/**
	 *
	 * show a warning dialog with an OK button handled by the given listener
	 * @param message
	 */
	public void show_OK(String message, android.content.DialogInterface.OnClickListener clickListener){
		// Read only when message 3 is handled, so a second call before then replaces the listener
		// for both dialogs.
		this.clickListener = clickListener;
		handler.sendMessage(handler.obtainMessage(3, message));
	}

	/**
	 * Created during construction, so it is bound to the looper of the thread that constructs this
	 * MessageBox.
	 */
	private Handler handler = new Handler(){
		public final void handleMessage(Message msg){
			// Only one dialog is shown at a time: any dialog still open is dismissed before the
			// new one is built.
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
			
			switch(msg.what){
			case 1:
				dialog = new AlertDialog.Builder(activity)
				.setMessage((String)msg.obj)
				.setTitle(activity.getString(R.string.warning))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {	
					@Override
					public final void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				break;
			case 2:
				dialog = new AlertDialog.Builder(activity)
				.setMessage((String)msg.obj)
				.setTitle(activity.getString(R.string.fatal_error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.close_app), new android.content.DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialog, int which){
						activity.finish();	
					}
				}).create();
				break;
			case 3:
				dialog = new AlertDialog.Builder(activity)
						.setMessage((String)msg.obj)
						.setTitle(activity.getString(R.string.warning))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setCancelable(false)
						.setPositiveButton(activity.getString(R.string.ok), clickListener).create();
					break;

			// Unknown codes leave no dialog open, because the previous one was already dismissed
			// above.
			default:
				break;
			}
			
			if(dialog != null){
				dialog.show();
			}
		}
	};
};
