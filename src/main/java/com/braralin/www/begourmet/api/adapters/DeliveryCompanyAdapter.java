/*
 * Shows delivery companies as selectable cards, and each card asks the server for its own delivery
 * price when it is first bound, with a shimmer shown while the request runs. A returned price is
 * stored on the company, and rateDeliveryCompanies then flags the cheapest priced company as
 * recommended and redraws the affected rows. The caller must set orderRequest before unpriced rows
 * are bound, and may set assignRequest and supplier, because every price request reads them. A tap
 * selects a card only when selection is enabled and no shimmer is showing on that card, and the
 * chosen company is passed to mListener.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.Employee;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorCompany;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorCost;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorFee;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorRequest;
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliveryCompanyAdapter extends BaseAdapter<DeliveryProcessorCompany, DeliveryCompanyAdapter.ViewHolder> {
    /**
     * Adapter index of the highlighted card, or NO_POSITION when nothing is selected;
     * onBindViewHolder compares each row's position with it.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * When false, taps on cards are ignored and mListener is never called.
     */
    public boolean selectionEnabled = true;
    /**
     * When false the whole price panel is hidden, and after a failed price request the shimmer is
     * set visible again instead of staying hidden.
     */
    public boolean displayPrice = true;
    /**
     * Supplies the fallback currency code when a cost carries no currency of its own.
     */
    public Supplier supplier;
    /**
     * Source of the pickup and delivery times sent with each price request; it may be null, and
     * then both times are sent as null.
     */
    public AssignRequest assignRequest;
    /**
     * Source of the order ID and both addresses for each price request; it must be non-null before
     * any row with an unpriced company is bound, because getDeliveryCost reads it without a check.
     */
    public OrderRequest orderRequest;
    public OnObjectClickListener<DeliveryProcessorCompany> mListener;

    public DeliveryCompanyAdapter(Context cxt, ArrayList<DeliveryProcessorCompany> itemList, OnObjectClickListener<DeliveryProcessorCompany> listener) {
        super(itemList, cxt);
        mListener = listener;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_delivery_company, parent, false);
        ViewHolder myViewHolder = new ViewHolder(itemView);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeliveryProcessorCompany deliveryProcessorCompany = listItems.get(position);
        holder.tvFullName.setText(deliveryProcessorCompany.title);
        holder.tvPhone.setText(deliveryProcessorCompany.phone);
        holder.tvEmail.setText(deliveryProcessorCompany.email);

        // Both branches set the state because a recycled holder may still carry the selected state
        // of the row it showed before.
        if (selectedPosition == position) {
            holder.ll_card.setSelected(true);
        } else {
            holder.ll_card.setSelected(false);
        }

        // A missing or empty logo URL loads the bundled drawable directly, and a URL that fails to
        // load falls back to the same drawable through error().
        if (deliveryProcessorCompany.logo==null || deliveryProcessorCompany.logo.equals("")){
            Picasso.get().load(R.drawable.delivery_boy_favorite).into(holder.iv_avatarPath);
        }else{
            Picasso.get()
                    .load(deliveryProcessorCompany.logo)
                    .error(R.drawable.delivery_boy_favorite)
                    .into(holder.iv_avatarPath);
        }

        // The position captured at bind time becomes the new selectedPosition when the card is
        // tapped.
        holder.relParent.setOnClickListener(v -> selectDeliveryCompany(holder, deliveryProcessorCompany, position));

        // All three price views are hidden first, since a recycled holder may still show the
        // price, retry button or shimmer of its previous row; the branches below turn on only what
        // applies to this company.
        holder.tv_price.setVisibility(View.GONE);
        holder.btn_price.setVisibility(View.GONE);
        holder.shimmer_view_container.setVisibility(View.GONE);

        // A null cost has never been asked for, so it is requested now; a cost without an amount
        // marks an earlier failed reply, so only the retry button shows; otherwise the stored
        // price is shown. Example: amount 12.5 with no cost currency and a supplier currency code
        // EUR shows "12.5 EUR", and with neither currency it shows "12.5 " with a trailing space.
        if (deliveryProcessorCompany.deliveryCost == null) {
            getDeliveryCost(holder, deliveryProcessorCompany);
        } else if (deliveryProcessorCompany.deliveryCost != null && deliveryProcessorCompany.deliveryCost.amount == null) {
            holder.btn_price.setVisibility(View.VISIBLE);
        } else {
            holder.btn_price.setVisibility(View.GONE);
            holder.tv_price.setVisibility(View.VISIBLE);
            holder.tv_price.setText(String.format("%s %s", deliveryProcessorCompany.deliveryCost.amount,
                    deliveryProcessorCompany.deliveryCost.currency != null ? deliveryProcessorCompany.deliveryCost.currency.code
                            : supplier != null && supplier.currency != null ? supplier.currency.code : ""));
        }

        // The retry button sends a fresh request for the same company into this holder.
        holder.btn_price.setOnClickListener(v -> getDeliveryCost(holder, deliveryProcessorCompany));

        // The recommended flag is set by rateDeliveryCompanies once prices arrive.
        if (deliveryProcessorCompany.recommended) {
            holder.recommended_panel.setVisibility(View.VISIBLE);
        } else {
            holder.recommended_panel.setVisibility(View.GONE);
        }

        if (displayPrice) {
            holder.price_panel.setVisibility(View.VISIBLE);
        } else {
            holder.price_panel.setVisibility(View.GONE);
        }
    }

    /**
     * Asynchronously computes this company's price and updates the holder passed in. If the holder
     * has been recycled for another row by the time the call returns, the answer is dropped: that
     * row asked for its own price when it was bound, and this company asks again at its next bind.
     */
    private void getDeliveryCost(@NonNull ViewHolder holder, DeliveryProcessorCompany deliveryProcessorCompany) {
        // The visible shimmer marks a request in flight; while it is shown, selectDeliveryCompany
        // ignores taps on this row.
        holder.shimmer_view_container.setVisibility(View.VISIBLE);
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt);
        final DeliveryClient deliveryClient = new RetrofitClient().getClient(cxt).create(DeliveryClient.class);

        // A new request object is built so that the organization part carries only this company's
        // organizationID, along with the two times copied from assignRequest.
        DeliveryProcessorRequest deliveryProcessorRequest = new DeliveryProcessorRequest();
        deliveryProcessorRequest.assignRequest = new AssignRequest();
        deliveryProcessorRequest.assignRequest.organization = new Supplier();
        deliveryProcessorRequest.assignRequest.organization.organizationID = deliveryProcessorCompany.organizationID;
        deliveryProcessorRequest.assignRequest.pickupTime = assignRequest != null && assignRequest.pickupTime != null ? assignRequest.pickupTime : null;
        deliveryProcessorRequest.assignRequest.deliveryTime = assignRequest != null && assignRequest.deliveryTime != null ? assignRequest.deliveryTime : null;
        deliveryProcessorRequest.articleOrderRequestID = orderRequest.articleOrderRequestID;
        deliveryProcessorRequest.pickupAddress = orderRequest.pickupAddress;
        deliveryProcessorRequest.deliveryAddress = orderRequest.deliveryAddress;

        Call<BaseResponse<DeliveryProcessorCost>> call = deliveryClient.ComputePrice(headers, deliveryProcessorRequest);
        call.enqueue(new Callback<BaseResponse<DeliveryProcessorCost>>() {
            @Override
            public void onResponse(Call<BaseResponse<DeliveryProcessorCost>> call, Response<BaseResponse<DeliveryProcessorCost>> response) {
                if (holder.getAdapterPosition() != listItems.indexOf(deliveryProcessorCompany)) return;
                holder.shimmer_view_container.setVisibility(View.GONE);
                // Only a successful body with a payload and a cost counts as a price. The cost is
                // stored on the company so later binds show it without asking again, and the
                // ranking is then redone.
                if (response.body() != null && response.isSuccessful() && response.body().payload != null && response.body().payload.deliveryCost != null) {
                    holder.btn_price.setVisibility(View.GONE);
                    holder.tv_price.setVisibility(View.VISIBLE);
                    holder.tv_price.setText(String.format("%s %s", response.body().payload.deliveryCost.amount,
                            response.body().payload.deliveryCost.currency != null ? response.body().payload.deliveryCost.currency.code :
                                    supplier != null && supplier.currency != null ? supplier.currency.code : ""));
                    deliveryProcessorCompany.deliveryCost = response.body().payload.deliveryCost;
                    // Re-ranking may move the recommended flag to or from other rows and rebind
                    // them.
                    rateDeliveryCompanies();
                } else if (response.errorBody() != null) {
                    ApiHandler.getJsonObject(response.errorBody());
                    // A new empty fee marks the company as tried, so the next bind takes the
                    // non-null branch instead of asking again, and shows the retry button while
                    // the amount is unset.
                    deliveryProcessorCompany.deliveryCost = new DeliveryProcessorFee();
                    holder.btn_price.setVisibility(View.VISIBLE);
                    if (!displayPrice) {
                        holder.shimmer_view_container.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Same marking as the error-body case, for a reply with neither a usable body
                    // nor an error body.
                    deliveryProcessorCompany.deliveryCost = new DeliveryProcessorFee();
                    holder.btn_price.setVisibility(View.VISIBLE);
                    if (!displayPrice) {
                        holder.shimmer_view_container.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<DeliveryProcessorCost>> call, Throwable t) {
                // After a transport failure deliveryCost stays null, so the next bind of this
                // company asks for the price again automatically.
                if (holder.getAdapterPosition() != listItems.indexOf(deliveryProcessorCompany)) return;
                holder.btn_price.setVisibility(View.VISIBLE);
                if (!displayPrice) {
                    holder.shimmer_view_container.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Walks the list once and keeps the cheapest priced company seen so far as the recommended
     * one. An equal amount never replaces the current best, so the earliest of equal prices keeps
     * the flag, and companies with a null cost are skipped and keep their flag. Example with
     * amounts 10, 8, 9: the first becomes best, the second is cheaper and takes the flag from the
     * first, and the third is not cheaper and is unflagged.
     */
    private void rateDeliveryCompanies() {
        if (listItems != null) {
            DeliveryProcessorCompany bestDeliveryCompany = null;
            for (DeliveryProcessorCompany deliveryProcessorCompany : listItems
            ) {
                int currentDeliveryCompanyIndex = listItems.indexOf(deliveryProcessorCompany);
                // The previous best's index is taken before the best can change, so that row is
                // redrawn too when it loses its flag; -1 means no best has been chosen yet.
                int bestDeliveryCompanyIndex = -1;
                if (bestDeliveryCompany != null) {
                    bestDeliveryCompanyIndex = listItems.indexOf(bestDeliveryCompany);
                }
                if (deliveryProcessorCompany.deliveryCost != null) {

                    if (bestDeliveryCompany != null) {
                        if (bestDeliveryCompany.deliveryCost != null && bestDeliveryCompany.deliveryCost.amount != null &&
                                deliveryProcessorCompany.deliveryCost.amount != null &&
                                bestDeliveryCompany.deliveryCost.amount > deliveryProcessorCompany.deliveryCost.amount) {
                            bestDeliveryCompany.recommended = false;
                            bestDeliveryCompany = deliveryProcessorCompany;
                            bestDeliveryCompany.recommended = true;
                        } else {
                            deliveryProcessorCompany.recommended = false;
                        }
                    } else {
                        bestDeliveryCompany = deliveryProcessorCompany;
                        bestDeliveryCompany.recommended = true;
                    }


                    if (bestDeliveryCompanyIndex >= 0) {
                        notifyItemChanged(bestDeliveryCompanyIndex);
                    }

                    // Every priced company is redrawn so its recommended panel matches the flag
                    // just set.
                    notifyItemChanged(currentDeliveryCompanyIndex);
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Ignored while this row's shimmer is shown or selection is disabled. The listener hears of
     * the company before the highlight moves, then the old and the new rows are redrawn; tapping
     * the selected card again calls the listener again and redraws that one row twice.
     */
    private void selectDeliveryCompany(@NonNull ViewHolder holder, @NonNull DeliveryProcessorCompany deliveryProcessorCompany, int position) {
        if (!holder.shimmer_view_container.isShown() && selectionEnabled) {
            mListener.onClick(deliveryProcessorCompany);
            int oldPosition = selectedPosition;
            selectedPosition = position;

            if (oldPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(oldPosition);
            }

            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Removes the highlight from the selected row, if any, without calling mListener.
     */
    public void clearSelection() {
        int oldPosition = selectedPosition;
        selectedPosition = RecyclerView.NO_POSITION;

        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition);
        }
    }

    @Override
    public long getItemId(int position) {
        // The row ID is the company's organizationID as an int, so organizationID must be non-null
        // on every company.
        return listItems.get(position).organizationID.intValue();
    }

    @Override
    public void onNewData(List<DeliveryProcessorCompany> itemList) {
        // The property array holds the organizationID field looked up by reflection, and it is
        // passed to DiffCallBack; an exception from the lookup is caught and nothing is done with
        // it.
        Field[] properties = null;
        try {
            properties = new Field[1];
            properties[0] = Employee.class.getField("organizationID");
        } catch (Exception e2) {
        }
        // The difference is computed before listItems is cleared and refilled in place, since
        // afterwards the old contents are gone; dispatching afterwards updates only the rows that
        // changed.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(itemList, listItems, properties));
        this.listItems.clear();
        this.listItems.addAll(itemList);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(DeliveryProcessorCompany differenceContent) {

    }

    @Override
    protected boolean checkValidity(DeliveryProcessorCompany myObject) {
        return false;
    }


    /**
     * Looks up the card's views once per inflated layout so binding does not search the view tree
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relParent;
        private LinearLayout ll_card;
        private ImageView iv_avatarPath;
        private TextView tvFullName;
        private TextView tvPhone;
        private TextView tvEmail;
        private TextView tv_price;
        private Button btn_price;
        private LinearLayout extra_info_panel;
        private RelativeLayout price_panel;
        private LinearLayout recommended_panel;
        private ShimmerFrameLayout shimmer_view_container;

        ViewHolder(View itemView) {
            super(itemView);

            relParent = itemView.findViewById(R.id.relParent);
            ll_card = itemView.findViewById(R.id.ll_card);
            tvFullName = itemView.findViewById(R.id.tvFullName);
            tvPhone = itemView.findViewById(R.id.tvPhone);
            tvEmail = itemView.findViewById(R.id.tvEmail);
            iv_avatarPath = itemView.findViewById(R.id.iv_avatarPath);
            tv_price = itemView.findViewById(R.id.tv_price);
            btn_price = itemView.findViewById(R.id.btn_price);
            extra_info_panel = itemView.findViewById(R.id.extra_info_panel);
            price_panel = itemView.findViewById(R.id.price_panel);
            recommended_panel = itemView.findViewById(R.id.recommended_panel);
            shimmer_view_container = itemView.findViewById(R.id.shimmer_view_container);
        }
    }

}
