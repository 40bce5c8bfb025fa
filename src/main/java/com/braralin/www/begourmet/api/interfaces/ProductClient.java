/*
 * Declares the Retrofit endpoints for catalogue listings, order requests and their item lines,
 * order and item status changes, payments, reviews and questions. Each path is resolved against
 * the base URL of the Retrofit instance that builds this interface. Every method takes a header
 * map from the caller, which is added to that one request only, and returns a Call. The Call sends
 * nothing until execute or enqueue runs, and it can run only once, so a retry needs clone. Replies
 * become the declared types through the converters registered on that Retrofit instance, and the
 * interface keeps no state of its own.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.CancelOrderRequest;
import com.braralin.www.begourmet.api.CancelOrderResponse;
import com.braralin.www.begourmet.api.CategoryListResponse;
import com.braralin.www.begourmet.api.CommitOrderRequest;
import com.braralin.www.begourmet.api.DeleteArticleRequest;
import com.braralin.www.begourmet.api.ManageArticlesResponse;
import com.braralin.www.begourmet.api.OrderRequestDetailsCommit;
import com.braralin.www.begourmet.api.Payment.EuPlatescRecurrentRequest;
import com.braralin.www.begourmet.api.Payment.EuPlatescRecurrentResponse;
import com.braralin.www.begourmet.api.Payment.EuPlatescRequest;
import com.braralin.www.begourmet.api.Payment.EuPlatescResponse;
import com.braralin.www.begourmet.api.Payment.OrderResponse;
import com.braralin.www.begourmet.api.Payment.PayLoad;
import com.braralin.www.begourmet.api.Payment.PaymentOrder;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeRequest;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeResponse;
import com.braralin.www.begourmet.api.PendingOrdersStatusRequest;
import com.braralin.www.begourmet.api.PrintOrder;
import com.braralin.www.begourmet.api.Question;
import com.braralin.www.begourmet.api.QuestionRequest;
import com.braralin.www.begourmet.api.QuestionResponse;
import com.braralin.www.begourmet.api.WalletPaymentRequest;
import com.braralin.www.begourmet.api.WalletPaymentResponse;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetailReplace;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrderRequestGrouped;
import com.braralin.www.begourmet.api.entities.OrderRequestPayment;
import com.braralin.www.begourmet.api.entities.PaymentQrCode;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.RelatedArticles;
import com.braralin.www.begourmet.api.entities.Review;
import com.braralin.www.begourmet.api.entities.ReviewRequest;
import com.braralin.www.begourmet.api.entities.ReviewResponse;
import com.braralin.www.begourmet.api.entities.partials.ArticleOrderRequestPartial;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Several methods share one path and differ only in the parameters they send. Retrofit builds a
 * separate request template for each overload, so a change to one overload does not carry over to
 * its siblings.
 */
public interface ProductClient {
    /**
     * Fixed query text in the path, such as temp and v, is kept, and the annotated parameters are
     * appended after it. maxProducts is sent as take and minProducts as skip, so page 3 at 20
     * items per page passes 20 and 40. The primitive parameters are always sent. lastTimeStamp is
     * left out of the URL when null, because Retrofit omits null query values.
     */
    @GET("article/list?temp=true&v=2")
    Call<List<Product>> GetPromotionArticles(@HeaderMap Map<String, String> MapHeader,
                                             @Query("promotionCategory") int promotionCategory,
                                             @Query("promotion") boolean promotion,
                                             @Query("lat") double latitude,
                                             @Query("long") double longitude,
                                             @Query("distance") int distance,
                                             @Query("take") int maxProducts,
                                             @Query("skip") int minProducts,
                                             @Query("timeStamp") Long lastTimeStamp);

    /**
     * The argument named promotionCategory travels under the query name category, not
     * promotionCategory.
     */
    @GET("article/category-list")
    Call<List<CategoryListResponse>> CategoryList(@HeaderMap Map<String, String> MapHeader,
                                                  @Query("category") int promotionCategory);

