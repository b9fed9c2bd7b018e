/*
 * Loads font files from the app's assets once per path and keeps them in a static Hashtable for
 * every later caller. A failed load returns null and caches nothing, so the next call for that
 * path tries again.
 */
package com.ixtebex.englishbible;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
	
	private static Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();
	
	public static Typeface loadTypeface(String path, Context context) {
		Typeface typeface = typefaces.get(path);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), path);
			} catch (Exception ex) {
				return null;
			}
			
			typefaces.put(path, typeface);
		}
		
		return typeface;
	}
}
