/*
 * Shows the payments recorded against one order as swipeable rows, each with a payment type and an
 * amount in the order's currency, and lets the user delete a payment from the server. The caller
 * must set orderRequest before any row is bound or deleted, because binding reads its currency and
 * deletion sends its ID. Swiping a row reveals a delete button. Deletion shows progress on the
 * hosting activity, sends an asynchronous request, then on success drops the row and tells
 * mListener that the payments changed. Server errors are shown as a dialog or a toast built from
 * the error body.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrderRequestPayment;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.daimajia.swipe.SwipeLayout;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderRequestPaymentsAdapter extends BaseAdapter<OrderRequestPayment, OrderRequestPaymentsAdapter.ViewHolder> {

    public OrderRequest orderRequest;
    /**
     * Optional; told when a deletion succeeds.
     */
    public OnSelectedValueChangeListener mListener;

    public OrderRequestPaymentsAdapter(Context cxt, ArrayList<OrderRequestPayment> listItems) {
        super(listItems, cxt);
    }

    /**
     * Hashes the position with itself, so an ID belongs to a row position and not to a payment.
     * Position 0 always gets the same value, whatever payment is there.
     */
    @Override
    public long getItemId(int position) {
        return getUniqueId(position, position);
    }

    /**
     * Feeds both longs into SHA-1 and keeps the first 8 bytes of the digest as a long. The same
     * pair always gives the same value.
     */
    protected long getUniqueId(long id1, long id2) {
        final HashFunction hf = Hashing.sha1();
        final Hasher hasher = hf.newHasher();
        hasher.putLong(id1);
        hasher.putLong(id2);
        return hasher.hash().asLong();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_title, tv_amount;
        private SwipeLayout relParent;
        private LinearLayout right_wrapper;
        private ImageButton ibDelete;

        ViewHolder(View itemView) {
            super(itemView);

            this.tv_title = itemView.findViewById(R.id.tv_title);
            this.tv_amount = itemView.findViewById(R.id.tv_amount);
            this.relParent = itemView.findViewById(R.id.relParent);
            right_wrapper = itemView.findViewById(R.id.right_wrapper);
            ibDelete = itemView.findViewById(R.id.ibDelete);

        }

    }

    /**
     * Validation hooks the base adapter requires. Here checkValidity and isValid always report
     * false, and removeValidationMessage does nothing.
     */
    @Override
    protected boolean checkValidity(OrderRequestPayment entity) {
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_request_payment, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final OrderRequestPayment item = listItems.get(position);

        // Allows dragging from both sides, but only the right edge has a bottom view:
        // right_wrapper, which holds the delete button. The -1 entries leave the left, top and
        // bottom edges empty.
        holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);
        holder.relParent.setBottomViewIds(-1, holder.right_wrapper.getId(), -1, -1);

        holder.ibDelete.setOnClickListener(view -> deletePayment(item, position));

        // Adds the option title in brackets when one exists. For example, type "Card" with option
        // "Online" shows "Card (Online)", while a type with no option shows just "Card".
        // paymentType must not be null.
        if (item.paymentType.option != null && item.paymentType.option.title != null) {
            holder.tv_title.setText(String.format("%s (%s)", item.paymentType.type, item.paymentType.option.title));
        } else {
            holder.tv_title.setText(item.paymentType.type);
        }

        // The amount is printed as-is, followed by the currency code of orderRequest.
        holder.tv_amount.setText(String.format("%s %s", item.amount, orderRequest.currency.code));

    }

    /**
     * Sends only the order ID and the payment's _id, not the full payment. The position is the one
     * captured when the row was bound.
     */
    private void deletePayment(OrderRequestPayment item, final int position) {

        // Progress is only shown, and later dismissed, when the context is a BaseActivity. Other
        // contexts get no progress display.
        if (cxt instanceof BaseActivity) {
            ((BaseActivity) cxt).showProgress("", "Loading...");
        }

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(getContext());
        ProductClient client = new RetrofitClient().getClient(getContext()).create(ProductClient.class);

        OrderRequestPayment payment = new OrderRequestPayment();
        payment.articleOrderRequestID = orderRequest.articleOrderRequestID;
        payment._id = item._id;

        Call<BaseResponse> call = client.DeletePayment(headers, payment);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse> call, @NonNull Response<BaseResponse> response) {

                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                if (response.body() != null && response.isSuccessful() && response.body() != null) {


                    // Removes whatever payment now sits at the captured index, and only if the
                    // list still reaches that index. It then redraws every row, because IDs follow
                    // positions.
                    if (listItems != null && listItems.size() > 0 && listItems.size() > position && listItems.contains(listItems.get(position))) {
                        OrderRequestPayment payment = listItems.get(position);
                        listItems.remove(payment);
                        notifyDataSetChanged();
                    }

                    // Fires on every successful response, even when no row was removed.
                    if (mListener != null) {
                        mListener.onSelectedValueChange(true);
                    }

                } else if (response.errorBody() != null) {

                    // The error body is read as JSON. A "dialog" object there takes priority over
                    // a plain message.
                    JSONObject object = ApiHandler.getJsonObject(response.errorBody());

                    if (object.optJSONObject("dialog") != null) {

                        //Show dialog
                        JSONObject dialogObj = object.optJSONObject("dialog");

                        if (dialogObj != null) {

                            //It has a notification
                            CustomDialog notification = new Convert<CustomDialog>().fromJSON(dialogObj.toString(), CustomDialog.class);

                            //Show notification dialog
                            if (notification != null) {

                                ((BaseActivity) cxt).showNotificationDialog(
                                        notification.title,
                                        notification.message,
                                        notification.image,
                                        notification.gallery,
                                        notification.positiveButton,
                                        notification.neutralButton,
                                        notification.negativeButton,
                                        (dialog, which) -> dialog.dismiss(),
                                        (dialog, which) -> dialog.dismiss(),
                                        (dialog, which) -> dialog.dismiss());
                            }
                        }

                    } else {
                        // Uses the server's "message" if present, or the connection-lost text
                        // otherwise.
                        Toast.makeText(getContext(), object.optString("message", res.getString(R.string.connection_lost)), Toast.LENGTH_LONG).show();
                    }

                }

            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse> call, @NonNull Throwable t) {

                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                // A network failure always gives the same connection-lost toast.
                Toast.makeText(getContext(), res.getString(R.string.connection_lost), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    protected void removeValidationMessage(OrderRequestPayment entity) {

    }
}
