/*
 * Builds an untitled, full-width dialog whose content comes from the layout_license layout.
 * onCreateDialog creates the bare Dialog window, onCreateView inflates the view the framework puts
 * into it, and onActivityCreated switches to embedded mode when no dialog exists. A static map
 * gets one entry when the class loads, and setArguments stores the host activity.
 */
package com.evmevel.authdemo;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.evmevel.xop.pidxml.PidOpts;
import com.evmevel.xop.receivers.OnDialogResultListener;

import java.util.HashMap;

public class SamsungIrisLicenseActivation extends DialogFragment {

    private static final HashMap<String, Boolean> licenseKeys = new HashMap<>();

    String licenseCode;
    String licenseName;


    Activity hostActivity;
    OnDialogResultListener resultListener;
    String licenseNumber;


    private Dialog licenseDialog;

    static {
        licenseKeys.put(PidOpts.unscrambleString(""), true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        licenseDialog = new Dialog(getActivity());
        licenseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        licenseDialog.setContentView(relativeLayout);
        // Touches outside the window do not close it, so the dialog closes only through its own
        // controls or by code.
        licenseDialog.setCanceledOnTouchOutside(false);

// Set the dialog's layout parameters
        licenseDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return licenseDialog;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Null check for the dialog
        if (getDialog() == null) {
            // With showsDialog off, the base call below does not try to attach the view to a
            // missing dialog, and the view is handled like a plain fragment's.
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for the license activation screen
        return inflater.inflate(R.layout.layout_license, container, false);
    }

    /**
     * This overload takes an Activity, not a Bundle, and only stores the host in a field.
     */
    public void setArguments(Activity activity) {


        this.hostActivity=activity;


    }

}
