package com.qualaro.utils;

import org.json.JSONObject;

/** The app's loaded translations, text by translation key. */
public class Translation {

    private static JSONObject translations = new JSONObject();

    /** Loads the app's translations, a JSON object of key to text, in place of the ones before. */
    public static void loadTranslations(JSONObject keyToText) {
        translations = keyToText;
    }

    public static String fetchTranslation(String key, String fallback) {
        return translations.optString(key, fallback);
    }
}
