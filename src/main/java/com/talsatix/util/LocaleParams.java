package com.talsatix.util;

import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;

import java.util.Locale;

/**
 * The language of the app as a URL query parameter, for the web pages the app opens.
 */
public final class LocaleParams {

    private static final String LOCALE_PARAM = "lang=";

    private LocaleParams() {
    }

    /**
     * "lang=" plus the language the user chose (or the configured default); "automatic" gives the
     * device language.
     */
    public static String getLocaleParam() {
        String language = KandyApplication.getInstance().getStartPreferences().getString("USER_SELECTED_LANGUAGE",
                FeatureConfig.getString("default_app_language"));
        if (language == null || language.isEmpty() || "automatic".equals(language)) {
            language = Locale.getDefault().getLanguage();
        }
        return LOCALE_PARAM + language;
    }
}
