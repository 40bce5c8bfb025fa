/*
 * Retrofit service that POSTs a request body with caller-supplied headers to a full URL given on
 * each call, replacing any base URL, and returns a String call.
 */
package com.braralin.www.begourmet.api.Payment;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface EuPlatescClient {

    @POST
    Call<String> getURL(@HeaderMap Map<String,String> headers , @Body RequestBody body, @Url String url );

}
