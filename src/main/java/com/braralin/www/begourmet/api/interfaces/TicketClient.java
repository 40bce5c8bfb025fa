/*
 * Declares the ticket HTTP calls as a Retrofit interface. Retrofit builds an implementation whose
 * methods return a Call, and nothing is sent until that Call is executed or enqueued. Every method
 * takes a header map, so the caller supplies per-request headers on each call. Lookups use GET
 * with query parameters, state changes use POST with a Ticket or a list of tickets as the body,
 * and deletion uses a DELETE that carries a body. The assign, board, cancel, accept, reject and
 * commit calls reply with a BaseResponse typed to Ticket, while the list variants reply with an
 * untyped BaseResponse.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrganizationScheduler;
import com.braralin.www.begourmet.api.entities.ScanCode;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.TicketMessage;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TicketClient {

    /**
     * Creation replies with a BaseDialogResponse, which pairs the Ticket payload with a
     * CustomDialog, rather than with the plain BaseResponse used by the other actions.
     */
    @POST("ticket")
    Call<BaseDialogResponse<Ticket, CustomDialog>> CreateTicket(@HeaderMap Map<String, String> headers, @Body Ticket ticket);

    @HTTP(method = "DELETE", path = "ticket", hasBody = true)
    Call<BaseResponse> DeleteTicket(@HeaderMap Map<String, String> headers, @Body Ticket ticket);

    @POST("ticket/message-list")
    Call<BaseResponse> MessageTickets(@HeaderMap Map<String, String> headers,@Body TicketMessage ticketMessage);

    /**
     * organizationID and date are primitives, so they are always sent. capacity is an Integer, and
     * Retrofit leaves a null query value out of the URL entirely. departmentIDs is a single
     * string, so the caller must join several IDs into it.
     */
    @GET("ticket/departments/availability")
    Call<List<OrganizationScheduler>> GetDepartmentsAvailability(@HeaderMap Map<String, String> headers, @Query("organizationID") int organizationID, @Query("departmentIDs") String departmentIDs, @Query("date") long date, @Query("capacity") Integer capacity);

    @GET("ticket")
    Call<Ticket> GetTicket(@HeaderMap Map<String, String> headers, @Query("ticketID") Integer ticketID);

    /**
     * Every filter is boxed, so any null argument drops out of the query. For example,
     * organizationID=5 and take=20 with the rest null requests
     * ticket/list?organizationID=5&take=20.
     */
    @GET("ticket/list")
    Call<List<Ticket>> GetTickets(@HeaderMap Map<String, String> headers, @Query("organizationID") Integer organizationID, @Query("departmentID") Integer departmentID, @Query("startDate") Long startDate, @Query("endDate") Long endDate, @Query("statusIDs") String statusIDs, @Query("sort") String sort, @Query("take") Integer take, @Query("skip") Integer skip);

    /**
     * Overload chosen by its parameter list. The fixed v=1 stays first in the query and the
     * annotated parameters follow it. Dates travel as strings here, and status is a primitive int,
     * so it is always sent, even as 0.
     */
    @GET("ticket/list?v=1")
    Call<List<Ticket>> GetTickets(@HeaderMap Map<String, String> headers, @Query("organizationID") Integer organizationID, @Query("departmentID") Integer departmentID, @Query("status") int status, @Query("filter")String filter, @Query("startDate") String startDate, @Query("endDate") String endDate, @Query("sort") String sort, @Query("take") Integer take, @Query("skip") Integer skip);

    /**
     * Takes the same parameters and null handling as the first GetTickets, but targets the user
     * ticket list path.
     */
    @GET("ticket/user/list")
    Call<List<Ticket>> GetUserTickets(@HeaderMap Map<String, String> headers, @Query("organizationID") Integer organizationID, @Query("departmentID") Integer departmentID, @Query("startDate") Long startDate, @Query("endDate") Long endDate, @Query("statusIDs") String statusIDs, @Query("sort") String sort, @Query("take") Integer take, @Query("skip") Integer skip);

    @POST("ticket/assign")
    Call<BaseResponse<Ticket>> AssignTicket(@HeaderMap Map<String, String> headers, @Body Ticket ticket);

    @POST("ticket/board")
    Call<BaseResponse<Ticket>> BoardTicket(@HeaderMap Map<String, String> headers, @Body Ticket ticket);

    /**
     * The whole list is serialized as one body in a single request, not as one call per ticket.
     */
    @POST("ticket/board-list")
    Call<BaseResponse> BoardTickets(@HeaderMap Map<String, String> headers, @Body List<Ticket> tickets);

    @POST("ticket/cancel")
    Call<BaseResponse<Ticket>> CancelTicket(@HeaderMap Map<String, String> headers, @Body Ticket ticket);

    @POST("ticket/accept")
    Call<BaseResponse<Ticket>> AcceptTicket(@HeaderMap Map<String, String> headers, @Body Ticket ticket);

    @POST("ticket/reject")
    Call<BaseResponse<Ticket>> RejectTicket(@HeaderMap Map<String, String> headers, @Body Ticket ticket);

    @POST("ticket/commit")
    Call<BaseResponse<Ticket>> CommitTicket(@HeaderMap Map<String, String> headers, @Body Ticket ticket);

    @POST("ticket/commit-list")
    Call<BaseResponse> CommitTickets(@HeaderMap Map<String, String> headers, @Body List<Ticket> tickets);

    /**
     * Has the same path and signature as UtilClient.SearchScanCode, so either client reaches the
     * same lookup.
     */
    @GET("util/search-scan-code")
    Call<ScanCode> SearchScanCode(@HeaderMap Map<String, String> headers, @Query("code") String code);

}
