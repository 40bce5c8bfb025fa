/*
 * Shows one organization's page as an activity. It works out which supplier to show from the
 * launching intent: a binder extra, an organizationID extra, or a VIEW link turned into a QR code.
 * When only an ID is known it fetches the details, then builds a tabbed pager of fragments and a
 * bottom bar with five configurable slots. Fields such as supplier, partner, qrCode,
 * operationMode, orderRequest and the cart productList are shared with the menu fragment when the
 * adapter is built, and setQrCode and setOperationMode push later changes to it. Scanned or linked
 * QR codes pass through onActivityResult or processQrCode into getTableDetails, which offers to
 * join an existing order, offers a ticket, or folds the table into qrCode through completeQrCode.
 * Moving to another organization rewrites this activity's own intent and recreates it
 * (reloadActivity), while checkOpenedOrders polls open orders and vouchers with growing retry
 * delays and drives the floating panels.
 */
package com.braralin.www.begourmet.ui.orders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.airbnb.lottie.LottieAnimationView;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Attachment;
import com.braralin.www.begourmet.api.CallWaiterRequest;
import com.braralin.www.begourmet.api.CallWaiterResponse;
import com.braralin.www.begourmet.api.LocationVariable;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.QrCodeConfirm;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BottomBarButton;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.LocationParameters;
import com.braralin.www.begourmet.api.entities.OperationModeSelector;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.TabType;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.ArticleCategoryEnum;
import com.braralin.www.begourmet.api.enums.BottomBarButtonEnum;
import com.braralin.www.begourmet.api.enums.DialogCodeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.QrCodeEnum;
import com.braralin.www.begourmet.api.enums.ReservationTypeEnum;
import com.braralin.www.begourmet.api.enums.TabTypeEnum;
import com.braralin.www.begourmet.api.enums.VoucherCategoryEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.api.listeners.CollapsingToolbarLayoutWithScrimListener;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ImageSliderFullscreen;
import com.braralin.www.begourmet.ui.Login;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.PopupLogin;
import com.braralin.www.begourmet.ui.components.ArticleCategorySelectorPopup;
import com.braralin.www.begourmet.ui.components.CustomShimmer;
import com.braralin.www.begourmet.ui.components.CustomViewPager;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.About;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Contact;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Location;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Menu;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Partners;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Places;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Review;
import com.braralin.www.begourmet.ui.orders.components.OperationModeSelectorDialog;
import com.braralin.www.begourmet.ui.reservations.ReservationDepartments;
import com.braralin.www.begourmet.ui.vouchers.Vouchers;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements GestureDetector.OnGestureListener so that onTouchEvent can pass touches to
 * gestureDetector. Of the callbacks, only onFling acts; onDown, onSingleTapUp and onScroll return
 * false, and onShowPress and onLongPress do nothing.
 */
public class Order extends BaseActivity implements GestureDetector.OnGestureListener {

    /**
     * Created in onCreate with this activity as both context and listener. onTouchEvent returns
     * whatever it reports.
     */
    GestureDetector gestureDetector;
    protected ApplicationContext applicationContext;
    /**
     * The activity itself as a Context. Lambdas and anonymous callbacks below use it to build
     * dialogs, intents and toasts, and the instanceof Activity checks run on this field before an
     * alert is shown.
     */
    private Context cxt = this;
    /**
     * Bottom bar definitions copied from supplier.properties in populateUI. Each entry carries a
     * position from 0 to 4, which getBottomBarButtonByPosition maps to a slot. While the list
     * stays empty, populateBottomBarButtons hides bottom_app_bar.
     */
    public List<BottomBarButton> bottomBarButtons = new ArrayList<>();
    /**
     * Local cart lines. The ViewPagerAdapter hands this same list object to the menu fragment, so
     * onActivityResult changes it in place with add, clear and addAll. Assigning a new list
     * instead would leave the menu reading the old one.
     */
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private ArticleCategorySelectorPopup articleCategorySelectorPopup;
    private OperationModeSelectorDialog operationModeSelectorDialog;
    private Location location;
    private About about;
    private Menu menu;
    private Contact contact;
    private Review review;
    private Partners partners;
    private Places places;
    private Supplier partner;
    /**
     * Cached root of the category popup, built lazily by showArticleCategoriesPopup.
     * setOperationMode resets it to null on every call, because the trimmed tree depends on which
     * operation mode is active.
     */
    private ArticleCategory firstArticleCategory;
    /**
     * Last category reported by the menu fragment through getArticleCategoryChangedListener. It is
     * handed to each new popup so the popup can mark the current choice.
     */
    private ArticleCategory selectedArticleCategory;
    /**
     * Starts as an empty Supplier and is replaced by a binder extra, a link, or the getSupplier
     * response. Many methods use supplier.organizationID, together with the partner's ID, as the
     * key of the saved cart.
     */
    private Supplier supplier = new Supplier();
    private Integer articleID;
    private User user;
    private OrderRequest orderRequest;
    private Resources res;
    private AlertDialog alertDialog;
    private CustomViewPager viewPager;
    private TextView tv_title;
    /**
     * Set from a nonzero organizationID extra in onCreate or onNewIntent, and stays null when the
     * page opens with a supplier binder extra. It is compared with R.string.mainOrganizationID to
     * choose the menu button, the back behaviour and the organization argument of the open-order
     * request.
     */
    private Integer organizationID;
    private RelativeLayout rl_existingOrder;
    private CoordinatorLayout ll_body;
    private CustomShimmer cs_shimmer;
    private LottieAnimationView btn_existingOrder;
    Button btn_back;
    Button btnShare;
    RelativeLayout rl_menu_notifications;
    ImageView iv_notification;
    LinearLayout backbutton;
    ImageView iv_image;
    private RelativeLayout btnBasket;
    private TextView cart_item_count;
    private TextView cart_value;
    private LinearLayout ll_menu_buttons;
    private BottomAppBar bottom_app_bar;
    private RelativeLayout btn_first_button;
    private RelativeLayout btn_second_button;
    private RelativeLayout btn_third_button;
    private RelativeLayout btn_fourth_button;
    private FloatingActionButton fab;
    private RelativeLayout rl_floating_panel;
    private RelativeLayout rl_floating_order_panel;
    private RelativeLayout rl_floating_order_icon;
    private RelativeLayout rl_voucher_panel;
    private TextView tv_floating_order_text;
    private TextView tv_vouchers_count;
    private Button operation_mode_icon;
    private TextView operation_mode_title;
    /**
     * Fragment tag under which showOperationModeSelector shows the selector dialog.
     */
    private String OPERATION_MODE_SELECTOR_DIALOG = "OPERATION_MODE_SELECTOR_DIALOG";
    /**
     * Operation mode string of the page. populateUI chooses it, and the selector dialog and open
     * orders change it. setOperationMode carries it to the bottom bar icon, the menu fragment and
     * the category filters.
     */
    private String operationMode;
    private Date dueDate;
    public UserAddress deliveryAddress;
    /**
     * Table and organization context. It is filled from a qrCode JSON extra, a VIEW link, a scan,
     * an open order, an orderRequest extra or the selector dialog. onCallWaiterClicked treats a
     * non-null, nonzero departmentID as a known table.
     */
    private QRCode qrCode;
    /**
     * Entry-point category ID. It defaults to the Pub_Restaurant category and is overwritten only
     * on the link path in onCreate. showArticleCategoriesPopup computes its own local value from
     * the supplier instead.
     */
    private Integer articleCategoryEntryPoint = ArticleCategoryEnum.Pub_Restaurant.getArticleCategory();
    private ArrayList<Product> allProducts;
    private AppBarLayout app_bar;
    /**
     * Read from the intent only for employee users, with a default of 0, so 0 means no existing
     * order; non-employees keep null. populateUI and executeBottomBarButton treat null and 0
     * alike.
     */
    private Integer articleOrderRequestID;
    /**
     * Employee-only flag read from the intent. It goes to the menu fragment and to OperationMode
     * through openBasket unchanged.
     */
    private boolean addItemsOnExistingOrder;
    private boolean scrim = false;
    private RelativeLayout rl_share;
    ViewPagerAdapter adapter;
    private TabLayout tabLayout;
    private CollapsingToolbarLayoutWithScrimListener collapsing_toolbar;
    private Button ivShare;
    Session session;
    /**
     * Lets checkOpenedOrders pop the open-order panel open once per activity instance. Later
     * refreshes leave that panel however toggleFloatingPanel last set it.
     */
    private boolean floatingOrderPanelShown = false;
    /**
     * Order handed over through reloadActivity. populateUI opens it at once when its mode is the
     * Order mode.
     */
    private OrderRequest openedOrder;
    /**
     * Read from the ticketOrder extra. When true, checkOpenedOrders skips its request. An
     * OperationMode result then ends this activity with the TicketOrder result code, subject to
     * the package condition in onActivityResult.
     */
    private boolean ticketOrder;
    RelativeLayout btn_menu;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        tv_title = findViewById(R.id.tv_title);
        ll_body = findViewById(R.id.ll_body);
        cs_shimmer = findViewById(R.id.cs_shimmer);
        backbutton = findViewById(R.id.backbutton);
        btn_menu = findViewById(R.id.btn_menu);
        // The body stays hidden behind the shimmer until populateUI calls stopShimmer. If none of
        // the supplier sources below applies, the page keeps showing the shimmer.
        startShimmer();
        res = getResources();

        // Reassigned before the ViewPagerAdapter exists, so the menu fragment receives this
        // instance and not an earlier one.
        productList = new ArrayList<>();

        btn_existingOrder = findViewById(R.id.btn_existingOrder);
        ivShare = findViewById(R.id.btnShare);
        rl_existingOrder = findViewById(R.id.rl_existingOrder);
        rl_share = findViewById(R.id.rl_share);
        btn_back = findViewById(R.id.btn_back);
        btnShare = findViewById(R.id.btnShare);
        rl_menu_notifications = findViewById(R.id.rl_menu_notifications);
        iv_notification = findViewById(R.id.iv_notification);
        iv_image = findViewById(R.id.iv_image);
        btnBasket = findViewById(R.id.btnBasket);
        cart_item_count = findViewById(R.id.cart_item_count);
        cart_value = findViewById(R.id.cart_value);
        ll_menu_buttons = findViewById(R.id.ll_menu_buttons);
        bottom_app_bar = findViewById(R.id.bottom_app_bar);
        app_bar = findViewById(R.id.app_bar);
        btn_first_button = findViewById(R.id.btn_first_button);
        btn_second_button = findViewById(R.id.btn_second_button);
        btn_third_button = findViewById(R.id.btn_third_button);
        btn_fourth_button = findViewById(R.id.btn_fourth_button);
        fab = findViewById(R.id.fab);
        rl_floating_panel = findViewById(R.id.rl_floating_panel);
        rl_floating_order_panel = findViewById(R.id.rl_floating_order_panel);
        rl_floating_order_icon = findViewById(R.id.rl_floating_order_icon);
        rl_voucher_panel = findViewById(R.id.rl_voucher_panel);
        tv_floating_order_text = findViewById(R.id.tv_floating_order_text);
        tv_vouchers_count = findViewById(R.id.tv_vouchers_count);


        // Basket, header image and open-order panel are wired here; the basket and gallery
        // listeners reuse their public View handlers.
        btnBasket.setOnClickListener(view -> openBasket(view));
        iv_image.setOnClickListener(view -> displayGallery(view));
        rl_floating_order_panel.setOnClickListener(view -> openOrder());

