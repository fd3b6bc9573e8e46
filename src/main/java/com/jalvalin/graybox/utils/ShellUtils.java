/*
 * Wraps the system clipboard and ACTION_SEND sharing. Text goes to or comes from the primary clip.
 * Text or a file is offered through a chooser. For a file, FileProvider turns it into a content
 * Uri, and the receiver is granted read access to that Uri.
 */
package com.jalvalin.graybox.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.jalvalin.graybox.common.PkgID;

import java.io.File;

/**
 * Clipboard and share helpers.
 */
public class ShellUtils {

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The new clip, with a null label, replaces whatever the clipboard held.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * The first item of the primary clip as text, or null when the clipboard is empty.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also renders Uri or intent items as text; only the first item is read.
        return clip.getItemAt(0).coerceToText(context).toString();
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title leaves the title to the system.
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Shares through the app's FileProvider, so the file must lie under a path of R.xml.file_paths.
     */
    public static void shareFile(Context context, File file) {
        // The authority is the package name plus ".fileprovider" and must match the FileProvider
        // declared for the app; a file outside its paths makes getUriForFile throw
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, PkgID.getMe() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // FileProvider derives the MIME type from the file's extension.
        intent.setType(context.getContentResolver().getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the chosen app could not open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
