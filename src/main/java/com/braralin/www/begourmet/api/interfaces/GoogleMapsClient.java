/*
 * Calls the public Google Roads, Places and Distance Matrix endpoints. Absolute URLs in the
 * annotations replace the Retrofit base URL, and each call sends the key as a query parameter.
 * Object response types leave parsing unconstrained.
 */
package com.braralin.www.begourmet.api.interfaces;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface GoogleMapsClient {

    @GET("https://roads.googleapis.com/v1/snapToRoads")
    Call<Object> SnatToRoards(@HeaderMap Map<String, String> headers, @Query("path") String path, @Query("key") String key);

    @GET("https://maps.googleapis.com/maps/api/place/details/json")
    Call<Object> PlaceDetails(@HeaderMap Map<String, String> headers, @Query("place_id") String place_id, @Query("key") String key);

    @GET("https://maps.googleapis.com/maps/api/distancematrix/json")
    Call<Object> GetDistanceInfo(@QueryMap Map<String, String> options, @Query("key") String key);

}
