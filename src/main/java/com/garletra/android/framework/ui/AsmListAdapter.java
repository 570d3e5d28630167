/*
 * Shows authenticator entries as list rows and caches them in the "asmCache" shared preferences.
 * The constructor loads cached rows at once. refresh() then starts up to three background polls of
 * IAuthenticatorUIAdapter.Adapters.getAll. Each result is posted to the handler, which merges it
 * into the list on the adapter's creating thread and rewrites the cache when anything changed.
 * Rows are matched to adapters by id, which is stored in the holder's text, and only the final
 * poll removes rows that are no longer reported.
 */
package com.garletra.android.framework.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.service.Fido;
import com.garletra.android.framework.service.IAuthenticatorUIAdapter;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Charsets;
import com.dorrotro.android.utils.Logger;
import com.dorrotro.mfac.service.resources.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public final class AsmListAdapter extends ArrayAdapter<SerializableBitmapHolder> {
	private static final String TAG = AsmListAdapter.class.getSimpleName();

	private SharedPreferences prefs = null;
	private Handler handler;
	private Activity activity;
	/**
	 * Static, so it is shared by all instances. A value of 3 or more means no poll cycle is
	 * running and refresh() may start a new one.
	 */
	private static Integer refreshCount = 3;

	public AsmListAdapter(Activity activity) {
		super(activity, R.layout.tm_row_listview);

		// Message 0 carries the fetched adapter list in obj and the last-poll flag in arg1.
		// Message 1 starts one background poll.
		this.handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message message) {
				switch (message.what) {
				case 0:
					List<IAuthenticatorUIAdapter> adapters = (List<IAuthenticatorUIAdapter>) message.obj;
					updateList(AsmListAdapter.this, adapters, (message.arg1 != 0));
					break;
				case 1:
					startRefresh();
					break;
				default:
					Logger.e(TAG,
							"handleMessage: unexpected message type "
									+ message.what);
				}
			}
		};

		this.prefs = activity.getSharedPreferences("asmCache", 0);
		this.activity = activity;

		// Cached rows are shown before any refresh has fetched live data.
		loadTokens();
	}

	public void refresh() {
		// Calls made while a cycle is still running are ignored.
		if (refreshCount >= 3) {
			refreshCount = 0;
			this.handler.sendEmptyMessage(1);
		}
	}

	private void startRefresh() {
		new Thread() {
			public void run() {
				List<IAuthenticatorUIAdapter> adapters = IAuthenticatorUIAdapter.Adapters
						.getAll(AsmListAdapter.this.activity);

				// Trace: refresh sets 0. The first poll makes it 1 and reschedules after 100 ms,
				// the second makes it 2 and waits 200 ms, and the third makes it 3, sets
				// lastRefresh, and stops rescheduling.
				refreshCount++;
				boolean lastRefresh = refreshCount >= 3;

				AsmListAdapter.sendUpdate(AsmListAdapter.this, adapters,
						lastRefresh);
				if (!lastRefresh) {
					int delay = 100 * refreshCount;
					handler.sendEmptyMessageDelayed(1, delay);
				}
			}
		}.start();
	}

	private static void sendUpdate(AsmListAdapter asmListAdapter,
			List<IAuthenticatorUIAdapter> adapters, boolean lastRefresh) {
		Message message = new Message();
		message.what = 0;
		message.obj = adapters;
		// An arg1 of 1 marks the final poll, which turns on removal of rows that no adapter
		// reported.
		message.arg1 = (lastRefresh ? 1 : 0);
		asmListAdapter.handler.sendMessage(message);
	}

	/**
	 * Returns the Java-serialized bytes of the holder, or null after logging an IOException.
	 */
	private static byte[] serialize(SerializableBitmapHolder holder) {
		byte[] buff = null;
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;

		try {
			oos = new ObjectOutputStream(bas);
			oos.writeObject(holder);
			buff = bas.toByteArray();
		} catch (IOException e) {
			Logger.e(TAG, e.getMessage());
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
					Logger.e(TAG, e.getMessage());
				}
		}

		return buff;
	}

	/**
	 * Returns null on a read or class-resolution failure; callers skip null results.
	 */
	private static SerializableBitmapHolder deserialize(byte[] data) {
		SerializableBitmapHolder holder = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = null;

		try {
			ois = new ObjectInputStream(bis);
			holder = (SerializableBitmapHolder) ois.readObject();
		} catch (IOException e) {
			Logger.e(TAG, e.toString());
		} catch (ClassNotFoundException e) {
			Logger.e(TAG, e.toString());
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (IOException e) {
					Logger.e(TAG, e.getMessage());
				}
		}

		return holder;
	}

	private void loadTokens() {
		int count = this.prefs.getInt("TOKEN_LIST_SIZE", 0);
		SerializableBitmapHolder holder;
		byte[] buff;

		clear();

		for (int i = 0; i < count; i++) {
			// A missing key decodes to an empty array, which makes deserialize fail and return
			// null, so that slot is skipped.
			buff = Base64.decode(this.prefs.getString("TOKEN_" + i, ""), 0);
			holder = deserialize(buff);

			if (holder != null) {
				add(holder);
			}
		}

		notifyDataSetChanged();
	}

	private static void updateList(AsmListAdapter asmListAdapter,
			List<IAuthenticatorUIAdapter> uiAdapters, boolean clear) {
		int size = asmListAdapter.prefs.getInt("TOKEN_LIST_SIZE", 0);

		// A stored size of -1 discards every current row, so all fetched adapters are then added
		// as new rows.
		if (size == -1) {
			Logger.w(TAG,
					"initTokensList: Token list size is set to -1 by LocaleChangeReceiver");
			asmListAdapter.clear();
		}

		boolean modified = false;

		// Iterates backwards so that removing a row does not shift the indices still to be
		// visited.
		for (int i = asmListAdapter.getCount() - 1; i >= 0; --i) {
			SerializableBitmapHolder currentItem = asmListAdapter.getItem(i);

			if (currentItem == null) {
				continue;
			}

			String tokenId = currentItem.text;
			IAuthenticatorUIAdapter adapter = null;

			if (uiAdapters != null && tokenId != null) {
				for (IAuthenticatorUIAdapter ui : uiAdapters) {
					if (ui.id().equals(tokenId)) {
						adapter = ui;
						// Removing the match from the caller's list leaves only unseen adapters
						// for the add loop below.
						uiAdapters.remove(adapter);
						break;
					}
				}
			}

			if (adapter == null) {
				// Unmatched rows survive earlier polls and are removed only on the final one.
				if (clear) {
					asmListAdapter.remove(currentItem);
					modified = true;
				}
			} else {
				boolean enabled = adapter.isEnabled();
				if (currentItem.enabled != enabled) {
					currentItem.enabled = enabled;
					modified = true;
				}
			}
		}

		for (IAuthenticatorUIAdapter ui : uiAdapters) {
			Bitmap icon = null;
			boolean enabled = false;
			String title = null;
			String tokenId = ui.id();
			GetUIOut ui_out = null;

			try {
				ui_out = ui.getUI();
				enabled = ui.isEnabled();
				title = ui_out.Title;
			} catch (TmException e) {
				// This fixed title is what getView checks to show the failure icon. Because getUI
				// runs before isEnabled, a failing getUI leaves enabled false.
				title = "Authentication method not working";
				Logger.e(TAG, e);
			}

			if ((ui_out != null) && (ui_out.Icon != null)
					&& (!ui_out.Icon.equals(""))) {
				// Keeps only the text after the first comma, so "data:image/png;base64,AAAA"
				// decodes "AAAA". Without a comma, indexOf gives -1, +1 gives 0, and the whole
				// string is decoded.
				byte[] iconBytes = Base64.decode(ui_out.Icon.substring(ui_out.Icon.indexOf(",") + 1), 0);
				icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);				
			}

			asmListAdapter.add(new SerializableBitmapHolder(icon, enabled,
					title, tokenId));

			modified = true;
		}

		if (modified) {
			asmListAdapter.notifyDataSetChanged();

			SharedPreferences.Editor editor = asmListAdapter.prefs.edit();
			// The cache is rebuilt from scratch. count skips rows that fail to serialize, so the
			// keys stay contiguous from TOKEN_0 to TOKEN_(count-1).
			editor.clear();

			int count = 0;
			for (int i = 0, max = asmListAdapter.getCount(); i < max; i++) {
				SerializableBitmapHolder item = asmListAdapter.getItem(i);
				byte[] bitmapTextArray = serialize(item);
				if (bitmapTextArray != null) {
					String tmBitmap = new String(Base64.encode(bitmapTextArray,
									0), Charsets.utf8Charset);
					editor.putString("TOKEN_" + count, tmBitmap);
					count++;
				}
			}

			editor.putInt("TOKEN_LIST_SIZE", count);
			// commit writes synchronously on the handler's thread.
			editor.commit();
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.tm_row_listview, null);
		}

		SerializableBitmapHolder item = getItem(position);

		if (item != null) {
			TextView tmName = (TextView) v.findViewById(R.id.tv_tmname);

			if (tmName == null) {
				Logger.e(TAG, "tmname text view cannot be retrived");
				return v;
			}

			Typeface myfont = Typeface.createFromAsset(getContext()
					.getAssets(), "fonts/Roboto-Regular.ttf");
			tmName.setTypeface(myfont);
			ImageView tmIcon = (ImageView) v.findViewById(R.id.iv_tmicon);
			ImageView tmStatus = (ImageView) v.findViewById(R.id.img_tmenable);

			// Tagging the row with its id lets click handling identify which authenticator it
			// shows.
			v.setTag(item.text);

			if (item.icon != null)
				tmIcon.setImageBitmap(item.icon);
			else
				tmIcon.setImageDrawable(null);

			if (item.title != null)
				tmName.setText(item.title);

			// The failure title takes priority over the enabled state. An enabled row shows a
			// checkmark variant chosen by Fido.isEnabled(). Otherwise the icon is made INVISIBLE,
			// which keeps its layout space.
			if ("Authentication method not working".equals(item.title)) {
				tmStatus.setImageResource(R.drawable.failure);
				tmStatus.setVisibility(View.VISIBLE);
			} else if (item.enabled) {
				tmStatus.setImageResource(Fido.isEnabled() ? R.drawable.checkmark
						: R.drawable.checkmark_inv);
				tmStatus.setVisibility(View.VISIBLE);
			} else {
				tmStatus.setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}
}
