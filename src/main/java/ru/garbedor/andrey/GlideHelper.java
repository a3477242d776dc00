/*
 * Returns Glide's request manager for a context, cast to this package's ImageRequestManager.
 */
package ru.garbedor.andrey;

import android.content.Context;

public final class GlideHelper {
	
	public static ImageRequestManager getGlide(Context context) {
		
		return (ImageRequestManager) com.bumptech.glide.Glide.with(context);
		
	}
	
}
