/*
 * Lists tables as tappable rows and, on a tap, asks the server to move one article order request
 * to the tapped table's department. Each row's click listener builds an OrderRequest from the
 * adapter's fixed articleOrderRequestID and that row's table id. It sends the request through the
 * ProductClient Retrofit interface with the authorize header and handles the reply asynchronously.
 * A successful reply finishes the hosting Activity, while an error reply or a failed call is shown
 * as a toast or in a single shared alert dialog held in a field.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Payment.OrderResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.Tables;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TablesAdapter extends RecyclerView.Adapter<TablesAdapter.ViewHolder>  {

    private Context context;
    private ArrayList<Tables> filterItems;
    private Session session;
    private User user;
    private Resources res;
    /**
     * Order request being reassigned; it is the same for every row, so only the table id varies
     * between taps.
     */
    private Integer articleOrderRequestID;
    /**
     * The one error dialog currently on screen, kept so a new error cancels the old dialog instead
     * of stacking a second one.
     */
    private AlertDialog alertDialog;

    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout relParent;
        private TextView tvName;

        ViewHolder(View v) {
            super(v);

            relParent =  v.findViewById(R.id.relParent);
            tvName =  v.findViewById(R.id.tvName);

        }

    }

    /**
     * The context is used for the session, resources, the Retrofit client and dialogs, and the
     * success path casts it to Activity, so it must be the hosting Activity rather than an
     * application context.
     */
    public TablesAdapter(Context context, ArrayList<Tables>  filterItems, Integer articleOrderRequestID) {
        this.filterItems = filterItems;
        this.context = context;
        this.articleOrderRequestID = articleOrderRequestID;

        session = new Session(context);
        user = session.getUser();
        res = context.getResources();
    }

    @Override
    public TablesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_table, parent, false);

        return new TablesAdapter.ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull TablesAdapter.ViewHolder holder, final int position) {

        final Tables tables = filterItems.get(position);

        holder.tvName.setText(tables.title);

        // The listener captures the Tables object bound at this position, so a tap targets the
        // table this row currently shows.
        holder.relParent.setOnClickListener(v -> {
            Map<String,String> authorizeHeader = ApiHandler.getAuthorizeHeader(context);
            ProductClient client  = new RetrofitClient().getClient(context).create(ProductClient.class);
            final OrderRequest orderRequest = new OrderRequest();
            // For example, tapping a table whose id is 7 sends this adapter's
            // articleOrderRequestID together with departmentID 7.
            orderRequest.articleOrderRequestID = articleOrderRequestID;
            orderRequest.departmentID = tables.id;

            Call<OrderResponse> changeDepartmentCall = client.OrderRequestChangeDepartment(authorizeHeader, orderRequest);
            // Retrofit runs the call in the background and delivers onResponse or onFailure on the
            // main thread, which is why the callbacks can build and show dialogs directly.
            changeDepartmentCall.enqueue(new Callback<OrderResponse>() {
                @Override
                public void onResponse(@NonNull Call<OrderResponse> call, @NonNull Response<OrderResponse> response) {
                    // Success needs both a 2xx status and a parsed body; a 2xx with no body falls
                    // to the next branch, where Retrofit gives a null errorBody for successful
                    // responses, so nothing is shown and the Activity stays open.
                    if (response.body() != null && response.isSuccessful()) {
                        ((Activity) context).finish();
                    } else if (response.errorBody() != null) {

                        JSONObject apiObject = ApiHandler.getJsonObject(response.errorBody());
                        // The error body is only shown if ApiHandler.isAuthenticated accepts the
                        // parsed JSON; otherwise this callback shows nothing itself.
                        if (ApiHandler.isAuthenticated(apiObject, context)) {
                            // Uses the server's message field when present, otherwise the
                            // connection_lost string.
                            String message = apiObject.optString("message", res.getString(R.string.connection_lost));

                            // Cancelling the previous dialog first keeps at most one of this
                            // adapter's error dialogs open at a time.
                            if (alertDialog != null)
                                alertDialog.cancel();

                            alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(message)
                                    .setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel()).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            // Showing a dialog needs a live Activity window, so it is skipped when
                            // the context is not an Activity or the Activity is already finishing.
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                    // Lack of connectivity gets a short toast rather than a dialog; every other
                    // failure, such as a timeout or an unreadable response, uses the dialog below
                    // with a fixed message.
                    if (t instanceof NoConnectivityException) {
                        Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    } else {
                        if (alertDialog != null)
                            alertDialog.cancel();

                        alertDialog = new AlertDialog.Builder(context)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("We could not retrieve the order!")
                                .setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            });

        });

    }

    @Override
    public int getItemCount() {
        return filterItems.size();
    }

}
