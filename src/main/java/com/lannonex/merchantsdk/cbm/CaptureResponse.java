/*
 * Holds the Skey text, its ci attribute, and the Hmac and Data texts that
 * SplitXML.SplitCaptureResponse fills in. Every field starts empty.
 */
package com.lannonex.merchantsdk.cbm;

/**
 * The parts of the RD service's PidData reply that go into the payment request.
 */
public class CaptureResponse {
    String skey = "";
    String ci = "";
    String hmac = "";
    String data = "";
}
