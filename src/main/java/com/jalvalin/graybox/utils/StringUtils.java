/*
 * Static helpers for text: ASCII lowercasing into a caller's buffer, turning wildcard patterns
 * into anchored Java regexes and loosening partial ones for search, lenient number and boolean
 * parsing with a default, JSON pretty-printing with optional key and value coloring, hex and byte
 * conversions, and colored spans. The class holds no state. Most parsers catch every exception,
 * print its stack trace and return the given default, so bad input doesn't reach their callers as
 * an exception; hexToByte, endStr and toLowerCase have no such guard.
 */
package com.jalvalin.graybox.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtils {
    // 转换一个字符串, 使其所有字符小写
    public static String toLowerCase(StringBuffer sb, String src) {
        // The caller's buffer is cleared and reused, so its earlier contents are lost; the
        // returned String is a separate copy, and a null src throws.
        sb.setLength(0);
        char[] chars = src.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int ci = chars[i];

            // Only the ASCII capitals 'A' (65) to 'Z' (90) change, by adding 32 to reach the
            // lowercase letter, so 'Q' (81) becomes 'q' (113); other characters, accented capitals
            // included, pass through unchanged.
            if (ci >= 65 && ci <= 90) {
                sb.append((char) (ci + 32));
            } else {
                sb.append((char) ci);
            }
        }
        return sb.toString();
    }

    /**
     * 将系统允许的'全局'匹配模式(如: app.*test.*?.jpg)处理成java支持的模式
     */
    public static String replaceRegex(String content) {
        // Empty input is returned as is, not as ^$.
        if (content.isEmpty()) {
            return content;
        }

        // 将'\'改成'\\'
        content = content.replace("\\", "\\\\");

        // Backslashes were doubled before this step so the escapes added here aren't doubled
        // again; '*' and '?' are left out because they are the wildcards translated next.
        String[] protected_list = new String[]{"$", "(", ")", "+", ".", "[", "]", "^", "{", "}", "|"};
        for (String p : protected_list) {
            if (content.contains(p)) {
                content = content.replace(p, "\\" + p);
            }
        }

        // Translating after escaping keeps the dots inserted here unescaped, e.g. app.*test.*?.jpg
        // becomes ^app\..*test\..*.\.jpg$, and the anchors make it match only whole strings.
        content = content.replace("*", ".*").replace("?", ".");
        return "^" + content + "$";
    }

    /**
     * String.matches needs the whole content to match; a null content or an invalid pattern gives
     * false instead of an exception.
     */
    public static boolean regexMatches(String content, String regex) {

        try {
            return content.matches(regex);
        } catch (Throwable e) {
            // 正则无效时视为不匹配
        }
        return false;
    }

    //检测正则是否完整，如果在搜索时，正则是一个不完整的，添加上.*
    public static String checkRegex(String regex) {
        // Leading '(' and '[' are skipped only to test for a '^' anchor, and the pattern itself
        // keeps them; without an anchor .* is prepended so a partial pattern can match mid-string,
        // e.g. abc becomes .*abc.*.
        StringBuilder sb = new StringBuilder(regex);
        while (sb.length() != 0) {
            char c = sb.charAt(0);
            if (c == '(' || c == '[') {
                sb.deleteCharAt(0);
            } else {
                break;
            }
        }
        if (sb.toString().startsWith("^") == false) {
            regex = ".*" + regex;
        }

        // The same test at the end, skipping trailing ')' and ']' while looking for '$'; (^abc)
        // keeps its start and becomes (^abc).*, and an empty pattern becomes .*.*.
        sb.setLength(0);
        sb.append(regex);
        while (sb.length() != 0) {
            char c = sb.charAt(sb.length() - 1);
            if (c == ')' || c == ']') {
                sb.deleteCharAt(sb.length() - 1);
            } else {
                break;
            }
        }
        if (sb.toString().endsWith("$") == false) {
            regex += ".*";
        }
        return regex;
    }

    /**
     * A null or malformed string, e.g. 12a, gives 0.
     */
    public static int stringToInt(String str) {
        return stringToInt(str, 0);
    }

    public static long stringToLong(String size, long def) {
        try {
            return Long.parseLong(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static int stringToInt(String str, int def) {
        try {
            // Decimals such as 3.5 aren't accepted here and give def, whereas valueOfInt accepts
            // them.
            return Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * 16进制转化为数字
     */
    public static int hexToInt(String str) {
        try {
            // Hex digits without a prefix: ff gives 255, while 0xff or FFFFFFFF (beyond int range)
            // give 0.
            return Integer.parseInt(str, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static float stringToFloat(String str, float def) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static float valueOfFloat(Object v, float def) {
        try {
            // String.valueOf turns null into the text null, which fails to parse and yields def;
            // an Integer 2 or the string 2.5 both parse.
            return Float.parseFloat(String.valueOf(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * Parses as a double and then truncates toward zero: "3.9" gives 3 and "-3.9" gives -3.
     */
    public static int valueOfInt(Object v, int def) {
        try {
            // Values beyond int range saturate under Java's cast rule, e.g. 1e10 gives 2147483647;
            // null gives def.
            return (int) Double.parseDouble(String.valueOf(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static String valueOf(Object v) {
        try {
            // null becomes the four-letter string null here, unlike the two-argument overload,
            // which returns def.
            return v instanceof String ? (String) v : String.valueOf(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String valueOf(Object v, String def) {
        if (v == null) {
            return def;
        }
        try {
            return v instanceof String ? (String) v : String.valueOf(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static double stringToDouble(String str, double def) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static String generateStr(String base, int cnt) {
        StringBuilder sb = new StringBuilder();
        // A cnt of 0 or less gives an empty string; ab with 3 gives ababab.
        for (int i = 0; i < cnt; i++) {
            sb.append(base);
        }
        return sb.toString();
    }

    public static String checkJson(String str) {
        // Text not starting with { is wrapped in braces, e.g. a:1 becomes {a:1}, even when it
        // starts with [; null passes through.
        if (str != null && !str.startsWith("{")) {
            str = "{" + str + "}";
        }
        return str;
    }

    // 返回CharSequence, toHtml时按行给键和值着色
    public static CharSequence formatJson(String json, boolean toHtml) {
        String sysLineSeparator = System.getProperty("line.separator");
        if (json == null) {
            return null;
        }
        String formatJson = json;

        // Pretty-prints with a four-space indent; if parsing throws, the exception is ignored and
        // formatJson still holds the unchanged input, while text starting with neither bracket
        // skips parsing but still gets the unescaping below.
        try {
            if (json.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                formatJson = jsonObject.toString(4);
            } else if (json.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                formatJson = jsonArray.toString(4);
            } else {
                formatJson = json;
            }
            if (formatJson != null) {
                // Turns the JSON escapes \/ and \" back into / and ", e.g. a\/b becomes a/b.
                formatJson = formatJson.replace("\\/", "/").replace("\\\"", "\"");
            }
        } catch (Exception e) {
        }
        if (toHtml) {
            // Coloring only happens when the text contains the system line separator, so
            // single-line text comes back plain even with toHtml; blank lines are dropped and each
            // kept line ends with \n.
            if (formatJson.contains(sysLineSeparator)) {
                SpannableStringBuilder sb = null;
                String[] lines = formatJson.split(sysLineSeparator);
                if (lines.length > 0) {
                    sb = new SpannableStringBuilder();
                    for (String line : lines) {
                        if ((line != null) && !line.isEmpty()) {
                            // A line holding ": is a key line: the key color runs from the line
                            // start, indentation included, up to the key's closing quote, and the
                            // value color starts two characters later; for     "id": 5 the key
                            // color covers the first seven characters and the value color the last
                            // two.
                            int split_index = line.indexOf("\":");
                            if (split_index != -1) {
                                SpannableString span = new SpannableString(line);
                                ForegroundColorSpan span_color_key = new ForegroundColorSpan(Color.parseColor("#92278F"));
                                ForegroundColorSpan span_color_value = new ForegroundColorSpan(Color.parseColor("#3AB54A"));

                                span.setSpan(span_color_key, 0, split_index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                span.setSpan(span_color_value, split_index + 2, line.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                sb.append(span);
                            } else {
                                sb.append(line);
                            }
                            sb.append("\n");
                        }
                    }
                    return sb;
                }
            }
        }
        return formatJson;
    }

    /**
     * Null gives def. Otherwise only "true" in any letter case gives true; other text gives false.
     */
    public static boolean valueOfBoolean(Object v, boolean def) {
        if (v == null) {
            return def;
        }
        try {
            return Boolean.parseBoolean(String.valueOf(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static Boolean valueOfBooleanEx(Object v, Boolean def) {
        // Same as valueOfBoolean but boxed, so def may itself be null and is what null input
        // returns.
        if (v == null) {
            return def;
        }
        try {
            return Boolean.parseBoolean(String.valueOf(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static String format(Context c, int id, Object... args) {
        // The resource string is the format pattern, so its specifiers must fit args or
        // String.format throws.
        String format = c.getString(id);
        return String.format(format, args);
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    public static String endStr(String input) {
        return endStr(input, 1);
    }

    public static String endStr(String input, int cnt) {
        // Returns the last cnt characters, e.g. abc with 2 gives bc; input shorter than cnt, or
        // empty, gives an empty string.
        String ret = "";
        if (input.length() > 0) {
            if (input.length() >= cnt) {
                ret = input.substring(input.length() - cnt);
            }
        }
        return ret;
    }

    public static String byteToHex(byte[] b) {
        if (b != null) {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < b.length; k++) {
                // Masking with 0xFF turns the signed byte into 0..255 before formatting, so -1
                // prints as FF; {10, -1} gives 0AFF.
                sb.append(String.format("%02X", 0xFF & b[k]));
            }
            return sb.toString();
        }
        return null;
    }

    public static byte[] hexToByte(String hex) {
        // Input under two characters gives null.
        if ((hex == null) || (hex.length() < 2)) {
            return null;
        }
        // Characters are read in pairs, so an odd trailing character is ignored; 0AFF gives {10,
        // -1} because 255 narrows to -1 in byteValue, and a pair that isn't hex makes
        // Integer.decode throw NumberFormatException to the caller.
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.decode("0x" + hex.substring(i * 2, i * 2 + 2)).byteValue();
        }
        return result;
    }

    // 将长度按千位分隔显示
    public static String formatSize(long size) {
        // 1234567 gives 1,234,567, with the separator symbol taken from the default locale.
        return new DecimalFormat("#,###").format(size);
    }

    /**
     * 生成一个SpannableString，用指定颜色显示一个字符串
     */
    public static SpannableString makeSpan(String content, int color, ClickableSpan clickableSpan) {
        // Null or empty content gives an empty span; otherwise the color and any clickable span
        // cover the whole text, and INCLUSIVE_EXCLUSIVE lets text inserted at the start join the
        // spans but not text appended at the end.
        if ((content != null) && (content.length() != 0)) {
            ForegroundColorSpan foreground_color_span = new ForegroundColorSpan(color);
            SpannableString span = new SpannableString(content);
            span.setSpan(foreground_color_span, 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            if (clickableSpan != null) {
                span.setSpan(clickableSpan, 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return span;
        }
        return new SpannableString("");
    }

    /**
     * 生成一个SpannableString，用默认地址颜色显示一个字符串
     */
    public static SpannableString makeSpan(String content, ClickableSpan clickableSpan) {
        // Uses a fixed default color.
        return makeSpan(content, Color.parseColor("#3C50B5"), clickableSpan);
    }
}
