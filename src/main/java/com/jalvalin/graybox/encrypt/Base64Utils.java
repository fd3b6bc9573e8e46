/*
 * Static pass-throughs to android.util.Base64; the data, the flags and the result are passed on
 * unchanged.
 */
package com.jalvalin.graybox.encrypt;

import android.util.Base64;

public class Base64Utils {

    public static String encodeToString(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static byte[] decode(String data, int flags) {
        return Base64.decode(data, flags);
    }
}
