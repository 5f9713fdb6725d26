package com.torritix.android.fota.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

/**
 * Keeps the language chosen in the profile and applies it to the contexts of the application and
 * of every activity (attachBaseContext). English until a language is chosen.
 */
public class LocaleHelper {
    private static final String TAG = LocaleHelper.class.getSimpleName();
    private static final String PREFS_FILE = "com.torritix.android.fota";
    private static final String PREFS_LANGUAGE = "com.torritix.android.fota.keys.language";
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * @return the given context wrapped with the stored language's configuration.
     */
    public static Context onAttach(Context context) {
        return updateResources(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(PREFS_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * Stores the language (an ISO 639 code such as "it"); contexts created from now on use it.
     *
     * @return the given context wrapped with the new language's configuration.
     */
    public static Context setLocale(Context context, String language) {
        Log.d(TAG, "Language: " + language);
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(PREFS_LANGUAGE, language).apply();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
