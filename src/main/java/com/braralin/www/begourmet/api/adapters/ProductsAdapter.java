/*
 * Binds products to RecyclerView rows in two layouts: goods rows with add, plus and minus quantity
 * buttons, and service rows with a book button. getArticleType gives the base class a type key for
 * each product, and that key is 0 for every product unless splitting is on. Each bind reads the
 * product from the inherited data list and sets the category header, price, reference price,
 * bonus, discount, image and an availability footer, then sends taps to whichever listeners the
 * host registered through the onXxxListener setters. The view holders write the resources,
 * context, session and current user into adapter fields when they are built, and binding reads
 * those fields, so binding depends on holder creation having run first. A text filter replaces
 * data with a subset of allItems, and getItem, getItemId and getItemPosition then read that
 * possibly filtered list.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Both holder types below are inner classes and write into several of these adapter fields, so the
 * state here is shared across all rows rather than kept per row.
 */
public class ProductsAdapter extends ArticleTypesRecyclerViewAdapter<Product, ProductsAdapter.GenericViewHolder, ProductsAdapter.ServiceViewHolder> implements Filterable {
    /**
     * Its articleCategories list is read on every bind to decide category availability, so the
     * supplier must be set before the first row binds.
     */
    private Supplier supplier;
    /**
     * Filled from Session each time a view holder is constructed; a null user or null userType
     * counts as non-admin, so the unavailable footer can show.
     */
    private User user;
    /**
     * Set from the most recently built holder's view and used to turn the dimension resources into
     * pixel sizes for image loading.
     */
    private Resources res;
    private Context cxt;
    private Session session;
    private Supplier partner;
    /**
     * Each listener stays null until its setter runs, and the matching onXxxClicked method then
     * does nothing, so taps before registration are dropped.
     */
    private OnBookButtonClickedListener bookButtonClickedListener;
    private OnAddButtonClickedListener addButtonClickedListener;
    private OnSubtractButtonClickedListener subtractButtonClickedListener;
    private OnDetailClickedListener detailClickedListener;
    /**
     * When false, getArticleType returns 0 for every product.
     */
    private boolean splitByArticleType;

    /**
     * Read on every bind, so after changing this, readOnly or dueDate, rows already on screen keep
     * their old look until they are rebound.
     */
    public boolean displayCategoryHeader;
    public boolean readOnly;
    /**
     * Passed to each product's own availability check during binding.
     */
    public Date dueDate;
    /**
     * Receives a product's organization campaign through the listener built by
     * organizationCampaignSelected.
     */
    public OnSelectedValueChangeListener organizationCampaignListener;
    public List<OrganizationCampaign> organizationCampaigns;


    public Product itemSelected;

    /**
     * Adds the initial products through the inherited addAll before it stores the supplier. Stable
     * ids are switched on here, before any observer attaches, and getItemId supplies them.
     */
    public ProductsAdapter(List<Product> data, Supplier s, boolean splitByArticleType) {
        addAll(data);
        this.supplier = s;
        this.splitByArticleType = splitByArticleType;
        setHasStableIds(true);
    }

    /**
     * Both the add and the plus buttons of an active goods row call this with the product and the
     * position it was bound at.
     */
    public void onAddButtonClicked(Product item, int pos) {
        if (addButtonClickedListener != null) {
            addButtonClickedListener.onClick(item, pos);
        }
    }

    /**
     * Only the minus button of an active goods row calls this.
     */
    public void onSubtractButtonClicked(Product item, int pos) {
        if (subtractButtonClickedListener != null) {
            subtractButtonClickedListener.onClick(item, pos);
        }
    }

    /**
     * Goods rows pass is_service false and service rows pass true, so one listener can tell the
     * two kinds apart.
     */
    public void onDetailClicked(Product item, int pos, boolean is_service) {
        if (detailClickedListener != null) {
            detailClickedListener.onClick(item, pos, is_service);
        }
    }

