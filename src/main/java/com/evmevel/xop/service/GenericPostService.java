/*
 * Retrofit endpoint that POSTs a JSON body to a caller-chosen path with caller-supplied headers
 * and converts the reply into a UserConsentBean.
 */
package com.evmevel.xop.service;

import com.google.gson.JsonObject;
import com.evmevel.xop.bean.UserConsentBean;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface GenericPostService {
    @POST("{methodName}")
    Call<UserConsentBean> postJsonToMethod(
            @HeaderMap Map<String, String> headers,
            @Path("methodName") String methodName,
            @Body JsonObject body);
}
