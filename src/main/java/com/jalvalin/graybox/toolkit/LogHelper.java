/*
 * Joins any number of values into one tab-separated line, writing "null" for null entries. It then
 * breaks the text into LIMIT-sized chunks, each ending in a newline, and sends everything in a
 * single android.util.Log call under TAG. Splitting only inserts line breaks; d, i and e share
 * this path and differ only in log level.
 */
package com.jalvalin.graybox.toolkit;

import android.util.Log;

public class LogHelper {

    private static       String TAG    = "LogHelper";
    private static final int    LIMIT  = 1024;


    public static void d(Object...messages) {
        final String	log = generateLog(messages);

        if(log != null) {
            Log.d(TAG, log);
        }
    }

    public static void i(Object...messages) {
        final String	log = generateLog(messages);

        if(log != null) {
            Log.i(TAG, log);
        }
    }

    public static void e(Object...messages) {
        final String	log = generateLog(messages);

        if(log != null) {
            Log.e(TAG, log);
        }
    }

    private static String generateLog(Object...messages) {
        // With no arguments there is nothing to log, so the callers skip the Log call.
        if(messages == null || messages.length == 0) {
            return null;
        }

        final StringBuilder				builder = new StringBuilder();
        final StringBuilder				messageBuilder = new StringBuilder();

        for(final Object obj : messages) {
            if(obj != null) {
                messageBuilder.append(obj.toString()).append("\t");
            } else {
                messageBuilder.append("null").append("\t");
            }
        }

        String							message = messageBuilder.toString();

        // Drops the separator appended after the last element.
        if(message.endsWith("\t")) {
            message = messageBuilder.deleteCharAt(messageBuilder.length()-1).toString();
        }

        if(message.length() <= LIMIT) {
            builder.append(message).append('\n');
        }
        else {
            // Example: a 2500-character message gives cycle 2 and rem 452, so two 1024-character
            // lines are followed by one 452-character line.
            final int			cycle = message.length() / LIMIT;
            final int			rem = message.length() % LIMIT;

            for(int idx=0; idx<cycle; ++idx) {
                builder.append(message.substring(idx*LIMIT, idx*LIMIT+LIMIT)).append('\n');
            }
            if(rem != 0) {
                builder.append(message.substring(cycle*LIMIT)).append('\n');
            }
        }

        return builder.toString();
    }
}
