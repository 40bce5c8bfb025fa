package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.OrderViewEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.orderRequests.OrderRequestPaymentInputDialog;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.DateRange;
import com.braralin.www.begourmet.utils.TimeSelector;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {

    ArrayAdapter<TimeSelector> adapterDueDate;
    ArrayAdapter<TimeSelector> adapterDueTime;
    private String operationMode;
    private OrderRequestPaymentInputDialog orderRequestPaymentInputDialog;
    private QRCode qrCode;
    private QRCode scannedQrCode;
    private Date selectedDate;
    private AlertDialog alertDialog;
    private Integer articleOrderRequestID;
    Spinner dt_dueDate;
    Spinner dt_dueTime;
    private RadioButton btn_dinein, btn_delivery, btn_pickup, btn_room_service, btn_minibar, btn_office;
    private RadioButton btn_pre_order, btn_pool_beach, btn_your_order, btn_table_order, btn_accommodation, btn_subscription;
    private ArticleOrderRequestDetailAdapter mWishListAdapter;
    private String orderDetailView;
    private Voucher voucher;
    private OrderRequest orderRequest;
    private Supplier supplier;

    HashMap<String, String> validationMessages = new HashMap<>();
    ExternalLocation externalLocation = new ExternalLocation();
    private ArrayList<ArticleOrderRequestDetails> productListFull = new ArrayList<>();
    private Context cxt = this;


    /**
     * Loads the open order for the current supplier and rebuilds qrCode from its department,
     * organization and operation mode. It does nothing when no supplier is set.
     */
    private void checkOpenedOrder(boolean isSetOperationMode) {

        if (supplier == null) return;
        showProgress("", "Loading...");
        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        new RetrofitClient();
        RetrofitClient.getClient(OperationMode.this).create(ProductClient.class).GetOpenOrder(headers, supplier.organizationID).enqueue(new retrofit2.Callback<OrderRequest>() {
            @Override
            public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {

                // A body without articleOrderRequestID means there is no open order. In that case
                // qrCode and scannedQrCode are left as they were, but the view is still populated.
                if (response.body() != null && response.body().articleOrderRequestID != null) {
                    orderRequest = response.body();

                    if (qrCode == null) {
                        qrCode = new QRCode();
                    }
                    qrCode.departmentID = orderRequest.department != null ? orderRequest.department.organizationID : null;
                    qrCode.organizationID = orderRequest.organization != null ? orderRequest.organization.organizationID : null;
                    qrCode.departmentTitle = orderRequest.department != null ? orderRequest.department.title : null;
                    qrCode.title = orderRequest.organization != null ? orderRequest.organization.title : null;

                    if (orderRequest.operationMode != null) {
                        ArrayList<String> operationmode = new ArrayList<>();
                        operationmode.add(orderRequest.operationMode);

                        qrCode.operationMode = operationmode;
                    }
                    if (orderRequest != null && orderRequest.externalLocation != null) {
                        externalLocation = orderRequest.externalLocation;
                    }
                    // scannedQrCode is a separate copy, so later changes to qrCode do not change
                    // the values used for the partner lookup.
                    scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
                }
                populateOrderRequest(isSetOperationMode);
                // Partner details are fetched only when the operation mode is not being set in the
                // same pass.
                if (!isSetOperationMode && scannedQrCode != null) {
                    getPartnerDetails(scannedQrCode.partnerDepartmentID, true);
                }
            }


            @Override
            public void onFailure(Call<OrderRequest> call, Throwable t) {

                // Any earlier dialog is cancelled first, so repeated failures show only one dialog
                // at a time.
                if (alertDialog != null) {
                    alertDialog.cancel();
                }

                alertDialog = new AlertDialog.Builder(OperationMode.this)
                        .setTitle("Info")
                        .setMessage(getResources().getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            // Retrying calls the method again with the same flag. The attempt runs
                            // only after the user taps the button.
                            checkOpenedOrder(isSetOperationMode);

                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                            dialog.cancel();
                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                // The dialog is shown only while the activity is not finishing, because showing a
                // window for a finishing activity can throw.
                if (cxt instanceof Activity) {

                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });

    }

    /**
     * Fills the date spinner with one entry per day of the supplier's opening hours, and the time
     * spinner with slots for the current day. When a day is picked, its listener rebuilds the time
     * list for that day.
     */
    private void initializeDueDate() {

        if (orderRequest != null) {
            orderRequest.dueDate = null;
        }

        List<DateRange> availableHours = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        if (supplier != null && supplier.openingHours != null && supplier.openingHours.size() > 0) {
            availableHours = Util.getAvailableHours(supplier.openingHours, cal);
        }
        List<TimeSelector> timeSlots = new ArrayList<>();
        if (availableHours != null && availableHours.size() > 0) {
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            for (DateRange dr : availableHours) {
                startCal.setTime(dr.startDate);
                endCal.setTime(dr.endDate);
                TimeSelector.generateDateSlots(startCal, endCal, true, timeSlots);
            }
        }

        adapterDueDate = new ArrayAdapter<>(OperationMode.this, R.layout.spinner_item, timeSlots);
        adapterDueDate.setDropDownViewResource(R.layout.item_spinner_dropdown);
        dt_dueDate.setAdapter(adapterDueDate);

        // The date entries are matched at the start of the day, so the earlier selectedDate is
        // reduced to midnight before the lookup with the "dd.MM.yyyy HH:mm" pattern.
        if (selectedDate != null && timeSlots.size() > 0) {
            Date startOfDay = Util.startOfDay(selectedDate);
            TimeSelector selector = Util.getTimeSelector(timeSlots, startOfDay, "dd.MM.yyyy HH:mm");
            if (selector != null) {
                int spinnerPosition = adapterDueDate.getPosition(selector);
                if (spinnerPosition >= 0) {
                    dt_dueDate.setSelection(spinnerPosition);
                }
            }
        }

        dt_dueDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TimeSelector selector = (TimeSelector) adapterView.getSelectedItem();
                if (selector == null) return;
                // Changing the day drops any stored due time, so the time spinner does not restore
                // a time that belongs to a different day.
                if (orderRequest != null && orderRequest.dueDate != null) {
                    orderRequest.dueDate = null;
                }
                Calendar cal = Calendar.getInstance();
                // Slots are built from now or from the chosen day, whichever is later, so a date
                // slot that is already past still lists only future times for today.
                if (selector.date.after(cal.getTime())) {
                    cal.setTime(selector.date);
                }
                // The null and empty checks on supplier and openingHours that initializeDueDate
                // makes first are not repeated here.
                List<DateRange> availableHours = Util.getAvailableHours(supplier.openingHours, cal);
                List<TimeSelector> timeSlots = new ArrayList<>();
                if (availableHours != null && availableHours.size() > 0) {
                    Calendar startCal = Calendar.getInstance();
                    Calendar endCal = Calendar.getInstance();
                    for (DateRange dr : availableHours) {
                        startCal.setTime(dr.startDate);
                        endCal.setTime(dr.endDate);
                        // A range running into the next day ends at midnight of its start day
                        if (endCal.getTime().getDay() > cal.getTime().getDay()) {

                            endCal.setTime(startCal.getTime());
                            endCal.set(Calendar.MILLISECOND, 0);
                            endCal.set(Calendar.SECOND, 0);
                            endCal.set(Calendar.MINUTE, 0);
                            // Setting HOUR_OF_DAY to 24 on a lenient Calendar rolls over to 00:00
                            // of the next day, so the range is cut at midnight that follows its
                            // start. For example, a range from 18:00 to 02:00 the next morning
                            // becomes 18:00 to 00:00.
                            endCal.set(Calendar.HOUR_OF_DAY, 24);
                        }
                        // Only ranges that start or end on the weekday of the chosen date produce
                        // time slots; ranges for other days in the opening hours are skipped.
                        if (cal.getTime().getDay() == startCal.getTime().getDay() || cal.getTime().getDay() == endCal.getTime().getDay()) {
                            TimeSelector.generateTimeSlots(startCal, endCal, dueDateQuantum(), true, getExecutionTime(), timeSlots, false);
                        }
                    }
                }
                adapterDueTime = new ArrayAdapter<>(OperationMode.this, R.layout.spinner_item, timeSlots);
                dt_dueTime.setAdapter(adapterDueTime);
                if (selectedDate != null && timeSlots.size() > 0) {
                    TimeSelector timeSelector = Util.getTimeSelector(timeSlots, selectedDate, "dd.MM.yyyy HH:mm");
                    if (timeSelector != null) {
                        int spinnerPosition = adapterDueTime.getPosition(timeSelector);
                        if (spinnerPosition >= 0) {
                            dt_dueTime.setSelection(spinnerPosition);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // This builds the first time list for the current day, before any date has been picked. It
        // repeats the listener's loop with cal left at now.
        timeSlots = new ArrayList<>();
        if (availableHours != null && availableHours.size() > 0) {
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            for (DateRange dr : availableHours) {
                startCal.setTime(dr.startDate);
                endCal.setTime(dr.endDate);
                // A range running into the next day ends at midnight of its start day
                if (endCal.getTime().getDay() > cal.getTime().getDay()) {

                    endCal.setTime(startCal.getTime());
                    endCal.set(Calendar.MILLISECOND, 0);
                    endCal.set(Calendar.SECOND, 0);
                    endCal.set(Calendar.MINUTE, 0);
                    endCal.set(Calendar.HOUR_OF_DAY, 24);
                }
                if (cal.getTime().getDay() == startCal.getTime().getDay() || cal.getTime().getDay() == endCal.getTime().getDay()) {
                    TimeSelector.generateTimeSlots(startCal, endCal, dueDateQuantum(), true, getExecutionTime(), timeSlots, false);
                }
            }
        }
        adapterDueTime = new ArrayAdapter<>(OperationMode.this, R.layout.spinner_item, timeSlots);
        dt_dueTime.setAdapter(adapterDueTime);

        // This replaces the adapter set just above so the dropdown layout is applied; the spinner
        // ends up with this second adapter.
        adapterDueTime = new ArrayAdapter<>(OperationMode.this, R.layout.spinner_item, timeSlots);
        adapterDueTime.setDropDownViewResource(R.layout.item_spinner_dropdown);
        dt_dueTime.setAdapter(adapterDueTime);

        // orderRequest.dueDate was cleared at the top of this method, so this restore never finds
        // a value on this path.
        if (orderRequest != null && orderRequest.dueDate != null && timeSlots.size() > 0) {
            TimeSelector timeSelector = Util.getTimeSelector(timeSlots, orderRequest.dueDate, "dd.MM.yyyy HH:mm");
            if (timeSelector != null) {
                int spinnerPosition = adapterDueTime.getPosition(timeSelector);
                if (spinnerPosition >= 0) {
                    dt_dueTime.setSelection(spinnerPosition);
                }
            }
        }
        dt_dueTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TimeSelector selector = (TimeSelector) adapterView.getSelectedItem();
                if (selector == null) return;

                // Choosing a time is the only place that writes selectedDate and the adapter's
                // dueDate. Stale validation messages are cleared before the order is computed
                // again.
                selectedDate = selector.date;
                mWishListAdapter.dueDate = selector.date;
                validationMessages.clear();
                computeOrder();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    /**
     * Reloads the whole order by its ID, then refreshes the order list view and, if it is open,
     * the payment dialog. It needs an order with an ID.
     */
    private void getFullOrder() {
        if (orderRequest == null || orderRequest.articleOrderRequestID == null) return;
        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        new RetrofitClient();
        RetrofitClient.getClient(OperationMode.this).create(ProductClient.class).GetOrder(headers, orderRequest.articleOrderRequestID).enqueue(new retrofit2.Callback<OrderRequest>() {
            @Override
            public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {

                if (response.body() != null && response.isSuccessful()) {
                    orderRequest = response.body();

                    // The cast assumes the entity's detail list is an ArrayList; any other List
                    // implementation throws ClassCastException here.
                    productListFull = orderRequest.articleOrderRequestDetails != null ? (ArrayList<ArticleOrderRequestDetails>) orderRequest.articleOrderRequestDetails : new ArrayList<>();
                    // The current view is kept as "your order" only if it was already selected; in
                    // every other case, including when it is null, the table order view is shown.
                    onOrderDetailViewClicked(orderDetailView != null && orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView()) ? btn_your_order : btn_table_order);

                    if (orderRequestPaymentInputDialog != null && orderRequestPaymentInputDialog.isShown()) {
                        orderRequestPaymentInputDialog.orderRequest = orderRequest;
                        orderRequestPaymentInputDialog.refresh();
                    }
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    // The error dialog appears only when isAuthenticated returns true for the
                    // error body.
                    if (ApiHandler.isAuthenticated(jObjError, OperationMode.this)) {

                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                .setTitle("Info")
                                .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    getFullOrder();

                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> {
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

            @Override
            public void onFailure(Call<OrderRequest> call, Throwable t) {

                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage("Could not retrieve order!")
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            getFullOrder();
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                            dialog.cancel();
                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                if (cxt instanceof Activity) {

                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });

    }


    /**
     * Checks the radio button that matches operationMode and applies it with the flag set to true.
     * When no value matches, or the value is null, nothing changes.
     */
    public void setOperationMode() {
        if (operationMode == null) return;

        if (operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
            btn_dinein.setChecked(true);
            onOperationModeChanged(btn_dinein, true);
        } else if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
            btn_delivery.setChecked(true);
            onOperationModeChanged(btn_delivery, true);
        } else if (operationMode.equals(OperationModeEnum.Pickup.getOperationsMode())) {
            btn_pickup.setChecked(true);
            onOperationModeChanged(btn_pickup, true);
        } else if (operationMode.equals(OperationModeEnum.RoomService.getOperationsMode())) {
            btn_room_service.setChecked(true);
            onOperationModeChanged(btn_room_service, true);
        } else if (operationMode.equals(OperationModeEnum.Minibar.getOperationsMode())) {
            btn_minibar.setChecked(true);
            onOperationModeChanged(btn_minibar, true);
        } else if (operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode())) {
            btn_pool_beach.setChecked(true);
            onOperationModeChanged(btn_pool_beach, true);
        } else if (orderRequest != null && orderRequest.operationMode != null && orderRequest.operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode()) && operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode())) {
            btn_pre_order.setChecked(true);
            onOperationModeChanged(btn_pre_order, true);
        } else if (operationMode.equals(OperationModeEnum.Office.getOperationsMode())) {
            btn_office.setChecked(true);
            onOperationModeChanged(btn_office, true);
        } else if (operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode())) {
            btn_accommodation.setChecked(true);
            onOperationModeChanged(btn_accommodation, true);
        } else if (operationMode.equals(OperationModeEnum.Subscription.getOperationsMode())) {
            btn_subscription.setChecked(true);
            onOperationModeChanged(btn_subscription, true);
        }
    }


    /**
     * Changing the mode by hand drops any voucher on both the order and the activity before the
     * new mode is applied.
     */
    public void onOperationModeClicked(View view) {
        if (orderRequest != null) {
            orderRequest.voucher = null;
        }
        this.voucher = null;
        onOperationModeChanged(view, false);
    }

    /**
     * This is a view click handler, separate from the system back key; it closes the activity.
     */
    public void onBackPressed(View view) {
        finish();
    }

}
