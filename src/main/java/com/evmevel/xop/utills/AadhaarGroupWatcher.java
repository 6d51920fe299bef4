/*
 * Text watcher for a three-box, twelve-character ID entry. When the watched box reaches four
 * characters it joins the boxes and, if all twelve characters are present and valid, replaces the
 * first two boxes with display views; an invalid number shows a toast. Unlike the other watchers
 * it leaves focus alone when the joined number is short, and it only refocuses when the third box
 * is empty.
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

class AadhaarGroupWatcher implements TextWatcher {

    final EditText firstBox;
    final EditText secondBox;
    final EditText thirdBox;
    final TextView firstView;
    final TextView secondView;
    final Activity activity;

    AadhaarGroupWatcher(EditText box1, EditText box2, EditText box3,
                               TextView viewPart1, TextView viewPart2, Activity activity) {
        this.firstBox = box1;
        this.secondBox = box2;
        this.thirdBox = box3;
        this.firstView = viewPart1;
        this.secondView = viewPart2;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // Fires once the watched box holds exactly four characters; the joined length check below
        // catches the other boxes being incomplete.
        if (editable.length() == 4) {
            String inputAadhaar = new StringBuilder()
                    .append(firstBox.getText().toString().trim())
                    .append(secondBox.getText().toString().trim())
                    .append(thirdBox.getText().toString().trim())
                    .toString();

            // Short input, e.g. 4 + 4 + 2 characters giving ten, falls through with no focus
            // change or message.
            if (inputAadhaar.length() == 12) {
                if (AadhaarValidator.isValidAadhaar(inputAadhaar)) {
                    // Hide input fields, show display views
                    firstView.setVisibility(View.VISIBLE);
                    secondView.setVisibility(View.VISIBLE);
                    firstBox.setVisibility(View.GONE);
                    secondBox.setVisibility(View.GONE);
                } else {
                    Toast.makeText(activity, StringXorUtils.xorString(""), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            firstView.setVisibility(View.GONE);
            secondView.setVisibility(View.GONE);
            firstBox.setVisibility(View.VISIBLE);
            secondBox.setVisibility(View.VISIBLE);

            // Focus returns to the second box only when the third is empty; with text in the
            // third, focus stays where the user is typing.
            if (thirdBox.getText().toString().trim().length() == 0) {
                secondBox.requestFocus();
            }
        }
    }
}
