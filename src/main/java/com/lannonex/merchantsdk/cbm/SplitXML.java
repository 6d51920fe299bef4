/*
 * Parses the RD service's XML replies with a new XmlPullParser made by newParser on each call, and
 * copies the wanted attributes or element texts into DeviceInfo, RDServiceInfo or CaptureResponse.
 * The device and service readers return at the first matching start tag, while the PidData reader
 * walks the whole document. attribute turns a missing attribute into an empty string, so the
 * fields it fills are never null. Any exception while parsing is printed, and the method then
 * returns null.
 */
package com.lannonex.merchantsdk.cbm;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

/**
 * Reads the XML replies of the RD service: DEVICE_INFO, RD_SERVICE_INFO and PID_DATA. Each
 * returns null when the text cannot be parsed.
 */
public class SplitXML {

    /**
     * Returns null in two cases: a parse error, and reaching END_DOCUMENT without meeting a
     * DeviceInfo start tag. Only the first DeviceInfo element is read.
     */
    public DeviceInfo SplitDeviceInfo(Context context, String deviceInfoXml) {
        try {
            XmlPullParser parser = newParser(deviceInfoXml);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("DeviceInfo")) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.dpId = attribute(parser, "dpId");
                    deviceInfo.rdsId = attribute(parser, "rdsId");
                    deviceInfo.rdsVer = attribute(parser, "rdsVer");
                    deviceInfo.dc = attribute(parser, "dc");
                    deviceInfo.mi = attribute(parser, "mi");
                    deviceInfo.mc = attribute(parser, "mc");
                    return deviceInfo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads only the status attribute of the first RDService element. As with SplitDeviceInfo,
     * null means either a parse error or that no such element was found.
     */
    public RDServiceInfo SplitRDServiceInfo(String rdServiceInfoXml) {
        try {
            XmlPullParser parser = newParser(rdServiceInfoXml);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("RDService")) {
                    RDServiceInfo rdServiceInfo = new RDServiceInfo();
                    rdServiceInfo.status = attribute(parser, "status");
                    return rdServiceInfo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the other readers, this always returns a CaptureResponse once parsing succeeds, even
     * if none of Skey, Hmac or Data appears; in that case every field is left empty. null comes
     * only from an exception.
     */
    public CaptureResponse SplitCaptureResponse(String pidDataXml) {
        try {
            XmlPullParser parser = newParser(pidDataXml);
            CaptureResponse captureResponse = new CaptureResponse();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // ci must be read before nextText. nextText moves the parser past this start tag,
                // after which its attributes can no longer be read.
                if (parser.getName().equals("Skey")) {
                    captureResponse.ci = attribute(parser, "ci");
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the loop's next() carries on from there. If an element repeats, its later
                    // occurrence overwrites the earlier value.
                    captureResponse.skey = parser.nextText();
                } else if (parser.getName().equals("Hmac")) {
                    captureResponse.hmac = parser.nextText();
                } else if (parser.getName().equals("Data")) {
                    captureResponse.data = parser.nextText();
                }
            }
            // Parsing continues to END_DOCUMENT, so a Data element that comes after Hmac or Skey
            // in any order is still picked up.
            return captureResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private XmlPullParser newParser(String xml) throws Exception {
        // A new factory and parser are created on every call, so the three readers share no parser
        // state.
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    private String attribute(XmlPullParser parser, String name) {
        // A null namespace matches the attribute by its name alone. The null-to-empty mapping
        // keeps callers from seeing null fields.
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }
}
