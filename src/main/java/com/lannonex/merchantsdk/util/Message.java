/*
 * Gives seven verification error names the ints 10 to 16 that getMessage returns. The constants
 * hold no text of their own.
 */
package com.lannonex.merchantsdk.util;

/**
 * Ids of the user messages; getMessage() is the key of the text in LannoNexSdk.getMessage().
 */
public enum Message {
    VERIFYERR10(10),
    VERIFYERR11(11),
    VERIFYERR12(12),
    VERIFYERR13(13),
    VERIFYERR14(14),
    VERIFYERR15(15),
    VERIFYERR16(16);

    private final int message;

    Message(int message) {
        this.message = message;
    }

    public int getMessage() {
        return message;
    }
}