    /**
     * Searches the same list path as the promotion call. The boxed and String filters are dropped
     * from the URL when null, so null leaves a filter unset: priceFrom "10" with priceTo null
     * sends only priceFrom=10. Price and calorie bounds travel as strings, so their formatting is
     * up to the caller.
     */
    @GET("article/list?temp=true&v=2")
    Call<List<Product>> GetSearchArticles(@HeaderMap Map<String, String> MapHeader,
                                          @Query("category") int searchCategory,
                                          @Query("tags") String tags,
                                          @Query("lat") double latitude,
                                          @Query("long") double longitude,
                                          @Query("distance") Integer distance,
                                          @Query("filter") String filterString,
                                          @Query("priceFrom") String priceFrom,
                                          @Query("priceTo") String priceTo,
                                          @Query("take") int maxProducts,
                                          @Query("skip") int minProducts,
                                          @Query("timeStamp") Long lastTimeStamp,
                                          @Query("dietary") String sDietary,
                                          @Query("allergies") String sAllergies,
                                          @Query("calorieFrom") String sCalorieFrom,
                                          @Query("calorieTo") String sCalorieTo);

    /**
     * organization_id is the only filter that is always sent, since it is a primitive int.
     * Category, article type, partner, timestamp and operation mode are omitted when null. This
     * path uses v=1, while the general article list uses v=2.
     */
    @GET("article/organization/list?temp=true&v=1")
    Call<List<Product>> GetOrganizationArticles(@HeaderMap Map<String, String> MapHeader,
                                                @Query("category") Integer article_category_id,
                                                @Query("articleTypeID") Integer article_type_id,
                                                @Query("organizationID") int organization_id,
                                                @Query("partnerID") Integer partner_id,
                                                @Query("timeStamp") Long lastTimeStamp,
                                                @Query("operationMode") String operationMode);

    /**
     * Takes the same parameters as the organization article list plus articleID, but the reply is
     * parsed as RelatedArticles items instead of Product.
     */
    @GET("article/related-articles?temp=true&v=2")
    Call<List<RelatedArticles>> GetRelatedArticles(@HeaderMap Map<String, String> MapHeader,
                                                @Query("articleID") Integer article_id,
                                                @Query("category") Integer article_category_id,
                                                @Query("articleTypeID") Integer article_type_id,
                                                @Query("organizationID") int organization_id,
                                                @Query("partnerID") Integer partner_id,
                                                @Query("timeStamp") Long lastTimeStamp,
                                                @Query("operationMode") String operationMode);

    /**
     * This overload always sends organizationID, so a value of 0 still goes out as
     * organizationID=0.
     */
    @GET("article/user/order-request")
    Call<OrderRequest> GetOpenOrder(@HeaderMap Map<String, String> MapHeader,
                                    @Query("organizationID") int organizationID);

    /**
     * Sends no query at all, unlike the overload above.
     */
    @GET("article/user/order-request")
    Call<OrderRequest> GetOpenOrder(@HeaderMap Map<String, String> MapHeader);

    /**
     * articleOrderRequestID is a primitive int, so it is always present in the URL.
     */
    @GET("article/order-request?v=1")
    Call<OrderRequest> GetOrder(@HeaderMap Map<String, String> MapHeader,
                                    @Query("articleOrderRequestID") int articleOrderRequestID);

    @GET("article/order-request-details?v=1")
    Call<List<ArticleOrderRequestDetails>> GetOrderArticles(@HeaderMap Map<String, String> MapHeader,
                                                            @Query("articleOrderRequestID") int articleOrderRequestID);

    /**
     * Same query as GetOrderArticles, sent to the received-order-request-details path, which is a
     * separate endpoint.
     */
    @GET("article/received-order-request-details?v=1")
    Call<List<ArticleOrderRequestDetails>> GetFullOrderArticles(@HeaderMap Map<String, String> MapHeader,
                                                                @Query("articleOrderRequestID") int articleOrderRequestID);

