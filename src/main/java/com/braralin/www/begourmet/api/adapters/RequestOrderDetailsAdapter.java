/*
 * Shows the article lines of one order in a RecyclerView under category headers, and lets staff
 * move single lines or whole headers to their next status, change quantities, delete lines, open a
 * discount screen or open a replacement screen. While binding, each status code is mapped through
 * Util.getRelatedStatus using the order's operation mode and the supplier. That mapped value
 * decides whether a next-status button appears and, when tapped, which server request is sent.
 * Every request is enqueued on a ProductClient from RetrofitClient with the authorization header
 * from ApiHandler. On success the local rows are removed or updated and the listener's
 * onChangeData is called. Failures, and the waiter confirmation, all reuse the single alertDialog
 * field, and most of them offer a retry.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.DeleteArticleRequest;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.ManageArticlesResponse;
import com.braralin.www.begourmet.api.Payment.OrderResponse;
import com.braralin.www.begourmet.api.PendingOrdersStatusRequest;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnArticleOrderRequestDetailListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.Rabat;
import com.braralin.www.begourmet.ui.orders.OrderReplaceItem;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lines come from the constructor list, and header rows come from the shouldCreateGroup and
 * createGroup hooks below. The type parameters pair each row kind with its holder:
 * ArticleOrderRequestDetails lines use MyViewHolder and RequestOrderDetailsGroup headers use
 * MyGroupViewHolder. The inherited data, delete, deleteItems, getData, isGroupPosition and
 * getUniqueId members are used to read and change the rows.
 */
public class RequestOrderDetailsAdapter extends GroupingRecyclerViewAdapter<ArticleOrderRequestDetails, RequestOrderDetailsGroup, RequestOrderDetailsAdapter.MyViewHolder, RequestOrderDetailsAdapter.MyGroupViewHolder>
{
    /**
     * Called with onChangeData(null, null, null) after each successful delete, quantity change or
     * status change, so the host can reload what depends on the order. It is called without a null
     * check, so the host must supply a listener.
     */
    private OnArticleOrderRequestDetailListener mListener;
    /**
     * Provides operationMode for every status mapping and responsibleUser for the waiter warning.
     * Both bind methods dereference it for every row, so it must be non-null.
     */
    private OrderRequest pendingOrder;
    /**
     * When true, no next-status, quantity, delete or discount actions are offered. Tapping a line
     * still reaches editProduct, which is gated by allowReplace instead.
     */
    private boolean readOnly;
    /**
     * Hides only the next-status buttons, on headers and lines alike. The quantity buttons keep
     * following the other rules.
     */
    private boolean hideNextStatusButton;
    /**
     * Must be true before a tap on a line can open OrderReplaceItem in editProduct.
     */
    private boolean allowReplace;
    /**
     * Used for dialogs, activity launches, headers and the Retrofit client. Every cast to
     * BaseActivity or Activity is guarded, so a plain context skips the progress indicator and the
     * dialogs instead of throwing.
     */
    private Context cxt;
    /**
     * One dialog slot shared by every error path and every confirmation path. Each path cancels
     * the dialog it holds before building a new one, so at most one dialog from this adapter stays
     * open.
     */
    private AlertDialog alertDialog;
    /**
     * Built from the context only to read the signed-in user once in the constructor.
     */
    private Session session;
    /**
     * Resolves the dialog strings.
     */
    private Resources res;
    /**
     * Captured once at construction, so a later sign-in change is not seen here. Its userID and
     * userType drive the owner/manager check and the waiter check.
     */
    User user;
    /**
     * May be null. Totals are then shown without a currency code. It is also passed to every
     * status mapping and to the replacement screen.
     */
    public Supplier supplier;
    /**
     * Set by the host after construction and false until then. When true, each line shows its
     * status code, and lines that are not Committed can be swiped for delete and discount.
     * Changing it only affects rows bound afterwards.
     */
    public boolean showStatus;

    /**
     * The list is handed to the base class before any field is set. Grouping is decided from
     * previous/current pairs, so the order of this list shapes the headers.
     */
    public RequestOrderDetailsAdapter(OrderRequest order, List<ArticleOrderRequestDetails> data, Supplier supplier, Context context, OnArticleOrderRequestDetailListener listener, boolean readOnly, boolean hideNextStatusButton, boolean allowReplace)
    {
        super();
        this.addAll(data);
        this.cxt = context;
        // Stable IDs have to be declared here, before a RecyclerView attaches and registers
        // observers, because RecyclerView rejects the change after that. They are produced by
        // getItemId below.
        setHasStableIds(true);
        this.mListener = listener;
        this.pendingOrder = order;
        this.readOnly = readOnly;
        this.hideNextStatusButton = hideNextStatusButton;
        this.allowReplace = allowReplace;
        this.session = new Session(context);
        this.res = context.getResources();
        // Line binding dereferences user without a check, so the session must hold a signed-in
        // user before any line is bound.
        this.user = session.getUser();
        this.supplier = supplier;
    }

