/*
 * Finds a hash of a server's public key for certificate pinning: the URL is cut back to its
 * origin, a request is made over OkHttp, and the first peer certificate's encoded public key is
 * digested and Base64-encoded. The async entry point runs this off the calling thread on API 24
 * and later. Failures give a null result rather than an exception, apart from an unknown digest
 * algorithm.
 */
package com.evmevel.xop.utills;

import android.os.Build;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.concurrent.CompletableFuture;

import com.evmevel.xop.pidxml.PidOpts;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.ByteString;

public class PublicKeyHashFetcher {

    /**
     * Blocking network call, so it must not run on the main thread; the async wrapper below
     * handles that.
     */
    private static String fetchPinnedHash(String authUrl) {
        String origin =  extractOrigin(authUrl);
        OkHttpClient client = new OkHttpClient.Builder().build();
        // Fetch certificate from live URL
        Request request = new Request.Builder()
                .url(origin)
                .build();
        // try-with-resources closes the response, and with it the connection, on every path; the
        // body is never read.
        try (Response response = client.newCall(request).execute()) {
            // No handshake means the connection was not TLS, so there is no certificate to hash
            // and null is returned.
            if (response.handshake() == null) {
                return null;
            }
            // Index 0 of peerCertificates is the server's own certificate, the one the pin is
            // taken from.
            Certificate cert = response.handshake().peerCertificates().get(0);
            byte[] pubKeyBytes = cert.getPublicKey().getEncoded();
            return digestBase64(pubKeyBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String extractOrigin(String url) {
        // The +3 moves the search start past the first marker. If that marker is absent, indexOf
        // gives -1, so the search starts at index 2.
        int startIndex = url.indexOf(PrintFieldKeys.decodeXor(""))+3;
        int endIndex = url.indexOf(PidOpts.unscrambleString(""), startIndex);

        // The result ends just before the second marker, e.g. a marker found at index 20 gives
        // characters 0 to 19; with no second marker the whole URL is used.
        if (endIndex != -1) {
            return url.substring(0, endIndex);
        } else {
            return url;
        }
    }


    private static String digestBase64(byte[] der) {
        try {
            MessageDigest digest = MessageDigest.getInstance(PidOpts.unscrambleString(""));
            byte[] hash = digest.digest(der);
            return ByteString.of(hash).base64();
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm becomes an unchecked exception, so it reaches the caller
            // instead of producing null.
            throw new RuntimeException(e);
        }
    }

    public static CompletableFuture<String> fetchHashAsync(String authUrl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Run in background thread and return result
            return CompletableFuture.supplyAsync(() -> fetchPinnedHash(authUrl));
        }else {
            // In this branch the SDK check is always false, so the method returns null instead of
            // a future, and callers on older API levels must check for null before using the
            // result.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    CompletableFuture.completedFuture(null) : null;
        }
    }
}
