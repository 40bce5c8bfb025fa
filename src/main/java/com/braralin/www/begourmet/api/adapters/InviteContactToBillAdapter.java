/*
 * Lists phone contacts in a RecyclerView and lets the user add a registered contact to an existing
 * bill. Each bound row shows the contact's name and number and, only for registered contacts, an
 * invite button whose click runs InviteToBill with that row's contact. InviteToBill posts the
 * contact's user ID and the adapter's articleOrderRequestID through Retrofit with auth headers,
 * behind a non-cancelable progress dialog. Errors appear in an alert that offers a retry. The
 * alertDialog field is shared by all rows and calls, so a new error dialog cancels the previous
 * one before replacing it.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ContactItem;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.OrderRequestUserAdd;
import com.braralin.www.begourmet.api.OrderRequestUserAddResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.ResponseBody;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class InviteContactToBillAdapter extends RecyclerView.Adapter<InviteContactToBillAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so the item count and the bound rows follow whatever
     * that list holds at bind time.
     */
    private ArrayList<ContactItem> contactItems;
    private Context context;
    private Resources res;
    private AlertDialog alertDialog;
    private User user;
    private Session session;
    /**
     * Bill identifier sent with every invite from this adapter; it is fixed when the adapter is
     * constructed.
     */
    private Integer articleOrderRequestID;

    public InviteContactToBillAdapter(Context context, ArrayList<ContactItem> listOfItem, Integer articleOrderRequestID){
        this.contactItems = listOfItem;
        this.context = context;
        this.res = context.getResources();
        this.session = new Session(context);
        this.user = session.getUser();
        this.articleOrderRequestID = articleOrderRequestID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create new views
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_items_listview, parent, false);
        ViewHolder vh = new ViewHolder(itemLayoutView);
        return vh;
    }

    @Override
    public int getItemCount() {
        return contactItems.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ContactItem model = contactItems.get(position);
        holder.tvName.setText(model.getName());
        holder.tvNumber.setText(model.getNumber());
        // Visibility is set in both branches because rows are recycled; a row reused for an
        // unregistered contact would otherwise keep an earlier row's visible button.
        if(model.isRegistered()){
            holder.btnInvite.setVisibility(View.VISIBLE);
        }else{
            holder.btnInvite.setVisibility(View.GONE);
        }

        // Each bind replaces the listener, so a click always sends the contact now shown in this
        // row, not the one first bound to it.
        holder.btnInvite.setOnClickListener(v -> {
            InviteToBill(model);
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvNumber;
        private LinearLayout llInvite;
        private ImageView btnExisting;
        private Button btnInvite;

        ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            tvName = itemLayoutView.findViewById(R.id.tvName);
            tvNumber = itemLayoutView.findViewById(R.id.tvNumber);
            llInvite = itemLayoutView.findViewById(R.id.llInvite);
            btnExisting = itemLayoutView.findViewById(R.id.btnExisting);
            btnInvite = itemLayoutView.findViewById(R.id.btnInvite);
        }
    }

    /**
     * Starts one asynchronous add-to-bill request; a retry from the error dialog calls this method
     * again, so each attempt gets its own progress dialog and call.
     */
    private void InviteToBill(ContactItem contactItem) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Sending invite!");
        // Not cancelable, so the user cannot dismiss it with back or an outside tap while the
        // request runs; every callback path dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.show();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(context);

        OrderRequestUserAdd orderRequestUserAdd = new OrderRequestUserAdd();
        // Only the contact's user ID identifies the invitee; the name and number are for display
        // only.
        orderRequestUserAdd.userID = contactItem.getUserID();
        orderRequestUserAdd.articleOrderRequestID = articleOrderRequestID;

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(context);
        UserClient userClient = retrofit.create(UserClient.class);
        Call<OrderRequestUserAddResponse> call = userClient.AddUserToBill(headers, orderRequestUserAdd);

        call.enqueue(new Callback<OrderRequestUserAddResponse>() {
           @Override
           public void onResponse(Call<OrderRequestUserAddResponse> call, Response<OrderRequestUserAddResponse> response) {
               // A success status with an empty body takes the else branch; since no error body
               // exists there, the progress dialog is dismissed and nothing else is shown.
               if(response.body() != null && response.isSuccessful()) {
                   progressDialog.dismiss();
               }else{
                   progressDialog.dismiss();
                   ResponseBody errorBody = response.errorBody();
                   if (errorBody != null) {
                       JSONObject jObjError = ApiHandler.getJsonObject(errorBody);
                       // The alert is built only when ApiHandler.isAuthenticated returns true for
                       // the parsed error; otherwise this callback shows nothing further.
                       if(ApiHandler.isAuthenticated(jObjError, context)){
                           if (alertDialog != null) {
                               alertDialog.cancel();
                           }
                           // The server's "message" text is used when present; an error body
                           // without that key falls back to the connection_lost string.
                           alertDialog = new AlertDialog.Builder(context).setTitle(res.getString(R.string.something_went_wrong))
                                   .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                   .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                       dialog.cancel();
                                       // Retry resends the same contact with the same bill ID.
                                       InviteToBill(contactItem);
                                   })
                                   .setNegativeButton(R.string.close, (dialog, which) -> {
                                       dialog.cancel();
                                   }).setCancelable(false)
                                   .setIcon(android.R.drawable.ic_dialog_alert).create();
                           // The dialog is shown only when the context is an Activity; with any
                           // other context it is built but never shown.
                           if((context instanceof Activity) && (Activity) context != null){
                               alertDialog.show();
                           }
                       }
                   }
               }
           }

           @Override
           public void onFailure(Call<OrderRequestUserAddResponse> call, Throwable t) {
               progressDialog.dismiss();
               // A NoConnectivityException gets a short toast with no retry option; any other
               // failure gets the retry dialog.
               if (t instanceof NoConnectivityException) {
                   // show offline message
                   Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
               }
               else {
                   if (alertDialog != null) {
                       alertDialog.cancel();
                   }
                   // Same dialog as the error-body path, but with no server message available it
                   // always uses the connection_lost text.
                   alertDialog = new AlertDialog.Builder(context).setTitle(res.getString(R.string.something_went_wrong))
                           .setMessage(res.getString(R.string.connection_lost))
                           .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                               dialog.cancel();
                               InviteToBill(contactItem);
                           })
                           .setNegativeButton(R.string.close, (dialog, which) -> {
                               dialog.cancel();
                           }).setCancelable(false)
                           .setIcon(android.R.drawable.ic_dialog_alert).create();
                   if((context instanceof Activity) && (Activity) context != null){
                       alertDialog.show();
                   }
               }
           }
        });
    }
}
