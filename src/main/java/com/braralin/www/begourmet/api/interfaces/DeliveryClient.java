/*
 * Retrofit declarations for delivery endpoints. Each method builds a Call against a path relative
 * to the Retrofit base URL and adds the caller's header map to every request. Nothing is sent
 * until the Call is executed or enqueued, and a Call runs only once, so a retry needs a clone.
 * Listing endpoints return OrderRequestGrouped, while state-changing endpoints post an
 * OrderRequest or DeliveryProcessorRequest body and receive a BaseResponse wrapper.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.LocationDeliveryBoy;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrderRequestGrouped;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorCost;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorRequest;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DeliveryClient {
    @GET("delivery/order-requests?v=2")
    Call<OrderRequestGrouped> GetOrderRequests(@HeaderMap Map<String, String> headers,
                                               @Query("take") Integer take, @Query("skip") Integer skip,
                                               @Query("statusID") Integer status, @Query("filter") String filter,
                                               @Query("operationMode") String operationMode,
                                               @Query("startDate") Long startDate, @Query("endDate") Long endDate);

    /**
     * Same path and fixed parameters as DeliveryActiveOrders; the two requests differ only in
     * sending assignRequest versus assignedOrders.
     */
    @GET("delivery/order-requests?temp=true&v=2")
    Call<OrderRequestGrouped> DeliveryPendingOrders(@HeaderMap Map<String, String> headers,
                                                    @Query("take") Integer take, @Query("skip") Integer skip,
                                                    @Query("statusID") Integer statusID, @Query("filter") String filter,
                                                    @Query("operationMode") String operationMode,
                                                    @Query("assignRequest") Boolean assignRequest);

    @GET("delivery/order-requests?temp=true&v=2")
    Call<OrderRequestGrouped> DeliveryActiveOrders(@HeaderMap Map<String, String> headers,
                                                   @Query("take") Integer take, @Query("skip") Integer skip,
                                                   @Query("statusID") Integer statusID, @Query("filter") String filter,
                                                   @Query("operationMode") String operationMode,
                                                   @Query("assignedOrders") Boolean assignedOrders);

    /**
     * The order lifecycle posts below each send the whole OrderRequest as the body, serialized by
     * Retrofit's converter, and read an OrderRequest back inside BaseResponse.
     */
    @POST("delivery/create-order")
    Call<BaseResponse<OrderRequest>> CreateOrder(@HeaderMap Map<String, String> headers,
                                                 @Body OrderRequest orderRequest);

    @POST("delivery/edit-order")
    Call<BaseResponse<OrderRequest>> EditOrder(@HeaderMap Map<String, String> headers,
                                               @Body OrderRequest orderRequest);

    @POST("delivery/commit-order")
    Call<BaseResponse<OrderRequest>> CommitOrder(@HeaderMap Map<String, String> headers,
                                                 @Body OrderRequest orderRequest);

    @POST("delivery/cancel-order")
    Call<BaseResponse<OrderRequest>> CancelOrder(@HeaderMap Map<String, String> headers,
                                                 @Body OrderRequest orderRequest);

    @POST("delivery/pickup-order")
    Call<BaseResponse<OrderRequest>> PickupOrder(@HeaderMap Map<String, String> headers,
                                                 @Body OrderRequest orderRequest);

    @POST("delivery/deliver-order")
    Call<BaseResponse<OrderRequest>> DeliverOrder(@HeaderMap Map<String, String> headers,
                                                  @Body OrderRequest orderRequest);

    /**
     * Request-level calls mix body types: create and cancel take an OrderRequest, while edit takes
     * a DeliveryProcessorRequest. The edit and cancel paths also carry v=1.
     */
    @POST("delivery/create-request")
    Call<BaseResponse<OrderRequest>> CreateDeliveryRequest(@HeaderMap Map<String, String> headers,
                                                           @Body OrderRequest orderRequest);

    @POST("delivery/edit-request?v=1")
    Call<BaseResponse<OrderRequest>> EditDeliveryRequest(@HeaderMap Map<String, String> headers,
                                                         @Body DeliveryProcessorRequest orderRequest);

    @POST("delivery/cancel-request?v=1")
    Call<BaseResponse<OrderRequest>> CancelDeliveryRequest(@HeaderMap Map<String, String> headers,
                                                           @Body OrderRequest orderRequest);

    /**
     * The assignment calls all post a DeliveryProcessorRequest and share the BaseResponse of
     * OrderRequest result type.
     */
    @POST("delivery/assign-request")
    Call<BaseResponse<OrderRequest>> AssignRequest(@HeaderMap Map<String, String> headers,
                                                   @Body DeliveryProcessorRequest orderRequest);

    @POST("delivery/edit-assign")
    Call<BaseResponse<OrderRequest>> EditAssignRequest(@HeaderMap Map<String, String> headers,
                                                       @Body DeliveryProcessorRequest orderRequest);

    @POST("delivery/cancel-assign")
    Call<BaseResponse<OrderRequest>> CancelAssign(@HeaderMap Map<String, String> headers,
                                                  @Body DeliveryProcessorRequest orderRequest);

    /**
     * Accept and reject use a raw BaseResponse, so the payload type is left unspecified at compile
     * time.
     */
    @POST("delivery/accept-request")
    Call<BaseResponse> AcceptRequest(@HeaderMap Map<String, String> headers,
                                     @Body DeliveryProcessorRequest orderRequest);

    @POST("delivery/reject-request")
    Call<BaseResponse> RejectRequest(@HeaderMap Map<String, String> headers,
                                     @Body DeliveryProcessorRequest orderRequest);

    /**
     * Posts the same request type used for assignment and returns a DeliveryProcessorCost inside
     * BaseResponse.
     */
    @POST("delivery/compute-price")
    Call<BaseResponse<DeliveryProcessorCost>> ComputePrice(@HeaderMap Map<String, String> headers,
                                                           @Body DeliveryProcessorRequest orderRequest);

    /**
     * Returns a LocationDeliveryBoy for the articleOrderRequestID sent as a query parameter.
     */
    @GET("delivery/location")
    Call<BaseResponse<LocationDeliveryBoy>> DeliveryBoyLocation(@HeaderMap Map<String, String> headers,
                                                                @Query("articleOrderRequestID") Integer orderRequestID);

    /**
     * Shares the delivery/location path with the GET above, so only the HTTP method and the body
     * separate the two calls.
     */
    @POST("delivery/location")
    Call<BaseResponse> UpdateLocation(@HeaderMap Map<String, String> headers,
                                      @Body DeliveryProcessorRequest request);
}
