/*
 * Shows one table's order and lets staff act on it, in a mode chosen by whether a non-zero
 * articleOrderRequestID extra arrived. Without one, it loads the organization's menu into
 * hand-built product cards whose plus and minus buttons change each product's quantity, and a
 * commit button sends every product as a new order. With one, it loads the order's detail lines,
 * filtered by status or in full when status is "other", shows them in a RecyclerView and offers
 * Confirm or Pay. onCreate reads the extras once; onResume and orientation changes reload the
 * matching data. Every request shares one error pattern: a non-cancelable dialog whose Try again
 * repeats the step.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.CommitOrderRequest;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.ExtraOptions;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.OrderRequestDetailsCommit;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.TableDetailItem;
import com.braralin.www.begourmet.api.adapters.TableDetailsAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ArticleCategoryEnum;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnCustomActivityListener;
import com.braralin.www.begourmet.api.interfaces.OnIncrementListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.listeners.CustomActivityListener;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Refresh, from OnIncrementListener, reloads the status-filtered order. The adapters built below
 * receive their own lambdas rather than this activity as their listener.
 */
public class TableDetail extends AppCompatActivity implements OnIncrementListener {

    /**
     * Taken from the logged-in user in onCreate. Its articleCategoryEntryPoint picks the menu
     * category in GetProducts, which falls back to Pub_Restaurant when the supplier or that field
     * is null.
     */
    private Supplier supplier;
    private User user;
    /**
     * Read only in GetProducts, which sends partner.organizationID when partner is non-null and
     * null otherwise.
     */
    private Supplier partner;
    /**
     * Stays null unless the intent carried a non-zero id. Null selects menu mode in onResume and
     * RefreshOrientation; any value selects order mode.
     */
    private Integer articleOrderRequestID;
    /**
     * Chooses both the endpoint and the action button. "other" loads the full order and offers
     * Pay. "Pending" offers Confirm. "Committed" offers Pay in the filtered view. onResume calls
     * status.equals whenever an order id is present, so the extra must accompany the id.
     */
    private String status;
    /**
     * Parsed from string extras in onCreate and passed unchanged to GetProducts and CreateOrder;
     * departmentID is also sent to the current activity after a successful payment in commitOrder.
     */
    private int organizationID;
    private int departmentID;
    /**
     * The status group picked by populateWhatYouOrdered. Its Confirm button sends the id of every
     * line in this list, including lines with quantity 0 that the list does not display.
     */
    private List<ArticleOrderRequestDetails> orderRequestDetails;
    private String tableName;
    /**
     * The single error dialog currently held. Every error path in this class cancels it before
     * building a new one, so repeated retries do not stack dialogs on screen.
     */
    private AlertDialog alertDialog;
    /**
     * Preformatted summary strings from the intent, shown as-is under the list and never
     * recomputed from the lines. The loops in the populate methods declare a local Float also
     * named discount, which shadows this String only inside its own branch.
     */
    private String amt = "", discount = "", total = "";
    /**
     * When true the screen is read-only: the discount row is hidden, and neither Pay nor Confirm
     * is set up.
     */
    boolean history;
    /**
     * Arrives inside a binder wrapper rather than as a normal extra. The discount screen can only
     * be opened while this is non-null.
     */
    private OrderRequest orderRequest;
    private Session session;

