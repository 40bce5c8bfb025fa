/*
 * Shows the rows of a table's order as swipeable list items and turns their add, remove and
 * discount actions into server calls. The adapter binds each TableDetailItem to a SwipeLayout row,
 * and the row's status decides which actions get click listeners. A pending row sends the new
 * quantity through ManageArticles, and a committed row sends it through ManageCommittedArticles,
 * which adds a notify flag to each request. A quantity of zero deletes the article line; any
 * positive quantity updates it. After a call succeeds, the adapter changes its own list or item
 * and then calls the listener's Refresh so the host can reload totals.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.DeleteArticleRequest;
import com.braralin.www.begourmet.api.ManageArticlesResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.TableDetailItem;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.OnIncrementListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.Rabat;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * RecyclerView adapter over a mutable list that it edits in place. It removes items and changes
 * counts after server replies, so the caller's list changes too.
 */
public class TableDetailsAdapter extends RecyclerView.Adapter<TableDetailsAdapter.ViewHolder> {

    /**
     * The same list object the caller passed in. ManageArticles and ManageCommittedArticles remove
     * entries from it or change their counts, and getItemCount reads its size.
     */
    private ArrayList<TableDetailItem> tableDetailItems;
    private Resources res;
    /**
     * The one error dialog this adapter has on screen. Each error path cancels the previous dialog
     * before building a new one, so repeated failures never stack dialogs.
     */
    private AlertDialog alertDialog;
    private Context context;
    /**
     * Session built from the same context. onBindViewHolder reads the current user from it on
     * every bind to decide whether the discount action is wired.
     */
    private Session session;
    private User user;
    /**
     * Host callback. It is called only after a successful add, remove or delete, once the local
     * list already reflects the change.
     */
    private OnIncrementListener mListener;

    /**
     * The context must stay usable for the adapter's lifetime. It is used for resources, headers,
     * Retrofit clients and dialogs, and dialogs are shown only when it is an Activity.
     */
    public TableDetailsAdapter(Context context, ArrayList<TableDetailItem> tableDetailItems, OnIncrementListener listener) {
        this.tableDetailItems = tableDetailItems;
        this.res = context.getResources();
        this.context = context;
        this.session = new Session(context);
        this.user = session.getUser();
        this.mListener = listener;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself. Passing the parent
        // still lets the layout's own layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_details_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TableDetailsAdapter.ViewHolder holder, final int position) {
        // position is final so the click lambdas below can capture the item they were bound with.
        // Each lambda acts on that item object, not on whatever the position holds later.
        final TableDetailItem item = tableDetailItems.get(position);
        holder.title.setText(item.getProductName());
        holder.status.setText(item.getStatus());
        // Shows the count with a multiplier suffix; a count of 3 shows as "3 X".
        holder.items.setText(item.getCount() + " X");
        holder.extraOptions.setText(item.getExtraOptions());
        // PullOut makes the bottom action views slide in beside the row instead of lying under it.
        holder.relParent.setShowMode(SwipeLayout.ShowMode.PullOut);

        // Status decides which swipe actions exist. Pending rows can be swiped either way, to add
        // or remove one unit. Committed rows expose only the right-side remove action. Any other
        // status clears the click listeners this view holder last had.
        if (item.getStatus().equals("Pending")) {
            // Both drag edges are enabled, and setBottomViewIds takes the left, right, top and
            // bottom views in that order. Here the left wrapper holds the add action and the right
            // wrapper the remove action, and -1 means no view on that edge.
            holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);
            holder.relParent.setBottomViewIds(holder.left_wrapper.getId(), holder.right_wrapper.getId(), -1, -1);

            // The wrapper and the button inside it do the same thing, so a tap on either counts.
            // For example, a count of 3 sends quantity 2, and a count of 1 sends 0, which deletes
            // the line.
            holder.right_wrapper.setOnClickListener(view -> {
                ManageArticles(item, item.getCount() - 1);
            });
            holder.ibDelete.setOnClickListener(view -> {
                ManageArticles(item, item.getCount() - 1);
            });

            // Adds one unit: a count of 3 sends quantity 4 through the update path.
            holder.left_wrapper.setOnClickListener(view -> {
                ManageArticles(item, item.getCount() + 1);
            });
            holder.ibAdd.setOnClickListener(view -> {
                ManageArticles(item, item.getCount() + 1);
            });

        } else if (item.getStatus().equals("Committed")) {
            holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);
            // The left bottom view is -1, so no add action is revealed even though the left edge
            // stays enabled. Committed rows can only lose units, through ManageCommittedArticles.
            holder.relParent.setBottomViewIds(-1, holder.right_wrapper.getId(), -1, -1);

