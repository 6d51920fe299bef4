/*
 * Sets DemoDataFragment.genderInput from the gender spinner's position each time an item is
 * selected.
 */
package com.evmevel.authdemo;

import android.view.View;
import android.widget.AdapterView;

class DemoDataSpinnerListener implements AdapterView.OnItemSelectedListener {
    final DemoDataFragment owner;

    @Override
    public void onItemSelected(AdapterView<?> view, View view2, int i, long j) {
        // Reads the position from the spinner rather than the i argument; position 3 yields
        // "Others", while 1, 2 and any other position, including 0, yield the empty string.
        int selectedItemPosition = this.owner.spinnerGender.getSelectedItemPosition();
        if (selectedItemPosition != 1) {
            if (selectedItemPosition != 2) {
                if (selectedItemPosition != 3) {
                    this.owner.genderInput = "";
                    return;
                } else {
                    this.owner.genderInput = "Others";
                    return;
                }
            } else {
                this.owner.genderInput = "";
                return;
            }
        }
        this.owner.genderInput = "";
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    DemoDataSpinnerListener(DemoDataFragment demoDataFragment) {
        this.owner = demoDataFragment;
    }
}
