/*
 * Builds a product catalogue screen from a supplier, inside a CoordinatorLayout with a collapsing
 * app bar. It shows three horizontal category selector rows (full, minimized and subcategory), a
 * product RecyclerView with a shimmer skeleton, a campaign strip and a search box that drives the
 * product adapter's Filter. setSupplier must run first, because populateSupplierDetails creates
 * every adapter that setProducts, populateOrganizationCampaigns and the category listeners use.
 * The public fields it reads (operationMode, dueDate, splitByArticleType, productSetted) must be
 * set before that call. The add and subtract buttons edit productList, the order lines;
 * updateProductList then derives each product's count from it and reports totals to the
 * OnProductListChangedListener, while campaigns start a handler loop that redraws products at each
 * time slot.
 */
package com.braralin.www.begourmet.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ArticleCategorySelectorHorizontalAdapter;
import com.braralin.www.begourmet.api.adapters.OrganizationCampaignAdapter;
import com.braralin.www.begourmet.api.adapters.ProductsAdapter;
import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.ArticleCategoryEnum;
import com.braralin.www.begourmet.api.enums.ProductTypeEnum;
import com.braralin.www.begourmet.api.enums.ReservationTypeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.listeners.CollapsingToolbarLayoutWithScrimListener;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.ProductExtraOptions;
import com.braralin.www.begourmet.ui.reservations.ReservationDepartments;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.FirebaseAnalyticsUtil;
import com.braralin.www.begourmet.utils.Util;
import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Product list
 */
public class ProductList extends CoordinatorLayout {
    /**
     *  Define parent activity / fragment
     */
    public Fragment parentFragment;
    /**
     * Views
     */
    private View parentView;
    /**
     * Assigned by the two-argument constructor; it is cast to Activity whenever product details or
     * reservations are opened.
     */
    private Context context;
    private Session session;
    /**
     * Data
     */
    private User user;
    /**
     * Copied into the ProductsAdapter when populateSupplierDetails builds it, so it must be set
     * before setSupplier; later changes do not reach that adapter.
     */
    public Date dueDate;
    private RecyclerView rv_products;
    private RecyclerView rv_campaigns;
    private RecyclerView rv_article_categories;
    private RecyclerView rv_article_categories_minimized;
    private RecyclerView rv_article_subcategories;
    /**
     * Floating buttons
     */
    private RelativeLayout floating_button_panel;
    private LinearLayout ll_go_up;
    private LinearLayout ll_article_categories;
    /**
     * View Pager Tabs
     */
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    /**
     * Consulted and cleared by removeAllChildFragments.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Skeleton
     */
    public boolean productSetted = false;
    /**
     * Non-null only while the skeleton covers rv_products; closeSkeleton sets it back to null once
     * hidden.
     */
    private SkeletonScreen skeletonScreen;
    private RecyclerViewSkeletonScreen.Builder skeletonScreenBuilder;
    /**
     * Search
     */
    private EditText etSearch;
    private Button btn_close_search;
    private RelativeLayout rl_search_panel_on;
    /**
     * Collapsing
     */
    private ArticleCategory firstArticleCategory;
    /**
     * Overwritten by getArticleCategory with each category it matches, so it holds the last
     * category found, not necessarily a top-level one.
     */
    public ArticleCategory parentArticleCategory = new ArticleCategory();
    private AppBarLayout app_bar;
    private CollapsingToolbarLayoutWithScrimListener collapsing_toolbar;
    /**
     * Read once in initComponents during construction, so assigning it afterwards does not change
     * the button; hideArticleCategoryFloatingButton hides it later.
     */
    public boolean displayArticleCategoryFloatingButton = true;
    /**
     * Handler
     */
    public Handler handler = new Handler();
    /**
     * Kept so the pending refresh can be removed before rescheduling and in stopRecycleProducts,
     * which keeps at most one refresh queued by this code.
     */
    private Runnable recycleRunnable;
    /**
     * Operation mode
     */
    public String operationMode;
    /**
     * Scrim listener implementation
     */
    public CollapsingToolbarLayoutWithScrimListener.ScrimListener scrimListener;
    /**
     * Specific product
     */
    public Integer articleID;
    /**
     * Split products by article type
     */
    public boolean splitByArticleType = true;
    /**
     * Supplier
     */
    public Supplier supplier;
    /**
     * Added to the reservation bundle only when non-null.
     */
    public Supplier partner;
    private List<Product> allProducts = new ArrayList<>();
    /**
     * The same list instance is handed to ProductsAdapter and to the reservation bundle;
     * setProducts replaces its contents in place so those references stay valid.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * The current order lines, one ArticleOrderRequestDetails per article added through the
     * buttons; each product's displayed count is recomputed from it in updateProductList.
     */
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    /**
     * Listeners
     */
    public BaseInterface<ArticleCategory> articleCategoryChangedListener;
    /**
     * Adapter variables
     */
    private ProductsAdapter mProductAdapter;
    private ArticleCategorySelectorHorizontalAdapter mArticleCategoryAdapter;
    private ArticleCategorySelectorHorizontalAdapter mArticleCategoryMinimizedAdapter;
    private ArticleCategorySelectorHorizontalAdapter mArticleSubCategoryAdapter;
    private OrganizationCampaignAdapter mCampaignAdapter;
    /**
     * Empty list given to the subcategory adapter at creation; the parent category listener later
     * swaps its data through onNewData.
     */
    private List<ArticleCategory> articleSubcategories = new ArrayList<>();
    private String searchValue = "";
    private ArticleCategorySelectorPopup articleCategorySelectorPopup;
    private OrganizationCampaignViewPopup organizationCampaignViewPopup;
    /**
     * Filter
     */
    Filter filter;

