/*
 * Decoding is done by Android's Base64; malformed input throws IllegalArgumentException from it.
 */
package dev.dev7.dvpn.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CryptoUtils {

    /** Decodes Base64 to UTF-8 text. */
    public static String Base64Decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
