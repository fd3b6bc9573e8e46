package com.jalvalin.graybox.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class GsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Null input or bad JSON gives null.
     */
    public static <T> T gsonToBean(String json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String beanToJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Null input or bad JSON gives null. JSON numbers come back as Double.
     */
    public static Map<String, Object> gsonToMap(String json) {
        try {
            return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