    @Override
    protected MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent)
    {
        // attachToRoot is false because RecyclerView adds the view itself. The parent is still
        // passed so that the layout params of the XML root apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_request_order_details_group, parent, false);
        return new MyGroupViewHolder(v);
    }

    @Override
    protected void onBindGroupViewHolder(MyGroupViewHolder holder, RequestOrderDetailsGroup group, int groupPosition)
    {
        holder.tvTitle.setText(group.getTitle());

        // The header's stored status code goes through the same mapping as the lines, so header
        // and line buttons follow matching exclusions.
        String status = Util.getRelatedStatus(pendingOrder.operationMode, group.status, supplier);
        // The button is hidden when editing is off, the mapping yields null, the host hides it, or
        // the mapped status is Assigned, Delivered or PickedUp. For example, with readOnly false,
        // hideNextStatusButton false and a mapped "Processing", the button shows, and a tap runs
        // prepareArticles for that header's lines.
        if(readOnly || status == null || hideNextStatusButton || status.equals(StatusEnum.Assigned.getStatus()) || status.equals(StatusEnum.Delivered.getStatus()) || status.equals(StatusEnum.PickedUp.getStatus()))
        {
            holder.btn_next_status.setVisibility(View.GONE);
        }
        else
        {
            holder.btn_next_status.setVisibility(View.VISIBLE);
            // The listener is set again on every bind because holders are recycled between
            // headers. The lambda captures this bind's group.
            holder.btn_next_status.setOnClickListener(v -> changeToNextStatusGroup(group, groupPosition));
        }
    }

    @Override
    protected MyViewHolder onCreateGroupItemViewHolder(ViewGroup parent)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_request_order_details, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    protected void onBindGroupItemViewHolder(MyViewHolder holder, ArticleOrderRequestDetails item, int position)
    {
        // Each optional view below is explicitly shown or hidden on every bind, because a recycled
        // holder still carries the visibility and listeners of the row it showed before.
        holder.tvTitle.setText(item.article.title);
        holder.tvQuantity.setText(String.valueOf(item.quantity));

        // getExtraOptionsText is compared with equals directly. An empty string hides the line,
        // and any other text is shown.
        String extraOptions = item.getExtraOptionsText();
        if(!extraOptions.equals(""))
        {
            holder.tvExtraOptions.setVisibility(View.VISIBLE);
            holder.tvExtraOptions.setText(extraOptions);
        }
        else
        {
            holder.tvExtraOptions.setVisibility(View.GONE);
        }

        // Shows the formatted total, a space, then the supplier's currency code. When supplier or
        // currency is null, only the trailing space follows the number.
        holder.tvTotal.setText(Util.formatValue(item.total) + " " + (supplier != null && supplier.currency != null ? supplier.currency.code : ""));
        holder.tv_status.setVisibility(View.GONE);
        // When showStatus is on, item.status must be non-null here. The mapping below dereferences
        // item.status for every line regardless of this flag.
        if(showStatus)
        {
            holder.tv_status.setText(item.status.code);
            holder.tv_status.setVisibility(View.VISIBLE);
        }


        // A null detail and an empty detail both hide the line. Any other value is shown after a
        // fixed English label.
        if(item.detail == null || item.detail.equals(""))
        {
            holder.tvDetails.setVisibility(View.GONE);
        }
        else
        {
            holder.tvDetails.setVisibility(View.VISIBLE);
            holder.tvDetails.setText(String.format("Details: %s", item.detail));
        }

        String status = Util.getRelatedStatus(pendingOrder.operationMode, item.status.code, supplier);
        // All three action buttons start hidden, and the block below turns them on. This uses the
        // same Assigned/Delivered/PickedUp exclusions as the header. hideNextStatusButton only
        // removes the next-status button, not add and subtract.
        holder.btn_next_status.setVisibility(View.GONE);
        holder.btn_add.setVisibility(View.GONE);
        holder.btn_subtract.setVisibility(View.GONE);
        if(!readOnly && status != null && !status.equals(StatusEnum.Assigned.getStatus()) && !status.equals(StatusEnum.Delivered.getStatus()) && !status.equals(StatusEnum.PickedUp.getStatus()))
        {
            if(!hideNextStatusButton)
            {
                holder.btn_next_status.setVisibility(View.VISIBLE);
                holder.btn_next_status.setOnClickListener(v -> changeToNextStatusArticle(item, position));
            }

            holder.btn_add.setVisibility(View.VISIBLE);
            holder.btn_subtract.setVisibility(View.VISIBLE);
            // Subtract on a line with quantity 1 passes 0, which manageArticle treats as a delete.
            // Add on quantity 3 passes 4, which becomes a quantity update.
            holder.btn_subtract.setOnClickListener(v -> {
                manageArticle(item, item.quantity - 1, position);
            });
            holder.btn_add.setOnClickListener(v -> {
                manageArticle(item, item.quantity + 1, position);
            });
        }

        //show buttons only to owner or manager
        if(item.userID != user.userID && user.userType.userTypeID != UserTypeEnum.Manager.getUserType())
        {
            // Runs after the block above and overrides it. A line added by another user loses its
            // quantity buttons unless the signed-in user type is Manager. The next-status button
            // is not affected by this check.
            holder.btn_add.setVisibility(View.GONE);
            holder.btn_subtract.setVisibility(View.GONE);
        }

        //edit item
        holder.ll_productContent.setOnClickListener(v -> {
            // The whole content area forwards the tap. editProduct alone decides whether anything
            // opens.
            editProduct(holder, item, position);
        });

        // Swipe actions are enabled only when statuses are shown, the line's status text is not
        // "Committed" and editing is allowed.
        if(showStatus && ! item.getStatus().equals("Committed") && !readOnly)
        {
            // Both edges are always set. Here the left and right wrappers are registered as bottom
            // views, and -1 is passed for the unused top and bottom slots.
            holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);
            holder.relParent.setBottomViewIds(holder.left_wrapper.getId(), holder.right_wrapper.getId(), -1, -1);
            // A swipe delete goes through manageArticle with quantity 0, so it shares the delete
            // request and its retry dialog.
            holder.ibDelete.setOnClickListener(v -> manageArticle(item, 0, position));
            holder.ibDiscount.setOnClickListener(v -> {
                // The discount screen receives the detail ID as a string. When the line has a
                // discount, it also receives that discount serialized by Convert; otherwise the
                // "discount" key is left out.
                Intent intent = new Intent(cxt , Rabat.class);
                intent.putExtra("articleOrderRequestDetailID", String.valueOf(item.articleOrderRequestDetailID));
                if(item.discount != null)
                {
                    intent.putExtra("discount", new Convert().toJSONElement(item.discount, Discount.class));
                }
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when cxt is not an Activity
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    // A launch error is logged and swallowed, so a failed start does not crash the
                    // list.
                    cxt.startActivity(intent);
                }
                catch (Exception ex)
                {
                    //startActivity exception message
                    Log.e("TableDetailsAdapter", "Exception: " + ex.getMessage());
                }
            });
        }
        else
        {
            // With every ID set to -1, no wrapper is registered as a bottom view, so the swipe
            // reveals neither action.
            holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);
            holder.relParent.setBottomViewIds(-1, -1, -1, -1);
            // The listeners are cleared so that a recycled holder cannot fire delete or discount
            // for the row it showed earlier.
            holder.ibDelete.setOnClickListener(null);
            holder.ibDiscount.setOnClickListener(null);
        }
    }

    /**
     * Compares category IDs with equals on the previous item's ID, so that ID must be non-null.
     * The article and articleCategory of both items are dereferenced.
     */
    @Override
    protected boolean shouldCreateGroup(ArticleOrderRequestDetails previous, ArticleOrderRequestDetails current)
    {
        //order requests are grouped based on their categogies
        return !previous.article.articleCategory.articleCategoryID.equals(current.article.articleCategory.articleCategoryID);
    }

    /**
     * The header keeps the category and the status code of the item it is created from.
     * changeToNextStatusGroup later advances only lines of that category whose status code equals
     * this stored value.
     */
    @Override
    protected RequestOrderDetailsGroup createGroup(ArticleOrderRequestDetails articleOrderRequest)
    {
        //create group based on article category
        return new RequestOrderDetailsGroup(articleOrderRequest.article.articleCategory, articleOrderRequest.status.code);
    }

    /**
     * Sends either a delete or a quantity update for one line, and changes the row only after a
     * successful answer. Zero selects the delete path, a positive value selects the update path,
     * and any other value sends no request.
     */
    private void manageArticle(ArticleOrderRequestDetails listItem, int quantity, int position)
    {
        // The progress indicator is shown only for BaseActivity hosts. Every callback below
        // dismisses it under the same check.
        if(cxt instanceof BaseActivity)
        {
            ((BaseActivity) cxt).showProgress("", "Loading...");
        }
        if(quantity == 0) //delete article from order
        {
            // A fresh header and client are built on every call, including the calls made by a
            // retry from the dialog.
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);
            // The delete request carries only the detail ID.
            DeleteArticleRequest articleOrderRequestDetail = new DeleteArticleRequest();
            articleOrderRequestDetail.articleOrderRequestDetailID = listItem.articleOrderRequestDetailID;
            productClient.DeleteArticle(header, articleOrderRequestDetail).enqueue(new Callback<ManageArticlesResponse>()
            {
                @Override
                public void onResponse(Call<ManageArticlesResponse> call, Response<ManageArticlesResponse> response)
                {
                    if(cxt instanceof BaseActivity)
                    {
                        ((BaseActivity) cxt).dismissProgress();
                    }
                    // Success needs both a body and a 2xx status. For a 2xx response the errorBody
                    // is null, so a success without a body falls through both branches and changes
                    // nothing.
                    if(response.body() != null && response.isSuccessful())
                    {
                        //remove article from UI
                        delete(listItem);
                        // delete removes the line by object, not by the bound position. The header
                        // state is whatever the base class rebuilds from the remaining data.
                        mListener.onChangeData(null, null, null);
                    }
                    else if(response.errorBody() != null)
                    {
                        // The error body is parsed as JSON. When ApiHandler.isAuthenticated
                        // returns false, no dialog is shown here.
                        JSONObject jsonResponse = ApiHandler.getJsonObject(response.errorBody());
                        if(ApiHandler.isAuthenticated(jsonResponse, cxt))
                        {
                            // The previous dialog is cancelled before the shared field is
                            // replaced, so it is not left open without a reference.
                            if(alertDialog !=null)
                            {
                                alertDialog.cancel();
                            }

                            // Shows the server's "message" field when it has one, and the
                            // connection-lost text otherwise. The dialog cannot be cancelled, so
                            // the user must pick retry or close.
                            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonResponse.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain,
                                            (dialog, which) ->
                                            {
                                                dialog.cancel();
                                                // A retry repeats the whole operation with the same
                                                // arguments. Progress is shown again and a new
                                                // request is built, instead of cloning the finished
                                                // call.
                                                RequestOrderDetailsAdapter.this.manageArticle(listItem, quantity, position);
                                            })
                                    .setNegativeButton(R.string.close,
                                            (dialog, which) ->
                                            {
                                                dialog.cancel();
                                            })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            // The dialog is shown only for an Activity context that is not
                            // finishing, because a dialog needs a live window to attach to.
                            if (cxt instanceof android.app.Activity)
                            {
                                android.app.Activity activity = (android.app.Activity) cxt;
                                if (activity != null && !activity.isFinishing())
                                {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<ManageArticlesResponse> call, Throwable t)
                {
                    if(cxt instanceof BaseActivity)
                    {
                        ((BaseActivity) cxt).dismissProgress();
                    }
                    // Only an IOException, such as a dropped connection, offers a retry. Any other
                    // failure just dismisses the progress indicator.
                    if (t instanceof IOException)
                    {
                        if(alertDialog !=null)
                        {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain,
                                        (dialog, which) ->
                                        {
                                            dialog.cancel();
                                            RequestOrderDetailsAdapter.this.manageArticle(listItem, quantity, position);
                                        })
                                .setNegativeButton(R.string.close,
                                        (dialog, which) ->
                                        {
                                            dialog.cancel();
                                        })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof android.app.Activity)
                        {
                            android.app.Activity activity = (android.app.Activity) cxt;
                            if (activity != null && !activity.isFinishing())
                            {
                                alertDialog.show();
                            }
                        }
                    }
                }
            });
        }
        else if(quantity > 0) //manage quantity of article
        {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);
            // The new quantity is set on the object returned by cloneObject. listItem itself
            // changes only in the success callback.
            ArticleOrderRequestDetails requestDetails = listItem.cloneObject();
            requestDetails.quantity = quantity;
            productClient.ManageArticle(header, requestDetails).enqueue(new Callback<BaseResponse<OrderRequest>>()
            {
                @Override
                public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response)
                {
                    if(cxt instanceof BaseActivity)
                    {
                        ((BaseActivity) cxt).dismissProgress();
                    }
                    if(response.body() != null && response.isSuccessful())
                    {
                        // Example: the quantity is 3 and add is tapped. The request carries 4, and
                        // on success listItem becomes 4 and the row at the bound position is
                        // rebound to show it.
                        listItem.quantity = quantity;
                        //change quantity of article
                        RequestOrderDetailsAdapter.this.notifyItemChanged(position);
                        mListener.onChangeData(null, null, null);
                    }
                    else if(response.errorBody() != null)
                    {
                        // Same error handling as the delete path. Its retry resends the same
                        // target quantity, not one counted from the current value.
                        JSONObject jsonResponse = ApiHandler.getJsonObject(response.errorBody());
                        if(ApiHandler.isAuthenticated(jsonResponse, cxt))
                        {
                            if(alertDialog !=null)
                            {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonResponse.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain,
                                            (dialog, which) ->
                                            {
                                                dialog.cancel();
                                                RequestOrderDetailsAdapter.this.manageArticle(listItem, quantity, position);
                                            })
                                    .setNegativeButton(R.string.close,
                                            (dialog, which) ->
                                            {
                                                dialog.cancel();
                                            })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (cxt instanceof android.app.Activity)
                            {
                                android.app.Activity activity = (android.app.Activity) cxt;
                                if (activity != null && !activity.isFinishing())
                                {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t)
                {
                    if(cxt instanceof BaseActivity)
                    {
                        ((BaseActivity) cxt).dismissProgress();
                    }
                    // Network failures offer a retry with the same quantity; other failures are
                    // dropped after the progress indicator is dismissed.
                    if (t instanceof IOException)
                    {
                        if(alertDialog !=null)
                        {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain,
                                        (dialog, which) ->
                                        {
                                            dialog.cancel();
                                            RequestOrderDetailsAdapter.this.manageArticle(listItem, quantity, position);
                                        })
                                .setNegativeButton(R.string.close,
                                        (dialog, which) ->
                                        {
                                            dialog.cancel();
                                        })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof android.app.Activity)
                        {
                            android.app.Activity activity = (android.app.Activity) cxt;
                            if (activity != null && !activity.isFinishing())
                            {
                                alertDialog.show();
                            }
                        }
                    }
                }
            });
        }
    }

    private void assignArticle(ArticleOrderRequestDetails listItem, int position, boolean isConfirmed)
    {

    }

    private void assignArticles(List<ArticleOrderRequestDetails> items, boolean isConfirmed)
    {

    }

    private void pickupArticle(ArticleOrderRequestDetails listItem, int position, boolean isConfirmed)
    {

    }

    private void pickupArticles(List<ArticleOrderRequestDetails> items, boolean isConfirmed)
    {

    }

    private void deliveryArticle(ArticleOrderRequestDetails listItem, int position, boolean isConfirmed)
    {

    }

    private void deliveryArticles(List<ArticleOrderRequestDetails> items, boolean isConfirmed)
    {

    }
    /**
     * Maps the line's current status code and calls the matching single-line action with
     * isConfirmed false, so the waiter check runs first. A null mapping, or a value outside the
     * listed cases, leaves the line untouched.
     */
    private void changeToNextStatusArticle(ArticleOrderRequestDetails listItem, int position)
    {
        String status = Util.getRelatedStatus(pendingOrder.operationMode, listItem.status.code, supplier);
        if (status != null)
        {
            switch (status)
            {
                case "Committed":
                    commitArticle(listItem, position, false);
                    break;
                case "Accepted":
                    acceptArticle(listItem, position, false);
                    break;
                case "Assigned":
                    assignArticle(listItem, position, false);
                    break;
                case "Processing":
                    prepareArticle(listItem, position, false);
                    break;
                case "Processed":
                    processArticle(listItem, position, false);
                    break;
                case "Delivered":
                    deliveryArticle(listItem, position, false);
                    break;
                case "PickedUp":
                    pickupArticle(listItem, position, false);
                    break;
            }
        }
    }

    private void acceptArticle(ArticleOrderRequestDetails listItem, int position, boolean isConfirmed)
    {
        // The warning appears when the signed-in user is a waiter, the order already has a
        // responsible user, that user is someone else, and the user has not confirmed yet.
        // Example: user 5 is a waiter and responsibleUser is 7, so the dialog appears. User 7, or
        // a user for whom Util.isWaiter is false, goes straight to the request.
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID && !isConfirmed)
        {
            if(alertDialog !=null)
            {
                alertDialog.cancel();
            }

            // Yes calls this method again with isConfirmed true, which skips the check and sends
            // the request. No leaves the line as it is.
            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                                RequestOrderDetailsAdapter.this.acceptArticle(listItem, position, true);
                            })
                    .setNegativeButton(R.string.no,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                            })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            // With a non-Activity context the dialog is never shown, so the action is neither
            // confirmed nor sent.
            if (cxt instanceof android.app.Activity)
            {
                android.app.Activity activity = (android.app.Activity) cxt;
                if (activity != null)
                {
                    alertDialog.show();
                }
            }
        }
        else
        {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);
            // Only the detail ID is sent, on a new object rather than the bound line.
            ArticleOrderRequestDetails articleOrder = new ArticleOrderRequestDetails();
            articleOrder.articleOrderRequestDetailID = listItem.articleOrderRequestDetailID;

            // callNextAction removes the row when the server accepts the change.
            callNextAction(productClient.AcceptPendingOrderDetail(header, articleOrder), listItem, position);
        }
    }

    /**
     * Group form of acceptArticle. It uses the same waiter confirmation, then sends one request
     * carrying every collected detail ID.
     */
    private void acceptArticles(List<ArticleOrderRequestDetails> items, boolean isConfirmed)
    {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID && !isConfirmed)
        {
            if(alertDialog !=null)
            {
                alertDialog.cancel();
            }

            alertDialog = new AlertDialog.Builder( cxt, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                                RequestOrderDetailsAdapter.this.acceptArticles(items, true);
                            })
                    .setNegativeButton(R.string.no,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                            })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            if (cxt instanceof android.app.Activity)
            {
                android.app.Activity activity = (android.app.Activity) cxt;
                if (activity != null)
                {
                    alertDialog.show();
                }
            }
        }
        else
        {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);

            // The ID list is built fresh on each call, in the order the lines were collected for
            // the header.
            PendingOrdersStatusRequest requestOrders = new PendingOrdersStatusRequest();
            requestOrders.articleOrderRequestDetailIDs = new ArrayList<>();
            for(ArticleOrderRequestDetails item : items)
            {
                requestOrders.articleOrderRequestDetailIDs.add(item.articleOrderRequestDetailID);
            }
            callNextGroupAction(productClient.AcceptPendingOrder(header, requestOrders), items);
        }
    }

    /**
     * Same confirmation pattern as acceptArticle. The confirmed path sends
     * ProcessingPendingOrderDetail for this single line.
     */
    private void prepareArticle(ArticleOrderRequestDetails listItem, int position, boolean isConfirmed)
    {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID && !isConfirmed)
        {
            if(alertDialog !=null)
            {
                alertDialog.cancel();
            }

            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                                RequestOrderDetailsAdapter.this.prepareArticle(listItem, position, true);
                            })
                    .setNegativeButton(R.string.no,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                            })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            if (cxt instanceof android.app.Activity)
            {
                android.app.Activity activity = (android.app.Activity) cxt;
                if (activity != null)
                {
                    alertDialog.show();
                }
            }
        }
        else
        {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);
            ArticleOrderRequestDetails articleOrder = new ArticleOrderRequestDetails();
            articleOrder.articleOrderRequestDetailID = listItem.articleOrderRequestDetailID;
            callNextAction(productClient.ProcessingPendingOrderDetail(header, articleOrder), listItem, position);
        }
    }

    /**
     * Group counterpart of prepareArticle. It sends ProcessingPendingOrder with every collected
     * detail ID in one request.
     */
    private void prepareArticles(List<ArticleOrderRequestDetails> items, boolean isConfirmed)
    {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID && !isConfirmed)
        {
            if(alertDialog !=null)
            {
                alertDialog.cancel();
            }

            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                                RequestOrderDetailsAdapter.this.prepareArticles(items, true);
                            })
                    .setNegativeButton(R.string.no,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                            })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            if (cxt instanceof android.app.Activity)
            {
                android.app.Activity activity = (android.app.Activity) cxt;
                if (activity != null)
                {
                    alertDialog.show();
                }
            }
        }
        else
        {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);

            PendingOrdersStatusRequest requestOrders = new PendingOrdersStatusRequest();
            requestOrders.articleOrderRequestDetailIDs = new ArrayList<>();
            for(ArticleOrderRequestDetails item : items)
            {
                requestOrders.articleOrderRequestDetailIDs.add(item.articleOrderRequestDetailID);
            }
            callNextGroupAction(productClient.ProcessingPendingOrder(header, requestOrders), items);
        }
    }

    /**
     * Same confirmation pattern as acceptArticle. The confirmed path sends
     * ProcessedPendingOrderDetail for this single line.
     */
    private void processArticle(ArticleOrderRequestDetails listItem, int position, boolean isConfirmed)
    {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID && !isConfirmed)
        {
            if(alertDialog !=null)
            {
                alertDialog.cancel();
            }

            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                                RequestOrderDetailsAdapter.this.processArticle(listItem, position, true);
                            })
                    .setNegativeButton(R.string.no,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                            })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            if (cxt instanceof android.app.Activity)
            {
                android.app.Activity activity = (android.app.Activity) cxt;
                if (activity != null)
                {
                    alertDialog.show();
                }
            }
        }
        else
        {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);
            ArticleOrderRequestDetails articleOrder = new ArticleOrderRequestDetails();
            articleOrder.articleOrderRequestDetailID = listItem.articleOrderRequestDetailID;
            callNextAction(productClient.ProcessedPendingOrderDetail(header, articleOrder), listItem, position);
        }
    }

    /**
     * Group counterpart of processArticle. It sends ProcessedPendingOrder with every collected
     * detail ID.
     */
    private void processArticles(List<ArticleOrderRequestDetails> items, boolean isConfirmed)
    {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID && !isConfirmed)
        {
            if(alertDialog !=null)
            {
                alertDialog.cancel();
            }

            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                                RequestOrderDetailsAdapter.this.processArticles(items, true);
                            })
                    .setNegativeButton(R.string.no,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                            })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            if (cxt instanceof android.app.Activity)
            {
                android.app.Activity activity = (android.app.Activity) cxt;
                if (activity != null)
                {
                    alertDialog.show();
                }
            }
        }
        else
        {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);
            PendingOrdersStatusRequest requestOrders = new PendingOrdersStatusRequest();
            requestOrders.articleOrderRequestDetailIDs = new ArrayList<>();
            for(ArticleOrderRequestDetails item : items)
            {
                requestOrders.articleOrderRequestDetailIDs.add(item.articleOrderRequestDetailID);
            }
            callNextGroupAction(productClient.ProcessedPendingOrder(header, requestOrders), items);
        }
    }

    /**
     * Same confirmation pattern as acceptArticle. The confirmed path sends
     * CommitPendingOrderDetail for this single line.
     */
    private void commitArticle(ArticleOrderRequestDetails listItem, int position, boolean isConfirmed)
    {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID && !isConfirmed)
        {
            if(alertDialog !=null)
            {
                alertDialog.cancel();
            }

            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                                RequestOrderDetailsAdapter.this.commitArticle(listItem, position, true);
                            })
                    .setNegativeButton(R.string.no,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                            })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            if (cxt instanceof android.app.Activity)
            {
                android.app.Activity activity = (android.app.Activity) cxt;
                if (activity != null)
                {
                    alertDialog.show();
                }
            }
        }
        else
        {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);
            ArticleOrderRequestDetails articleOrder = new ArticleOrderRequestDetails();
            articleOrder.articleOrderRequestDetailID = listItem.articleOrderRequestDetailID;
            callNextAction(productClient.CommitPendingOrderDetail(header, articleOrder), listItem, position);
        }
    }

    /**
     * Shared completion for every single-line status request. Unlike manageArticle, it shows no
     * progress indicator. On success the line leaves this list and the listener is told; errors
     * offer a retry.
     */
    private void callNextAction(Call<OrderResponse> orderResponseCall, ArticleOrderRequestDetails listItem, int position)
    {
        orderResponseCall.enqueue(new Callback<OrderResponse>()
        {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response)
            {
                // As in manageArticle, success needs both a body and a 2xx status.
                if(response.body() != null && response.isSuccessful())
                {
                    //remove article from UI
                    delete(listItem);
                    mListener.onChangeData(null, null, null);
                }
                else if(response.errorBody() != null)
                {
                    JSONObject jsonResponse = ApiHandler.getJsonObject(response.errorBody());
                    // When ApiHandler.isAuthenticated returns false, no dialog is shown from this
                    // adapter.
                    if(ApiHandler.isAuthenticated(jsonResponse, cxt))
                    {
                        if(alertDialog !=null)
                        {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonResponse.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain,
                                        (dialog, which) ->
                                        {
                                            dialog.cancel();
                                            // A Retrofit Call can run only once, so the retry
                                            // enqueues a clone of the finished call carrying the
                                            // same request.
                                            callNextAction(call.clone(), listItem, position);
                                        })
                                .setNegativeButton(R.string.close,
                                        (dialog, which) ->
                                        {
                                            dialog.cancel();
                                        })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof android.app.Activity)
                        {
                            android.app.Activity activity = (android.app.Activity) cxt;
                            if (activity != null && !activity.isFinishing())
                            {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t)
            {
                // Network failures get a fixed English message and a retry. Failures that are not
                // IOException are dropped without any feedback.
                if (t instanceof IOException)
                {
                    if(alertDialog !=null)
                    {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain,
                                    (dialog, which) ->
                                    {
                                        dialog.cancel();
                                        callNextAction(call.clone(), listItem, position);
                                    })
                            .setNegativeButton(R.string.close,
                                    (dialog, which) ->
                                    {
                                        dialog.cancel();
                                    })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof android.app.Activity)
                    {
                        android.app.Activity activity = (android.app.Activity) cxt;
                        if (activity != null && !activity.isFinishing())
                        {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * The group's stored status is mapped to its next status and applied to every item of the
     * group's category that has the group's status; an empty group or null status does nothing.
     */
    private void changeToNextStatusGroup(RequestOrderDetailsGroup group, int groupPosition)
    {
        String statusGroup = group.status;
        String status = Util.getRelatedStatus(pendingOrder.operationMode, statusGroup, supplier);
        // Items are collected from the current data by category ID and the group's status, not by
        // position, so the list reflects rows present at tap time.
        List<ArticleOrderRequestDetails> items = new ArrayList<>();
        for (ArticleOrderRequestDetails item : getItemsFromGroup(group))
        {
            // Lines with a null status are skipped, and so is every line when the header has no
            // status. Example: with header status "Accepted" and category lines Accepted, Accepted
            // and Processing, only the first two are sent.
            if (item.status != null && statusGroup != null && statusGroup.equals(item.status.code))
            {
                items.add(item);
            }
        }
        // The dispatch mirrors changeToNextStatusArticle, but calls the plural actions, each
        // starting with isConfirmed false so the waiter warning can still appear.
        if (status != null && items != null && items.size() > 0)
        {
            switch (status)
            {
                case "Committed":
                    commitArticles(items, false);
                    break;
                case "Accepted":
                    acceptArticles(items, false);
                    break;
                case "Assigned":
                    assignArticles(items, false);
                    break;
                case "Processing":
                    prepareArticles(items, false);
                    break;
                case "Processed":
                    processArticles(items, false);
                    break;
                case "Delivered":
                    deliveryArticles(items, false);
                    break;
                case "PickedUp":
                    pickupArticles(items, false);
                    break;
            }
        }
    }

    /**
     * Group counterpart of commitArticle. It sends CommitPendingOrder with every collected detail
     * ID.
     */
    private void commitArticles(List<ArticleOrderRequestDetails> items, boolean isConfirmed)
    {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID && !isConfirmed)
        {
            if(alertDialog !=null)
            {
                alertDialog.cancel();
            }

            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                                RequestOrderDetailsAdapter.this.commitArticles(items, true);
                            })
                    .setNegativeButton(R.string.no,
                            (dialog, which) ->
                            {
                                dialog.cancel();
                            })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            if (cxt instanceof android.app.Activity)
            {
                android.app.Activity activity = (android.app.Activity) cxt;
                if (activity != null)
                {
                    alertDialog.show();
                }
            }
        }
        else
        {
            Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
            ProductClient productClient = RetrofitClient.getClient(cxt).create(ProductClient.class);

            PendingOrdersStatusRequest requestOrders = new PendingOrdersStatusRequest();
            requestOrders.articleOrderRequestDetailIDs = new ArrayList<>();
            for(ArticleOrderRequestDetails item : items)
            {
                requestOrders.articleOrderRequestDetailIDs.add(item.articleOrderRequestDetailID);
            }
            callNextGroupAction(productClient.CommitPendingOrder(header, requestOrders), items);
        }
    }

    /**
     * Group counterpart of callNextAction. Success removes every sent line at once through
     * deleteItems. Retries clone the finished call, so the same ID list is sent again.
     */
    private void callNextGroupAction(Call<OrderResponse> orderResponseCall, List<ArticleOrderRequestDetails> items)
    {
        orderResponseCall.enqueue(new Callback<OrderResponse>()
        {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response)
            {
                if(response.body() != null && response.isSuccessful())
                {
                    //remove items from UI
                    deleteItems(items);
                    mListener.onChangeData(null, null, null);
                }
                else if(response.errorBody() != null)
                {
                    JSONObject jsonResponse = ApiHandler.getJsonObject(response.errorBody());
                    // Same rule as the single-line path: no dialog here when
                    // ApiHandler.isAuthenticated returns false.
                    if(ApiHandler.isAuthenticated(jsonResponse, cxt))
                    {
                        if(alertDialog !=null)
                        {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonResponse.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain,
                                        (dialog, which) ->
                                        {
                                            dialog.cancel();
                                            callNextGroupAction(call.clone(), items);
                                        })
                                .setNegativeButton(R.string.close,
                                        (dialog, which) ->
                                        {
                                            dialog.cancel();
                                        })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof android.app.Activity)
                        {
                            android.app.Activity activity = (android.app.Activity) cxt;
                            if (activity != null && !activity.isFinishing())
                            {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t)
            {
                // Only network failures offer a retry. Other failures leave the lines and the
                // dialog state unchanged.
                if (t instanceof IOException)
                {
                    if(alertDialog !=null)
                    {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain,
                                    (dialog, which) ->
                                    {
                                        dialog.cancel();
                                        callNextGroupAction(call.clone(), items);
                                    })
                            .setNegativeButton(R.string.close,
                                    (dialog, which) ->
                                    {
                                        dialog.cancel();
                                    })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof android.app.Activity)
                    {
                        android.app.Activity activity = (android.app.Activity) cxt;
                        if (activity != null && !activity.isFinishing())
                        {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Scans the whole data list and matches by category ID only, ignoring status and row position.
     * A null group yields an empty list, and callers that need a single status must filter, as
     * changeToNextStatusGroup does.
     */
    public List<ArticleOrderRequestDetails> getItemsFromGroup(RequestOrderDetailsGroup group)
    {
        List<ArticleOrderRequestDetails> result = new ArrayList<>();
        if(group != null)
        {
            for (ArticleOrderRequestDetails item : data)
            {
                if (item.article.articleCategory.articleCategoryID.equals(group.articleCategory.articleCategoryID))
                {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Header rows derive their ID from the position alone. Line rows combine the detail ID with
     * the position through getUniqueId, and a missing line falls back to the header form. These
     * IDs back the stable-ID setting made in the constructor.
     */
    @Override
    public long getItemId(int position)
    {
        if (isGroupPosition(position))
        {
            return getUniqueId(position, position);
        }
        ArticleOrderRequestDetails item = getData(position);
        if (item != null)
        {
            return getUniqueId(item.articleOrderRequestDetailID, position);
        }
        return getUniqueId(position, position);
    }

    /**
     * Looks up every line view once per inflated layout, so binds reuse the references. relParent
     * is a SwipeLayout, and left_wrapper and right_wrapper are registered as its bottom views
     * during bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        private TextView tvTitle, tvQuantity, tvPrice, tvExtraOptions, tvDetails, tvTotal, tv_status;
        private RelativeLayout btn_add, btn_subtract;
        private LinearLayout btn_next_status, ll_productContent;
        private SwipeLayout relParent;
        private LinearLayout right_wrapper, left_wrapper;
        private ImageButton ibDelete, ibDiscount;

        MyViewHolder(View view)
        {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvQuantity = view.findViewById(R.id.tvQuantity);
            tvPrice = view.findViewById(R.id.tvPrice);
            tvExtraOptions = view.findViewById(R.id.tvExtraOptions);
            tvDetails = view.findViewById(R.id.tvDetails);
            tvTotal = view.findViewById(R.id.tvTotal);
            tv_status = view.findViewById(R.id.tv_status);

            btn_add = view.findViewById(R.id.btn_add);
            btn_subtract = view.findViewById(R.id.btn_subtract);
            btn_next_status = view.findViewById(R.id.btn_next_status);
            ll_productContent = view.findViewById(R.id.ll_productContent);

            relParent = view.findViewById(R.id.relParent);
            right_wrapper = view.findViewById(R.id.right_wrapper);
            left_wrapper = view.findViewById(R.id.left_wrapper);
            ibDelete = view.findViewById(R.id.ibDelete);
            ibDiscount = view.findViewById(R.id.ibDiscount);
            // Sets the adapter-level res from the inflated view's resources each time a holder is
            // created.
            res = view.getResources();
        }
    }

    /**
     * Opens OrderReplaceItem only when replacement is allowed, the line has a positive quantity
     * and it has a status code that is not Committed, Canceled or Suspended. Otherwise the tap
     * does nothing. Example: quantity 2 with an Accepted status opens the screen, while quantity 0
     * does not. The order, line and supplier go as binder extras wrapped in
     * ObjectWrapperForBinder.
     */
    public void editProduct(MyViewHolder holder, ArticleOrderRequestDetails item, int pos)
    {
        if(allowReplace && item.quantity > 0 && item.status != null && item.status.code != null && !item.status.code.equals(StatusEnum.Committed.getStatus()) && !item.status.code.equals(StatusEnum.Canceled.getStatus()) && !item.status.code.equals(StatusEnum.Suspended.getStatus()))
        {
            Intent intent = new Intent(cxt, OrderReplaceItem.class);
            Bundle extras = new Bundle();
            extras.putBinder("orderRequest", new ObjectWrapperForBinder(pendingOrder));
            extras.putBinder("articleOrderRequestDetail", new ObjectWrapperForBinder(item));
            extras.putBinder("supplier", new ObjectWrapperForBinder(supplier));
            intent.putExtras(extras);
            // The new-task flag lets the launch work from a non-Activity context. Unlike the
            // discount launch, a failure here is not caught.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cxt.startActivity(intent);
        }
    }

    /**
     * Holder for header rows: the category title and the next-status control, which is a
     * RelativeLayout in this layout.
     */
    class MyGroupViewHolder extends RecyclerView.ViewHolder
    {
        private TextView tvTitle;
        private RelativeLayout btn_next_status;

        MyGroupViewHolder(View itemView)
        {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            btn_next_status = itemView.findViewById(R.id.btn_next_status);
        }
    }
}
