/*
 * Shows a supplier's related articles under selectable date intervals, lets the user build an
 * order list with add and subtract buttons, and shows organization campaigns as popups. The host
 * sets relatedArticle, then calls setSupplier. setSupplier builds the article adapter, wires its
 * callbacks and shows a shimmer skeleton until setRelatedArticles supplies the rows. Changes made
 * through the add and subtract buttons and through setProductList and addProductList go through
 * updateProductList, which redraws the rows and reports counts and totals to
 * productListChangedListener. While campaigns exist, a handler redraws the rows at each time-slot
 * boundary until stopRecycleProducts removes it.
 */
package com.braralin.www.begourmet.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Filter;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.IntervalsAdapter;
import com.braralin.www.begourmet.api.adapters.OrganizationCampaignAdapter;
import com.braralin.www.begourmet.api.adapters.ProductsAdapter;
import com.braralin.www.begourmet.api.adapters.RelatedArticlesAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.RelatedArticles;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.listeners.CollapsingToolbarLayoutWithScrimListener;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.ProductExtraOptions;
import com.braralin.www.begourmet.utils.DateRange;
import com.braralin.www.begourmet.utils.FirebaseAnalyticsUtil;
import com.braralin.www.begourmet.utils.Util;
import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RelatedArticleList extends CoordinatorLayout {

    public Supplier partner;
    public Supplier supplier;
    public String operationMode;
    /**
     * Its availability is the only source of the date intervals, and it is read only when
     * populateSupplierDetails runs, so it must be set before setSupplier.
     */
    public Product relatedArticle;
    Filter filter;
    public CollapsingToolbarLayoutWithScrimListener.ScrimListener scrimListener;
    public Fragment parentFragment;
    /**
     * Last chosen interval, kept so a later populateSupplierDetails restores it instead of jumping
     * back to the first interval.
     */
    public DateRange selectedDateRange;
    /**
     * Start of the selected interval, copied into the article adapter; null when the selection is
     * cleared.
     */
    public Date dueDate;
    public OnProductListChangedListener productListChangedListener;
    public Integer articleID;
    /**
     * Becomes true in setRelatedArticles; populateSupplierDetails shows the skeleton only while it
     * is still false.
     */
    public boolean productSetted = false;
    /**
     * Receives the new due date each time a non-null interval is picked.
     */
    public BaseInterface<Date> intervalChangedListener;
    /**
     * Pending self-rescheduling refresh, kept so it can be removed before a new one is posted and
     * by stopRecycleProducts.
     */
    private Runnable recycleRunnable;
    public Handler handler = new Handler();
    public boolean splitByArticleType = true;

    private RecyclerView rv_intervals;
    private RecyclerView rv_related_articles;
    private RecyclerView rv_campaigns;
    private RecyclerViewSkeletonScreen.Builder skeletonScreenBuilder;
    private User user;
    private SkeletonScreen skeletonScreen;
    private Context context;
    private RelatedArticlesAdapter mRelatedArticlesAdapter;
    private IntervalsAdapter mIntervalsAdapter;
    private OrganizationCampaignAdapter mCampaignAdapter;
    private OrganizationCampaignViewPopup organizationCampaignViewPopup;
    HashMap<String, String> validationMessages = new HashMap<>();

    /**
     * setRelatedArticles clears and refills this same instance rather than replacing it.
     */
    private List<RelatedArticles> relatedArticles = new ArrayList<>();
    /**
     * Order lines built here; the add button merges repeats of an article without extra options
     * into one line by raising its quantity.
     */
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private Session session;
    private LinearLayout ll_go_up;

    public RelatedArticleList(Context context) {
        super(context);
    }

    /**
     * XML constructor; it inflates the layout and builds the interval list.
     */
    public RelatedArticleList(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(context, R.layout.related_article_list, this);
        initComponents();
    }

    /**
     * Runs from the constructor, before any caller can set relatedArticle, so the interval adapter
     * always starts with an empty list that populateSupplierDetails later refills.
     */
    private void initComponents() {
        session = new Session(context);
        user = session.getUser();

        rv_intervals = findViewById(R.id.rv_intervals);
        rv_related_articles = findViewById(R.id.rv_related_articles);
        rv_campaigns = findViewById(R.id.rv_campaigns);

        ll_go_up = findViewById(R.id.ll_go_up);
        ll_go_up.setOnClickListener(view -> {
            goUp();
        });

        List<DateRange> dateRanges = relatedArticle != null && relatedArticle.availability != null
                ? Util.generateDateRangeByAvailabilities(Calendar.getInstance(), relatedArticle.availability) : new ArrayList<>();

        // Picking an interval sets the due date to the interval's start, pushes it into the
        // article adapter and redraws every row. A null value clears the due date and skips
        // intervalChangedListener.
        OnSelectedValueChangeListener intervalListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object value) {
                selectedDateRange = (DateRange) value;
                dueDate = value != null ? selectedDateRange.startDate : null;

                if (mRelatedArticlesAdapter != null) {
                    mRelatedArticlesAdapter.dueDate = dueDate;
                    mRelatedArticlesAdapter.notifyDataSetChanged();
                }
                if (value != null && intervalChangedListener != null) {
                    intervalChangedListener.onSelect(dueDate);
                }
            }

            @Override
            public void onSelectedValueChange(Object value, View clickedView) {

            }
        };
        mIntervalsAdapter = new IntervalsAdapter(context, dateRanges, intervalListener);
        rv_intervals.setAdapter(mIntervalsAdapter);
    }

    /**
     * The list is built only when the supplier has article categories; otherwise the supplier is
     * just stored.
     */
    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
        if (this.supplier != null && this.supplier.articleCategories != null) {
            populateSupplierDetails();
        }
    }

    public void setOrganizationCampaigns(List<OrganizationCampaign> organizationCampaigns) {
        populateOrganizationCampaigns(organizationCampaigns);
    }

    /**
     * Rebuilds intervals, article adapter, callbacks, skeleton and campaigns from the current
     * supplier and relatedArticle. A new adapter is created on each call, so the callbacks are
     * wired again every time.
     */
    public void populateSupplierDetails() {
        List<DateRange> dateRanges = relatedArticle != null && relatedArticle.availability != null
                ? Util.generateDateRangeByAvailabilities(Calendar.getInstance(), relatedArticle.availability) : new ArrayList<>();
        mIntervalsAdapter.onNewData(dateRanges);
        // With no earlier selection, the first interval is chosen through selectDate. An earlier
        // one is put back on selectedItem directly.
        if (selectedDateRange == null) {
            if (dateRanges != null && dateRanges.size() > 0) {
                mIntervalsAdapter.selectDate(dateRanges.get(0));
            }
        } else {
            mIntervalsAdapter.selectedItem = selectedDateRange;
        }

        mRelatedArticlesAdapter = new RelatedArticlesAdapter(relatedArticles, this.supplier, null, validationMessages, context);
        mRelatedArticlesAdapter.dueDate = dueDate;

        // Rows become read-only when the supplier has privileges but none named
        // articleOrderRequest, unless the user is an employee. A null privileges object leaves
        // them editable.
        if (this.supplier != null && this.supplier.privileges != null && this.supplier.getPrivilege("articleOrderRequest") == null) {
            if (this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID)) {
                mRelatedArticlesAdapter.readOnly = true;
            }
        }

        mRelatedArticlesAdapter.organizationCampaignListener = organizationCampaignSelected();

        rv_related_articles.setAdapter(mRelatedArticlesAdapter);
        // The pool for view type 0 is first sized to the full item count, then cut to one view on
        // the next main-loop pass.
        rv_related_articles.getRecycledViewPool().setMaxRecycledViews(0, mRelatedArticlesAdapter.getItemCount());

        new Handler().post(() -> {
            rv_related_articles.getRecycledViewPool().setMaxRecycledViews(0, 1);
        });

        // Before any articles arrive, a ten-row shimmer placeholder covers the list. After
        // productSetted, any skeleton is hidden and the real adapter is attached at once.
        if (!productSetted) {
            skeletonScreenBuilder = Skeleton.bind(rv_related_articles)
                    .adapter(mRelatedArticlesAdapter)
                    .shimmer(true)
                    .angle(20)
                    .frozen(false)
                    .duration(1200)
                    .count(10)
                    .load(R.layout.listitem_empty_row);
            skeletonScreen = skeletonScreenBuilder.show();
        } else {
            if (skeletonScreen != null) {
                skeletonScreen.hide();
            }
            skeletonScreen = null;
            rv_related_articles.setAdapter(mRelatedArticlesAdapter);
        }

        // Products with extra options open the options screen instead of changing the list.
        // Otherwise the article's existing line is found or a new one is appended, its quantity
        // rises by one and it is recomputed, and the product count rises. For example, a line at
        // quantity 2 becomes 3.
        mRelatedArticlesAdapter.onAddButtonClickedListener(new ProductsAdapter.OnAddButtonClickedListener() {
            @Override
            public void onClick(Product product, int position) {
                // The options screen is started from this context, so the step runs only for an
                // Activity that is not finishing.
                if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                    // setProductList may have stored null, so the list is recreated before use.
                    if (productList == null) {
                        productList = new ArrayList<>();
                    }
                    if (product.extraOptions != null && product.extraOptions.size() > 0) {
                        ArticleOrderRequestDetails articleOrderRequestDetail = product.toArticleOrderRequestDetail();
                        showProductDetails(articleOrderRequestDetail, product, position, false);
                    } else {
                        ArticleOrderRequestDetails articleOrderRequestDetail = Util.getArticleOrderRequestDetail(productList, product.articleID, true);
                        if (articleOrderRequestDetail == null) {
                            articleOrderRequestDetail = product.toArticleOrderRequestDetail();
                            productList.add(articleOrderRequestDetail);
                        } else {
                            articleOrderRequestDetail.quantity++;
                        }
                        articleOrderRequestDetail.compute();
                        product.count++;
                        mRelatedArticlesAdapter.notifyItemChanged(position);
                        updateProductList();
                        FirebaseAnalyticsUtil.addProductToCart(context, articleOrderRequestDetail);
                    }
                }
            }
        });

        // Does nothing when the article has no line. When the quantity drops to 0 or below, the
        // line is removed and the product count reset to 0; otherwise both drop by one. For
        // example, quantity 3 becomes 2 and the line stays.
        mRelatedArticlesAdapter.onSubtractButtonClickedListener(new ProductsAdapter.OnSubtractButtonClickedListener() {
            @Override
            public void onClick(Product product, int position) {
                if (productList == null) {
                    productList = new ArrayList<>();
                }
                ArticleOrderRequestDetails articleOrderRequestDetail = Util.getArticleOrderRequestDetail(productList, product.articleID, true);
                if (articleOrderRequestDetail == null) {
                    return;
                }
                articleOrderRequestDetail.quantity--;
                articleOrderRequestDetail.compute();

                if (articleOrderRequestDetail.quantity <= 0) {
                    productList.remove(articleOrderRequestDetail);
                    product.count = 0;
                } else {
                    product.count--;
                }
                mRelatedArticlesAdapter.notifyItemChanged(position);
                updateProductList();
                FirebaseAnalyticsUtil.removeProductFromCart(context, articleOrderRequestDetail);
            }
        });

        // Always opens the options screen with a fresh line built from the product, in booking
        // mode when the row asks for it.
        mRelatedArticlesAdapter.onDetailClickedListener(new ProductsAdapter.OnDetailClickedListener() {
            @Override
            public void onClick(Product product, int position, boolean isForBooking) {
                if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                    ArticleOrderRequestDetails articleOrderRequestDetail = product.toArticleOrderRequestDetail();
                    showProductDetails(articleOrderRequestDetail, product, position, isForBooking);
                }
            }
        });

        // The go-up button shows whenever the first visible row is past position 0.
        rv_related_articles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int currentItem = getCurrentItem(recyclerView);
                if(currentItem > 0) {
                    ll_go_up.setVisibility(VISIBLE);
                } else {
                    ll_go_up.setVisibility(GONE);
                }
            }
        });
        // Campaigns come from the supplier, or an empty list, so the campaign strip is rebuilt
        // along with the articles.
        populateOrganizationCampaigns(this.supplier != null && this.supplier.organizationCampaigns != null ? this.supplier.organizationCampaigns : new ArrayList<>());
    }

    /**
     * Product, line and supplier travel as ObjectWrapperForBinder binders in a bundle, and
     * position, readOnly and the optional bookMode as plain extras. The result returns to the host
     * activity's onActivityResult under the ProductExtraOptions request code. readOnly uses the
     * same rule as the article rows.
     */
    private void showProductDetails(ArticleOrderRequestDetails articleOrderRequestDetail, Product product, Integer position, boolean isForBooking) {
        Intent intent = new Intent(context, ProductExtraOptions.class);
        Bundle extras = new Bundle();
        extras.putBinder("articleOrderRequestDetail", new ObjectWrapperForBinder(articleOrderRequestDetail));
        extras.putBinder("product", new ObjectWrapperForBinder(product));
        extras.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        intent.putExtras(extras);
        intent.putExtra("position", position);
        boolean readOnly = false;
        if (this.supplier != null && this.supplier.privileges != null && this.supplier.getPrivilege("articleOrderRequest") == null) {
            readOnly = this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID);
        }
        intent.putExtra("readOnly", readOnly);
        if (isForBooking) {
            intent.putExtra("bookMode", true);
        }
        ((Activity) context).startActivityForResult(intent, ActivityRequestCode.ProductExtraOptions.getActivityRequestCode());
    }

    /**
     * Campaign taps from article rows are matched by ID against the supplier's own campaigns, and
     * the popup is anchored to the campaign strip.
     */
    private OnSelectedValueChangeListener organizationCampaignSelected() {
        return new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object value) {
                if (value != null && value instanceof OrganizationCampaign && supplier != null && supplier.organizationCampaigns != null) {
                    OrganizationCampaign organizationCampaign = Util.getOrganizationCampaign(supplier.organizationCampaigns, ((OrganizationCampaign) value).organizationCampaignID);
                    if (organizationCampaign != null) {
                        showOrganizationCampaignDetails(rv_campaigns, organizationCampaign);
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object value, View clickedView) {

            }
        };
    }

    /**
     * Only the two-argument callback reacts, anchoring the popup to the tapped view. The list is
     * also shared with the article adapter, and a non-empty list starts the periodic redraw.
     */
    public void populateOrganizationCampaigns(List<OrganizationCampaign> organizationCampaigns) {
        OnSelectedValueChangeListener campaignListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object value) {

            }

            @Override
            public void onSelectedValueChange(Object value, View clickedView) {
                if (value != null) {
                    OrganizationCampaign organizationCampaign = (OrganizationCampaign) value;
                    if (organizationCampaign != null) {
                        showOrganizationCampaignDetails(clickedView, organizationCampaign);
                    }
                }
            }
        };
        mCampaignAdapter = new OrganizationCampaignAdapter(context, organizationCampaigns != null ? organizationCampaigns : new ArrayList<>(), campaignListener);
        rv_campaigns.setAdapter(mCampaignAdapter);
        // Same pool sizing as the article list: full item count first, one view after the next
        // main-loop pass.
        rv_campaigns.getRecycledViewPool().setMaxRecycledViews(0, mCampaignAdapter.getItemCount());

        new Handler().post(() -> {
            rv_campaigns.getRecycledViewPool().setMaxRecycledViews(0, 1);
        });

        if (mRelatedArticlesAdapter != null && organizationCampaigns != null) {
            mRelatedArticlesAdapter.organizationCampaigns = organizationCampaigns;
        }
        if (organizationCampaigns != null && organizationCampaigns.size() > 0) {
            recycleProducts();
        }
    }

    /**
     * Posts a redraw for the time left to the next slot of recycle_product_interval, and the
     * redraw posts the next one. Removing the old runnable first keeps repeated calls to a single
     * loop.
     */
    private void recycleProducts() {
        handler.removeCallbacks(recycleRunnable);
        recycleRunnable = () -> {
            if (mRelatedArticlesAdapter != null) {
                mRelatedArticlesAdapter.notifyDataSetChanged();
            }
            recycleProducts();
        };
        handler.postDelayed(recycleRunnable, Util.getMillisecondsToNextTimeSlot(getResources().getInteger(R.integer.recycle_product_interval)));
    }

    /**
     * Removes the pending redraw; a later startRecycleProducts or populateOrganizationCampaigns
     * can resume it.
     */
    public void stopRecycleProducts() {
        if (handler != null) {
            handler.removeCallbacks(recycleRunnable);
        }
    }

    /**
     * Resumes the loop only when the supplier has at least one campaign.
     */
    public void startRecycleProducts() {
        if (supplier != null && supplier.organizationCampaigns != null && supplier.organizationCampaigns.size() > 0) {
            recycleProducts();
        }
    }

    /**
     * A new popup opens only when none is showing, so repeated taps do not stack popups; a change
     * reported by the popup dismisses it.
     */
    private void showOrganizationCampaignDetails(View clickedView, OrganizationCampaign organizationCampaign) {
        if (organizationCampaignViewPopup == null || !organizationCampaignViewPopup.isShown()) {
            organizationCampaignViewPopup = new OrganizationCampaignViewPopup();
            organizationCampaignViewPopup.organizationCampaign = organizationCampaign;
            organizationCampaignViewPopup.mListener = new OnAdapterItemChangedListener<OrganizationCampaign>() {
                @Override
                public void onItemChanged(OrganizationCampaign object, int pos, boolean selected) {
                    organizationCampaignViewPopup.dismiss();
                }

                @Override
                public void onItemHighlight(OrganizationCampaign oldObject, int position, OrganizationCampaign newObject) {

                }
            };
            organizationCampaignViewPopup.showPopupWindow(clickedView);
        }
    }

    /**
     * Counts as expanded only when the app bar's behavior is an AppBarLayout.Behavior with offset
     * 0; any other behavior gives false.
     */
    public boolean isAppBArExpanded(AppBarLayout appBarLayout) {
        CoordinatorLayout.Behavior mAppBarBehavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
        if (mAppBarBehavior instanceof AppBarLayout.Behavior) {
            return ((AppBarLayout.Behavior) mAppBarBehavior).getTopAndBottomOffset() == 0;
        }
        return false;
    }

    /**
     * Needs a LinearLayoutManager; returns -1 when no row is visible, which also hides the go-up
     * button.
     */
    private int getCurrentItem(RecyclerView recyclerView){
        return ((LinearLayoutManager)recyclerView.getLayoutManager())
                .findFirstVisibleItemPosition();
    }

    /**
     * Sends three notifications in order: a plain change, the list itself, then the summed
     * quantity and total.
     */
    public void onProductListChanged() {
        if (productListChangedListener != null) {
            productListChangedListener.onChanged();
            productListChangedListener.onChangeProductList(productList);
            productListChangedListener.onUpdateQuantity(Util.sumArticleOrderRequestDetailsQuantity(productList), Util.sumArticleOrderRequestDetailsTotal(productList));
        }
    }

    /**
     * Uses the article adapter, so populateSupplierDetails must have run first. The skeleton is
     * hidden on the next post, then rows and listeners are refreshed and the list is marked
     * loaded.
     */
    public void setRelatedArticles(List<RelatedArticles> relatedArticles) {
        this.relatedArticles.clear();
        this.relatedArticles.addAll(relatedArticles);
        mRelatedArticlesAdapter.reload(this.relatedArticles);
        closeSkeleton(0);
        updateProductList();
        productSetted = true;
    }

    /**
     * After time milliseconds on the list's queue, a skeleton that is still showing is hidden and
     * the real adapter attached again; a skeleton already removed makes this do nothing.
     */
    public void closeSkeleton(int time) {
        if (rv_related_articles != null) {
            rv_related_articles.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (skeletonScreen != null) {
                        skeletonScreen.hide();
                        skeletonScreen = null;
                        rv_related_articles.setAdapter(mRelatedArticlesAdapter);
                    }
                }
            }, time);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ArticleOrderRequestDetails> getProductList() {
        return productList;
    }

    /**
     * Adopts the caller's list as the order list and reports it.
     */
    public void setProductList(ArrayList<ArticleOrderRequestDetails> productList) {
        this.productList = productList;
        updateProductList();
    }

    /**
     * Appends without merging into an existing line for the same article.
     */
    public void addProductList(ArticleOrderRequestDetails articleOrderRequestDetail) {
        if (productList == null) {
            productList = new ArrayList<>();
        }
        productList.add(articleOrderRequestDetail);
        updateProductList();
    }

    /**
     * Every order change ends here, so both the rows and the listener see it.
     */
    private void updateProductList() {
        if (mRelatedArticlesAdapter != null) {
            mRelatedArticlesAdapter.notifyDataSetChanged();
        }
        onProductListChanged();
    }

    public void onProductListChangedListener(OnProductListChangedListener  productListChangedListener) {
        this.productListChangedListener = productListChangedListener;
    }

    /**
     * Stops any fling first so the jump to the top is not carried on by the running scroll.
     */
    public void goUp() {
        if (rv_related_articles != null) {
            rv_related_articles.stopScroll();
            ((LinearLayoutManager) rv_related_articles.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }
    }
}