    /**
     * Registering replaces any earlier listener, and passing null stops dispatch.
     */
    public void onAddButtonClickedListener(OnAddButtonClickedListener listener) {
        addButtonClickedListener = listener;
    }

    public void onSubtractButtonClickedListener(OnSubtractButtonClickedListener listener) {
        subtractButtonClickedListener = listener;
    }

    public void onDetailClickedListener(OnDetailClickedListener listener) {
        detailClickedListener = listener;
    }

    @Override
    protected GenericViewHolder onCreateGenericViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false so that the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_row, parent, false);
        return new GenericViewHolder(v);
    }

    public void onBookButtonClickedListener(OnBookButtonClickedListener listener) {
        bookButtonClickedListener = listener;
    }

    /**
     * Only the book button of an active service row is wired to this.
     */
    public void onBookButtonClicked(Product item, int pos) {
        if (bookButtonClickedListener != null) {
            bookButtonClickedListener.onClick(item, pos);
        }
    }

    /**
     * mItem is not read; the product is fetched again from data at this position, so data and
     * position must agree at bind time.
     */
    @Override
    protected void onBindGenericViewHolder(GenericViewHolder viewHolder, Product mItem, int position) {

        Product item = data.get(position);

        if (displayCategoryHeader) {
            // The header shows only for the first row in a run of equal category ids. For example,
            // categories A, A, B give headers at positions 0 and 2.
            if (firstItemOnCategory(item, position)) {
                viewHolder.tv_category_title.setText(item.articleCategory != null ? item.articleCategory.title : "");
                viewHolder.rl_category_header.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rl_category_header.setVisibility(View.GONE);
            }
        } else {
            viewHolder.rl_category_header.setVisibility(View.GONE);
        }
        // Starts false and turns true only for a non-admin user when the product or its category
        // is unavailable.
        boolean show_footer = false;

        viewHolder.title.setText(item.title);
        viewHolder.description.setText(item.description);
        // The text is set before the visibility checks, so a null or negative price ends up hidden
        // rather than showing a formatted value.
        String price = Util.formatValue(item.getPrice()) + " " + (item.currency != null ? item.currency.code : "");
        viewHolder.price.setText(price);

        if (item.getPrice() == null || item.getPrice() < 0) {
            viewHolder.price.setVisibility(View.GONE);
        } else {
            viewHolder.price.setVisibility(View.VISIBLE);
            // A zero price with a positive reference price reads as Free. For example, price 0
            // with reference 12 shows Free, and the reference price also shows because 0 and 12
            // differ.
            if (item.getPrice() == 0 && item.referencePrice != null && item.referencePrice > 0) {
                viewHolder.price.setText("Free");
            }

        }

        viewHolder.referencePrice.setText(item.getReferencePrice());
        // getPrice() may be null here and is compared with Objects.equals. The reference price shows
        // only when it differs from the current price.
        if (item.referencePrice != null && !Objects.equals(item.getPrice(), item.referencePrice)) {
            viewHolder.referencePrice.setVisibility(View.VISIBLE);
        } else {
            viewHolder.referencePrice.setVisibility(View.GONE);
        }

        //BONUS and DISCOUNT
        if (item != null && item.bonus != null && item.bonus.value != null) {
            viewHolder.rlBonus.setVisibility(View.VISIBLE);
            viewHolder.tvBonus_value.setText(String.format("+%s%s",
                    item.bonus != null && item.bonus.value != null ? item.bonus.value : "",
                    (item.bonus != null && item.bonus.valueType != null && item.bonus.valueType.code != null && item.bonus.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" : ""));
            viewHolder.tvBonus_currency.setText(String.format("%s",
                    item.bonus != null && item.bonus.currency != null ? item.bonus.currency.code : ""));
        } else {
            viewHolder.rlBonus.setVisibility(View.GONE);
        }

        // The discount shows only for a positive value. The format puts a space before the unit,
        // so 5 percent shows -5 %, while other value types use the product's currency code, and
        // the text ends in a space when there is none.
        if (item != null && item.discount != null && item.discount.value != null && item.discount.value > 0) {
            viewHolder.rlDiscount.setVisibility(View.VISIBLE);
            viewHolder.tvDiscount_value.setText(String.format("-%s %s",
                    item.discount != null && item.discount.value != null ? item.discount.value : "",
                    (item.discount != null && item.discount.valueType != null && item.discount.valueType.code != null && item.discount.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" : (item.currency != null ? item.currency.code : "")));
        } else {
            viewHolder.rlDiscount.setVisibility(View.GONE);
        }


        // Only an explicit false hides the image; a null displayLogo counts as show.
        if (item.displayLogo != null && !item.displayLogo) {
            viewHolder.productImage.setVisibility(View.GONE);
        } else {
            viewHolder.productImage.setVisibility(View.VISIBLE);
            if (item.image != null) {
                // Remote images are resized to the Dim110 by Dim130 sizes, center-cropped, and
                // rounded on the left corners by Dim10, with a progress placeholder while loading
                // and a fallback drawable on error.
                Picasso.get().load(item.image).resize((int) res.getDimension(R.dimen.Dim110), (int) res.getDimension(R.dimen.Dim130)).centerCrop().error(R.drawable.productphoto).transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0, RoundedCornersTransformation.CornerType.LEFT)).placeholder(R.drawable.progress_animation).into(viewHolder.productImage);

            } else {
                // Without an image URL, a bundled drawable is drawn at the same size and rounding
                // so that rows line up.
                Picasso.get().load(R.drawable.restaurant).resize((int) res.getDimension(R.dimen.Dim110), (int) res.getDimension(R.dimen.Dim130)).transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0, RoundedCornersTransformation.CornerType.LEFT)).into(viewHolder.productImage);

            }
        }

        // Goods rows always hide the supplier logo.
        viewHolder.supplierLogo.setVisibility(View.GONE);


        // A product already in the order offers plus and minus; otherwise only the add button is
        // offered.
        if (item.count > 0) {
            viewHolder.btnAddPlus.setVisibility(View.GONE);
            viewHolder.btnPlus.setVisibility(View.VISIBLE);
            viewHolder.btnMinus.setVisibility(View.VISIBLE);
        } else {
            viewHolder.btnAddPlus.setVisibility(View.VISIBLE);
            viewHolder.btnPlus.setVisibility(View.GONE);
            viewHolder.btnMinus.setVisibility(View.GONE);
        }

        //product not active
        if (!item.isActive) {
            viewHolder.ivSoldOut.setVisibility(View.VISIBLE);
            viewHolder.btnAddPlus.setVisibility(View.GONE);
        } else {
            viewHolder.ivSoldOut.setVisibility(View.GONE);
        }


        // Admin mode means the user's type is not a user-mode type according to Util.isUserMode.
        // Admins never see the footer, whatever the availability.
        boolean product_available = item.checkProductAvailability(dueDate);
        boolean category_available = Util.checkProductAvailability(supplier.articleCategories, item.articleCategory);
        boolean is_admin_mode = user != null && user.userType != null && !Util.isUserMode(user.userType.userTypeID);

        if (!is_admin_mode && (!product_available || !category_available)) {
            show_footer = true;
        }

        if (show_footer) {
            viewHolder.rl_footer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rl_footer.setVisibility(View.GONE);
        }
        //BADGES
        viewHolder.rl_badges.setVisibility(View.GONE);
        //END OF BADGES

        //DISPLAYS UNAVAILABLE
        if (show_footer) {
            // When the product itself is unavailable its own text is used, even if the category is
            // unavailable too. A null or empty text falls back to the fixed message.
            String[] unavail = new String[1];
            if (!product_available) {
                unavail[0] = item.getProductAvailabilityText();
            } else {
                // an unavailable category is the reason for unavailability
                unavail[0] = Util.getProductAvailabilityText(supplier.articleCategories, item.articleCategory);
            }

            viewHolder.rl_unavailable.setVisibility(View.VISIBLE);
            viewHolder.tv_unavailable.setText(unavail[0] == null || unavail[0].equals("") ? "The product is not available for the moment." : unavail[0]);
        } else {
            viewHolder.rl_unavailable.setVisibility(View.GONE);
        }

        // Listeners are set or cleared on every bind because holders are recycled; without
        // clearing, an inactive row reused from an active one would still fire for the earlier
        // product. Each lambda captures the position as it was at bind time.
        if (item.isActive) {
            viewHolder.btnAddPlus.setOnClickListener(view -> onAddButtonClicked(item, position));

            viewHolder.btnPlus.setOnClickListener(view -> onAddButtonClicked(item, position));
            viewHolder.btnMinus.setOnClickListener(view -> onSubtractButtonClicked(item, position));
            viewHolder.relDescription.setOnClickListener(view -> onDetailClicked(item, position, false));
            viewHolder.productImage.setOnClickListener(view -> onDetailClicked(item, position, false));
            // The count text and its visibility are updated only for active products.
            if (item.count > 0) {
                viewHolder.count.setText(String.valueOf(item.count));
                viewHolder.count.setVisibility(View.VISIBLE);
            } else {
                viewHolder.count.setVisibility(View.GONE);
            }

        } else {
            viewHolder.btnAddPlus.setOnClickListener(null);
            viewHolder.btnPlus.setOnClickListener(null);
            viewHolder.btnMinus.setOnClickListener(null);
            viewHolder.relDescription.setOnClickListener(null);
            viewHolder.productImage.setOnClickListener(null);
        }
        // Applied last so that read-only mode hides the quantity buttons whatever the count and
        // isActive checks chose above.
        if (readOnly) {
            viewHolder.btnAddPlus.setVisibility(View.GONE);
            viewHolder.btnPlus.setVisibility(View.GONE);
            viewHolder.btnMinus.setVisibility(View.GONE);
        }

    }

    @Override
    protected ServiceViewHolder onCreateServiceViewHolder(ViewGroup parent) {
        // Service rows use their own layout, with a book button instead of quantity controls.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_row, parent, false);
        return new ServiceViewHolder(v);
    }

    /**
     * Follows the goods bind for the header, prices, bonus, discount, image and availability. The
     * differences are the book button, detail taps flagged as service, and no quantity controls.
     */
    @Override
    protected void onBindServiceViewHolder(ServiceViewHolder viewHolder, Product mItem, int position) {
        Product item = data.get(position);
        if (displayCategoryHeader) {
            if (firstItemOnCategory(item, position)) {
                viewHolder.tv_category_title.setText(item.articleCategory != null ? item.articleCategory.title : "");
                viewHolder.rl_category_header.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rl_category_header.setVisibility(View.GONE);
            }
        } else {
            viewHolder.rl_category_header.setVisibility(View.GONE);
        }
        boolean show_footer = false;

        viewHolder.title.setText(item.title);
        viewHolder.description.setText(item.description);
        String price = Util.formatValue(item.getPrice()) + " " + (item.currency != null ? item.currency.code : "");
        viewHolder.price.setText(price);

        if (item.getPrice() == null || item.getPrice() < 0) {
            viewHolder.price.setVisibility(View.GONE);
        } else {
            viewHolder.price.setVisibility(View.VISIBLE);
            if (item.getPrice() == 0 && item.referencePrice != null && item.referencePrice > 0) {
                viewHolder.price.setText("Free");
            }

        }

        viewHolder.referencePrice.setText(item.getReferencePrice());
        if (item.referencePrice != null && !Objects.equals(item.getPrice(), item.referencePrice)) {
            viewHolder.referencePrice.setVisibility(View.VISIBLE);
        } else {
            viewHolder.referencePrice.setVisibility(View.GONE);
        }

        if (item.bonus != null) {
            String bonus = Objects.toString(item.bonus.value != null ? item.bonus.value : "No");
            if (item.bonus != null && item.bonus.currency != null) {
                String code = item.bonus.currency.code;
            }
        }

        //BONUS and DISCOUNT
        if (item != null && item.bonus != null && item.bonus.value != null) {
            viewHolder.rlBonus.setVisibility(View.VISIBLE);
            viewHolder.tvBonus_value.setText(String.format("+%s%s",
                    item.bonus != null && item.bonus.value != null ? item.bonus.value : "",
                    (item.bonus != null && item.bonus.valueType != null && item.bonus.valueType.code != null && item.bonus.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" : ""));
            viewHolder.tvBonus_currency.setText(String.format("%s",
                    item.bonus != null && item.bonus.currency != null ? item.bonus.currency.code : ""));
        } else {
            viewHolder.rlBonus.setVisibility(View.GONE);
        }

        if (item != null && item.discount != null && item.discount.value != null && item.discount.value > 0) {
            viewHolder.rlDiscount.setVisibility(View.VISIBLE);
            viewHolder.tvDiscount_value.setText(String.format("-%s %s",
                    item.discount != null && item.discount.value != null ? item.discount.value : "",
                    (item.discount != null && item.discount.valueType != null && item.discount.valueType.code != null && item.discount.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" : (item.currency != null ? item.currency.code : "")));
        } else {
            viewHolder.rlDiscount.setVisibility(View.GONE);
        }

        if (item.displayLogo != null && !item.displayLogo) {
            viewHolder.productImage.setVisibility(View.GONE);
        } else {
            viewHolder.productImage.setVisibility(View.VISIBLE);
            if (item.image != null) {
                Picasso.get().load(item.image).resize((int) res.getDimension(R.dimen.Dim110), (int) res.getDimension(R.dimen.Dim130)).centerCrop().error(R.drawable.productphoto).transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0, RoundedCornersTransformation.CornerType.LEFT)).placeholder(R.drawable.progress_animation).into(viewHolder.productImage);

            } else {
                Picasso.get().load(R.drawable.restaurant).resize((int) res.getDimension(R.dimen.Dim110), (int) res.getDimension(R.dimen.Dim130)).transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0, RoundedCornersTransformation.CornerType.LEFT)).into(viewHolder.productImage);

            }
        }
        // An inactive service shows the sold-out marker but keeps its book button visible; only
        // its click listener is cleared further down.
        if (!item.isActive) {
            viewHolder.ivSoldOut.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivSoldOut.setVisibility(View.GONE);
        }

        viewHolder.supplierLogo.setVisibility(View.GONE);

        // Shown on every bind and hidden again only by read-only mode at the end.
        viewHolder.btnBook.setVisibility(View.VISIBLE);


        boolean product_available = item.checkProductAvailability(dueDate);
        boolean category_available = Util.checkProductAvailability(supplier.articleCategories, item.articleCategory);
        boolean is_admin_mode = user != null && user.userType != null && !Util.isUserMode(user.userType.userTypeID);

        if (!is_admin_mode && (!product_available || !category_available)) {
            show_footer = true;
        }

        if (show_footer) {
            viewHolder.rl_footer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rl_footer.setVisibility(View.GONE);
        }
        //BADGES
        viewHolder.rl_badges.setVisibility(View.GONE);
        //END OF BADGES

        //DISPLAYS UNAVAILABLE
        if (show_footer) {
            String[] unavail = new String[1];
            if (!product_available) {
                unavail[0] = item.getProductAvailabilityText();
            } else {
                // an unavailable category is the reason for unavailability
                unavail[0] = Util.getProductAvailabilityText(supplier.articleCategories, item.articleCategory);
            }
            viewHolder.rl_unavailable.setVisibility(View.VISIBLE);
            viewHolder.tv_unavailable.setText(unavail[0] == null || unavail[0].equals("") ? "The product is not available for the moment." : unavail[0]);
        } else {
            viewHolder.rl_unavailable.setVisibility(View.GONE);
        }

        // Set or cleared on every bind for the same recycling reason as in goods rows.
        if (item.isActive) {
            viewHolder.btnBook.setOnClickListener(view -> onBookButtonClicked(item, position));
            viewHolder.relDescription.setOnClickListener(view -> onDetailClicked(item, position, true));
            viewHolder.productImage.setOnClickListener(view -> onDetailClicked(item, position, true));
        } else {
            viewHolder.btnBook.setOnClickListener(null);
            viewHolder.relDescription.setOnClickListener(null);
            viewHolder.productImage.setOnClickListener(null);
        }
        if (readOnly) {
            viewHolder.btnBook.setVisibility(View.GONE);

        }
    }

    /**
     * With splitting on, a product without an articleType still gets 0, the same key every product
     * gets when splitting is off.
     */
    @Override
    protected int getArticleType(Product entity) {
        if (splitByArticleType) {
            if (entity.articleType != null) {
                return entity.articleType.articleTypeID;
            }
        }
        return 0;
    }

    /**
     * articleID is preferred so that a product keeps its id when filtering moves it; the position
     * is the fallback for a null id, and both values go to getUniqueId.
     */
    @Override
    public long getItemId(int position) {
        Product item = data.get(position);
        return getUniqueId(item.articleID != null ? item.articleID : (long) position, position);
    }

    /**
     * Returns null when data is null or the position is past the end, instead of throwing.
     */
    public Product getItem(int position) {
        if (data != null && data.size() > position) {
            return data.get(position);
        }
        return null;
    }

    /**
     * Empties the list the rows bind from without notifying the adapter, so callers must notify
     * for the screen to update.
     */
    public void clear() {
        data.clear();
    }

    /**
     * Looks up each child view once per inflated row so that binding does not search the view tree
     * again.
     */
    class GenericViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView description;
        private TextView price;
        private TextView referencePrice;
        private ImageView productImage;
        private ImageView supplierLogo;
        private RelativeLayout relParent;
        private ImageView ivSoldOut;
        private RelativeLayout btnAddPlus;
        private RelativeLayout btnPlus;
        private RelativeLayout btnMinus;
        private TextView count;
        private RelativeLayout rlBonus;
        private TextView tvBonus_value;
        private TextView tvBonus_currency;
        private RelativeLayout rlDiscount;
        private TextView tvDiscount_value;
        private RelativeLayout relDescription;
        private RelativeLayout rl_unavailable;
        private RelativeLayout rl_footer;
        private TextView tv_unavailable;
        private RelativeLayout rl_badges;
        private TextView tv_category_title;
        private RelativeLayout rl_category_header;

        private RecyclerView rv_badges;
        private BadgeAdapter mAdapter;

        GenericViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvTitle);
            description = view.findViewById(R.id.tvContent);
            price = view.findViewById(R.id.tvPrice);
            referencePrice = view.findViewById(R.id.tvReferencePrice);
            productImage = view.findViewById(R.id.ivProduct);
            supplierLogo = view.findViewById(R.id.ivSupplier);
            // res and cxt belong to the adapter, not to the holder: every new holder overwrites
            // them, and binding uses res for image sizes.
            res = view.getResources();
            relParent = view.findViewById(R.id.relParent);
            cxt = view.getContext();
            ivSoldOut = view.findViewById(R.id.ivSoldOut);
            btnAddPlus = view.findViewById(R.id.btnAddPlus);
            btnPlus = view.findViewById(R.id.btnPlus);
            btnMinus = view.findViewById(R.id.btnMinus);
            count = view.findViewById(R.id.tvCount);
            rlBonus = view.findViewById(R.id.rlBonus);
            tvBonus_value = view.findViewById(R.id.tvBonus_value);
            tvBonus_currency = view.findViewById(R.id.tvBonus_currency);

            rlDiscount = view.findViewById(R.id.rlDiscount);
            tvDiscount_value = view.findViewById(R.id.tvDiscount_value);
            relDescription = view.findViewById(R.id.relDescription);
            rl_unavailable = view.findViewById(R.id.rl_unavailable);
            rl_footer = view.findViewById(R.id.rl_footer);
            tv_unavailable = view.findViewById(R.id.tv_unavailable);

            rl_badges = view.findViewById(R.id.rl_badges);

            tv_category_title = view.findViewById(R.id.tv_category_title);
            rl_category_header = view.findViewById(R.id.rl_category_header);

            rv_badges = view.findViewById(R.id.rv_badges);

            // Each holder attaches its own badge adapter with an empty list and hidden logos.
            mAdapter = new BadgeAdapter(cxt, new ArrayList<>(), null);
            mAdapter.hideLogo = true;
            rv_badges.setAdapter(mAdapter);

            // A new Session is built for each holder, refreshing the adapter's user each time a
            // row is created.
            session = new Session(cxt);
            user = session.getUser();
        }
    }

    /**
     * Looks up the same views as the goods holder, with btnBook in place of the quantity buttons
     * and the count view.
     */
    class ServiceViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView description;
        private TextView price;
        private TextView referencePrice;

        private ImageView productImage;
        private ImageView supplierLogo;
        private RelativeLayout relParent;
        private ImageView ivSoldOut;
        private RelativeLayout btnBook;
        private RelativeLayout rlBonus;
        private TextView tvBonus_value;
        private TextView tvBonus_currency;
        private RelativeLayout rlDiscount;
        private TextView tvDiscount_value;
        private TextView count;
        private RelativeLayout relDescription;
        private RelativeLayout rl_unavailable;
        private RelativeLayout rl_footer;
        private TextView tv_unavailable;
        private TextView tv_category_title;
        private RelativeLayout rl_category_header;
        private RelativeLayout rl_badges;

        private RecyclerView rv_badges;
        private BadgeAdapter mAdapter;

        ServiceViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvTitle);
            description = view.findViewById(R.id.tvContent);
            price = view.findViewById(R.id.tvPrice);
            referencePrice = view.findViewById(R.id.tvReferencePrice);
            productImage = view.findViewById(R.id.ivProduct);
            supplierLogo = view.findViewById(R.id.ivSupplier);
            // Also overwrites the adapter's shared res and cxt, just as the goods holder does.
            res = view.getResources();
            relParent = view.findViewById(R.id.relParent);
            cxt = view.getContext();
            ivSoldOut = view.findViewById(R.id.ivSoldOut);
            btnBook = view.findViewById(R.id.btnBook);
            rlBonus = view.findViewById(R.id.rlBonus);
            tvBonus_value = view.findViewById(R.id.tvBonus_value);
            tvBonus_currency = view.findViewById(R.id.tvBonus_currency);

            rlDiscount = view.findViewById(R.id.rlDiscount);
            tvDiscount_value = view.findViewById(R.id.tvDiscount_value);

            relDescription = view.findViewById(R.id.relDescription);
            rl_unavailable = view.findViewById(R.id.rl_unavailable);
            rl_footer = view.findViewById(R.id.rl_footer);
            tv_unavailable = view.findViewById(R.id.tv_unavailable);

            tv_category_title = view.findViewById(R.id.tv_category_title);
            rl_category_header = view.findViewById(R.id.rl_category_header);

            rl_badges = view.findViewById(R.id.rl_badges);

            rv_badges = view.findViewById(R.id.rv_badges);

            mAdapter = new BadgeAdapter(cxt, new ArrayList<>(), null);
            mAdapter.hideLogo = true;
            rv_badges.setAdapter(mAdapter);

            // Refreshes the adapter's session and user, like the goods holder.
            session = new Session(cxt);
            user = session.getUser();
        }

    }

    /**
     * Builds a listener tied to one product. The one-argument callback ignores its argument and
     * forwards the product's organizationCampaign only when both it and
     * organizationCampaignListener are set; the two-argument callback does nothing.
     */
    private OnSelectedValueChangeListener organizationCampaignSelected(final Product item) {
        return new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object obj) {
                if (organizationCampaignListener != null && item.organizationCampaign != null) {
                    organizationCampaignListener.onSelectedValueChange(item.organizationCampaign);
                }
            }

            @Override
            public void onSelectedValueChange(Object obj, View view) {
            }
        };
    }

    /**
     * Returns the index of the first product whose category id equals the given one, or whose
     * category lists it among its ancestors, so a parent category maps to the first row of any
     * child. For example, a parent id found only in the ancestors of the category at index 3
     * returns 3. The category argument must be non-null.
     */
    public int getItemPosition(ArticleCategory category) {
        int i = -1;
        if (data != null) {
            for (Product p : data) {
                // Advanced before the checks so that i equals the index of p when a match returns.
                i++;
                if (p.articleCategory != null && p.articleCategory.articleCategoryID != null && p.articleCategory.articleCategoryID.equals(category.articleCategoryID)) {
                    return i;
                } else if (p.articleCategory != null && p.articleCategory.ancestors != null && p.articleCategory.ancestors.contains(category.articleCategoryID)) {
                    return i;
                }
            }
        }
        // without a match this is the last position, or -1 for an empty list
        return i;
    }

    /**
     * @param item     current item at position
     * @param position current position
     * @return true - is first item on the new category added or false is these items are from the same category block
     */
    private boolean firstItemOnCategory(Product item, int position) {
        boolean result;

        if (position == 0) {
            result = true;
        } else {
            result = false;
            // The size check keeps both position and position - 1 inside data. A row whose
            // category or whose previous row's category is null yields false, so it gets no
            // header.
            if ((data != null) && (data.size() > position)) {
                Product previous_item = data.get(position - 1);
                if (item.articleCategory != null && previous_item != null && previous_item.articleCategory != null
                        && !previous_item.articleCategory.articleCategoryID.equals(item.articleCategory.articleCategoryID)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns a new Filter on each call. Android runs performFiltering on a worker thread and
     * publishResults on the main thread, and only publishResults changes data.
     */
    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();

                FilterResults filterResults = new FilterResults();
                // An empty query gets a fresh copy of allItems, so later changes to data leave
                // allItems untouched.
                if (charString.isEmpty()) {
                    filterResults.values = new ArrayList<>(allItems);
                } else {
                    // A product matches when its title contains the whole trimmed query, or when
                    // every space-separated word appears in its title or description, all
                    // case-insensitively. For example, green tea matches a title Tea, green
                    // through the word check.
                    charString = charString.trim();
                    // Repeated spaces leave empty words, which every text contains, so those words
                    // do not narrow the result.
                    String[] keywords = charString.split(" ");

                    List<Product> filteredList = new ArrayList<>();
                    for (Product item : allItems) {
                        if (item.title.toLowerCase().contains(charString.toLowerCase()) || stringContainsListOfWords(item, keywords)) {
                            filteredList.add(item);
                        }
                    }

                    filterResults.values = filteredList;
                }

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // data now refers to the result list, while allItems stays the source for the next
                // query.
                data = (ArrayList<Product>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns false at the first keyword found in neither the title nor the description; an empty
     * keyword array returns true.
     */
    public boolean stringContainsListOfWords(Product item, String[] keywords) {
        for (String keyword : keywords) {
            if (!(item.title.toLowerCase().contains(keyword.toLowerCase()) || (item.description != null && item.description.toLowerCase().contains(keyword.toLowerCase())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called with the product and the position captured when its row was bound.
     */
    public interface OnAddButtonClickedListener {
        void onClick(Product item, int position);
    }

    public interface OnSubtractButtonClickedListener {
        void onClick(Product item, int position);
    }

    /**
     * is_service is true for taps on service rows and false for goods rows.
     */
    public interface OnDetailClickedListener {
        void onClick(Product item, int position, boolean is_service);
    }

    /**
     * Only active service rows call this, from their book button.
     */
    public interface OnBookButtonClickedListener {
        void onClick(Product item, int position);
    }
}
