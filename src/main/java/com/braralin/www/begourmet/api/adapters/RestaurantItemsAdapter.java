/*
 * Binds a list of Supplier records into search_restaurant rows. Each row shows the title,
 * subtitle, opening hours, distance, walking and driving times, cuisines, promotion badges, a
 * discount ribbon, a rating and an image. Callers set the public fields (qrCode, location, partner
 * and the hide/show flags), and each bind reads them, so a change shows up when rows are next
 * bound. Tapping the description area or the image opens the Order screen for that supplier. The
 * map and share buttons open the Map screen or a share chooser and record the supplier in
 * itemSelected, and while itemSelected is non-null none of the four click handlers does anything.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.Map;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class RestaurantItemsAdapter  extends RecyclerView.Adapter<RestaurantItemsAdapter.MyViewHolder> {
    /**
     * The caller's list is held by reference, so RecyclerView positions index straight into it and
     * changes to it are seen on the next bind.
     */
    private List<Supplier> listItems;
    /**
     * res and cxt are set by each MyViewHolder constructor from its view, so they are only
     * available after the first row has been created; onBindViewHolder and the click handlers read
     * them.
     */
    private Resources res;
    private Context cxt;
    /**
     * When non-null, its organizationID and departmentID are overwritten with the tapped
     * supplier's organizationID just before it is sent as JSON to Order.
     */
    public QRCode qrCode;
    /**
     * Used only to compute a distance for suppliers whose distance is still null.
     */
    public Location location;
    /**
     * Receives the tapped supplier's partnership before being passed to Order; when it is null,
     * the wrapper passed in the extras holds null.
     */
    public Supplier partner;
    /**
     * Set by the map or share button; any non-null value makes every row click handler a no-op.
     */
    public Supplier itemSelected;
    /**
     * The hide flags and showGallery are read per bind, so changing one needs a rebind (for
     * example notifyDataSetChanged) to show.
     */
    public boolean hideWalkTime;
    public boolean hideCarTime;
    public boolean hideShareButton;
    public boolean hideMapButton;
    public boolean showGallery;
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView description;
        private TextView openingHours;
        private ImageView logo;
        private RelativeLayout relDescription;
        private LinearLayout ll_map;
        private LinearLayout ll_share;
        private TextView distance;
        private TextView time;
        private TextView timeCar;
        private Button btnMap;
        private Button btnShare;
        private RatingBar rbProductRating;
        private RelativeLayout rl_ribbon_discount;
        private TextView tv_discount;
        private TextView tv_subtitle;
        private TextView tv_cuisines;
        private RecyclerView rv_badges;
        private RelativeLayout rl_unavailable;
        private BadgeAdapter mAdapter;

        MyViewHolder(View view) {
            super(view);
            logo = view.findViewById(R.id.ivProduct);
            description = view.findViewById(R.id.tvContent);
            openingHours = view.findViewById(R.id.tvOpeningHours);
            res = view.getResources();
            relDescription = view.findViewById(R.id.relDescription);
            cxt = view.getContext();
            ll_map = view.findViewById(R.id.ll_map);
            ll_share = view.findViewById(R.id.ll_share);
            btnMap = view.findViewById(R.id.btnMap);
            btnShare = view.findViewById(R.id.btnShare);
            distance = view.findViewById(R.id.tvDistance);
            time = view.findViewById(R.id.tvTime);
            timeCar = view.findViewById(R.id.tvTimeCar);
            rbProductRating = view.findViewById(R.id.rbProductRating);
            rl_ribbon_discount = view.findViewById(R.id.rl_ribbon_discount);
            tv_discount = view.findViewById(R.id.tv_discount);
            tv_subtitle = view.findViewById(R.id.tv_subtitle);
            tv_cuisines = view.findViewById(R.id.tv_cuisines);
            rl_unavailable = view.findViewById(R.id.rl_unavailable);
            rv_badges = view.findViewById(R.id.rv_badges);
            // Each holder owns one BadgeAdapter that starts empty; binds swap its data with
            // onNewData instead of creating a new adapter per row.
            mAdapter = new BadgeAdapter(cxt, new ArrayList<>(), null);
            rv_badges.setAdapter(mAdapter);
        }
    }

    public RestaurantItemsAdapter(List<Supplier> restaurants) {
        this.listItems = restaurants;
        // Stable IDs come from getItemId, which uses organizationID, so two suppliers with the
        // same organizationID would share an ID.
        setHasStableIds(true);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_restaurant, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Supplier item = listItems.get(position);

        // Distance is computed only when it is missing and a location has been supplied; otherwise
        // whatever getDistance returns is formatted as is.
        if(item.distance==null && location!=null){
            item.computeDistance(location.getLatitude(),location.getLongitude());
        }
        holder.description.setText(item.title != null ?item.title:"");
        // Every optional view is set to VISIBLE or GONE on both branches because holders are
        // recycled and would otherwise keep the previous row's state.
        if((item.subtitle != null && !item.subtitle.equals(""))){
            holder.tv_subtitle.setVisibility(View.VISIBLE);
            holder.tv_subtitle.setText(item.subtitle);
        }
        else{
            holder.tv_subtitle.setVisibility(View.GONE);
        }
        holder.openingHours.setText(item.getOpeningHour());
        holder.distance.setText(Util.formatKilometers(item.getDistance()));

        if(hideWalkTime)
            holder.time.setVisibility(View.GONE);
        else {
            holder.time.setText(Util.formatMinutes(item.getWalkingTime()));
            holder.time.setVisibility(View.VISIBLE);
        }
        if(hideCarTime)
            holder.timeCar.setVisibility(View.GONE);
        else {
            holder.timeCar.setText(Util.formatMinutes(item.getDrivingTime()));
            holder.timeCar.setVisibility(View.VISIBLE);
        }

        if(hideShareButton)
            holder.ll_share.setVisibility(View.GONE);
        else
            holder.ll_share.setVisibility(View.VISIBLE);

        if(hideMapButton)
            holder.ll_map.setVisibility(View.GONE);
        else
            holder.ll_map.setVisibility(View.VISIBLE);

        // With badges present, rl_unavailable is shown and the badge list replaced; without them
        // the container is hidden but the holder's BadgeAdapter keeps its old data.
        if(item.promotions!=null && item.promotions.badges != null && item.promotions.badges.size()>0){
            holder.rl_unavailable.setVisibility(View.VISIBLE);
            holder.mAdapter.onNewData(item.promotions.badges);
        }
        else {
            holder.rl_unavailable.setVisibility(View.GONE);
        }

        if(item.attributes!=null && item.attributes.cuisine!=null && item.attributes.cuisine.size()>0) {
            holder.tv_cuisines.setVisibility(View.VISIBLE);
            holder.tv_cuisines.setText(Util.joinAttributes(item.attributes.cuisine));
        }
        else {
            holder.tv_cuisines.setVisibility(View.GONE);
        }

        // Image choice order: the first attachment when showGallery is on and attachments exist,
        // else the logo URL, else the bundled restaurant drawable resized to a Dim110 square. All
        // three apply rounded corners with radius Dim15 and margin Dim1.
        if (showGallery && item.attachments != null && item.attachments.size() > 0) {
            Picasso.get()
                    .load(item.attachments.get(0).filePath)
                    .fit()
                    .centerInside()
                    .error(R.drawable.productphoto)
                    .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim15), (int)res.getDimension(R.dimen.Dim1)))
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.logo);
        }
        else if (item.logo!=null)
        {
            Picasso.get()
                    .load(item.logo)
                    .fit()
                    .centerInside()
                    .error(R.drawable.productphoto)
                    .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim15), (int)res.getDimension(R.dimen.Dim1)))
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.logo);
        }
        else {
            Picasso.get()
                    .load(R.drawable.restaurant)
                    .resize((int)res.getDimension(R.dimen.Dim110), (int)res.getDimension(R.dimen.Dim110))
                    .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim15), (int)res.getDimension(R.dimen.Dim1)))
                    .into(holder.logo);
        }

        // The ribbon is made visible when any of discount, articles or articleCategories is
        // non-null, then hidden again if none yields text, for example when the lists are non-null
        // but empty.
        if (item.partnership!=null && item.partnership.settlement!=null){
            if(item.partnership.settlement.discount!=null || item.partnership.settlement.articles!=null || item.partnership.settlement.articleCategories!=null)
                holder.rl_ribbon_discount.setVisibility(View.VISIBLE);

            // Example: discount value 10 whose valueType code matches DiscountValueTypeEnum.Value
            // and currency code EUR gives "10 EUR"; a null or other valueType gives "10 %"; a
            // matching type with no currency gives "10 " with nothing after it.
            if(item.partnership.settlement.discount!=null && item.partnership.settlement.discount.value!=null && item.partnership.settlement.discount.value > 0) {
                holder.tv_discount.setText(String.format("%s %s", item.partnership.settlement.discount.value, (item.partnership.settlement.discount.valueType!=null && item.partnership.settlement.discount.valueType.code.equals(DiscountValueTypeEnum.Value.getDiscountValueType())) ? item.currency != null ? item.currency.code : "" :"%"));
            }
            else if((item.partnership.settlement.articles!=null && item.partnership.settlement.articles.size()>0) || (item.partnership.settlement.articleCategories!=null && item.partnership.settlement.articleCategories.size()>0)){
                holder.tv_discount.setText("Custom %");
            }
            else {
                holder.rl_ribbon_discount.setVisibility(View.GONE);
            }
        }
        else {
            holder.rl_ribbon_discount.setVisibility(View.GONE);
        }
        // The Order intent carries the qrCode JSON (if any), the partner through a binder in the
        // extras bundle, and organizationID. FLAG_ACTIVITY_NEW_TASK allows cxt to be a
        // non-activity context, and the progress dialog is shown only when cxt is a BaseActivity.
        holder.relDescription.setOnClickListener(view -> {
            if(itemSelected == null) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).showProgress("","Loading...");
                }
                Intent intent = new Intent(cxt, Order.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (qrCode != null) {
                    qrCode.organizationID = item.organizationID;
                    qrCode.departmentID = item.organizationID;
                    intent.putExtra("qrCode",new Convert().toJSONElement(qrCode, QRCode.class));
                }
                Bundle args = new Bundle();
                if(partner!=null)
                    partner.partnership=item.partnership;
                args.putBinder("partner", new ObjectWrapperForBinder(partner));
                intent.putExtras(args);
                intent.putExtra("organizationID", item.organizationID);
                cxt.startActivity(intent);
            }
        });
        // Same behaviour as the description click, so tapping the image or the text opens the same
        // Order screen.
        holder.logo.setOnClickListener(view -> {
            if(itemSelected == null) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).showProgress("","Loading...");
                }
                Intent intent = new Intent(cxt, Order.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (qrCode != null) {
                    qrCode.organizationID = item.organizationID;
                    qrCode.departmentID = item.organizationID;
                    intent.putExtra("qrCode",new Convert().toJSONElement(qrCode, QRCode.class));
                }
                Bundle args = new Bundle();
                if(partner!=null)
                    partner.partnership=item.partnership;
                args.putBinder("partner", new ObjectWrapperForBinder(partner));
                intent.putExtras(args);
                intent.putExtra("organizationID", item.organizationID);
                cxt.startActivity(intent);
            }
        });

        // The Map screen receives the supplier's location serialized with Gson, plus its
        // organizationID and title.
        holder.btnMap.setOnClickListener(view ->{

            if(itemSelected == null) {
                itemSelected = item;
                Intent intent = new Intent(cxt, Map.class);
                intent.putExtra("organizationID", item.organizationID);
                intent.putExtra("title", item.title);
                intent.putExtra("location", new Gson().toJson(item.location));
                cxt.startActivity(intent);
            }
        });

        // The shared text is "Join me at <title> with <app name>" followed by a new line and the
        // webSite string plus "/en/place/<organizationID>/" and Util.kebapCase(title).
        holder.btnShare.setOnClickListener(view ->{
            if(itemSelected == null) {
                itemSelected = item;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String description = "Join me at " + item.title + " with " + res.getString(R.string.app_name);
                sendIntent.setType("text/plain");
                String url = res.getString(R.string.webSite)+"/en/place/" + item.organizationID + '/' + Util.kebapCase(item.title);
                sendIntent.putExtra(Intent.EXTRA_TEXT, description + "\n" + url);
                try {
                    cxt.startActivity(Intent.createChooser(sendIntent,"Share using"));
                } catch (Exception ex) {
                    Log.e("RestaurantItemsAdapter","Exception: " + ex.getMessage());
                }
            }
        });
        // A supplier without a rating shows zero stars.
        holder.rbProductRating.setRating(item.rating!= null ? item.rating.value:0);
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public long getItemId(int index) {
        // organizationID is narrowed to int and then widened to long, and it must be non-null or
        // intValue throws.
        return listItems.get(index).organizationID.intValue();
    }
}