            holder.right_wrapper.setOnClickListener(view -> {
                ManageCommittedArticles(item, item.getCount() - 1);
            });
            holder.ibDelete.setOnClickListener(view -> {
                ManageCommittedArticles(item, item.getCount() - 1);
            });
            // View holders are recycled. Without these nulls, a holder last bound to a pending row
            // would still add units to this committed row.
            holder.left_wrapper.setOnClickListener(null);
            holder.ibAdd.setOnClickListener(null);
        } else {
            // Rows in any other status get no add or remove actions. Every listener a recycled
            // holder might carry is removed.
            holder.right_wrapper.setOnClickListener(null);
            holder.ibDelete.setOnClickListener(null);
            holder.left_wrapper.setOnClickListener(null);
            holder.ibAdd.setOnClickListener(null);
        }

        // Details text is set only when it is non-empty; otherwise it is cleared.
        if (item.detail != null && !item.detail.equals("")) {
            holder.tvDetails.setText(String.format("Details: %s", item.detail));
        } else {
            holder.tvDetails.setText("");
        }

        // Read on every bind rather than taken from the field, so a user change stored in the
        // session shows up when rows rebind. The discount button gets a listener only when the
        // user type checks as an employee.
        User user = session.getUser();
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
            holder.ibDiscount.setOnClickListener(view -> {
                // The row's ID is sent as a string extra. FLAG_ACTIVITY_NEW_TASK is set because
                // the context may not be an Activity, and starting an activity from a non-Activity
                // context needs that flag.
                Intent rabat = new Intent(context, Rabat.class);
                rabat.putExtra("articleOrderRequestDetailID", String.valueOf(item.ID));
                rabat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A failed start is only logged; the row stays as it was and no dialog is shown.
                try {
                    context.startActivity(rabat);
                } catch (Exception e) {
                    Log.e("TableDetailsAdapter", "Exception: " + e.getMessage());
                }
            });
        }

        // Price, discount and total are shown exactly as the item formats them; the adapter does
        // no arithmetic on them.
        holder.tvAmount.setText(item.getPrice());
        holder.tvDiscount.setText(item.getDiscount());
        holder.tvTotal.setText(item.getTotal());
    }

    @Override
    public int getItemCount() {
        // Row count is the live list size, which drops by one after each successful delete.
        return tableDetailItems.size();
    }

    /**
     * Sends the new quantity for a pending row. A quantity of 0 calls DeleteArticle, and a
     * positive quantity calls ManageArticle. A negative quantity matches neither branch, so no
     * request is sent. Both calls run asynchronously and handle their replies in the callbacks
     * below.
     */
    private void ManageArticles(TableDetailItem tableDetailItem, int quantity) {
        new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        if (quantity == 0) {
            // Each request carries the authorization headers built from the context, and the
            // client comes from RetrofitClient for that context.
            Map<String, String> header = ApiHandler.getAuthorizeHeader(context);
            new RetrofitClient();
            ProductClient productClient = RetrofitClient.getClient(context).create(ProductClient.class);
            DeleteArticleRequest request = new DeleteArticleRequest();
            request.articleOrderRequestDetailID = tableDetailItem.getID();
            retrofit2.Call<ManageArticlesResponse> call = productClient.DeleteArticle(header, request);
            // enqueue returns at once. On Android, Retrofit delivers this callback on the main
            // thread, which is why it can touch the list, the adapter and dialogs directly.
            call.enqueue(new Callback<ManageArticlesResponse>() {
                @Override
                public void onResponse(retrofit2.Call<ManageArticlesResponse> call, Response<ManageArticlesResponse> response) {
                    if (response.body() != null && response.isSuccessful()) {
                        // Removal goes by object equality with the item captured at bind time.
                        // notifyDataSetChanged then rebinds every row, so positions shift without
                        // per-item notifications.
                        tableDetailItems.remove(tableDetailItem);
                        notifyDataSetChanged();
                        // Called after the local removal, using the deleted item's order ID and
                        // status, which are still readable from the detached object.
                        mListener.Refresh(tableDetailItem.articleOrderRequestID, tableDetailItem.status);
                    } else if (response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        // The dialog is built only when isAuthenticated returns true for the
                        // parsed error; otherwise this branch shows nothing.
                        if (ApiHandler.isAuthenticated(jsonObject, context)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (di, i) -> {
                                        di.cancel();
                                        // Retries with the same quantity computed at tap time, not
                                        // with the item's current count. A retry after a failed
                                        // decrement from 3 still sends 2.
                                        ManageArticles(tableDetailItem, quantity);
                                    }).setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            // The dialog is always built but only shown when the context is an
                            // Activity that is not finishing. Showing it on a finishing activity
                            // or a non-Activity context would throw.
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
                public void onFailure(retrofit2.Call<ManageArticlesResponse> call, Throwable t) {
                    // Only network-level IOExceptions produce a dialog. Other failures, such as
                    // conversion errors, end silently.
                    if (t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain, (di, i) -> {
                                    di.cancel();
                                    ManageArticles(tableDetailItem, quantity);
                                }).setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel())
                                .setCancelable(false)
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
        } else if (quantity > 0) {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(context);
            new RetrofitClient();
            ProductClient productClient = RetrofitClient.getClient(context).create(ProductClient.class);
            ArticleOrderRequestDetails details = new ArticleOrderRequestDetails();
            details.articleOrderRequestDetailID = tableDetailItem.getID();
            // The absolute new quantity is sent, not a delta, so the server's count becomes
            // exactly this value.
            details.quantity = quantity;
            retrofit2.Call<BaseResponse<OrderRequest>> call = productClient.ManageArticle(header, details);

            call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                    if (response.body() != null && response.isSuccessful()) {
                        // The local count changes only after the server accepts. A failed call
                        // leaves the row showing its old count.
                        tableDetailItem.setCount(quantity);
                        notifyDataSetChanged();
                        mListener.Refresh(tableDetailItem.articleOrderRequestID, tableDetailItem.status);
                    } else if (response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jsonObject, context)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (di, i) -> {
                                        di.cancel();
                                        // The retry goes back through ManageArticles with the same
                                        // quantity, so it follows the same branch it came from.
                                        ManageArticles(tableDetailItem, quantity);
                                    }).setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel())
                                    .setCancelable(false)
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
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse<OrderRequest>> call, Throwable t) {
                    if (t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain, (di, i) -> {
                                    di.cancel();
                                    ManageArticles(tableDetailItem, quantity);
                                }).setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel())
                                .setCancelable(false)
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
        }
    }

    /**
     * Same flow as ManageArticles for committed rows. Both its delete and update requests set
     * notify to true, and its retry buttons call back into this method, so a retry keeps the flag.
     * onBindViewHolder only ever passes count minus one here.
     */
    private void ManageCommittedArticles(TableDetailItem tableDetailItem, int quantity) {
        new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        if (quantity == 0) {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(context);
            new RetrofitClient();
            ProductClient productClient = RetrofitClient.getClient(context).create(ProductClient.class);
            DeleteArticleRequest request = new DeleteArticleRequest();
            request.articleOrderRequestDetailID = tableDetailItem.getID();
            // The notify flag is what separates a committed-row delete from a pending-row delete.
            // The rest of the request and its handling are the same.
            request.notify = true;
            retrofit2.Call<ManageArticlesResponse> call = productClient.DeleteArticle(header, request);
            call.enqueue(new Callback<ManageArticlesResponse>() {
                @Override
                public void onResponse(retrofit2.Call<ManageArticlesResponse> call, Response<ManageArticlesResponse> response) {
                    if (response.body() != null && response.isSuccessful()) {
                        // Same local effect as the pending delete: the item leaves the shared
                        // list, all rows rebind, and the host is told to refresh.
                        tableDetailItems.remove(tableDetailItem);
                        notifyDataSetChanged();
                        mListener.Refresh(tableDetailItem.articleOrderRequestID, tableDetailItem.status);
                    } else if (response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jsonObject, context)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (di, i) -> {
                                        di.cancel();
                                        // Retries through ManageCommittedArticles, so the repeated
                                        // request keeps notify set.
                                        ManageCommittedArticles(tableDetailItem, quantity);
                                    }).setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel())
                                    .setCancelable(false)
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
                }

                @Override
                public void onFailure(retrofit2.Call<ManageArticlesResponse> call, Throwable t) {
                    if (t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain, (di, i) -> {
                                    di.cancel();
                                    ManageCommittedArticles(tableDetailItem, quantity);
                                }).setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel())
                                .setCancelable(false)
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
        } else if (quantity > 0) {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(context);
            new RetrofitClient();
            ProductClient productClient = RetrofitClient.getClient(context).create(ProductClient.class);
            ArticleOrderRequestDetails details = new ArticleOrderRequestDetails();
            details.articleOrderRequestDetailID = tableDetailItem.getID();
            details.quantity = quantity;
            // The notify flag is set here as well, on the update of a committed row.
            details.notify = true;
            retrofit2.Call<BaseResponse<OrderRequest>> call = productClient.ManageArticle(header, details);

            call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                    if (response.body() != null && response.isSuccessful()) {
                        // The count is set to the quantity the server accepted. The row then
                        // rebinds through notifyDataSetChanged.
                        tableDetailItem.setCount(quantity);
                        notifyDataSetChanged();
                        mListener.Refresh(tableDetailItem.articleOrderRequestID, tableDetailItem.status);
                    } else if (response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jsonObject, context)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (di, i) -> {
                                        di.cancel();
                                        ManageCommittedArticles(tableDetailItem, quantity);
                                    }).setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel())
                                    .setCancelable(false)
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
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse<OrderRequest>> call, Throwable t) {
                    // As in ManageArticles, only IOException failures raise the retry dialog.
                    if (t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain, (di, i) -> {
                                    di.cancel();
                                    ManageCommittedArticles(tableDetailItem, quantity);
                                }).setNegativeButton(R.string.close, (dialog, i) -> dialog.cancel())
                                .setCancelable(false)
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
        }
    }

    /**
     * Inner, non-static class, so each holder belongs to an adapter instance. It caches the row's
     * views once, so binding does no view lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView status;
        private TextView items;
        private TextView extraOptions;
        private TextView tvAmount;
        private TextView tvDiscount;
        private TextView tvTotal;
        private ImageButton ibDelete;
        private ImageButton ibAdd;
        private ImageButton ibDiscount;
        private ImageButton ibDetail;
        private LinearLayout right_wrapper;
        private LinearLayout left_wrapper;
        /**
         * The row's root SwipeLayout. onBindViewHolder resets its drag edges and bottom views on
         * every bind to match the row's status.
         */
        private SwipeLayout relParent;
        private TextView tvDetails;

        /**
         * Looks up every view once when the holder is created. The IDs must exist in
         * table_details_item, or the later setText and listener calls in onBindViewHolder would
         * fail on null.
         */
        ViewHolder(@NonNull View convertView) {
            super(convertView);

            title = convertView.findViewById(R.id.tvTitle);
            status = convertView.findViewById(R.id.tvStatus);
            items = convertView.findViewById(R.id.tvItems);
            relParent = convertView.findViewById(R.id.relParent);
            right_wrapper = convertView.findViewById(R.id.right_wrapper);
            left_wrapper = convertView.findViewById(R.id.left_wrapper);
            ibDelete = convertView.findViewById(R.id.ibDelete);
            ibAdd = convertView.findViewById(R.id.ibAdd);
            ibDiscount = convertView.findViewById(R.id.ibDiscount);
            ibDetail = convertView.findViewById(R.id.ibDetail);
            extraOptions = convertView.findViewById(R.id.tvExtraOptions);
            tvAmount = convertView.findViewById(R.id.tvAmount);
            tvDiscount = convertView.findViewById(R.id.tvDiscount);
            tvTotal = convertView.findViewById(R.id.tvTotal);
            tvDetails = convertView.findViewById(R.id.tvDetails);
        }
    }

}
