/*
 * Strips style blocks from HTML text line by line, so that Html.fromHtml in parseHtml gets the
 * content without them.
 */
package com.jalvalin.graybox.utils;

import android.text.Html;
import android.text.Spanned;

public class TextHelper {

    /**
     * 调整Html内容，去掉style块
     */
    public static String checkHtml(String htmlContent) {
        if (htmlContent == null) {
            return "";
        }
        // Suppression carries across lines: a line with an unclosed <style is dropped along with
        // each following line until one containing </style, which is kept; empty input gives a
        // single newline.
        boolean enable = true;

        StringBuilder sb = new StringBuilder();
        String[] lines = htmlContent.split("\n");
        if ((lines == null) || (lines.length == 0)) {
            return "";
        }

        for (int i = 0; i < lines.length; i++) {
            // A style block that opens and closes on one line is cut out here.
            String line = lines[i].replaceAll("<style.*?</style[^>]*>", "");
            if (line.contains("<style")) {
                enable = false;
            } else if (line.contains("</style")) {
                enable = true;
            }
            if (enable) {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Html内容支持
     */
    public static Spanned parseHtml(String htmlContent) {
        Spanned ret = null;
        try {
            // Returns null if parsing throws.
            ret = Html.fromHtml(checkHtml(htmlContent));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
