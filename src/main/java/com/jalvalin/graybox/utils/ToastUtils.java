/*
 * Shows toasts from any thread: content is resolved to text, then shown at once on the thread
 * MainApp.getUiThread reports, or posted through MainApp.getHandler from other threads. All
 * overloads lead into the three-argument show, which does nothing for a null context.
 */
package com.jalvalin.graybox.utils;

import android.content.Context;
import android.widget.Toast;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.GlobalHelper;

public class ToastUtils {

    public static void show(final Context context, final Object content) {
        show(context, content, false);
    }

    public static void show(final Context context, final Object content, final boolean isLong) {
        if (context == null) {
            return;
        }
        CharSequence chars;
        // An Integer is read as a string resource id, an unknown id giving an empty toast;
        // anything else goes through String.valueOf, so null shows the text null.
        if (content instanceof CharSequence) {
            chars = (CharSequence) content;
        } else if (content instanceof Integer) {
            try {
                chars = context.getString((Integer) content);
            } catch (Exception e) {
                e.printStackTrace();
                chars = "";
            }
        } else {
            chars = String.valueOf(content);
        }
        if (Thread.currentThread() == MainApp.getUiThread()) {
            Toast.makeText(context.getApplicationContext(), chars, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                    .show();
        } else {
            // chars is assigned in several branches, so it isn't effectively final and the
            // anonymous Runnable needs this final copy.
            final CharSequence finalChars = chars;
            MainApp.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), finalChars, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }
    }

    public static void show(Object content) {
        // Uses the context from GlobalHelper and shows nothing when there is none.
        Context context = GlobalHelper.getContext();
        if (context != null) {
            show(context, content);
        }
    }

    public static void showLong(final Context context, final Object content) {
        show(context, content, true);
    }

    public static void showOnUiThread(final Context context, final CharSequence content) {
        // show checks the current thread itself, so this works whichever thread runs the task.
        MainApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(context, content);
            }
        });
    }
}
