/*
 * Declares organization-related HTTP endpoints as a Retrofit service interface. Retrofit builds
 * the implementation at runtime, and each method returns a Call that sends nothing until the
 * caller executes or enqueues it; a Call runs once, so it must be cloned to retry. Every method
 * takes a header map that applies to that one request only, so the caller must supply any common
 * headers each time. Most paths resolve against the client's base URL, while the @Url methods take
 * their target from the caller. Several methods share a path and differ only in the query
 * parameters they add.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.CallWaiterRequest;
import com.braralin.www.begourmet.api.CallWaiterResponse;
import com.braralin.www.begourmet.api.FollowAccount;
import com.braralin.www.begourmet.api.FollowRequest;
import com.braralin.www.begourmet.api.FollowResponse;
import com.braralin.www.begourmet.api.NotificationRequest;
import com.braralin.www.begourmet.api.NotificationResponse;
import com.braralin.www.begourmet.api.OrganizationAttributes;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.QRCodeResponse;
import com.braralin.www.begourmet.api.Question;
import com.braralin.www.begourmet.api.QuestionOrganizationRequest;
import com.braralin.www.begourmet.api.QuestionResponse;
import com.braralin.www.begourmet.api.Tables;
import com.braralin.www.begourmet.api.WaiterConfirmationRequest;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.Employee;
import com.braralin.www.begourmet.api.entities.OrganizationScheduler;
import com.braralin.www.begourmet.api.entities.Reservation;
import com.braralin.www.begourmet.api.entities.Review;
import com.braralin.www.begourmet.api.entities.ReviewOrganization;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorCompany;
import com.braralin.www.begourmet.api.entities.partials.ReservationPartial;
import com.braralin.www.begourmet.ui.EmployeeShift;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Implemented by Retrofit when the interface is passed to Retrofit.create; the annotations below
 * are the whole contract, so a renamed path or query key changes the request sent without any
 * compile error.
 */
public interface OrganizationClient {

    @GET
    Call<List<Question>> getQuestions(@HeaderMap Map<String, String> headerMap, @Url String url);

    /**
     * Like getQuestions, the caller builds the whole address, so any paging or id must already be
     * in the url string.
     */
    @GET
    Call<List<FollowAccount>> getFollowers(@HeaderMap Map<String, String> headerMap, @Url String url);

    @GET("organization/{organizationID}/reservations/availability?v=3")
    Call<List<OrganizationScheduler>> getReservationAvailability(@HeaderMap Map<String, String> headerMap,
                                                                 @Path("organizationID") int organizationID,
                                                                 @Query("reservationTypeID") int reservationTypeID,
                                                                 @Query("departmentIDs") String departmentIDs,
                                                                 @Query("date") long date,
                                                                 @Query("capacity") Integer capacity);

    /**
     * organizationID is a primitive int, so it is always in the query, even when it is 0.
     */
    @GET("organization/sales-partners")
    Call<List<Supplier>> GetSalesPartners(@HeaderMap Map<String, String> headerMap,
                                          @Query("organizationID") int organizationID);

    /**
     * Uses the same path as GetDeliveryPartnersWithPrices; this one sends only the organization
     * id.
     */
    @GET("organization/delivery-partners")
    Call<List<DeliveryProcessorCompany>> GetDeliveryPartners(@HeaderMap Map<String, String> headerMap,
                                                             @Query("organizationID") int organizationID);

    /**
     * Adds the two time values, which are always sent as longs, and an order request id that is
     * dropped from the query when null.
     */
    @GET("organization/delivery-partners")
    Call<List<DeliveryProcessorCompany>> GetDeliveryPartnersWithPrices(@HeaderMap Map<String, String> headerMap,
                                                                       @Query("organizationID") int organizationID,
                                                                       @Query("articleOrderRequestID") Integer articleOrderRequestID,
                                                                       @Query("pickupTime") long pickupTime,
                                                                       @Query("deliveryTime") long deliveryTime);

    /**
     * The longitude goes out under the key long. A null organizationID is omitted, but lat and
     * longitude are primitives and always sent.
     */
    @GET("organization/partners")
    Call<List<Supplier>> GetPartners(@HeaderMap Map<String, String> headerMap, @Query("organizationID") Integer organizationID, @Query("lat") double lat, @Query("long") double longitude);


