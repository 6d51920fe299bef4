/*
 * Mirrors the identity-number handling for DemoDataFragment: complete 12-, 16- or 72-character
 * entries are stored in aadhaarId. A valid 12- or 16-digit number matching the decoded pattern is
 * split into four-digit groups held on the fragment, and etIdentityNumber is rewritten as a
 * decoded prefix plus the last four digits. Text beginning with the decoded marker is expanded
 * back from the stored groups. While suppressChanges is true, edits made by the watcher itself
 * pass through untouched.
 */
package com.evmevel.authdemo;

import android.text.Editable;
import android.text.TextWatcher;

import com.evmevel.xop.codec.StringCipher;
import com.evmevel.xop.codec.StringDecoder;
import com.evmevel.xop.utills.AadhaarValidator;

// Masks the leading digit groups of a complete number and restores them when the masked text is edited.
class DemoDataAadhaarWatcher implements TextWatcher {
    final DemoDataFragment fragment;
    /**
     * Raised around each programmatic setText so the resulting afterTextChanged call is skipped
     * rather than processed again.
     */
    boolean suppressChanges;

    DemoDataAadhaarWatcher(DemoDataFragment demoDataFragment) {
        this.fragment = demoDataFragment;
        this.suppressChanges = false;
        this.pendingPrefix = "";
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
    /**
     * Cleared whenever a number is split; restoring happens only while it compares equal to the
     * empty string, ignoring case.
     */
    String pendingPrefix;

    /**
     * Returns immediately while suppressed; otherwise the trimmed text is tested against the
     * prefix from StringDecoder.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (!this.suppressChanges) {
            String trim = editable.toString().trim();
            if (!trim.startsWith(StringDecoder.decode(""))) {
                // Only complete entries of these lengths replace aadhaarId; partial input keeps
                // the earlier value.
                if (trim.length() == 12 || trim.length() == 16 || trim.length() == 72) {
                    this.fragment.aadhaarId = trim;
                }
                if (trim.matches(StringCipher.decode(""))) {
                    // 12-digit case, e.g. 1234 5678 9012: groups 1234 and 5678 are saved,
                    // aadhaarPart3 becomes null as the marker of this form, and the field shows
                    // the prefix followed by 9012.
                    if (trim.length() == 12 && AadhaarValidator.isValidAadhaar(trim)) {
                        this.pendingPrefix = "";
                        this.fragment.aadhaarPart1 = trim.substring(0, 4);
                        this.fragment.aadhaarPart2 = trim.substring(4, 8);
                        this.fragment.aadhaarPart3 = null;
                        String maskedText = StringDecoder.decode("") + trim.substring(8);
                        // The flag must be set before setText and cleared after setSelection, or
                        // the rewrite would be treated as a user edit.
                        this.suppressChanges = true;
                        this.fragment.etIdentityNumber.setText(maskedText);
                        this.fragment.etIdentityNumber.setSelection(maskedText.length());
                        this.suppressChanges = false;
                    } else if (trim.length() == 16 && AadhaarValidator.isValidAadhaar(trim)) {
                        this.pendingPrefix = "";
                        this.fragment.aadhaarPart1 = trim.substring(0, 4);
                        this.fragment.aadhaarPart2 = trim.substring(4, 8);
                        this.fragment.aadhaarPart3 = trim.substring(8, 12);
                        String maskedText = StringCipher.decode("") + trim.substring(12);
                        this.suppressChanges = true;
                        this.fragment.etIdentityNumber.setText(maskedText);
                        this.fragment.etIdentityNumber.setSelection(maskedText.length());
                        this.suppressChanges = false;
                    }
                }
            } else if (trim.startsWith(StringDecoder.decode(""))) {
                // Two-group restore when aadhaarPart3 is null and the length is not 12; text under
                // 8 characters makes substring(8) throw StringIndexOutOfBoundsException.
                if (this.pendingPrefix.equalsIgnoreCase("") && this.fragment.aadhaarPart3 == null && trim.length() != 12) {
                    String fullNumber = this.fragment.aadhaarPart1 + this.fragment.aadhaarPart2 + trim.substring(8);
                    this.suppressChanges = true;
                    this.fragment.etIdentityNumber.setText(fullNumber);
                    this.fragment.etIdentityNumber.setSelection(fullNumber.length());
                    this.suppressChanges = false;
                } else if (this.pendingPrefix.equalsIgnoreCase("") && this.fragment.aadhaarPart3 != null && trim.length() != 16) {
                    String fullNumber = this.fragment.aadhaarPart1 + this.fragment.aadhaarPart2 + this.fragment.aadhaarPart3 + trim.substring(12);
                    this.suppressChanges = true;
                    this.fragment.etIdentityNumber.setText(fullNumber);
                    this.fragment.etIdentityNumber.setSelection(fullNumber.length());
                    this.suppressChanges = false;
                }
            }
            // Applied on every unsuppressed edit regardless of branch.
            this.fragment.etIdentityNumber.setMaxLines(5);
        }
    }
}
