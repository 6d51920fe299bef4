/*
 * Callback contract for the dialogs: authresponse carries authentication results and also failures
 * sent through AppUtils.sendResult, onDialogResultkycresponse the eKYC person data, and
 * onDialogResultkycError an eKYC failure.
 */
package com.evmevel.xop.receivers;

/**
 * Receives the result of an eKYC or authentication dialog.
 */
public interface OnDialogResultListener {

    /**
     * For failures sent by AppUtils.sendResult only err, errdesc and rrn carry data, so
     * implementations must not expect the other fields.
     */
    void authresponse(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid, String xml);

    void onDialogResultkycError(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid);

    void onDialogResultkycresponse(String highqualFlag, String country, String name, String dob, String gender, String co, String dist, String house, String loc, String pin,
                                   String state, String vtc, String street, String lm, String subDist, String Pobox, String txn, String ts, String firTxn, String pht, String rrn, String Tkn,
                                   String uuid, String mobile, String xml);
}