    /**
     * Builds exactly the same request as GetOrderArticles: same path, same version, same query.
     * Either method returns the same data.
     */
    @GET("article/order-request-details?v=1")
    Call<List<ArticleOrderRequestDetails>> GetArticleOrderRequestDetails(@HeaderMap Map<String, String> MapHeader,
                                                            @Query("articleOrderRequestID") int articleOrderRequestID);

    @HTTP(method = "DELETE", path = "article/order-request-detail", hasBody = true)
    Call<ManageArticlesResponse> DeleteArticle(@HeaderMap Map<String, String> MapHeader,
                                               @Body DeleteArticleRequest deleteArticle);

    /**
     * Posts a single item line. The reply carries the whole OrderRequest inside BaseResponse, so
     * the caller can refresh the order from the reply.
     */
    @POST("article/order-request-detail")
    Call<BaseResponse<OrderRequest>> ManageArticle(@HeaderMap Map<String, String> MapHeader,
                                               @Body ArticleOrderRequestDetails manageArticle);

    /**
     * A PUT of a complete OrderRequest to the plural details path at v=4. By contrast,
     * ManageArticle posts one line to the singular path.
     */
    @PUT("article/order-request-details?v=4")
    Call<BaseResponse<OrderRequest>> AddArticlesFull(@HeaderMap Map<String, String> MapHeader,
                                               @Body OrderRequest orderRequest);

    @POST("article/order-request-detail/replace?v=4")
    Call<BaseResponse> ReplaceArticleOrderRequestDetail(@HeaderMap Map<String, String> MapHeader,
                                               @Body ArticleOrderRequestDetailReplace orderRequest);

    /**
     * The body is an ArticleOrderRequestPartial, while the reply is parsed as a full OrderRequest.
     */
    @POST("article/order-request/calculate?v=1")
    Call<BaseResponse<OrderRequest>> CalculateOrder(@HeaderMap Map<String, String> MapHeader,
                                                    @Body ArticleOrderRequestPartial orderRequest);

    /**
     * EuPlatescNew posts to the -payment path and EuPlatescRecurrent to the -pay path. The two
     * paths differ only in their ending, so each request type must stay paired with its own path.
     */
    @POST("article/euplatesc-payment")
    Call<EuPlatescResponse> EuPlatescNew(@HeaderMap Map<String, String> MapHeader,
                                         @Body EuPlatescRequest euPlatescRequest);

    @POST("article/euplatesc-pay")
    Call<EuPlatescRecurrentResponse> EuPlatescRecurrent(@HeaderMap Map<String, String> MapHeader,
                                         @Body EuPlatescRecurrentRequest euPlatescRecurrentRequest);

    /**
     * The reply type BaseDialogResponse declares a CustomDialog next to the WalletPaymentResponse
     * payload.
     */
    @POST("article/payment")
    Call<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> WalletPayment(@HeaderMap Map<String, String> MapHeader,
                                                                                @Body WalletPaymentRequest walletPaymentRequest);

    /**
     * WaiterPayment and PartialPayment both send a full OrderRequest. They differ in path and in
     * reply wrapper: this one declares a CustomDialog, and PartialPayment uses BaseResponse.
     */
    @POST("article/order-request/waiter-payment")
    Call<BaseDialogResponse<OrderRequest, CustomDialog>> WaiterPayment(@HeaderMap Map<String, String> MapHeader,
                                                                       @Body OrderRequest order);

    @POST("article/partial-payment")
    Call<BaseResponse<OrderRequest>> PartialPayment(@HeaderMap Map<String, String> MapHeader,
                                                  @Body OrderRequest order);

    /**
     * The nine order-level status calls from here to CommitPendingOrder post the same
     * PendingOrdersStatusRequest and parse the same OrderResponse. Only the last path segment
     * changes: reject, cancel, accept, process, processed, assign, pickup, delivery, commit.
     */
    @POST("article/order-request-details/reject")
    Call<OrderResponse> RejectPendingOrder(@HeaderMap Map<String, String> MapHeader,
                                       @Body PendingOrdersStatusRequest pendingOrdersStatusRequest);

