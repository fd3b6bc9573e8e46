/*
 * Reads a whole asset file as text, decoding it as GBK in chunks of up to 100K chars. It returns
 * null if opening or reading fails, and the reader is closed either way.
 */
package com.jalvalin.graybox.common;

import android.content.Context;

import com.jalvalin.graybox.utils.IOUtils;

import java.io.InputStreamReader;

public class CommonUtils {
    public static String getAssetText(Context context, String fileName) {
        InputStreamReader reader = null;
        String text = null;
        try {
            // GBK is applied to every asset, whatever encoding the file actually uses.
            reader = new InputStreamReader(context.getAssets().open(fileName), "GBK");
            char[] buf = new char[1024 * 100];
            int len;
            StringBuilder fileContent = new StringBuilder();
            while ((len = reader.read(buf)) != -1) {
                fileContent.append(new String(buf, 0, len));
            }
            text = fileContent.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(reader);
        }

        return text;
    }
}
