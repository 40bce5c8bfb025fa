/*
 * Declares the Retrofit endpoints for organization listings, details, campaigns and branch
 * lookups, each returning a Call built from a caller-supplied header map. The three
 * GetPlacesFormatted overloads share one listing path. One sends location and distance only, one
 * adds take and skip paging, and one adds a keyword, while GetPlacesWithSearch uses the same path
 * with a wider filter set. Query values that are null are left out of the URL, but primitive ones
 * are always sent.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.entities.Supplier;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SupplierClient {
    @GET("organization/list?temp=true&v=1")
    Call<List<Supplier>> GetPlacesFormatted(@HeaderMap Map<String, String> MapHeader,
                                            @Query("category") int organizationCategoryID,
                                                         @Query("lat") double latitude,
                                                         @Query("long") double longitude,
                                                         @Query("distance") int distance);

    /**
     * take and skip are primitives, so both are always sent. For the third page of ten, a caller
     * passes take 10 and skip 20.
     */
    @GET("organization/list?temp=true&v=1")
    Call<List<Supplier>> GetPlacesFormatted(@HeaderMap Map<String, String> MapHeader,
                                            @Query("category") int organizationCategoryID,
                                            @Query("lat") double latitude,
                                            @Query("long") double longitude,
                                            @Query("distance") int distance,
                                            @Query("take") int take,
                                            @Query("skip") int skip);

    /**
     * keyword travels as key. A null keyword is omitted, which yields the same request as the
     * first overload.
     */
    @GET("organization/list?temp=true&v=1")
    Call<List<Supplier>> GetPlacesFormatted(@HeaderMap Map<String, String> MapHeader,
                                                     @Query("category") int organizationCategoryID,
                                                     @Query("lat") double latitude,
                                                     @Query("long") double longitude,
                                                     @Query("distance") int distance,
                                                     @Query("key") String keyword);

    /**
     * Latitude and longitude are strings here, not doubles, so a null value drops them from the
     * URL and the caller controls their formatting. maxProducts is sent as take and minProducts as
     * skip.
     */
    @GET("organization/list?temp=true&v=1")
    Call<List<Supplier>> GetPlacesWithSearch(@HeaderMap Map<String, String> MapHeader,
                                            @Query("category") int searchCategory,
                                            @Query("lat") String latitude,
                                            @Query("long") String longitude,
                                            @Query("distance") Integer distance,
                                            @Query("key") String filterString,
                                            @Query("promotion") String sPromotion,
                                            @Query("cuisine") String sCuisine,
                                            @Query("specific") String sSpecific,
                                            @Query("countryCode") String sCountryCode,
                                            @Query("take") int maxProducts,
                                            @Query("skip") int minProducts);

    @GET("organization?temp=true")
    Call<Supplier> GetSupplierDetails(@HeaderMap Map<String, String> MapHeader,
                                                           @Query("organizationID") int organizationID);

    /**
     * Adds timeStamp and appOrganizationID, both omitted when null. Passing nulls therefore
     * reproduces the request of the overload above.
     */
    @GET("organization?temp=true")
    Call<Supplier> GetSupplierDetails(@HeaderMap Map<String, String> MapHeader,
                                      @Query("organizationID") int organizationID,
                                      @Query("timeStamp") Long lastTimeStamp,
                                      @Query("appOrganizationID") Integer appOrganizationID);

    /**
     * organizationID is always sent. Campaign type, isActive and timeStamp are each omitted when
     * null.
     */
    @GET("organization/campaigns")
    Call<List<OrganizationCampaign>> GetOrganizationCampaigns(@HeaderMap Map<String, String> MapHeader,
                                                         @Query("organizationID") int organizationID,
                                                         @Query("organizationCampaignTypeID") Integer organizationCampaignTypeID,
                                                         @Query("isActive") Boolean isActive,
                                                         @Query("timeStamp") Long lastTimeStamp);

    /**
     * departmentID is URL-encoded into the {departmentID} path segment, and the fixed temp and v
     * query stays in place. The overload below adds timeStamp, and passing null there reproduces
     * this request.
     */
    @GET("organization/branch/{departmentID}?temp=true&v=3")
    Call<BaseDialogResponse<Supplier, CustomDialog>> GetBranch(@HeaderMap Map<String, String> MapHeader,
                                            @Path("departmentID") int departmentID , @Query("appOrganizationID") Integer appOrganizationID );

    @GET("organization/branch/{departmentID}?temp=true&v=3")
    Call<BaseDialogResponse<Supplier, CustomDialog>> GetBranch(@HeaderMap Map<String, String> MapHeader,
                                                               @Path("departmentID") int departmentID ,
                                                               @Query("appOrganizationID") Integer appOrganizationID,
                                                               @Query("timeStamp") Long lastTimeStamp
    );

}
