/*
 * Lowercase key names for demographic fields, the key of the barcode data, and a character-level
 * XOR decoder that other classes call to turn stored strings into readable text.
 */
package com.evmevel.xop.utills;

public class PrintFieldKeys {

    public static final String uidKey = "uid";
    public static final String nameKey = "name";
    public static final String houseKey = "house";
    public static final String streetKey = "street";
    public static final String distKey = "dist";
    public static final String subDistKey = "subdist";
    public static final String stateKey = "state";
    public static final String genderKey = "gender";

    public static final String unusedKeyLower = "";
    public static final String unusedKeyB = "";
    public static final String unusedKeyE = "";
    public static final String unusedKeyD = "";
    public static final String unusedKeyF = "";
    public static final String unusedKeyJ = "";
    public static final String unusedKeyL = "";
    public static final String unusedKeyM = "";

    // Barcode data key
    public static final String printLetterBarcodeKey = "PrintLetterBarcodeData";

    // XORs characters from the end, alternating between two keys
    public static String decodeXor(String encoded) {
        char xorKey1 = 119;
        char xorKey2 = 'i' + 11; // 116

        // The output has the same length as the input, so an empty input gives an empty result.
        char[] result = new char[encoded.length()];

        // Pairs are taken from the end: the last character uses xorKey2 and the one before it
        // xorKey1. For length 4, indexes 3 and 1 use 116 and indexes 2 and 0 use 119; for odd
        // lengths index 0 ends up with 116.
        for (int i = result.length - 1; i >= 0; i--) {
            result[i] = (char) (encoded.charAt(i) ^ xorKey2);
            i--;
            // Stops an odd-length input from reading index -1 after its first character has been
            // handled.
            if (i < 0) break;
            result[i] = (char) (encoded.charAt(i) ^ xorKey1);
        }

        return new String(result);
    }
}
