/*
 * Holds build constants and a character-wise XOR routine that the package's classes call to turn
 * stored strings into readable text.
 */
package com.evmevel.authdemo;

public final class StringXorUtils {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String EMPTY_STRING = "";

    // Walks from the last character backwards, XOR-ing alternately with 0x1C and 2.
    public static String xorString(String string) {
        char[] charArray = string.toCharArray();
        // Example: for "ab" the last char 'b' is XOR-ed with 0x1C and 'a' with 2; since each
        // position always gets the same key, applying the method twice returns the input.
        int n = charArray.length - 1;
        while (n >= 0) {
            charArray[n] = (char)(charArray[n] ^ 0x1C);
            n += -1;
            if (n < 0) break;
            charArray[n] = (char)(charArray[n] ^ 2);
            --n;
        }
        return new String(charArray);
    }
}
