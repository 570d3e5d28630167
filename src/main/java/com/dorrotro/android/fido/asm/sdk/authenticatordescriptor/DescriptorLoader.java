package com.dorrotro.android.fido.asm.sdk.authenticatordescriptor;

import android.content.Context;

import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher;
import com.dorrotro.android.utils.JsonObjectAdapter;
import com.dorrotro.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates authenticator descriptors and matchers from class names through their (Context)
 * constructor.
 */
public class DescriptorLoader {
	private static final String TAG = "DescriptorLoader";

	/**
	 * Reads the "descriptorclass" list of res/raw/asmdescriptors, looked up by name in the app's
	 * own package, and creates each descriptor. A class that cannot be created is logged and
	 * skipped.
	 */
	public static List<IAuthenticatorDescriptor> loadDescriptors(Context context) {
		List<IAuthenticatorDescriptor> descriptors = new ArrayList<IAuthenticatorDescriptor>();
		DescriptorClassList classList;
		try {
			int id = context.getResources().getIdentifier("asmdescriptors", "raw", context.getPackageName());
			InputStream in = context.getResources().openRawResource(id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			classList = JsonObjectAdapter.GsonBuilder().create().fromJson(out.toString("UTF-8"), DescriptorClassList.class);
		} catch (Exception e) {
			Logger.e(TAG, "Cannot read the descriptor list", e);
			return descriptors;
		}
		if (classList == null || classList.getDescriptorclass() == null)
			return descriptors;
		for (String name : classList.getDescriptorclass()) {
			try {
				descriptors.add(Class.forName(name).asSubclass(IAuthenticatorDescriptor.class)
						.getConstructor(Context.class).newInstance(context));
			} catch (Exception e) {
				Logger.e(TAG, "Cannot load descriptor " + name, e);
			}
		}
		return descriptors;
	}

	/**
	 * Returns null if the matcher cannot be created.
	 */
	public static IMatcher loadAuthenticatorUIFromClassName(Class<? extends IMatcher> matcherClass, Context context) {
		try {
			return matcherClass.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
			Logger.e(TAG, "Cannot load matcher " + matcherClass, e);
			return null;
		}
	}
}