    @POST("article/order-request-details/cancel")
    Call<OrderResponse> CancelPendingOrder(@HeaderMap Map<String, String> MapHeader,
                                       @Body PendingOrdersStatusRequest pendingOrdersStatusRequest);

    @POST("article/order-request-details/accept")
    Call<OrderResponse> AcceptPendingOrder(@HeaderMap Map<String, String> MapHeader,
                                           @Body PendingOrdersStatusRequest pendingOrdersStatusRequest);

    /**
     * The segments process and processed are two different endpoints. ProcessedPendingOrder uses
     * the other one.
     */
    @POST("article/order-request-details/process")
    Call<OrderResponse> ProcessingPendingOrder(@HeaderMap Map<String, String> MapHeader,
                                               @Body PendingOrdersStatusRequest pendingOrdersStatusRequest);

    @POST("article/order-request-details/processed")
    Call<OrderResponse> ProcessedPendingOrder(@HeaderMap Map<String, String> MapHeader,
                                              @Body PendingOrdersStatusRequest pendingOrdersStatusRequest);

    @POST("article/order-request-details/assign")
    Call<OrderResponse> AssignPendingOrder(@HeaderMap Map<String, String> MapHeader,
                                           @Body PendingOrdersStatusRequest pendingOrdersStatusRequest);

    @POST("article/order-request-details/pickup")
    Call<OrderResponse> PickupPendingOrder(@HeaderMap Map<String, String> MapHeader,
                                           @Body PendingOrdersStatusRequest pendingOrdersStatusRequest);

    @POST("article/order-request-details/delivery")
    Call<OrderResponse> DeliveryPendingOrder(@HeaderMap Map<String, String> MapHeader,
                                             @Body PendingOrdersStatusRequest pendingOrdersStatusRequest);

    @POST("article/order-request-details/commit")
    Call<OrderResponse> CommitPendingOrder(@HeaderMap Map<String, String> MapHeader,
                                           @Body PendingOrdersStatusRequest pendingOrdersStatusRequest);

    /**
     * CreateOrder and UpdateOrder post the same body type to the same path and version. The only
     * difference is the declared reply (BaseDialogResponse here, BaseResponse there), so the
     * method chosen decides how the reply is parsed.
     */
    @POST("article/order-request?v=4")
    Call<BaseDialogResponse<OrderRequest, CustomDialog>> CreateOrder(@HeaderMap Map<String, String> MapHeader,
                                                                     @Body OrderRequest order);

    /**
     * The item-level status calls use the singular order-request-detail path and send one
     * ArticleOrderRequestDetails. Reject, cancel, accept, process and processed follow here, and
     * commit comes later as CommitPendingOrderDetail.
     */
    @POST("article/order-request-detail/reject")
    Call<OrderResponse> RejectPendingOrderDetail(@HeaderMap Map<String, String> MapHeader,
                                             @Body ArticleOrderRequestDetails articleOrderRequestDetails);

    @POST("article/order-request-detail/cancel")
    Call<OrderResponse> CancelPendingOrderDetail(@HeaderMap Map<String, String> MapHeader,
                                             @Body ArticleOrderRequestDetails articleOrderRequestDetails);

    @POST("article/order-request-detail/accept")
    Call<OrderResponse> AcceptPendingOrderDetail(@HeaderMap Map<String, String> MapHeader,
                                             @Body ArticleOrderRequestDetails articleOrderRequestDetails);

    @POST("article/order-request-detail/process")
    Call<OrderResponse> ProcessingPendingOrderDetail(@HeaderMap Map<String, String> MapHeader,
                                                     @Body ArticleOrderRequestDetails articleOrderRequestDetails);

    @POST("article/order-request-detail/processed")
    Call<OrderResponse> ProcessedPendingOrderDetail(@HeaderMap Map<String, String> MapHeader,
                                                @Body ArticleOrderRequestDetails articleOrderRequestDetails);

