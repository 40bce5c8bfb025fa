/*
 * Binds product and service items into two row layouts through the base adapter's article-type
 * hooks, and opens the Order screen for a tapped item's organization. Both bind methods fill text,
 * price, bonus and discount badges, Picasso images, a sold-out marker and an availability footer,
 * differing mainly in image scaling. The res and cxt fields are filled by the view holder
 * constructors, so binding relies on a holder having been created first. Stable IDs come from
 * productID, and onNewData swaps the list with a DiffUtil pass. While itemSelected is set, row
 * taps are ignored.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ListItem;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.orders.Order;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class ItemsAdapter extends ArticleTypesRecyclerViewAdapter<ListItem, ItemsAdapter.GenericViewHolder, ItemsAdapter.ServiceViewHolder> {
    /**
     * Set by the first row tap and never cleared in this class; while it is non-null, taps on any
     * row do nothing. Because it is public, outside code can reset it.
     */
    public ListItem itemSelected;
    /**
     * When false, getArticleType reports 0 for every item regardless of its article type.
     */
    private boolean splitByArticleType;
    /**
     * res and cxt are taken from the most recently created view holder's item view; they stay null
     * until the first holder exists.
     */
    private Resources res;
    private Context cxt;

    public ItemsAdapter(List<ListItem> listOfItem, boolean splitByArticleType) {
        addAll(listOfItem);
        this.splitByArticleType = splitByArticleType;
        // Runs in the constructor, before any observer is attached, which setHasStableIds
        // requires; each productID must then be unique in the list, since RecyclerView matches
        // rows across updates by it.
        setHasStableIds(true);
    }

    /**
     * Inflated without attaching to the parent, because RecyclerView attaches the row itself.
     */
    @Override
    protected GenericViewHolder onCreateGenericViewHolder(ViewGroup parent) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product_row, parent, false);
        return new GenericViewHolder(itemLayoutView);
    }

    @Override
    protected void onBindGenericViewHolder(GenericViewHolder holder, ListItem model, int position) {
        holder.title.setText(model.getTitle());
        holder.description.setText(model.getDescription());

        holder.price.setText(model.getPriceValue());
        holder.referencePrice.setText(model.getReferencePrice());

        // A price of 0 or less hides the price label.
        if(model.priceValue > 0){
            holder.price.setVisibility(View.VISIBLE);
        }else{
            holder.price.setVisibility(View.GONE);
        }
        // The reference price is shown only when it exists and differs from the current price,
        // e.g. 12 against a price of 10 shows both labels; equal values hide it.
        if(model.referencePrice != null && !model.priceValue.equals(model.referencePrice)){
            holder.referencePrice.setVisibility(View.VISIBLE);
        }else{
            holder.referencePrice.setVisibility(View.GONE);
        }

        // bonusString is never displayed; it only decides badge visibility, and since it always
        // ends with the Bonus label once built, the badge shows exactly when model.bonus is
        // non-null.
        String bonusString = "";
        if(model.bonus != null){

            bonusString = ((model.bonus != null && model.bonus.value != null) ? model.bonus.value + ((model.bonus.valueType != null && model.bonus.valueType.code != null && model.bonus.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" :"") : "No")
                    + "\n" + ((model.bonus != null && model.bonus.currency != null) ? model.bonus.currency.code : "")
            + "\n Bonus";
        }

        if(bonusString == null || bonusString.isEmpty()){
            holder.rlBonus.setVisibility(View.GONE);
        }else{
            holder.rlBonus.setVisibility(View.VISIBLE);
            // Example: a bonus value of 5 with the Percent value type shows "+5%"; a non-percent
            // bonus of 5 shows "+5" with its currency code in the separate field; a null value
            // leaves just "+".
            holder.tvBonus_value.setText(String.format("+%s%s", (model.bonus != null && model.bonus.value != null) ? model.bonus.value : "", (model.bonus != null && model.bonus.valueType != null && model.bonus.valueType.code != null && model.bonus.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" :""));
            holder.tvBonus_currency.setText(String.format("%s", (model.bonus != null && model.bonus.currency != null) ? model.bonus.currency.code : ""));
        }

        // The discount badge needs a positive value; the suffix is "%" for the Percent type,
        // otherwise the item's own currency code rather than the discount's, e.g. a 10 percent
        // discount shows "-10 %".
        if(model != null && model.discount != null && model.discount.value != null && model.discount.value > 0){
            holder.rlDiscount.setVisibility(View.VISIBLE);
            holder.tvDiscount_value.setText(String.format("-%s %s", (model.discount != null && model.discount.value != null) ? model.discount.value : "", (model.discount != null && model.discount.valueType != null && model.discount.valueType.code != null && model.discount.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" : (model.currency != null ? model.currency.code : "")));
        }else{
            holder.rlDiscount.setVisibility(View.GONE);
        }

        // A null displayLogo counts as true, so the product image shows unless the item explicitly
        // turns it off.
        if(model.displayLogo == null || model.displayLogo){
            holder.productImage.setVisibility(View.VISIBLE);
            if(model.getProductImage() != null) {
                // Resized to a fixed Dim110 by Dim130 and center-cropped, with only the left
                // corners rounded by Dim10; productphoto replaces a failed load, and a progress
                // animation shows while loading.
                Picasso.get().load(model.getProductImage())
                        .resize((int)res.getDimension(R.dimen.Dim110), (int)res.getDimension(R.dimen.Dim130))
                        .centerCrop()
                        .error(R.drawable.productphoto)
                        .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim10),0, RoundedCornersTransformation.CornerType.LEFT))
                        .placeholder(R.drawable.progress_animation).into(holder.productImage);
            }else{
                // Items without an image URL get the restaurant drawable at the same size and
                // corner rounding, so rows stay aligned.
                Picasso.get().load(R.drawable.restaurant)
                        .resize((int)res.getDimension(R.dimen.Dim110), (int)res.getDimension(R.dimen.Dim130))
                        .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim10),0, RoundedCornersTransformation.CornerType.LEFT))
                        .into(holder.productImage);
            }
        }else{
            holder.productImage.setVisibility(View.GONE);
        }

        if(model.getSupplierLogo() != null) {
            // The supplier logo is fitted inside its view without cropping; the restaurant
            // drawable stands in when the URL is missing or fails to load.
            Picasso.get().load(model.getSupplierLogo()).fit().centerInside().error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(holder.supplierLogo);
        }else{
            Picasso.get().load(R.drawable.restaurant).fit().centerInside().into(holder.supplierLogo);
        }
        if (model.isSoldOut()){
            holder.ivSoldOut.setVisibility(View.VISIBLE);
        }else{
            holder.ivSoldOut.setVisibility(View.GONE);
        }

        // The tap opens Order for the item's organization; the item must carry an organization,
        // since its ID is the only item data sent.
        holder.relParent.setOnClickListener(v -> {
            if (itemSelected == null) {
                // The progress indicator appears only when the holder's context is a BaseActivity,
                // and this class never hides it.
                if(cxt instanceof BaseActivity){
                    ((BaseActivity)cxt).showProgress("", "Loading...");
                }
                this.itemSelected = model;
                Intent intent = new Intent(cxt, Order.class);
                intent.putExtra("organizationID", model.organization.organizationID);
                Bundle bundle = new Bundle();
                // The partner binder wraps null, so Order receives the key without a partner
                // object.
                bundle.putBinder("partner", new ObjectWrapperForBinder(null));
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK lets startActivity work even when cxt is not an Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Any exception from startActivity is swallowed; itemSelected then stays set and
                // later taps are ignored.
                try {
                    cxt.startActivity(intent);
                }catch (Exception ex){}
            }
        });

        // Unavailable items show the footer with the availability text; available ones hide both
        // layouts so recycled rows don't keep an old message.
        if(!model.checkProductAvailability()){
            holder.rl_footer.setVisibility(View.VISIBLE);
            holder.rl_unavailable.setVisibility(View.VISIBLE);
            holder.tv_unavailable.setText(model.getProductAvailabilityText());
        }else{
            holder.rl_footer.setVisibility(View.GONE);
            holder.rl_unavailable.setVisibility(View.GONE);
        }
    }

    @Override
    protected ServiceViewHolder onCreateServiceViewHolder(ViewGroup parent) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_service_row, parent, false);
        return new ServiceViewHolder(itemLayoutView);
    }

    /**
     * Follows the same rules as onBindGenericViewHolder; only image scaling differs: the product
     * image fills its view with fit instead of a fixed size, and the supplier logo is
     * center-cropped instead of fitted inside.
     */
    @Override
    protected void onBindServiceViewHolder(ServiceViewHolder holder, ListItem model, int position) {
        holder.title.setText(model.getTitle());
        holder.description.setText(model.getDescription());

        holder.price.setText(model.getPriceValue());
        holder.referencePrice.setText(model.getReferencePrice());

        if(model.priceValue > 0){
            holder.price.setVisibility(View.VISIBLE);
        }else{
            holder.price.setVisibility(View.GONE);
        }
        if(model.referencePrice != null && !model.priceValue.equals(model.referencePrice)){
            holder.referencePrice.setVisibility(View.VISIBLE);
        }else{
            holder.referencePrice.setVisibility(View.GONE);
        }

        String bonusString = "";
        if(model.bonus != null){

            bonusString = ((model.bonus != null && model.bonus.value != null) ? model.bonus.value + ((model.bonus.valueType != null && model.bonus.valueType.code != null && model.bonus.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" :"") : "No")
                    + "\n" + ((model.bonus != null && model.bonus.currency != null) ? model.bonus.currency.code : "")
                    + "\n Bonus";
        }
        if(bonusString == null || bonusString.isEmpty()){
            holder.rlBonus.setVisibility(View.GONE);
        }else{
            holder.rlBonus.setVisibility(View.VISIBLE);
            holder.tvBonus_value.setText(String.format("+%s%s", (model.bonus != null && model.bonus.value != null) ? model.bonus.value : "", (model.bonus != null && model.bonus.valueType != null && model.bonus.valueType.code != null && model.bonus.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" :""));
            holder.tvBonus_currency.setText(String.format("%s", (model.bonus != null && model.bonus.currency != null) ? model.bonus.currency.code : ""));
        }
        if(model != null && model.discount != null && model.discount.value != null && model.discount.value > 0){
            holder.rlDiscount.setVisibility(View.VISIBLE);
            holder.tvDiscount_value.setText(String.format("-%s %s", (model.discount != null && model.discount.value != null) ? model.discount.value : "", (model.discount != null && model.discount.valueType != null && model.discount.valueType.code != null && model.discount.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" : (model.currency != null ? model.currency.code : "")));
        }else{
            holder.rlDiscount.setVisibility(View.GONE);
        }
        if(model.displayLogo == null || model.displayLogo){
            holder.productImage.setVisibility(View.VISIBLE);
            if(model.getProductImage() != null) {
                // fit waits for the view's measured size, so the image matches whatever size
                // item_service_row gives the view.
                Picasso.get().load(model.getProductImage()).fit().
                        centerCrop().error(R.drawable.productphoto)
                        .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim10),0, RoundedCornersTransformation.CornerType.LEFT))
                        .placeholder(R.drawable.progress_animation).into(holder.productImage);
            }else{
                Picasso.get().load(R.drawable.restaurant).fit()
                        .centerCrop()
                        .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim10),0, RoundedCornersTransformation.CornerType.LEFT))
                        .into(holder.productImage);
            }
        }else{
            holder.productImage.setVisibility(View.GONE);
        }
        if(model.getSupplierLogo() != null) {
            // Center-cropped here, so a logo whose aspect ratio differs from the view is trimmed
            // rather than letterboxed.
            Picasso.get().load(model.getSupplierLogo()).fit().centerCrop().error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(holder.supplierLogo);
        }else{
            Picasso.get().load(R.drawable.restaurant).fit().centerCrop().into(holder.supplierLogo);
        }

        if (model.isSoldOut()){
            holder.ivSoldOut.setVisibility(View.VISIBLE);
        }else{
            holder.ivSoldOut.setVisibility(View.GONE);
        }

        holder.relParent.setOnClickListener(v -> {
            if (itemSelected == null) {
                if(cxt instanceof BaseActivity){
                    ((BaseActivity)cxt).showProgress("", "Loading...");
                }
                this.itemSelected = model;
                Intent intent = new Intent(cxt, Order.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("organizationID", model.organization.organizationID);
                Bundle bundle = new Bundle();
                bundle.putBinder("partner", new ObjectWrapperForBinder(null));
                intent.putExtras(bundle);
                try {
                    cxt.startActivity(intent);
                }catch (Exception ex){}
            }
        });

        if(!model.checkProductAvailability()){
            holder.rl_footer.setVisibility(View.VISIBLE);
            holder.rl_unavailable.setVisibility(View.VISIBLE);
            holder.tv_unavailable.setText(model.getProductAvailabilityText());
        }else{
            holder.rl_footer.setVisibility(View.GONE);
            holder.rl_unavailable.setVisibility(View.GONE);
        }
    }
    @Override
    protected int getArticleType(ListItem product) {
        // Example: with splitting on, an item whose articleType has ID 3 returns 3; an item with
        // no articleType, or any item when splitting is off, returns 0.
        if (splitByArticleType) {
            if (product.articleType != null) {
                return product.articleType.articleTypeID;
            }
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Reads the base class's data list, so the ID stays in step with the list that onNewData
        // replaces.
        return data.get(position).productID;
    }

    public void onNewData(List<ListItem> newData) {
        // The diff is computed before data is cleared because the callback compares the incoming
        // list with the current contents; clearing first would leave nothing to compare against.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(newData, data));
        data.clear();
        data.addAll(newData);
        // Dispatching after the swap makes RecyclerView's insert, remove, move and change
        // notifications refer to the new contents.
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Holds the views of an item_product_row row; each looked-up ID must exist in that layout,
     * because binding uses these views without null checks.
     */
    class GenericViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView description;
        private TextView price;
        private TextView referencePrice;
        private RelativeLayout pricebackground;
        private ImageView productImage;
        private ImageView supplierLogo;
        private RelativeLayout relParent;
        private ImageView ivSoldOut;
        private RelativeLayout rlBonus;
        private TextView tvBonus_value;
        private TextView tvBonus_currency;
        private RelativeLayout rlDiscount;
        private TextView tvDiscount_value;
        private RelativeLayout rl_unavailable;
        private TextView tv_unavailable;
        private RelativeLayout rl_footer;

        GenericViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            title = itemLayoutView.findViewById(R.id.tvTitle);
            description = itemLayoutView.findViewById(R.id.tvContent);
            price = itemLayoutView.findViewById(R.id.tvPrice);
            referencePrice = itemLayoutView.findViewById(R.id.tvReferencePrice);
            pricebackground = itemLayoutView.findViewById(R.id.pricebackground);
            productImage = itemLayoutView.findViewById(R.id.ivProduct);
            supplierLogo = itemLayoutView.findViewById(R.id.ivSupplier);
            // Shared adapter fields are refreshed from each new holder, which is how binding code
            // gets resources for image sizes and a context for the tap handler.
            res = itemLayoutView.getResources();
            relParent = itemLayoutView.findViewById(R.id.relParent);
            cxt = itemLayoutView.getContext();
            ivSoldOut = itemLayoutView.findViewById(R.id.ivSoldOut);
            rlBonus = itemLayoutView.findViewById(R.id.rlBonus);
            tvBonus_value = itemLayoutView.findViewById(R.id.tvBonus_value);
            tvBonus_currency = itemLayoutView.findViewById(R.id.tvBonus_currency);
            rlDiscount = itemLayoutView.findViewById(R.id.rlDiscount);
            tvDiscount_value = itemLayoutView.findViewById(R.id.tvDiscount_value);
            rl_unavailable = itemLayoutView.findViewById(R.id.rl_unavailable);
            tv_unavailable = itemLayoutView.findViewById(R.id.tv_unavailable);
            rl_footer = itemLayoutView.findViewById(R.id.rl_footer);
        }
    }

    /**
     * Same views as GenericViewHolder, looked up in item_service_row, so that layout must define
     * the same IDs.
     */
    class ServiceViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView description;
        private TextView price;
        private TextView referencePrice;
        private RelativeLayout pricebackground;
        private ImageView productImage;
        private ImageView supplierLogo;
        private RelativeLayout relParent;
        private ImageView ivSoldOut;
        private RelativeLayout rlBonus;
        private TextView tvBonus_value;
        private TextView tvBonus_currency;
        private RelativeLayout rlDiscount;
        private TextView tvDiscount_value;
        private RelativeLayout rl_unavailable;
        private TextView tv_unavailable;
        private RelativeLayout rl_footer;

        ServiceViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            title = itemLayoutView.findViewById(R.id.tvTitle);
            description = itemLayoutView.findViewById(R.id.tvContent);
            price = itemLayoutView.findViewById(R.id.tvPrice);
            referencePrice = itemLayoutView.findViewById(R.id.tvReferencePrice);
            pricebackground = itemLayoutView.findViewById(R.id.pricebackground);
            productImage = itemLayoutView.findViewById(R.id.ivProduct);
            supplierLogo = itemLayoutView.findViewById(R.id.ivSupplier);
            res = itemLayoutView.getResources();
            relParent = itemLayoutView.findViewById(R.id.relParent);
            cxt = itemLayoutView.getContext();
            ivSoldOut = itemLayoutView.findViewById(R.id.ivSoldOut);
            rlBonus = itemLayoutView.findViewById(R.id.rlBonus);
            tvBonus_value = itemLayoutView.findViewById(R.id.tvBonus_value);
            tvBonus_currency = itemLayoutView.findViewById(R.id.tvBonus_currency);
            rlDiscount = itemLayoutView.findViewById(R.id.rlDiscount);
            tvDiscount_value = itemLayoutView.findViewById(R.id.tvDiscount_value);
            rl_unavailable = itemLayoutView.findViewById(R.id.rl_unavailable);
            tv_unavailable = itemLayoutView.findViewById(R.id.tv_unavailable);
            rl_footer = itemLayoutView.findViewById(R.id.rl_footer);
        }
    }
}
