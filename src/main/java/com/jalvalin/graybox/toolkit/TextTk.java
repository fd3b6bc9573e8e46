/*
 * Null-safe text helpers over CharSequence that treat null and empty alike. The "value" variants
 * also count whitespace-only text as empty. indexOf is a plain character-by-character search that
 * works on any CharSequence, and containsCount builds on it. The equality methods differ only in
 * how null and empty inputs compare.
 */
package com.jalvalin.graybox.toolkit;

public class TextTk {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean has(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Any character at or below ' ' (space, tab, newline and other control characters) counts as
     * blank. Both "" and " \t\n" return true.
     */
    public static boolean isEmptyValue(CharSequence text) {
        if(text == null) {
            return true;
        }

        final int			len = text.length();

        for(int idx=0; idx<len; ++idx) {
            if(text.charAt(idx) > ' ') {
                return false;
            }
        }
        return true;
    }

    public static boolean hasValue(CharSequence text) {
        return !isEmptyValue(text);
    }

    public static int sizeof(CharSequence text) {
        return text == null ? 0 : text.length();
    }

    public static <T>int sizeof(T[] text) {
        return text == null ? 0 : text.length;
    }

    /**
     * Counts non-overlapping matches because the search resumes after each whole match. Example:
     * "aaaa" with "aa" finds index 0, then index 2, then nothing, giving 2.
     */
    public static int containsCount(CharSequence text, CharSequence keyword) {
        if(isEmpty(text) || isEmpty(keyword)) {
            return 0;
        }

        final int		len = keyword.length();

        int				cnt = 0;
        int				idx = 0;

        while ((idx = indexOf(text, keyword, idx)) > -1) {
            ++cnt;
            idx += len;
        }

        return cnt;
    }

    public static boolean contains(CharSequence text, CharSequence keyword) {
        return indexOf(text, keyword) > -1;
    }

    public static int indexOf(CharSequence source, CharSequence target) {
        return indexOf(source, target, 0);
    }

    /**
     * Empty source or target returns -1, unlike String.indexOf, which finds an empty target at
     * fromIndex. A negative fromIndex is clamped to 0.
     */
    public static int indexOf(CharSequence source, CharSequence target, int fromIndex) {
        if(isEmpty(source) || isEmpty(target)) {
            return -1;
        }

        final int			sourceCount = source.length();
        final int			targetCount = target.length();

        if(fromIndex >= sourceCount) {
            return targetCount == 0 ? sourceCount : -1;
        }
        if(fromIndex < 0) {
            fromIndex = 0;
        }
        if(targetCount == 0) {
            return fromIndex;
        }

        final char			first = target.charAt(0);
        // max is the last start position where the target still fits. For "hello" and "lo" it is
        // 3.
        final int			max = sourceCount - targetCount;

        for(int i=fromIndex; i<=max; ++i) {
            // Look for first character.
            if(source.charAt(i) != first) {
                while(++i <= max && source.charAt(i) != first);
            }

            // Found first character, now look at the rest of target
            if(i <= max) {
                // j scans the source after the matched first character, and end is the exclusive
                // limit i+targetCount. Reaching end means every target character matched. Example:
                // "hello" and "lo" at i=3 compare source[4]='o' with 'o', so j becomes 5 and 3 is
                // returned.
                int j = i + 1;
                int end = j + targetCount - 1;

                for(int k = 1; j < end && source.charAt(j) == target.charAt(k); ++j, ++k);

                if(j == end) {
                    // Found whole string.
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Relies on the receiver's own equals, so a String and a StringBuilder with the same text
     * compare false. Two nulls also compare false.
     */
    public static boolean equals(CharSequence original, CharSequence compare) {
        if(original == null || compare == null) {
            return false;
        }
        return original.equals(compare);
    }

    /**
     * Empty inputs never match, so "" against "" returns false.
     */
    public static boolean equalsValue(CharSequence original, CharSequence compare) {
        if(isEmpty(original) || isEmpty(compare)) {
            return false;
        }
        return original.equals(compare);
    }

    /**
     * Unlike equals, two nulls count as equal here.
     */
    public static boolean equalsFull(CharSequence original, CharSequence compare) {
        if(original == null && compare == null) {
            return true;
        }
        if(original != null && compare != null) {
            return original.equals(compare);
        }
        return false;
    }

    public static int sizeof(int[] in) {
        return in == null ? 0: in.length;
    }
}
