/*
 * A Spinner that also reports re-selection of the item already shown, which a plain Spinner does
 * not. An internal listener installed at construction caches the parent, view and id of each
 * selection and forwards the event. setSelection on the current position replays those cached
 * values to the listener set through setOnItemSelectedEvenIfUnchangedListener.
 */
package com.lannonex.merchantsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {
    private View selectedView;
    private long selectedId;
    private AdapterView<?> selectedParent;

    AdapterView.OnItemSelectedListener unchangedItemListener;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        installItemSelectedListener();
    }

    @Override
    public void setSelection(int position) {
        // Before any selection event has arrived, the cached parent and view are null and the id
        // is 0, and the listener receives those.
        if (position == this.getSelectedItemPosition() && unchangedItemListener != null) { // the item is same
            unchangedItemListener.onItemSelected(selectedParent, selectedView, position, selectedId);
        } else {
            super.setSelection(position);
        }
    }

    private void installItemSelectedListener() {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CustomSpinner.this.selectedParent = parent;
                CustomSpinner.this.selectedView = view;
                CustomSpinner.this.selectedId = id;
                if (unchangedItemListener != null) {
                    unchangedItemListener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (unchangedItemListener != null) {
                    unchangedItemListener.onNothingSelected(parent);
                }
            }
        });
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.unchangedItemListener = listener;
    }
}
