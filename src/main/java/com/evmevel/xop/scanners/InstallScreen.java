/*
 * Builds a non-cancellable alert for a capture app that is not installed. setArguments stores the
 * host activity, capture mode, request id and listener. onCreateDialog maps the capture mode to a
 * store URL and adds an Install button only when one is known. Install opens that URL and closes
 * the dialog without calling the listener, while Cancel reports the cancel error with the request
 * id and closes it.
 */
package com.evmevel.xop.scanners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evmevel.xop.receivers.OnDialogResultListener;
import com.evmevel.xop.utills.AarConstants;
import com.evmevel.xop.utills.AppUtils;

/**
 * Shown when the capture app of the chosen device is not installed: Install opens its store
 * page, Cancel reports the cancellation to the caller.
 */
public class InstallScreen extends DialogFragment {

    Activity hostActivity;
    String captureMode;
    String requestId;
    OnDialogResultListener resultListener;

    /**
     * Of the many arguments only activity, captureMode, requestId and listener are kept. It must
     * be called before the dialog is shown, because onCreateDialog and the button handlers read
     * these plain fields, which are not saved to the arguments Bundle.
     */
    public void setArguments(Activity activity, String filePath, String requestToken, String installSource, String installLabel,
                             String fieldNote, String fieldJurisdiction, String fieldUnit, String installExtra, String mode,
                             String captureMode, String status, String requestId, String fieldCountry, String fieldKind,
                             String fieldName, String fieldKeyName, String fieldValue, String inputNumber,
                             OnDialogResultListener listener) {
        this.hostActivity = activity;
        this.captureMode = captureMode;
        this.requestId = requestId;
        this.resultListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside taps cannot close the dialog, so it ends only through Cancel or
        // Install.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity)
                .setMessage("The capture app for this device is not installed.")
                .setNegativeButton(android.R.string.cancel, this::onCancelClick);
        // captureMode must not be null, since a switch on a null String throws; an unknown mode
        // gives null, and then only Cancel is offered.
        final String storeUrl = storeUrl(captureMode);
        if (storeUrl != null) {
            builder.setPositiveButton("Install", (dialog, which) -> openStore(storeUrl));
        }
        return builder.create();
    }

    private void openStore(String storeUrl) {
        // startActivity throws ActivityNotFoundException when no installed app can open the URL.
        hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        dismiss();
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        // The request id given to setArguments goes back as rrn, so the caller can match the
        // cancel to its request.
        AppUtils.sendResult(AarConstants.Error_for_cancel, AarConstants.Errordesc_for_cancel_button_by_the_user, requestId, resultListener);
        dismiss();
    }

    // Store page of the RD service app that serves the capture mode
    private static String storeUrl(String captureMode) {
        // Case labels are compile-time String constants compared with equals, so the mode must
        // match one exactly, including case.
        switch (captureMode) {
            case AarConstants.MANTRA_SCANNER:
                return AarConstants.MANTRA_PATH;
            case AarConstants.STARTEK_SCANNER:
                return AarConstants.STARTEK_PATH;
            case AarConstants.SECUGEN_SCANNER:
                return AarConstants.SECUGEN_PATH;
            case AarConstants.MANTRA_L1_SCANNER:
                return AarConstants.MANTRA_L1_RDService_PATH;
            case AarConstants.PRECISION_SCANNER:
                return AarConstants.PRECISION_PATH;
            case AarConstants.MORPHO_SCANNER:
                return AarConstants.MORPHORDServicePATH;
            case AarConstants.STARTEK_L1_SCANNER:
                return AarConstants.STARTEK_L1_PATH;
            case AarConstants.PINELABS_SCANNER:
                // This mode builds a store-app link from the package name instead of using a
                // stored path.
                return "market://details?id=" + AarConstants.PINELABS_PACKAGE;
            case AarConstants.IriShield:
                return AarConstants.IRI_SHIELD_PATH;
            case AarConstants.Mantra_MIS_100_V2_Iris:
                return AarConstants.MANTRA_MIS100V2_RDService_PATH;
            case AarConstants.MORPHOL1SCANNER:
                return AarConstants.MORPHOL1RDServicePATH;
            case AarConstants.PRECISON_L1_SCANNER:
                return AarConstants.PRECISIONL1RDServicePATH;
            case AarConstants.MARC11_L1_SCANNER:
                return AarConstants.MARCL1RDServicePATH;
            default:
                return null;
        }
    }
}