    /**
     * Takes the same parameters as GetPartners on a different path, so the same null and primitive
     * rules hold.
     */
    @GET("organization/children/companies")
    Call<List<Supplier>> GetChildrenCompanies(@HeaderMap Map<String, String> headerMap, @Query("organizationID") Integer organizationID, @Query("lat") double lat, @Query("long") double longitude);

    /**
     * Takes no query, so what comes back depends only on the headers the caller passes.
     */
    @GET("organization/holding/companies")
    Call<List<Supplier>> GetHoldingCompanies(@HeaderMap Map<String, String> headerMap);

    /**
     * Returns Supplier items even though the method name mentions departments; callers read them
     * as Supplier.
     */
    @GET("organization/employee-descendents")
    Call<List<Supplier>> GetEmployeeDepartments(@HeaderMap Map<String, String> headerMap);

    /**
     * Three overloads call the same path; Java picks one by argument count, and each adds one more
     * query key to the one before.
     */
    @GET("organization/active-employees")
    Call<List<Employee>> GetActiveEmployees(@HeaderMap Map<String, String> headerMap, @Query("organizationID") int organizationID);

    @GET("organization/active-employees")
    Call<List<Employee>> GetActiveEmployees(@HeaderMap Map<String, String> headerMap,
                                            @Query("organizationID") int organizationID,
                                            @Query("userTypeID") int userTypeID);

    /**
     * status is a String, so a null value leaves it out of the query while the two ints are still
     * sent.
     */
    @GET("organization/active-employees")
    Call<List<Employee>> GetActiveEmployees(@HeaderMap Map<String, String> headerMap,
                                            @Query("organizationID") int organizationID,
                                            @Query("userTypeID") int userTypeID,
                                            @Query("status") String status);

    /**
     * The temp=true query is fixed in the path and sent on every call.
     */
    @GET("organization/employee-cashing-register?temp=true")
    Call<List<Tables>> GetTables(@HeaderMap Map<String, String> headerMap);

    /**
     * Uses PUT with a fixed v=2. It sends a ReservationPartial and gets back a wrapper that holds
     * the reservation together with a dialog.
     */
    @PUT("organization/reservation?v=2")
    Call<BaseDialogResponse<Reservation, CustomDialog>> CreateReservation(@HeaderMap Map<String, String> headerMap,
                                                                          @Body ReservationPartial reservation);

    /**
     * Accept, reject, cancel and commit below share one form: a POST of the full Reservation to a
     * distinct sub-path, returning it wrapped in BaseResponse.
     */
    @POST("organization/reservation/accept")
    Call<BaseResponse<Reservation>> AcceptReservation(@HeaderMap Map<String, String> headerMap,
                                                      @Body Reservation reservation);

    @POST("organization/reservation/reject")
    Call<BaseResponse<Reservation>> RejectReservation(@HeaderMap Map<String, String> headerMap,
                                                      @Body Reservation reservation);

    @POST("organization/reservation/cancel")
    Call<BaseResponse<Reservation>> CancelReservation(@HeaderMap Map<String, String> headerMap,
                                                      @Body Reservation reservation);

    @POST("organization/reservation/commit")
    Call<BaseResponse<Reservation>> CommitReservation(@HeaderMap Map<String, String> headerMap,
                                                      @Body Reservation reservation);

    /**
     * Puts the organization id into the path. The dates are plain strings, so the caller formats
     * them; null string values are left out.
     */
    @GET("organization/{organizationID}/reservations?v=1")
    Call<List<Reservation>> getReservations(@HeaderMap Map<String, String> headerMap,
                                            @Path("organizationID") int organizationID,
                                            @Query("departmentID") String departmentID,
                                            @Query("startDate") String startDate,
                                            @Query("endDate") String endDate);

    /**
     * This overload has no organization in the path and adds status, filter, sort and paging.
     * status is an int and is always sent, while a null take or skip is omitted.
     */
    @GET("organization/reservations?v=1")
    Call<List<Reservation>> getReservations(@HeaderMap Map<String, String> headerMap,
                                            @Query("departmentID") String departmentID,
                                            @Query("status") int status,
                                            @Query("filter") String filter,
                                            @Query("startDate") String startDate,
                                            @Query("endDate") String endDate,
                                            @Query("sort") String sort,
                                            @Query("take") Integer take,
                                            @Query("skip") Integer skip);

