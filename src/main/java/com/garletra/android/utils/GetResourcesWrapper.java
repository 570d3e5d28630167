package com.garletra.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class GetResourcesWrapper 
{
	/**
	 * Loads a drawable by resource id from the context's resources, with no theme applied.
	 */
	public static Drawable getDrawable(Context context, int id)
	{
		return context.getResources().getDrawable(id, null);
	}
}
