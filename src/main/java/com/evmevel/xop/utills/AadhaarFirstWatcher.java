/*
 * Text watcher for one box of a three-box, twelve-character ID entry. When the watched box holds
 * four characters it joins all three boxes and, at twelve characters, validates them: a valid
 * number swaps the first two boxes for two display views, and an invalid one shows a toast. Below
 * four characters it restores the input boxes and moves focus to the box still being filled.
 */
package com.evmevel.xop.utills;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevel.authdemo.StringXorUtils;

class AadhaarFirstWatcher implements TextWatcher {

    final EditText firstBox;
    final EditText secondBox;
    final EditText thirdBox;
    final TextView firstView;
    final TextView secondView;
    final Activity activity;

    AadhaarFirstWatcher(EditText firstBox, EditText secondBox, EditText thirdBox,TextView firstView,TextView secondView, Activity activity) {
        this.firstBox = firstBox;
        this.secondBox = secondBox;
        this.thirdBox = thirdBox;
        this.firstView = firstView;
        this.secondView = secondView;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the watched box's length is checked here; the other boxes may still be short, so
        // the joined length is checked again below.
        if (s.length() == 4) {
            String aadhaarNumber = new StringBuilder()
                    .append(firstBox.getText().toString().trim())
                    .append(secondBox.getText().toString().trim())
                    .append(thirdBox.getText().toString().trim())
                    .toString();

            // Three trimmed four-character groups give twelve, e.g. "1234" + "5678" + "9012"; any
            // shorter group makes the total less than twelve.
            if (aadhaarNumber.length() == 12) {
                if (AadhaarValidator.isValidAadhaar(aadhaarNumber)) {
                    // The third box is left visible, so the last group can still be edited;
                    // emptying it leads back to the restoring branch.
                    firstView.setVisibility(View.VISIBLE);
                    secondView.setVisibility(View.VISIBLE);
                    firstBox.setVisibility(View.GONE);
                    secondBox.setVisibility(View.GONE);
                } else {
                    Toast.makeText(activity, StringXorUtils.xorString(""), Toast.LENGTH_LONG).show();
                }
            } else {
                // The number is incomplete, so focus moves on to the second group.
                secondBox.requestFocus();
            }
        } else {
            firstView.setVisibility(View.GONE);
            secondView.setVisibility(View.GONE);
            firstBox.setVisibility(View.VISIBLE);
            secondBox.setVisibility(View.VISIBLE);

            // Focus goes to the second box once the first holds a full group of four, otherwise
            // back to the first.
            int firstLen = firstBox.getText().toString().trim().length();
            if (firstLen == 4) {
                secondBox.requestFocus();
            } else {
                firstBox.requestFocus();
            }
        }
    }
}
