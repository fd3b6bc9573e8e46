package com.jalvalin.graybox.utils;

import java.io.Closeable;

public class IOUtils {

    /**
     * Null-safe and quiet: a failure to close is only printed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
