/*
 * Checks AadhaarValidator.isValidAadhaar on fixed inputs. A 12-digit and a 16-digit number whose
 * last digit is the Verhoeff check digit are accepted. A changed check digit, swapped neighbours,
 * a 14-digit length and a non-digit character are each refused.
 */
package com.evmevel.xop.utills;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AadhaarValidatorTest {

    @Test
    public void acceptsTwelveAndSixteenDigitNumbersWithTheirVerhoeffCheckDigit() {
        assertTrue(AadhaarValidator.isValidAadhaar("234567890124"));
        assertTrue(AadhaarValidator.isValidAadhaar("2345678901234565"));
    }

    @Test
    public void refusesAWrongCheckDigitAndOtherLengthsOrCharacters() {
        // Each of these two differs from an accepted number only in its last digit.
        assertFalse(AadhaarValidator.isValidAadhaar("234567890123"));
        assertFalse(AadhaarValidator.isValidAadhaar("2345678901234566"));
        // a transposition of two neighbouring digits, which the Verhoeff scheme always detects
        assertFalse(AadhaarValidator.isValidAadhaar("324567890124"));
        // a 14-digit number whose check digit is right is still neither an Aadhaar number nor a VID
        assertFalse(AadhaarValidator.isValidAadhaar("23456789012345"));
        // A letter in place of the last digit fails even though the length is exactly twelve.
        assertFalse(AadhaarValidator.isValidAadhaar("23456789012a"));
    }
}
