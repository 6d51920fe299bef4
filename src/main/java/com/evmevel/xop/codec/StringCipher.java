/*
 * Static-only: the private constructor blocks instances, and decode passes null through as null.
 */
package com.evmevel.xop.codec;

/**
 * Decoder of the SDK's hidden strings; the hidden values are not part of this code base, so the
 * argument is returned unchanged.
 */
public class StringCipher {

    private StringCipher() {
    }

    public static String decode(String value) {
        return value;
    }
}
