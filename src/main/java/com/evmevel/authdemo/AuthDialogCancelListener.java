/*
 * Dialog button handler that cancels the dialog whose button was pressed, which also fires that
 * dialog's cancel listener if one is set.
 */
package com.evmevel.authdemo;

import android.content.DialogInterface;

class AuthDialogCancelListener implements DialogInterface.OnClickListener {
    final AuthFragment fragment;

    AuthDialogCancelListener(AuthFragment authFragment) {
        this.fragment = authFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