        Intent intent1 = getIntent();
        String action = intent1.getAction();
        Uri data = intent1.getData();
        if ((!(action == null)) && (action.equals(Intent.ACTION_VIEW))) {
            // A VIEW link that carries both organizationID and imageURL query parameters builds a
            // bare Supplier holding only the ID and logo, then fetches its details with
            // departmentID 0. Example: a link with organizationID=42 leads to getSupplier(42, 0).
            // A non-numeric organizationID makes Integer.valueOf throw NumberFormatException.
            if (data.getQueryParameter("organizationID") != null && !data.getQueryParameter("organizationID").isEmpty() &&
                    data.getQueryParameter("imageURL") != null && !data.getQueryParameter("imageURL").isEmpty()) {
                String organizationIDParameter = data.getQueryParameter("organizationID");
                String imageURLParameter = data.getQueryParameter("imageURL");

                Integer organizationIDCodeValue = Integer.valueOf(organizationIDParameter);

                this.supplier = new Supplier();
                this.supplier.organizationID = organizationIDCodeValue;

                this.supplier.logo = imageURLParameter;

                // Falls back to the Pub_Restaurant category when the new supplier carries no entry
                // point.
                articleCategoryEntryPoint = supplier != null && supplier.articleCategoryEntryPoint != null ? supplier.articleCategoryEntryPoint : ArticleCategoryEnum.Pub_Restaurant.getArticleCategory();

                session = new Session(this);

                getSupplier(supplier.organizationID);
            }
        }

        // Session and user are loaded here, after the link branch, and every user-type check below
        // depends on them.
        session = new Session(this);
        gestureDetector = new GestureDetector(this, this);
        user = session.getUser();

        // A qrCode extra arrives as JSON and is parsed with Convert into the field. The
        // orderRequest extra further down can still overwrite its table fields.
        if (getIntent().getStringExtra("qrCode") != null) {
            this.qrCode = (QRCode) new Convert().fromJSON(getIntent().getStringExtra("qrCode"), QRCode.class);
        }

        // Only user-mode accounts on API levels above N get an unspecified orientation; other
        // accounts keep the orientation already in force.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {

