/*
 * Binds the line items of an order request to swipeable RecyclerView rows, each showing title,
 * quantity, totals, discount, extra charges and included taxes. onBindViewHolder fills a row from
 * flags set on the adapter (showExpanded, showTotal, readOnly, allowSwipe, dueDate) and from
 * checkValidity, which marks items unavailable at dueDate and keeps the shared validationMessages
 * map in step. The quantity buttons change the item in place, call compute() and then report the
 * whole list through the listener's onChangeData, as deleteItem does. Discount and option editing
 * are handed to the Rabat and ProductExtraOptions activities through startActivityForResult, so
 * the context passed in must be an Activity.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrderExtraCharge;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnArticleOrderRequestDetailListener;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.ProductExtraOptions;
import com.braralin.www.begourmet.ui.Rabat;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.FirebaseAnalyticsUtil;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArticleOrderRequestDetailAdapter extends BaseAdapter<ArticleOrderRequestDetails, ArticleOrderRequestDetailAdapter.MyViewHolder> {

    /**
     * Receives the current list on every quantity change and deletion; it is called without a null
     * check, so it must be non-null.
     */
    private OnArticleOrderRequestDetailListener mListener;

    public boolean showExpanded;
    public Supplier supplier;
    public Float geographicDistance;
    public boolean readOnly;
    public boolean showPaidButton;
    public boolean showTotal = true;
    public boolean allowSwipe = false;
    /**
     * Written by checkValidity only when an item is unavailable, and read by onBindViewHolder
     * straight after that call, so the text shown belongs to the item just checked.
     */
    private String availabilityText;
    public Date dueDate;
    public Float orderAmount;
    /**
     * When true, a positive executionTime is shown on the row.
     */
    private boolean showExecutionTime;

    /**
     * Article IDs whose quantity buttons stay hidden even when the adapter is editable; null means
     * none.
     */
    public List<Integer> readOnlyArticles;


    /**
     * The validationMessages map is stored by reference, so entries added or removed here are
     * visible to whoever passed it in. setHasStableIds(true) makes RecyclerView rely on the
     * getItemId override below.
     */
    public ArticleOrderRequestDetailAdapter(List<ArticleOrderRequestDetails> data, Supplier supplier, boolean readOnly, Context context, OnArticleOrderRequestDetailListener listener, boolean showExecutionTime, HashMap<String, String> validationMessages) {
        super(data, context);
        this.supplier = supplier;
        this.readOnly = readOnly;
        this.mListener = listener;
        this.showExecutionTime = showExecutionTime;
        this.validationMessages = validationMessages;

        this.setHasStableIds(true);
    }
    
    /**
     * Returns true when the item cannot be ordered at dueDate, and false otherwise. An item is
     * unavailable when its own availability check or its category's check against the supplier's
     * categories fails, unless a user is set whose type is not user mode; such a user sees every
     * item as available. Without a supplier, only the product check counts.
     */
    @Override
    protected boolean checkValidity (ArticleOrderRequestDetails item) {

        boolean productAvailable = item.checkProductAvailability(this.dueDate);
        boolean categoryAvailable = true;

        if (this.supplier != null) {

            categoryAvailable = Util.checkProductAvailability(this.supplier.articleCategories, item.article.articleCategory, this.dueDate);
        }

        // && binds before ||, so this reads !(nonUserModeUser || (productAvailable &&
        // categoryAvailable)); for example, with no user, productAvailable true and
        // categoryAvailable false, notAvailable is true.
        boolean notAvailable = !(this.user != null && this.user.userType != null && !Util.isUserMode(this.user.userType.userTypeID) || (productAvailable && categoryAvailable));

        if (notAvailable) {

            if (!productAvailable) {

                this.availabilityText = item.getProductAvailabilityText(this.dueDate);
            }
            else {

                // Reached only when the category check failed, and that check runs only with a
                // non-null supplier, so supplier is non-null here.
                this.availabilityText = Util.getProductAvailabilityText(this.supplier.articleCategories, item.article.articleCategory, this.dueDate);
            }

            if (this.validationMessages != null) {

                // Messages are keyed by article title, so two lines with the same title share one
                // entry; a null or empty text falls back to the fixed message.
                this.validationMessages.put(item.article.title, this.availabilityText != null && !this.availabilityText.equals("") ? this.availabilityText : "The product is not available for the moment.");
            }

            return true;
        }
        else if (this.validationMessages != null){

            // An item that is available again drops any earlier message.
            this.validationMessages.remove(item.article.title);
        }

        return false;
    }

    @Override
    protected void removeValidationMessage (ArticleOrderRequestDetails item) {

        if (this.validationMessages != null) {

            this.validationMessages.remove(item.article.title);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_wish_list_row, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    /**
     * Most view states below are set in both branches, because holders are reused for other
     * positions and would otherwise keep the previous item's text, visibility, listeners or nested
     * list data.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final ArticleOrderRequestDetails item = this.listItems.get(position);
        // Copies the adapter's due date onto the item on every bind, before the availability check
        // that uses it.
        item.dueDate = this.dueDate;

        if (this.allowSwipe && !this.readOnly) {

            // Allow swiping from both edges
            holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);

            // Reveal the left and right action panels when swiped
            holder.relParent.setBottomViewIds(holder.left_wrapper.getId(), holder.right_wrapper.getId(), -1, -1);

            holder.ibDelete.setOnClickListener(v -> {

                // deleteItem also notifies the listener and logs an analytics removal.
                this.deleteItem(item);
            });

            holder.ibDiscount.setOnClickListener(v -> {

                ArticleOrderRequestDetailAdapter.this.addDiscount(item, position);
            });
        }
        else {

            // No bottom view IDs are given, so no action panel is attached to a swipe edge. The
            // click listeners are cleared so a recycled row cannot fire actions bound to an
            // earlier item.
            holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);
            holder.relParent.setBottomViewIds(-1, -1, -1, -1);

            holder.ibDelete.setOnClickListener(null);
            holder.ibDiscount.setOnClickListener(null);
        }

        holder.tvTitle.setText(item.article != null ? item.article.title : "");
        holder.tvQuantity.setText(item.quantity.toString());

        String extraOptionsText= item.getExtraOptionsText();

        // The result is compared without a null check, so getExtraOptionsText() must not return
        // null; an empty string hides the line.
        if (!extraOptionsText.equals("")) {

            holder.tvExtraOptions.setVisibility(View.VISIBLE);
            holder.tvExtraOptions.setText(extraOptionsText);
        }
        else {

            holder.tvExtraOptions.setVisibility(View.GONE);
        }

        // Hidden first and shown again only in expanded mode when the discount amount is positive.
        holder.ll_discount_panel.setVisibility(View.GONE);

        // Expanded mode shows item.amount with the discount on its own line, while compact mode
        // shows only getTotalWithCumulativeTaxes(). The currency code is left out when the
        // supplier or its currency is null.
        if (this.showExpanded) {

            holder.tvTotal.setText(String.format("%s %s", Util.formatValue(item.amount), this.supplier != null && this.supplier.currency != null ? this.supplier.currency.code : ""));

            if (item.discount != null && item.discount.amount != null && item.discount.amount > 0) {

                holder.ll_discount_panel.setVisibility(View.VISIBLE);
                // For example, value 10 with the Percent value type gives "Discount 10% "; any
                // other value type omits the percent sign.
                holder.tvDiscountTitle.setText(String.format("Discount %s%s ", item.discount.value != null ? item.discount.value : "", item.discount.valueType != null && item.discount.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType()) ? "%" : ""));
                // The amount is printed as stored, without Util.formatValue; an amount of 2.5
                // gives "-2.5 " followed by the currency code.
                holder.tvDiscount.setText(String.format("-%s %s", item.discount.amount, this.supplier != null && this.supplier.currency != null ? this.supplier.currency.code : ""));
            }
        }
        else {

            holder.tvTotal.setText(String.format("%s %s", Util.formatValue(item.getTotalWithCumulativeTaxes()), this.supplier != null && this.supplier.currency != null ? this.supplier.currency.code : ""));
        }

        if (this.showTotal) {

            holder.tvTotal.setVisibility(View.VISIBLE);
        }
        else {

            holder.tvTotal.setVisibility(View.GONE);
        }

        if (this.showExecutionTime && item.executionTime != null && item.executionTime > 0) {

            // An executionTime of 15 shows as "(15') ".
            holder.tvExecutionTime.setText(String.format("(%s') ", item.executionTime));
            holder.tvExecutionTime.setVisibility(View.VISIBLE);
        }
        else {

            holder.tvExecutionTime.setVisibility(View.GONE);
        }

        if (item.detail == null || item.detail.equals("")) {

            holder.tvDetails.setVisibility(View.GONE);
        }
        else {

            holder.tvDetails.setVisibility(View.VISIBLE);
            holder.tvDetails.setText(String.format("Details: %s", item.detail));
        }

        // Quantity buttons appear only when the adapter is editable, the item is not a bonus
        // campaign item and its article ID is not in readOnlyArticles. When readOnlyArticles is
        // set, item.article must be non-null.
        if (!this.readOnly && (item.organizationCampaign == null || !item.organizationCampaign.isBonus) && (this.readOnlyArticles == null || !this.readOnlyArticles.contains(item.article.articleID))) {

            holder.btn_add.setVisibility(View.VISIBLE);
            holder.btn_subtract.setVisibility(View.VISIBLE);

            holder.btn_add.setOnClickListener(v -> {

                ArticleOrderRequestDetailAdapter.this.addQuantity(holder, item, position);
            });

            holder.btn_subtract.setOnClickListener(v -> {

                ArticleOrderRequestDetailAdapter.this.subtractQuantity(holder, item, position);
            });
        }
        else {

            holder.btn_add.setVisibility(View.GONE);
            holder.btn_subtract.setVisibility(View.GONE);
        }

        // Set on every row; editProduct itself rejects read-only adapters, bonus items and
        // positions outside the list.
        holder.ll_productContent.setOnClickListener(v -> ArticleOrderRequestDetailAdapter.this.editProduct(holder, item, position));

        // Availability is checked only for editable lists with a due date. Because checkValidity
        // also writes to validationMessages, the map changes as rows are bound.
        if (!this.readOnly && this.dueDate != null) {

            if (this.checkValidity(item)) {

                holder.rl_unavailable.setVisibility(View.VISIBLE);
                holder.tv_unavailable.setText(this.availabilityText != null && !this.availabilityText.equals("") ? this.availabilityText : "The product is not available for the moment.");
            }
            else {

                holder.rl_unavailable.setVisibility(View.GONE);
            }
        }

        if (this.showPaidButton && item.isPaid) {

            holder.btn_paid.setVisibility(View.VISIBLE);
        }
        else {

            holder.btn_paid.setVisibility(View.GONE);
        }

        // Expanded rows use getExtraCharges() and compact rows use getExtraChargesSplitted(). An
        // empty list is pushed when there is nothing to show, so a recycled row's nested lists are
        // cleared.
        List<OrderExtraCharge> extraCharges = this.showExpanded ? item.getExtraCharges() : item.getExtraChargesSplitted();

        if (extraCharges != null && extraCharges.size() > 0) {

            holder.extraChargeAdapter.onNewData(extraCharges);
        }
        else {

            holder.extraChargeAdapter.onNewData(new ArrayList<>());
        }

        // Included taxes are listed only in expanded mode.
        if (this.showExpanded && item.includedTaxes != null && item.includedTaxes.size() > 0) {

            holder.includedTaxesAdapter.onNewData(item.includedTaxes);
        }
        else {

            holder.includedTaxesAdapter.onNewData(new ArrayList<>());
        }
    }

    @Override
    public int getItemCount() {
        return this.listItems.size();
    }

    /**
     * Hashes the article ID together with the position through getUniqueId, using the position for
     * both keys when there is no article ID. For example, article 12 at position 3 hashes (12, 3).
     * Because the position is part of the key, an item that moves to another position gets a new
     * ID. Positions past the end return -1.
     */
    @Override
    public long getItemId(int position) {

        if (this.listItems != null && this.listItems.size() > position) {

            ArticleOrderRequestDetails request = this.listItems.get(position);
            return this.getUniqueId(request.article != null && request.article.articleID != null ? request.article.articleID.longValue() : (long)position, (long)position);
        }

        return -1;
    }

    /**
     * Only empties the list; no change notification is sent here.
     */
    @Override
    public void clear () {

        this.listItems.clear();
    }

    /**
     * The base deletion runs first, then the listener receives the current list with the deleted
     * item, and an analytics removal event is logged.
     */
    @Override
    public void deleteItem(ArticleOrderRequestDetails item) {
        
        super.deleteItem(item);
        this.mListener.onChangeData(this.listItems, item, null);

        FirebaseAnalyticsUtil.removeProductFromCart(cxt, item);
    }

    @Override
    public boolean isValid() {

        return true;
    }

    /**
     * Hashes both longs in order with SHA-1 and takes the first eight bytes of the digest as the
     * ID, so (a, b) and (b, a) give different results.
     */
    protected long getUniqueId(long key1, long key2) {

        return Hashing.sha1()
                .newHasher()
                .putLong(key1)
                .putLong(key2)
                .hash()
                .asLong();
    }


    /**
     * Looks up each row view once, when the holder is created. It also gives the row its own two
     * ExtraChargeAdapter instances, one for extra charges and one flagged isIncludedTax, which
     * onBindViewHolder refills for each item.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle, tvQuantity, tvPrice, tvExtraOptions, tvDetails, tvTotal, tvExecutionTime;
        private RelativeLayout btn_add, btn_subtract, rl_unavailable, btn_paid;
        private TextView tv_unavailable;
        private LinearLayout ll_productContent, ll_discount_panel;
        private RecyclerView rvExtraCharges, rvIncludedTaxes;
        private ExtraChargeAdapter extraChargeAdapter, includedTaxesAdapter;
        private TextView tvDiscountTitle, tvDiscount;

        private SwipeLayout relParent;
        private LinearLayout right_wrapper, left_wrapper;
        private ImageButton ibDelete, ibDiscount;


        MyViewHolder(View view) {
            super(view);
            
            this.tvTitle = view.findViewById(R.id.tvTitle);
            this.tvQuantity = view.findViewById(R.id.tvQuantity);
            this.tvPrice = view.findViewById(R.id.tvPrice);
            this.tvExtraOptions = view.findViewById(R.id.tvExtraOptions);
            this.tvDetails = view.findViewById(R.id.tvDetails);
            this.tvTotal = view.findViewById(R.id.tvTotal);
            this.tvExecutionTime = view.findViewById(R.id.tvExecutionTime);
            this.btn_add = view.findViewById(R.id.btn_add);
            this.btn_subtract = view.findViewById(R.id.btn_subtract);
            this.ll_productContent = view.findViewById(R.id.ll_productContent);
            this.rl_unavailable = view.findViewById(R.id.rl_unavailable);
            this.tv_unavailable = view.findViewById(R.id.tv_unavailable);
            this.btn_paid = view.findViewById(R.id.btn_paid);
            this.rvExtraCharges = view.findViewById(R.id.rvExtraCharges);
            this.rvIncludedTaxes = view.findViewById(R.id.rvIncludedTaxes);
            this.tvDiscountTitle = view.findViewById(R.id.tvDiscountTitle);
            this.tvDiscount = view.findViewById(R.id.tvDiscount);
            this.ll_discount_panel = view.findViewById(R.id.ll_discount_panel);

            // Swipe layout
            this.relParent = view.findViewById(R.id.relParent);
            this.right_wrapper = view.findViewById(R.id.right_wrapper);
            this.left_wrapper = view.findViewById(R.id.left_wrapper);

            this.ibDelete = view.findViewById(R.id.ibDelete);
            this.ibDiscount = view.findViewById(R.id.ibDiscount);

            // Stores this row's Resources in the adapter's inherited res field each time a holder
            // is created.
            ArticleOrderRequestDetailAdapter.this.res = view.getResources();

            this.extraChargeAdapter = new ExtraChargeAdapter(new ArrayList<>(), ArticleOrderRequestDetailAdapter.this.cxt);
            this.extraChargeAdapter.alignToLeft = true;
            this.rvExtraCharges.setAdapter(this.extraChargeAdapter);

            this.includedTaxesAdapter = new ExtraChargeAdapter(new ArrayList<>(), ArticleOrderRequestDetailAdapter.this.cxt);
            this.includedTaxesAdapter.alignToLeft = true;
            this.includedTaxesAdapter.isIncludedTax = true;
            this.rvIncludedTaxes.setAdapter(this.includedTaxesAdapter);
        }
    }

    /**
     * Opens the Rabat screen for one item. The item travels as a binder wrapper, and its current
     * discount, when there is one, travels as JSON under "discount", so the screen can start from
     * the existing values. The result returns to the host Activity under the Rabat request code.
     * Any exception from starting the activity, including a context that is not an Activity, is
     * caught and logged.
     */
    public void addDiscount(ArticleOrderRequestDetails item, int position) {

        Intent intent = new Intent(this.cxt, Rabat.class);
        Bundle args = new Bundle();
        args.putBinder("articleOrderRequestDetail", new ObjectWrapperForBinder(item));
        intent.putExtras(args);

        if (item.discount != null) {

            intent.putExtra("discount", new Convert().toJSONElement(item.discount, Discount.class));
        }

        try {

            ((Activity)cxt).startActivityForResult(intent, ActivityRequestCode.Rabat.getActivityRequestCode());
        }
        catch (Exception e) {

            Log.e("TableDetailsAdapter", "Exception: " + e.getMessage());
        }
    }

    /**
     * Adds one to the quantity and calls compute() before notifying, so the rebound row shows the
     * new figures. The listener then gets the full list, and an add-to-cart analytics event is
     * logged. Positions outside the current list are ignored.
     */
    public void addQuantity(MyViewHolder holder, ArticleOrderRequestDetails item, int position) {

        if (this.listItems != null && this.listItems.size() > position && position >= 0) {

            item.quantity += 1;
            item.compute();

            if (position >= 0) {

                this.notifyItemChanged(position);
            }

            this.mListener.onChangeData(this.listItems, item, null);
            FirebaseAnalyticsUtil.addProductToCart(cxt, item);
        }
    } // end addQuantity

    /**
     * Takes one off the quantity and calls compute(). When the quantity reaches zero or below, the
     * item leaves the list, every validation message is cleared (not only this item's), and the
     * whole list is refreshed because later positions shift; otherwise only this row is refreshed.
     * For example, quantity 1 becomes 0, the row disappears and notifyDataSetChanged runs. A
     * remove-from-cart event is logged for each unit taken off.
     */
    public void subtractQuantity(MyViewHolder holder, ArticleOrderRequestDetails item, int position) {

        if (this.listItems != null && this.listItems.size() > position && position >= 0) {

            item.quantity -= 1;
            item.compute();

            if (item.quantity <= 0) {

                this.listItems.remove(item);
                if (this.validationMessages != null) {

                    this.validationMessages.clear();
                }
            }

            if (item.quantity > 0 && position >= 0) {

                this.notifyItemChanged(position);
            }
            else {

                this.notifyDataSetChanged();
            }

            this.mListener.onChangeData(this.listItems, item, null);
            FirebaseAnalyticsUtil.removeProductFromCart(cxt, item);

        }
    } // end subtractQuantity

    /**
     * Opens ProductExtraOptions for an editable, non-bonus item at a valid position. The item and
     * supplier go as binder wrappers and the position as an int extra, so the returned result can
     * be matched to its row. The readOnly extra is always false here, since the guard rejects
     * read-only adapters. Unlike addDiscount, a failure to start the activity is not caught.
     */
    public void editProduct(MyViewHolder holder, ArticleOrderRequestDetails item, int position) {

        if (this.listItems != null && this.listItems.size() > position && position >= 0 && !this.readOnly && (item.organizationCampaign == null || !item.organizationCampaign.isBonus)) {

            Intent intent = new Intent(this.cxt, ProductExtraOptions.class);
            intent.putExtra("readOnly", this.readOnly);

            Bundle args = new Bundle();
            args.putBinder("articleOrderRequestDetail", new ObjectWrapperForBinder(item));
            args.putBinder("supplier", new ObjectWrapperForBinder(this.supplier));
            intent.putExtras(args);

            // Add the extra info for the position
            intent.putExtra("position", position);
            ((Activity)cxt).startActivityForResult(intent, ActivityRequestCode.ProductExtraOptions.getActivityRequestCode());
        }
    } // end editProduct


}
