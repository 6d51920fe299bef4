/*
 * Retrofit endpoints that fetch two fixed pages; with @Streaming the body is not buffered in
 * memory, so the caller reads it as a stream and must close it.
 */
package com.evmevel.xop.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;

public interface PublicKeyService {

    @Streaming
    @GET("uidaiprepublickey.aspx")
    Call<ResponseBody> downloadPreProdKey();

    @Streaming
    @GET("uidaiprodpublickey.aspx")
    Call<ResponseBody> downloadProdKey();


}
