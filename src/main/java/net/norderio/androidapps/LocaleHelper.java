package net.norderio.androidapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.melvero.recetasdecocina.R;

import java.util.Locale;

/**
 * Stores the chosen language in default SharedPreferences and applies it to contexts.
 */
public class LocaleHelper {

    /**
     * Language only, no country; falls back to the device default language when none is saved.
     */
    public static Locale getLocale(Context context) {
        String lang = getPersistedLanguage(context, Locale.getDefault().getLanguage());
        return new Locale(lang);
    }

    /**
     * Apply previous locale settings and return context
     *
     * @param context Application context
     */
    public static Context applySavedLocale(Context context) {
        // Saved language, or device default, if listed in R.array.locales. Otherwise "ca", "eu"
        // and "gl" map to "es", others to "en" when listed, else "es". E.g. "fr" with {es, en}
        // gives "en".
        String lang = getPersistedLanguage(context, Locale.getDefault().getLanguage());
        String[] locales = context.getResources().getStringArray(R.array.locales);
        boolean englishFounded = false;
        for (String locale : locales) {
            if (locale.equals(lang)) {
                return setLocale(context, lang);
            } else if (locale.equals("en")) {
                englishFounded = true;
            }
        }
        if (lang.equals("ca") || lang.equals("eu") || lang.equals("gl"))
            lang = "es";
        else
            lang = englishFounded ? "en" : "es";
        return setLocale(context, lang);
    }

    /**
     * Apply new locale
     *
     * @param context Application context
     * @param lang    Language
     */
    public static Context setLocale(Context context, String lang) {
        // The fallback language is persisted too, so later launches use it rather than a changed
        // device language.
        persistLanguage(context, lang);
        Locale locale = new Locale(lang);
        // Changes the default locale for the whole process.
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        // Callers must use the returned context; the passed one keeps its old configuration.
        return context.createConfigurationContext(config);
    }

    /**
     * Get saved locale from SharedPreferences
     *
     * @param context         Application context
     * @param defaultLanguage language returned when none has been saved
     * @return previous saved locale
     */
    private static String getPersistedLanguage(Context context, String defaultLanguage) {
        // get from shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Key shared with persistLanguage.
        return preferences.getString("Locale.Helper.Selected.Language", defaultLanguage);
    }

    /**
     * Persists user-selected locale into SharedPreferences
     *
     * @param context Application context
     * @param lang    new Selected language
     */
    private static void persistLanguage(Context context, String lang) {
        // persist current locale into SharedPreferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Locale.Helper.Selected.Language", lang);
        editor.apply();
    }
}
