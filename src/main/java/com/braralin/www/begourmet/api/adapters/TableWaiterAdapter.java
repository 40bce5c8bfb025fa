/*
 * Binds a list of Tables to the rows of a waiter's table overview in a RecyclerView, and turns
 * taps on each row into screen launches or network calls. onBindViewHolder fills the texts and
 * backgrounds for one table and wires each click target. For a table with an open order it also
 * starts getOrderDetails, whose callback later writes the pending-article count back into the same
 * holder. Stable ids taken from each table's id let that callback drop its result once the holder
 * shows another table. The shared alertDialog field holds at most one error dialog from the
 * network callbacks at a time, and onNewData replaces the backing list after dispatching a
 * DiffUtil result.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.CallWaiterResponse;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.QRCodeResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.Tables;
import com.braralin.www.begourmet.api.TablesDiffCallBack;
import com.braralin.www.begourmet.api.WaiterConfirmationRequest;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ChangeTable;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.QrCode;
import com.braralin.www.begourmet.ui.Rabat;
import com.braralin.www.begourmet.ui.Table;
import com.braralin.www.begourmet.ui.TableDetail;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TableWaiterAdapter extends RecyclerView.Adapter<TableWaiterAdapter.ViewHolder> {
    private Session session;
    private Context context;
    /**
     * The same ArrayList object the constructor received, not a copy; onNewData clears and refills
     * it in place, so the caller's list changes with it.
     */
    private ArrayList<Tables> tableItems;
    /**
     * Error dialog raised by the network callbacks. It may start as the dialog the caller passes
     * in, and each new error dialog cancels the previous one before replacing it here.
     */
    private AlertDialog alertDialog;
    private User user;
    private Resources res;
    /**
     * Set from outside and read only on a basket tap. It is forwarded to the Order screen only
     * when the supplier matches the tapped table's organization and this list's first product
     * belongs to that same organization.
     */
    public List<Product> allProducts;

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds the
     * adapter; it runs the delayed retries of getOrderDetails.
     */
    private Handler handler = new Handler();
    /**
     * 120 * 500 = 60000. The retries post delay * 1000, which is 60,000,000 milliseconds, or 1000
     * minutes.
     */
    private int delay = 120 * 500;

    /**
     * Read only on a basket tap. It is bundled for the Order screen when its organizationID equals
     * the tapped table's organizationID; otherwise only that id is sent.
     */
    public Supplier supplier;
    /**
     * Filled through Util.setRunnable with the retry runnables of getOrderDetails, all stored
     * under the key getOrderDetails.
     */
    public  Map<String, Runnable> runnableMap = new ArrayMap<>();

    /**
     * Stable ids are turned on here, so getItemId must give each table a distinct id;
     * getOrderDetails relies on those ids to recognise a holder that now shows another table.
     */
    public TableWaiterAdapter(Context context, ArrayList<Tables> filteredData, AlertDialog alertDialog) {
        this.tableItems = filteredData;
        this.context = context;
        this.alertDialog = alertDialog;
        session = new Session(context);
        user = session.getUser();
        res = context.getResources();
        setHasStableIds(true);
    }

    @Override
    public TableWaiterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_table_waiter, parent, false);
        return new TableWaiterAdapter.ViewHolder(view);
    }

    /**
     * Holders are reused for other tables, so any view whose state is set in one branch but not
     * the other keeps whatever the previous table left there.
     */
    @Override
    public void onBindViewHolder(TableWaiterAdapter.ViewHolder holder, int position) {
        final Tables model = tableItems.get(position);

        // The amount, total and discount texts are written only when the table has no operation
        // mode list, or its list is not equal to the single-mode list of one of these eight modes.
        // The comparison is list equality, so a list holding a listed mode together with another
        // mode still counts as not matching. When it does match, the three texts are cleared, so a
        // recycled holder shows nothing of the table it showed before.
        if (model.properties == null || model.properties.operationMode == null || model.properties.operationMode.value == null || !(model.properties.operationMode.value.equals(OperationModeEnum.Pickup.getOperationsMode()) || model.properties.operationMode.value.equals(OperationModeEnum.Delivery.getOperationsMode()) || model.properties.operationMode.value.equals(OperationModeEnum.RoomService.getOperationsMode()) || model.properties.operationMode.value.equals(OperationModeEnum.Minibar.getOperationsMode()) || model.properties.operationMode.value.equals(OperationModeEnum.PoolBeach.getOperationsMode()) || model.properties.operationMode.value.equals(OperationModeEnum.PreOrder.getOperationsMode()) || model.properties.operationMode.value.equals(OperationModeEnum.Office.getOperationsMode()) || model.properties.operationMode.value.equals(OperationModeEnum.Accommodation.getOperationsMode()))) {
            holder.tvAmount.setText(model.formatStringAmount());
            holder.tvTotal.setText(model.formatStringTotal());
            holder.tvDiscount.setText(model.formatStringDiscount());
        } else {
            holder.tvAmount.setText("");
            holder.tvTotal.setText("");
            holder.tvDiscount.setText("");
        }

        // Rows of organizations whose type code is BAR or KIT show the type title after the table
        // title and hide both the mode line and the basket button. For example, title 4 with type
        // title Bar gives 4 - Bar.
        if (model.organizationType != null && model.organizationType.code != null && (model.organizationType.code.equals("BAR") || model.organizationType.code.equals("KIT"))) {
            holder.tvTitle.setText(String.format("%s - %s", model.title, model.organizationType.title));
            holder.tvOperationMode.setVisibility(View.GONE);
            holder.llBasket.setVisibility(View.GONE);
        } else {
            if (model.properties != null && model.properties.operationMode != null && model.properties.operationMode.value != null) {
                holder.tvOperationMode.setVisibility(View.VISIBLE);
                // The modes are joined with a comma and a space, so a list holding modes A and B
                // shows A, B.
                holder.tvOperationMode.setText(TextUtils.join(", ", model.properties.operationMode.value));
            } else {
                holder.tvOperationMode.setVisibility(View.GONE);
            }
            // The suffix is added only when the first name is neither null nor empty. Title 12
            // with first name Alex gives 12 - Alex's Order; with no first name it gives just 12.
            holder.tvTitle.setText(String.format("%s%s", model.title, (model.firstName != null && !model.firstName.equals("")) ? " - " + model.firstName + "'s Order" : ""));
        }

        // A row tap does nothing for a table with no open order. Otherwise it opens TableDetail
        // with status other. It also hands over the order request built by Tables.toOrderRequest,
        // wrapped in ObjectWrapperForBinder and put into the Bundle as a binder.
        holder.relParent.setOnClickListener(e -> {
            if (model.articleOrderRequestID != null) {
                Intent intent = new Intent(context, TableDetail.class);
                intent.putExtra("articleOrderRequestID", model.articleOrderRequestID);
                intent.putExtra("organizationID", String.valueOf(model.organizationID));
                intent.putExtra("departmentID", String.valueOf(model.id));
                intent.putExtra("status", "other");
                intent.putExtra("amount", model.amount.toString());
                intent.putExtra("departmentName", model.title);
                intent.putExtra("history", false);
                intent.putExtra("amt", model.formatStringAmount());
                intent.putExtra("discount", model.formatStringDiscount());
                intent.putExtra("total", model.formatStringTotal());

                Bundle bundle = new Bundle();
                bundle.putBinder("orderRequest", new ObjectWrapperForBinder(Tables.toOrderRequest(model)));
                intent.putExtras(bundle);

                context.startActivity(intent);
            }
        });

        // The ordering badge opens the same screen with the same extras, except that status is
        // Pending and no order-request binder is sent.
        holder.llOrdering.setOnClickListener(e -> {
            if (model.articleOrderRequestID != null) {
                Intent intent = new Intent(context, TableDetail.class);
                intent.putExtra("articleOrderRequestID", model.articleOrderRequestID);
                intent.putExtra("organizationID", String.valueOf(model.organizationID));
                intent.putExtra("departmentID", String.valueOf(model.id));
                intent.putExtra("status", "Pending");
                intent.putExtra("amount", model.amount.toString());
                intent.putExtra("departmentName", model.title);
                intent.putExtra("history", false);
                intent.putExtra("amt", model.formatStringAmount());
                intent.putExtra("discount", model.formatStringDiscount());
                intent.putExtra("total", model.formatStringTotal());
                context.startActivity(intent);
            }
        });

        // A long press on a table with an open order opens ChangeTable, passing the order id and
        // the table id as binders. It is skipped when the mode list equals the Pickup value, using
        // the same equals check as the styling further down. Returning false leaves the long press
        // unconsumed.
        holder.relParent.setOnLongClickListener(e -> {
            if (model.properties == null || model.properties.operationMode == null || model.properties.operationMode.value == null || !model.properties.operationMode.value.equals(OperationModeEnum.Pickup.getOperationsMode())) {
                if (model.articleOrderRequestID != null) {
                    Intent intent = new Intent(context, ChangeTable.class);
                    Bundle bundle = new Bundle();
                    bundle.putBinder("articleOrderRequestID", new ObjectWrapperForBinder(model.articleOrderRequestID));
                    ObjectWrapperForBinder departmentIDWrapper = new ObjectWrapperForBinder(model.id);
                    bundle.putBinder("departmentID", departmentIDWrapper);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }

            return false;
        });

        // Deletion waits for the user to confirm. Yes calls CancelOrder on the context, and the
        // cast requires that context to be a Table activity; no only closes the dialog.
        holder.llSuspendOrder.setOnClickListener(e -> {
            if (model.articleOrderRequestID != null) {
                new AlertDialog.Builder(context, R.style.MyDialogTheme)
                        .setTitle("Delete basket")
                        .setMessage("Are you sure you want to delete this order?")
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // Suspend order
                            ((Table) context).CancelOrder(model.articleOrderRequestID);
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        // The basket button opens the Order screen for this table, with or without an open order.
        // CLEAR_TOP means that if an Order screen already runs in the task, the screens above it
        // are closed.
        holder.llBasket.setOnClickListener(e -> {
            Intent intent = new Intent(context, Order.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (model.articleOrderRequestID != null) {
                intent.putExtra("articleOrderRequestID", model.articleOrderRequestID);
            }

            // The QR code object describes the tapped table through its organization and
            // department ids and titles.
            QRCode qrCode = new QRCode();
            qrCode.organizationID = model.organizationID;
            qrCode.title = model.organizationTitle;
            qrCode.departmentID = model.id;
            qrCode.departmentTitle = model.title;
            // With an open order the QR code carries only the Order mode. Without one it carries
            // the table's own mode list, or null when the table has none.
            if (model.articleOrderRequestID != null) {
                qrCode.operationMode = new ArrayList<>();
                qrCode.operationMode.add(OperationModeEnum.Order.getOperationsMode());
            } else {
                qrCode.operationMode = (model.properties != null && model.properties.operationMode != null && model.properties.operationMode.value != null) ? (ArrayList) model.properties.operationMode.value : null;
            }

            // The QR code is sent as JSON text produced by Convert.
            intent.putExtra("qrCode", new Convert().toJSONElement(qrCode, QRCode.class));

            Bundle bundle = new Bundle();

            // Cached supplier data is reused only when it belongs to the tapped table's
            // organization; otherwise the Order screen gets the organization id alone. The product
            // list is added only when its first item's organization also matches, and that match
            // is judged by the first item only.
            if (supplier == null || supplier.organizationID == null || !supplier.organizationID.equals(qrCode.organizationID)) {
                intent.putExtra("organizationID", qrCode.organizationID);
            } else {
                bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));

                if (allProducts != null && allProducts.size() > 0 && allProducts.get(0) != null && allProducts.get(0).organization != null && allProducts.get(0).organization.organizationID != null && allProducts.get(0).organization.organizationID.equals(qrCode.organizationID)) {
                    bundle.putBinder("allProducts", new ObjectWrapperForBinder(allProducts));
                }
            }

            // partner is always put as a binder that wraps null.
            bundle.putBinder("partner", new ObjectWrapperForBinder(null));
            intent.putExtras(bundle);

            // The progress indicator is shown just before the activity starts, and only when the
            // context is a BaseActivity.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).showProgress("", "Loading...");
            }
            context.startActivity(intent);
        });

        holder.llQrCode.setOnClickListener(e -> {
            generateQrCode(model);
        });

        // Discount editing opens Rabat with type discount, sending both ids as strings. The
        // current discount goes along as JSON only when the table has one.
        holder.llDiscount.setOnClickListener(e -> {
            if (model.articleOrderRequestID != null) {
                Intent intent = new Intent(context, Rabat.class);
                intent.putExtra("articleOrderRequestID", String.valueOf(model.articleOrderRequestID));
                intent.putExtra("organizationID", String.valueOf(model.organizationID));

                if (model.discount != null) {
                    intent.putExtra("discount", new Convert().toJSONElement(model.discount, Discount.class));
                }

                intent.putExtra("type", "discount");
                context.startActivity(intent);
            }
        });

        // A table with an open order, unless its mode list equals the Pickup value, gets the
        // ordering drawables and shows the discount and delete buttons. Its pending badge is left
        // to getOrderDetails, which sets it once the server answers. In the other branch,
        // INVISIBLE hides discount and delete but keeps their space in the layout.
        if (model.articleOrderRequestID != null && (model.properties == null || model.properties.operationMode == null || model.properties.operationMode.value == null || !model.properties.operationMode.value.equals(OperationModeEnum.Pickup.getOperationsMode()))) {
            holder.relParent.setBackgroundResource(R.drawable.ordering);
            holder.llSubBasket.setBackgroundResource(R.drawable.orderingbasket);
            holder.llDiscount.setVisibility(View.VISIBLE);
            holder.llSuspendOrder.setVisibility(View.VISIBLE);

            if (model.articleOrderRequestID != null) {
                getOrderDetails(holder, model);
            }
        } else {
            holder.llOrdering.setVisibility(View.GONE);
            holder.relParent.setBackgroundResource(R.drawable.empty);
            holder.llSubBasket.setBackgroundResource(R.drawable.emptybasket);
            holder.llDiscount.setVisibility(View.INVISIBLE);
            holder.llSuspendOrder.setVisibility(View.INVISIBLE);
        }

        // A waiter call takes priority over a payment call: when both are set, only the
        // waiter-call badge is handled.
        if (model.waiterCallEvent != null) {
            holder.llWaiterCall.setVisibility(View.VISIBLE);
            holder.tvWaiterCalls.setVisibility(View.VISIBLE);
            // The badge shows the call count; for example, a count of 3 shows 3.
            holder.tvWaiterCalls.setText(String.valueOf(model.waiterCallEvent.count));
            holder.llWaiterCall.setOnClickListener(v -> {
                // Only a call with a positive user id is confirmed on the server. With a null or
                // non-positive id, the call is dropped locally and the badge hidden without any
                // request.
                if (model.waiterCallEvent.userID != null && model.waiterCallEvent.userID > 0) {
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(res.getString(R.string.ApiURL))
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();

                    WaiterConfirmationRequest waiter = new WaiterConfirmationRequest();
                    waiter.departmentID = model.id;
                    waiter.organizationID = model.organizationID;
                    waiter.userID = model.waiterCallEvent.userID;

                    // The client from RetrofitClient replaces the one built just above, so this
                    // request uses RetrofitClient's configuration.
                    retrofit = new RetrofitClient().getClient(context);
                    OrganizationClient api = retrofit.create(OrganizationClient.class);

                    api.WaiterConfirmation(ApiHandler.getBaseHeader(context), waiter).enqueue(new Callback<CallWaiterResponse>() {
                        @Override
                        public void onResponse(Call<CallWaiterResponse> call, Response<CallWaiterResponse> response) {
                            if (response.isSuccessful()) {
                                // The event is cleared on the model as well as on the views, so a
                                // later rebind of this same table object hides the badge too.
                                model.waiterCallEvent = null;
                                holder.llWaiterCall.setVisibility(View.GONE);
                                holder.tvWaiterCalls.setVisibility(View.GONE);
                            } else {
                                if (response.errorBody() != null) {
                                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                                    // The dialog appears only when ApiHandler.isAuthenticated
                                    // returns true for the error body. It shows the server's
                                    // message field, or the connection-lost text when that field
                                    // is absent. Both buttons only close the dialog; nothing is
                                    // retried.
                                    if (ApiHandler.isAuthenticated(jsonObject, context)) {
                                        if (alertDialog != null) {
                                            alertDialog.cancel();
                                        }
                                        alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme).setTitle(res.getString(R.string.something_went_wrong)).setMessage(jsonObject.optString("message", context.getResources().getString(R.string.connection_lost))).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                        }).setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                                        // Showing a dialog needs a live Activity, so a
                                        // non-Activity context or a finishing Activity gets no
                                        // dialog.
                                        if (context instanceof Activity) {
                                            Activity activity = ((Activity) context);
                                            if (activity != null && !activity.isFinishing()) {
                                                alertDialog.show();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CallWaiterResponse> call, Throwable t) {
                            // Any earlier adapter dialog is cancelled first, so two error dialogs
                            // from this adapter never stack.
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme).setTitle(res.getString(R.string.something_went_wrong)).setMessage(context.getResources().getString(R.string.connection_lost)).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                            }).setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (context instanceof Activity) {
                                Activity activity = ((Activity) context);
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    });
                } else {
                    model.waiterCallEvent = null;
                    holder.llWaiterCall.setVisibility(View.GONE);
                    holder.tvWaiterCalls.setVisibility(View.GONE);
                }
            });
        } else if (model.paymentCallEvent != null) {
            // Each recognised payment type shows exactly one of the three badges and hides the
            // other two. Tapping that badge clears the event locally, with no server call. A
            // payment type matching none of card, cash and room changes none of the three badges.
            if (model.paymentCallEvent.paymentType != null && model.paymentCallEvent.paymentType.equals(PaymentTypeEnum.Card.getPaymentType())) {
                holder.llOrderingCash.setVisibility(View.GONE);
                holder.llOrderingRoom.setVisibility(View.GONE);
                holder.llOrderingCard.setVisibility(View.VISIBLE);
                holder.llOrderingCard.setOnClickListener(v -> {
                    model.paymentCallEvent = null;
                    holder.llOrderingCard.setVisibility(View.GONE);
                });
            } else if (model.paymentCallEvent.paymentType != null && model.paymentCallEvent.paymentType.equals(PaymentTypeEnum.Cash.getPaymentType())) {
                holder.llOrderingCard.setVisibility(View.GONE);
                holder.llOrderingRoom.setVisibility(View.GONE);
                holder.llOrderingCash.setVisibility(View.VISIBLE);
                holder.llOrderingCash.setOnClickListener(v -> {
                    model.paymentCallEvent = null;
                    holder.llOrderingCash.setVisibility(View.GONE);
                });
            } else if (model.paymentCallEvent.paymentType != null && model.paymentCallEvent.paymentType.equals("room")) {
                holder.llOrderingCard.setVisibility(View.GONE);
                holder.llOrderingCash.setVisibility(View.GONE);
                holder.llOrderingRoom.setVisibility(View.VISIBLE);
                holder.llOrderingRoom.setOnClickListener(v -> {
                    model.paymentCallEvent = null;
                    holder.llOrderingRoom.setVisibility(View.GONE);
                });
            }
        } else {
            // With neither event, all call and payment badges are hidden, which also clears what a
            // previous table left on a reused holder.
            holder.llWaiterCall.setVisibility(View.GONE);
            holder.tvWaiterCalls.setVisibility(View.GONE);
            holder.llOrderingCard.setVisibility(View.GONE);
            holder.llOrderingCash.setVisibility(View.GONE);
            holder.llOrderingRoom.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the order's articles and shows how many have status Pending on the holder's ordering
     * badge. The answer arrives asynchronously, so the holder may show another table by then.
     * Retries call this same method again with the same holder and table.
     */
    private void getOrderDetails(final ViewHolder holder, Tables model) {
        Map<String, String> hashMap = ApiHandler.getAuthorizeHeader(context);

        Retrofit retrofit = new RetrofitClient().getClient(context);

        ProductClient api = retrofit.create(ProductClient.class);

        api.GetOrderArticles(hashMap, model.articleOrderRequestID).enqueue(new Callback<List<ArticleOrderRequestDetails>>() {
            @Override
            public void onResponse(Call<List<ArticleOrderRequestDetails>> call, Response<List<ArticleOrderRequestDetails>> response) {
                // A successful response with an empty list matches neither this branch nor the
                // error branch, because a successful response has no error body, so the row is
                // left unchanged.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    List<ArticleOrderRequestDetails> list = new ArrayList<>();
                    // Streams and Collectors need API level 24, hence the branch. Above M, the
                    // articles are grouped by status id and the Pending group is taken, which is
                    // null when none are pending; older devices use GetElementsByStatus instead.
                    // For example, five articles of which three are Pending give a list of three.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        Map<String, List<ArticleOrderRequestDetails>> mapped = response.body()
                                .stream()
                                .collect(Collectors.groupingBy(ArticleOrderRequestDetails::getStatusID));

                        list = mapped.get("Pending");
                    } else {
                        list = new ArticleOrderRequestDetails().GetElementsByStatus(response.body(), "Pending");
                    }

                    // Drops the result when the holder was rebound to another table in the
                    // meantime; with stable ids, its item id is then that other table's id.
                    if (holder.getItemId() != model.id) {
                        return;
                    }

                    // The count is shown only for a non-empty list. A null or empty list sets 0
                    // and hides the badge with INVISIBLE, which keeps its space.
                    if (list != null && list.size() > 0) {
                        String count = String.valueOf(list.size());
                        holder.tvProductCount.setText(count);
                        holder.llSubOrdering.setBackgroundResource(R.drawable.orderingorder);
                        holder.llOrdering.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvProductCount.setText("0");
                        holder.llOrdering.setVisibility(View.INVISIBLE);
                    }
                } else if (response.errorBody() != null) {
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, context) && !call.isCanceled()) {
                        // The retry runs only when ApiHandler.isAuthenticated accepts the error
                        // body and the call was not cancelled. The runnable is passed through
                        // Util.setRunnable together with runnableMap and the key
                        // "getOrderDetails", so every row's retry shares that one key.
                        handler.postDelayed(Util.setRunnable(runnableMap, "getOrderDetails", new Runnable() {
                            @Override
                            public void run() {
                                getOrderDetails(holder, model);
                            }
                        }), delay * 1000);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<ArticleOrderRequestDetails>> call, Throwable t) {
                // A cancelled call is neither reported nor retried.
                if (!call.isCanceled()) {
                    // A NoConnectivityException also tells the hosting BaseActivity, found through
                    // Util.getBaseActivity, that the network is down; nothing happens when no
                    // BaseActivity is found.
                    if (t instanceof NoConnectivityException) {
                        BaseActivity baseActivity = Util.getBaseActivity(context);
                        if (baseActivity != null) {
                            baseActivity.setNetworkConnectivity(false);
                        }
                    }

                    // Only IOException failures are retried, with the same delay and key as the
                    // error-response retry; any other throwable ends here.
                    if (t instanceof IOException) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getOrderDetails", new Runnable() {
                            @Override
                            public void run() {
                                getOrderDetails(holder, model);
                            }
                        }), delay * 1000);
                    }
                }
            }
        });
    }

    /**
     * Asks the server for a QR code for this table's organization and department. On success it
     * opens the QrCode screen with the returned image data, the table title and the organization
     * title.
     */
    private void generateQrCode(Tables table) {
        QRCode qrCode = new QRCode();
        qrCode.title = table.organizationTitle;
        qrCode.organizationID = table.organizationID;
        qrCode.departmentTitle = table.title;
        qrCode.departmentID = table.id;
        Map<String, String> hashMap = ApiHandler.getAuthorizeHeader(context);

        Retrofit retrofit = new RetrofitClient().getClient(context);

        OrganizationClient api = retrofit.create(OrganizationClient.class);

        api.GenerateQRCode(hashMap, qrCode).enqueue(new Callback<QRCodeResponse>() {
            @Override
            public void onResponse(Call<QRCodeResponse> call, Response<QRCodeResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Intent intent = new Intent(context, QrCode.class);
                    intent.putExtra("image", response.body().qrCode);
                    intent.putExtra("table", table.title);
                    intent.putExtra("restaurant", table.organizationTitle);
                    context.startActivity(intent);
                } else if (response.errorBody() != null) {
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    // As with the waiter call, the dialog needs isAuthenticated to return true.
                    // Here Try again calls generateQrCode again for the same table, which can
                    // raise a new dialog in turn.
                    if (ApiHandler.isAuthenticated(jsonObject, context)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme).setTitle(res.getString(R.string.something_went_wrong)).setMessage(jsonObject.optString("message", context.getResources().getString(R.string.connection_lost))).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            generateQrCode(table);
                        }).setNegativeButton(R.string.close, (dialog, which) -> {
                            dialog.cancel();
                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (context instanceof Activity) {
                            Activity activity = ((Activity) context);
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<QRCodeResponse> call, Throwable t) {
                // A network failure always builds a dialog with the connection-lost text, but it
                // is shown only on a live Activity. Try again repeats the request.
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme).setTitle(res.getString(R.string.something_went_wrong)).setMessage(context.getString(R.string.connection_lost)).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                    dialog.cancel();
                    generateQrCode(table);
                }).setNegativeButton(R.string.close, (dialog, which) -> {
                    dialog.cancel();
                }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tableItems.size();
    }

    /**
     * Gives callers the table at an adapter position; like ArrayList.get, it throws
     * IndexOutOfBoundsException for a position outside the list.
     */
    public Tables get(int adapterPosition) {
        return tableItems.get(adapterPosition);
    }

    /**
     * The table id serves as the stable id, so ids must be unique within the list, both for
     * RecyclerView's item tracking and for the stale-result check in getOrderDetails.
     */
    @Override
    public long getItemId(int position) {
        return tableItems.get(position).id;
    }

    // hold views
    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relParent;
        private TextView tvTitle;
        private TextView tvOperationMode;
        private TextView tvAmount;
        private TextView tvDiscount;
        private TextView tvTotal;
        private TextView tvProductCount;

        private LinearLayout llBasket;
        private LinearLayout llSubBasket;
        private LinearLayout llQrCode;
        private LinearLayout llSuspendOrder;
        private LinearLayout llOrdering;
        private LinearLayout llSubOrdering;
        private LinearLayout llDiscount;
        private LinearLayout llOrderingCash;
        private LinearLayout llOrderingCard;
        private LinearLayout llWaiterCall;
        private TextView tvWaiterCalls;
        private LinearLayout llOrderingRoom;

        /**
         * Looks each view up once per inflated row, so binding does no findViewById work. The
         * adapter reads these private fields directly, which Java allows for a nested class.
         */
        ViewHolder(View view) {
            super(view);
            relParent = (RelativeLayout) view.findViewById(R.id.relParent);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvOperationMode = (TextView) view.findViewById(R.id.tvOperationMode);
            tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            tvDiscount = (TextView) view.findViewById(R.id.tvDiscount);
            tvTotal = (TextView) view.findViewById(R.id.tvTotal);
            tvProductCount = (TextView) view.findViewById(R.id.tvProductCount);

            llBasket = (LinearLayout) view.findViewById(R.id.llBasket);
            llSubBasket = (LinearLayout) view.findViewById(R.id.llSubBasket);
            llQrCode = (LinearLayout) view.findViewById(R.id.llQrCode);
            llSuspendOrder = (LinearLayout) view.findViewById(R.id.llSuspendOrder);

            llOrdering = (LinearLayout) view.findViewById(R.id.llOrdering);
            llSubOrdering = (LinearLayout) view.findViewById(R.id.llSubOrdering);
            llDiscount = (LinearLayout) view.findViewById(R.id.llDiscount);
            llOrderingCash = (LinearLayout) view.findViewById(R.id.llOrderingCash);
            llOrderingCard = (LinearLayout) view.findViewById(R.id.llOrderingCard);
            llWaiterCall = (LinearLayout) view.findViewById(R.id.llWaiterCall);
            tvWaiterCalls = (TextView) view.findViewById(R.id.tvWaiterCalls);
            llOrderingRoom = (LinearLayout) view.findViewById(R.id.llOrderingRoom);
        }
    }

    /**
     * Computes the difference between the incoming tables and the current ones, dispatches the
     * resulting change notifications, then copies the incoming items into the existing list. Later
     * changes to the passed list do not reach the adapter, because its elements are copied.
     */
    public void onNewData(List<Tables> table) {
        // DiffUtil.calculateDiff runs on the calling thread and reads both lists, so neither may
        // change while it runs.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new TablesDiffCallBack(table, tableItems));
        diffResult.dispatchUpdatesTo(this);
        tableItems.clear();
        tableItems.addAll(table);
    }
}
