/*
 * Retrofit endpoint that POSTs with no body to a caller-chosen path, sending AuthHeader and Env
 * headers and returning the raw response body, which the caller must close.
 */
package com.evmevel.xop.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface HeaderPostService {

    @POST("{methodName}")
    Call<ResponseBody> postWithHeaders(
            @Header("AuthHeader") String header1,
            @Header("Env") String header2,@Path("methodName") String methodName);

}
