/*
 * Static-only helper: encrypt derives the AES key, draws an IV, seals the body with GCM and
 * returns the IV and the sealed bytes together as one Base64 string.
 */
package com.evmevel.zenx.gateway.api.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a request body with the shared key before Authentication posts it.
 */
class PayloadEncryptor {

    private static final int IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;

    private PayloadEncryptor() {
    }

    /**
     * AES-256-GCM under the SHA-256 hash of the shared key, with a random 12-byte IV put in front
     * of the cipher text (as Authentication's encryptGcmWithIv lays it out), in Base64.
     */
    static String encrypt(String data, String sharedKey) throws Exception {
        // SHA-256 always yields 32 bytes, so a shared key of any length gives an AES-256 key; a
        // null key throws.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(sharedKey.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[IV_BYTES];
        // A fresh random IV is drawn on every call, because GCM must not reuse an IV under one
        // key.
        new SecureRandom().nextBytes(iv);

        Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
        aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        // The output is the cipher text followed by the 16-byte tag: a 10-byte body gives 12 + 10
        // + 16 = 38 bytes, or 52 Base64 characters.
        byte[] cipherOut = aesCipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        // The receiver must split off the first 12 bytes as the IV before decrypting.
        byte[] out = new byte[IV_BYTES + cipherOut.length];
        System.arraycopy(iv, 0, out, 0, IV_BYTES);
        System.arraycopy(cipherOut, 0, out, IV_BYTES, cipherOut.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
