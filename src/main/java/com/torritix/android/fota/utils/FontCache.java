package com.torritix.android.fota.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each typeface from the app's assets once and hands out the same instance afterwards.
 */
public class FontCache {
    /**
     * Assets folder of the fonts named by getTypefaceByName.
     */
    private static final String FONTS_FOLDER = "fonts/";

    private static FontCache instance;

    private final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized FontCache getInstance() {
        if (instance == null) {
            instance = new FontCache();
        }
        return instance;
    }

    /**
     * @param name file name of a font in the assets' fonts folder, e.g. "gotham-bold.ttf".
     */
    public Typeface getTypefaceByName(String name, Context context) {
        return getTypefaceByPath(FONTS_FOLDER + name, context);
    }

    /**
     * @param path path of a font inside the assets, e.g. "fonts/gotham-bold.ttf".
     */
    public synchronized Typeface getTypefaceByPath(String path, Context context) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }
}
