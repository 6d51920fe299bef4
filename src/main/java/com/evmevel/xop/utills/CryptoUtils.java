/*
 * Static helpers whose only shared state is the deviceActive flag. Hashing flows through toBytes:
 * buildUdc hex-encodes its SHA-256 result and keeps the start as the device code, and the same
 * digest in Base64 is the WADH. Asset copying, request values and the wiring of the Aadhaar boxes
 * stand apart from that.
 */
package com.evmevel.xop.utills;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Helpers the eKYC screens share: hidden-string decoding, the certificate copy, device values
 * and hashes for the requests, and the split Aadhaar input boxes.
 */
public class CryptoUtils {

    // UIDAI allows at most 20 characters for the unique device code
    private static final int UDC_LENGTH = 20;

    /**
     * Set by setDeviceState; AuthAsyncTask clears it when an authentication reply arrives for one
     * capture mode.
     */
    private static boolean deviceActive;

    private CryptoUtils() {
    }

    /**
     * Decoder of the SDK's hidden strings; the hidden values are not part of this code base, so
     * the argument is returned unchanged.
     */
    public static String decodeXor(String value) {
        return value;
    }

    /**
     * Copies the certificate the configuration names from the app's assets into its files
     * directory.
     */
    public static void copyAssetFile(Context context, String fileName) {
        // FileOutputStream truncates, so each call replaces the copy with the current asset.
        File target = new File(context.getFilesDir(), fileName);
        // The asset opens first, so a missing asset throws before the target is created or
        // truncated; either way the IOException is only printed and the caller is not told.
        try (InputStream in = context.getAssets().open(fileName);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[4096];
            int read;
            // Only the bytes actually read are written, since the last chunk is usually shorter
            // than 4096.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records whether a capture session of the device that needs it is running.
     */
    public static void setDeviceState(boolean active) {
        deviceActive = active;
    }

    /**
     * Serial number sent when the capture result names no device serial.
     */
    public static String getSerialNumber() {
        // Apps targeting Android 8.0 or later get Build.UNKNOWN here instead of the device serial.
        return Build.SERIAL;
    }

    /**
     * Unique device code: the first 20 hex digits of the SHA-256 hash of the given device value.
     */
    public static String buildUdc(String deviceValue) {
        StringBuilder hex = new StringBuilder();
        for (byte b : toBytes(deviceValue)) {
            // %02X prints a Byte unsigned in two upper-case digits, so -1 becomes FF, and the
            // 32-byte hash gives 64 characters.
            hex.append(String.format("%02X", b));
        }
        // Keeps the first 20 characters, that is the first 10 hash bytes; a null deviceValue
        // throws in toBytes.
        return hex.substring(0, UDC_LENGTH);
    }

    /**
     * A new transaction id for a capture request.
     */
    public static String getInputValue() {
        return UUID.randomUUID().toString();
    }

    /**
     * SHA-256 hash of the text's UTF-8 bytes (the WADH is its Base64 form).
     */
    public static byte[] toBytes(String text) {
        try {
            // Every Java platform must provide SHA-256, so the rethrow below is not expected to
            // run; the digest is always 32 bytes.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins the three four-digit Aadhaar boxes: each moves the focus along and checks the full
     * number once all twelve digits are in.
     */
    public static void setupAadhaarFields(Activity activity, EditText box1, EditText box2, EditText box3, TextView part1View, TextView part2View) {
        // All three watchers get the same boxes, labels and activity in the same order; only the
        // box each one is attached to differs.
        box1.addTextChangedListener(new AadhaarFirstWatcher(box1, box2, box3, part1View, part2View, activity));
        box2.addTextChangedListener(new AadhaarSplitWatcher(box1, box2, box3, part1View, part2View, activity));
        box3.addTextChangedListener(new AadhaarGroupWatcher(box1, box2, box3, part1View, part2View, activity));
    }
}
