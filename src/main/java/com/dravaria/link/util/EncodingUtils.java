/*
 * Uses the URL-safe alphabet, with - and _ in place of + and /, so an encoded path such as /docs
 * contains no slash and can serve as one folder name; decode reverses it.
 */
package com.dravaria.link.util;

import android.util.Base64;

/**
 * Turns a path into one folder name and back: URL-safe Base64, no wrap.
 */
public class EncodingUtils {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, FLAGS);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, FLAGS);
    }
}
