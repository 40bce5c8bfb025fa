/*
 * Declares Retrofit calls for shared lookups: distance, countries, scanned codes, market rates,
 * smart contracts and ticket message templates. Each call takes per-request headers and returns a
 * Call that is sent only when executed or enqueued.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.entities.MessageTemplate;
import com.braralin.www.begourmet.api.entities.ScanCode;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface UtilClient {
    @GET("util/distance")
    Call<Object> GetDistanceInfo(@HeaderMap Map<String, String> headers, @QueryMap Map<String, String> options);

    @GET("countries")
    Call<List<Country>> GetCountries(@HeaderMap Map<String, String> headers);

    @GET("util/search-scan-code")
    Call<ScanCode> SearchScanCode(@HeaderMap Map<String, String> headers, @Query("code") String code);

    @GET("market-rate/{from}/{to}")
    Call<Float> GetMarketRate(@HeaderMap Map<String, String> headers, @Path("from") String from, @Path("to") String to);

    @GET("smart-contracts")
    Call<List<SmartContract>> GetSmartContracts(@HeaderMap Map<String, String> headers);

    @GET("smart-contract")
    Call<SmartContract> GetSmartContract(@HeaderMap Map<String, String> headers);

    @GET("ticket-message-templates")
    Call<List<MessageTemplate>> GetTicketMessageTemplate(@HeaderMap Map<String, String> headers);

    /**
     * Overload of GetSmartContract that adds smartContractID. A null ID is dropped, so that call
     * requests the same URL as the bare form.
     */
    @GET("smart-contract")
    Call<SmartContract> GetSmartContract(@HeaderMap Map<String, String> headers, @Query("smartContractID") String smartContractID);
}