    @POST("article/order-request?v=4")
    Call<BaseResponse<OrderRequest>> UpdateOrder(@HeaderMap Map<String, String> MapHeader,
                                                 @Body OrderRequest order);

    /**
     * CommitOrder, PickupOrder and DeliveryOrder all send a CommitOrderRequest. Only the commit
     * path carries v=1, and only DeliveryOrder declares BaseResponse with no payload type.
     */
    @POST("article/commit-order-request?v=1")
    Call<BaseResponse<OrderRequest>> CommitOrder(@HeaderMap Map<String, String> MapHeader,
                                                 @Body CommitOrderRequest commitOrderRequest);

    @POST("article/pickup-order-request")
    Call<BaseResponse<OrderRequest>> PickupOrder(@HeaderMap Map<String, String> MapHeader,
                                                 @Body CommitOrderRequest commitOrderRequest);

    @POST("article/deliver-order-request")
    Call<BaseResponse> DeliveryOrder(@HeaderMap Map<String, String> MapHeader,
                                                 @Body CommitOrderRequest commitOrderRequest);

    /**
     * CancelOrder sends a whole OrderRequest. SuspendOrder, below it, sends a CancelOrderRequest
     * and parses a CancelOrderResponse.
     */
    @POST("article/cancel-order-request?v=1")
    Call<BaseResponse> CancelOrder(@HeaderMap Map<String, String> MapHeader,
                                             @Body OrderRequest order);

    @POST("article/suspend-order-request?v=1")
    Call<CancelOrderResponse> SuspendOrder(@HeaderMap Map<String, String> MapHeader,
                                           @Body CancelOrderRequest order);

    /**
     * Questions and reviews are posted here. Reading them goes through getQuestions and getReviews
     * at the end, which take a full URL instead of query parameters.
     */
    @POST("article/ask")
    Call<QuestionResponse> PostQuestion(@HeaderMap Map<String, String> MapHeader,
                                        @Body QuestionRequest questionRequest);

    @POST("article/review")
    Call<ReviewResponse> PostReview(@HeaderMap Map<String, String> MapHeader,
                                    @Body ReviewRequest reviewRequest);

    /**
     * Posts a PaymentOrder to article/order. The reply's payload is parsed as PayLoad.
     */
    @POST("article/order")
    Call<BaseResponse<PayLoad>> InitializePayment(@HeaderMap Map<String, String> MapHeader,
                                        @Body PaymentOrder paymentOrder);

    @HTTP(method = "DELETE", path = "article/payment", hasBody = true)
    Call<BaseResponse> DeletePayment(@HeaderMap Map<String, String> MapHeader,
                                             @Body OrderRequestPayment orderRequestPayment);

    /**
     * Every parameter is boxed, so any of them may be null and is then omitted from the URL.
     * startDate and endDate are Long values, written into the query as plain decimal digits.
     */
    @GET("article/order-requests?temp=true&v=1")
    Call<List<OrderRequest>> GetOrderRequests(@HeaderMap Map<String, String> MapHeader,
                                              @Query("take") Integer take,
                                              @Query("skip") Integer skip,
                                              @Query("statusID") Integer statusID,
                                              @Query("filter") String filterString,
                                              @Query("operationMode") String operationMode,
                                              @Query("startDate") Long startDate,
                                              @Query("endDate") Long endDate);

    /**
     * Three overloads target the grouped endpoint, and each parses a single OrderRequestGrouped
     * object rather than a list. This one sends the full filter set. The others send filter alone,
     * or filter with departmentID.
     */
    @GET("article/grouped-order-requests?temp=true&v=2")
    Call<OrderRequestGrouped> ActiveRequestsOrders(@HeaderMap Map<String, String> MapHeader,
                                              @Query("take") Integer take,
                                              @Query("skip") Integer skip,
                                              @Query("statusID") Integer statusID,
                                              @Query("filter") String filterString,
                                              @Query("operationMode") String operationMode,
                                              @Query("startDate") Long startDate,
                                              @Query("endDate") Long endDate);

