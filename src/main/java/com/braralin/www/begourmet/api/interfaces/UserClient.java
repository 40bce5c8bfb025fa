/*
 * Declares the Retrofit calls for user accounts and the features reached through the same client:
 * devices, login and registration, contacts and addresses, cards and wallets, notifications,
 * referrals, SMS and two-factor checks, reservations, location, shared order requests and
 * vouchers. Each method takes a header map the caller fills per request, and returns a Call that
 * sends nothing until it is executed or enqueued. Several methods share a path or a name and are
 * told apart by HTTP method, body type or Java overloading. Replies come as plain entities, as
 * BaseResponse, or as BaseDialogResponse pairing a payload with a CustomDialog.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.ChangePasswordRequest;
import com.braralin.www.begourmet.api.ChangePasswordResponse;
import com.braralin.www.begourmet.api.CheckPhoneObject;
import com.braralin.www.begourmet.api.CheckPhoneRequest;
import com.braralin.www.begourmet.api.DeleteDevice;
import com.braralin.www.begourmet.api.Device;
import com.braralin.www.begourmet.api.DocumentRequest;
import com.braralin.www.begourmet.api.GetReferralResponse;
import com.braralin.www.begourmet.api.LogoutResponse;
import com.braralin.www.begourmet.api.NotificationRequest;
import com.braralin.www.begourmet.api.NotificationResponse;
import com.braralin.www.begourmet.api.OrderRequestUserAdd;
import com.braralin.www.begourmet.api.OrderRequestUserAddResponse;
import com.braralin.www.begourmet.api.QRCodeResponse;
import com.braralin.www.begourmet.api.QrCodeConfirm;
import com.braralin.www.begourmet.api.RegisterDeviceResponse;
import com.braralin.www.begourmet.api.RequestFacebook;
import com.braralin.www.begourmet.api.RequestGoogle;
import com.braralin.www.begourmet.api.SMSValidationRequest;
import com.braralin.www.begourmet.api.SecuritySMSRequest;
import com.braralin.www.begourmet.api.SendReferralSMSRequest;
import com.braralin.www.begourmet.api.SendReferralSMSResponse;
import com.braralin.www.begourmet.api.SmartContractResponse;
import com.braralin.www.begourmet.api.TwoFAConfirmationRequest;
import com.braralin.www.begourmet.api.TwoFAResponse;
import com.braralin.www.begourmet.api.UserContractRequest;
import com.braralin.www.begourmet.api.UserResponse;
import com.braralin.www.begourmet.api.Version;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.Card;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.EmailValidation;
import com.braralin.www.begourmet.api.entities.FormattedPhone;
import com.braralin.www.begourmet.api.entities.LocationApi;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.PropertiesParent;
import com.braralin.www.begourmet.api.entities.Reservation;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.entities.Wallet;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UserClient {

    /**
     * Registration uses PUT, while removal on the same user/device path uses a DELETE with a body.
     * Both read a RegisterDeviceResponse.
     */
    @PUT("user/device")
    Call<RegisterDeviceResponse> RegisterDevice(@HeaderMap Map<String, String> headers, @Body Device device);

    @HTTP(method = "DELETE", path = "user/device", hasBody = true)
    Call<RegisterDeviceResponse> DeleteDevice(@HeaderMap Map<String, String> headers, @Body DeleteDevice deleteDevice);

    /**
     * The document and properties saves post different body types to different paths, but both
     * read a UserResponse.
     */
    @POST("user/detail")
    Call<UserResponse> SaveDocument(@HeaderMap Map<String, String> headers, @Body DocumentRequest document);

    @POST("user/properties")
    Call<UserResponse> SaveProperties(@HeaderMap Map<String, String> headers, @Body PropertiesParent documentRequest);

    @GET("user")
    Call<User> GetUserDetails(@HeaderMap Map<String, String> headers);

    @POST("user/validate/phone")
    Call<BaseDialogResponse<FormattedPhone, CustomDialog>> ValidatePhone(@HeaderMap Map<String, String> headers, @Body FormattedPhone phone);

    @POST("user/validate/email")
    Call<BaseDialogResponse<EmailValidation, CustomDialog>> ValidateEmail(@HeaderMap Map<String, String> headers, @Body EmailValidation phone);

    @POST("user/change-password")
    Call<ChangePasswordResponse> ChangePassword(@HeaderMap Map<String, String> headers, @Body ChangePasswordRequest changePasswordRequest);

    @POST("user/register?temp=true")
    Call<User> RegisterAccount(@HeaderMap Map<String, String> headers, @Body User user);

    @POST("user/login?temp=true")
    Call<User> LoginAccount(@HeaderMap Map<String, String> headers, @Body User user);

    /**
     * Phone login fixes app=mobile alongside temp=true in the literal query string.
     */
    @POST("user/login/phone?temp=true&app=mobile")
    Call<User> LoginPhone(@HeaderMap Map<String, String> headers, @Body User user);

    /**
     * The Facebook and Google logins post provider-specific request bodies but both read the same
     * User type as the email login.
     */
    @POST("user/facebook/auth?temp=true")
    Call<User> LoginFacebookAccount(@HeaderMap Map<String, String> headers, @Body RequestFacebook user);

    @POST("user/google/auth?temp=true")
    Call<User> LoginGoogleAccount(@HeaderMap Map<String, String> headers, @Body RequestGoogle user);

    @POST("user/contact")
    Call<BaseResponse<UserContact>> SaveUserContact(@HeaderMap Map<String, String> headers, @Body UserContact userContact);

    /**
     * Uses the same body-carrying DELETE form as the device removal, because the contact to remove
     * travels in the body.
     */
    @HTTP(method = "DELETE", path = "user/contact", hasBody = true)
    Call<BaseResponse> DeleteUserContact(@HeaderMap Map<String, String> headers, @Body UserContact userContact);

    @POST("user/contact/validate/phone")
    Call<BaseDialogResponse<UserContact, CustomDialog>> UserContactValidatePhone(@HeaderMap Map<String, String> headers, @Body UserContact userContact);

    @POST("user/address")
    Call<UserResponse> SaveUserAddress(@HeaderMap Map<String, String> headers, @Body UserAddress userAddress);

    /**
     * CheckEmail and CheckPhone read an untyped BaseResponse, while QuickCheckPhone reads a String
     * payload from BaseResponse.
     */
    @POST("user/check/email")
    Call<BaseResponse> CheckEmail(@HeaderMap Map<String, String> headers, @Body EmailValidation emailValidation);

    @POST("user/check/phone")
    Call<BaseResponse> CheckPhone(@HeaderMap Map<String, String> headers, @Body FormattedPhone phone);

    @POST("user/quick-check/phone")
    Call<BaseResponse<String>> QuickCheckPhone(@HeaderMap Map<String, String> headers, @Body FormattedPhone phone);

    @HTTP(method = "DELETE", path = "user/address", hasBody = true)
    Call<BaseResponse> DeleteUserAddress(@HeaderMap Map<String, String> headers, @Body UserAddress userAddress);

    /**
     * addressTypeID is boxed, so passing null requests user/addresses without that parameter.
     */
    @GET("user/addresses")
    Call<List<UserAddress>> GetUserAddresses(@HeaderMap Map<String, String> headers, @Query("addressTypeID") Integer addressTypeID);

    @GET("user/contacts")
    Call<List<UserContact>> GetUserContacts(@HeaderMap Map<String, String> headers);

    @GET("user/billing-addresses")
    Call<List<UserAddress>> GetUserAddress(@HeaderMap Map<String, String> headers);

    @GET("user/delivery-address")
    Call<UserAddress> GetDeliveryAddress(@HeaderMap Map<String, String> headers);

    @GET("user/delivery-addresses")
    Call<List<UserAddress>> GetDeliveryAddresses(@HeaderMap Map<String, String> headers);

    @GET("user/wallets")
    Call<List<Wallet>> GetWallets(@HeaderMap Map<String, String> headers);

    /**
     * paymentGatewayID is boxed and is left out of the query when null.
     */
    @GET("user/credit-cards")
    Call<List<Card>> GetCards(@HeaderMap Map<String, String> headers, @Query("paymentGatewayID") Integer paymentGatewayID);

    /**
     * appID is a String, and a null value is dropped from the query.
     */
    @GET("android/version")
    Call<Version> GetVersion(@HeaderMap Map<String, String> headers, @Query("appID") String appID);

    @GET("user/2fa")
    Call<TwoFAResponse> GetTwoFA(@HeaderMap Map<String, String> headers);

    /**
     * Logout is a GET whose only input beyond the headers is the deviceType query value.
     */
    @GET("user/logout")
    Call<LogoutResponse> Logout(@HeaderMap Map<String, String> headers, @Query("deviceType") String deviceType);

    @HTTP(method = "DELETE", path = "user/credit-card", hasBody = true)
    Call<BaseResponse> DeleteCard(@HeaderMap Map<String, String> headers, @Body Card card);

    @GET("countries")
    Call<List<Country>> Countries(@HeaderMap Map<String, String> headers);

    /**
     * take and skip are primitive ints here, so both are always sent. In GetActiveNotifications
     * they are Integer, and null values and a null event are omitted.
     */
    @GET("user/notifications")
    Call<List<UserNotification>> GetNotifications(@HeaderMap Map<String, String> headers, @Query("take") int take, @Query("skip") int skip);

    @GET("user/notifications/active")
    Call<List<UserNotification>> GetActiveNotifications(@HeaderMap Map<String, String> headers, @Query("take") Integer take, @Query("skip") Integer skip, @Query("event") String event);

    /**
     * Both count calls read the reply body as a bare Integer rather than as an object.
     */
    @GET("user/notifications/active/count")
    Call<Integer> GetActiveNotificationsCount(@HeaderMap Map<String, String> headers);

    @GET("user/notifications/count")
    Call<Integer> GetNotificationsCount(@HeaderMap Map<String, String> headers);

    /**
     * The singular and plural view paths take the same NotificationRequest body and differ by one
     * letter, so check the annotation before changing either.
     */
    @POST("user/notification/view")
    Call<NotificationResponse> UpdateNotification(@HeaderMap Map<String, String> headers, @Body NotificationRequest notification);

    @POST("user/notifications/view")
    Call<NotificationResponse> UpdateNotifications(@HeaderMap Map<String, String> headers, @Body NotificationRequest notification);

    @GET("campaign/referral")
    Call<GetReferralResponse> getReferral(@HeaderMap Map<String, String> headers);

    @POST
    Call<SendReferralSMSResponse> ReferralSMS(@HeaderMap Map<String, String> headers, @Url String url, @Body SendReferralSMSRequest phone);

    /**
     * The body is a raw Gson JsonObject, so the caller builds the fields of the status update by
     * hand.
     */
    @POST("user/status")
    Call<BaseResponse<Status>> updateStatus(@HeaderMap Map<String, String> headers, @Body JsonObject jsonObject);

    //SMS VALIDATION ENDPOINTS
    @POST("security-sms")
    Call<UserResponse> SecuritySMS(@HeaderMap Map<String, String> headers, @Body SecuritySMSRequest securitySMSRequest);

    @GET("user/security/sms")
    Call<UserResponse> SendVerificationSMS(@HeaderMap Map<String, String> headers);

    /**
     * The two POSTs on user/security/sms differ only in body type, SMSValidationRequest or
     * TwoFAConfirmationRequest. The GET on the same path sends nothing beyond the headers.
     */
    @POST("user/security/sms")
    Call<UserResponse> ConfirmationSMS(@HeaderMap Map<String, String> headers, @Body SMSValidationRequest smsValidationRequest);

    @POST("user/security/sms")
    Call<UserResponse> ConfirmationTwoFA(@HeaderMap Map<String, String> headers, @Body TwoFAConfirmationRequest twoFAConfirmationRequest);

    /**
     * v=1 is fixed in the path, and each boxed filter is omitted from the query when null, as in
     * the ticket lists.
     */
    @GET("user/reservations?v=1")
    Call<List<Reservation>> getReservations(@HeaderMap Map<String, String> headers, @Query("organizationID") Integer organizationID, @Query("departmentID") Integer departmentID, @Query("startDate") Long startDate, @Query("endDate") Long endDate, @Query("statusIDs") String statusIDs, @Query("sort") String sort, @Query("take") Integer take, @Query("skip") Integer skip);



    /**
     * lat, longi, date and temp are primitives and always sent, while distance, key, take and skip
     * drop out when null. The longitude goes over the wire under the key long. For example, a null
     * distance with take=10 sends no distance entry.
     */
    @GET("organization/reservations/availability")
    Call<List<Supplier>> getReservationsRestaurants(@HeaderMap Map<String,String> headers, @Query("distance") Integer distance, @Query("lat") double lat, @Query("long") double longi, @Query("date") long date, @Query("key") String key, @Query("take") Integer take, @Query("skip") Integer skip, @Query("temp") boolean temp);

    /**
     * Three calls share the location path. This one sends only headers, the overload adds
     * deviceType and deviceToken, and getLocationByLatLong also sends lat and long. A null
     * deviceType or deviceToken is left out.
     */
    @GET("location")
    Call<LocationApi> getLocation(@HeaderMap Map<String,String> headers);

    @GET("location")
    Call<LocationApi> getLocation(@HeaderMap Map<String,String> headers, @Query("deviceType") String deviceType, @Query("deviceToken") String deviceToken);

    @GET("location")
    Call<LocationApi> getLocationByLatLong(@HeaderMap Map<String,String> headers, @Query("deviceType") String deviceType, @Query("deviceToken") String deviceToken, @Query("lat") double lat, @Query("long") double longi);

    /**
     * Posts a QrCodeConfirm and reads the resulting OrderRequest paired with a CustomDialog.
     */
    @POST("article/order-request/user/confirm")
    Call<BaseDialogResponse<OrderRequest,CustomDialog>> ConfirmUserToBill(@HeaderMap Map<String, String> headers, @Body QrCodeConfirm qrCodeConfirm);

    //Order Request
    @POST("article/order-request/user/invite")
    Call<BaseDialogResponse<QRCodeResponse,CustomDialog>> InviteUserToOrder(@HeaderMap Map<String, String> headers, @Body OrderRequest orderRequest);

    /**
     * The request, reject and accept participant calls all post an OrderRequest and read an
     * untyped BaseResponse.
     */
    @POST("article/order-request/participant/request")
    Call<BaseResponse> RequestPersmissionToJoin(@HeaderMap Map<String, String> headers, @Body OrderRequest orderRequest);

    /**
     * Unlike its neighbours, this call posts an OrderRequestUserAdd with v=1 fixed in the path,
     * and reads its own response type.
     */
    @POST("article/order-request/user/add?v=1")
    Call<OrderRequestUserAddResponse> AddUserToBill(@HeaderMap Map<String, String> headers, @Body OrderRequestUserAdd orderRequest);

    @POST("article/order-request/participant/reject")
    Call<BaseResponse> RejectUserToJoin(@HeaderMap Map<String, String> headers, @Body OrderRequest orderRequest);

    @POST("article/order-request/participant/accept")
    Call<BaseResponse> AcceptUserToJoin(@HeaderMap Map<String, String> headers, @Body OrderRequest orderRequest);

    /**
     * Overloads the other CheckPhone: this one posts a CheckPhoneRequest to user/check-phone and
     * reads a list, and Java picks between them by argument type.
     */
    @POST("user/check-phone")
    Call<List<CheckPhoneObject>> CheckPhone(@HeaderMap Map<String, String> headers, @Body CheckPhoneRequest checkPhoneRequest);

    //Voucher
    @GET("voucher")
    Call<Voucher> GetVoucher(@HeaderMap Map<String, String> headers, @Query("voucherID") Integer voucherID, @Query("organizationID") Integer organizationID);

    /**
     * The two GetVoucher overloads differ only in the second argument: an Integer sends voucherID
     * and a String sends code. A bare null literal there is ambiguous at compile time and must be
     * cast.
     */
    @GET("voucher")
    Call<Voucher> GetVoucher(@HeaderMap Map<String, String> headers, @Query("code") String code, @Query("organizationID") Integer organizationID);

    @GET("voucher/verify")
    Call<BaseDialogResponse<Voucher,CustomDialog>> CheckVoucher(@HeaderMap Map<String, String> headers, @Query("voucherID") Integer voucherID);

    /**
     * The CheckVoucher overloads have the same shape, with an Integer voucherID or a String key. A
     * bare null needs a cast to pick one.
     */
    @GET("voucher/verify")
    Call<BaseDialogResponse<Voucher,CustomDialog>> CheckVoucher(@HeaderMap Map<String, String> headers, @Query("key") String key);

    /**
     * onlyActive is a boxed Boolean, so null omits it, and true or false is written as text.
     */
    @GET("voucher/user/list")
    Call<List<Voucher>> GetVouchers(@HeaderMap Map<String, String> headers, @Query("organizationID") Integer organizationID, @Query("voucherCategoryID") Integer voucherCategoryID, @Query("onlyActive") Boolean onlyActive, @Query("sort") String sort, @Query("take") Integer take, @Query("skip") Integer skip);

    /**
     * The confirm, assign and member-confirm calls all post a QrCodeConfirm and read a Voucher
     * paired with a CustomDialog.
     */
    @POST("voucher/confirm")
    Call<BaseDialogResponse<Voucher,CustomDialog>> VoucherConfirm(@HeaderMap Map<String, String> headers, @Body QrCodeConfirm qrCodeConfirm);

    @POST("voucher/assign")
    Call<BaseDialogResponse<Voucher,CustomDialog>> VoucherAssign(@HeaderMap Map<String, String> headers, @Body QrCodeConfirm qrCodeConfirm);

    @POST("voucher/member/confirm")
    Call<BaseDialogResponse<Voucher,CustomDialog>> VoucherMemberConfirm(@HeaderMap Map<String, String> headers, @Body QrCodeConfirm qrCodeConfirm);

    /**
     * The three QR-code and invite calls post a Voucher and read a QRCodeResponse paired with a
     * CustomDialog.
     */
    @POST("voucher/qrcode")
    Call<BaseDialogResponse<QRCodeResponse,CustomDialog>> VoucherQrCode(@HeaderMap Map<String, String> headers, @Body Voucher voucher);

    @POST("voucher/member/invite/qrcode")
    Call<BaseDialogResponse<QRCodeResponse,CustomDialog>> InviteByQrCode(@HeaderMap Map<String, String> headers, @Body Voucher voucher);

    @POST("voucher/member/invite/contacts")
    Call<BaseDialogResponse<QRCodeResponse,CustomDialog>> InviteByContacts(@HeaderMap Map<String, String> headers, @Body Voucher voucher);

    @HTTP(method = "DELETE", path = "user/contract", hasBody = true)
    Call<SmartContractResponse> DeleteSmartContract(@HeaderMap Map<String, String> headers, @Body UserContractRequest userContractRequest);
}
