/*
 * A process-wide cache of typefaces loaded from assets and keyed by asset path, with every lookup
 * synchronized on the map.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {

    private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(Context context, String fontPath) {
        synchronized (typefaces) {
            // A failed load returns null and caches nothing, so the next call tries again. A
            // successful load creates the typeface once per path.
            if (!typefaces.containsKey(fontPath)) {
                try {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                    typefaces.put(fontPath, typeface);
                }
                catch (Exception e) {
                    DebugLog.log("Could not get typeface '" + fontPath + "' because " + e.getMessage());
                    return null;
                }
            }
            return typefaces.get(fontPath);
        }
    }
}
