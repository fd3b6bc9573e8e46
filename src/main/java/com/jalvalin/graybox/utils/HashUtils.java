/*
 * Computes message digests of UTF-8 text or of a file's bytes. Files are fed to the digest in 8 KB
 * chunks, so a file is never loaded whole. calcMd5From slices the hex string, so its indices count
 * hex digits, not bytes.
 */
package com.jalvalin.graybox.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Digests as uppercase hex (StringUtils.byteToHex). Failures give null.
 */
public class HashUtils {

    public static String calcMd5(String text) {
        return calcStringHash(text, "MD5");
    }

    // The MD5 hex from index start (inclusive) to end (exclusive), e.g. (8, 20) gives 12 hex digits.
    public static String calcMd5From(String text, int start, int end) {
        // A null digest is passed through instead of sliced. An MD5 digest is 16 bytes, 32 hex
        // digits, and indices outside 0..32 throw StringIndexOutOfBoundsException.
        String md5 = calcMd5(text);
        return md5 == null ? null : md5.substring(start, end);
    }

    public static String calcStringHash(String text, String algorithm) {
        try {
            // An unknown algorithm name or null text throws; the catch turns either into null.
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return StringUtils.byteToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String calcFileMd5(File file) {
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            // digest() runs once after all chunks are added and finishes the hash.
            return StringUtils.byteToHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.close(is);
        }
    }
}
