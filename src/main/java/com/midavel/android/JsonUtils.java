package com.midavel.android;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * One string per element: strings as they are (without quotes), objects and arrays as JSON
     * text, numbers and booleans as their literal, null as "null".
     */
    public static String[] stringify(JSONArray array) {
        final String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            final Object element = array.opt(i);
            result[i] = (element == null || element == JSONObject.NULL) ? "null" : element.toString();
        }
        return result;
    }
}
