/*
 * Maps Uris to filesystem paths and does small file operations: reading and writing UTF-8 text,
 * and copying bytes. Every method catches its exceptions, prints them and reports failure by
 * returning null or false. Each stream or cursor is closed in a finally block through
 * IOUtils.close, which also accepts null when opening failed.
 */
package com.jalvalin.graybox.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * The file path behind a file Uri, a document Uri holding a path ("raw:" or the primary
     * external storage) or a provider that reports its _data column. Null otherwise.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // "raw:/sdcard/a.txt" yields "/sdcard/a.txt"; substring(4) drops the four-char prefix.
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            // Only the primary volume is mapped: "primary:Download/a.txt" becomes the external
            // storage dir plus "/Download/a.txt". Other document ids fall through to the query
            // below.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && docId.startsWith("primary:")) {
                return Environment.getExternalStorageDirectory() + "/" + docId.substring(8);
            }
        }
        Cursor cursor = null;
        try {
            // A provider without the _data column either throws, caught below, or returns no row;
            // both cases end in null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is the single projected column, _data.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(cursor);
        }
        return null;
    }

    /**
     * At most maxChars chars of UTF-8 text; null on failure.
     */
    public static String readTxtFile(File file, int maxChars) {
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            // Each read asks only for the chars still allowed, so the result never exceeds
            // maxChars: with 1500 it reads up to 1024, then up to 476. A maxChars of 0 or less
            // skips reading and gives "".
            while (sb.length() < maxChars && (len = reader.read(buf, 0, Math.min(buf.length, maxChars - sb.length()))) != -1) {
                sb.append(buf, 0, len);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.close(reader);
        }
    }

    /**
     * Writes the text's UTF-8 bytes exactly, creating the parent dirs.
     */
    public static boolean save(String text, File file) {
        OutputStream os = null;
        try {
            File parent = file.getParentFile();
            // If mkdirs fails, the FileOutputStream below throws and the method returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // FileOutputStream truncates an existing file, so the file ends up holding only the
            // new text.
            os = new FileOutputStream(file);
            os.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.close(os);
        }
    }

    /**
     * Creates the target's parent dirs and overwrites any existing target. On failure it returns
     * false, and a partly written target can remain.
     */
    public static boolean copy(File source, File target) {
        InputStream is = null;
        OutputStream os = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            is = new FileInputStream(source);
            os = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // Only the count that read actually filled is written; -1 marks end of file.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Each stream is closed separately, and IOUtils.close swallows errors, so a failure on
            // one still closes the other.
            IOUtils.close(is);
            IOUtils.close(os);
        }
    }
}
