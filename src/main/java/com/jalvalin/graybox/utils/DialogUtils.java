/*
 * Builds and shows an AlertDialog in a single call per helper, with a fixed OK label on the
 * positive button. Each helper builds its dialog and shows it at once, returning nothing. A null
 * listener on a button still dismisses the dialog when tapped.
 */
package com.jalvalin.graybox.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {

    public static void show(Context context, CharSequence msg) {
        // The positive button has no listener, so tapping OK only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .create().show();
    }

    public static void show(Context context, String title, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .create().show();
    }

    /**
     * OK plus a neutral button (e.g. R.string.this_no_tip) that runs the listener.
     */
    public static void show(Context context, String msg, int extraBtnRes, DialogInterface.OnClickListener listener) {
        // OK only dismisses; the neutral button runs the caller's listener and then closes the
        // dialog.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .setNeutralButton(extraBtnRes, listener)
                .create().show();
    }

    /**
     * One listener for every button, told apart by which; a button res of 0 means no button.
     */
    public static void showAndListener(Context context, int titleRes, String msg, int positiveRes, int negativeRes,
                                       int neutralRes, DialogInterface.OnClickListener listener) {
        // The title and message are set first; each button is added only for a nonzero res, so
        // (ok, 0, 0) gives a dialog with just a positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(msg);
        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, listener);
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, listener);
        }
        if (neutralRes != 0) {
            builder.setNeutralButton(neutralRes, listener);
        }
        builder.create().show();
    }

    /**
     * The message view of a dialog that is already shown, or null.
     */
    public static TextView getMessageView(AlertDialog dialog) {
        // Looks up the platform message id inside the dialog's inflated content.
        return dialog.findViewById(android.R.id.message);
    }
}
