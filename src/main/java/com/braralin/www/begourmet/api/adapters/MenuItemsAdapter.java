/*
 * Binds a list of menu entries into search_menu rows and turns taps on a row into navigation. The
 * view holder finds each child view once, and its constructor also stores the context and
 * resources in adapter fields. onBindViewHolder and the click handlers read those fields, so a
 * holder must be created before any bind. Binding fills the texts, shows or hides the bonus,
 * product picture and sold-out badge, and loads pictures with Picasso. Taps open the order screen,
 * the map screen or a share chooser, and each handler first claims the shared itemSelected field.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.MenuListItem;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.Map;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class MenuItemsAdapter extends RecyclerView.Adapter<MenuItemsAdapter.MyViewHolder> {
    private List<MenuListItem> listItems;
    private Context cxt;
    private Resources res;
    /**
     * Acts as a one-shot click latch shared by all rows. Each handler acts only while it is null
     * and sets it before navigating. Nothing in this adapter sets it back to null, so after one
     * handled tap, later taps on any row do nothing until outside code clears it.
     */
    public MenuListItem itemSelected;
    /**
     * Holds the child views of one search_menu row so binding does not repeat findViewById for
     * each row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView description, title, openingHours;
        private ImageView logo;
        private Button btnMap, btnShare;
        private TextView distance;
        private TextView time;
        private TextView timeCar;
        private ImageView supplierLogo;
        private TextView bonus;
        private RelativeLayout pricebackground;
        private RelativeLayout relLogo, relDescription;
        private ImageView ivSoldOut;
        MyViewHolder(View view) {
            super(view);
            logo = (ImageView) view.findViewById(R.id.ivProduct);
            description = (TextView) view.findViewById(R.id.tvContent);
            title = (TextView) view.findViewById(R.id.tvTitle);
            openingHours = (TextView) view.findViewById(R.id.tvOpeningHours);
            // Writes the adapter-wide res and cxt fields, so every bind and click handler uses the
            // resources and context of the most recently created holder's view.
            res = view.getResources();
            relDescription = (RelativeLayout) view.findViewById(R.id.relDescription);
            cxt = view.getContext();
            btnMap = (Button) view.findViewById(R.id.btnMap);
            btnShare = (Button) view.findViewById(R.id.btnShare);
            distance = (TextView) view.findViewById(R.id.tvDistance);
            time = (TextView)view.findViewById(R.id.tvTime);
            timeCar  = (TextView)view.findViewById(R.id.tvTimeCar);
            supplierLogo = (ImageView) view.findViewById(R.id.ivSupplier);
            bonus = (TextView) view.findViewById(R.id.tvBonus);
            pricebackground = (RelativeLayout) view.findViewById(R.id.pricebackground);
            ivSoldOut = (ImageView) view.findViewById(R.id.ivSoldOut);
            relLogo = (RelativeLayout) view.findViewById(R.id.relLogo);
        }
    }
    public MenuItemsAdapter(List<MenuListItem> listItems) {
        this.listItems = listItems;
        // Stable ids stay off because getItemId returns the organization id, so two items of the
        // same organization share an id.
        setHasStableIds(false);
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing the parent still
        // lets the row's layout params come from it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_menu, parent, false);
        return new MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final MenuListItem item = listItems.get(position);
        holder.description.setText(item.getDescription());
        holder.title.setText(item.getTitle());
        holder.openingHours.setText(item.getOpeningHours());
        holder.distance.setText(item.getDistance());
        holder.time.setText(item.getTime());
        holder.timeCar.setText(item.getTimeCar());
        // A null or empty bonus hides both the bonus text and its background. Any other text shows
        // both, so a recycled row never keeps the previous row's bonus.
        String bonus = item.getBonus();
        if (bonus == null || bonus.isEmpty()) {
            holder.pricebackground.setVisibility(View.GONE);
            holder.bonus.setVisibility(View.GONE);
        } else {
            holder.pricebackground.setVisibility(View.VISIBLE);
            holder.bonus.setVisibility(View.VISIBLE);
            holder.bonus.setText(bonus);
        }
        // displayLogo is a Boolean, so null counts as showing the picture. Only an explicit false
        // hides it.
        if (item.displayLogo == null || item.displayLogo) {
            holder.logo.setVisibility(View.VISIBLE);
            // With a URL, the picture is cropped to the view with rounded corners. A progress
            // animation shows while it loads, and productphoto replaces it on failure.
            if (item.getProductLogo() != null) {
                Picasso.get().load(item.getProductLogo()).centerCrop().fit().error(R.drawable.productphoto)
                        .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim15), (int) res.getDimension(R.dimen.Dim1)))
                        .placeholder(R.drawable.progress_animation).into(holder.logo);
            } else {
                // Without a URL, the bundled restaurant picture is used, resized to a Dim110
                // square with the same corner rounding.
                Picasso.get().load(R.drawable.restaurant)
                        .resize((int) res.getDimension(R.dimen.Dim110), (int) res.getDimension(R.dimen.Dim110))
                        .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim15), (int) res.getDimension(R.dimen.Dim1)))
                        .into(holder.logo);
            }
        } else {
            holder.logo.setVisibility(View.GONE);
        }
        // The supplier logo follows the same pattern with smaller corners. It is kept whole inside
        // the view, and the fallback is a Dim25 square.
        if (item.getOrganizationLogo() != null) {
            Picasso.get().load(item.getOrganizationLogo()).fit().centerInside().error(R.drawable.productphoto)
                    .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim5), (int) res.getDimension(R.dimen.Dim1)))
                    .placeholder(R.drawable.progress_animation).into(holder.supplierLogo);
        } else {
            Picasso.get().load(R.drawable.restaurant)
                    .resize((int) res.getDimension(R.dimen.Dim25), (int) res.getDimension(R.dimen.Dim25))
                    .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim5), (int) res.getDimension(R.dimen.Dim1)))
                    .into(holder.supplierLogo);
        }
        if(item.isSoldOut()) {
            holder.ivSoldOut.setVisibility(View.VISIBLE);
        } else {
            holder.ivSoldOut.setVisibility(View.GONE);
        }

        // Tapping the description opens the order screen for the item's organization. A loading
        // indicator shows only when the context is a BaseActivity.
        holder.relDescription.setOnClickListener(view -> {
            if(itemSelected == null){
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity)cxt).showProgress("","Loading...");
                }
                itemSelected = item;
                Intent intent = new Intent(cxt, Order.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when cxt is not an Activity.
                // CLEAR_TOP removes activities above an existing Order instance instead of
                // stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("organizationID", item.organization.organizationID);

                Bundle bundle = new Bundle();
                // Sends a binder wrapping null under "partner", so the extra is present but
                // carries no object.
                bundle.putBinder("partner", new ObjectWrapperForBinder(null));
                intent.putExtras(bundle);
                cxt.startActivity(intent);
            }
        });
        // Repeats the description handler, so tapping the product picture opens the same order
        // screen.
        holder.logo.setOnClickListener(view -> {
            if(itemSelected == null){
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity)cxt).showProgress("","Loading...");
                }
                itemSelected = item;
                Intent intent = new Intent(cxt, Order.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("organizationID", item.organization.organizationID);

                Bundle bundle = new Bundle();
                bundle.putBinder("partner", new ObjectWrapperForBinder(null));
                intent.putExtras(bundle);
                cxt.startActivity(intent);
            }
        });
        // The map intent always carries item.organizationID. Location, serialized to JSON with
        // Gson, and the title are added only when the item has a Supplier.
        holder.btnMap.setOnClickListener(view -> {
            if(itemSelected == null) {
                itemSelected = item;
                final Intent mapIntent = new Intent(cxt, Map.class);
                mapIntent.putExtra("organizationID", item.organizationID);
                Supplier supplier = item.getOrganization();
                if (supplier != null) {
                    mapIntent.putExtra("location", new Gson().toJson(supplier.location));
                    mapIntent.putExtra("title", supplier.title);
                }
                cxt.startActivity(mapIntent);
            }
        });
        // Builds a plain-text share message from a greeting and a web link, then lets the user
        // pick the target app.
        holder.btnShare.setOnClickListener(view -> {
            if(itemSelected == null){
                itemSelected = item;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String placeName = item.organization.title;
                String greetings = "Join me at " + placeName + " with " + res.getString(R.string.app_name);
                sendIntent.setType("text/plain");
                String organizationTitle = Util.kebapCase(item.organization.title);
                // The link has the form webSite/en/place/{organization id}/{organization
                // title}/menu/product/{articleID}/{item title}, with both titles passed through
                // Util.kebapCase. For example, organization 12 and article 34 give
                // .../en/place/12/<org>/menu/product/34/<item>.
                String shareLink = res.getString(R.string.webSite) + "/en/place/" +
                        item.organization.organizationID + "/" + organizationTitle + "/menu/product/" + item.articleID + "/"
                +Util.kebapCase(item.title);
                sendIntent.putExtra(Intent.EXTRA_TEXT, greetings + "\n" + shareLink);
                // A failure to start the chooser is only logged. itemSelected stays set either
                // way.
                try {
                    cxt.startActivity(Intent.createChooser(sendIntent, "Share using"));
                } catch (Exception e) {
                    Log.e("RestaurantItemsAdapter", "Exception: " + e.getMessage());
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return listItems.size();
    }
    @Override
    public long getItemId(int position) {
        // Ids repeat across items of one organization, so stable ids are not enabled.
        return listItems.get(position).organizationID;
    }
}