    /**
     * Uses the nested EmployeeShift.EmployeeShiftBody type from the ui package as the request
     * body.
     */
    @POST("organization/employee-shift")
    Call<BaseResponse> SaveEmployeeShift(@HeaderMap Map<String, String> headerMap,
                                         @Body EmployeeShift.EmployeeShiftBody employeeShiftBody);

    /**
     * Shares CallWaiterResponse as its reply type with WaiterPayment and CallWaiter.
     */
    @POST("organization/waiter-confirmation")
    Call<CallWaiterResponse> WaiterConfirmation(@HeaderMap Map<String, String> headerMap,
                                                @Body WaiterConfirmationRequest waiterConfirmationRequest);

    /**
     * Overloaded with the method below; which request goes out depends on the body type, and it
     * picks both the path and the reply type.
     */
    @POST("organization/waiter-payment")
    Call<CallWaiterResponse> WaiterPayment(@HeaderMap Map<String, String> headerMap,
                                           @Body CallWaiterRequest callWaiterRequest);

    /**
     * The fully qualified Reservation is the same class as the imported one. This overload posts
     * to the reservation sub-path and returns a raw BaseResponse.
     */
    @POST("organization/reservation/waiter-payment")
    Call<BaseResponse> WaiterPayment(@HeaderMap Map<String, String> headerMap,
                                     @Body com.braralin.www.begourmet.api.entities.Reservation reservation);

    /**
     * Takes the same request type as the first WaiterPayment but posts to a different path.
     */
    @POST("organization/call-waiter")
    Call<CallWaiterResponse> CallWaiter(@HeaderMap Map<String, String> headerMap,
                                        @Body CallWaiterRequest callWaiterRequest);

    /**
     * The singular and plural view endpoints take the same request type and differ only in the
     * path.
     */
    @POST("organization/notification/view")
    Call<NotificationResponse> UpdateNotification(@HeaderMap Map<String, String> headerMap,
                                                  @Body NotificationRequest request);

    @POST("organization/notifications/view")
    Call<NotificationResponse> UpdateNotifications(@HeaderMap Map<String, String> headerMap,
                                                   @Body NotificationRequest request);

    /**
     * All four filters are boxed types, so any passed as null is left out of the query.
     */
    @GET("organization/notifications/active")
    Call<List<UserNotification>> GetActiveNotifications(@HeaderMap Map<String, String> headerMap,
                                                        @Query("take") Integer take,
                                                        @Query("skip") Integer skip,
                                                        @Query("event") String event,
                                                        @Query("notificationTypeID") Integer notificationTypeID);

    @POST("organization/review")
    Call<BaseResponse> PostReview(@HeaderMap Map<String, String> headerMap,
                                  @Body ReviewOrganization body);

    /**
     * Returns a bare Boolean, so the response body has to convert to a single boolean value.
     */
    @GET
    Call<Boolean> getFollow(@HeaderMap Map<String, String> headerMap, @Url String url);

    /**
     * Follow and UnFollow post the same FollowRequest body to paired paths.
     */
    @POST("organization/follow")
    Call<FollowResponse> Follow(@HeaderMap Map<String, String> headerMap, @Body FollowRequest followRequest);

    @POST("organization/unfollow")
    Call<FollowResponse> UnFollow(@HeaderMap Map<String, String> headerMap, @Body FollowRequest followRequest);

    /**
     * Returns a QuestionResponse, unlike getQuestions, which returns a list.
     */
    @POST("organization/ask")
    Call<QuestionResponse> PostQuestion(@HeaderMap Map<String, String> headerMap, @Body QuestionOrganizationRequest questionRequest);

    /**
     * This path has no organization prefix; it is its own top-level path.
     */
    @GET("organization-attributes")
    Call<OrganizationAttributes> GetOrganizationAttributes(@HeaderMap Map<String, String> headerMap);

    /**
     * Sorting is fixed to DESC by the path. A null take or skip is omitted, which leaves paging to
     * the server.
     */
    @GET("organization/reviews/{organizationID}?sort=DESC")
    Call<List<Review>> getReviews(
            @HeaderMap Map<String, String> headerMap,
            @Path("organizationID") int organizationID,
            @Query("take") Integer take,
            @Query("skip") Integer skip
            );

    /**
     * Posts to a top-level qrcode path outside the organization prefix.
     */
    @POST("qrcode")
    Call<QRCodeResponse> GenerateQRCode(@HeaderMap Map<String, String> headerMap, @Body QRCode qrCode);
}
