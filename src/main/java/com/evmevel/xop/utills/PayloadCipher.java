/*
 * Fills a PidOpts with fixed capture settings plus the caller's WADH and environment, wraps it in
 * PidOptions version 1.0, and lets Simple XML's Persister write it to a string.
 */
package com.evmevel.xop.utills;

import com.evmevel.xop.pidxml.PidOptions;
import com.evmevel.xop.pidxml.PidOpts;

import java.io.StringWriter;

import org.simpleframework.xml.core.Persister;

/**
 * Builds the PidOptions XML that asks an RD service for a fingerprint capture.
 */
public class PayloadCipher {

    private PayloadCipher() {
    }

    /**
     * @param wadh the Base64 WADH hash for eKYC, empty for authentication
     * @param env  the environment the capture is for
     * @return the PidOptions XML, or null when it cannot be written
     */
    public static String encryptPayload(String wadh, String env) {
        try {
            PidOpts opts = new PidOpts();
            // same capture settings as the merchant SDK's fingerprint request
            opts.fingerCount = "1";
            opts.fingerType = "0";
            opts.format = "0";
            opts.pidVersion = "2.0";
            opts.timeout = "30000";
            // A null env throws here, inside the try, so the method returns null just as it does
            // for any write failure.
            opts.environment = env.toUpperCase();
            // The WADH is stored as given, so the empty value used for authentication is written
            // unchanged.
            opts.wadhMode = wadh;
            PidOptions pidOptions = new PidOptions();
            pidOptions.version = "1.0";
            pidOptions.opts = opts;
            StringWriter writer = new StringWriter();
            new Persister().write(pidOptions, writer);
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
