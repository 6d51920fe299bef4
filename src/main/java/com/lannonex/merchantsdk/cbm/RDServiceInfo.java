/*
 * Five package-private string fields, each starting empty, without methods.
 */
package com.lannonex.merchantsdk.cbm;

public class RDServiceInfo {
    String label = "";
    String value = "";
    String locale = "";
    String vendor = "";
    String status = "";
}
