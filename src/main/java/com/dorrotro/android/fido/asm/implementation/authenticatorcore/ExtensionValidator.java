/*
 * Checks a list of extensions against id-length rules and a set of known ids, and looks up
 * extension data by id.
 */
package com.dorrotro.android.fido.asm.implementation.authenticatorcore;

import com.dorrotro.android.fido.asm.sdk.api.Extension;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtensionValidator {
	public static final String TAG_VERIFY_UI = "0";
	/**
	 * Ids this code recognizes; only TAG_VERIFY_UI is added.
	 */
	public static Set<String> TAGS = new HashSet<String>();
	static {
		TAGS.add(TAG_VERIFY_UI);
	}

	/**
	 * A null list and null entries pass. Returns false at the first entry whose id is absent or
	 * not 1 to 31 characters long, or whose unknown id is marked fail_if_unknown.
	 */
	public static boolean validate(List<Extension> extensions) {
		if(extensions != null) {
			for(Extension extension : extensions) {
				if (extension == null)
					continue;
				if (!isValidate(extension)) {
					return false;
				}
				
				if (isUnKnownRestrict(extension)) {
					return false;
				}
			}
		}
		return true;
	} 
	
	private static boolean isUnKnownRestrict(Extension extension) {
		if (!TAGS.contains(extension.id) && extension.fail_if_unknown)
			return true;
		return false;
	}
	
	private static boolean isValidate(Extension extension) {
		if (null == extension.id || extension.id.length() <= 0 || extension.id.length() >= 32)
			return false;
		return true;
	}
	
	/**
	 * Returns the data of the first entry whose id equals tagName, or null if none does.
	 */
	public static String extractExt(List<Extension> extensions, String tagName) {
		if(extensions != null) {
			for(Extension extension : extensions) {
				if (extension == null)
					continue;

				if(extension.id.equals(tagName))
					return extension.data;
			}
		}
		
		return null;
	}

}