    private Resources res;
    /**
     * Built by populateMenu with ArrayList's copy constructor, which copies references, so it
     * holds the same Product objects whose quantities the plus and minus buttons change;
     * CreateOrder reads those quantities.
     */
    private ArrayList<Product> productList;
    /**
     * Both the adapter and its backing list are replaced on every render, so each reload starts
     * from an empty list. Items are added after the adapter is built and are then announced with
     * notifyDataSetChanged.
     */
    private TableDetailsAdapter mAdapter;
    private ArrayList<TableDetailItem> listItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the tablet layout for landscape and the phone layout otherwise.
        // onConfigurationChanged makes the same choice when orientation changes later.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_table_detail_tablet);
        } else {
            setContentView(R.layout.activity_table_detail);
        }

        res = getResources();
        session = new Session(this);
        user = session.getUser();
        supplier = user.supplier;
        // A missing extra and an explicit 0 both yield 0 from getIntExtra, so both leave the field
        // null, which means menu mode for a new order.
        if (getIntent().getIntExtra("articleOrderRequestID", 0) != 0) articleOrderRequestID = getIntent().getIntExtra("articleOrderRequestID", 0);
        status = getIntent().getStringExtra("status");
        // Both ids arrive as strings and must be decimal numbers, since Integer.valueOf throws
        // NumberFormatException for null or non-numeric text.
        organizationID = Integer.valueOf(getIntent().getStringExtra("organizationID"));
        departmentID = Integer.valueOf(getIntent().getStringExtra("departmentID"));
        getIntent().getStringExtra("amount");
        tableName = getIntent().getStringExtra("departmentName");
        history = getIntent().getBooleanExtra("history", false);
        amt = getIntent().getStringExtra("amt");
        discount = getIntent().getStringExtra("discount");
        total = getIntent().getStringExtra("total");
        // Only a binder that is an ObjectWrapperForBinder yields an order; no extras, a missing
        // key or another binder type leave orderRequest null, and the discount row then does
        // nothing when tapped.
        if(getIntent().getExtras() != null) {
            IBinder binderBundle = getIntent().getExtras().getBinder("orderRequest");
            if(binderBundle instanceof ObjectWrapperForBinder) {
                orderRequest = (OrderRequest) ((ObjectWrapperForBinder) binderBundle).getData();
            }
        }

        RelativeLayout btnClose = findViewById(R.id.btnClose);
        // The same close handler is bound again in RefreshOrientation, because setContentView
        // there replaces this view.
        btnClose.setOnClickListener(view -> {
            finish();
        });

        RelativeLayout rlDiscount = findViewById(R.id.rlDiscount);
        // In history mode the discount row is set to GONE, so it takes no space in the layout,
        // rather than being shown and disabled.
        if (!history) {
            rlDiscount.setVisibility(View.VISIBLE);
            rlDiscount.setOnClickListener(view -> {
                openDiscountDialog();
            });
        } else rlDiscount.setVisibility(View.GONE);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(tableName);
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size class. Only large and
        // extra-large screens enter this block, which replaces the layout params of the table
        // area, close button, title and two status icons with fixed dimension-resource margins.
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE ||
                (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            RelativeLayout svTable = findViewById(R.id.svTable);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins((int)res.getDimension(R.dimen.Dim50),(int)res.getDimension(R.dimen.Dim130),(int)res.getDimension(R.dimen.Dim50),(int)res.getDimension(R.dimen.Dim80));
            svTable.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams((int)res.getDimension(R.dimen.Dim30), (int)res.getDimension(R.dimen.Dim30));
            layoutParams.setMargins((int)res.getDimension(R.dimen.Dim50),(int)res.getDimension(R.dimen.Dim50),0,0);
            btnClose.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout rlTitle = findViewById(R.id.rlTitle);
            layoutParams.setMargins((int)res.getDimension(R.dimen.Dim90),(int)res.getDimension(R.dimen.Dim50),0,0);
            rlTitle.setLayoutParams(layoutParams);

            // Both icons are pinned to the parent's end edge with the same size. Their different
            // end margins keep them apart, with orderingorder placed farther from the edge than
            // orderingwaitercalled.
            layoutParams = new RelativeLayout.LayoutParams((int)res.getDimension(R.dimen.Dim30), (int)res.getDimension(R.dimen.Dim30));
            RelativeLayout orderingorder = findViewById(R.id.orderingorder);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.setMargins(0,(int)res.getDimension(R.dimen.Dim5),(int)res.getDimension(R.dimen.Dim120),0);
            orderingorder.setLayoutParams(layoutParams);

            RelativeLayout ordering_waiter_called_layout = findViewById(R.id.orderingwaitercalled);
            layoutParams =  new RelativeLayout.LayoutParams((int)res.getDimension(R.dimen.Dim30), (int)res.getDimension(R.dimen.Dim30));
            layoutParams.setMargins(0,(int)res.getDimension(R.dimen.Dim5),(int)res.getDimension(R.dimen.Dim80),0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            ordering_waiter_called_layout.setLayoutParams(layoutParams);
        }
    }

    /**
     * After setContentView swaps in a new view tree, the old listeners and texts are gone. This
     * rebinds the close button and title, then loads the same content onResume would load, so the
     * new layout's svTable and TotalPrice are filled again.
     */
    public void RefreshOrientation(){
        RelativeLayout btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> {
            finish();
        });

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(tableName);

        // Same three-way choice as onResume. A null id loads the menu, "other" loads the full
        // order and any other status loads the filtered order.
        if (articleOrderRequestID == null){
            GetProducts(organizationID, departmentID);
        }else{
            if (status.equals("other")) this.GetOrderFull(articleOrderRequestID, status);
            else this.GetOrder(articleOrderRequestID, status);
        }
    }

    /**
     * Callback from OnIncrementListener. It reloads through the status-filtered GetOrder whatever
     * the current mode, with the id and status supplied by the caller.
     */
    @Override
    public void Refresh(int articleOrderRequestID, String status){
        this.GetOrder(articleOrderRequestID, status);
    }

    /**
     * Runs when the system delivers the change to this activity instead of recreating it. onCreate
     * is not called again then, so the layout is reset and repopulated here. Configurations whose
     * orientation is neither landscape nor portrait leave the current layout untouched.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_table_detail_tablet);
            RefreshOrientation();
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.activity_table_detail);
            RefreshOrientation();
        }
    }

    /**
     * Reloads on every resume. This includes the first resume right after onCreate and the return
     * from the discount screen, so changed lines show without extra wiring. The summary strings
     * still come from the intent.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(articleOrderRequestID == null){
            GetProducts(organizationID, departmentID);
        }else{
            if (status.equals("other")) {
                this.GetOrderFull(articleOrderRequestID, status);
            }else{
                this.GetOrder(articleOrderRequestID, status);
            }
        }
    }

    /**
     * Fetches every detail line of the order and hands them to populateWhatYouOrdered, which keeps
     * only the group matching status. A new RetrofitClient and service are built per call, and the
     * auth header is read fresh each time. Retrofit on Android delivers callbacks on the main
     * thread, so the callbacks can touch views directly.
     */
    private void GetOrder(int articleOrderRequestID, String status) {
        Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(this);

        var retrofit = new RetrofitClient();
        var client = retrofit.getClient(this).create(ProductClient.class);

        Call<List<ArticleOrderRequestDetails>> _call = client.GetOrderArticles(authorizeHeader, articleOrderRequestID);
        _call.enqueue(
                new Callback<List<ArticleOrderRequestDetails>>() {
                    @Override
                    public void onResponse(Call<List<ArticleOrderRequestDetails>> call, Response<List<ArticleOrderRequestDetails>> response) {
                        // Success needs both a 2xx code and a non-null body. A 2xx response with
                        // no body falls into the else branch and, having no errorBody, shows
                        // nothing.
                        if (response.body() != null && response.isSuccessful()) {
                            populateWhatYouOrdered(response.body(), articleOrderRequestID, status);
                        } else {
                            if (response.errorBody() != null) {
                                // The error body is parsed as JSON. A dialog appears only when
                                // ApiHandler.isAuthenticated returns true for it. Its text is the
                                // server's "message" field, or connection_lost when that field is
                                // absent.
                                JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                                if (ApiHandler.isAuthenticated(error, TableDetail.this)) {
                                    if (alertDialog != null) alertDialog.cancel();
                                    alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                            .setTitle(res.getString(R.string.something_went_wrong))
                                            .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                                // Try again repeats the same request with the same
                                                // arguments. setCancelable(false) means back presses
                                                // and outside taps cannot dismiss the dialog, only
                                                // its two buttons.
                                                dialog.cancel();
                                                GetOrder(articleOrderRequestID, status);
                                            })
                                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                                dialog.cancel();
                                            })
                                            .setCancelable(false)
                                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                                    alertDialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<ArticleOrderRequestDetails>> call, Throwable t) {
                        // Only an IOException, such as a dropped connection or timeout, produces a
                        // dialog. Other throwables, such as body conversion errors, end the call
                        // with nothing shown.
                        if (t instanceof IOException) {
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(res.getString(R.string.connection_lost))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        GetOrder(articleOrderRequestID, status);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            alertDialog.show();
                        }
                    }
                }
        );
    }

    /**
     * Follows the same flow as GetOrder but calls GetFullOrderArticles. Results go to
     * populateFullWhatYouOrdered, which does no status grouping, and both retry buttons repeat
     * this full request.
     */
    private void GetOrderFull(int articleOrderRequestID, String status) {
        Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(this);

        var retrofit = new RetrofitClient();
        var client = retrofit.getClient(this).create(ProductClient.class);

        Call<List<ArticleOrderRequestDetails>> _call = client.GetFullOrderArticles(authorizeHeader, articleOrderRequestID);
        _call.enqueue(
                new Callback<List<ArticleOrderRequestDetails>>() {
                    @Override
                    public void onResponse(Call<List<ArticleOrderRequestDetails>> call, Response<List<ArticleOrderRequestDetails>> response) {
                        if (response.body() != null && response.isSuccessful()) {
                            populateFullWhatYouOrdered(response.body(), articleOrderRequestID, status);
                        } else {
                            if (response.errorBody() != null) {
                                JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                                if (ApiHandler.isAuthenticated(error, TableDetail.this)) {
                                    if (alertDialog != null) alertDialog.cancel();
                                    alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                            .setTitle(res.getString(R.string.something_went_wrong))
                                            .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                                dialog.cancel();
                                                GetOrderFull(articleOrderRequestID, status);
                                            })
                                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                                dialog.cancel();
                                            })
                                            .setCancelable(false)
                                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                                    alertDialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<ArticleOrderRequestDetails>> call, Throwable t) {
                        if (t instanceof IOException) {
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(res.getString(R.string.connection_lost))
                                    .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                        dialog.cancel();
                                        GetOrderFull(articleOrderRequestID, status);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            alertDialog.show();
                        }
                    }
                }
        );
    }

    /**
     * Rebuilds the table area for one status. It removes earlier views, picks the lines for status
     * and builds a fresh RecyclerView with a new adapter. It then adds a row for each displayable
     * line, writes the three summary texts and sets up Pay or Confirm. A missing status group
     * shows "No items!" instead, except in history mode.
     */
    public void populateWhatYouOrdered(List<ArticleOrderRequestDetails> orderDetails, int articleOrderRequestID, String status) {
        RelativeLayout svTable = findViewById(R.id.svTable);
        svTable.removeAllViews();

        orderRequestDetails = new ArrayList<>();
        // Stream grouping needs API 24, so only devices above M use it; older ones use
        // GetElementsByStatus. groupingBy keys lines by getStatusID, and Map.get returns null when
        // no line has that key. A null result leads to the "No items!" branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Map<String, List<ArticleOrderRequestDetails>> results = orderDetails.stream().collect(Collectors.groupingBy(ArticleOrderRequestDetails::getStatusID));
            orderRequestDetails = results.get(status);
        } else {
            orderRequestDetails = new ArticleOrderRequestDetails().GetElementsByStatus(orderDetails, status);
        }

        // When the adapter fires this callback with an id and a status, the status-filtered order
        // is fetched again and this method rebuilds the whole list.
        OnIncrementListener onIncrementListener = (_articleOrderRequestID, _status) -> {
            GetOrder(_articleOrderRequestID, _status);
        };

        listItems = new ArrayList<>();
        mAdapter = new TableDetailsAdapter(getApplicationContext(), listItems, onIncrementListener);
        // The list is built in code and added to svTable. Fixed size and disabled nested scrolling
        // are set. clipToPadding false lets rows draw into the top and bottom padding.
        // PagerSnapHelper makes a fling settle on one row at a time.
        RecyclerView recyclerView = new RecyclerView(getApplicationContext());
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        RecyclerView.LayoutManager mLayoutManager = new MyCustomLayoutManager(getApplicationContext());
        mLayoutManager.isAutoMeasureEnabled();
        recyclerView.setLayoutManager(mLayoutManager); // set LayoutManager to RecyclerView
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setClipToPadding(false);
        RecyclerView.LayoutParams recyclerLp = (RecyclerView.LayoutParams) recyclerView.getLayoutParams();
        recyclerView.setLayoutParams(recyclerLp);
        recyclerView.setPadding(0, (int)res.getDimension(R.dimen.Dim10), 0, (int)res.getDimension(R.dimen.Dim10));
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        svTable.addView(recyclerView);

        recyclerView.setNestedScrollingEnabled(false);

        // Rows are appended to listItems, the list the adapter was built with, so
        // notifyDataSetChanged after each line makes the adapter pick them up.
        if (orderRequestDetails != null) {
            for (ArticleOrderRequestDetails m: orderRequestDetails){
                // Lines with quantity 0 are never shown. The Pending branch also requires the
                // line's own status code to equal status. The Committed branch checks quantity
                // only. For any other status this loop adds no rows.
                if (m.quantity > 0 && m.status.code.equals(status) && status.equals("Pending")){
                    Float fltPrice = m.price;

                    String extra = "";
                    // Extras come from each group's value list and from the children of its
                    // children. A grandchild of type "item" adds its own price and title, and one
                    // of type "option" adds each of its value entries. Example: base price 10, a
                    // group value of [Cheese 1.5], and a child holding an item Bacon 2 and an
                    // option with value [Sauce 0.5]. That gives extrasPrice 4, fltPrice 14 and
                    // extra "Cheese, Bacon, Sauce".
                    if(m.extraOptions!= null && m.extraOptions.size() > 0) {
                        // accumulated over all option groups of the item
                        float extrasPrice = 0;
                        for (ExtraOptions e: m.extraOptions) {
                            for (ExtraOptions val: e.value) {
                                extrasPrice += val.price;
                                // The separator ", " is added only once extra is non-empty, so the
                                // joined titles never start with a comma.
                                extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + val.title);
                            }
                            for (ExtraOptions c: e.children) {
                                if(c.children != null && c.children.size() > 0) {
                                    for (ExtraOptions item: c.children) {
                                        if(item.type != null && item.type.equals("item")) {
                                            extrasPrice += item.price;
                                            extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + item.title);
                                        } else if(item.type != null && item.type.equals("option")) {
                                            for (ExtraOptions val: item.value) {
                                                extrasPrice += val.price;
                                                extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + val.title);
                                            }
                                        }
                                    }
                                }
                            }
                            // Reassigned after each group from the running sum, so after the last
                            // group it equals the base price plus all extras. With no groups
                            // fltPrice stays m.price.
                            fltPrice = m.price + extrasPrice;
                        }
                    }

                    // The line's discount is shown only when the amount is positive. A null
                    // discount, null amount, zero or negative amount all display as 0.
                    Float discount = 0f;
                    if (m.discount != null && m.discount.amount != null && m.discount.amount > 0)
                        discount = discount + m.discount.amount;

                    // The Amount label shows quantity times the unit price including extras, so
                    // the example above with quantity 2 reads as 2 X 14. Total shows the server's
                    // m.total as sent, without recomputing it. The currency code is appended when
                    // present, otherwise only the space remains.
                    TableDetailItem item = new TableDetailItem(m.articleOrderRequestDetailID, m.quantity, articleOrderRequestID, m.article.title, m.status.code, extra, "Amount: " + m.quantity + " X " + Util.formatValue(fltPrice) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), "Discount: " + Util.formatValue(discount) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), "Total: " + Util.formatValue(m.total) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), m.detail);
                    listItems.add(item);

                } else if (m.quantity > 0 && status.equals("Committed")){
                    Float fltPrice = m.price;

                    String extra = "";
                    if(m.extraOptions!= null && m.extraOptions.size() > 0) {
                        // accumulated over all option groups of the item
                        float extrasPrice = 0;
                        for (ExtraOptions e: m.extraOptions) {
                            for (ExtraOptions val: e.value) {
                                extrasPrice += val.price;
                                extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + val.title);
                            }
                            for (ExtraOptions c: e.children) {
                                if(c.children != null && c.children.size() > 0) {
                                    for (ExtraOptions item: c.children) {
                                        if(item.type != null && item.type.equals("item")) {
                                            extrasPrice += item.price;
                                            extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + item.title);
                                        } else if(item.type != null && item.type.equals("option")) {
                                            for (ExtraOptions val: item.value) {
                                                extrasPrice += val.price;
                                                extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + val.title);
                                            }
                                        }
                                    }
                                }
                            }
                            fltPrice = m.price + extrasPrice;
                        }
                    }

                    Float discount = 0f;
                    if (m.discount != null && m.discount.amount != null && m.discount.amount > 0)
                        discount = discount + m.discount.amount;

                    TableDetailItem item = new TableDetailItem(m.articleOrderRequestDetailID, m.quantity, articleOrderRequestID, m.article.title, m.status.code, extra, "Amount: " + m.quantity + " X " + Util.formatValue(fltPrice) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), "Discount: " + Util.formatValue(discount) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), "Total: " + Util.formatValue(m.total) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), m.detail);
                    listItems.add(item);
                }

                // Raises the recycled-view pool for view type 0 to the number of lines before
                // notifyDataSetChanged, so up to that many detached row views can be kept while
                // rows rebind. A task posted to the current thread's looper then lowers the limit
                // to 1 once this message finishes. Both steps run once per line.
                recyclerView.getRecycledViewPool().setMaxRecycledViews(0, orderRequestDetails.size());
                mAdapter.notifyDataSetChanged();
                final Handler handler = new Handler();
                handler.post(() -> {recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 1);});

            }
            // The summary texts show the intent's amt, discount and total strings, built fresh on
            // each render. TotalPrice's old children are removed first so reloads do not pile them
            // up. The three views sit in a RelativeLayout with no alignment rules, separated only
            // by top margins of none, Dim10 and Dim20.
            TextView amtTxt = new TextView(this); // Create the view
            amtTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) amtTxt.getLayoutParams();
            lp.setMargins(0,0,0,0);
            amtTxt.setLayoutParams(lp);
            amtTxt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            amtTxt.setTextColor(Color.parseColor("#000000"));
            amtTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize11));
            amtTxt.setText(amt);

            TextView discTxt = new TextView(this); // Create the view
            discTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            lp = (RelativeLayout.LayoutParams) discTxt.getLayoutParams();
            lp.setMargins(0,(int)res.getDimension(R.dimen.Dim10),0,0);
            discTxt.setLayoutParams(lp);
            discTxt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            discTxt.setTextColor(Color.parseColor("#000000"));
            discTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize11));
            discTxt.setText(discount);

            TextView totTxt = new TextView(this); // Create the view
            totTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            lp = (RelativeLayout.LayoutParams) totTxt.getLayoutParams();
            lp.setMargins(0,(int)res.getDimension(R.dimen.Dim20),0,0);
            totTxt.setTypeface(null, Typeface.BOLD);
            totTxt.setLayoutParams(lp);
            totTxt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            totTxt.setTextColor(Color.parseColor("#000000"));
            totTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize11));
            totTxt.setText(total);

            RelativeLayout totalPrice = findViewById(R.id.TotalPrice);
            totalPrice.removeAllViews();
            totalPrice.addView(amtTxt);
            totalPrice.addView(discTxt);
            totalPrice.addView(totTxt);

            // In history mode neither branch runs. For statuses other than Committed and Pending,
            // btn keeps the visibility and the listener tvBtn already had.
            if (status.equals("Committed") && !history){
                TextView tvBtn = findViewById(R.id.tvBtn);
                tvBtn.setText("Pay");
                RelativeLayout btn = findViewById(R.id.btn);
                btn.setVisibility(View.VISIBLE);
                tvBtn.setOnClickListener(view -> {
                    commitOrder(articleOrderRequestID);
                });
            } else if (status.equals("Pending") && !history) {
                TextView tvBtn = findViewById(R.id.tvBtn);
                tvBtn.setText("Confirm");
                RelativeLayout btn = findViewById(R.id.btn);
                btn.setVisibility(View.VISIBLE);

                Activity activity = this;
                tvBtn.setOnClickListener(view -> {
                    // The non-cancelable progress dialog blocks further taps until a response or
                    // failure arrives. Both callbacks dismiss it first.
                    ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("Commit items!"); // Setting Message
                    progressDialog.setCancelable(false);
                    progressDialog.setInverseBackgroundForced(false);
                    progressDialog.show(); // Display Progress Dialog

                    Retrofit retrofit = new Retrofit.Builder().baseUrl(res.getString(R.string.ApiURL)).addConverterFactory(GsonConverterFactory.create()).build();

                    Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(activity);

                    // Collects the id of every line in orderRequestDetails, the whole status
                    // group, including quantity-0 lines the list hid, and sends them in one
                    // CommitElements request.
                    OrderRequestDetailsCommit _resendDetails = new OrderRequestDetailsCommit();
                    _resendDetails.articleOrderRequestDetailIDs = new ArrayList<>();

                    for(ArticleOrderRequestDetails details: orderRequestDetails) {
                        _resendDetails.articleOrderRequestDetailIDs.add(details.articleOrderRequestDetailID);
                    }

                    var retrofitClient = new RetrofitClient();
                    var client = retrofitClient.getClient(activity).create(ProductClient.class);

                    Call<BaseResponse> _call = client.CommitElements(authorizeHeader, _resendDetails);
                    _call.enqueue(
                            new Callback<BaseResponse>() {
                                @Override
                                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                                    progressDialog.dismiss();
                                    if (response.body() != null && response.isSuccessful()) {
                                        // A successful commit closes this screen at once. The
                                        // server response body is not read.
                                        finish();
                                    } else {
                                        if (response.errorBody() != null) {
                                             JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                                            if (ApiHandler.isAuthenticated(error, TableDetail.this)) {
                                                if (alertDialog != null) alertDialog.cancel();
                                                alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                                        .setTitle(res.getString(R.string.something_went_wrong))
                                                        .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                                        .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                                            dialog.cancel();
                                                            // Try again here only re-renders the same lines, and
                                                            // that builds a fresh Confirm listener. The commit
                                                            // is not resent until the user presses Confirm
                                                            // again.
                                                            populateWhatYouOrdered(orderDetails, articleOrderRequestID, status);
                                                        })
                                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                                            dialog.cancel();
                                                        })
                                                        .setCancelable(false)
                                                        .setIcon(android.R.drawable.ic_dialog_alert).create();
                                                alertDialog.show();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<BaseResponse> call, Throwable t) {
                                    progressDialog.dismiss();
                                    if (t instanceof IOException) {
                                        if (alertDialog != null) alertDialog.cancel();
                                        alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                                .setTitle(res.getString(R.string.something_went_wrong))
                                                .setMessage(res.getString(R.string.connection_lost))
                                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                                    dialog.cancel();
                                                    populateWhatYouOrdered(orderDetails, articleOrderRequestID, status);
                                                })
                                                .setNegativeButton(R.string.close, (dialog, which) -> {
                                                    dialog.cancel();
                                                })
                                                .setCancelable(false)
                                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                                        alertDialog.show();
                                    }
                                }
                            }
                    );
                });
            }
        }
        else {
            // With no status group and not in history mode, a centered "No items!" text and the
            // summary texts are shown. In history mode the table area is left empty and TotalPrice
            // is not touched.
            if (!history) {
                TextView tvNoItems = new TextView(this);
                tvNoItems.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tvNoItems.setTypeface(null, Typeface.BOLD);
                tvNoItems.setVisibility(View.VISIBLE);
                tvNoItems.setTextColor(android.graphics.Color.parseColor("#000000"));
                // This single-argument setTextSize uses scaled sp units, unlike the summary texts,
                // which are sized in pixels from dimension resources.
                tvNoItems.setTextSize(18);
                tvNoItems.setText("No items!");
                svTable.addView(tvNoItems);

                TextView amtTxt = new TextView(this); // Create the view
                amtTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) amtTxt.getLayoutParams();
                lp.setMargins(0,0,0,0);
                amtTxt.setLayoutParams(lp);
                amtTxt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                amtTxt.setTextColor(Color.parseColor("#000000"));
                amtTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize11));
                amtTxt.setText(amt);

                TextView discTxt = new TextView(this); // Create the view
                discTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                lp = (RelativeLayout.LayoutParams) discTxt.getLayoutParams();
                lp.setMargins(0,(int)res.getDimension(R.dimen.Dim10),0,0);
                discTxt.setLayoutParams(lp);
                discTxt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                discTxt.setTextColor(Color.parseColor("#000000"));
                discTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize11));
                discTxt.setText(discount);

                TextView totTxt = new TextView(this); // Create the view
                totTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                lp = (RelativeLayout.LayoutParams) totTxt.getLayoutParams();
                lp.setMargins(0,(int)res.getDimension(R.dimen.Dim20),0,0);
                totTxt.setTypeface(null, Typeface.BOLD);
                totTxt.setLayoutParams(lp);
                totTxt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                totTxt.setTextColor(Color.parseColor("#000000"));
                totTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize11));
                totTxt.setText(total);

                RelativeLayout totalPrice = findViewById(R.id.TotalPrice);
                totalPrice.removeAllViews();
                totalPrice.addView(amtTxt);
                totalPrice.addView(discTxt);
                totalPrice.addView(totTxt);
            }

        }

    }

    /**
     * Renders the full order without status grouping, using the same row building as
     * populateWhatYouOrdered. The summary texts are written whatever the list holds and even in
     * history mode. "other" gets Pay, and "Pending" gets Confirm.
     */
    public void populateFullWhatYouOrdered(List<ArticleOrderRequestDetails> orderDetails, int articleOrderRequestID, String status) {
        RelativeLayout svTable = findViewById(R.id.svTable);
        svTable.removeAllViews();

        // When the adapter fires this callback, the full order is fetched again through
        // GetOrderFull rather than the filtered endpoint.
        OnIncrementListener onIncrementListener = (_articleOrderRequestID, _status) -> {
            GetOrderFull(_articleOrderRequestID, _status);
        };

        listItems = new ArrayList<>();
        mAdapter = new TableDetailsAdapter(getApplicationContext(), listItems, onIncrementListener);
        RecyclerView recyclerView = new RecyclerView(getApplicationContext());
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        RecyclerView.LayoutManager mLayoutManager = new MyCustomLayoutManager(getApplicationContext());
        mLayoutManager.isAutoMeasureEnabled();
        recyclerView.setLayoutManager(mLayoutManager); // set LayoutManager to RecyclerView
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setClipToPadding(false);
        RecyclerView.LayoutParams recyclerLp = (RecyclerView.LayoutParams) recyclerView.getLayoutParams();
        recyclerView.setLayoutParams(recyclerLp);
        recyclerView.setPadding(0, (int)res.getDimension(R.dimen.Dim10), 0, (int)res.getDimension(R.dimen.Dim10));
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        svTable.addView(recyclerView);

        recyclerView.setNestedScrollingEnabled(false);

        // An empty orderDetails leaves listItems empty and shows no "No items!" text. The summary
        // texts below are still written.
        for (ArticleOrderRequestDetails m: orderDetails){
            // Both branches build identical rows, so any line with quantity above 0 is shown here
            // whatever its status code. Lines with quantity 0 are skipped.
            if (m.quantity > 0 && m.status.code.equals(status) && status.equals("Pending")){
                Float fltPrice = m.price;

                String extra = "";
                if(m.extraOptions!= null && m.extraOptions.size() > 0) {
                    // accumulated over all option groups of the item
                    float extrasPrice = 0;
                    for (ExtraOptions e: m.extraOptions) {
                        for (ExtraOptions val: e.value) {
                            extrasPrice += val.price;
                            extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + val.title);
                        }
                        for (ExtraOptions c: e.children) {
                            if(c.children != null && c.children.size() > 0) {
                                for (ExtraOptions item: c.children) {
                                    if(item.type != null && item.type.equals("item")) {
                                        extrasPrice += item.price;
                                        extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + item.title);
                                    } else if(item.type != null && item.type.equals("option")) {
                                        for (ExtraOptions val: item.value) {
                                            extrasPrice += val.price;
                                            extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + val.title);
                                        }
                                    }
                                }
                            }
                        }
                        fltPrice = m.price + extrasPrice;
                    }
                }

                Float discount = 0f;
                if (m.discount != null && m.discount.amount != null && m.discount.amount > 0)
                    discount = discount + m.discount.amount;

                TableDetailItem item = new TableDetailItem(m.articleOrderRequestDetailID, m.quantity, articleOrderRequestID, m.article.title, m.status.code, extra, "Amount: " + m.quantity + " X " + Util.formatValue(fltPrice) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), "Discount: " + Util.formatValue(discount) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), "Total: " + Util.formatValue(m.total) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), m.detail);
                listItems.add(item);

            } else if (m.quantity > 0){
                Float fltPrice = m.price;

                String extra = "";
                if(m.extraOptions!= null && m.extraOptions.size() > 0) {
                    // accumulated over all option groups of the item
                    float extrasPrice = 0;
                    for (ExtraOptions e: m.extraOptions) {
                        for (ExtraOptions val: e.value) {
                            extrasPrice += val.price;
                            extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + val.title);
                        }
                        for (ExtraOptions c: e.children) {
                            if(c.children != null && c.children.size() > 0) {
                                for (ExtraOptions item: c.children) {
                                    if(item.type != null && item.type.equals("item")) {
                                        extrasPrice += item.price;
                                        extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + item.title);
                                    } else if(item.type != null && item.type.equals("option")) {
                                        for (ExtraOptions val: item.value) {
                                            extrasPrice += val.price;
                                            extra = String.format("%s%s", extra, (extra.equals("") ? "" : ", ") + val.title);
                                        }
                                    }
                                }
                            }
                        }
                        fltPrice = m.price + extrasPrice;
                    }
                }

                Float discount = 0f;
                if (m.discount != null && m.discount.amount != null && m.discount.amount > 0)
                    discount = discount + m.discount.amount;

                TableDetailItem item = new TableDetailItem(m.articleOrderRequestDetailID, m.quantity, articleOrderRequestID, m.article.title, m.status.code, extra, "Amount: " + m.quantity + " X " + Util.formatValue(fltPrice) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), "Discount: " + Util.formatValue(discount) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), "Total: " + Util.formatValue(m.total) + " " + (m.currency != null && m.currency.code != null ? m.currency.code : ""), m.detail);
                listItems.add(item);
            }
            // Same pool adjustment as in populateWhatYouOrdered, sized to the whole unfiltered
            // list and repeated for each line.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, orderDetails.size());
            mAdapter.notifyDataSetChanged();
            final Handler handler = new Handler();
            handler.post(() -> {recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 1);});
        }

        TextView amtTxt = new TextView(this); // Create the view
        amtTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) amtTxt.getLayoutParams();
        lp.setMargins(0,0,0,0);
        amtTxt.setLayoutParams(lp);
        amtTxt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        amtTxt.setTextColor(Color.parseColor("#000000"));
        amtTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize11));
        amtTxt.setText(amt);

        TextView discTxt = new TextView(this); // Create the view
        discTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        lp = (RelativeLayout.LayoutParams) discTxt.getLayoutParams();
        lp.setMargins(0,(int)res.getDimension(R.dimen.Dim10),0,0);
        discTxt.setLayoutParams(lp);
        discTxt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        discTxt.setTextColor(Color.parseColor("#000000"));
        discTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize11));
        discTxt.setText(discount);

        TextView totTxt = new TextView(this); // Create the view
        totTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        lp = (RelativeLayout.LayoutParams) totTxt.getLayoutParams();
        lp.setMargins(0,(int)res.getDimension(R.dimen.Dim20),0,0);
        totTxt.setTypeface(null, Typeface.BOLD);
        totTxt.setLayoutParams(lp);
        totTxt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        totTxt.setTextColor(Color.parseColor("#000000"));
        totTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize11));
        totTxt.setText(total);

        RelativeLayout totalPrice = findViewById(R.id.TotalPrice);
        totalPrice.removeAllViews();
        totalPrice.addView(amtTxt);
        totalPrice.addView(discTxt);
        totalPrice.addView(totTxt);

        // Pay commits the whole order through commitOrder. Confirm below is offered only for
        // "Pending", and history mode offers neither.
        if (status.equals("other") && !history){
            TextView tvBtn = findViewById(R.id.tvBtn);
            tvBtn.setText("Pay");
            RelativeLayout btn = findViewById(R.id.btn);
            btn.setVisibility(View.VISIBLE);
            tvBtn.setOnClickListener(view -> {
                commitOrder(articleOrderRequestID);
            });
        } else if (status.equals("Pending") && !history) {
            TextView tvBtn = findViewById(R.id.tvBtn);
            tvBtn.setText("Confirm");
            RelativeLayout btn = findViewById(R.id.btn);
            btn.setVisibility(View.VISIBLE);

            Activity activity = this;
            // Confirm here shows no progress dialog. It sends the id of every line in
            // orderDetails, whatever that line's status or quantity.
            tvBtn.setOnClickListener(view -> {
                Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(activity);

                OrderRequestDetailsCommit _resendDetails = new OrderRequestDetailsCommit();
                _resendDetails.articleOrderRequestDetailIDs = new ArrayList<>();
                for(ArticleOrderRequestDetails details: orderDetails) {
                    _resendDetails.articleOrderRequestDetailIDs.add(details.articleOrderRequestDetailID);
                }

                var retrofit = new RetrofitClient();
                var client = retrofit.getClient(activity).create(ProductClient.class);

                Call<BaseResponse> _call = client.CommitElements(authorizeHeader, _resendDetails);
                _call.enqueue(
                        new Callback<BaseResponse>() {
                            @Override
                            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                                if (response.body() != null && response.isSuccessful()) {
                                    finish();
                                } else {
                                    if (response.errorBody() != null) {
                                        JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                                        if (ApiHandler.isAuthenticated(error, TableDetail.this)) {
                                            if (alertDialog != null) alertDialog.cancel();
                                            alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                                    .setTitle(res.getString(R.string.something_went_wrong))
                                                    .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                                    .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                                        dialog.cancel();
                                                        // Try again re-renders the given lines through
                                                        // populateWhatYouOrdered, which groups them by
                                                        // status, rather than through this method. The
                                                        // commit is not resent until Confirm is pressed
                                                        // again.
                                                        populateWhatYouOrdered(orderDetails, articleOrderRequestID, status);
                                                    })
                                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                                        dialog.cancel();
                                                    })
                                                    .setCancelable(false)
                                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                                            alertDialog.show();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse> call, Throwable t) {
                                if (t instanceof IOException) {
                                    if (alertDialog != null) alertDialog.cancel();
                                    alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                            .setTitle(res.getString(R.string.something_went_wrong))
                                            .setMessage(res.getString(R.string.connection_lost))
                                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                                dialog.cancel();
                                                populateWhatYouOrdered(orderDetails, articleOrderRequestID, status);
                                            })
                                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                                dialog.cancel();
                                            })
                                            .setCancelable(false)
                                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                                    alertDialog.show();
                                }
                            }
                        }
                );
            });
        }

    }

    /**
     * Commits the whole order as paid by card. It shows a blocking progress dialog and sends a
     * CommitOrderRequest. On success it closes this screen and passes the departmentID to the
     * current activity's close handler. The progress dialog is dismissed on each path: success,
     * error with a body, error without a body and failure.
     */
    private void commitOrder(int articleOrderRequestID) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Commit order!"); // Setting Message
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.show(); // Display Progress Dialog

        Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(this);
        var retrofit = new RetrofitClient();
        var client = retrofit.getClient(this).create(ProductClient.class);

        CommitOrderRequest request = new CommitOrderRequest();
        request.articleOrderRequestID = articleOrderRequestID;
        // The payment type is always Card here; no other type is offered on this screen.
        request.paymentTypeID = PaymentTypeEnum.Card.getPaymentTypeID();

        client.CommitOrder(authorizeHeader, request).enqueue(
                new Callback<BaseResponse<OrderRequest>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                        if (response.body() != null && response.isSuccessful()) {
                            progressDialog.dismiss();
                            finish();
                            // After finish(), the activity reported by
                            // ApplicationContext.getCurrentActivity is cast to
                            // OnCustomActivityListener. It must implement that interface, or the
                            // cast throws ClassCastException. intentClose then receives an object
                            // of the form {"departmentID": id}.
                            Activity activity = ((ApplicationContext) getApplicationContext()).getCurrentActivity();
                            CustomActivityListener customActivityListener = new CustomActivityListener();
                            customActivityListener.setOnActivityListener((OnCustomActivityListener) activity);
                            JSONObject jsonObject = new JSONObject();
                            // JSONObject.put declares JSONException. It is caught and ignored
                            // here, so in that case intentClose would get an object without
                            // departmentID.
                            try {
                                jsonObject.put("departmentID", departmentID);
                            } catch (Exception error) {
                            }
                            customActivityListener.intentClose(jsonObject);
                        } else {
                            if (response.errorBody() != null) {
                                progressDialog.dismiss();
                                JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                                if (ApiHandler.isAuthenticated(error, TableDetail.this)) {
                                    if (alertDialog != null) alertDialog.cancel();
                                    alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                            .setTitle(res.getString(R.string.something_went_wrong))
                                            .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                                dialog.cancel();
                                                // Try again resubmits the same commit through
                                                // commitOrder, which shows a new progress dialog for
                                                // the retry.
                                                commitOrder(articleOrderRequestID);
                                            })
                                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                                dialog.cancel();
                                            })
                                            .setCancelable(false)
                                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                                    alertDialog.show();
                                }
                            } else {
                                // A failed response without an error body only dismisses the
                                // progress dialog and shows nothing.
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                        progressDialog.dismiss();
                        if (t instanceof IOException) {
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(res.getString(R.string.connection_lost))
                                    .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                        dialog.cancel();
                                        commitOrder(articleOrderRequestID);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            alertDialog.show();
                        }
                    }
                }
        );

    }

    /**
     * Clears the table area and adds an empty vertical container before requesting the menu. When
     * the response arrives populateMenu fills that same container, so the container must exist
     * first. A failed request leaves it empty.
     */
    public void GetProducts(int organizationID, int departmentID) {
        RelativeLayout svTable = findViewById(R.id.svTable);
        svTable.removeAllViews();
        LinearLayout container = new LinearLayout(this); // Create a container for the product rows
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerLp = (LinearLayout.LayoutParams) container.getLayoutParams();
        containerLp.setMargins((int)res.getDimension(R.dimen.Dim5),0,(int)res.getDimension(R.dimen.Dim5),(int)res.getDimension(R.dimen.Dim5));
        container.setLayoutParams(containerLp);
        svTable.addView(container);

        Retrofit retrofit = new Retrofit.Builder().baseUrl(res.getString(R.string.ApiURL)).addConverterFactory(GsonConverterFactory.create()).build();
        var retrofitClient = new RetrofitClient();
        var client = retrofitClient.getClient(this).create(ProductClient.class);
        Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(this);
        // Arguments in order: the menu category, null, organizationID, the partner's organization
        // id or null, a time in seconds, and null. The seconds come from Util.dateAsUTC(new
        // Date()).getTime() divided by 1000 with integer division, so 1,234,567 ms becomes 1,234.
        Call<List<Product>> _call = client.GetOrganizationArticles(authorizeHeader, (supplier != null && supplier.articleCategoryEntryPoint != null ? supplier.articleCategoryEntryPoint : ArticleCategoryEnum.Pub_Restaurant.getArticleCategory()), null, organizationID, (partner != null ? partner.organizationID : null), Util.dateAsUTC(new Date()).getTime() / 1000, null);
        _call.enqueue(
                new Callback<List<Product>>() {
                    @Override
                    public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                        if (response.body() != null && response.isSuccessful()) {
                            populateMenu(response.body(), container, organizationID, departmentID);
                        } else {
                            if (response.errorBody() != null) {
                                JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                                if (ApiHandler.isAuthenticated(error, TableDetail.this)) {
                                    if (alertDialog != null) alertDialog.cancel();
                                    alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                            .setTitle(res.getString(R.string.something_went_wrong))
                                            .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                                dialog.cancel();
                                                GetProducts(organizationID, departmentID);
                                            })
                                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                                dialog.cancel();
                                            })
                                            .setCancelable(false)
                                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                                    alertDialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Product>> call, Throwable t) {
                        if (t instanceof IOException) {
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(res.getString(R.string.connection_lost))
                                    .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                        dialog.cancel();
                                        GetProducts(organizationID, departmentID);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            alertDialog.show();
                        }
                    }
                }
        );
    }

    /**
     * Builds one card per product with an image, an optional bonus badge, a title, a description,
     * a price and minus/amount/plus controls. It then adds a commit button that posts productList
     * as a new order. A null product list adds nothing, not even the button.
     */
    protected void populateMenu(List<Product> products, LinearLayout container, int organizationID, int departmentID) {
        if (products != null) {

            productList = new ArrayList<Product>(products);
            for (final Product m : products) {

                RelativeLayout relativeLayout = new RelativeLayout(this);
                // Each card has a fixed height of Dim100 and Dim10 side margins. The inner layout
                // is inset by Dim5 on every side so the shadow background shows around it.
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)res.getDimension(R.dimen.Dim100)));
                relativeLayout.setBackgroundResource(R.drawable.shadownew);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                lp.setMargins((int)res.getDimension(R.dimen.Dim10),0,(int)res.getDimension(R.dimen.Dim10),0);
                relativeLayout.setLayoutParams(lp);

                RelativeLayout innerRelativeLayout = new RelativeLayout(this);
                innerRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                lp = (RelativeLayout.LayoutParams) innerRelativeLayout.getLayoutParams();
                lp.setMargins((int)res.getDimension(R.dimen.Dim5),(int)res.getDimension(R.dimen.Dim5),(int)res.getDimension(R.dimen.Dim5),(int)res.getDimension(R.dimen.Dim5));
                innerRelativeLayout.setLayoutParams(lp);

                RelativeLayout rlImg = new RelativeLayout(this);
                rlImg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                rlImg.addView(imageView);

                // The badge appears only when the product has a bonus value. Its text has three
                // lines: the value, followed by "%" when the value type code equals Percent's; the
                // bonus currency code, or an empty line; and "Bonus".
                if (m!= null && m.bonus != null && m.bonus.value != null){
                    RelativeLayout bonusLayout = new RelativeLayout(this);
                    bonusLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)res.getDimension(R.dimen.Dim140), RelativeLayout.LayoutParams.MATCH_PARENT));
                    bonusLayout.setBackgroundResource(R.drawable.pricebackground);

                    TextView bonus = new TextView(this); // Create the view
                    bonus.setLayoutParams(new RelativeLayout.LayoutParams((int)res.getDimension(R.dimen.Dim100), RelativeLayout.LayoutParams.MATCH_PARENT));
                    lp = (RelativeLayout.LayoutParams) bonus.getLayoutParams();
                    lp.setMargins((int)res.getDimension(R.dimen.Dim5),(int)res.getDimension(R.dimen.Dim70),0,0);
                    bonus.setLayoutParams(lp);

                    rlImg.addView(bonusLayout);
                    rlImg.addView(bonus);

                    bonus.setText((m.bonus.value != null ? m.bonus.value + (m.bonus.valueType != null && m.bonus.valueType.code != null && m.bonus.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType()) ? "%" : "") : "No") + "\n" + (m.bonus.currency != null ? m.bonus.currency.code : "") + "\n Bonus");
                    bonus.setTextColor(Color.parseColor("#FFFFFF"));
                    bonus.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize10));
                    bonus.setGravity(Gravity.CENTER);
                }

                RelativeLayout rlDetails = new RelativeLayout(this);
                rlDetails.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                rlDetails.setBackgroundResource(R.drawable.descriptionbackground);
                lp = (RelativeLayout.LayoutParams) rlDetails.getLayoutParams();
                lp.setMargins(0,0,0,0);
                rlDetails.setLayoutParams(lp);

                TextView tvTitle = new TextView(this); // Create the view
                tvTitle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                // generateViewId gives the title a unique id so the description below can be
                // placed with a BELOW rule relative to it.
                int idTitle = View.generateViewId();
                tvTitle.setId(idTitle);
                lp = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
                lp.setMargins((int)res.getDimension(R.dimen.Dim15),0,0,0);
                tvTitle.setLayoutParams(lp);

                rlDetails.addView(tvTitle);

                TextView tvDescription = new TextView(this);
                tvDescription.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                lp = (RelativeLayout.LayoutParams) tvDescription.getLayoutParams();
                lp.addRule(RelativeLayout.BELOW, idTitle); // This sets the rule
                lp.setMargins((int)res.getDimension(R.dimen.Dim15),0,0,0);
                tvDescription.setLayoutParams(lp);

                TextView tvPrice = new TextView(this);
                tvPrice.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                tvPrice.setGravity(Gravity.BOTTOM); // Bottom
                lp = (RelativeLayout.LayoutParams) tvPrice.getLayoutParams();
                lp.setMargins((int)res.getDimension(R.dimen.Dim15),0,0,0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // This sets the rule
                tvPrice.setLayoutParams(lp);

                // Minus, amount and plus are all anchored to the bottom-right corner. Their right
                // margins of Dim110, Dim50 and Dim15 lay them out left to right in that order.
                Button ibDec = new Button(this); // decrease
                ibDec.setLayoutParams(new RelativeLayout.LayoutParams(60, 60));
                ibDec.setBackgroundResource(R.drawable.minus);

                rlDetails.addView(ibDec);
                lp = (RelativeLayout.LayoutParams) ibDec.getLayoutParams();
                lp.setMargins((int)res.getDimension(R.dimen.Dim15),0,(int)res.getDimension(R.dimen.Dim110),0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ibDec.setLayoutParams(lp);

                TextView tvAmount = new TextView(this);
                tvAmount.setLayoutParams(new RelativeLayout.LayoutParams((int)res.getDimension(R.dimen.Dim40), (int)res.getDimension(R.dimen.Dim40)));
                tvAmount.setTextColor(ContextCompat.getColor(this,R.color.text_third_color));
                // quantity is an Integer and toString is called on it, so each product must arrive
                // with a non-null quantity.
                tvAmount.setText(m.quantity.toString());
                tvAmount.setTextSize(14);

                rlDetails.addView(tvAmount);

                lp = (RelativeLayout.LayoutParams) tvAmount.getLayoutParams();
                lp.setMargins((int)res.getDimension(R.dimen.Dim15),0,(int)res.getDimension(R.dimen.Dim50),0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                tvAmount.setLayoutParams(lp);

                Button ibInc = new Button(this); // increase
                ibInc.setLayoutParams(new RelativeLayout.LayoutParams((int)res.getDimension(R.dimen.Dim40), (int)res.getDimension(R.dimen.Dim40)));
                ibInc.setBackgroundResource(R.drawable.plus);

                rlDetails.addView(ibInc);
                lp = (RelativeLayout.LayoutParams) ibInc.getLayoutParams();
                lp.setMargins((int)res.getDimension(R.dimen.Dim15),0,(int)res.getDimension(R.dimen.Dim15),0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ibInc.setLayoutParams(lp);

                rlDetails.addView(tvDescription);
                rlDetails.addView(tvPrice);

                // Picasso loads the image asynchronously into a Dim100 square with center crop and
                // rounded corners. It shows the progress animation while loading and productphoto
                // when loading fails.
                Picasso.get().load(m.image)
                        .resize((int)res.getDimension(R.dimen.Dim100), (int)res.getDimension(R.dimen.Dim100))
                        .centerCrop().error(R.drawable.productphoto)
                        .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim10), (int)res.getDimension(R.dimen.Dim1)))
                        .placeholder(R.drawable.progress_animation).into(imageView);

                tvTitle.setText(m.title);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize12));
                tvTitle.setTextColor(ContextCompat.getColor(this,R.color.text_color));
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);

                if (m.description != null) {
                    // Descriptions longer than 100 characters are cut: a 130-character text shows
                    // its first 100 characters plus "...more", while one of exactly 100 shows
                    // whole. A null description leaves the view empty.
                    tvDescription.setText((m.description.length() > 100 ? m.description.substring(0, 100) + "...more" : m.description));
                    tvDescription.setTextColor(ContextCompat.getColor(this,R.color.text_third_color));
                    tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize10));
                    tvDescription.setTypeface(tvTitle.getTypeface(), Typeface.ITALIC);
                }

                // A price is shown only when it is above 0, and then m.currency must be non-null.
                // Free items show no price line.
                if (m.price > 0){
                    tvPrice.setText(Util.formatValue(m.price) + " " + m.currency.code);
                    tvPrice.setTextColor(ContextCompat.getColor(this,R.color.text_third_color));
                    tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize10));
                    tvPrice.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
                }

                // Plus changes the Product's own quantity, the same object productList holds, so
                // CreateOrder sends the new count. Minus stops at 0, so a quantity never goes
                // negative through these buttons.
                ibInc.setOnClickListener(v -> {
                    Integer quantity = m.quantity;
                    m.quantity = m.quantity + 1;
                    tvAmount.setText(m.quantity.toString());
                });

                ibDec.setOnClickListener(v -> {
                    if (m.quantity > 0){
                        Integer quantity = m.quantity;
                        m.quantity = m.quantity - 1;
                        tvAmount.setText(m.quantity.toString());
                    }
                });

                innerRelativeLayout.addView(rlDetails);
                relativeLayout.addView(innerRelativeLayout);
                container.addView(relativeLayout); // Add the created views to the layout.
            }

            // The commit button is added to the layout's btn container. Tapping it sends every
            // product in productList, whatever its quantity.
            RelativeLayout btn = findViewById(R.id.btn);
            ImageButton imgBtn = new ImageButton(this);
            imgBtn.setBackgroundResource(R.drawable.commit);
            imgBtn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            imgBtn.setOnClickListener(view -> {
                CreateOrder(organizationID, departmentID, productList);
            });
            btn.addView(imgBtn); // Add the created views to the layout.
        }
    }

    /**
     * Sends a new order for the department. The department and organization each go as a Supplier
     * carrying only an organizationID, with departmentID used for the department. Every product
     * becomes one detail line, including products left at quantity 0. Success closes the screen;
     * Try again resends the same list.
     */
    private void CreateOrder(int organizationID, int departmentID, ArrayList<Product> products) {
        Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(this);
        var retrofitClient = new RetrofitClient();
        var client = retrofitClient.getClient(this).create(ProductClient.class);
        OrderRequest request = new OrderRequest();

        request.department = new Supplier();
        request.department.organizationID = departmentID;

        request.organization = new Supplier();
        request.organization.organizationID = organizationID;

        request.articleOrderRequestDetails = new ArrayList<>();
        for(Product product : products) {
            // Each line copies the product's detail, extra options, quantity, price, bonus and
            // currency, and keeps the product itself as its article. compute() runs on the line
            // before it is added to the request.
            ArticleOrderRequestDetails _articleOrderRequestDetails = new ArticleOrderRequestDetails();
            _articleOrderRequestDetails.article = product;
            _articleOrderRequestDetails.detail = product.detail;
            _articleOrderRequestDetails.extraOptions = product.extraOptions;
            _articleOrderRequestDetails.quantity = product.quantity;
            _articleOrderRequestDetails.price = product.price;
            _articleOrderRequestDetails.bonus = product.bonus;
            _articleOrderRequestDetails.currency = product.currency;
            _articleOrderRequestDetails.compute();
            request.articleOrderRequestDetails.add(_articleOrderRequestDetails);
        }
        // The timestamp is the device's current time when the request is built, so a retry sends a
        // new time.
        request.timeStamp = new Date();

        Call<BaseDialogResponse<OrderRequest, CustomDialog>> _call = client.CreateOrder(authorizeHeader, request);
        _call.enqueue(
                new Callback<BaseDialogResponse<OrderRequest, CustomDialog>>() {
                    @Override
                    public void onResponse(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Response<BaseDialogResponse<OrderRequest, CustomDialog>> response) {
                        if (response.body() != null && response.isSuccessful()) {
                            finish();
                        } else {
                            if (response.errorBody() != null) {
                                JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                                if (ApiHandler.isAuthenticated(error, TableDetail.this)) {
                                    if (alertDialog != null) alertDialog.cancel();
                                    alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                            .setTitle(res.getString(R.string.something_went_wrong))
                                            .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                                dialog.cancel();
                                                CreateOrder(organizationID, departmentID, products);
                                            })
                                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                                dialog.cancel();
                                            })
                                            .setCancelable(false)
                                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                                    alertDialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Throwable t) {
                        if (t instanceof IOException) {
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(TableDetail.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(res.getString(R.string.connection_lost))
                                    .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                        dialog.cancel();
                                        CreateOrder(organizationID, departmentID, products);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            alertDialog.show();
                        }
                    }
                }
        );
    }

    /**
     * Back only finishes this activity; none of the pending requests are cancelled.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Only delegates to the superclass; no request codes are handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the discount screen, Rabat, for the order received through the intent. Both ids are
     * sent as strings. An existing discount goes as JSON from Convert.toJSONElement. Without
     * orderRequest the tap does nothing. On return onResume reloads the lines, but amt, discount
     * and total still show the intent's values.
     */
    protected void openDiscountDialog() {
        if (orderRequest != null) {
            Intent intent = new Intent(getBaseContext(), Rabat.class);
            intent.putExtra("articleOrderRequestID", String.valueOf(orderRequest.articleOrderRequestID));
            intent.putExtra("organizationID", String.valueOf(orderRequest.organization.organizationID));
            if (orderRequest.discount != null) {
                intent.putExtra("discount", new Convert().toJSONElement(orderRequest.discount, Discount.class));
            }
            intent.putExtra("type", "discount");
            startActivity(intent);
        }
    }

}
