/*
 * Parses the string PayloadCipher.encryptPayload returns as XML and checks the fingerprint PID
 * options it builds. The root must be PidOptions version 1.0. Its Opts element must carry the wadh
 * value unchanged, the environment, and fixed values for count, type, format, PID version and
 * timeout. The result is plain parseable XML, as the DOM parse shows.
 */
package com.evmevel.xop.utills;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class PayloadCipherTest {

    @Test
    public void buildsTheFingerprintPidOptionsWithWadhAndEnvironment() throws Exception {
        String xml = PayloadCipher.encryptPayload("rhVuL7SnJi2W2UmsyukVqY7c93JWyL9O/kVKgdNMfv8=", "pp");

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertEquals("PidOptions", root.getTagName());
        assertEquals("1.0", root.getAttribute("ver"));
        Element opts = (Element) root.getElementsByTagName("Opts").item(0);
        assertEquals("rhVuL7SnJi2W2UmsyukVqY7c93JWyL9O/kVKgdNMfv8=", opts.getAttribute("wadh"));
        // The environment is passed as lower-case pp and comes back upper-cased, so encryptPayload
        // normalises its case.
        assertEquals("PP", opts.getAttribute("env"));
        assertEquals("1", opts.getAttribute("fCount"));
        assertEquals("0", opts.getAttribute("fType"));
        assertEquals("0", opts.getAttribute("format"));
        assertEquals("2.0", opts.getAttribute("pidVer"));
        assertEquals("30000", opts.getAttribute("timeout"));
    }
}
