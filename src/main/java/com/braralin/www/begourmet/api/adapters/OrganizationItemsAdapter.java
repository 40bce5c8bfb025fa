/*
 * Shows a list of Supplier records as RecyclerView cards in one of three layouts chosen by
 * cardType, and fills only the views that the inflated layout actually contains. The caller sets
 * the public fields before binding. The flags hide or show the walk time, car time, share and map
 * parts and choose the photo source. location lets distances be computed the first time they are
 * needed. Tapping a card's description, logo or image opens the Order screen with the organization
 * ID, an optional QR code as JSON and the partner object. The map and share buttons open a map
 * screen or a share chooser. itemSelected is shared across all rows: once the map or share button
 * sets it, no tap on any row launches anything until the field is cleared again.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.Intent;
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

import androidx.annotation.NonNull;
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

/**
 * The adapter is bound to Supplier items and MyViewHolder; listItems, cxt and res are fields it
 * uses without declaring them here.
 */
public class OrganizationItemsAdapter
        extends BaseAdapter<Supplier, OrganizationItemsAdapter.MyViewHolder> {
    /**
     * The list passed in becomes listItems, which getItemCount, getItemId and every bind read by
     * position.
     */
    public OrganizationItemsAdapter(
            List<Supplier> listItems,
            Context context) {
        super(listItems, context);
    }

    /**
     * A null value or "minimized" gives the minimized layout, "detailed" gives the detailed
     * layout, and any other non-null string gives the maximized layout. Only "maximized" lets the
     * image view show an attachment photo.
     */
    public String cardType;
    /**
     * While this is null, taps on a card launch screens. The map and share handlers set it, and
     * nothing in this adapter sets it back to null.
     */
    public Supplier itemSelected;
    /**
     * Each card tap overwrites this object's partnership with the tapped supplier's partnership.
     * When it is null, a wrapper around null is still put into the bundle.
     */
    public Supplier partner;
    /**
     * Each card tap overwrites this shared object's IDs before it is serialized, so it always
     * carries the last tapped organization.
     */
    public QRCode qrCode;
    /**
     * Used only for items whose distance is still null; when it is null, those items keep a null
     * distance.
     */
    public Location location;
    public boolean hideWalkTime;
    public boolean hideCarTime;
    public boolean hideShareButton;
    public boolean hideMapButton;
    /**
     * When true and the supplier has attachments, the logo view shows the first attachment instead
     * of the supplier logo.
     */
    public boolean showGallery;

    /**
     * Returns false for every item.
     */
    @Override
    protected boolean checkValidity(Supplier item) {
        return false;
    }

    /**
     * Does nothing for any item.
     */
    @Override
    protected void removeValidationMessage(Supplier item) {

    }

    /**
     * Returns false whatever the list holds.
     */
    public boolean isValid() {
        return false;
    }

    /**
     * viewType is ignored, so all rows of one adapter share a single layout. cardType is read only
     * when a holder is created, so changing it later affects only holders created after the
     * change.
     */
    @NonNull
    @Override
    public OrganizationItemsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layOutFormat = R.layout.item_organization_minimized;

        // Pick the layout for the card type
        if (cardType != null) {
            // For example, "detailed" picks the detailed layout, while "compact" is not
            // "minimized" or "detailed" and so falls through to the maximized one.
            if (!cardType.equals("minimized")) {
                if (cardType.equals("detailed")) {
                    layOutFormat = R.layout.item_organization_detailed;
                } else layOutFormat = R.layout.item_organization_maximized;
            }
        }

        View view = inflater.inflate(layOutFormat, parent, false);

        return new MyViewHolder(view);
    }

    /**
     * Every view is null-checked because each layout holds a different subset of IDs, and
     * findViewById returns null for an ID the layout lacks. Each branch sets visibility both ways
     * because holders are reused for other positions.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Supplier item = listItems.get(position);

        // The distance is computed only while item.distance is null and only if a location was
        // given.
        if (item.distance == null && location != null)
            item.computeDistance(location.getLatitude(),
                    location.getLongitude());

        // A null title becomes an empty string, so a reused row does not keep the previous
        // supplier's title.
        if (holder.description != null)
            holder.description.setText(item.title != null ? item.title : "");

        if (holder.tv_subtitle != null) {
            // A null or empty subtitle hides the view with GONE, so it takes up no space.
            if (item.subtitle != null && !item.subtitle.equals("")) {
                holder.tv_subtitle.setVisibility(View.VISIBLE);
                holder.tv_subtitle.setText(item.subtitle);
            } else
                holder.tv_subtitle.setVisibility(View.GONE);
        }

        // The text comes from the supplier's getOpeningHour, with no visibility handling.
        if (holder.openingHours != null) holder.openingHours.setText(item.getOpeningHour());

        // Formats the value from getDistance with Util.formatKilometers.
        if (holder.distance != null)
            holder.distance.setText(Util.formatKilometers(item.getDistance()));

        // The walking time is formatted with Util.formatMinutes unless hideWalkTime is set.
        if (holder.time != null) {
            if (hideWalkTime) holder.time.setVisibility(View.GONE);
            else {
                holder.time.setText(Util.formatMinutes(item.getWalkingTime()));
                holder.time.setVisibility(View.VISIBLE);
            }
        }

        // Same rule as the walking time, driven by hideCarTime and getDrivingTime.
        if (holder.timeCar != null) {
            if (hideCarTime) holder.timeCar.setVisibility(View.GONE);
            else {
                holder.timeCar.setText(Util.formatMinutes(item.getDrivingTime()));
                holder.timeCar.setVisibility(View.VISIBLE);
            }
        }

        // The share and map containers follow their hide flags. The buttons inside them get their
        // listeners further down either way.
        if (holder.ll_share != null)
            if (hideShareButton) holder.ll_share.setVisibility(View.GONE);
            else holder.ll_share.setVisibility(View.VISIBLE);

        if (holder.ll_map != null)
            if (hideMapButton) holder.ll_map.setVisibility(View.GONE);
            else holder.ll_map.setVisibility(View.VISIBLE);

        // The badge area shows only when the supplier has at least one promotion badge. The badges
        // then replace the data of the holder's BadgeAdapter.
        if (holder.rl_unavailable != null) {
            if (item.promotions != null && item.promotions.badges != null
                    && item.promotions.badges.size() > 0) {
                holder.rl_unavailable.setVisibility(View.VISIBLE);
                holder.mAdapter.onNewData(item.promotions.badges);
            } else {
                holder.rl_unavailable.setVisibility(View.GONE);
            }
        }

        // The cuisine line shows only when there is at least one cuisine attribute, joined by
        // Util.joinAttributes.
        if (holder.tv_cuisines != null) {
            if (item.attributes != null &&
                    item.attributes.cuisine != null &&
                    item.attributes.cuisine.size() > 0) {
                holder.tv_cuisines.setVisibility(View.VISIBLE);
                holder.tv_cuisines.setText(Util.joinAttributes(item.attributes.cuisine));
            } else
                holder.tv_cuisines.setVisibility(View.GONE);
        }

        // The logo source is chosen in order. With showGallery and at least one attachment, the
        // first attachment's filePath is used. Otherwise the supplier logo is used, or the bundled
        // restaurant drawable resized to Dim110 square. Each source gets corners of radius Dim15
        // and a margin of Dim1.
        if (holder.logo != null) {
            // Apply style to the image
            if (showGallery && item.attachments != null && item.attachments.size() > 0)
                Picasso.get().load(item.attachments.get(0).filePath).fit().centerInside()
                        .error(R.drawable.productphoto)
                        .transform(new RoundedCornersTransformation((int)
                                res.getDimension(R.dimen.Dim15),
                                (int) res.getDimension(R.dimen.Dim1)))
                        .placeholder(R.drawable.progress_animation).into(holder.logo);
            else {
                // Remote logos show a progress placeholder and fall back to productphoto on error.
                // The bundled drawable needs neither.
                if (item.logo != null)
                    Picasso.get().load(item.logo).fit().centerInside()
                            .error(R.drawable.productphoto)
                            .transform(new RoundedCornersTransformation((int)
                                    res.getDimension(R.dimen.Dim15),
                                    (int) res.getDimension(R.dimen.Dim1)))
                            .placeholder(R.drawable.progress_animation).into(holder.logo);
                else
                    Picasso.get().load(R.drawable.restaurant)
                            .resize((int) res.getDimension(R.dimen.Dim110), (int) res.getDimension(R.dimen.Dim110))
                            .transform(new RoundedCornersTransformation((int)
                                    res.getDimension(R.dimen.Dim15),
                                    (int) res.getDimension(R.dimen.Dim1)))
                            .into(holder.logo);
            }
        }

        // A maximized card with attachments center-crops its first attachment. Otherwise the logo
        // is used, centered inside. Failing that, the restaurant drawable is scaled to Dim150
        // high, with width 0 so the aspect ratio is kept. The two transformations round only the
        // top-left and top-right corners with radius Dim10.
        if (holder.image != null) {
            // Apply style to the image
            if (cardType != null && (cardType.equals("maximized") &&
                    item.attachments != null && item.attachments.size() > 0))
                Picasso.get().load(item.attachments.get(0).filePath).fit().centerCrop()
                    .transform(new RoundedCornersTransformation((int)
                            res.getDimension(R.dimen.Dim10), 0,
                            RoundedCornersTransformation.CornerType.TOP_LEFT))
                    .transform(new RoundedCornersTransformation((int)
                            res.getDimension(R.dimen.Dim10), 0,
                            RoundedCornersTransformation.CornerType.TOP_RIGHT))
                    .error(R.drawable.productphoto)
                    .placeholder(R.drawable.progress_animation).into(holder.image);
            else if (item.logo != null)
                Picasso.get().load(item.logo).fit().centerInside()
                        .transform(new RoundedCornersTransformation((int)
                                res.getDimension(R.dimen.Dim10), 0,
                                RoundedCornersTransformation.CornerType.TOP_LEFT))
                        .transform(new RoundedCornersTransformation((int)
                                res.getDimension(R.dimen.Dim10), 0,
                                RoundedCornersTransformation.CornerType.TOP_RIGHT))
                        .error(R.drawable.productphoto)
                        .placeholder(R.drawable.progress_animation).into(holder.image);
            else
                Picasso.get().load(R.drawable.restaurant)
                        .transform(new RoundedCornersTransformation((int)
                                res.getDimension(R.dimen.Dim10), 0,
                                RoundedCornersTransformation.CornerType.TOP_LEFT))
                        .transform(new RoundedCornersTransformation((int)
                                res.getDimension(R.dimen.Dim10), 0,
                                RoundedCornersTransformation.CornerType.TOP_RIGHT))
                        .resize(0, (int) res.getDimension(R.dimen.Dim150))
                        .into(holder.image);
        }

        // The discount ribbon is driven by the partnership settlement. It becomes visible if a
        // discount, articles or article-category object exists. Its text comes from the first rule
        // that applies, and the ribbon is hidden when neither rule applies or when there is no
        // settlement.
        if (holder.tv_discount != null) {
            if (item.partnership != null && item.partnership.settlement != null) {
                if (item.partnership.settlement.discount != null ||
                        item.partnership.settlement.articles != null
                        || item.partnership.settlement.articleCategories != null)
                    holder.rl_ribbon_discount.setVisibility(View.VISIBLE);
                // Only a positive value is shown. The suffix is the currency code when the value
                // type's code equals the Value discount type, otherwise "%". For example, value 10
                // with a percentage type shows "10 %". Value 5 with the Value type and currency
                // code C shows "5 C", or "5 " when the currency is null. A zero or null value
                // falls through to the article check.
                if (item.partnership.settlement.discount != null
                        && item.partnership.settlement.discount.value != null
                        && item.partnership.settlement.discount.value > 0)
                    holder.tv_discount.setText(String.format("%s %s",
                            item.partnership.settlement.discount.value,
                            item.partnership.settlement.discount.valueType != null &&
                            item.partnership.settlement.discount.valueType.code
                                    .equals(DiscountValueTypeEnum.Value.getDiscountValueType()) ?
                            (item.currency != null ? item.currency.code : "") : "%"));
                else if ((item.partnership.settlement.articles != null &&
                        item.partnership.settlement.articles.size() > 0) ||
                        (item.partnership.settlement.articleCategories != null &&
                                item.partnership.settlement.articleCategories.size() > 0)) {
                    // With no positive discount but at least one article or article category, the
                    // ribbon shows the fixed label "Custom %".
                    holder.tv_discount.setText("Custom %");
                } else holder.rl_ribbon_discount.setVisibility(View.GONE);
            } else {
                holder.rl_ribbon_discount.setVisibility(View.GONE);
            }
        }

        // Tapping the description opens the Order screen only while itemSelected is null. A
        // progress dialog is shown first when the context is a BaseActivity. The flags add
        // CLEAR_TOP and NEW_TASK.
        if (holder.relDescription != null) {
            holder.relDescription.setOnClickListener(v -> {
                if (itemSelected == null) {
                    // Message to display on progress dialog
                    if (cxt instanceof BaseActivity)
                        ((BaseActivity) cxt).showProgress("", "Loading...");

                    // Parameters to pass
                    Intent intent = new Intent(cxt, Order.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Pass the QR code bound to this organization
                    if (qrCode != null) {
                        // Both the organization and department IDs are set to the tapped
                        // supplier's organizationID, then the code is turned into JSON by Convert.
                        qrCode.organizationID = item.organizationID;
                        qrCode.departmentID = item.organizationID;
                        intent.putExtra("qrCode", new Convert().toJSONElement(qrCode, QRCode.class));
                    }

                    // Pass partner
                    Bundle bundle = new Bundle();
                    // The shared partner gets this supplier's partnership and goes into the bundle
                    // as a binder wrapper, not a serialized copy.
                    if (partner != null)
                        partner.partnership = item.partnership;
                    bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
                    intent.putExtras(bundle);

                    // The organization ID is always passed, whether or not a QR code or partner is
                    // set.
                    intent.putExtra("organizationID", item.organizationID);
                    cxt.startActivity(intent);
                }
            });
        }

        // The logo and image listeners repeat the description listener step for step, so any
        // change to the extras must be made in all three.
        if (holder.logo != null) {
            holder.logo.setOnClickListener(v -> {
                if (itemSelected == null) {
                    // Message to display on progress dialog
                    if (cxt instanceof BaseActivity)
                        ((BaseActivity) cxt).showProgress("", "Loading...");

                    // Parameters to pass
                    Intent intent = new Intent(cxt, Order.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Pass the QR code bound to this organization
                    if (qrCode != null) {
                        qrCode.organizationID = item.organizationID;
                        qrCode.departmentID = item.organizationID;
                        intent.putExtra("qrCode", new Convert().toJSONElement(qrCode, QRCode.class));
                    }

                    // Pass partner
                    Bundle bundle = new Bundle();
                    if (partner != null)
                        partner.partnership = item.partnership;
                    bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
                    intent.putExtras(bundle);

                    intent.putExtra("organizationID", item.organizationID);
                    cxt.startActivity(intent);
                }
            });
        }

        // Same launch as the description and logo taps.
        if (holder.image != null) {
            holder.image.setOnClickListener(v -> {
                if (itemSelected == null) {
                    // Message to display on progress dialog
                    if (cxt instanceof BaseActivity)
                        ((BaseActivity) cxt).showProgress("", "Loading...");

                    // Parameters to pass
                    Intent intent = new Intent(cxt, Order.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Pass the QR code bound to this organization
                    if (qrCode != null) {
                        qrCode.organizationID = item.organizationID;
                        qrCode.departmentID = item.organizationID;
                        intent.putExtra("qrCode", new Convert().toJSONElement(qrCode, QRCode.class));
                    }

                    // Pass partner
                    Bundle bundle = new Bundle();
                    if (partner != null)
                        partner.partnership = item.partnership;
                    bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
                    intent.putExtras(bundle);

                    intent.putExtra("organizationID", item.organizationID);
                    cxt.startActivity(intent);
                }
            });
        }

        // Sets itemSelected before launching, which blocks every later tap in this adapter. The
        // map screen gets the ID, title and the supplier's location as Gson JSON.
        if (holder.btnMap != null) {
            holder.btnMap.setOnClickListener(v -> {
                if (itemSelected == null) {
                    itemSelected = item;
                    // Parameters to pass
                    Intent intent = new Intent(cxt, Map.class);
                    intent.putExtra("organizationID", item.organizationID);
                    intent.putExtra("title", item.title);
                    intent.putExtra("location", new Gson().toJson(item.location));
                    cxt.startActivity(intent);
                }
            });
        }

        // Also sets itemSelected first. The text is a join message plus a link built from the
        // webSite string resource, "/en/place/", the organization ID and the title passed through
        // Util.kebapCase. For ID 42 that is webSite + "/en/place/42/" + the kebab-cased title.
        if (holder.btnShare != null) {
            holder.btnShare.setOnClickListener(v -> {
                if (itemSelected == null) {
                    itemSelected = item;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    String shareMessage = "Join me at " + item.title + " with " +
                            res.getString(R.string.app_name);
                    shareIntent.setType("text/plain");
                    String webSite = res.getString(R.string.webSite) +
                            "/en/place/" + item.organizationID + "/" + Util.kebapCase(item.title);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "\n" + webSite);
                    // If the chooser cannot start, the exception is only logged and itemSelected
                    // stays set.
                    try {
                        cxt.startActivity(Intent.createChooser(shareIntent, "Share using"));
                    } catch (Exception e) {
                        Log.e("RestaurantItemsAdapter", "Exception: " + e.getMessage());
                    }
                }
            });
        }

        // A supplier with no rating shows 0 stars.
        if (holder.rbProductRating != null)
            holder.rbProductRating.setRating(item.rating != null ? item.rating.value : 0);
    }

    /**
     * The row count is the size of listItems.
     */
    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Every supplier needs a non-null organizationID here, because intValue is called on it and
     * the result is widened back to long.
     */
    @Override
    public long getItemId(int position) {
        return listItems.get(position).organizationID.intValue();
    }

    /**
     * Looks up every view ID used by any of the three layouts once per holder; IDs missing from
     * the inflated layout stay null, and bind skips those views.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView logo;
        private ImageView image;
        private TextView description;
        private TextView openingHours;
        private RelativeLayout relDescription;
        private LinearLayout ll_map;
        private LinearLayout ll_share;
        private Button btnMap;
        private Button btnShare;
        private TextView distance;
        private TextView time;
        private TextView timeCar;
        private RatingBar rbProductRating;
        private RelativeLayout rl_ribbon_discount;
        private TextView tv_discount;
        private TextView tv_subtitle;
        private TextView tv_cuisines;
        private RelativeLayout rl_unavailable;
        private RecyclerView rv_badges;
        private BadgeAdapter mAdapter;

        /**
         * Also points the adapter's res and cxt at this view's resources and context. Bind and the
         * click handlers use those fields, so they are set by the time any row is bound.
         */
        MyViewHolder(View view) {
            super(view);
            logo = view.findViewById(R.id.ivProduct);
            image = view.findViewById(R.id.ivImage);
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
            // A BadgeAdapter with an empty list is created only when the layout has rv_badges.
            // Bind fills it when the supplier has badges.
            if (rv_badges != null) {
                mAdapter = new BadgeAdapter(cxt, new ArrayList<>(), null);
                rv_badges.setAdapter(mAdapter);
            }
        }
    }
}