            // getIntExtra returns 0 when the extra is absent, so both ternaries reduce to plain
            // reads: articleOrderRequestID becomes the extra or 0, and operationMode becomes the
            // extra or null.
            this.articleOrderRequestID = getIntent().getIntExtra("articleOrderRequestID", 0) != 0 ? getIntent().getIntExtra("articleOrderRequestID", 0) : 0;
            this.operationMode = getIntent().getStringExtra("operationMode") != null ? getIntent().getStringExtra("operationMode") : null;
            this.addItemsOnExistingOrder = getIntent().getBooleanExtra("addItemsOnExistingOrder", false);
        } else {
            // Non-employees get the share button. For employees, rl_share keeps its layout
            // visibility.
            rl_share.setVisibility(View.VISIBLE);
        }
        backbutton.setOnClickListener(view -> {
            onBackPressed();
        });

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        collapsing_toolbar = (CollapsingToolbarLayoutWithScrimListener) findViewById(R.id.collapsing_toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // A shown scrim means the toolbar is collapsed: swiping between tabs is turned off, and
        // the title loses its badge background and turns white. A hidden scrim restores swiping,
        // the badge and the normal text colour.
        collapsing_toolbar.setScrimListener(new CollapsingToolbarLayoutWithScrimListener.ScrimListener() {
            @Override
            public void onScrimShown(boolean shown) {

                if (shown) {
                    viewPager.setPagingEnabled(false);
                    tv_title.setBackgroundResource(0);
                    tv_title.setTextColor(ContextCompat.getColor(cxt, R.color.white));
                } else {
                    viewPager.setPagingEnabled(true);
                    tv_title.setBackgroundResource(R.drawable.badge_5);
                    tv_title.setTextColor(ContextCompat.getColor(cxt, R.color.text_color));
                }
            }
        });

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.view_pager);
        // Keeps one page alive on each side of the current tab, so neighbouring fragments are not
        // rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(1);

        // Tabs take their labels from the adapter's getPageTitle once populateUI sets the adapter.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Tab titles are matched against the literal strings Menu, Partners and Places,
                // and a match counts only if that fragment was created. Such tabs rebuild the
                // bottom bar; any other tab hides the bar, the FAB and the basket. Titles come
                // from supplier.tabTypes, so a tab whose title differs from these strings takes
                // the hiding branch.
                if ((menu != null && tab != null && tab.getText().equals("Menu")) || (partners != null && tab != null && tab.getText().equals("Partners")) || (places != null && tab != null && tab.getText().equals("Places"))) {
                    populateBottomBarButtons();
                    checkPrivileges();
                } else {
                    bottom_app_bar.setVisibility(View.GONE);
                    fab.setVisibility(View.GONE);
                    btnBasket.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The application object is cast to ApplicationContext. onPause, onResume and
        // clearReferences use it to register and unregister this activity as the current one.
        applicationContext = (ApplicationContext) getApplicationContext();

        ivShare.setOnClickListener(this::onClick);

        // Binder extras carry live objects through ObjectWrapperForBinder. For a missing key the
        // instanceof test is false, so partner stays null.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("partner") instanceof ObjectWrapperForBinder) {
            partner = ((Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("partner")).getData());
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("openedOrder") instanceof ObjectWrapperForBinder) {
            openedOrder =  ((OrderRequest) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("openedOrder")).getData());
        }

        // An orderRequest extra rebuilds qrCode from the order. The department's organizationID
        // becomes the table, the organization's becomes the organization, and the order's mode
        // becomes the QR's only mode. Because menu does not exist yet, setQrCode here only
        // refreshes the bottom bar.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
            this.orderRequest = ((OrderRequest) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("orderRequest")).getData());

            if (this.orderRequest != null) {

                if (this.qrCode == null) {
                    this.qrCode = new QRCode();
                }
                this.qrCode.departmentID = this.orderRequest.department != null ? this.orderRequest.department.organizationID : null;
                this.qrCode.organizationID = this.orderRequest.organization != null ? this.orderRequest.organization.organizationID : null;
                this.qrCode.departmentTitle = this.orderRequest.department != null ? this.orderRequest.department.title : null;
                this.qrCode.title = this.orderRequest.organization != null ? this.orderRequest.organization.title : null;
                this.qrCode.operationMode = new ArrayList<>();
                this.qrCode.operationMode.add(this.orderRequest.operationMode);

                setQrCode(this.qrCode);
            }
        }

        // handleIntent must run before the reads below, because it turns a VIEW link into
        // organizationID, departmentID and articleID extras on the same intent.
        ticketOrder = getIntent().getBooleanExtra("ticketOrder", false);
        handleIntent(getIntent());

        // 0 means no table. The value passes through getSupplier to checkOpenedOrders, which loads
        // the table details after the open-order check.
        Integer departmentID = getIntent().getIntExtra("departmentID", 0) != 0 ? getIntent().getIntExtra("departmentID", 0) : 0;

        // A supplier binder extra takes precedence and builds the UI at once, without a request.
        // Otherwise a nonzero organizationID extra starts getSupplier, and its success callback
        // calls populateUI.
        if ((getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder)) {
            this.supplier = ((Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData());

            populateUI();
        } else if (getIntent().getIntExtra("organizationID", 0) != 0) {
            organizationID = getIntent().getIntExtra("organizationID", 0);
            getSupplier(organizationID, departmentID);
        }

        // articleID is kept only when nonzero; the menu fragment reads it when the adapter is
        // created.
        if (getIntent().getIntExtra("articleID", 0) != 0) {
            this.articleID = getIntent().getIntExtra("articleID", 0);
        }

        // On the main organization's page, as configured by R.string.mainOrganizationID, the menu
        // button replaces the back arrow.
        if (organizationID != null && res.getString(R.string.mainOrganizationID) != null && organizationID.equals(Integer.valueOf(res.getString(R.string.mainOrganizationID)))) {
            backbutton.setVisibility(View.GONE);
            btn_menu.setVisibility(View.VISIBLE);
        } else {
            backbutton.setVisibility(View.VISIBLE);
            btn_menu.setVisibility(View.GONE);
        }

        // Location updates store latitude and longitude, which the next ViewPagerAdapter passes as
        // fragment arguments. The location is also forwarded to the places fragment when that
        // fragment exists.
        locationVariableListener = new LocationVariable();
        locationVariableListener.setValueChangeListener(new LocationVariable.onValueChangeListener() {
            @Override
            public void onChange(LocationParameters locationParameters) {

                latitude = locationParameters.location.getLatitude();
                longitude = locationParameters.location.getLongitude();
                setLocation(locationParameters.location);
            }
        });

        // The menu button opens PopupLogin without extras, while the swipe in onFling opens it
        // with the supplier.
        btn_menu.setOnClickListener(view -> {
            Intent intent = new Intent(applicationContext, PopupLogin.class);
            startActivity(intent);
        });

        // Location permission is checked last, after the listener that receives locations has been
        // set.
        checkLocationPermission();
    }

    @Override
    protected void onPause() {
        // The activity registers itself as current on pause as well as on resume. clearReferences
        // in onDestroy unregisters it only while it is still the stored activity, so a newer
        // activity that registered later stays in place.
        if (applicationContext != null) {
            applicationContext.setCurrentActivity(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        clearReferences();

        // Saved carts of employees for this supplier and partner pair are cleared when the page is
        // destroyed; user-mode carts are not cleared here.
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
            session.clearProductList(supplier.organizationID, partner != null ? partner.organizationID : null);
        }

        super.onDestroy();
    }

    private void clearReferences() {

        if (applicationContext != null) {
            Activity currentActivity = applicationContext.getCurrentActivity();
            if (currentActivity != null && this.equals(currentActivity)) {
                applicationContext.setCurrentActivity(null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // This handles the new intent, and the organization switch below reads the same intent.
        handleIntent(intent);

        // Only a nonzero organizationID, possibly just added by handleIntent, reloads the page.
        // partner and qrCode are replaced when the new intent carries them and otherwise keep
        // their current values, and the reload passes no opened order.
        if (intent.getIntExtra("organizationID", 0) != 0) {
            organizationID = intent.getIntExtra("organizationID", 0);

            if ((intent.getExtras() != null && intent.getExtras().getBinder("partner") instanceof ObjectWrapperForBinder)) {
                partner = ((Supplier) ((ObjectWrapperForBinder) intent.getExtras().getBinder("partner")).getData());
            }

            if (intent.getStringExtra("qrCode") != null) {
                qrCode = new Convert<QRCode>().fromJSON(intent.getStringExtra("qrCode"), QRCode.class);
            }

            reloadActivity(organizationID, partner, qrCode, null);
        }
    }

    private void handleIntent(Intent intent) {

        String action = intent.getAction();
        Uri data = intent.getData();

        // Rewrites the given intent in place. Example: a link that Util.getQrCode decodes to
        // organizationID 7 and departmentID 12 adds both as extras for onCreate to read.
        // departmentID is skipped when null, but organizationID and articleID are put even when
        // null, and getIntExtra then reads them as 0.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String url = data.toString();

            if (url != null) {

                // Overwrites the qrCode field even when the link decodes to null.
                qrCode = Util.getQrCode(url);

                if (qrCode != null && (qrCode.departmentID != null || qrCode.organizationID != null)) {
                    intent.putExtra("organizationID", qrCode.organizationID);

                    if (qrCode.departmentID != null) {
                        intent.putExtra("departmentID", qrCode.departmentID);
                    }
                    intent.putExtra("articleID", qrCode.articleID);
                }
            }
        }
    }

    /**
     * Rewrites this activity's own intent and calls recreateActivity, so onCreate runs again
     * against the new extras. qrCode travels as JSON and is removed when null, and articleID is
     * removed once one has been read. partner and openedOrder are wrapped even when null, and
     * onCreate's instanceof checks then give back a null payload.
     */
    public void reloadActivity(Integer organizationID, Supplier partner, QRCode qrCode, OrderRequest openedOrder) {

        getIntent().putExtra("organizationID", organizationID);

        if (qrCode != null) {
            getIntent().putExtra("qrCode", new Convert().toJSONElement(qrCode, QRCode.class));
        } else {
            getIntent().removeExtra("qrCode");
        }

        if (articleID != null) {
            getIntent().removeExtra("articleID");
        }

        Bundle bundle = new Bundle();
        bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
        bundle.putBinder("openedOrder", new ObjectWrapperForBinder(openedOrder));

        getIntent().putExtras(bundle);

        recreateActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
            // Only the rl section of employees reacts: it is hidden in landscape and shown in
            // portrait. An undefined orientation leaves it as it was.
            RelativeLayout rl = findViewById(R.id.rl);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rl.setVisibility(View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                rl.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {

        // Session and user are read again on every resume, so a login or logout done on another
        // screen takes effect before privileges and open orders are checked. The open-order check
        // restarts at attempt 0.
        if (this.applicationContext != null) {
            this.applicationContext.setCurrentActivity(this);
        }

        super.onResume();
        this.session = new Session(this);

        user = session.getUser();

        checkPrivileges();
        checkOpenedOrders(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // A left-to-right fling longer than 200 px, whose end point is less than 50 px above the
        // start, opens PopupLogin with the supplier. Example: from (100, 300) to (350, 320) the
        // horizontal gain is 250 and e1.y minus e2.y is -20, so it fires; from (100, 300) to (350,
        // 230) that difference is 70, so it does not. Downward movement never fails the second
        // test.
        if (e2 != null && e1 != null) {
            if (e2.getX() - e1.getX() > 200 && e1.getY() - e2.getY() < 50) {

                Intent intent = new Intent(getApplicationContext(), PopupLogin.class);
                Bundle bundle = new Bundle();
                bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }

        // Reports the fling as consumed whether or not a screen opened.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Most cases are chosen by resultCode; the scanner and location cases use requestCode. The
     * final else treats any remaining contents as scanned text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == IntentIntegrator.REQUEST_CODE && !catchOnActivity) {
            return;
        }

        // IntentIntegrator.parseActivityResult returns null unless requestCode is the scanner's
        // own code, so contents stays null for other requests unless the MediaStorage branch
        // supplies it.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        String contents = null;
        QRCode qrCode;
        if (scanResult != null && scanResult.getContents() != null) {
            contents = scanResult.getContents();
        }

        // The MediaStorage case is matched on resultCode, and its content extra replaces any
        // scanned text. Without that extra, the read_with_camera string is shown as a toast and
        // contents stays as it was.
        if (resultCode == ActivityRequestCode.MediaStorage.getActivityRequestCode()) {
            if (data.getExtras().getString("content") != null) {
                contents = data.getExtras().getString("content");
            } else {

                Toast.makeText(this, res.getString(R.string.read_with_camera), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ActivityRequestCode.REQUEST_LOCATION.getActivityRequestCode()) {
            if (resultCode == RESULT_CANCELED) {
                getLocation(0);
            } else {
                checkLocationPermission();
            }
        }

        // Scanner text is first tested with Util.getQrCode. checkQrCode then parses the same text
        // again into the qrCode field and processes it.
        if (contents != null && requestCode == IntentIntegrator.REQUEST_CODE) {
            qrCode = Util.getQrCode(contents);

            if (qrCode != null) {
                checkQrCode(contents);
            } else {
                Toast.makeText(this, "Invalid QrCode", Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == ActivityRequestCode.ProductExtraOptions.getActivityRequestCode()) {

            boolean bookMode = data.getExtras().getBoolean("bookMode", false);
            ArticleOrderRequestDetails articleOrderRequestDetail = (ArticleOrderRequestDetails) ((ObjectWrapperForBinder) data.getExtras().getBinder("articleOrderRequestDetail")).getData();

            if (bookMode) {

                Intent intent = new Intent(getApplicationContext(), ReservationDepartments.class);
                Bundle bundle = new Bundle();
                bundle.putBinder("products", new ObjectWrapperForBinder(allProducts));
                bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));

                if (partner != null) {
                    bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
                }

                intent.putExtras(bundle);
                intent.putExtra("articleOrderRequestDetail", new Convert().toJSONElement(articleOrderRequestDetail, ArticleOrderRequestDetails.class));
                intent.putExtra("reservationTypeID", ReservationTypeEnum.service);

                // The reservation screen starts only when the calling activity's package or this
                // app's package equals the hard-coded package name; otherwise nothing is started.
                if ((getCallingActivity() != null && getCallingActivity().getPackageName().equals("com.bgourmet.burgerfactory")) || getPackageName().equals("com.bgourmet.burgerfactory")) {
                    startActivity(intent);
                }
            } else {
                // The saved cart is keyed by the supplier ID plus the partner ID, or null without
                // a partner, and a missing cart starts empty. The line goes into both the saved
                // copy and this.productList, and updateProductSession stores the saved copy under
                // the current mode.
                ArrayList<ArticleOrderRequestDetails> productList = session.getProductList(supplier.organizationID, partner != null ? partner.organizationID : null);

                if (productList == null) {
                    productList = new ArrayList<>();
                }

                productList.add(articleOrderRequestDetail);
                this.productList.add(articleOrderRequestDetail);

                ProductSession.updateProductSession(getApplicationContext(), productList, supplier.organizationID, partner != null ? partner.organizationID : null, operationMode);

                if (operationMode != null && !operationMode.equals("")) {
                    // With a mode set, the cache is checked against that mode. The callback
                    // replaces the contents of the shared list in place and reloads the menu, so
                    // the page and the menu hold the lines the callback reports.
                    ProductSession.checkCacheProductByOperationMode(this, supplier.organizationID, partner != null ? partner.organizationID : null, operationMode, new OnProductListChangedListener() {
                        @Override
                        public void onChanged() {

                        }

                        @Override
                        public void onChangeProductList(List productList) {

                            Order.this.productList.clear();
                            Order.this.productList.addAll(productList);

                            if (menu != null) {
                                menu.reloadProductList();
                            }
                        }

                        @Override
                        public void onUpdateQuantity(int itemCount, Float value) {

                        }
                    });
                }
            }
        } else if (resultCode == ActivityRequestCode.OperationMode.getActivityRequestCode()) {

            // A result with the OperationMode code ends the progress first. Employees then leave
            // the page. For users the table part of qrCode is cleared, and a ticket order that
            // meets the package condition hands this intent back with the TicketOrder code and
            // finishes.
            dismissProgress();

            if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
                finish();
            } else {

                if (this.qrCode != null) {
                    this.qrCode.departmentID = null;
                    this.qrCode.departmentTitle = null;

                }

                if (ticketOrder && ((getCallingActivity() != null && getCallingActivity().getPackageName().equals("com.bgourmet.burgerfactory")) || getPackageName().equals("com.bgourmet.burgerfactory"))) {
                    Intent intent = getIntent();
                    setResult(ActivityRequestCode.TicketOrder.getActivityRequestCode(), intent);
                    finish();
                }
            }
        } else if (resultCode == ActivityRequestCode.OrganizationReview.getActivityRequestCode()) {

            // OrganizationReview clears the table part of qrCode and keeps its organization.
            if (this.qrCode != null) {
                this.qrCode.departmentID = null;
                this.qrCode.departmentTitle = null;
            }

        } else {
            try {

                // Remaining results are handled as scanned text. JSON with departmentID becomes
                // qrCode, is pushed to the UI and loads the table; JSON with only organizationID
                // fetches that supplier. Other text that does not start with http opens Login,
                // subject to the package condition. Text that starts with http is decoded with
                // Util.qrCodeUrlDecoder and then processed again through checkQrCode.
                if (contents != null) {
                    if (Util.isJSONValid(contents)) {
                        JSONObject object = new JSONObject(contents);

                        if (object.has("departmentID")) {
                            this.qrCode = new QRCode();
                            qrCode = Util.createObject(object);
                            this.qrCode = qrCode;

                            setQrCode(qrCode);
                            if (qrCode.departmentID != null) {
                                showProgress("", "Loading...");
                                getTableDetails(qrCode.departmentID);
                            }
                        } else if (object.has("organizationID")) {
                            this.qrCode = new QRCode();
                            qrCode = Util.createObject(object);
                            this.qrCode = qrCode;
                            getSupplier(qrCode.organizationID);
                        }
                    } else {

                        if (!contents.startsWith("http")) {
                            Intent intent = new Intent(applicationContext, Login.class);

                            if ((getCallingActivity() != null && getCallingActivity().getPackageName().equals("com.bgourmet.burgerfactory")) || getPackageName().equals("com.bgourmet.burgerfactory")) {
                                startActivity(intent);
                            }
                        } else {

                            this.qrCode = Util.qrCodeUrlDecoder(contents);

                            if (this.qrCode != null) {
                                checkQrCode(contents);
                            } else {
                                Toast.makeText(this, "Invalid QrCode", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    dismissProgress();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void showArticleCategoriesPopup(View view) {

        if (supplier == null) {
            return;
        }

        // The popup's root is built once per operation mode. The supplier's categories go through
        // Convert.cloneArray, the entry-point category is searched depth-first, and its
        // descendants are flattened to two levels and filtered by operationMode.
        if (firstArticleCategory == null) {
            List<ArticleCategory> articleCategories = new ArrayList<>();
            articleCategories = supplier != null && supplier.articleCategories != null ? new Convert<ArticleCategory>().cloneArray((ArrayList<ArticleCategory>) supplier.articleCategories, ArticleCategory[].class) : articleCategories;

            Integer articleCategoryEntryPoint = supplier.articleCategoryEntryPoint != null ? supplier.articleCategoryEntryPoint : ArticleCategoryEnum.Pub_Restaurant.getArticleCategory();
            firstArticleCategory = getArticleCategory(articleCategories, articleCategoryEntryPoint, null);
            firstArticleCategory = updateArticleCategoriesOnTwoLevelsOnly(firstArticleCategory);
        }

        // Nothing opens when the entry point is not among the visible categories or has no
        // children.
        if (firstArticleCategory == null || firstArticleCategory.children == null) {
            return;
        }

        // A popup already on screen is left as it is, so repeated taps do not stack a second one.
        if (articleCategorySelectorPopup == null || !articleCategorySelectorPopup.isShown()) {
            articleCategorySelectorPopup = new ArticleCategorySelectorPopup();
            articleCategorySelectorPopup.listItems = firstArticleCategory.children;
            articleCategorySelectorPopup.selectedArticleCategory = this.selectedArticleCategory;

            // Picking a category makes the menu fragment select it through selectArticleCategory,
            // then closes the popup. Highlighting an item does nothing.
            articleCategorySelectorPopup.mListener = new OnAdapterItemChangedListener<ArticleCategory>() {
                @Override
                public void onItemChanged(ArticleCategory item, int position, boolean isSelected) {
                    if (menu != null) {
                        menu.selectArticleCategory(item, position, true);
                    }
                    articleCategorySelectorPopup.dismiss();
                }

                @Override
                public void onItemHighlight(ArticleCategory item, int position, ArticleCategory previousItem) {
                }
            };

            articleCategorySelectorPopup.showPopupWindow(view);
        }
    }

    private void populateUI() {

        // Each call creates a new ViewPagerAdapter. Its constructor builds new fragment instances
        // and reassigns menu, places and the other fragment fields, so nothing stored on the old
        // fragments carries over. The constructor reads supplier.tabTypes, so supplier must be set
        // first.
        if (getSupportFragmentManager() != null) {
            adapter = new ViewPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
        }

        // Bottom bar buttons come from the supplier's properties. Without them the previous list,
        // empty by default, is kept.
        if (supplier != null && supplier.properties != null && supplier.properties.bottomBarButtons != null) {
            bottomBarButtons = supplier.properties.bottomBarButtons;
        }

        tv_title.setText(supplier.title);

        Product product = null;

        // A mode is chosen only when the supplier lists modes and has an operationMode bottom
        // button. Unless articleOrderRequestID and operationMode are both already set, later steps
        // override earlier ones: first listed mode, supplier default, the QR's first mode, then
        // the default again when Util.checkOperationMode accepts it for the QR's list. A non-empty
        // saved cart with a mode then overrides all of these. Example: modes [A, B], default B and
        // QR modes [A] give B, then A, then B only if the check passes; a saved cart in mode C
        // ends with C.
        if (supplier != null && supplier.properties != null && supplier.properties.operationMode != null && supplier.properties.operationMode.value != null && supplier.properties.operationMode.value.size() > 0 && bottomBarButtons != null && Util.getBottomBarByID(bottomBarButtons, BottomBarButtonEnum.operationMode) != null) {
            if (articleOrderRequestID == null || operationMode == null) {
                operationMode = this.supplier.properties.operationMode.value.get(0);

                if (this.supplier.properties != null && this.supplier.properties.operationMode != null && this.supplier.properties.operationMode.defaultValue != null) {
                    operationMode = this.supplier.properties.operationMode.defaultValue;
                }

                if (qrCode != null && qrCode.operationMode != null && qrCode.operationMode.size() > 0) {
                    operationMode = this.qrCode.operationMode.get(0);

                    if (this.supplier.properties != null && this.supplier.properties.operationMode != null && this.supplier.properties.operationMode.defaultValue != null && Util.checkOperationMode(this.qrCode.operationMode, this.supplier.properties.operationMode.defaultValue)) {
                        operationMode = this.supplier.properties.operationMode.defaultValue;
                    }
                }
            }

            ArrayList<ProductSession> productSessions = ProductSession.getProductSessions(getApplicationContext());
            ProductSession productSession = ProductSession.getProductSession(productSessions, supplier.organizationID, partner != null ? partner.organizationID : null);

            // The saved cart's subscription product goes to setOperationMode, which hands it to
            // the menu in Subscription mode.
            if (productSession != null && productSession.operationMode != null && productSession.productList != null && productSession.productList.size() > 0) {
                if (!productSession.operationMode.equals("")) {
                    operationMode = productSession.operationMode;
                    product = productSession.subscription;
                }
            }

            setOperationMode(operationMode, product);

            // The selector opens by itself only when no existing order is being edited and no mode
            // could be chosen above.
            if (articleOrderRequestID == null || articleOrderRequestID.equals(0)) {
                if ((orderRequest == null) || orderRequest != null && orderRequest.articleOrderRequestID == null) {
                    if (operationMode == null) {
                        showOperationModeSelector();
                    }
                }
            }
        }

        final RatingBar rb_ratingbar = (RatingBar) findViewById(R.id.rb_ratingbar);

        // A missing rating resets the bar to 0 instead of keeping the layout's value.
        if (supplier != null && supplier.rating != null) {
            rb_ratingbar.setRating(supplier.rating.value);
        } else {
            rb_ratingbar.setRating(0);
        }

        // The first attachment becomes the header image, with placeholder and error drawables
        // covering loading and failure. displayGallery shows all attachments.
        if (supplier != null && supplier.attachments != null && supplier.attachments.size() > 0) {

            Picasso.get().load(supplier.attachments.get(0).filePath).fit().centerCrop().error(R.drawable.reservation_image).placeholder(R.drawable.progress_animation).into(iv_image);
        }

        // The open-order check also requests vouchers, which needs supplier.organizationID; that
        // ID is known at this point.
        if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
            checkOpenedOrders(0);
        }

        // setOperationMode has already redrawn the bar when a mode was set, and this call also
        // redraws it when no mode was chosen.
        populateBottomBarButtons();

        stopShimmer();

        // An opened order handed over by reloadActivity is opened straight away when its mode is
        // the Order mode.
        if (openedOrder != null && openedOrder.operationMode != null && openedOrder.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
            this.orderRequest = openedOrder;
            openOrder();
        }

        checkPrivileges();

        // When the supplier's display mode asks for categories first, the category popup opens,
        // anchored on the first slot, as soon as the page is built.
        if (menu != null && supplier != null && supplier.properties != null && supplier.properties.displayMode != null && supplier.properties.displayMode.organization != null && supplier.properties.displayMode.organization.displayArticleCategoriesFirst) {
            showArticleCategoriesPopup(btn_first_button);
        }
    }

    private void populateBottomBarButtons() {

        // Positions 0 and 1 fill the first two slots, 2 the central FAB, and 3 and 4 the last two,
        // and a position without a definition hides its slot. setOperationMode calls this on every
        // change, so the mode icon and title follow operationMode.
        if (bottomBarButtons != null && bottomBarButtons.size() > 0) {
            bottom_app_bar.setVisibility(View.VISIBLE);
        } else {
            bottom_app_bar.setVisibility(View.GONE);
        }

        populateBottomBarButton(getBottomBarButtonByPosition(0), btn_first_button);
        populateBottomBarButton(getBottomBarButtonByPosition(1), btn_second_button);
        populateBottomBarFAB(getBottomBarButtonByPosition(2), fab);
        populateBottomBarButton(getBottomBarButtonByPosition(3), btn_third_button);
        populateBottomBarButton(getBottomBarButtonByPosition(4), btn_fourth_button);
    }

    private void populateBottomBarFAB(BottomBarButton bottomBarButton, View view) {

        // The FAB shows an icon for each button type and uses the Order mode icon while no mode is
        // set. toolbox shows the FAB without setting an icon, and an unknown buttonID leaves
        // visibility untouched.
        if (bottomBarButton != null) {
            switch (bottomBarButton.buttonID) {
                case BottomBarButtonEnum.operationMode:
                    view.setVisibility(View.VISIBLE);

                    if (operationMode != null) {
                        ((FloatingActionButton) view).setImageResource(OperationModeEnum.getSelectedIcon(operationMode));
                    } else {
                        ((FloatingActionButton) view).setImageResource(OperationModeEnum.getSelectedIcon(OperationModeEnum.Order.getOperationsMode()));
                    }
                    break;

                case BottomBarButtonEnum.book:
                    view.setVisibility(View.VISIBLE);
                    ((FloatingActionButton) view).setImageResource(R.drawable.ic_reservations);
                    break;

                case BottomBarButtonEnum.articleCategories:
                    view.setVisibility(View.VISIBLE);
                    ((FloatingActionButton) view).setImageResource(R.drawable.ic_menu_grid);
                    break;

                case BottomBarButtonEnum.callWaiter:
                    view.setVisibility(View.VISIBLE);
                    ((FloatingActionButton) view).setImageResource(R.drawable.ic_ring_bell);
                    break;

                case BottomBarButtonEnum.scanQr:
                    view.setVisibility(View.VISIBLE);
                    ((FloatingActionButton) view).setImageResource(R.drawable.ic_scan_qr);
                    break;

                case BottomBarButtonEnum.toolbox:
                    view.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void populateBottomBarButton(BottomBarButton bottomBarButton, View view) {

        // The slot is emptied first, so each call replaces the previous content instead of adding
        // to it.
        LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout rl = (RelativeLayout) view;
        rl.removeAllViews();

        if (bottomBarButton != null) {
            switch (bottomBarButton.buttonID) {
                case BottomBarButtonEnum.operationMode:
                    view.setVisibility(View.VISIBLE);
                    rl.addView(inflater.inflate(R.layout.item_organization_bottom_bar_button_operation_mode, null));
                    // The icon and title are looked up through the activity's findViewById after
                    // inflation, not within rl, so they bind to the first matching views in the
                    // activity's view tree.
                    operation_mode_icon = findViewById(R.id.operation_mode_icon);
                    operation_mode_title = findViewById(R.id.operation_mode_title);

                    if (operationMode != null) {

                        operation_mode_title.setVisibility(View.VISIBLE);
                        operation_mode_title.setText(OperationModeEnum.getName(operationMode));
                        operation_mode_icon.setBackgroundResource(OperationModeEnum.getSelectedIcon(operationMode));
                    }
                    break;

                case BottomBarButtonEnum.book:
                    view.setVisibility(View.VISIBLE);
                    rl.addView(inflater.inflate(R.layout.item_organization_bottom_bar_button_book, null));
                    break;

                case BottomBarButtonEnum.articleCategories:
                    view.setVisibility(View.VISIBLE);
                    rl.addView(inflater.inflate(R.layout.item_organization_bottom_bar_button_article_categories, null));
                    break;

                case BottomBarButtonEnum.callWaiter:
                    view.setVisibility(View.VISIBLE);
                    rl.addView(inflater.inflate(R.layout.item_organization_bottom_bar_button_call_waiter, null));
                    break;

                case BottomBarButtonEnum.scanQr:
                    view.setVisibility(View.VISIBLE);
                    rl.addView(inflater.inflate(R.layout.item_organization_bottom_bar_button_scan_qr, null));
                    break;

                case BottomBarButtonEnum.toolbox:
                    view.setVisibility(View.VISIBLE);
                    break;
                // An unknown buttonID leaves the slot empty but keeps its visibility.
                default:
                    break;
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * stopShimmer and startShimmer switch the body between visible and hidden together with the
     * shimmer animation.
     */
    private void stopShimmer() {

        cs_shimmer.stopShimmer();
        ll_body.setVisibility(View.VISIBLE);
    }

    private void startShimmer() {

        cs_shimmer.startShimmer();
        ll_body.setVisibility(View.GONE);
    }

    private void getTableDetails(Integer departmentID) {

        Retrofit retrofit = RetrofitClient.getClient(this);

        SupplierClient supplierClient = retrofit.create(SupplierClient.class);
        Map<String, String> baseHeaders = ApiHandler.getBaseHeader(this);

        // The host user's token is preferred, then the logged-in user's. An empty or missing token
        // leaves only the base headers.
        if (session != null) {
            User user = session.getHostUser();

            if (user == null) {
                user = session.getUser();
            }

            if (user != null && user.token != null && !user.token.equals("")) {
                baseHeaders.put("x-access-token", user.token);
            }
        }

        Call<BaseDialogResponse<Supplier, CustomDialog>> call = supplierClient.GetBranch(baseHeaders, departmentID, appOrganizationID);

        call.enqueue(new Callback<BaseDialogResponse<Supplier, CustomDialog>>() {

            @Override
            public void onResponse(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Response<BaseDialogResponse<Supplier, CustomDialog>> response) {

                setNetworkConnectivity(true);
                // A successful payload falls into four cases. The table already has an order and a
                // dialog, which offers to join. A dialog with the CreateTicket code offers to
                // create a ticket. Any other dialog is simply shown. No dialog completes the QR
                // code.
                if (response != null && response.body() != null && response.isSuccessful() && response.body().payload != null) {

                    // The table is dropped from qrCode before the dialog appears. The positive
                    // button asks to join that order ID, and the other two buttons only dismiss.
                    if (response.body().payload.articleOrderRequestID != null && response.body().dialog != null) {

                        if (qrCode != null) {
                            qrCode.departmentID = null;

                        }

                        dismissProgress();
                        showNotificationDialog(response.body().dialog.title,
                                response.body().dialog.message,
                                response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    requestPermissionToJoin(response.body().payload.articleOrderRequestID);
                                },
                                (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                }, (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                });

                    } else if (response.body().dialog != null) {

                        // Every button of the ticket dialog clears qrCode; the positive one first
                        // creates a ticket for the QR's organization with the table payload. The
                        // call passes null as its last listener.
                        if (response.body().dialog.code == DialogCodeEnum.CreateTicket.getDialogCode()) {

                            dismissProgress();
                            showNotificationDialog(response.body().dialog.title,
                                    response.body().dialog.message,
                                    response.body().dialog.image,
                                    response.body().dialog.gallery,
                                    response.body().dialog.positiveButton,
                                    response.body().dialog.neutralButton,
                                    response.body().dialog.negativeButton,
                                    (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        createTicket(qrCode.organizationID, response.body().payload);
                                        qrCode = null;
                                    },
                                    (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        qrCode = null;
                                    }, (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        qrCode = null;
                                    }, null);
                        } else {
                            dismissProgress();
                            showDialog(response.body().dialog);
                        }
                    } else {
                        // Without a dialog the table can be used directly, and completeQrCode
                        // folds it into qrCode.
                        completeQrCode(response.body().payload);
                    }
                } else if (response.errorBody() != null) {
                    // Progress ends before ApiHandler.isAuthenticated decides whether to show the
                    // retry dialog. The retry calls getTableDetails again with the same
                    // department, and any earlier alert is cancelled, so alertDialog holds one
                    // dialog at a time.
                    dismissProgress();
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    boolean isValidUser = ApiHandler.isAuthenticated(jObjError, Order.this);

                    if (isValidUser) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(Order.this).setTitle(res.getString(R.string.something_went_wrong)).setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost))).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            getTableDetails(departmentID);
                        }).setNegativeButton(R.string.close, (dialog, which) -> {
                            dialog.cancel();
                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                } else {
                    dismissProgress();
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Throwable t) {

                dismissProgress();

                // A NoConnectivityException only updates the connectivity flag. Other failures
                // offer a retry that repeats the same department request.
                if (t instanceof NoConnectivityException) {
                    setNetworkConnectivity(false);
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme).setTitle(res.getString(R.string.something_went_wrong)).setMessage(res.getString(R.string.no_internet_connection)).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                        dialog.cancel();
                        getTableDetails(departmentID);
                    }).setNegativeButton(R.string.close, (dialog, which) -> {
                        dialog.cancel();
                    }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    private void completeQrCode(Supplier supplier) {

        if (qrCode == null) {
            qrCode = new QRCode();
        }
        // The table response's mainOrganizationID becomes the QR's organization, and its title
        // becomes the table title. Its modes, when present, replace the QR's modes.
        qrCode.organizationID = supplier.mainOrganizationID;
        qrCode.departmentTitle = supplier.title;

        if (supplier.properties != null && supplier.properties.operationMode != null) {
            qrCode.operationMode = supplier.properties.operationMode.value;
        }

        setQrCode(qrCode);

        // A table with a default user logs that user into the session and updates the device token
        // before any reload.
        if (supplier.defaultUser != null) {
            session.setUser(supplier.defaultUser);
            updateFirebaseDeviceToken(this);
        }

        // Example: the page shows organization 5 and the table has mainOrganizationID 8, so the
        // page reloads for 8 with the QR. If mainOrganizationID is 5 but the table record's own
        // organizationID is 12, this test fails and progress ends; with a default user the page
        // then reloads for 5 and keeps the partner.
        if (qrCode != null && !qrCode.organizationID.equals(this.supplier.organizationID)) {

            reloadActivity(qrCode.organizationID, null, qrCode, null);
        } else {
            dismissProgress();

            if (supplier.defaultUser != null && !supplier.organizationID.equals(qrCode.organizationID)) {
                reloadActivity(qrCode.organizationID, partner, qrCode, null);
            }
        }
    }

    private void onClick(View v) {

        // Shares a plain-text invite through the system chooser: a subject line with the supplier
        // title and app name, then the site address followed by /en/place/, the organization ID, a
        // slash and Util.kebapCase of the title. Example: organization 42 gives
        // webSite/en/place/42/ followed by that result.
        if (supplier != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            String subject = "Join me at " + supplier.title + " with " + res.getString(R.string.app_name);
            String message = res.getString(R.string.webSite) + "/en/place/" + supplier.organizationID + "/" + Util.kebapCase(supplier.title);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, subject + "\n" + message);

            try {
                cxt.startActivity(Intent.createChooser(intent, "Share using"));
            } catch (Exception ex) {
                Log.e("RestaurantItemsAdapter", "Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * departmentID 0 means there is no table to load after the open-order check.
     */
    private void getSupplier(Integer organizationID) {
        getSupplier(organizationID, 0);
    }

    private void getSupplier(Integer organizationID, Integer departmentID) {

        Retrofit retrofit = RetrofitClient.getClient(this);

        SupplierClient supplierClient = retrofit.create(SupplierClient.class);
        Map<String, String> baseHeaders = ApiHandler.getBaseHeader(this);

        // The current time is sent as whole UTC seconds: getTime() gives milliseconds, and integer
        // division drops the remainder, so 123456789 ms becomes 123456.
        Call<Supplier> call = supplierClient.GetSupplierDetails(baseHeaders, organizationID, Util.dateAsUTC(new Date()).getTime() / 1000, appOrganizationID);

        call.enqueue(new Callback<Supplier>() {

            @Override
            public void onResponse(Call<Supplier> call, Response<Supplier> response) {

                setNetworkConnectivity(true);
                if (response.isSuccessful() && response.body() != null) {

                    // The response replaces supplier, rebuilds the UI and then checks open orders
                    // with the link's departmentID. A pending table loads after that check, or
                    // directly when the open-order request is skipped.
                    supplier = response.body();
                    populateUI();
                    checkOpenedOrders(0, departmentID);

                } else if (response.errorBody() != null) {

                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    // An error body with error 503 makes the page fall back to appOrganizationID's
                    // supplier when that ID is known. Other errors pass the supplier to
                    // ApiHandler.isAuthenticated, and a retry dialog appears when it returns true.
                    if (appOrganizationID != null && jObjError != null && jObjError.optInt("error", 0) == 503) {
                        getSupplier(appOrganizationID);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));

                        boolean isValidUser = ApiHandler.isAuthenticated(jObjError, Order.this, bundle);

                        if (isValidUser) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(Order.this).setTitle(res.getString(R.string.something_went_wrong)).setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost))).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getSupplier(organizationID);
                            }).setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {

                // A NoConnectivityException only updates the connectivity flag; other failures
                // show a toast.
                if (t instanceof NoConnectivityException) {
                    setNetworkConnectivity(false);
                } else {
                    Toast.makeText(Order.this, res.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void checkQrCode(String url) {
        // Parses the text into the qrCode field, replacing it even with null, before processing.
        qrCode = Util.getQrCode(url);
        processQrCode();
    }

    private void checkQrCode(QRCode qrCode) {
        processQrCode();
    }

    private void processQrCode() {

        // resumeOnCreation is set and progress is shown before any branch runs. With a null qrCode
        // the progress is dismissed at once.
        resumeOnCreation = true;
        showProgress("", "Loading...");

        if (qrCode != null) {

            // Typed codes carry a token. A bill invitation confirms the user to the bill, a
            // voucher check assigns a voucher, and a voucher invitation confirms membership. These
            // calls run in addition to the table handling below.
            if (qrCode != null && qrCode.type != null && qrCode.type.equals(QrCodeEnum.OrderRequestInvitation.getQrCode())) {
                confirmToBill(qrCode.token);
            } else if (qrCode != null && qrCode.type != null && qrCode.type.equals(QrCodeEnum.VoucherCheck.getQrCode())) {
                assignVoucher(qrCode.token);
            } else if (qrCode != null && qrCode.type != null && qrCode.type.equals(QrCodeEnum.VoucherInvitation.getQrCode())) {
                confirmVoucherMember(qrCode.token);
            }

            // Positive organization and department IDs load the table at once. Otherwise the QR is
            // pushed to the UI first, and a non-null departmentID still loads the table. Example:
            // organizationID null with departmentID 9 calls setQrCode and then getTableDetails(9).
            if (qrCode.organizationID != null && qrCode.departmentID != null && qrCode.organizationID > 0 && qrCode.departmentID > 0) {

                getTableDetails(qrCode.departmentID);
            } else {

                setQrCode(qrCode);
                if (qrCode.departmentID != null) {
                    getTableDetails(qrCode.departmentID);
                }
            }
        } else {
            dismissProgress();
        }
    }

    private void confirmToBill(String token) {

        Map<String, String> authorizeHeaders = ApiHandler.getAuthorizeHeader(this);

        // The invitation token is sent as the request key, with authorized headers.
        QrCodeConfirm request = new QrCodeConfirm();
        request.key = token;

        Retrofit retrofit = RetrofitClient.getClient(this);
        UserClient userClient = retrofit.create(UserClient.class);

        Call<BaseDialogResponse<OrderRequest, CustomDialog>> call = userClient.ConfirmUserToBill(authorizeHeaders, request);

        call.enqueue(new Callback<BaseDialogResponse<OrderRequest, CustomDialog>>() {

            @Override
            public void onResponse(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Response<BaseDialogResponse<OrderRequest, CustomDialog>> response) {

                setNetworkConnectivity(true);
                dismissProgress();
                if (response != null && response.body() != null && response.isSuccessful()) {

                    // Any successful reply refreshes open orders. The dialog's positive button
                    // reloads the page for the order's organization.
                    checkOpenedOrders(0);

                    if (response.body().dialog != null) {

                        showNotificationDialog(response.body().dialog.title,
                                response.body().dialog.message,
                                response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    reloadActivity(response.body().payload.organization.organizationID, null, null, null);
                                },
                                (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                }, (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                });
                    }
                } else if (response.errorBody() != null) {

                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    boolean isValidUser = ApiHandler.isAuthenticated(jObjError, Order.this);

                    if (isValidUser) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        // Both buttons of the error dialog only close it. The dialog is shown when
                        // the application's current activity is set.
                        alertDialog = new AlertDialog.Builder(Order.this).setTitle(res.getString(R.string.something_went_wrong)).setMessage(jObjError.optString("message", res.getString(R.string.connection_lost))).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                        }).setNegativeButton(R.string.close, (dialog, which) -> {
                            dialog.cancel();
                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                        if (applicationContext.getCurrentActivity() instanceof Activity) {
                            Activity activity = applicationContext.getCurrentActivity();
                            if (activity != null) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Throwable t) {

                dismissProgress();
                if (t instanceof NoConnectivityException) {
                    setNetworkConnectivity(false);
                } else {
                    Toast.makeText(Order.this, res.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * attemptNo counts retries from 0. The one-argument form passes departmentID 0, meaning no
     * pending table.
     */
    private void checkOpenedOrders(int attemptNo) {
        checkOpenedOrders(attemptNo, 0);
    }

    private void checkOpenedOrders(int attemptNo, Integer departmentID) {

        // Open orders and vouchers are fetched only for a known user in user mode; a userTypeID of
        // 0 counts as unknown. A ticket's order keeps the ticket's pre-order, not an open one.
        if (user != null && user.userType != null && user.userType.userTypeID != 0 && Util.isUserMode(user.userType.userTypeID) && !ticketOrder) {

            // Vouchers are loaded together with open orders, so every refresh path also updates
            // the voucher count.
            getVouchers();

            Map<String, String> authorizeHeaders = ApiHandler.getAuthorizeHeader(this);

            Retrofit retrofit = RetrofitClient.getClient(this);
            ProductClient productClient = retrofit.create(ProductClient.class);

            // The organization argument is null on the main organization's page or when
            // organizationID is null, and organizationID otherwise.
            Call<List<OrderRequest>> call = productClient.UserOpenedOrderRequests(authorizeHeaders, organizationID != null && res.getString(R.string.mainOrganizationID) != null && organizationID.equals(Integer.valueOf(res.getString(R.string.mainOrganizationID))) ? null : organizationID);

            // One request runs at a time: an earlier call stored under the checkOpenedOrders key
            // is cancelled before this one replaces it. The cancelled call's failure and error
            // branches then skip their retries through isCanceled.
            if (calls != null && calls.containsKey("checkOpenedOrders")) {

                Call prevCall = calls.get("checkOpenedOrders");

                if (!prevCall.isCanceled()) {
                    prevCall.cancel();
                }
            }

            calls.put("checkOpenedOrders", call);

            call.enqueue(new Callback<List<OrderRequest>>() {

                @Override
                public void onResponse(Call<List<OrderRequest>> call, Response<List<OrderRequest>> response) {

                    setNetworkConnectivity(true);
                    if (response.isSuccessful() && response.body() != null) {

                        if (response.body().size() > 0) {

                            try {

                                // Util.getOrderRequest picks an order for the Order mode from the
                                // list. The null checks below cover the case where it returns
                                // none.
                                orderRequest = Util.getOrderRequest(response.body(), OperationModeEnum.Order.getOperationsMode());

                                if (orderRequest != null && (qrCode == null || (qrCode != null && ((qrCode.departmentID == null || (qrCode.departmentID != null && orderRequest.department != null && (qrCode.departmentID != orderRequest.department.organizationID && qrCode.organizationID != null && orderRequest.organization != null && qrCode.organizationID != orderRequest.organization.organizationID))))))) {

                                    // With no QR, or a QR without a table, the open order's table,
                                    // organization and titles become the QR context, and its mode
                                    // becomes operationMode. setQrCode then pushes both to the
                                    // menu and the bottom bar.
                                    if (qrCode == null) {
                                        qrCode = new QRCode();
                                    }
                                    qrCode.departmentID = orderRequest.department != null ? orderRequest.department.organizationID : null;
                                    qrCode.organizationID = orderRequest.organization != null ? orderRequest.organization.organizationID : null;
                                    qrCode.departmentTitle = orderRequest.department != null ? orderRequest.department.title : null;
                                    qrCode.title = orderRequest.organization != null ? orderRequest.organization.title : null;
                                    operationMode = orderRequest.operationMode;
                                    setQrCode(qrCode);
                                }
                                rl_existingOrder.setVisibility(View.VISIBLE);
                                btn_existingOrder.setOnClickListener(view -> {
                                    // The open-order button decides at click time. A single
                                    // Order-mode order is opened: on the main page the activity
                                    // reloads into that order's organization, and populateUI opens
                                    // it as openedOrder; elsewhere it opens directly. Several
                                    // orders, or an order in another mode, open
                                    // OrderHistoryQuickView with the whole list.
                                    if (response.body().size() == 1 && response.body().get(0) != null && response.body().get(0).operationMode != null && response.body().get(0).operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {

                                        if (organizationID != null && res.getString(R.string.mainOrganizationID) != null && !Integer.valueOf(res.getString(R.string.mainOrganizationID)).equals(0) && organizationID.equals(Integer.valueOf(res.getString(R.string.mainOrganizationID)))) {

                                            reloadActivity(response.body().get(0).organization.organizationID, null, null, response.body().get(0));
                                        } else {

                                            orderRequest = response.body().get(0);
                                            openOrder();
                                        }
                                    } else {
                                        Intent intent = new Intent(cxt, OrderHistoryQuickView.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Bundle bundle = new Bundle();
                                        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                                        bundle.putBinder("partner", new ObjectWrapperForBinder(null));
                                        bundle.putBinder("openedOrderList", new ObjectWrapperForBinder(response.body()));
                                        bundle.putBinder("parentContext", new ObjectWrapperForBinder(cxt));
                                        intent.putExtras(bundle);

                                        startActivityForResult(intent, ActivityRequestCode.OrderHistoryQuickView.getActivityRequestCode());
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // With no open orders, both order fields are cleared and the button is
                            // hidden, and then any pending table from the link is loaded.
                            orderRequest = null;
                            openedOrder = null;
                            rl_existingOrder.setVisibility(View.GONE);

                            if (departmentID != null && departmentID > 0) {
                                getTableDetails(departmentID);
                            }
                        }

                        // The floating panel shows the open order's table title. The expanded
                        // panel pops up only the first time; later refreshes leave it as the user
                        // left it.
                        if (orderRequest != null) {
                            rl_floating_panel.setVisibility(View.VISIBLE);
                            rl_floating_order_icon.setVisibility(View.VISIBLE);
                            tv_floating_order_text.setText(String.format("You have an open order on %s", orderRequest.department.title));

                            if (!floatingOrderPanelShown) {
                                rl_floating_order_panel.setVisibility(View.VISIBLE);
                                floatingOrderPanelShown = true;
                            }

                        } else {
                            // Without an order, the outer panel is hidden only if the voucher
                            // panel is not showing either, which matches the rule in getVouchers.
                            rl_floating_order_icon.setVisibility(View.GONE);
                            rl_floating_order_panel.setVisibility(View.GONE);

                            if (!rl_voucher_panel.isShown()) {
                                rl_floating_panel.setVisibility(View.GONE);
                            }
                        }
                    } else if (response.errorBody() != null) {

                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if (jObjError != null) {

                            // A 403 logs the user out of the session, so later checkOpenedOrders
                            // calls skip the request.
                            if (jObjError.optInt("error", 0) == 403) {
                                user = null;
                                session.clearUser();
                            }
                        }

                        // The retry is scheduled only while attemptNo is below the
                        // R.integer.attemptNo limit. The delay grows linearly: with
                        // attemptInterval at 1000, attempts 0, 1 and 2 wait 1000, 2000 and 3000
                        // ms. The runnable is registered under one key in runnableMap, so a later
                        // schedule for the same key goes through Util.setRunnable again.
                        if (!call.isCanceled() && attemptNo < res.getInteger(R.integer.attemptNo)) {
                            handler.postDelayed(Util.setRunnable(runnableMap, "checkOpenedOrdersRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    checkOpenedOrders(attemptNo + 1);
                                }
                            }), (attemptNo + 1) * attemptInterval);
                        }
                    } else {
                        orderRequest = null;
                        openedOrder = null;
                        rl_existingOrder.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<List<OrderRequest>> call, Throwable t) {

                    // A cancelled call, such as one replaced by a newer request, neither changes
                    // the connectivity flag nor retries.
                    if (!call.isCanceled()) {

                        if (t instanceof NoConnectivityException) {
                            setNetworkConnectivity(false);
                        }

                        // Failures retry with the same growing delay as the error branch above,
                        // and a connectivity failure also marks the network as down.
                        if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                            handler.postDelayed(Util.setRunnable(runnableMap, "checkOpenedOrdersRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    checkOpenedOrders(attemptNo + 1);
                                }
                            }), (attemptNo + 1) * attemptInterval);
                        }
                    }
                }
            });
        } else {
            // Accounts that skip the open-order request still get a pending table loaded.
            if (departmentID != null && departmentID > 0) {
                getTableDetails(departmentID);
            }
        }
    }

    private void setQrCode(QRCode qrCode) {

        // menu may not exist yet, during onCreate or when the supplier has no menu tab. The
        // fragment then receives qrCode when the adapter is built.
        if (menu != null) {
            menu.setQrCode(qrCode);
        }

        setOperationMode(operationMode); // Reset all buttons
    }

    private void openOrder() {

        // Requires an order with an ID; otherwise nothing happens.
        if (orderRequest != null && orderRequest.articleOrderRequestID != null) {
            getFullOrder();
        }
    }

    private void getFullOrder() {

        // Progress stays up during the request and is dismissed after either response branch or on
        // failure.
        showProgress("", "Loading...");
        Map<String, String> authorizeHeaders = ApiHandler.getAuthorizeHeader(this);

        Retrofit retrofit = RetrofitClient.getClient(this);
        ProductClient productClient = retrofit.create(ProductClient.class);

        Call<OrderRequest> call = productClient.GetOrder(authorizeHeaders, orderRequest.articleOrderRequestID);

        call.enqueue(new Callback<OrderRequest>() {

            @Override
            public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {

                setNetworkConnectivity(true);
                if (response != null && response.body() != null && response.isSuccessful()) {

                    // The full order replaces orderRequest. It is passed to OperationMode with
                    // supplier, partner, its detail lines and dineInPaymentMode set; an order
                    // without detail lines opens nothing.
                    orderRequest = response.body();

                    Intent intent = new Intent(getApplicationContext(), OperationMode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("dineInPaymentMode", true);

                    Bundle bundle = new Bundle();
                    bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));

                    if (partner != null) {
                        bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
                    }
                    bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));

                    if (orderRequest != null && orderRequest.articleOrderRequestDetails != null && orderRequest.articleOrderRequestDetails.size() > 0) {

                        bundle.putBinder("productList", new ObjectWrapperForBinder(orderRequest.articleOrderRequestDetails));
                        intent.putExtras(bundle);

                        startActivityForResult(intent, ActivityRequestCode.OperationMode.getActivityRequestCode());
                    }
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    boolean isValidUser = ApiHandler.isAuthenticated(jObjError, Order.this);

                    if (isValidUser) {
                        Toast.makeText(Order.this, jObjError.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<OrderRequest> call, Throwable t) {

                dismissProgress();
                if (t instanceof NoConnectivityException) {
                    setNetworkConnectivity(false);
                } else {
                    Toast.makeText(Order.this, res.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setLocation(android.location.Location location) {

        if (places != null) {
            places.setLocation(location);
        }
    }

    @Override
    public void onBackPressed() {

        // Back has three outcomes. When a partner is set and the supplier differs from it, the
        // page returns to the partner, and the QR's partner IDs move into its organization and
        // department fields and are then cleared. Otherwise, with organizationID set and a nonzero
        // main ID, another organization reloads the main one, while the main one finishes and
        // moves the task back. Example: main ID 1, organizationID 8 and no partner give
        // reloadActivity(1, null, null, null).
        if (partner != null && partner.organizationID != null && supplier != null && supplier.organizationID != null && !supplier.organizationID.equals(partner.organizationID)) {

            if (this.qrCode != null) {
                this.qrCode.organizationID = this.qrCode.partnerID;
                this.qrCode.departmentID = this.qrCode.partnerDepartmentID;
                this.qrCode.partnerID = null;
                this.qrCode.partnerDepartmentID = null;
            }
            reloadActivity(partner.organizationID, null, this.qrCode, null);
        } else if (organizationID != null && res.getString(R.string.mainOrganizationID) != null && !Integer.valueOf(res.getString(R.string.mainOrganizationID)).equals(0)) {

            if (!organizationID.equals(Integer.valueOf(res.getString(R.string.mainOrganizationID)))) {
                reloadActivity(Integer.valueOf(res.getString(R.string.mainOrganizationID)), null, null, null);
            } else {
                finish();
                moveTaskToBack(true);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onSilentRefresh(UserNotification userNotification) {
        super.onSilentRefresh(userNotification);
        // Silent refreshes and hard reloads both rerun the open-order check from attempt 0.
        checkOpenedOrders(0);
    }

    @Override
    public void onHardReload() {
        super.onHardReload();
        checkOpenedOrders(0);
    }

    @Override
    public void orderClosed(int departmentID) {

        super.orderClosed(departmentID);

        // NLServiceReceiver passes the closed order's organization ID here, so it is compared with
        // the QR code's organizationID.
        if (qrCode != null && qrCode.organizationID != null && qrCode.organizationID.equals(departmentID)) {
            qrCode.departmentID = null;
            qrCode.departmentTitle = null;

            getTableDetails(departmentID);
        }
    }

    public void openTableReservation(View view) {

        // Opens the table reservation screen with the supplier, partner and allProducts. The
        // reservation type here is location, while the bookMode path in onActivityResult uses
        // service.
        Intent intent = new Intent(cxt, ReservationDepartments.class);

        Bundle bundle = new Bundle();
        bundle.putBinder("products", new ObjectWrapperForBinder(allProducts));
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));

        if (partner != null) {
            bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
        }

        intent.putExtras(bundle);
        intent.putExtra("reservationTypeID", ReservationTypeEnum.location);
        startActivityForResult(intent, ActivityRequestCode.ReservationDepartments.getActivityRequestCode());
    }

    private BaseInterface<ArticleCategory> getArticleCategoryChangedListener() {

        // Only onSelect does any work: it records the menu's category so the next popup can mark
        // it.
        BaseInterface<ArticleCategory> listener = new BaseInterface<ArticleCategory>() {

            @Override
            public void updateData() {

            }

            @Override
            public void onSelect(ArticleCategory articleCategory) {
                selectedArticleCategory = articleCategory;
            }
        };

        return listener;
    }

    private OnProductListChangedListener getProductListChangedListener() {

        // Only onUpdateQuantity does any work: it keeps the basket button and totals in step with
        // the menu's cart.
        OnProductListChangedListener listener = new OnProductListChangedListener() {

            @Override
            public void onChanged() {

            }

            @Override
            public void onUpdateQuantity(int itemCount, Float value) {

                updateQuantity(itemCount, value);
            }

            @Override
            public void onChangeProductList(List productList) {

            }
        };

        return listener;
    }

    public void onCallWaiterClicked(View view) {
        // Calling a waiter needs a table. Without a QR, or with departmentID null or 0, the
        // scanner opens instead; otherwise the button is disabled while the request runs.
        if (qrCode != null) {
            if (qrCode.departmentID == null || qrCode.departmentID == 0) {
                scanQrCode();
            } else {
                view.setEnabled(false);
                CallWaiter(view, qrCode);
            }
        } else {
            scanQrCode();
        }
    }

    public void displayGallery(View view) {

        ArrayList<String> imagePaths = new ArrayList<>();

        // All attachment paths go to the fullscreen slider. With no attachments nothing opens.
        if (supplier != null && supplier.attachments != null && supplier.attachments.size() > 0) {

            for (Attachment attachment : supplier.attachments) {
                imagePaths.add(attachment.filePath);
            }

            Intent intent = new Intent(this, ImageSliderFullscreen.class);

            Bundle bundle = new Bundle();
            bundle.putBinder("imagePaths", new ObjectWrapperForBinder(imagePaths));

            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    public void openBasket(View view) {

        // Collects the page state for OperationMode: supplier, partner, orderRequest, the QR as
        // JSON, the mode, the due date and the delivery address.
        Intent intent = new Intent(cxt, OperationMode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));

        if (partner != null) {
            bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
        }

        if (orderRequest != null) {
            bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
        }
        // The saved cart, not this.productList, decides whether the basket opens. An empty or
        // missing cart opens nothing, and the binder extras are attached only when the cart is not
        // empty.
        ArrayList<ArticleOrderRequestDetails> productList = session.getProductList(supplier.organizationID, partner != null ? partner.organizationID : null);

        intent.putExtra("addItemsOnExistingOrder", addItemsOnExistingOrder);

        if (qrCode != null) {
            intent.putExtra("qrCode", new Convert().toJSONElement(qrCode, QRCode.class));
        }

        if (operationMode != null && !operationMode.equals("")) {
            intent.putExtra("operationMode", operationMode);
        }

        // The due date goes as a binder extra in the bundle, so it reaches OperationMode only when
        // the bundle is attached.
        if (dueDate != null) {
            bundle.putBinder("dueDate", new ObjectWrapperForBinder(dueDate));
        }

        if (deliveryAddress != null) {
            intent.putExtra("deliveryAddress", new Convert().toJSONElement(deliveryAddress, UserAddress.class));
        }

        // The existing order ID is added only for employees with a positive ID.
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
            if (articleOrderRequestID != null && articleOrderRequestID > 0) {
                intent.putExtra("articleOrderRequestID", articleOrderRequestID);
            }
        }

        if (productList != null && productList.size() > 0) {

            bundle.putBinder("productList", new ObjectWrapperForBinder(productList));
            intent.putExtras(bundle);

            showProgress("", "Loading...");
            startActivityForResult(intent, ActivityRequestCode.OperationMode.getActivityRequestCode());
        }
    }

    public void updateQuantity(int itemCount, Float value) {

        // Example: itemCount 3 and value 12.5 with currency code X show "3 items" and "12.5 X",
        // and itemCount 1 shows "1 item". Zero hides the basket and both labels. A negative count
        // hides the basket and leaves the labels unchanged.
        if (itemCount > 0) {
            btnBasket.setVisibility(View.VISIBLE);
        } else {
            btnBasket.setVisibility(View.GONE);
        }

        // The two positive branches differ only in that the second makes the labels visible before
        // filling them.
        if (itemCount > 0 && cart_item_count.getVisibility() == View.VISIBLE) {
            cart_item_count.setText(String.format("%s item%s", itemCount, itemCount <= 1 ? "" : "s"));
            cart_value.setText(String.format("%s %s", value == null ? "" : value, supplier != null && supplier.currency != null ? supplier.currency.code : ""));
        } else if (itemCount > 0 && cart_item_count.getVisibility() == View.GONE) {
            cart_item_count.setVisibility(View.VISIBLE);
            cart_value.setVisibility(View.VISIBLE);
            cart_item_count.setText(String.format("%s item%s", itemCount, itemCount <= 1 ? "" : "s"));
            cart_value.setText(String.format("%s %s", value == null ? "" : value, supplier != null && supplier.currency != null ? supplier.currency.code : ""));
        } else if (itemCount == 0) {
            cart_item_count.setVisibility(View.GONE);
            cart_value.setVisibility(View.GONE);
            cart_item_count.setText("");
            cart_value.setText(String.format("%s %s", value == null ? "" : value, supplier != null && supplier.currency != null ? supplier.currency.code : ""));
        }
    }

    private void CallWaiter(View v, QRCode qrCode) {

        // The request carries the QR's table and organization, and the user's ID, or null when no
        // one is logged in.
        CallWaiterRequest callWaiterRequest = new CallWaiterRequest();

        callWaiterRequest.departmentID = qrCode.departmentID;
        callWaiterRequest.organizationID = qrCode.organizationID;
        callWaiterRequest.userID = user != null ? user.userID : null;

        Retrofit retrofit = RetrofitClient.getClient(cxt);
        OrganizationClient organizationClient = retrofit.create(OrganizationClient.class);

        Call<CallWaiterResponse> call = organizationClient.CallWaiter(ApiHandler.getBaseHeader(cxt), callWaiterRequest);

        call.enqueue(new Callback<CallWaiterResponse>() {
            @Override
            public void onResponse(Call<CallWaiterResponse> call, Response<CallWaiterResponse> response) {
                // A successful call re-enables the button and confirms with a toast.
                if (response.isSuccessful()) {
                    Toast.makeText(cxt, "Waiter was notified.", Toast.LENGTH_SHORT).show();
                    v.setEnabled(true);
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    Bundle bundle = new Bundle();
                    bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));

                    boolean isValidUser = ApiHandler.isAuthenticated(jObjError, cxt, bundle);

                    if (isValidUser) {
                        Toast.makeText(cxt, jObjError.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    v.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<CallWaiterResponse> call, Throwable t) {
                Toast.makeText(cxt, getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public ArticleCategory getArticleCategory(List<ArticleCategory> articleCategories, Integer articleCategoryID, ArticleCategory parent) {

        // Depth-first search over visible categories; a hidden category is skipped together with
        // its whole subtree. The match gets parent set to the category it was found under, or null
        // at the top level. A null ID returns null. Example: searching the tree A > B > C for C
        // returns C with parent B.
        if (articleCategoryID != null) {
            for (ArticleCategory articleCategory : articleCategories) {
                if (articleCategory.isVisible) {

                    if (articleCategory.articleCategoryID.equals(articleCategoryID)) { //Found

                        articleCategory.parent = parent;
                        return articleCategory;
                    } else if (articleCategory.children != null && articleCategory.children.size() > 0) {

                        ArticleCategory result = getArticleCategory(articleCategory.children, articleCategoryID, articleCategory);

                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
        }

        return null;
    }

    public ArticleCategory updateArticleCategoriesOnTwoLevelsOnly(ArticleCategory articleCategory) {

        // Rebuilds articleCategory.children in place from a clone and returns the same object.
        // Each visible child stays, with all its visible descendants flattened into its own
        // children list. A child is kept when no mode is set, when it lists no modes, or when
        // Util.checkOperationModeObject accepts the mode. Example: R > X > Y > Z becomes R > X
        // with X.children = [Y, Z].
        if (articleCategory != null && articleCategory.children != null) {

            ArticleCategory articleCategoryClone = articleCategory.cloneObject();
            articleCategory.children.clear();

            for (ArticleCategory child : articleCategoryClone.children) {

                if (child.isVisible) {

                    if (child.children != null && child.children.size() > 0) {
                        child.children = joinArticleCategoriesDescendants(new ArrayList<>(), child.children);
                    }

                    if (operationMode != null && !operationMode.equals("") && child.operationModes != null && child.operationModes.size() > 0) {

                        if (Util.checkOperationModeObject(child.operationModes, operationMode)) {
                            articleCategory.children.add(child);
                        }
                    } else {
                        articleCategory.children.add(child);
                    }
                }
            }
        }

        return articleCategory;
    }

    public List<ArticleCategory> joinArticleCategoriesDescendants(List<ArticleCategory> result, List<ArticleCategory> children) {

        // Appends in pre-order: each visible category is cloned with its children emptied and
        // added before its descendants. A category rejected by the mode check is left out together
        // with all its descendants, and hidden ones are skipped with their subtrees. Example: [Y >
        // Z > W] gives [Y, Z, W]; if Z is rejected the result is [Y].
        for (ArticleCategory child : children) {

            if (child.isVisible) {

                ArticleCategory articleCategoryClone = child.cloneObject();

                if (articleCategoryClone.children != null) {
                    articleCategoryClone.children.clear();
                }

                boolean allowAddToList = true;

                if (operationMode != null && !operationMode.equals("") && articleCategoryClone.operationModes != null && articleCategoryClone.operationModes.size() > 0) {

                    if (Util.checkOperationModeObject(articleCategoryClone.operationModes, operationMode)) {
                        result.add(articleCategoryClone);
                    } else {
                        allowAddToList = false;
                    }
                } else {
                    result.add(articleCategoryClone);
                }

                if (child.children != null && child.children.size() > 0 && allowAddToList) {
                    result = joinArticleCategoriesDescendants(result, child.children);
                }
            }
        }

        return result;
    }

    private void showOperationModeSelector() {

        // Seeds the dialog with the current mode, the due date, a clone of the QR, the partner as
        // external location, and the order being edited. The delivery address falls back to the
        // user's saved address.
        operationModeSelectorDialog = OperationModeSelectorDialog.newInstance();
        operationModeSelectorDialog.supplier = supplier;
        operationModeSelectorDialog.operationModeSelector = new OperationModeSelector();

        operationModeSelectorDialog.operationModeSelector.operationMode = operationMode;
        operationModeSelectorDialog.selectedDate = dueDate;
        operationModeSelectorDialog.operationModeSelector.deliveryAddress = this.deliveryAddress != null ? this.deliveryAddress : user != null && user.deliveryAddress != null ? user.deliveryAddress : null;
        operationModeSelectorDialog.operationModeSelector.qrCode = this.qrCode != null ? this.qrCode.cloneObject() : null;

        operationModeSelectorDialog.operationModeSelector.externalLocation.organization = partner != null ? partner : null;

        // The order ID comes from orderRequest when it has one, and otherwise from the employee
        // extra.
        operationModeSelectorDialog.articleOrderRequestID = orderRequest != null && orderRequest.articleOrderRequestID != null ? orderRequest.articleOrderRequestID : articleOrderRequestID;
        operationModeSelectorDialog.mListener = new OnAdapterItemChangedListener<OperationModeSelector>() {
            @Override
            public void onItemChanged(OperationModeSelector operationModeSelector, int position, boolean isSelected) {

                // A confirmed choice copies mode, date, address and QR back, applies the mode with
                // the chosen subscription, and processes the QR again so a selected table loads.
                // The dialog closes in either case.
                if (operationModeSelector != null) {
                    operationMode = operationModeSelector.operationMode;
                    dueDate = operationModeSelector.dueDate;
                    deliveryAddress = operationModeSelector.deliveryAddress;
                    qrCode = operationModeSelector.qrCode;

                    setOperationMode(operationModeSelector.operationMode, operationModeSelector.subscription);
                    checkQrCode(qrCode);
                }
                operationModeSelectorDialog.dismiss();
            }

            @Override
            public void onItemHighlight(OperationModeSelector item, int position, OperationModeSelector previousItem) {

            }
        };

        operationModeSelectorDialog.show(getSupportFragmentManager(), OPERATION_MODE_SELECTOR_DIALOG);
    }

    private void executeBottomBarButton(BottomBarButton bottomBarButton, View view) {

        if (bottomBarButton != null) {
            switch (bottomBarButton.buttonID) {
                case BottomBarButtonEnum.operationMode:

                    // The mode can change only while no existing order is being edited:
                    // articleOrderRequestID null or 0, and no orderRequest with an ID. Otherwise
                    // the tap does nothing.
                    if ((articleOrderRequestID == null || articleOrderRequestID.equals(0)) && (orderRequest == null || orderRequest != null && orderRequest.articleOrderRequestID == null)) {
                        showOperationModeSelector();
                    }
                    break;

                case BottomBarButtonEnum.book:
                    openTableReservation(view);
                    break;

                case BottomBarButtonEnum.articleCategories:
                    showArticleCategoriesPopup(view);
                    break;

                case BottomBarButtonEnum.callWaiter:
                    onCallWaiterClicked(view);
                    break;

                case BottomBarButtonEnum.scanQr:
                    scanQrCode();
                    break;

                // toolbox and scanQr both open the scanner.
                case BottomBarButtonEnum.toolbox:
                    scanQrCode();
                    break;

                default:
                    break;
            }
        }
    }

    private OrderRequest getOrderRequest() {

        // Creates the order lazily, with supplier clones as both organization and department, and
        // returns a clone.
        if (orderRequest == null) {
            orderRequest = new OrderRequest();
            orderRequest.organization = supplier.cloneObject();
            orderRequest.department = supplier.cloneObject();
        }

        return orderRequest.cloneObject();
    }

    private BottomBarButton getBottomBarButtonByPosition(int position) {

        if (bottomBarButtons != null && bottomBarButtons.size() > 0) {

            // Returns the first button with the given position; a later entry with the same
            // position is never used.
            for (BottomBarButton bottomBarButton : bottomBarButtons) {

                if (bottomBarButton.position == position) {
                    return bottomBarButton;
                }
            }
        }
        return null;
    }

    /**
     * Public handlers for the five slots: positions 0 and 1, the FAB as 2, then 3 and 4, matching
     * populateBottomBarButtons.
     */
    public void onFirstButtonClicked(View view) {

        executeBottomBarButton(getBottomBarButtonByPosition(0), view);
    }

    public void onSecondButtonClicked(View view) {

        executeBottomBarButton(getBottomBarButtonByPosition(1), view);
    }

    public void onFloatingButtonClicked(View view) {

        executeBottomBarButton(getBottomBarButtonByPosition(2), view);
    }

    public void onThirdButtonClicked(View view) {

        executeBottomBarButton(getBottomBarButtonByPosition(3), view);
    }

    public void onFourthButtonClicked(View view) {

        executeBottomBarButton(getBottomBarButtonByPosition(4), view);
    }

    /**
     * Mode changes without a subscription product pass null for it.
     */
    private void setOperationMode(String operationMode) {
        setOperationMode(operationMode, null);
    }

    @SuppressLint("RestrictedApi")
    private void setOperationMode(String operationMode, Product product) {

        // The previous mode is kept so that the category popup is rebuilt only when the mode
        // actually changed.
        String operationModePrevious = this.operationMode;
        this.operationMode = operationMode;

        // The bottom bar is redrawn before the menu is touched, so the mode icon updates even when
        // the menu is left unchanged.
        populateBottomBarButtons();

        // The menu reloads only for a non-null mode that differs from the menu's own, and the due
        // date goes with it. In Subscription mode the product becomes the menu's relatedArticle. A
        // null mode leaves the menu as it is.
        if (menu != null && operationMode != null && (menu.operationMode == null || (!menu.operationMode.equals(operationMode)))) {
            menu.operationMode = operationMode;
            menu.dueDate = dueDate;

            if (operationMode.equals(OperationModeEnum.Subscription.getOperationsMode())) {
                menu.relatedArticle = product;
            }

            menu.reloadOrganizationMenu();
        }

        // Cleared on every call, so the next popup filters categories with the current mode.
        firstArticleCategory = null;

        // The previous mode may be null while the popup is shown; null counts as a change when a
        // mode is now set.
        if (articleCategorySelectorPopup != null && articleCategorySelectorPopup.isShown() && (operationModePrevious == null ? operationMode != null : !operationModePrevious.equals(operationMode))) {
            articleCategorySelectorPopup.dismiss();
            showArticleCategoriesPopup(btn_first_button);
        }
    }

    public void showVouchers(View view) {

        Intent intent = new Intent(this, Vouchers.class);

        // Opens the voucher list for this organization, with Discount and Loyalty categories and
        // the category selector shown.
        intent.putExtra("organizationID", supplier.organizationID);
        intent.putExtra("closeOnSelect", false);
        intent.putExtra("hideVoucherCategorySelector", false);
        intent.putExtra("voucherCategoryIDs", new int[]{VoucherCategoryEnum.Discount.getVoucherCategory(), VoucherCategoryEnum.Loyalty.getVoucherCategory()});
        intent.putExtra("title", "");

        showProgress("", "Loading...");
        startActivityForResult(intent, ActivityRequestCode.VoucherSelect.getActivityRequestCode());
    }

    /**
     * Switches the expanded open-order panel between shown and hidden. Visibility of the outer
     * panel is left to checkOpenedOrders and getVouchers.
     */
    public void toggleFloatingPanel(View view) {

        if (rl_floating_order_panel.isShown()) {
            rl_floating_order_panel.setVisibility(View.GONE);
        } else {
            rl_floating_order_panel.setVisibility(View.VISIBLE);
        }
    }

    private void getVouchers() {

        // Counts Discount vouchers for the supplier. A non-empty list shows the voucher panel with
        // the count. An empty or unsuccessful reply hides it, and hides the outer panel only when
        // the open-order panel is not showing. Network failures leave the panels as they are.
        if (supplier != null && supplier.organizationID != null) {

            Map<String, String> authorizeHeaders = ApiHandler.getAuthorizeHeader(this);

            Retrofit retrofit = RetrofitClient.getClient(this);
            UserClient userClient = retrofit.create(UserClient.class);

            Call<List<Voucher>> call = userClient.GetVouchers(authorizeHeaders, supplier.organizationID, VoucherCategoryEnum.Discount.getVoucherCategory(), true, "DESC", null, null);

            call.enqueue(new Callback<List<Voucher>>() {

                @Override
                public void onResponse(Call<List<Voucher>> call, Response<List<Voucher>> response) {

                    if (response != null && response.body() != null && response.isSuccessful()) {

                        if (response.body().size() > 0) {
                            rl_floating_panel.setVisibility(View.VISIBLE);
                            rl_voucher_panel.setVisibility(View.VISIBLE);
                            tv_vouchers_count.setVisibility(View.VISIBLE);
                            tv_vouchers_count.setText(String.format("%s", response.body().size()));
                        } else {
                            rl_voucher_panel.setVisibility(View.GONE);

                            if (!rl_floating_order_panel.isShown()) {
                                rl_floating_panel.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        rl_voucher_panel.setVisibility(View.GONE);

                        if (!rl_floating_order_panel.isShown()) {
                            rl_floating_panel.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<Voucher>> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Builds all fragments once, in its constructor, from supplier.tabTypes and serves them by
     * index. Tab order follows the order of entries in supplier.tabTypes, not the order of the
     * checks.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Parallel lists: index i holds the fragment and the title of page i, and addFrag fills
         * both together.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the
            // resumed state; the other pages stop at started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            // One Bundle is shared as arguments by every fragment. Latitude and longitude are
            // whatever the location listener stored by the time populateUI runs.
            Bundle bundle = new Bundle();
            bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));

            if (partner != null) {
                bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
            }

            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);

            TabType tabType1 = Util.getTabType(supplier.tabTypes, TabTypeEnum.menu);
            TabType tabType2 = Util.getTabType(supplier.tabTypes, TabTypeEnum.places);
            TabType tabType3 = Util.getTabType(supplier.tabTypes, TabTypeEnum.partners);
            TabType tabType4 = Util.getTabType(supplier.tabTypes, TabTypeEnum.about);
            TabType tabType5 = Util.getTabType(supplier.tabTypes, TabTypeEnum.location);
            TabType tabType6 = Util.getTabType(supplier.tabTypes, TabTypeEnum.review);
            TabType tabType7 = Util.getTabType(supplier.tabTypes, TabTypeEnum.contact);

            if (tabType1 != null) {
                // The menu fragment gets references to the page's cart list, supplier, QR,
                // article, order, mode and partner, plus the listeners that report quantities and
                // category choices back.
                menu = new Menu(Order.this);
                menu.productList = Order.this.productList;
                menu.supplier = Order.this.supplier;
                menu.qrCode = Order.this.qrCode;
                menu.articleID = Order.this.articleID;
                menu.orderRequest = Order.this.orderRequest;
                menu.articleOrderRequestID = Order.this.articleOrderRequestID;
                menu.operationMode = Order.this.operationMode;
                menu.addItemsOnExistingOrder = Order.this.addItemsOnExistingOrder;
                menu.partner = Order.this.partner;
                menu.productListChangedListener = getProductListChangedListener();
                menu.articleCategoryChangedListener = getArticleCategoryChangedListener();

                // When the menu's scrim shows, the app bar is collapsed with animation; when the
                // scrim hides, the app bar expands again.
                menu.scrimListener = new CollapsingToolbarLayoutWithScrimListener.ScrimListener() {
                    @Override
                    public void onScrimShown(boolean shown) {

                        if (app_bar != null) {
                            app_bar.setExpanded(!shown, true);
                        }
                    }
                };

                menu.setArguments(bundle);
            }

            // places receives location updates later through setLocation; partners also gets the
            // QR.
            if (tabType2 != null) {
                places = new Places(cxt);
                places.setArguments(bundle);
            }

            if (tabType3 != null) {
                partners = new Partners(cxt);
                partners.qrCode = Order.this.qrCode;
                partners.setArguments(bundle);
            }

            if (tabType4 != null) {
                about = new About();
                about.setArguments(bundle);
            }

            if (tabType5 != null) {
                location = new Location();
                location.setArguments(bundle);
            }

            if (tabType6 != null) {
                review = new Review();
                review.setArguments(bundle);
            }

            if (tabType7 != null) {
                contact = new Contact();
                contact.setArguments(bundle);
            }

            if (supplier != null && supplier.tabTypes != null) {
                for (TabType tabType : supplier.tabTypes) {

                    switch (tabType.tabTypeID) {

                        case TabTypeEnum.menu:

                            if (tabType1 != null) {
                                addFrag(menu, tabType1.title);
                            }
                            break;

                        case TabTypeEnum.places:

                            if (tabType2 != null) {
                                addFrag(places, tabType2.title);
                            }
                            break;

                        case TabTypeEnum.partners:

                            if (tabType3 != null) {
                                addFrag(partners, tabType3.title);
                            }
                            break;

                        case TabTypeEnum.about:

                            if (tabType4 != null) {
                                addFrag(about, tabType4.title);
                            }
                            break;

                        case TabTypeEnum.location:

                            if (tabType5 != null) {
                                addFrag(location, tabType5.title);
                            }
                            break;

                        case TabTypeEnum.review:

                            if (tabType6 != null) {
                                addFrag(review, tabType6.title);
                            }
                            break;

                        case TabTypeEnum.contact:

                            if (tabType7 != null) {
                                addFrag(contact, tabType7.title);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Expanded means the AppBarLayout.Behavior offset is 0; a scrolled bar has a negative
         * offset. Any other behavior returns false.
         */
        public boolean isAppBArExpanded(AppBarLayout appBarLayout) {

            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            CoordinatorLayout.Behavior behavior = params.getBehavior();

            if (behavior instanceof AppBarLayout.Behavior) {
                AppBarLayout.Behavior appBarLayoutBehavior = (AppBarLayout.Behavior) behavior;
                int topAndBottomOffset = appBarLayoutBehavior.getTopAndBottomOffset();
                return topAndBottomOffset == 0;
            }

            return false;
        }

        @Override
        public Fragment getItem(int position) {

            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {

            return mFragmentList.size();
        }

        /**
         * Titles are stored alongside the fragments, so getPageTitle and the tab labels line up
         * with getItem.
         */
        private void addFrag(Fragment fragment, String title) {

            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mFragmentTitleList.get(position);
        }
    }

    private void checkPrivileges() {
    }
}