    /**
     * Sends only filter. Passing null therefore yields the bare grouped request with just temp and
     * v.
     */
    @GET("article/grouped-order-requests?temp=true&v=2")
    Call<OrderRequestGrouped> ActiveRequestsOrders(@HeaderMap Map<String, String> MapHeader,
                                              @Query("filter") String filterString);

    @GET("article/grouped-order-requests?temp=true&v=2")
    Call<OrderRequestGrouped> ActiveRequestsOrders(@HeaderMap Map<String, String> MapHeader,
                                              @Query("filter") String filterString,
                                              @Query("departmentID") Integer departmentID);

    /**
     * take is a primitive int here and always sent. skip and the other filters are omitted when
     * null.
     */
    @GET("article/closed-order-requests")
    Call<List<OrderRequest>> ClosedRequests(@HeaderMap Map<String, String> MapHeader,
                                       @Query("departmentID") Integer departmentID,
                                       @Query("statusID") Integer statusID,
                                       @Query("operationMode") String operationMode,
                                       @Query("assignedOrders") Boolean assignedOrders,
                                       @Query("take") int take,
                                       @Query("skip") Integer skip);

    /**
     * As with ClosedRequests, take is always sent, while a null skip is omitted.
     */
    @GET("article/user/closed-order-requests")
    Call<List<OrderRequest>> UserClosedRequests(@HeaderMap Map<String, String> MapHeader,
                                            @Query("take") int take,
                                            @Query("skip") Integer skip);

    /**
     * This method has no skip parameter, so it cannot request an offset, only the first take
     * entries.
     */
    @GET("article/user/order-requests-history")
    Call<List<OrderRequest>> PendingClosedRequests(@HeaderMap Map<String, String> MapHeader,
                                            @Query("take") int take);

    /**
     * A null organizationID is omitted, leaving the request unfiltered by organization.
     */
    @GET("article/user/opened-order-requests")
    Call<List<OrderRequest>> UserOpenedOrderRequests(@HeaderMap Map<String, String> MapHeader,
                                            @Query("organizationID") Integer organizationID);

    /**
     * Shares its path with CommitPendingOrder. The body here is an OrderRequestDetailsCommit, and
     * the reply is declared as BaseResponse instead of OrderResponse.
     */
    @POST("article/order-request-details/commit")
    Call<BaseResponse> CommitElements(@HeaderMap Map<String, String> MapHeader,
                                    @Body OrderRequestDetailsCommit orderRequestDetailsCommit);

    @POST("article/order-request-detail/commit")
    Call<OrderResponse> CommitPendingOrderDetail(@HeaderMap Map<String, String> MapHeader,
                                             @Body ArticleOrderRequestDetails articleOrderRequestDetails);

    @POST("article/order-request/operation-mode")
    Call<BaseResponse<OrderRequest>> ArticleorderRequestChangeOperationMode(@HeaderMap Map<String, String> MapHeader,
                                             @Body OrderRequest orderRequest);

    /**
     * The payload type Map<String, Object> leaves values as whatever the converter produces for
     * each JSON value. With Gson, JSON numbers become Double.
     */
    @POST("payment/payment-processor/initialize")
    Call<PaymentProcessorInitializeResponse<Map<String, Object>>> PaymentProcessorInitialize(@HeaderMap Map<String, String> MapHeader,
                                             @Body PaymentProcessorInitializeRequest paymentProcessorInitializeRequest);

    /**
     * Sends the same request type as PaymentProcessorInitialize, but posts it to the pay path at
     * v=1 and parses a dialog-bearing reply.
     */
    @POST("payment/payment-processor/pay?v=1")
    Call<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> PaymentProcessorPay(@HeaderMap Map<String, String> MapHeader,
                                             @Body PaymentProcessorInitializeRequest paymentProcessorInitializeRequest);

