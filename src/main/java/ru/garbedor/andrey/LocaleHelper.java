/*
 * Stores the chosen language code in the same preferences file that MainActivity uses, and pushes
 * it into a context's resources. When nothing is stored, the device language is the default.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app's language in the "SettingsActivity" preferences and applies it to a context.
 */
class LocaleHelper {

    /**
     * The device's language, whatever the app has chosen since.
     */
    static String getDefaultLanguage(Context context) {
        // Reads the system resources, so the app's own locale changes never affect the result.
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    static String getLanguage(Context context) {
        return context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
                .getString("language", getDefaultLanguage(context));
    }

    static void setLocale(Context context, String language) {
        // commit writes synchronously, so a screen created right after this reads the new value.
        context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit()
                .putString("language", language).commit();
        applyLocale(context, language);
    }

    static void applyLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy of the configuration is changed and handed back. Locale.setDefault also switches
        // locale-aware formatting for the whole process.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
