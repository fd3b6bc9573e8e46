package com.jalvalin.graybox.utils;

import com.jalvalin.graybox.toolkit.CollectionTk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ArrayUtils {

    /**
     * The default separator of collToStr and strToList, which must agree for the stored lists.
     */
    private static final String SEPARATOR = ",";

    public static <T> ArrayList<T> newArrayList(T... list) {
        return CollectionTk.newArrayList(list);
    }

    public static String collToStr(Collection<String> list) {
        return collToStr(list, SEPARATOR);
    }

    /**
     * Null gives null, an empty collection gives "".
     */
    public static String collToStr(Collection<String> list, String separator) {
        return list == null ? null : String.join(separator, list);
    }

    public static List<String> strToList(String str) {
        return strToList(str, SEPARATOR);
    }

    /**
     * Null or empty text gives null; callers check for it.
     */
    public static List<String> strToList(String str, String separator) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(str.split(separator)));
    }
}