    @POST("article/order-request/change-department?v=1")
    Call<OrderResponse> OrderRequestChangeDepartment(@HeaderMap Map<String, String> MapHeader,
                                                    @Body OrderRequest orderRequest);

    /**
     * This overload sends dueDate as a java.util.Date. Retrofit turns it into text through the
     * registered converters (toString() unless one handles Date). That text is not the numeric
     * form used by startDate and endDate in the overload below.
     */
    @GET("article/related-department-order-requests?v=1")
    Call<List<OrderRequest>> DepartmentActivePendingOrders(@HeaderMap Map<String, String> MapHeader,
                                                 @Query("departmentID") Integer departmentID,
                                                 @Query("articleOrderRequestID") Integer articleOrderRequestID,
                                                 @Query("dueDate") Date dueDate);

    @GET("article/related-department-order-requests?temp=true&v=1")
    Call<List<OrderRequest>> DepartmentActivePendingOrders(@HeaderMap Map<String, String> MapHeader,
                                                           @Query("departmentID") Integer departmentID,
                                                           @Query("startDate") Long startDate,
                                                           @Query("endDate") Long endDate,
                                                           @Query("filter") String filterString);

    /**
     * Sends the whole OrderRequest. The reply is parsed as a PaymentQrCode.
     */
    @POST("article/print-qrcode")
    Call<PaymentQrCode> GeneratePaymentQrCode(@HeaderMap Map<String, String> MapHeader,
                                            @Body OrderRequest order);

    /**
     * The reply is parsed into a PrintOrder object, not streamed as a raw ResponseBody.
     */
    @GET("article/order-request/pdf?v=1")
    Call<PrintOrder> PrintOrder(@HeaderMap Map<String, String> MapHeader,
                                              @Query("articleOrderRequestID") int articleOrderRequestID);

    /**
     * startDate and endDate are primitive long here, so both are always sent, with 0 included. The
     * filters that are boxed or String are omitted when null.
     */
    @GET("article/full-order-requests?v=1")
    Call<List<OrderRequest>> ActivePendingOrders(@HeaderMap Map<String, String> MapHeader,
                                                           @Query("departmentID") Integer departmentID,
                                                           @Query("startDate") long startDate,
                                                           @Query("endDate") long endDate,
                                                           @Query("filter") String filterString);

    /**
     * Reuses the grouped endpoint to look up one order. articleOrderRequestID, dueTimeStamp and
     * statusID are each dropped when null.
     */
    @GET("article/grouped-order-requests?temp=true&v=2")
    Call<OrderRequestGrouped> GetOrderDetails(@HeaderMap Map<String, String> MapHeader,
                                               @Query("articleOrderRequestID") Integer articleOrderRequestID,
                                               @Query("dueTimeStamp") Long dueTimeStamp,
                                               @Query("statusID") Integer statusID);

    @POST
    Call<ResponseBody> getPaymentCheckout(@HeaderMap Map<String,String> headerMap, @Url String url, @Body JsonObject jsonObject);

    /**
     * Form-encoded: each map entry becomes one form field, with its value converted to text. A
     * null key or value in the map makes Retrofit throw when it builds the request.
     */
    @POST
    @FormUrlEncoded
    Call<ResponseBody> getPaymentCheckout(@HeaderMap Map<String,String> headerMap,
                                          @Url String url,
                                          @FieldMap Map<String, Object> parameters);

    /**
     * Passes an OkHttp RequestBody through unchanged, so the caller sets both the bytes and the
     * content type.
     */
    @POST
    Call<ResponseBody> getPaymentCheckout(@HeaderMap Map<String,String> headerMap,
                                          @Url String url,
                                          @Body RequestBody requestBody);

    /**
     * getReviews and getQuestions take the full next-page URL. Paging follows the link the caller
     * holds rather than take and skip parameters.
     */
    @GET
    Call<List<Review>> getReviews(@HeaderMap Map<String, String> headers, @Url String nextPage);

    @GET
    Call<List<Question>>getQuestions(@HeaderMap Map<String, String> headers, @Url String nextPage);
}
