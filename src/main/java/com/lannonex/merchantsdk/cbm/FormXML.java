/*
 * Builds a fixed PidOptions XML string with fType 0 and pidVer 2.0, inserting fCount, format and
 * timeout exactly as they stand. Set those fields before calling formCaptureRequestXML.
 */
package com.lannonex.merchantsdk.cbm;

/**
 * Builds the PidOptions XML of a fingerprint capture request.
 */
public class FormXML {
    String fCount = "";
    String format = "";
    String timeout = "";

    /**
     * With all three fields left empty, the Opts element still has every attribute, just with
     * empty values such as fCount="".
     */
    public String formCaptureRequestXML() {
        return "<PidOptions ver=\"1.0\">" +
                "<Opts fCount=\"" + fCount + "\" fType=\"0\" format=\"" + format + "\" pidVer=\"2.0\" timeout=\"" + timeout + "\"/>" +
                "<Demo></Demo>" +
                "<CustOpts></CustOpts>" +
                "</PidOptions>";
    }
}
