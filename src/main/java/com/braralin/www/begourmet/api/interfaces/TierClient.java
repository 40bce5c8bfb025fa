/*
 * Declares Retrofit calls for the tier endpoints, where phone and email each use one path twice: a
 * GET sends the raw value as a query parameter, and a POST sends a Phone or Email body to the same
 * path. Both forms reply with UserResponse, and GetUserTier returns the list of Tier entries for
 * the headers' user.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.Email;
import com.braralin.www.begourmet.api.Phone;
import com.braralin.www.begourmet.api.Tier;
import com.braralin.www.begourmet.api.UserResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TierClient {

    @GET("tier/phone")
    Call<UserResponse> SendPhone(@HeaderMap Map<String, String> headers, @Query("phone") String phone);

    @POST("tier/phone")
    Call<UserResponse> ValidatePhone(@HeaderMap Map<String, String> headers, @Body Phone phone);

    @GET("tier/email")
    Call<UserResponse> SendEmail(@HeaderMap Map<String, String> headers, @Query("email") String email);

    @POST("tier/email")
    Call<UserResponse> ValidateEmail(@HeaderMap Map<String, String> headers, @Body Email email);

    @GET("tier/user")
    Call<List<Tier>> GetUserTier(@HeaderMap Map<String, String> headers);


}
