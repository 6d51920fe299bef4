/*
 * Stand-in for the RD service, the fingerprint device app the SDK starts with the
 * in.gov.uidai.rdservice.fp.INFO and .CAPTURE intents. It is not the real device or app and
 * captures nothing: it builds the reply Intent such an app returns (DEVICE_INFO and
 * RD_SERVICE_INFO for INFO, PID_DATA for CAPTURE), echoing the request's PidOptions and filling
 * the session key, HMAC and data with random, well-formed base64.
 */
package standin;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RdServiceStandIn {

    public static final String ACTION_INFO = "in.gov.uidai.rdservice.fp.INFO";
    public static final String ACTION_CAPTURE = "in.gov.uidai.rdservice.fp.CAPTURE";

    private final SecureRandom random = new SecureRandom();
    private final String dc = UUID.randomUUID().toString();
    private final String mc = base64(random(192));
    private String certificateId = "20301231";
    private boolean ready;

    /** A connected, registered device (status READY). */
    public RdServiceStandIn() {
        this(true);
    }

    /** ready=false: a device that is not ready (status NOTREADY, captures fail). */
    public RdServiceStandIn(boolean ready) {
        this.ready = ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** The "ci" of the session key (the certificate id, an expiry date yyyyMMdd). */
    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    /** The reply to a request from a ready device, for tests that need no other setting. */
    public static Intent replyFor(Intent request) {
        return new RdServiceStandIn().reply(request);
    }

    /** The Intent the RD app returns (with RESULT_OK) for an INFO or CAPTURE request. */
    public Intent reply(Intent request) {
        String action = request.getAction();
        if (ACTION_INFO.equals(action)) {
            return new Intent()
                    .putExtra("DEVICE_INFO", deviceInfo())
                    .putExtra("RD_SERVICE_INFO", "<RDService status=\"" + (ready ? "READY" : "NOTREADY")
                            + "\" info=\"Stand-in fingerprint RD service\">"
                            + "<Interface id=\"DEVICEINFO\" path=\"" + ACTION_INFO + "\"/>"
                            + "<Interface id=\"CAPTURE\" path=\"" + ACTION_CAPTURE + "\"/></RDService>");
        }
        if (ACTION_CAPTURE.equals(action)) {
            return new Intent().putExtra("PID_DATA", pidData(request.getStringExtra("PID_OPTIONS")));
        }
        throw new IllegalArgumentException("Not an RD service request: " + action);
    }

    private String deviceInfo() {
        return "<DeviceInfo dpId=\"STANDIN.DP\" rdsId=\"STANDIN.RDS.FP\" rdsVer=\"1.0.0\" dc=\"" + dc
                + "\" mi=\"STANDIN-FP1\" mc=\"" + mc + "\"><additional_info><Param name=\"srno\" value=\""
                + dc.substring(0, 8) + "\"/></additional_info></DeviceInfo>";
    }

    private String pidData(String pidOptions) {
        String fCount = attribute(pidOptions, "fCount");
        String fType = attribute(pidOptions, "fType");
        String format = attribute(pidOptions, "format");
        String timeout = attribute(pidOptions, "timeout");
        String error = !ready ? "errCode=\"720\" errInfo=\"Device not ready\""
                : fCount == null || !fCount.matches("[1-9]\\d?") || format == null
                || (timeout != null && !timeout.matches("\\d+")) ? "errCode=\"100\" errInfo=\"Invalid PidOptions\"" : null;
        if (error != null) {
            return "<PidData><Resp " + error + " fCount=\"0\" fType=\"0\" nmPoints=\"0\" qScore=\"0\"/>" + deviceInfo() + "</PidData>";
        }
        int fingers = Integer.parseInt(fCount);
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < fingers; i++) {
            points.append(i > 0 ? "," : "").append(25 + random.nextInt(20));
        }
        byte[] nonce = random(32);
        // Unlike a real RD service, which encrypts the PID block under a fresh session key, wraps
        // that key with the UIDAI public key and encrypts a SHA-256 of the PID block as the Hmac,
        // the Skey and Data here are unrelated random bytes and the Hmac is a plain, unencrypted
        // SHA-256 of the PidOptions text followed by a random 32-byte nonce, so nothing in the
        // reply decrypts or verifies.
        return "<PidData><Resp errCode=\"0\" errInfo=\"Success\" fCount=\"" + fCount + "\" fType=\""
                + (fType == null ? "0" : fType) + "\" nmPoints=\"" + points + "\" qScore=\"" + (60 + random.nextInt(35)) + "\"/>"
                + deviceInfo()
                + "<Skey ci=\"" + certificateId + "\">" + base64(random(256)) + "</Skey>"
                + "<Hmac>" + base64(sha256(pidOptions, nonce)) + "</Hmac>"
                + "<Data type=\"" + ("0".equals(format) ? "X" : "P") + "\">" + base64(random(400 * fingers)) + "</Data></PidData>";
    }

    private static String attribute(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml == null ? "" : xml);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] sha256(String text, byte[] nonce) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes(StandardCharsets.UTF_8));
            return md.digest(nonce);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
