/*
 * Retrofit endpoint that form-encodes one DemoXML field, POSTs it to a path relative to the base
 * URL and converts the reply into a Demographicbean.
 */
package com.evmevel.xop.service;

import com.evmevel.xop.bean.Demographicbean;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface DemographicService {

    @FormUrlEncoded
    @POST("DemographicAUARequestInJson")
    Call<Demographicbean> requestDemographicAua(@Field("DemoXML") String demoXML);

}
