// Stand-in for the VME client library's JSON helper, on Gson.
package com.company.product.libs.vme.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public final class JsonUtils {

    /**
     * Whole numbers read into maps and lists come back as longs, other numbers as doubles.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();

    private JsonUtils() {
    }

    /**
     * The JSON text of a value; null map entries are left out.
     */
    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /**
     * The value of a JSON text, or null for null or empty text.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return null == json || json.isEmpty() ? null : GSON.fromJson(json, type);
    }
}
