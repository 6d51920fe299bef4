/*
 * Lazily builds one OkHttpClient with only a 20-second connect timeout set and returns that same
 * instance to every caller, so all services share its connection pool.
 */
package com.evmevel.xop.utills;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The HTTP client of the SDK's Retrofit services; it trusts the platform's certificate store.
 */
public class RetrofitSSLCertificate {

    // Same connect timeout as the gateway requests in Authentication
    private static final long CONNECT_TIMEOUT_MS = 20000;

    private static OkHttpClient client;

    private RetrofitSSLCertificate() {
    }

    /**
     * synchronized makes concurrent first calls build a single client.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();
        }
        return client;
    }
}
