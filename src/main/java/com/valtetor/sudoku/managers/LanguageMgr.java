/*
 * Works out which language the app shows, stores it, and applies it to the default Locale and to
 * the resource configuration. getLocale reads the stored code under "sp9" through SPMgr. When no
 * code is stored yet, it picks one from the device language, saves it, and may raise the pending
 * flag "sp10". applyLocale then applies the resulting Locale. languageCodes and languageNames are
 * parallel arrays. getLanguageCount probes them lazily to find which codes have translated
 * resources, and caches the count in a static field.
 */
package com.valtetor.sudoku.managers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;

import java.util.Locale;

public class LanguageMgr {

    /**
     * Zero means not counted yet. Once counting runs it is set to at least 1, so the probe runs
     * only once per process.
     */
    private static int cachedLanguageCount = 0;

    /**
     * Returns false only if resolving the locale or reading the configuration throws. If the older
     * updateConfiguration path fails, it falls back to setLocale and createConfigurationContext,
     * but only on API 24 and later.
     */
    public static boolean applyLocale(Context context) {
        try {
            Locale locale = getLocale(context);
            // Changes the default for the whole process, not only for this context.
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());

            try {
                configuration.locale = locale;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= 24) {
                    configuration.setLocale(locale);
                    context.createConfigurationContext(configuration);
                }
            }
            return true;
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        return false;
    }

    /**
     * The order is shared with languageNames, and index 3 ("en") is the baseline that
     * countAvailableLanguages skips. "zh_TW" is the only code longer than two characters. It is
     * read as language "zh" and country "TW" via substrings 0–2 and 3–5.
     */
    private static String[] languageCodes =
    {
        "cs", "da", "de", "en", "es",
        "fr", "hi", "hu", "it", "ja",
        "ko", "nl", "pl", "pt", "tr",
        "ro", "ru", "sk", "uk", "zh", "zh_TW"
    };

    public static String[] languageNames = {
            "Čeština", "Dansk", "Deutsch",
            "English", "Español", "Français",
            "हिंदी", "Magyar", "Italiano",
            "日本語", "한글", "Nederlands",
            "Polski", "Português", "Türkçe",
            "Română", "Pусский", "Slovenčina",
            "Українська", "中文 (简体)", "中文 (繁體)"
    };

    /**
     * Fixed at class load from languageCodes (21 entries). Unlike getLanguageCount, it counts
     * every code whether or not it is translated.
     */
    public static final int languageCount = languageCodes.length;

    public static int getLanguageCount(Activity activity) {
        if (cachedLanguageCount == 0) {
            countAvailableLanguages(activity);
        }

        return cachedLanguageCount;
    }

    /**
     * Returns null for any index outside 0 to languageCount - 1 instead of throwing.
     */
    public static String getLanguageCode(int languageIndex) {
        if (languageIndex >= 0 && languageIndex <= languageCount - 1) {
            return languageCodes[languageIndex];
        } else {
            return null;
        }
    }

    /**
     * On first run the choice comes from the device language. For example, "de" matches the "de"
     * entry, is stored, and equals the device language, so nothing is marked pending. "sv" matches
     * nothing, falls back to "en", differs from "sv", and so sets the pending flag. A device
     * language shorter than two characters makes substring throw. The catch then reports it and
     * languageValue stays "en".
     */
    public static Locale getLocale(Context context) {
        String languageValue = "en";
        String storedValue = null;

        try {
            storedValue = SoodexApp.initSpMgr(context).getString("sp9", null);
            if (storedValue == null) {
                String deviceLocale = Locale.getDefault().getLanguage();
                storedValue = "en";

                for (int i = 0; i < languageCodes.length; i++) {
                    String languageCode = languageCodes[i];
                    String deviceLanguage = deviceLocale.substring(0, 2);

                    if (deviceLanguage.contains(languageCode)) {
                        storedValue = languageCodes[i];
                        break;
                    }
                }
                SoodexApp.initSpMgr(context).putString("sp9", storedValue);

                // Compares the full device language string with the chosen code.
                if (!deviceLocale.equals(storedValue)) {
                    setLanguagePending(true);
                }
            }
            languageValue = storedValue;
        } catch (Exception e) {
            SoodexApp.reportException(e, "languageValue: " + (storedValue != null ? storedValue : "NULL") + " ERROR:" + (e.getMessage() != null ? e.getMessage() : "NULL"));
        }

        Locale locale;

        // Treats any longer code as "ll_CC". For example, "zh_TW" becomes Locale("zh", "TW").
        if (languageValue.length() > 2) {
            String language = languageValue.substring(0, 2);
            String country = languageValue.substring(3, 5);

            locale = new Locale(language, country);
        } else {
            locale = new Locale(languageValue);
        }

        return locale;
    }

    /**
     * Counts English as 1 to start. For every other code it loads SL_languageDescription under
     * that locale and counts the code only if the result differs from "English". A code whose
     * lookup still yields the English text is treated as untranslated. An exception stops counting
     * and keeps the total reached so far.
     */
    private static void countAvailableLanguages(Activity activity) {
        try {
            cachedLanguageCount = 1;

            for (int i = 0; i < languageCount; i++) {

                // A fresh copy on each pass, so one probe's locale does not carry into the next.
                Configuration configuration = new Configuration(activity.getResources().getConfiguration());
                String languageValue = getLanguageCode(i);
                Locale locale;

                if (languageValue.length() > 2) {
                    locale = new Locale(languageValue.substring(0, 2), languageValue.substring(3, 5));
                } else {
                    locale = new Locale(languageValue);
                }

                configuration.locale = locale;

                // A context of its own, so the probe leaves the activity's resources in their
                // locale.
                Resources resources = activity.createConfigurationContext(configuration).getResources();
                if (i != 3 && !resources.getString(R.string.SL_languageDescription).equals(languageNames[3])) {
                    cachedLanguageCount++;
                }
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Matches case-insensitively but stores the argument exactly as given. Unknown codes write
     * nothing and return false.
     */
    public static boolean saveLanguageCode(String languageCode) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCode.equalsIgnoreCase(languageCodes[i])) {
                SoodexApp.getSpMgr().putString("sp9", languageCode);
                return true;
            }
        }

        return false;
    }

    /**
     * False deletes the key rather than storing false, so isLanguagePending falls back to its
     * default of false.
     */
    public static void setLanguagePending(boolean languagePending) {
        if (languagePending) {
            SoodexApp.getSpMgr().putBoolean("sp10", languagePending);
        } else {
            SoodexApp.getSpMgr().removeKey("sp10");
        }
    }

    public static boolean isLanguagePending() {
        return SoodexApp.getSpMgr().getBoolean("sp10", false);
    }

    /**
     * Returns the raw stored code, or "en" if unset. Unlike getLocale, it never initialises the
     * value from the device.
     */
    public static String getSavedLanguage(Context context) {
        return SoodexApp.initSpMgr(context).getString("sp9", "en");
    }

}
