/*
 * Static checks that test an input string against one email pattern and four regular expressions.
 * Each check is a single full-string match with no trimming, so leading or trailing spaces count
 * as characters.
 */
package com.evmevel.xop.utills;

import android.util.Patterns;

public class InputValidator {

    private static final String alphaPattern = "";

    private static final String numericPattern = "";

    private static final String codePattern = "";

    private static final String namePattern = "";

    // Email validator using Android's built-in pattern
    public static boolean isValidEmail(String input) {
        // Uses the platform email pattern; a null input makes matcher throw NullPointerException.
        return Patterns.EMAIL_ADDRESS.matcher(input).matches();
    }

    public static boolean isValidAlphaText(String input) {
        // String.matches needs the whole input to match the pattern, not just a part; null input
        // throws NullPointerException.
        return input.matches(alphaPattern);
    }

    public static boolean isValidNumericText(String input) {
        return input.matches(numericPattern);
    }

    public static boolean isValidCodeText(String input) {
        return input.matches(codePattern);
    }

    public static boolean isValidPlainText(String input) {
        return input.matches(namePattern);
    }
}
