/*
 * Lists contacts by name and number, marking those already registered and offering an invite
 * button for the rest. Invite sends the contact's number as a referral SMS request to the
 * campaign/referral-sms endpoint for that contact's referral value, using the shared Retrofit
 * client and authorization headers, behind a non-cancelable progress dialog. A successful reply
 * only closes the progress dialog. An error reply or a failure (other than no connectivity) shows
 * a dialog whose retry runs Invite again for the same contact.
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
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.SendReferralSMSRequest;
import com.braralin.www.begourmet.api.SendReferralSMSResponse;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {
    /**
     * Same ArrayList instance the caller passed in; this adapter only reads it.
     */
    private ArrayList<ContactItem> contactItems;
    private Context context;

    /**
     * Holds the one error dialog this adapter may show; each new error cancels the previous dialog
     * first.
     */
    private AlertDialog alertDialog;
    private Resources res;
    private Session session;
    private User user;

    private int count = 0;
    private Random mRandom = new Random();

    private boolean singleSelection =  false;

    public ContactAdapter(Context context, ArrayList<ContactItem> contactItems) {
        this.contactItems = contactItems;
        this.context = context;
        res = context.getResources();

        this.session = new Session(this.context);
        // The user is read from Session once, when the adapter is built.
        this.user = this.session.getUser();
    }

    @Override
    public ContactAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.contact_items_listview, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ContactAdapter.ViewHolder viewHolder, final int i) {
        final ContactItem model = contactItems.get(i);
        viewHolder.tvName.setText(model.getName());
        viewHolder.tvNumber.setText(model.getNumber());

        // Both buttons are set on every bind, so a recycled row never keeps the other contact's
        // state.
        viewHolder.btnInvite.setVisibility(model.isRegistered() ? View.GONE : View.VISIBLE);
        viewHolder.btnExisting.setVisibility(model.isRegistered() ? View.VISIBLE : View.GONE);

        // The click listener is set even on registered rows, where the invite button is hidden.
        viewHolder.btnInvite.setOnClickListener(view -> Invite(model) );
        if (model.isRegistered()) {
            viewHolder.btnInvite.setVisibility(View.GONE);
            viewHolder.btnExisting.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return contactItems.size();
    }

    /**
     * Each call, including a retry from the error dialog, opens its own progress dialog.
     */
    private void Invite(ContactItem model) {
        final ProgressDialog progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("Sending referral SMS!");
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.show();

        new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this.context);
        // The request data carries only the phone number; the referral value goes into the URL.
        SendReferralSMSRequest request = new SendReferralSMSRequest();
        request.phone = model.getNumber();

        // Example: a referral value of X gives ApiURL + "campaign/referral-sms/X".
        String url = res.getString(R.string.ApiURL) + "campaign/referral-sms/" + model.getReferral();

        new RetrofitClient();
        Retrofit retrofit = RetrofitClient.getClient(this.context);
        UserClient client = retrofit.create(UserClient.class);
        Call<SendReferralSMSResponse> call = client.ReferralSMS(headers, url, request);

        call.enqueue(new Callback<SendReferralSMSResponse>() {
            @Override
            public void onResponse(Call<SendReferralSMSResponse> call, Response<SendReferralSMSResponse> response) {
                // On success the body is not read, and the row stays as it is.
                if (response.isSuccessful()) {
                    progressDialog.dismiss();
                } else if (response.errorBody() != null) {
                    progressDialog.dismiss();

                    // Get Error message from body if available
                    JSONObject json = ApiHandler.getJsonObject(response.errorBody());

                    // The authentication check uses the application context; when it reports
                    // false, no dialog is built.
                    if (!ApiHandler.isAuthenticated(json, context.getApplicationContext()))
                        return;

                    if(alertDialog != null)
                        alertDialog.cancel();

                    // The message is the error body's "message" field, or connection_lost when
                    // that field is absent.
                    alertDialog = new  AlertDialog.Builder(context)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(json.optString("message", res.getString(R.string.connection_lost)) )
                            .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                                Invite(model);
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            // Create the alert dialog
                            .create();

                    // The dialog is shown only when context is an Activity.
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null)
                            alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SendReferralSMSResponse> call, Throwable t) {
                progressDialog.dismiss();

                // No connectivity gets a short toast instead of a retry dialog.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(alertDialog != null)
                    alertDialog.cancel();

                // Other failures always show the connection_lost text, whatever the Throwable was.
                alertDialog = new  AlertDialog.Builder(context)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(res.getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                                Invite(model);
                        })
                        .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                            dialogInterface.cancel();
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        // Create the alert dialog
                        .create();

                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity != null)
                        alertDialog.show();
                }
            }
        });
    }

    /**
     * Looks up each row's views once per inflated layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvNumber;
        private LinearLayout llInvite;
        private ImageView btnExisting;
        private Button btnInvite;
        ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvNumber = (TextView) v.findViewById(R.id.tvNumber);
            llInvite = (LinearLayout) v.findViewById(R.id.llInvite);
            btnExisting = (ImageView) v.findViewById(R.id.btnExisting);
            btnInvite = (Button) v.findViewById(R.id.btnInvite);
        }
    }
}
