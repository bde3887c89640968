// Stand-in for the Proxmox VE API client library: JSON mapping of API objects, done by Gson.
package com.company.product.libs.proxmox.util;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJsonObject(JsonObject json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJsonObject(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonArray(String json, Class<T> type) {
        return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }

    public static JsonElement toJsonTree(Object object) {
        return GSON.toJsonTree(object);
    }
}
