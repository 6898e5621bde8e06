package com.leaf.filemaster.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FormatUtils {

    /**
     * Hex MD5 of the given string (not of a file's content); keys the fingerprint table.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
