/*
 * Shows one menu tab as a scrolling list in one of two modes, chosen by the organizationID
 * argument. With no organization, it pages promotion articles near the current location from the
 * product API into an ItemsAdapter, and reloads when the location moves or the search distance
 * changes. With an organization, it filters a product list that the host supplies through
 * setAllProducts, by category and search text, into a ProductsAdapter. Add, subtract, detail and
 * book taps on products edit the shared productList of order lines, persist it through
 * ProductSession and report totals to productListChangedListener. A skeleton placeholder covers
 * the list until data arrives, and queued retry runnables are removed in onDestroy.
 */
package com.braralin.www.begourmet.ui.fragments.menuTabs;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.LinearLayoutManagerWrapper;
import com.braralin.www.begourmet.api.ListItem;
import com.braralin.www.begourmet.api.LocationVariable;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ItemsAdapter;
import com.braralin.www.begourmet.api.adapters.ProductsAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.LocationParameters;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.ReservationTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.ProductExtraOptions;
import com.braralin.www.begourmet.ui.reservations.ReservationDepartments;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.gms.location.FusedLocationProviderClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FragmentTab extends Fragment {
    protected ApplicationContext applicationContext;
    /**
     * Order lines for the current basket, one ArticleOrderRequestDetails per line; the host can
     * replace the whole list through setProductList.
     */
    public ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private View view;
    private User user;
    private AlertDialog alertDialog;
    private LocationManager locationManager;
    private String bestProvider;
    public LocationVariable locationVariableListener;
    private RecyclerView rv;
    private Session session;
    private ItemsAdapter mAdapter;
    private ProductsAdapter mProductAdapter;
    private FusedLocationProviderClient fusedLocationClient;
    private Location location;
    public Supplier supplier;
    public Supplier partner;
    /**
     * Full catalogue for organization mode; productItems is the filtered subset of it that the
     * product adapter actually shows.
     */
    public List<Product> allProducts = new ArrayList<>();
    public int categoryID;
    private SharedPreferences prefs;
    /**
     * Zero selects promotion mode (paged API list); any other value selects organization mode
     * (local filtering of allProducts).
     */
    public int organizationID = 0;
    public String searchKey = "";
    /**
     * Holds the in-flight promotion request for each category under the key "requestMenu_" +
     * categoryID, so a newer request can cancel the older one.
     */
    public Map<String, Call> calls = new ArrayMap<>();
    private Resources res;
    public Handler handler = new Handler();
    /**
     * Retry runnables posted on handler; removeAllCallbacks walks its values in onDestroy so that
     * no retry fires after the fragment is gone.
     */
    public Map<String, Runnable> runnableMap = new ArrayMap<>();
    public double latitude;
    public double longitude;
    /**
     * True until the first onResume finishes, which lets callers tell the initial resume apart
     * from later ones.
     */
    public boolean created = true;
    /**
     * Set once setAllProducts has delivered data; populateMenu then attaches the real adapter
     * instead of the skeleton.
     */
    public boolean productSetted = false;
    private List<ListItem> listItems = new ArrayList<>();
    private List<Product> productItems = new ArrayList<>();
    private List<Product> tempProductItems = new ArrayList<>();
    /**
     * Location at the last location report, starting at 0,0; new reports are measured against it
     * to decide whether the promotion list needs reloading.
     */
    private Location targetLocation = new Location("");
    private int distance = 0;
    /**
     * Paging state: take is the page size, skip is the server offset, and took is how many rows
     * have been requested so far, which drives the scroll threshold.
     */
    private int take = 50;
    private int took = 50;
    private int skip = 0;
    /**
     * Base retry delay in milliseconds; it is multiplied by the next attempt number.
     */
    private int attemptInterval = 5_000;
    private SkeletonScreen skeletonScreen;
    private RecyclerViewSkeletonScreen.Builder skeletonScreenBuilder;
    public OnProductListChangedListener productListChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casting to ApplicationContext assumes the app's Application class is that type;
        // getActivity() must be non-null here, which holds during onCreate.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
        res = getResources();
        // Default search radius, which the saved preference below may override.
        distance = getResources().getInteger(R.integer.default_distance);
        Bundle args = this.getArguments();
        if (args != null) {
            // Supplier and partner arrive wrapped in an ObjectWrapperForBinder inside the
            // arguments; anything else under those keys is ignored and the fields stay null.
            if (args.getBinder("supplier") != null && args.getBinder("supplier") instanceof ObjectWrapperForBinder) {
                if ((ObjectWrapperForBinder) args.getBinder("supplier") != null) {
                    supplier = ((Supplier) ((ObjectWrapperForBinder) args.getBinder("supplier")).getData());
                }
            }
            if (args.getBinder("partner") != null && args.getBinder("partner") instanceof ObjectWrapperForBinder) {
                if ((ObjectWrapperForBinder) args.getBinder("partner") != null) {
                    partner = ((Supplier) ((ObjectWrapperForBinder) args.getBinder("partner")).getData());
                }
            }
            organizationID = args.getInt("organizationID", 0);
            categoryID = args.getInt("categoryID", 0);
            // Unlike the ints above, searchKey gets no default, so it is whatever the arguments
            // hold for that key.
            searchKey = args.getString("searchKey");
        }
        session = new Session(applicationContext);
        user = session.getUser();
        // create empty adapters; they are attached to the recycler view in populateMenu
        mAdapter = new ItemsAdapter(listItems, true);
        mProductAdapter = new ProductsAdapter(productItems, supplier, true);

        // If the supplier has privileges but not the articleOrderRequest one, the adapter shows
        // products without ordering; a supplier with null privileges keeps ordering enabled.
        if (supplier != null && supplier.privileges != null) {
            if (supplier.getPrivilege("articleOrderRequest") == null) {
                mProductAdapter.readOnly = true;
            }
        }

        mProductAdapter.onAddButtonClickedListener(new ProductsAdapter.OnAddButtonClickedListener() {
            @Override
            public void onClick(Product product, int position) {
                // Products with extra options cannot simply be counted up: the options screen must
                // collect choices first, and its result returns through startActivityForResult.
                if (product.extraOptions != null && product.extraOptions.size() > 0) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ArticleOrderRequestDetails articleOrderRequestDetail = product.toArticleOrderRequestDetail();
                        Intent i = new Intent(getActivity(), ProductExtraOptions.class);
                        Bundle bundle = new Bundle();
                        bundle.putBinder("articleOrderRequestDetail", new ObjectWrapperForBinder(articleOrderRequestDetail));
                        bundle.putBinder("product", new ObjectWrapperForBinder(product));
                        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                        i.putExtras(bundle);
                        i.putExtra("position", position);
                        if (supplier != null && supplier.privileges != null) {
                            if (supplier.getPrivilege("articleOrderRequest") == null) {
                                i.putExtra("readOnly", true);
                            }
                        }
                        startActivityForResult(i, ActivityRequestCode.ProductExtraOptions.getActivityRequestCode());
                    }
                } else {

                    // Products without options merge into a single order line per articleID, so a
                    // repeat tap raises the quantity instead of adding a duplicate line; for
                    // example, two taps give one line with quantity 2.
                    ArticleOrderRequestDetails articleOrderRequestDetail = Util.getArticleOrderRequestDetail(productList, product.articleID, true);
                    if (articleOrderRequestDetail == null) {
                        articleOrderRequestDetail = product.toArticleOrderRequestDetail();
                        productList.add(articleOrderRequestDetail);
                    } else {
                        articleOrderRequestDetail.quantity = articleOrderRequestDetail.quantity + 1;
                    }
                    // compute runs after the quantity changes so the line's derived values match
                    // the new quantity before the list is saved and totals are reported.
                    articleOrderRequestDetail.compute();
                    ProductSession.updateProductSession(applicationContext, productList, organizationID, partner != null ? partner.organizationID : null, null);
                    // The badge count is summed over all lines with this articleID, because lines
                    // created through the options screen can share one article.
                    product.count = Util.sumArticleOrderRequestDetailsQuantity(productList, product.articleID);
                    mProductAdapter.notifyItemChanged(position);
                    onProductListChanged();
                }
            }
        });

        mProductAdapter.onSubtractButtonClickedListener(new ProductsAdapter.OnSubtractButtonClickedListener() {
            @Override
            public void onClick(Product product, int position) {
                // Tapping minus on a product that has no order line does nothing.
                ArticleOrderRequestDetails articleOrderRequestDetail = Util.getArticleOrderRequestDetail(productList, product.articleID, true);
                if (articleOrderRequestDetail == null) {
                    return;
                }
                articleOrderRequestDetail.quantity = articleOrderRequestDetail.quantity - 1;
                // A line that reaches zero is removed, not kept at 0; for example, quantity 1
                // minus 1 gives 0, so the line leaves productList and the product's count falls to
                // whatever other lines for that article hold.
                if (articleOrderRequestDetail.quantity <= 0) {
                    productList.remove(articleOrderRequestDetail);
                } else {
                    articleOrderRequestDetail.compute();
                }
                product.count = Util.sumArticleOrderRequestDetailsQuantity(productList, product.articleID);
                ProductSession.updateProductSession(applicationContext, productList, organizationID, partner != null ? partner.organizationID : null, null);
                mProductAdapter.notifyItemChanged(position);
                onProductListChanged();
            }
        });

        mProductAdapter.onDetailClickedListener(new ProductsAdapter.OnDetailClickedListener() {
            @Override
            public void onClick(Product product, int position, boolean bookMode) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ArticleOrderRequestDetails articleOrderRequestDetail = product.toArticleOrderRequestDetail();
                    Intent i = new Intent(getActivity(), ProductExtraOptions.class);
                    Bundle bundle = new Bundle();
                    bundle.putBinder("articleOrderRequestDetail", new ObjectWrapperForBinder(articleOrderRequestDetail));
                    bundle.putBinder("product", new ObjectWrapperForBinder(product));
                    bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                    i.putExtras(bundle);
                    i.putExtra("position", position);
                    if (bookMode) {
                        i.putExtra("bookMode", true);
                    }
                    if (supplier != null && supplier.privileges != null) {
                        if (supplier.getPrivilege("articleOrderRequest") == null) {
                            i.putExtra("readOnly", true);
                        }
                    }
                    startActivityForResult(i, ActivityRequestCode.ProductExtraOptions.getActivityRequestCode());
                }
            }
        });

        mProductAdapter.onBookButtonClickedListener(new ProductsAdapter.OnBookButtonClickedListener() {
            @Override
            public void onClick(Product product, int position) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ArticleOrderRequestDetails articleOrderRequestDetail = product.toArticleOrderRequestDetail();
                    // Booking a product with options goes through the options screen in book mode;
                    // without options it goes straight to reservation departments.
                    if (product.extraOptions != null && product.extraOptions.size() > 0) {
                        Intent i = new Intent(getActivity(), ProductExtraOptions.class);
                        Bundle bundle = new Bundle();
                        bundle.putBinder("articleOrderRequestDetail", new ObjectWrapperForBinder(articleOrderRequestDetail));
                        bundle.putBinder("product", new ObjectWrapperForBinder(product));
                        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                        i.putExtras(bundle);
                        i.putExtra("position", position);
                        i.putExtra("bookMode", true);
                        if (supplier != null && supplier.privileges != null) {
                            if (supplier.getPrivilege("articleOrderRequest") == null) {
                                i.putExtra("readOnly", true);
                            }
                        }
                        startActivityForResult(i, ActivityRequestCode.ProductExtraOptions.getActivityRequestCode());
                    } else {
                        Intent i = new Intent(getActivity(), ReservationDepartments.class);
                        Bundle bundle = new Bundle();
                        // Reservation departments receive the whole catalogue, not only the tapped
                        // product, plus the order line serialized to JSON.
                        bundle.putBinder("products", new ObjectWrapperForBinder(allProducts));
                        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                        if (partner != null) {
                            bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
                        }
                        i.putExtras(bundle);
                        i.putExtra("articleOrderRequestDetail", new Convert().toJSONElement(articleOrderRequestDetail, ArticleOrderRequestDetails.class));
                        i.putExtra("reservationTypeID", ReservationTypeEnum.service);
                        startActivity(i);
                    }
                }
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A saved non-zero "distance" preference is treated as a fraction of max_distance, with
        // the product truncated to int; for example, 0.5 with a max of 200 gives 100.
        if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getFloat("distance", 0) != 0) {
            float d = PreferenceManager.getDefaultSharedPreferences(applicationContext).getFloat("distance", 0);
            distance = (int) (getResources().getInteger(R.integer.max_distance) * d);
        }
        // Request the promotion menu when no organization is set
        if (organizationID == 0) {
            // Promotion mode starts fetching at creation, before any view exists, so that results
            // can arrive early; organization mode waits for setAllProducts or setProductList.
            requestMenu(false, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_tab, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rv = (RecyclerView) view.findViewById(R.id.rv_products);
        // The recycler view must be set up before the location listener below can trigger a reload
        // into it.
        populateMenu();
        if (locationVariableListener != null) {
            locationVariableListener.setValueChangeListener(new LocationVariable.onValueChangeListener() {
                @Override
                public void onChange(LocationParameters locationParameters) {
                    // Same rule as setLocation: reload from the first page when the promotion tab
                    // moved more than 100 metres from the last reported point (ignoring a 0,0
                    // fix), or whenever the radius changed in either mode.
                    int previousDistance = distance;
                    latitude = locationParameters.location.getLatitude();
                    longitude = locationParameters.location.getLongitude();
                    distance = locationParameters.distance;
                    location = locationParameters.location;
                    if ((organizationID == 0 && location.distanceTo(targetLocation) > 100 && (location.getLongitude() != 0 || location.getLatitude() != 0)) || previousDistance != distance) {
                        requestMenu(true, 0);
                    }
                    // The reference point is updated on every report, even without a reload, so
                    // the 100 metre test compares consecutive reports rather than against the last
                    // fetch.
                    targetLocation = locationParameters.location;
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears any selection left from before leaving the screen, so the returning tab shows no
        // stale highlight.
        if (mAdapter != null) {
            mAdapter.itemSelected = null;
        }
        if (mProductAdapter != null) {
            mProductAdapter.itemSelected = null;
        }
        if (organizationID == 0) {
            // Reloads the promotion tab on return only when the stored location differs from the
            // stored coordinates and lies more than 100 metres from targetLocation.
            if (location != null && latitude != location.getLatitude() && longitude != location.getLongitude()) {
                if (location.distanceTo(targetLocation) > 100) {
                    hardReload();
                }
            }
        }
        created = false;
    }

    /**
     * Empties both lists and reloads from scratch: promotion mode re-fetches from the first page,
     * and organization mode refilters the local catalogue.
     */
    public void hardReload() {
        productItems.clear();
        mAdapter.clearAll();
        if (organizationID == 0) {
            requestMenu(true, 0);
        } else {
            requestOrganizationMenu(organizationID);
        }
    }

    /**
     * Recomputes each shown product's badge from productList, then reports basket totals; it is
     * used after the catalogue or basket is replaced from outside.
     */
    private void updateProductList() {
        for (Product product : productItems) {
            product.count = Util.sumArticleOrderRequestDetailQuantity(productList, product.articleID);
        }
        if (mProductAdapter != null) {
            mProductAdapter.notifyDataSetChanged();
        }
        if (productListChangedListener != null) {
            productListChangedListener.onUpdateQuantity(Util.sumArticleOrderRequestDetailsQuantity(productList), Util.sumArticleOrderRequestDetailsTotal(productList));
        }
    }

    /**
     * Replacing the basket refilters and recounts the shown products so that badges match the new
     * lines.
     */
    public void setProductList(ArrayList<ArticleOrderRequestDetails> productList) {
        this.productList = productList;
        requestOrganizationMenu(organizationID);
    }

    /**
     * Delivering the catalogue refilters it, hides the skeleton and marks the data as set, so a
     * later populateMenu attaches the real adapter directly.
     */
    public void setAllProducts(List<Product> allProducts) {
        this.allProducts = allProducts;
        requestOrganizationMenu(organizationID);
        closeSkeleton(0);
        productSetted = true;
    }

    private void populateMenu() {
        // LinearLayoutManagerWrapper replaces the plain LinearLayoutManager.
        LinearLayoutManager layoutManager = new LinearLayoutManagerWrapper(applicationContext, LinearLayoutManager.VERTICAL, false);
        layoutManager.isAutoMeasureEnabled();
        rv.setLayoutManager(layoutManager);
        rv.setHasFixedSize(true);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int currentItems = getCurrentItem(recyclerView);
                // Infinite scroll: once the first visible row reaches half of took, the next page
                // is fetched. With take 50, the first load sets took to 50, so reaching row 25
                // sets skip to 50 and took to 100, and the next trigger is row 50.
                if (took / 2 <= currentItems) {
                    // skip and took grow here; requestMenu resets them when the menu is reloaded
                    // with clearItems set.
                    skip += take;
                    took += take;
                    requestMenu(false, 0);
                }
            }
        });
        // Until data has been set, the list shows three shimmering placeholder rows bound to the
        // adapter for this mode; closeSkeleton later reveals that adapter.
        if (!productSetted) {
            if (organizationID == 0) {
                skeletonScreenBuilder = Skeleton.bind(rv)
                        .adapter(mAdapter)
                        .shimmer(true)
                        .angle(20)
                        .frozen(false)
                        .duration(1200)
                        .count(3)
                        .load(R.layout.listitem_empty_row);
            } else {
                skeletonScreenBuilder = Skeleton.bind(rv)
                        .adapter(mProductAdapter)
                        .shimmer(true)
                        .angle(20)
                        .frozen(false)
                        .duration(1200)
                        .count(3)
                        .load(R.layout.listitem_empty_row);
            }
            skeletonScreen = skeletonScreenBuilder.show();
        } else {
            if (skeletonScreen != null) {
                skeletonScreen.hide();
            }
            skeletonScreen = null;
            if (organizationID == 0) {
                rv.setAdapter(mAdapter);
            } else {
                rv.setAdapter(mProductAdapter);
            }
        }
        // The view-type-0 recycle pool is sized to the current item count, then dropped to one on
        // the next main-loop pass.
        rv.getRecycledViewPool().setMaxRecycledViews(0, listItems.size());
        new Handler().post(() -> rv.getRecycledViewPool().setMaxRecycledViews(0, 1));
    }

    public void requestMenu(Boolean clearItems, int attemptNo) {
        // A reload from scratch resets paging, so the first page starts at offset 0 with took
        // equal to one page.
        if (Boolean.TRUE.equals(clearItems)) {
            skip = 0;
            took = take;
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();
        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient productclient = retrofitClient.getClient(applicationContext).create(ProductClient.class);
        // Asks for promotion articles in this category around latitude and longitude within
        // distance, one page at a time, passing the current time in Unix seconds.
        Call<List<Product>> articlesCall = productclient.GetPromotionArticles(ApiHandler.getAuthorizeHeader(applicationContext), categoryID, false, latitude, longitude, distance, take, skip, (new Date().getTime() / 1000));
        // Any earlier request for the same category is cancelled, so a slow old page cannot land
        // after a newer reload; its callback then sees a cancelled call and does not retry.
        if (calls != null) {
            if (calls.containsKey("requestMenu_" + categoryID)) {
                Call prevCall = calls.get("requestMenu_" + categoryID);
                if (!prevCall.isCanceled()) {
                    prevCall.cancel();
                }
            }
        }
        calls.put("requestMenu_" + categoryID, articlesCall);
        articlesCall.enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(@NonNull Call<List<Product>> call, @NonNull Response<List<Product>> response) {
                List<ListItem> items = new ArrayList<>();
                // Only a successful, non-empty body adds rows; an empty page leaves the list as it
                // is and only hides the skeleton.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    for (Product product : response.body()) {
                        items.add(new ListItem(product.image, product.title, product.articleType, product.description, Util.formatValue(product.price) + " " + product.currency.code, product.bonus, product.organization != null ? product.organization.logo : null, product.organization, product.articleID, !product.isActive, product.rating != null ? product.rating.value : 0, product.price, product.referencePrice, product.currency, product.availability, product.displayLogo, product.discount));
                    }
                    // The list is cleared here, after data has arrived, not when the request
                    // starts, so the old rows stay visible during a reload.
                    if (Boolean.TRUE.equals(clearItems)) {
                        mAdapter.clearAll();
                    }
                    mAdapter.onNewData(items);
                    closeSkeleton(0);
                } else if (response.errorBody() != null) {
                    closeSkeleton(0);
                    // An error response is retried only while ApiHandler.isAuthenticated accepts
                    // its error body, the call was not cancelled, and the attempt limit has not
                    // been reached.
                    if (ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), applicationContext)) {
                        if (!call.isCanceled()) {
                            if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                                // The delay grows with each attempt: attempt 0 retries after 5,000
                                // ms as attempt 1, then 10,000 ms, and so on. The runnable passes
                                // through Util.setRunnable with a per-category key in runnableMap,
                                // and removeAllCallbacks removes every runnable held there.
                                handler.postDelayed(Util.setRunnable(runnableMap, "requestMenuRunnable_" + categoryID, new Runnable() {
                                    public void run() {
                                        requestMenu(clearItems, attemptNo+1);
                                    }
                                }), (attemptNo+1) * attemptInterval);
                            }
                        }
                    }
                } else {
                    closeSkeleton(0);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Product>> call, @NonNull Throwable t) {
                // Only network-level IOExceptions are retried, with the same growing delay; other
                // failures and cancelled calls end the request silently, and the skeleton stays
                // up.
                if (!call.isCanceled()) {
                    if (t instanceof IOException){
                        if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                            handler.postDelayed(Util.setRunnable(runnableMap, "requestMenuRunnable_" + categoryID, new Runnable() {
                                public void run() {
                                    requestMenu(clearItems, attemptNo+1);
                                }
                            }), (attemptNo+1) * attemptInterval);
                        }
                    }
                }
            }
        });
    }

    /**
     * Hiding is posted through the recycler view so it runs on its thread after the delay; before
     * the view exists (rv null), the call does nothing.
     */
    public void closeSkeleton(int delay) {
        if (rv != null) {
            rv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (skeletonScreen != null) {
                        skeletonScreen.hide();
                        skeletonScreen = null;
                    }
                }
            }, delay);
        }
    }

    /**
     * Rebuilds productItems from allProducts. With a category set, a product matches when its own
     * category or any ancestor equals categoryID and its title contains searchKey
     * case-insensitively. Without a category, only the title filter applies, and an empty key
     * keeps everything.
     */
    public void updateMenu(String searchKey) {
        productItems.clear();
        if (allProducts != null && allProducts.size() > 0) {
            if (categoryID != 0) {
                // Streams are used only above API level M; older devices use the Product helper
                // methods for the same filtering.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                    productItems.addAll(allProducts.stream().
                            filter(product -> ((product.articleCategory.articleCategoryID.equals(categoryID)) ||
                                    product.articleCategory.ancestors.contains(categoryID)) &&
                                    product.title.toLowerCase().contains(searchKey.toLowerCase())).
                            collect(Collectors.toList()));
                } else {
                    Product product = new Product();
                    productItems.addAll(product.GetElementsByCategoryAncestorsAndKey(allProducts, categoryID, searchKey));
                }
            } else {
                if (!searchKey.equals("")) {
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                        productItems.addAll(allProducts.stream().filter(product -> product.title.toLowerCase().contains(searchKey.toLowerCase())).collect(Collectors.toList()));
                    } else {
                        Product product = new Product();
                        productItems.addAll(product.GetElementsByKey(allProducts, searchKey));
                    }
                } else {
                    productItems.addAll(allProducts);
                }
            }
        }
        if (mProductAdapter != null) {
            mProductAdapter.reload(productItems);
        }
        closeSkeleton(0);
    }

    /**
     * First visible position, used as the scroll depth; it requires the linear layout manager set
     * in populateMenu.
     */
    private int getCurrentItem(RecyclerView recyclerView) {
        return ((LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findFirstVisibleItemPosition();
    }

    /**
     * Does nothing until a non-empty catalogue exists; otherwise it refilters with the current
     * searchKey and refreshes badges and totals.
     */
    private void requestOrganizationMenu(int organizationID) {
        if (allProducts != null && allProducts.size() > 0) {
            updateMenu(searchKey);
            updateProductList();
        }
    }

    @Override
    public void onPause() {
        // Records the hosting activity as current in the application context before pausing.
        applicationContext.setCurrentActivity(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        clearReferences();
        removeAllCallbacks();
        super.onDestroy();
    }

    private void clearReferences() {
        // Clears the application's current activity and finishes the host only when the stored
        // current activity equals this fragment.
        if (equals(applicationContext.getCurrentActivity())) {
            applicationContext.setCurrentActivity(null);
            getActivity().finish();
        }
    }

    private void removeAllCallbacks() {
        if (runnableMap != null && runnableMap.size() > 0) {
            for (Runnable runnable : runnableMap.values()) {
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                }
            }
        }
    }

    /**
     * Reports each basket change three ways to the one registered listener: a bare change signal,
     * the full line list, then total quantity and total amount.
     */
    public void onProductListChanged() {
        if (productListChangedListener != null) {
            productListChangedListener.onChanged();
            productListChangedListener.onChangeProductList(productList);
            productListChangedListener.onUpdateQuantity(Util.sumArticleOrderRequestDetailsQuantity(productList), Util.sumArticleOrderRequestDetailsTotal(productList));
        }
    }

    public void onProductListChangedListener(OnProductListChangedListener listener) {
        this.productListChangedListener = listener;
    }

    public void itemChanged(int position) {
        // Negative positions are ignored, so callers can pass a missing position without a check.
        if (position >= 0) {
            if (mProductAdapter != null) {
                mProductAdapter.notifyItemChanged(position);
            }
        }
    }

    public void setLocation(LocationParameters locationParameters) {
        int previousDistance = distance;
        latitude = locationParameters.location.getLatitude();
        longitude = locationParameters.location.getLongitude();
        distance = locationParameters.distance;
        location = locationParameters.location;
        // A reload starts from the first page when the promotion tab moved more than 100 metres
        // since the last report; a 0,0 fix is ignored as no location. In either mode, a change of
        // radius also triggers the promotion request. For example, a 150 m move with the same
        // radius reloads, and a 50 m move does not.
        if ((organizationID == 0 && location.distanceTo(targetLocation) > 100 && (location.getLongitude() != 0 || location.getLatitude() != 0)) || previousDistance != distance) {
            requestMenu(true, 0);
        }
        targetLocation = locationParameters.location;
    }

}
