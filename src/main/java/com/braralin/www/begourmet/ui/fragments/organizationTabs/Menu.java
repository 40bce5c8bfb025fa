/*
 * Shows a supplier's menu inside a collapsing app bar, either as a product list fetched from the
 * server or, in subscription mode, as a list of related articles. The host sets the public fields
 * (supplier, partner, operationMode, dueDate, listeners) before the view exists, and onViewCreated
 * passes them into both list components and requests the menu. The current order list is read from
 * Session by supplier and partner organization IDs and given to both views; edits come back
 * through a listener that writes ProductSession and reloads the list. onPause and onResume stop
 * and restart recycling in the views, and onResume also rereads the order list and refreshes
 * campaigns.
 */
package com.braralin.www.begourmet.ui.fragments.organizationTabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.RelatedArticles;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ArticleCategoryEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.listeners.CollapsingToolbarLayoutWithScrimListener;
import com.braralin.www.begourmet.ui.components.ProductList;
import com.braralin.www.begourmet.ui.components.RelatedArticleList;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Menu extends Fragment {

    public Supplier supplier;
    public Supplier partner;
    public String operationMode;
    public QRCode qrCode;
    private ProductList productListView;
    private RelatedArticleList relatedArticleListView;
    /**
     * Order lines read from the session; reloadProductList clears and refills this same instance,
     * which is the one handed to both list views.
     */
    public ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    /**
     * Passed as is to ProductList.hideArticleCategoryFloatingButton in onViewCreated.
     */
    public boolean displayArticleCategoryFloatingButton = false;
    public OnProductListChangedListener productListChangedListener;
    private Context context;
    private CollapsingToolbarLayout collapsing_toolbar;
    public CollapsingToolbarLayoutWithScrimListener.ScrimListener scrimListener;
    public BaseInterface<ArticleCategory> articleCategoryChangedListener;
    private AppBarLayout app_bar;
    public Integer articleID;
    public Product relatedArticle = null;
    public boolean addItemsOnExistingOrder;
    public OrderRequest orderRequest;
    public Integer articleOrderRequestID;
    public BaseInterface<Date> intervalChangedListener;
    public Date dueDate;
    /**
     * Sent as the category argument of the menu request; onViewCreated replaces it with the
     * supplier's own entry point when one is set.
     */
    private Integer articleCategoryEntryPoint = ArticleCategoryEnum.Pub_Restaurant.getArticleCategory();
    private User user;
    private Session session;
    /**
     * Set in onPause so that onResume restarts recycling only after a pause, not on the first
     * resume.
     */
    private boolean idleMode = false;

    public Menu() {
    }

    /**
     * Only this constructor stores a context; with the no-argument one, onViewCreated returns
     * before any setup, so no views are wired and no request is made.
     */
    @SuppressLint("ValidFragment")
    public Menu(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        if (view == null)
            return;
        if (getActivity() == null || getActivity().isFinishing())
            return;
        if (context == null)
            return;
        session = new Session(context);
        user = session.getUser();
        productList = new ArrayList<>();
        // Given to the related-article list. The date is stored before reloading so the requests
        // built by reloadOrganizationMenu use it; a null date empties the related list instead of
        // loading.
        intervalChangedListener = new BaseInterface<Date>() {
            @Override
            public void onSelect(Date dueDate) {
                Menu.this.dueDate = dueDate;
                if (dueDate != null)
                    reloadOrganizationMenu();
                else {
                    setRelatedArticles(new ArrayList<RelatedArticles>());
                }
            }

            @Override
            public void updateData() {

            }
        };
        productListView = (ProductList) view.findViewById(R.id.productListView);
        relatedArticleListView = (RelatedArticleList) view.findViewById(R.id.relatedArticleListView);
        // Both list views get a back reference to this fragment plus the same listeners, so either
        // can report quantity and list changes here.
        relatedArticleListView.parentFragment = this;
        relatedArticleListView.scrimListener = scrimListener;
        relatedArticleListView.productListChangedListener = getProductListChangedListener();
        relatedArticleListView.intervalChangedListener = intervalChangedListener;
        relatedArticleListView.setSupplier(supplier);
        collapsing_toolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        app_bar = (AppBarLayout) view.findViewById(R.id.app_bar);
        // Supplier, operation mode and due date are copied into the product view now;
        // reloadOrganizationMenu copies mode and date again on later reloads.
        productListView.hideArticleCategoryFloatingButton(displayArticleCategoryFloatingButton);
        productListView.parentFragment = this;
        productListView.scrimListener = scrimListener;
        productListView.productListChangedListener = getProductListChangedListener();
        productListView.articleCategoryChangedListener = articleCategoryChangedListener;
        productListView.operationMode = operationMode;
        productListView.setSupplier(supplier);
        productListView.dueDate = dueDate;
        if (articleID != null)
            productListView.articleID = articleID;
        // Every link of the display-mode chain is null-checked, and the app bar is collapsed only
        // when displayArticleCategoriesFirst is true.
        if(supplier != null && supplier.properties != null &&
                supplier.properties.displayMode != null && supplier.properties.displayMode.organization != null &&
                supplier.properties.displayMode.organization.displayArticleCategoriesFirst){
            if(app_bar != null)
                app_bar.setExpanded(false);
        }
        // Falls back to the Pub_Restaurant category when the supplier or its entry point is null.
        this.articleCategoryEntryPoint = supplier != null && supplier.articleCategoryEntryPoint != null ?
                supplier.articleCategoryEntryPoint : ArticleCategoryEnum.Pub_Restaurant.getArticleCategory();
        // The first load always takes the organization-menu path whatever operationMode is; the
        // related-article path is reached only through reloadOrganizationMenu.
        requestOrganizationMenu();
    }

    @Override
    public void onPause() {
        idleMode = true;
        if(productListView != null)
            productListView.stopRecycleProducts();
        if(relatedArticleListView != null)
            relatedArticleListView.stopRecycleProducts();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Recycling stops in both views before the product view's child fragments are removed.
        if(productListView != null)
            productListView.stopRecycleProducts();
        if(productListView != null)
            productListView.removeAllChildFragments();
        if(relatedArticleListView != null)
            relatedArticleListView.stopRecycleProducts();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a context (no-argument constructor) nothing is done, as in onViewCreated;
        // otherwise the session is built here if it is still null.
        if (context == null)
            return;
        if (session == null)
            session = new Session(context);
        user = session.getUser();
        // The stored order list is reread on every resume, so the views show what the session
        // holds now.
        reloadProductList();
        // Campaigns are fetched again only when the supplier already carries a non-empty campaign
        // list.
        if(supplier != null && supplier.organizationCampaigns != null && supplier.organizationCampaigns.size() > 0)
            getOrganizationCampaigns(supplier.organizationID);
        // The first block restarts the product list and leaves idleMode set, so the second block
        // also restarts the related-article list and then clears idleMode.
        if(idleMode){
            if(productListView != null) {
                productListView.startRecycleProducts();
            }
        }
        if(idleMode){
            if(relatedArticleListView != null) {
                relatedArticleListView.startRecycleProducts();
                idleMode = false;
            }
        }
    }

    /**
     * Clears the list, then fills it from the session for this supplier and, if set, the partner.
     * Both branches call setProductList, so the views get an empty list when the session has none.
     * When supplier, its organizationID or session is null the list stays cleared and the views
     * are not told.
     */
    public void reloadProductList(){
        productList.clear();
        try {
            if(supplier != null && supplier.organizationID != null && session != null) {
                ArrayList<ArticleOrderRequestDetails> sessionProductList = session.getProductList(supplier.organizationID, partner != null ? partner.organizationID : null);
                if (sessionProductList != null && sessionProductList.size() > 0) {
                    productList.addAll(sessionProductList);
                    setProductList(productList);
                } else {
                    setProductList(productList);
                }
            }
        }
        catch (NumberFormatException ex) {
            // A NumberFormatException during the read is printed and leaves the list as far as it
            // was filled.
            ex.printStackTrace();
        }
    }

    /**
     * Built anew for each view. Quantity changes go out to the host listener; whole-list changes
     * are written to ProductSession under supplier, partner and operation mode.
     */
    private OnProductListChangedListener<ArticleOrderRequestDetails> getProductListChangedListener() {
        return new OnProductListChangedListener<ArticleOrderRequestDetails>() {
            @Override
            public void onChanged() {

            }

            @Override
            public void onUpdateQuantity(int index, Float quantity) {
                updateQuantity(index, quantity);
            }

            @Override
            public void onChangeProductList(List<ArticleOrderRequestDetails> productList) {
                // The cast needs the caller to pass an ArrayList.
                ProductSession.updateProductSession(context,
                        (ArrayList<ArticleOrderRequestDetails>) productList,
                        supplier.organizationID,
                        partner != null ? partner.organizationID : null,
                        operationMode);
                // With a non-empty operation mode the cache is also checked, and the list is
                // reread from the session once that check reports a changed list.
                if(operationMode != null && !operationMode.equals("")){
                    ProductSession.checkCacheProductByOperationMode(context, supplier.organizationID,
                            partner != null ? partner.organizationID : null,
                            operationMode, new OnProductListChangedListener() {
                                @Override
                                public void onChanged() {

                                }

                                @Override
                                public void onUpdateQuantity(int index, Float quantity) {

                                }

                                @Override
                                public void onChangeProductList(List productList) {
                                    reloadProductList();
                                }
                            });
                }
            }
        };
    }

    /**
     * Does nothing when the host set no listener.
     */
    public void updateQuantity(int index, Float quantity){
        if(productListChangedListener != null)
            productListChangedListener.onUpdateQuantity(index, quantity);
    }

    private void setOrganizationProductList(ArrayList<Product> productList) {
        productListView.setProducts(productList);
    }

    private void setRelatedArticles(ArrayList<RelatedArticles> relatedArticles) {
        relatedArticleListView.setRelatedArticles(relatedArticles);
    }

    public void setQrCode(QRCode qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * Both views get the same list instance; each is null-checked because this can run before
     * onViewCreated has found them.
     */
    private void setProductList(ArrayList<ArticleOrderRequestDetails> productList) {
        if(productListView != null)
            productListView.setProductList(productList);
        if(relatedArticleListView != null)
            relatedArticleListView.setProductList(productList);
    }

    /**
     * In subscription mode the related-article view is shown and the product view hidden, and the
     * other way round in any other mode. Resetting productSetted to false before
     * populateSupplierDetails makes the view fill its supplier details again, and then the
     * matching request is sent.
     */
    public void reloadOrganizationMenu(){
        if(operationMode != null && operationMode.equals(OperationModeEnum.Subscription.getOperationsMode())){
            if(relatedArticleListView != null){
                productListView.setVisibility(View.GONE);
                relatedArticleListView.setVisibility(View.VISIBLE);
                relatedArticleListView.productSetted = false;
                relatedArticleListView.relatedArticle = relatedArticle;
                relatedArticleListView.operationMode = operationMode;
                relatedArticleListView.populateSupplierDetails();
            }
            requestRelatedArticles();
        }
        else{
            if(productListView != null){
                productListView.setVisibility(View.VISIBLE);
                relatedArticleListView.setVisibility(View.GONE);
                productListView.productSetted = false;
                productListView.dueDate = dueDate;
                productListView.operationMode = operationMode;
                productListView.populateSupplierDetails();
            }
            requestOrganizationMenu();
        }
    }

    /**
     * Returns when the activity is gone or finishing; otherwise builds a client and authorization
     * headers for this single call.
     */
    private void requestOrganizationMenu(){
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient client = retrofitClient.getClient(getActivity()).create(ProductClient.class);
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(getActivity());
        // The time is sent in whole seconds: a date of 1,700,000,000,123 ms becomes 1,700,000,000.
        // The dueDate, or with none the current time, is converted by Util.dateAsUTC. supplier must
        // be non-null.
        Call<List<Product>> call = client.GetOrganizationArticles(headers, articleCategoryEntryPoint, null, supplier.organizationID, partner != null ? partner.organizationID : null, Util.dateAsUTC(dueDate == null ? new Date() : dueDate).getTime() / 1000, operationMode);
        call.enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                // An empty successful body changes nothing and shows no toast, so the list already
                // on screen stays.
                if(response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    setOrganizationProductList((ArrayList<Product>) response.body());
                }
                else if(response.errorBody() != null){
                    // The error toast is shown only while the activity is alive, since the
                    // callback can arrive after it has closed.
                    if(getActivity() != null && !getActivity().isFinishing())
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                if(getActivity() != null && !getActivity().isFinishing())
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Without a relatedArticle there is no article ID to query, so no request is made.
     */
    private void requestRelatedArticles(){
        if(relatedArticle == null)
            return;
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient client = retrofitClient.getClient(getActivity()).create(ProductClient.class);
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(getActivity());
        // As in the menu request, dateAsUTC is applied to dueDate as well as to the current time,
        // then converted to seconds.
        Call<List<RelatedArticles>> call = client.GetRelatedArticles(headers, relatedArticle.articleID, null, null, supplier.organizationID, partner != null ? partner.organizationID : null, Util.dateAsUTC(dueDate == null ? new Date() : dueDate).getTime() / 1000, operationMode);
        call.enqueue(new Callback<List<RelatedArticles>>() {
            @Override
            public void onResponse(Call<List<RelatedArticles>> call, Response<List<RelatedArticles>> response) {
                // As with the menu, only a non-empty successful body replaces the related list.
                if(response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    setRelatedArticles((ArrayList<RelatedArticles>) response.body());
                }
                else if(response.errorBody() != null){
                    if(getActivity() != null && !getActivity().isFinishing())
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<List<RelatedArticles>> call, Throwable t) {
                if(getActivity() != null && !getActivity().isFinishing())
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * collapse true calls setExpanded(false, true), so the bar collapses with animation; false
     * expands it.
     */
    public void collapseToolbar(boolean collapse) {
        if (app_bar != null)
            app_bar.setExpanded(!collapse, true);
    }

    /**
     * Forwarded to the product view; ignored before the view exists.
     */
    public void selectArticleCategory(ArticleCategory category, int index, boolean loadArticles) {
        if (productListView != null)
            productListView.selectArticleCategory(category, index, loadArticles);
    }

    /**
     * Uses the stored context rather than the activity for client, headers and toasts.
     */
    private void getOrganizationCampaigns(Integer organizationID){
        RetrofitClient client = new RetrofitClient();
        SupplierClient supplierClient = client.getClient(context).create(SupplierClient.class);
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(context);
        // The boolean flag is true and the time is the current time converted by Util.dateAsUTC,
        // in seconds.
        retrofit2.Call<List<OrganizationCampaign>> call = supplierClient.GetOrganizationCampaigns(headers, organizationID, null, true, Util.dateAsUTC(new Date()).getTime() / 1000);
        call.enqueue(new Callback<List<OrganizationCampaign>>() {
            @Override
            public void onResponse(Call<List<OrganizationCampaign>> call, Response<List<OrganizationCampaign>> response) {
                // The new campaigns replace the supplier's list and the supplier is saved to the
                // session, so later reads see them; both views then get the same list.
                if(response.isSuccessful() && response.body() != null){
                    if(supplier != null) {
                        supplier.organizationCampaigns = response.body();
                        session.setSupplier(supplier);
                    }
                    if(productListView != null)
                        productListView.setOrganizationCampaigns(response.body());
                    if(relatedArticleListView != null)
                        relatedArticleListView.setOrganizationCampaigns(response.body());
                }
                else if(response.errorBody() != null){
                    // Shows the error body's message field, or the connection_lost text when it
                    // has none.
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    Toast.makeText(context, jsonObject.optString("message", context.getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<OrganizationCampaign>> call, Throwable t) {
                // The no-internet toast is shown for every failure except a
                // NoConnectivityException.
                if(!(t instanceof NoConnectivityException))
                    Toast.makeText(context, context.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