    // init
    public ProductList(Context context) {
        // Calls only the superclass constructor; layout inflation, view lookup and listener wiring
        // happen in the two-argument constructor.
        super(context);
    }

    /**
     * Used when the view is inflated from XML; stores the context before init so initComponents
     * can build the Session.
     */
    public ProductList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    /**
     * Product init
     * @param context Context
     * @param attributeSet AttributeSet
     */
    private void init(Context context, AttributeSet attributeSet) {
        this.context = context;
        // Inflates with this view as root, so the findViewById calls in initComponents resolve
        // inside the inflated product_list layout.
        inflate(context, R.layout.product_list, this);
        initComponents();
    }

    /**
     * Init components
     */
    private void initComponents() {
        // The user is read once here and later decides, together with supplier privileges, whether
        // products are read-only.
        session = new Session(context);
        user = session.getUser();
        rv_article_categories = findViewById(R.id.rv_article_categories);
        rv_article_categories_minimized = findViewById(R.id.rv_article_categories_minimized);
        rv_article_subcategories = findViewById(R.id.rv_article_subcategories);
        rv_products = findViewById(R.id.rv_products);
        rv_campaigns = findViewById(R.id.rv_campaigns);
        ll_go_up = findViewById(R.id.ll_go_up);
        ll_article_categories = findViewById(R.id.ll_article_categories);
        etSearch = findViewById(R.id.etSearch);
        btn_close_search = findViewById(R.id.btn_close_search);
        app_bar = findViewById(R.id.app_bar);
        rl_search_panel_on = findViewById(R.id.rl_search_panel_on);
        floating_button_panel = findViewById(R.id.floating_button_panel);

        /** Display / hide floating button for article categories **/
        if (displayArticleCategoryFloatingButton) {
            ll_article_categories.setVisibility(View.VISIBLE);
        } else {
            ll_article_categories.setVisibility(View.GONE);
        }

        // Collapsing toolbar listener
        collapsing_toolbar = findViewById(R.id.article_category_collapsing_toolbar);
        // The scrim appears when the toolbar is collapsed; the minimized category row is shown
        // only then, and every change is forwarded to the external scrimListener if one is set.
        collapsing_toolbar.setScrimListener(new CollapsingToolbarLayoutWithScrimListener.ScrimListener() {
            @Override
            public void onScrimShown(boolean shown) {
                if (shown) {
                    Log.i("SCRIM", "scrim1:" + String.valueOf(shown));
                    rv_article_categories_minimized.setVisibility(View.VISIBLE);
                } else {
                    Log.i("SCRIM", "scrim2:" + String.valueOf(shown));
                    rv_article_categories_minimized.setVisibility(View.GONE);
                }
                /** Call implementation **/
                if (scrimListener != null) {
                    scrimListener.onScrimShown(shown);
                }
            }
        });
        // Go up
        ll_go_up.setOnClickListener(view -> goUp());
        // Display article categories on app bar
        ll_article_categories.setOnClickListener(this::showArticleCategoriesPopup);
        // Clear search
        btn_close_search.setOnClickListener(view -> {
            // Setting empty text triggers onTextChanged, which runs the filter with an empty
            // string and so restores the unfiltered list.
            etSearch.setText("");
            btn_close_search.setVisibility(View.GONE);
        });
        // Search panel display
        etSearch.setOnFocusChangeListener((view, b) -> {
            if (app_bar != null) {
                app_bar.setExpanded(false);
            }
        });
        // Collapses the app bar on every touch event; returning false lets the EditText still
        // handle the touch itself (cursor, keyboard).
        etSearch.setOnTouchListener((view, motionEvent) -> {
            if (app_bar != null) {
                app_bar.setExpanded(false);
            }
            return false;
        });
        // Tapping the search panel area also collapses the app bar.
        rl_search_panel_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app_bar != null) {
                    app_bar.setExpanded(false);
                }
            }
        });
        // Search bar
        etSearch.addTextChangedListener(new TextWatcher() {
            Handler searchHandler = new Handler(Looper.getMainLooper());
            Runnable workRunnable;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before setSupplier has created the product adapter, typing only hides the clear
                // button and no filtering happens.
                if (etSearch.equals(s.toString()) || mProductAdapter == null) {
                    btn_close_search.setVisibility(View.GONE);
                } else {
                    // Call filter to search
                    if (filter != null) {
                        // Android's Filter performs filtering off the UI thread and publishes
                        // results back to the adapter afterwards, so the list updates after this
                        // call returns.
                        filter.filter(s.toString());
                    }
                    // Close search button
                    if (etSearch.getText().toString().equals("")) {
                        btn_close_search.setVisibility(View.GONE);
                    } else {
                        btn_close_search.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

  /**
   * Builds the whole UI only when both the supplier and its article categories are present;
   * otherwise the supplier is only stored and no adapters are created.
   */
  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    if (supplier != null && supplier.articleCategories != null) {
      populateSupplierDetails();
    }
  }

  /**
   * Set organization campaigns
   *
   * @param organizationCampaigns List<OrganizationCampaign>
   */
  public void setOrganizationCampaigns(List<OrganizationCampaign> organizationCampaigns) {
    // Delegates to populateOrganizationCampaigns, which writes into the product adapter, so
    // setSupplier must have run before this.
    populateOrganizationCampaigns(organizationCampaigns);
  }

  /**
   * Display supplier details
   */
  public void populateSupplierDetails() {
      // Get list of articlecateogry
      List<ArticleCategory> listArticleCategory = new ArrayList<>();
      // getArticleCategory and updateArticleCategoriesOnTwoLevelsOnly modify the category objects
      // they touch (parent links and children lists); they are run on this list returned by
      // Convert.cloneArray.
      if (supplier != null && supplier.articleCategories != null) {
          listArticleCategory = new Convert<ArticleCategory>().cloneArray((ArrayList<ArticleCategory>) supplier.articleCategories, ArticleCategory[].class);
      }
      // Get entry point category
      firstArticleCategory = getArticleCategory(listArticleCategory, supplier.articleCategoryEntryPoint != null ? supplier.articleCategoryEntryPoint : ArticleCategoryEnum.Pub_Restaurant.getArticleCategory(), null);
      // Update display two levels only
      updateArticleCategoriesOnTwoLevelsOnly(firstArticleCategory);
      // Article categories adapter
      mArticleCategoryAdapter = new ArticleCategorySelectorHorizontalAdapter(context, firstArticleCategory != null ? firstArticleCategory.children : null, false);
      mArticleCategoryAdapter.mListener = articleCategoryListener(true);
      rv_article_categories.setAdapter(mArticleCategoryAdapter);
      // Article categories minimized adapter
      mArticleCategoryMinimizedAdapter = new ArticleCategorySelectorHorizontalAdapter(context, firstArticleCategory != null ? firstArticleCategory.children : null, true);
      mArticleCategoryMinimizedAdapter = new ArticleCategorySelectorHorizontalAdapter(context, firstArticleCategory != null ? firstArticleCategory.children : null, true);
      mArticleCategoryMinimizedAdapter.mListener = articleCategoryListener(true);
      rv_article_categories_minimized.setAdapter(mArticleCategoryMinimizedAdapter);
      // Article subcategories adapter
      mArticleSubCategoryAdapter = new ArticleCategorySelectorHorizontalAdapter(context, articleSubcategories, true);
      mArticleSubCategoryAdapter.mListener = articleCategoryListener(false);
      rv_article_subcategories.setAdapter(mArticleSubCategoryAdapter);
      // Products adapter
      mProductAdapter = new ProductsAdapter(products, supplier, splitByArticleType);
      // If we don't have privileges
      if (supplier != null && supplier.privileges != null && supplier.getPrivilege("articleOrderRequest") == null) {
          if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
              mProductAdapter.readOnly = true;
          }
      }
      mProductAdapter.organizationCampaignListener = organizationCampaignSelected();
      mProductAdapter.displayCategoryHeader = true;
      // Settings
      mProductAdapter.dueDate = dueDate;
      // Preselects the first category in both rows with false as the second argument.
      mArticleCategoryAdapter.selectPosition(0, false);
      mArticleCategoryMinimizedAdapter.selectPosition(0, false);
      // Min recycled views
      rv_products.setAdapter(mProductAdapter);
      // The pool for view type 0 may hold as many views as there are items during the first layout
      // pass; the posted runnable reduces it to 1 on a later pass of the message loop.
      rv_products.getRecycledViewPool().setMaxRecycledViews(0, mProductAdapter.getItemCount());
      new Handler().post(() -> {
          rv_products.getRecycledViewPool().setMaxRecycledViews(0, 1);
      });
      // Filter
      filter = mProductAdapter.getFilter();
      // Type of skeleton
      if (!productSetted) {
          skeletonScreenBuilder = Skeleton.bind(rv_products)
                  .adapter(mProductAdapter)
                  .shimmer(true)
                  .angle(20)
                  .frozen(false)
                  .duration(1200)
                  .count(10)
                  .load(R.layout.listitem_empty_row);
          skeletonScreen = skeletonScreenBuilder.show();
      } else {
          // Close skeleton
          if (skeletonScreen != null) {
              skeletonScreen.hide();
          }
          // Reset skeleton
          skeletonScreen = null;
          rv_products.setAdapter(mProductAdapter);
      }
      // Add button. It acts only when the context is an Activity that is not finishing. A product
      // with extra options opens ProductExtraOptions without touching productList. Otherwise the
      // existing line for the articleID is reused with its quantity raised by one, or a new line
      // is appended, then compute recalculates it; for example, a second tap on the same simple
      // product raises that line's quantity by one instead of adding a line.
      mProductAdapter.onAddButtonClickedListener(new ProductsAdapter.OnAddButtonClickedListener() {
          @Override
          public void onClick(Product itemValue, int position) {
              if (context != null && (context instanceof Activity) && !((Activity) context).isFinishing()) {
                  // If product list is null initialize product list
                  if (productList == null) {
                      // setProductList can store null, so the list is recreated before use.
                      productList = new ArrayList<>();
                  }
                  // If we have to show extra options
                  if (itemValue.extraOptions != null && itemValue.extraOptions.size() > 0) {
                      ArticleOrderRequestDetails articleOrderRequestDetail = itemValue.toArticleOrderRequestDetail();
                      // Start activity
                      showProductDetails(articleOrderRequestDetail, itemValue, position, false);
                  } else {
                      ArticleOrderRequestDetails articleOrderRequestDetail = Util.getArticleOrderRequestDetail(productList, itemValue.articleID, true);
                      if (articleOrderRequestDetail == null) {
                          articleOrderRequestDetail = itemValue.toArticleOrderRequestDetail();
                          productList.add(articleOrderRequestDetail);

                      } else {
                          articleOrderRequestDetail.quantity += 1;
                      }
                      articleOrderRequestDetail.compute();
                      // This increment is provisional: updateProductList below recomputes every
                      // product's count from productList.
                      itemValue.count++;
                      // Update product list
                      mProductAdapter.notifyItemChanged(position);
                      // update product list
                      updateProductList();
                      // add product to cart
                      FirebaseAnalyticsUtil.addProductToCart(context, articleOrderRequestDetail);
                  }
              }
          }
      });
      // Subtract button: nothing happens when the article has no line. A line at quantity 2 drops
      // to 1; a line at 1 drops to 0, is removed from productList and the product count is forced
      // to 0.
      mProductAdapter.onSubtractButtonClickedListener(new ProductsAdapter.OnSubtractButtonClickedListener() {
          @Override
          public void onClick(Product itemValue, int position) {
              // If product list is null initialize product list
              if (productList == null) {
                  productList = new ArrayList<>();
              }
              // Get product if exists
              ArticleOrderRequestDetails articleOrderRequestDetail = Util.getArticleOrderRequestDetail(productList, itemValue.articleID, true);
              if (articleOrderRequestDetail == null) {
                  return;
              }
              articleOrderRequestDetail.quantity -= 1;
              articleOrderRequestDetail.compute();
              if (articleOrderRequestDetail.quantity <= 0) {
                  productList.remove(articleOrderRequestDetail);
                  itemValue.count = 0;
              } else {
                  itemValue.count--;
              }
              // Update product list
              mProductAdapter.notifyItemChanged(position);
              // Update product list
              updateProductList();
              // remove product from cart
              FirebaseAnalyticsUtil.removeProductFromCart(context, articleOrderRequestDetail);
          }
      });
      // On detail clicked listener
      mProductAdapter.onDetailClickedListener(new ProductsAdapter.OnDetailClickedListener() {
          @Override
          public void onClick(Product product, int position, boolean bookMode) {
              if (context != null && (context instanceof Activity) && !((Activity) context).isFinishing()) {
                  ArticleOrderRequestDetails articleOrderRequestDetail = product.toArticleOrderRequestDetail();
                  // Start activity
                  showProductDetails(articleOrderRequestDetail, product, position, bookMode);
              }
          }
      });
      // On book button clicked listener
      mProductAdapter.onBookButtonClickedListener(new ProductsAdapter.OnBookButtonClickedListener() {
          @Override
          public void onClick(Product product, int position) {
              if (context != null && (context instanceof Activity) && !((Activity) context).isFinishing()) {
                  ArticleOrderRequestDetails articleOrderRequestDetail = product.toArticleOrderRequestDetail();
                  if (product.extraOptions != null && product.extraOptions.size() > 0) {
                      // Start activity
                      showProductDetails(articleOrderRequestDetail, product, position, true);
                  } else {
                      // Open reservation departments
                      Intent intent = new Intent(context, ReservationDepartments.class);
                      Bundle bundle = new Bundle();
                      bundle.putBinder("products", new ObjectWrapperForBinder(products));
                      bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                      if (partner != null) {
                          bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
                      }
                      intent.putExtras(bundle);
                      // Object to JSONElement
                      intent.putExtra("articleOrderRequestDetail", new Convert().toJSONElement(articleOrderRequestDetail, ArticleOrderRequestDetails.class));
                      intent.putExtra("reservationTypeID", ReservationTypeEnum.service);
                      ((Activity) context).startActivity(intent);
                  }
              }
          }
      });
      /**
       * Rv scroll listener
       */
      rv_products.addOnScrollListener(new RecyclerView.OnScrollListener() {
          @Override
          public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
              super.onScrolled(recyclerView, dx, dy);
              int currentItem = getCurrentItem(recyclerView);
              if (currentItem > 0) {
                  ll_go_up.setVisibility(View.VISIBLE);
              } else {
                  ll_go_up.setVisibility(View.GONE);
              }
          }
      });
      // If the app bar is not expanded, display minimized categories
      if (!isAppBArExpanded(app_bar)) {
          rv_article_categories_minimized.setVisibility(View.VISIBLE);
      }
      /**
       * Campaigns
       */
      populateOrganizationCampaigns(supplier != null && supplier.organizationCampaigns != null ? supplier.organizationCampaigns : new ArrayList<>());
  }

  /**
   * Show product by article ID
   * @param articleID Integer
   */
  public void  showProductByID(Integer articleID) {
      // Looks the product up in the currently loaded products; book mode is chosen when its
      // article type id equals the Service product type.
      Product product = Util.getProductByID(products, articleID);
      if (product != null) {
          // Start activity
          showProductDetails(product.toArticleOrderRequestDetail(), product, 0, (product.articleType != null && product.articleType.articleTypeID != null && product.articleType.articleTypeID.equals(ProductTypeEnum.Service.getProductType())));
      }
      // Cleared whether or not a product was found, so a later setProducts does not try to open it
      // again.
      this.articleID = null;
  }

    /**
     * Show product details
     */
    private void showProductDetails(ArticleOrderRequestDetails articleOrderRequestDetail, Product product, Integer position, boolean bookMode) {
        // Open product extra options
        Intent intent = new Intent(context, ProductExtraOptions.class);
        Bundle bundle = new Bundle();
        bundle.putBinder("articleOrderRequestDetail", new ObjectWrapperForBinder(articleOrderRequestDetail));
        bundle.putBinder("product", new ObjectWrapperForBinder(product));
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        intent.putExtras(bundle);
        intent.putExtra("position", position);
        // Same read-only rule as the adapter: with a supplier whose privileges lack
        // "articleOrderRequest" and a non-employee user this is true; an employee, or a supplier
        // with null privileges, gives false.
        boolean readOnly = supplier != null && supplier.privileges != null && supplier.getPrivilege("articleOrderRequest") == null && (user == null || user.userType == null ||   !Util.isEmployee(user.userType.userTypeID));
        intent.putExtra("readOnly", readOnly);
        // bookMode is put only when true, so the receiving screen sees the extra as absent
        // otherwise.
        if (bookMode) {
            intent.putExtra("bookMode", true);
        }
        ((Activity) context).startActivityForResult(intent, ActivityRequestCode.ProductExtraOptions.getActivityRequestCode());
    }

    /**
     * On organization campaign selected
     */
    private OnSelectedValueChangeListener organizationCampaignSelected() {
        // Used by campaign badges inside product rows: the full campaign is looked up by id in the
        // supplier's campaigns and its popup is anchored to the category button.
        return new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object itemValue) {
                // Display organization campaign details
                if (itemValue != null && itemValue instanceof OrganizationCampaign) {
                    if (supplier != null && supplier.organizationCampaigns != null) {
                        OrganizationCampaign organizationCampaign = Util.getOrganizationCampaign(supplier.organizationCampaigns, ((OrganizationCampaign) itemValue).organizationCampaignID);
                        if (organizationCampaign != null) {
                            showOrganizationCampaignDetails(ll_article_categories, organizationCampaign);
                        }
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object itemValue, View view) {

            }
        };
    }

    /**
     * Campaign taps here pass the tapped view, which becomes the popup anchor; the item is cast to
     * OrganizationCampaign.
     */
    public void populateOrganizationCampaigns(List<OrganizationCampaign> organizationCampaigns) {
        // On select organization campaign
        OnSelectedValueChangeListener onSelectedValueChangeListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object itemValue, View view) {
                if (itemValue != null) {
                    OrganizationCampaign organizationCampaign = (OrganizationCampaign) itemValue;
                    if (organizationCampaign != null) {
                        // Show campaign details
                        showOrganizationCampaignDetails(view, organizationCampaign);
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object itemValue) {

            }
        };
        // Set adapter
        mCampaignAdapter = new OrganizationCampaignAdapter(context, organizationCampaigns != null ? organizationCampaigns : new ArrayList<>(), onSelectedValueChangeListener);
        rv_campaigns.setAdapter(mCampaignAdapter);
        // Recycled views
        rv_campaigns.getRecycledViewPool().setMaxRecycledViews(0, mCampaignAdapter.getItemCount());
        // Same pool sizing as for products: room for every item on the first pass, then 1 once the
        // posted runnable runs.
        new Handler().post(() -> {
            rv_campaigns.getRecycledViewPool().setMaxRecycledViews(0, 1);
        });
        // A null list leaves the product adapter's previous campaigns unchanged; mProductAdapter
        // must already exist here.
        if (organizationCampaigns != null) {
            mProductAdapter.organizationCampaigns = organizationCampaigns;
        }
        // Populate campaign
        if (organizationCampaigns != null && organizationCampaigns.size() > 0) {
            // refresh interval
            recycleProducts();
        }
    }

    /**
     * Refresh products on each time slot.
     */
    private void recycleProducts() {
        // Remove callbacks
        handler.removeCallbacks(recycleRunnable);
        // Recycle runnable
        recycleRunnable = () -> {
            // Notify data setted changed
            if (mProductAdapter != null) {
                mProductAdapter.notifyDataSetChanged();
            }
            // Recursively restart task
            recycleProducts();
        };
        // Repeat at the next time slot (the interval depends on resources value)
        handler.postDelayed(recycleRunnable, Util.getMillisecondsToNextTimeSlot(getResources().getInteger(R.integer.recycle_product_interval)));
    }

    /**
     * Stop recycle products
     */
    public void stopRecycleProducts() {
        if (handler != null) {
            // Remove runnable
            handler.removeCallbacks(recycleRunnable);
        }
    }

    /**
     * Start recycle products
     */
    public void startRecycleProducts() {
        if (supplier != null && supplier.organizationCampaigns != null && supplier.organizationCampaigns.size() > 0) {
            // Recycle processus
            recycleProducts();
        }
    }

    /**
     * Display organization campaign details
     */
    private void showOrganizationCampaignDetails(View anchorView, OrganizationCampaign organizationCampaign) {
        // Display campaign information
        if (organizationCampaignViewPopup == null || !organizationCampaignViewPopup.isShown()) {
            organizationCampaignViewPopup = new OrganizationCampaignViewPopup();
            organizationCampaignViewPopup.organizationCampaign = organizationCampaign;
            // Any item change reported by the popup dismisses it.
            organizationCampaignViewPopup.mListener = new OnAdapterItemChangedListener<OrganizationCampaign>() {
                @Override
                public void onItemChanged(OrganizationCampaign item, int position, boolean value) {
                    organizationCampaignViewPopup.dismiss();
                }

                @Override
                public void onItemHighlight(OrganizationCampaign item, int position, OrganizationCampaign selectedItem) {

                }
            };
            organizationCampaignViewPopup.showPopupWindow(anchorView);
        }
    }

    /**
     * Check if the app bar is expanded
     * @return boolean if is app bar is expanded
     */
    public boolean isAppBArExpanded(AppBarLayout appBarLayout) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        CoordinatorLayout.Behavior behaviour = params.getBehavior();
        // if we have the default appbar
        if (behaviour instanceof AppBarLayout.Behavior) {
            AppBarLayout.Behavior appBarLayoutBehaviour = (AppBarLayout.Behavior) behaviour;
            int topAndBottomOffset = appBarLayoutBehaviour.getTopAndBottomOffset();
            if (topAndBottomOffset == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get current item
     * @param rv RecyclerView
     * @return current item position
     */
    private int getCurrentItem(RecyclerView rv) {
        // Assumes a LinearLayoutManager; returns RecyclerView.NO_POSITION (-1) when nothing is
        // visible.
        return ((LinearLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Article category selected
     * @return OnAdapterItemChangedListener ArticleCategory
     */
    private OnAdapterItemChangedListener<ArticleCategory> articleCategoryListener(boolean parent) {
        // parent selects the variant: true for the full and minimized rows, false for the
        // subcategory row.
        return new OnAdapterItemChangedListener<ArticleCategory>() {
            @Override
            public void onItemChanged(ArticleCategory itemValue, int position, boolean scrollToItem) {
                // Parent selection keeps both category rows on the same position and reloads the
                // subcategory row with the chosen category's children; with no children the row is
                // emptied and hidden, and its first item is selected without scrolling.
                if (parent) {
                    // display sub categories too
                    rv_article_categories.smoothScrollToPosition(position);
                    rv_article_categories_minimized.smoothScrollToPosition(position);
                    // switch position
                    mArticleCategoryAdapter.switchPosition(position);
                    mArticleCategoryMinimizedAdapter.switchPosition(position);
                    // If we have sub categories
                    if (itemValue != null && itemValue.children != null && itemValue.children.size() > 0) {
                        mArticleSubCategoryAdapter.onNewData(itemValue.children);
                        rv_article_subcategories.setVisibility(View.VISIBLE);
                    } else {
                        mArticleSubCategoryAdapter.onNewData(new ArrayList<>());
                        rv_article_subcategories.setVisibility(View.GONE);
                    }
                    // Select first element
                    mArticleSubCategoryAdapter.selectPosition(0, false);
                } else {
                    // A subcategory selection only scrolls its own row.
                    rv_article_subcategories.smoothScrollToPosition(position);
                }
                // Scroll to item
                if (scrollToItem) {
                    // Collapse
                    if (app_bar != null) {
                        app_bar.setExpanded(false);
                    }
                    // Update product list
                    int itemPosition = mProductAdapter.getItemPosition(itemValue);
                    if (itemPosition >= 0) {
                        // Scroller
                        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(context) {
                                private static final float MILLISECONDS_PER_INCH = 10f;

                                @Override
                                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                    // Converts 10 ms per inch into ms per pixel; at 480 dpi that
                                    // is about 0.021 ms per pixel, so 1000 pixels take about 21
                                    // ms.
                                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                                }

                                @Override
                                protected int getVerticalSnapPreference() {
                                    // Aligns the target row with the top of the list.
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                        };
                        // Set target position
                        smoothScroller.setTargetPosition(itemPosition);
                        // Start smooth scroll
                        rv_products.getLayoutManager().startSmoothScroll(smoothScroller);
                    }
                }
            }
            // Highlight follows the same row and subcategory updates as a selection but does not
            // switch the selected position or scroll products; the subcategory selection is set
            // from selectedItemValue.
            @Override
            public void onItemHighlight(ArticleCategory itemValue, int position, ArticleCategory selectedItemValue) {
                if (parent) {
                    rv_article_categories.smoothScrollToPosition(position);
                    rv_article_categories_minimized.smoothScrollToPosition(position);
                    // If we have sub categories
                    if (itemValue != null && itemValue.children != null && itemValue.children.size() > 0) {
                        mArticleSubCategoryAdapter.onNewData(itemValue.children);
                        rv_article_subcategories.setVisibility(View.VISIBLE);
                    } else {
                        mArticleSubCategoryAdapter.onNewData(new ArrayList<>());
                        rv_article_subcategories.setVisibility(View.GONE);
                    }
                    // Set selected item
                    mArticleSubCategoryAdapter.setSelectedPosition(selectedItemValue);
                } else {
                    rv_article_subcategories.smoothScrollToPosition(position);
                }
            }
        };
    }

    /**
     * Get articleCategory from a list of articleCategories
     * @param articleCategories List<ArticleCategory>
     * @param articleCategoryID Integer
     * @return ArticleCategory
     */
    public ArticleCategory getArticleCategory(List<ArticleCategory> articleCategories, Integer articleCategoryID, ArticleCategory parent) {
        // Depth-first search over visible categories only; a hidden category's subtree is skipped
        // entirely. The first match gets its parent link set and is stored in
        // parentArticleCategory; for example, searching id 7 in [A with child B(7)] sets B.parent
        // to A and returns B. A null id or no match returns null.
        if (articleCategoryID != null) {
            for (ArticleCategory articleCategory : articleCategories) {
                // If articleCategory is visible
                if (articleCategory.isVisible) {
                    if (articleCategory.articleCategoryID.equals(articleCategoryID)) {
                        // Set parent
                        articleCategory.parent = parent;
                        parentArticleCategory = articleCategory;
                        return articleCategory;
                    } else {
                        if (articleCategory.children != null && articleCategory.children.size() > 0) {
                            ArticleCategory childArticleCategory = getArticleCategory(articleCategory.children, articleCategoryID, articleCategory);
                            if (childArticleCategory != null) {
                                return childArticleCategory;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Update article categories on two levels only
     * @param parentArticleCategory ArticleCategory
     */
    public ArticleCategory updateArticleCategoriesOnTwoLevelsOnly(ArticleCategory parentArticleCategory) {
        // Check children
        if (parentArticleCategory != null && parentArticleCategory.children != null) {
            // The clone is taken before clearing so the loop below still iterates the original
            // children while the real list is refilled.
            ArticleCategory parentArticleCategoryClone = parentArticleCategory.cloneObject();
            // Reset parentArticleCategory children
            parentArticleCategory.children.clear();
            // Only visible children are kept; each kept child's own children are replaced by the
            // flattened list of its visible descendants.
            for (ArticleCategory articleCategory : parentArticleCategoryClone.children) {
                // If article category is visible
                if (articleCategory.isVisible) {
                    // Join hierarchical relationships
                    if (articleCategory.children != null && articleCategory.children.size() > 0) {
                        // Set old children
                        List<ArticleCategory> articleCategories = articleCategory.children;
                        // Set new children
                        articleCategory.children = new ArrayList<>();
                        // Join two array articleCategories
                        articleCategory.children = joinArticleCategoriesDescendants(articleCategory.children, articleCategories);
                    }
                    // Operation mode exists
                    if (operationMode != null && !operationMode.equals("") && articleCategory.operationModes != null && articleCategory.operationModes.size() > 0) {
                        if (Util.checkOperationModeObject(articleCategory.operationModes, operationMode)) {
                            parentArticleCategory.children.add(articleCategory);
                        }
                    } else {
                        parentArticleCategory.children.add(articleCategory);
                    }
                }
            }
        }
        // Returns the same object it was given, modified in place, or the null it received.
        return parentArticleCategory;
    }

    /**
     * Appends to articleCategoriesDescendants, depth-first in pre-order, a copy of each visible
     * category with its children cleared, and returns that list. A hidden category, or one
     * rejected by the operation mode, is left out together with its whole subtree; for example A1
     * (children A1a and hidden A1b) followed by A2 gives A1, A1a, A2.
     */
    public List<ArticleCategory> joinArticleCategoriesDescendants(List<ArticleCategory> articleCategoriesDescendants, List<ArticleCategory> articleCategories) {
        boolean join = true;
        for (ArticleCategory articleCategory : articleCategories) {
            // If article category is visible
            if (articleCategory.isVisible) {
                // Reset for each category so a rejection of an earlier sibling does not block this
                // one's descendants.
                join = true;
                // Add category to apply filters
                ArticleCategory destArticleCategory = articleCategory.cloneObject();
                // Flatten: the copy keeps no children
                if (destArticleCategory.children != null) {
                    destArticleCategory.children.clear();
                }
                // Operation mode exists
                if (operationMode != null && !operationMode.equals("") && destArticleCategory.operationModes != null && destArticleCategory.operationModes.size() > 0) {
                    if (Util.checkOperationModeObject(destArticleCategory.operationModes, operationMode)) {
                        articleCategoriesDescendants.add(destArticleCategory);
                    } else {
                        join = false;
                    }
                } else {
                    articleCategoriesDescendants.add(destArticleCategory);
                }
                // Sub categories
                if (articleCategory.children != null && articleCategory.children.size() > 0 && join) {
                    articleCategoriesDescendants = joinArticleCategoriesDescendants(articleCategoriesDescendants, articleCategory.children);
                }
            }
        }
        return articleCategoriesDescendants;
    }

    /*
        Interface Implementation
    */
    /**
     * OnProductListChangedListener
     */
    public OnProductListChangedListener productListChangedListener;

    /**
     * Does nothing without a listener; otherwise reports, in this order, a bare change, the order
     * lines, and the summed quantity and total of those lines.
     */
    public void onProductListChanged() {
        if (productListChangedListener != null) {
            productListChangedListener.onChanged();
            productListChangedListener.onChangeProductList(productList);
            productListChangedListener.onUpdateQuantity(Util.sumArticleOrderRequestDetailsQuantity(productList), Util.sumArticleOrderRequestDetailsTotal(productList));
        }
    }

    /**
     * Set products
     * @param productArrayList List<Product>
     */
    public void setProducts(List<Product> productArrayList) {
        // articles
        products.clear();
        // Load products
        products.addAll(productArrayList);
        mProductAdapter.reload(products);
        // With 0 the skeleton is still hidden on a later pass of the message loop, because
        // closeSkeleton posts the work.
        closeSkeleton(0);
        // Update product list
        updateProductList();
        // Marks products as loaded so a later populateSupplierDetails attaches the adapter without
        // a skeleton.
        productSetted = true;
        // If we have to show a specific product
        if (articleID != null) {
            showProductByID(articleID);
        }
    }

    /**
     * Close skeleton
     */
    public void closeSkeleton(int duration) {
        if (rv_products != null) {
            rv_products.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Close skeleton
                    if (skeletonScreen != null) {
                        skeletonScreen.hide();
                        // Reset skeleton
                        skeletonScreen = null;
                        // Reset adapter
                        rv_products.setAdapter(mProductAdapter);
                    }
                }
            }, duration);
        }
    }

    /**
     *  Get product list
     */
    public List<ArticleOrderRequestDetails> getProductList() {
        // Returns the field itself, so changes made by the caller alter this view's order lines.
        return productList;
    }

    /**
     * Set product list
     */
    public void setProductList(ArrayList<ArticleOrderRequestDetails> productList) {
        // Keeps the given list reference and immediately recomputes counts and notifies the
        // listener.
        this.productList = productList;
        // Update product list
        updateProductList();
    }

    /**
     * Add product to list
     * @param articleOrderRequestDetails ArticleOrderRequestDetails
     */
    public void addProductList(ArticleOrderRequestDetails articleOrderRequestDetails) {
        // If product list is null initialize product list
        if (productList == null) {
            productList = new ArrayList<>();
        }
        // Appends without looking for an existing line of the same article, unlike the add button.
        this.productList.add(articleOrderRequestDetails);
        // Update product list
        updateProductList();
    }

    /**
     * Update product list
     */
    private void updateProductList() {
        // Every product's count is rebuilt from the order lines, replacing any increment or
        // decrement done by the button handlers; the whole list is then redrawn and the listener
        // notified.
        for (Product product : products) {
            // Set ArticleOrderRequestDetails count
            product.count = Util.sumArticleOrderRequestDetailQuantity(productList, product.articleID);
        }
        // Update adapter
        if (mProductAdapter != null) {
            mProductAdapter.notifyDataSetChanged();
        }
        // Notify item changed
        onProductListChanged();
    }

    /**
     * Set product list changes listener
     * @param productListChangedListener OnProductListChangedListener
     */
    public void onProductListChangedListener(OnProductListChangedListener productListChangedListener) {
        this.productListChangedListener = productListChangedListener;
    }

    // Remove all child fragments
    public void removeAllChildFragments() {
        // Requires parentFragment to be set; removals are collected in one transaction of its
        // child FragmentManager.
        if (mFragmentList != null && !mFragmentList.isEmpty()) {
            List<Fragment> mFragments = parentFragment.getChildFragmentManager().getFragments();
            // Check array existence
            if (mFragments != null && !mFragments.isEmpty()) {
                FragmentTransaction transaction = parentFragment.getChildFragmentManager().beginTransaction();
                for (Fragment fragment : mFragments) {
                    if (fragment != null) {
                        // Remove fragment
                        if (mFragmentList.contains(fragment.getTag())) {
                            transaction.remove(fragment);
                        }
                    }
                }
                // commitAllowingStateLoss does not throw when the host's state is already saved,
                // unlike commit.
                transaction.commitAllowingStateLoss();
                // The tracking list is cleared only when the child manager actually had fragments.
                mFragmentList.clear();
            }
        }
    }

    /**
     * Go up
     */
    public void goUp() {
        // Stopping first keeps an ongoing fling or smooth scroll from moving the list again after
        // the jump; scrollToPositionWithOffset moves to the top without animation.
        if (rv_products != null) {
            // Stop scroll
            rv_products.stopScroll();
            // Scroll to position 0
            ((LinearLayoutManager) rv_products.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            // select first articleCategory
            mArticleCategoryAdapter.selectPosition(0, true);
            mArticleCategoryMinimizedAdapter.selectPosition(0, true);
            mArticleSubCategoryAdapter.selectPosition(0, true);
        }
    }

    /**
     * Display article categories on popup
     */
    public void showArticleCategoriesPopup(View view) {
        // Opens only when the entry category has children; the popup lists those top-level
        // categories.
        if (firstArticleCategory != null && firstArticleCategory.children != null) {
            // Display article categories
            if (articleCategorySelectorPopup == null || !articleCategorySelectorPopup.isShown()) {
                articleCategorySelectorPopup = new ArticleCategorySelectorPopup();
                articleCategorySelectorPopup.listItems = firstArticleCategory.children;
                // Set selected category
                articleCategorySelectorPopup.selectedArticleCategory = (rv_article_subcategories.isShown() ? mArticleSubCategoryAdapter : mArticleCategoryAdapter).getSelectedItem();
                articleCategorySelectorPopup.mListener = new OnAdapterItemChangedListener<ArticleCategory>() {
                    @Override
                    public void onItemChanged(ArticleCategory articleCategory, int position, boolean value) {
                        // The chosen category is routed through the main row's onItemSelected with
                        // scrolling on, then the popup closes.
                        mArticleCategoryAdapter.onItemSelected(articleCategory, position, true);
                        articleCategorySelectorPopup.dismiss();
                    }

                    @Override
                    public void onItemHighlight(ArticleCategory item, int position, ArticleCategory selectedItem) {

                    }
                };
                articleCategorySelectorPopup.showPopupWindow(view);
            }
        }
    }

    /**
     * Select article category
     * @param articleCategory ArticleCategory
     * @param scroll boolean
     */
    public void selectArticleCategory(ArticleCategory articleCategory, int delay, boolean scroll) {
        // Does nothing before setSupplier; a category not found in the main row (negative
        // position) is ignored.
        if (mArticleCategoryAdapter != null) {
            // Position
            int pos = mArticleCategoryAdapter.getArticleCategoryPosition(articleCategory);
            // If position found
            if (pos >= 0) {
                // Set position
                mArticleCategoryAdapter.onItemSelected(articleCategory, pos, scroll);
            }
        }
    }

    /**
     * Hide article category floating button
     */
    public void hideArticleCategoryFloatingButton(boolean hide) {
        // Clears the flag and hides the category button.
        displayArticleCategoryFloatingButton = false;
        ll_article_categories.setVisibility(View.GONE);
    }
}
