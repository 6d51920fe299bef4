/*
 * Identity-number handling for KycFragment's edtIdentityNumber field. Complete 12-, 16- or
 * 72-character entries are stored in aadhaarNumber. A valid 12- or 16-digit number matching the
 * pattern from PrintFieldKeys is split into four-digit groups kept on the fragment, and the field
 * then shows a decoded prefix followed by the last four digits. Text starting with the
 * StringXorUtils prefix is expanded back to the full number. The suppressChanges flag stops the
 * watcher's own rewrites from triggering it again.
 */
package com.evmevel.authdemo;

import android.text.Editable;
import android.text.TextWatcher;

import com.evmevel.xop.utills.AadhaarValidator;
import com.evmevel.xop.utills.PrintFieldKeys;

// Masks the leading digit groups of a complete number and restores them when the masked text is edited.
class KycAadhaarWatcher implements TextWatcher {
    final KycFragment fragment;
    /**
     * Set to empty on each split; the expand branches require it to equal the empty string,
     * ignoring case.
     */
    String pendingPrefix;
    /**
     * True only during the watcher's own setText and setSelection calls, so their callback is
     * ignored.
     */
    boolean suppressChanges;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    KycAadhaarWatcher(KycFragment kycFragment) {
        this.fragment = kycFragment;
        this.suppressChanges = false;
        this.pendingPrefix = "";
    }

    /**
     * Skips everything while suppressed, then chooses between storing/splitting and expanding by
     * the leading prefix.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (!this.suppressChanges) {
            String trim = editable.toString().trim();
            if (!trim.startsWith(StringXorUtils.xorString(""))) {
                // Only these lengths update aadhaarNumber; incomplete input keeps the last stored
                // value.
                if (trim.length() == 12 || trim.length() == 16 || trim.length() == 72) {
                    this.fragment.aadhaarNumber = trim;
                }
                if (trim.matches(PrintFieldKeys.decodeXor(""))) {
                    // 12-digit input, e.g. 1234 5678 9012: 1234 and 5678 are saved, aadhaarPart3
                    // is set to null to mark this form, and the field becomes prefix + "9012".
                    if (trim.length() == 12 && AadhaarValidator.isValidAadhaar(trim)) {
                        this.pendingPrefix = "";
                        this.fragment.aadhaarPart1 = trim.substring(0, 4);
                        this.fragment.aadhaarPart2 = trim.substring(4, 8);
                        this.fragment.aadhaarPart3 = null;
                        String maskedText = StringXorUtils.xorString("") + trim.substring(8);
                        // Without the flag, setText would re-enter afterTextChanged and process
                        // the rewritten text as user input.
                        this.suppressChanges = true;
                        this.fragment.edtIdentityNumber.setText(maskedText);
                        this.fragment.edtIdentityNumber.setSelection(maskedText.length());
                        this.suppressChanges = false;
                    } else if (trim.length() == 16 && AadhaarValidator.isValidAadhaar(trim)) {
                        this.pendingPrefix = "";
                        this.fragment.aadhaarPart1 = trim.substring(0, 4);
                        this.fragment.aadhaarPart2 = trim.substring(4, 8);
                        this.fragment.aadhaarPart3 = trim.substring(8, 12);
                        String maskedText = PrintFieldKeys.decodeXor("") + trim.substring(12);
                        this.suppressChanges = true;
                        this.fragment.edtIdentityNumber.setText(maskedText);
                        this.fragment.edtIdentityNumber.setSelection(maskedText.length());
                        this.suppressChanges = false;
                    }
                }
            } else if (trim.startsWith(StringXorUtils.xorString(""))) {
                // Expands a two-group number when aadhaarPart3 is null and the length is not 12;
                // substring(8) throws StringIndexOutOfBoundsException on text shorter than 8
                // characters.
                if (this.pendingPrefix.equalsIgnoreCase("") && this.fragment.aadhaarPart3 == null && trim.length() != 12) {
                    String fullNumber = this.fragment.aadhaarPart1 + this.fragment.aadhaarPart2 + trim.substring(8);
                    this.suppressChanges = true;
                    this.fragment.edtIdentityNumber.setText(fullNumber);
                    this.fragment.edtIdentityNumber.setSelection(fullNumber.length());
                    this.suppressChanges = false;
                } else if (this.pendingPrefix.equalsIgnoreCase("") && this.fragment.aadhaarPart3 != null && trim.length() != 16) {
                    String fullNumber = this.fragment.aadhaarPart1 + this.fragment.aadhaarPart2 + this.fragment.aadhaarPart3 + trim.substring(12);
                    this.suppressChanges = true;
                    this.fragment.edtIdentityNumber.setText(fullNumber);
                    this.fragment.edtIdentityNumber.setSelection(fullNumber.length());
                    this.suppressChanges = false;
                }
            }
            // Runs after any unsuppressed edit, whichever branch ran.
            this.fragment.edtIdentityNumber.setMaxLines(5);
        }
    }
}
