/*
 * Checks PayloadEncryptor.encrypt by decrypting its output with the JDK's own AES-GCM. The helper
 * decrypt undoes the layout the encryptor must produce, so any change to the IV length, tag size
 * or key derivation makes these checks fail. The same body is encrypted twice to show a fresh IV
 * each time, and a wrong key is tried to show that the tag is verified.
 */
package com.evmevel.zenx.gateway.api.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PayloadEncryptorTest {

    /** The reverse of PayloadEncryptor.encrypt: IV in the first 12 bytes, AES-256-GCM under SHA-256(key). */
    private static String decrypt(String encrypted, String sharedKey) throws Exception {
        // The Base64 text holds the 12-byte IV followed by the ciphertext, with its 16-byte tag
        // appended.
        byte[] all = Base64.getDecoder().decode(encrypted);
        // SHA-256 of the UTF-8 key bytes always gives 32 bytes, which selects AES-256 whatever the
        // shared key's length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(sharedKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(all, 12)));
        // doFinal verifies the tag before returning anything. A wrong key or an altered byte
        // therefore throws AEADBadTagException instead of giving garbage.
        return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    @Test
    public void encryptsUnderTheSharedKeyWithAFreshIv() throws Exception {
        // The body mixes quotes and non-ASCII characters, so a round trip proves UTF-8 is used on
        // both sides.
        String body = "<Auth uid=\"234567890124\">पता</Auth>";
        String first = PayloadEncryptor.encrypt(body, "shared-key");
        String second = PayloadEncryptor.encrypt(body, "shared-key");

        assertEquals(body, decrypt(first, "shared-key"));
        assertEquals(body, decrypt(second, "shared-key"));
        // Equal plaintexts under the same key differ here only because each call draws its own IV.
        assertNotEquals(first, second);
        try {
            decrypt(first, "other-key");
            throw new AssertionError("decrypted under another key");
        } catch (AEADBadTagException expected) {
            // the tag does not match under another key
        }
    }
}
