/*
 * Bottom-sheet dialog where the user chooses how an order is fulfilled: dine-in, pickup, delivery,
 * room service or another mode. Depending on the mode, it also collects a due date and time, a
 * delivery address or a subscription product, and writes everything into the shared
 * operationModeSelector. The caller must set supplier and operationModeSelector before the view is
 * created, because onViewCreated reads them straight away; articleOrderRequestID, selectedDate and
 * mListener are optional. populateUI works out the allowed modes, shows one radio button for each,
 * and replays the current choice through onOperationModeChanged, which opens the matching panels.
 * QR scans and address pickers come back through onActivityResult, which can fetch branch details
 * and redraw through refresh. confirm runs isValid, clears values whose panels are hidden and
 * passes the selector to mListener.
 */
package com.braralin.www.begourmet.ui.orders.components;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.SubscriptionCheckboxAdapter;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.OperationModeProperty;
import com.braralin.www.begourmet.api.entities.OperationModeSelector;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.api.enums.ArticleTypeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseListener;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.MapSearch;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.user.address.UserAddressList;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.DateRange;
import com.braralin.www.begourmet.utils.TimeSelector;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All state lives in fields that the UI callbacks change in place. The operationModeSelector
 * object is edited directly, so the caller sees every change even before confirm runs.
 */
public class OperationModeSelectorDialog extends BottomSheetDialogFragment {
    /**
     * When non-null and non-zero, the user is editing an existing order request. The scan button
     * is then hidden and the mode list is narrowed to the mode already chosen.
     */
    public Integer articleOrderRequestID;
    /**
     * Taken from the hosting BaseActivity in onViewCreated when that activity is one, replacing
     * any value set earlier. It is sent with the branch lookup in getTableDetails.
     */
    public Integer appOrganizationID;
    public Supplier supplier;
    public OperationModeSelector operationModeSelector;
    /**
     * Preferred due date used to preselect entries in both spinners. The day part picks the date
     * slot and the full timestamp picks the time slot.
     */
    public Date selectedDate;
    /**
     * Receives the selector from confirm with position 0 and flag false. When it is set, confirm
     * does not dismiss the dialog itself.
     */
    public OnAdapterItemChangedListener<OperationModeSelector> mListener;
    /**
     * Set by show and cleared by dismiss and by confirm. refresh redraws only while it is true, so
     * branch details that arrive after confirm leave the views alone.
     */
    private boolean shown;
    private TextView tv_organization_title;
    private TextView tv_department_title;
    private TextView tvDistance, tvTimeCar;
    private Spinner dt_dueTime, dt_dueDate;
    private RadioButton btn_dinein, btn_pickup, btn_delivery, btn_room_service, btn_minibar, btn_office, btn_accommodation, btn_pool_beach, btn_pre_order, btn_subscription;
    private AlertDialog alertDialog;
    private LinearLayout ll_content, ll_detail_panel, ll_delivery_info, ll_timing_info, ll_card;
    private TextView tvAddressLine1, tvAddressLine2, tvAddressDetail, tv_delivery_address_tag, tv_deliveryPanel_label;
    private Button btn_scan_qr_code;
    private User user;
    private Session session;
    private RelativeLayout rl_btn_confirm, rl_btn_close, rl_subscriptions;
    /**
     * Rebuilt on each getOperationModeList call. setOperationModeVisibility reads this field, not
     * the return value of getOperationModeList.
     */
    private List<String> operationModeList = new ArrayList<>();
    private RecyclerView rv_subscriptions;
    private SubscriptionCheckboxAdapter subscriptionAdapter;

    /**
     * Obtained in onStart, once the fragment's view is attached to the bottom sheet container.
     */
    private BottomSheetBehavior mBottomBehavior;

    /**
     * The dialog is made non-cancelable, so back presses and taps outside do not close it. Only
     * the close button, or a confirm with no listener, dismisses it.
     */
    public static OperationModeSelectorDialog newInstance() {
        OperationModeSelectorDialog fragment = new OperationModeSelectorDialog();
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Inflates the layout only. All view lookups and wiring happen in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_operation_mode_selector, container, false);
    }
    /**
     * Shared by isValid and populateDeliveryAddress. Holds the location that was last measured
     * against the supplier: the delivery address location, or the activity's target location for
     * other modes.
     */
    private Location checkLocation = null;
    /**
     * Straight-line distance from checkLocation to the supplier, which isValid compares with the
     * mode's visibilityArea limit.
     */
    private Float geographicDistance;

    /**
     * Binds the views, wires click handlers, loads the user from the session, starts the
     * subscription product request and then renders the UI. The order matters: distanceListener
     * must be assigned before populateUI, because populateUI can reach populateDeliveryAddress,
     * which passes that listener on.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rl_btn_confirm = view.findViewById(R.id.rl_btn_confirm);

        rl_btn_close = view.findViewById(R.id.rl_btn_close);

        ll_content = view.findViewById(R.id.ll_content);

        tv_organization_title = view.findViewById(R.id.tv_organization_title);

        tv_department_title = view.findViewById(R.id.tv_department_title);

        dt_dueDate = view.findViewById(R.id.dt_dueDate);

        dt_dueTime = view.findViewById(R.id.dt_dueTime);

        tvDistance = view.findViewById(R.id.tvDistance);

        tvTimeCar = view.findViewById(R.id.tvTimeCar);

        btn_dinein = view.findViewById(R.id.btn_dinein);

        btn_pickup = view.findViewById(R.id.btn_pickup);

        btn_delivery = view.findViewById(R.id.btn_delivery);

        btn_room_service = view.findViewById(R.id.btn_room_service);

        btn_minibar = view.findViewById(R.id.btn_minibar);

        btn_pre_order = view.findViewById(R.id.btn_pre_order);

        btn_pool_beach = view.findViewById(R.id.btn_pool_beach);

        btn_office = view.findViewById(R.id.btn_office);

        btn_accommodation = view.findViewById(R.id.btn_accommodation);

        btn_subscription = view.findViewById(R.id.btn_subscription);

        ll_detail_panel = view.findViewById(R.id.ll_detail_panel);

        ll_delivery_info = view.findViewById(R.id.ll_delivery_info);

        ll_timing_info = view.findViewById(R.id.ll_timing_info);

        ll_card = view.findViewById(R.id.ll_card);

        tvAddressLine1 = view.findViewById(R.id.tvAddressLine1);

        tvAddressLine2 = view.findViewById(R.id.tvAddressLine2);

        tvAddressDetail = view.findViewById(R.id.tvAddressDetail);

        tv_delivery_address_tag = view.findViewById(R.id.tv_delivery_address_tag);

        tv_deliveryPanel_label = view.findViewById(R.id.tv_deliveryPanel_label);

        btn_scan_qr_code = view.findViewById(R.id.btn_scan_qr_code);

        rv_subscriptions = view.findViewById(R.id.rv_subscriptions);

        rl_subscriptions = view.findViewById(R.id.rl_subscriptions);

        // Each mode button goes through onOperationModeClicked. A RadioButton is already checked
        // by the time its click listener runs, so the handler reads the new state.
        btn_scan_qr_code.setOnClickListener(v -> scanQrCodeClicked(v));

        tv_deliveryPanel_label.setOnClickListener(v -> selectAddress(v));

        btn_dinein.setOnClickListener(v -> onOperationModeClicked(v));

        btn_pickup.setOnClickListener(v -> onOperationModeClicked(v));

        btn_delivery.setOnClickListener(v -> onOperationModeClicked(v));

        btn_room_service.setOnClickListener(v -> onOperationModeClicked(v));

        btn_minibar.setOnClickListener(v -> onOperationModeClicked(v));

        btn_pre_order.setOnClickListener(v -> onOperationModeClicked(v));

        btn_pool_beach.setOnClickListener(v -> onOperationModeClicked(v));

        btn_office.setOnClickListener(v -> onOperationModeClicked(v));

        btn_accommodation.setOnClickListener(v -> onOperationModeClicked(v));

        btn_subscription.setOnClickListener(v -> onOperationModeClicked(v));

        rl_btn_confirm.setOnClickListener(v -> confirm());

        rl_btn_close.setOnClickListener(v -> dismiss());

        // user is read once, here. Logging in while the dialog is open is not seen by later checks
        // such as the token test in onActivityResult.
        session = new Session(getContext());

        user = session.getUser();

        // Ticking a subscription stores that Product on the selector. The two-argument overload is
        // left empty.
        OnSelectedValueChangeListener subscriptionChecked = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object value) {
                operationModeSelector.subscription = (Product) value;
            }

            @Override
            public void onSelectedValueChange(Object object, View view) {
            }
        };

        // The adapter starts empty and is filled when getSupplierProducts returns.
        subscriptionAdapter = new SubscriptionCheckboxAdapter(getContext(), new ArrayList<>(), subscriptionChecked);

        rv_subscriptions.setAdapter(subscriptionAdapter);

        if (getActivity() instanceof BaseActivity)
            appOrganizationID = ((BaseActivity) getActivity()).appOrganizationID;

        // Callback for the asynchronous driving-distance lookup started in
        // populateDeliveryAddress. On success it re-reads distance and driving time from the
        // address, because the labels set before the call finished may still show old values.
        distanceListener = new BaseListener() {
            @Override
            public void onSuccess(Object o) {
                if (operationModeSelector.deliveryAddress != null) {
                    tvDistance.setText(Util.formatKilometers(operationModeSelector.deliveryAddress.getDistance()));
                    tvTimeCar.setText(Util.formatMinutes(operationModeSelector.deliveryAddress.getDrivingTime()));
                    // A zero distance or driving time hides its label instead of showing a zero
                    // value.
                    if (operationModeSelector.deliveryAddress.getDistance() == 0)
                        tvDistance.setVisibility(View.GONE);
                    else
                        tvDistance.setVisibility(View.VISIBLE);
                    if (operationModeSelector.deliveryAddress.getDrivingTime() == 0)
                        tvTimeCar.setVisibility(View.GONE);
                    else
                        tvTimeCar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(Object o) {

            }
        };

        // getSupplierProducts reads supplier.organizationID right away, so supplier must be set
        // before the view is created.
        getSupplierProducts();

        populateUI();
    }

    /**
     * Forces the sheet fully open. Otherwise the bottom sheet may stop at its peek height and hide
     * the panels lower down.
     */
    @Override
    public void onStart() {
        super.onStart();
        mBottomBehavior = BottomSheetBehavior.from((View) requireView().getParent());
        mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * shown tracks display for refresh and isShown, alongside the fragment's own state.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        shown = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        shown = false;
    }

    /**
     * Validates, then removes data that belongs to panels the chosen mode does not show. For
     * example, switching from delivery to dine-in leaves an old address on the selector, and the
     * isShown check clears it.
     */
    public void confirm() {

        if (!isValid())
            return;

        // Cleared before notifying the listener, so a refresh that arrives late does nothing while
        // the listener handles the result.
        shown = false;

        // isShown is false when the view or any of its ancestors is not visible.
        // onOperationModeChanged hides ll_delivery_info for every mode except delivery.
        if (!ll_delivery_info.isShown())
            operationModeSelector.deliveryAddress = null;

        // The due time only counts when its spinner is on screen, so modes such as dine-in or
        // minibar send a null dueDate.
        if (!dt_dueTime.isShown())
            operationModeSelector.dueDate = null;

        if (mListener != null)
            mListener.onItemChanged(operationModeSelector, 0, false);
        else
            dismiss();
    }

    private BaseListener distanceListener;

    /**
     * Returns false after showing a toast, or after opening the QR scanner, when the selection
     * cannot be used yet. Three checks run in turn: a mode is chosen, the delivery distance limit
     * holds, and the QR code requirement is met.
     */
    private boolean isValid() {
        // An empty string counts as no selection, the same as null.
        if (operationModeSelector.operationMode == null || operationModeSelector.operationMode.equals("")) {
            Toast.makeText(getContext(), "Please select how would you like to order.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Per-mode settings from the supplier, which may be null. In that case the distance check
        // is skipped.
        OperationModeProperty operationModeProperty = supplier.getOperationModeProperties(operationModeSelector.operationMode);

        // A visibility area of null or 0 means no distance limit is applied.
        if (operationModeProperty != null
                && operationModeProperty.visibilityArea != null
                && operationModeProperty.visibilityArea.value != null
                && !operationModeProperty.visibilityArea.value.equals(0)) {
            // Employee users skip the distance check, as does anyone with no user or no user type.
            if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
                // For delivery, the distance is measured from the chosen delivery address. For
                // other modes it is measured from the activity's target location.
                if (operationModeSelector.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
                    checkLocation = operationModeSelector.deliveryAddress != null ? operationModeSelector.deliveryAddress.location : null;
                } else {
                    // The getActivity result is cast to BaseActivity without checking its type, so
                    // this dialog has to be hosted by a BaseActivity for non-delivery modes that
                    // have an area limit.
                    checkLocation = ((BaseActivity) getActivity()).targetLocation != null ? new Location(((BaseActivity) getActivity()).targetLocation.getLatitude(), ((BaseActivity) getActivity()).targetLocation.getLongitude()) : null;
                }
                // supplier.getGeographicLocation is checked, but the distance is taken from
                // supplier.location. With no location on either side, the check passes.
                if (checkLocation != null && supplier.getGeographicLocation() != null) {
                    geographicDistance = checkLocation.getDistance(supplier.location.getLatitude(), supplier.location.getLongitude());

                    // The distance and the visibilityArea value are both treated as kilometres.
                    // For example, 12.3 against a limit of 10 shows the toast. The toast is
                    // shown and validation fails.
                    if (operationModeSelector.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()) && geographicDistance > operationModeProperty.visibilityArea.value) {
                        Toast.makeText(getContext(), String.format("This restaurant does not deliver over %s km. Try adding a new delivery address.", operationModeProperty.visibilityArea.value), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }

        // Only the listed table and room style modes need a QR code. Pickup, delivery, pre-order
        // and subscription return true at this point.
        if (operationModeSelector.operationMode != null && !operationModeSelector.operationMode.equals("")) {
            if (operationModeSelector.operationMode.equals(OperationModeEnum.Order.getOperationsMode())
                    || operationModeSelector.operationMode.equals(OperationModeEnum.RoomService.getOperationsMode())
                    || operationModeSelector.operationMode.equals(OperationModeEnum.Minibar.getOperationsMode())
                    || operationModeSelector.operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode())
                    || operationModeSelector.operationMode.equals(OperationModeEnum.Office.getOperationsMode())
                    || operationModeSelector.operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode())) {

                // A supplier can switch off the automatic QR requirement for a mode.
                // scanQrCodeDisabled then returns true and the mode is accepted without a scan.
                if (!scanQrCodeDisabled(operationModeSelector.operationMode)) {

                    // A scanned QR code that allows the selected operation mode is required
                    if (operationModeSelector.qrCode == null || (operationModeSelector.qrCode != null && operationModeSelector.qrCode.operationMode != null && !Util.hasOperationMode(operationModeSelector.qrCode.operationMode, operationModeSelector.operationMode))) {
                        scanQrCode();
                        return false;
                    }

                    // Reading the two negated conditions: validation fails and a rescan starts in
                    // two cases. The first is when there is no external organization and the QR
                    // department ID equals the supplier's organization ID. The second is when an
                    // external organization is set but the QR code has no partner department ID.
                    // Every other combination is accepted.
                    if (!(operationModeSelector.externalLocation.organization == null && operationModeSelector.qrCode != null && operationModeSelector.qrCode.departmentID != null && supplier != null && supplier.organizationID != null && operationModeSelector.qrCode.departmentID.equals(supplier.organizationID))) {
                        if (!(operationModeSelector.externalLocation.organization != null && operationModeSelector.qrCode != null && operationModeSelector.qrCode.partnerDepartmentID == null)) {
                            return true;
                        }
                    }

                    // Starting the scanner here means that pressing confirm opens the camera, and
                    // the result comes back through onActivityResult.
                    scanQrCode();
                    return false;
                }

                return true;
            } else {
                return true;
            }
        }

        Toast.makeText(getContext(), "Please, select an order type", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Returns true only when the supplier's nested properties exist and the mode's disableAutoScan
     * value is true. Any missing level gives false, which keeps the QR requirement in place.
     */
    private boolean scanQrCodeDisabled(String operationMode) {
        boolean scanQrCodeDisabled = false;
        if (supplier != null && supplier.properties != null && supplier.properties.operationMode != null && supplier.properties.operationMode.properties != null) {
            OperationModeProperty operationModeProperty = supplier.getOperationModeProperties(operationMode);
            scanQrCodeDisabled = operationModeProperty != null && operationModeProperty.disableAutoScan != null && operationModeProperty.disableAutoScan.value;
            if (scanQrCodeDisabled)
                return true;
        }
        return scanQrCodeDisabled;
    }

    /**
     * Redraws the dialog from the current selector. It does nothing while the dialog is not shown,
     * so callbacks that arrive after dismissal do not touch the views.
     */
    public void refresh() {
        if (shown)
            populateUI();
    }

    /**
     * Reports the flag kept by show, dismiss and confirm. It does not check the view's visibility.
     */
    public boolean isShown() {
        return shown;
    }

    /**
     * The order is important. getOperationModeList rebuilds operationModeList and may clear an
     * invalid selection before setOperationModeVisibility reads both.
     */
    private void populateUI() {
        // An existing order request cannot be re-scanned, so the scan button is hidden. It is
        // never shown again during this dialog's life.
        if (articleOrderRequestID != null && !articleOrderRequestID.equals(0))
            btn_scan_qr_code.setVisibility(View.GONE);
        populateOrganizationInfo();

        getOperationModeList();

        setOperationModeVisibility();
    }

    /**
     * Hides every mode button first, so a mode that drops out of the list on refresh also
     * disappears from the screen.
     */
    private void setOperationModeVisibility() {
        btn_dinein.setVisibility(View.GONE);
        btn_pickup.setVisibility(View.GONE);
        btn_delivery.setVisibility(View.GONE);
        btn_room_service.setVisibility(View.GONE);
        btn_minibar.setVisibility(View.GONE);
        btn_pool_beach.setVisibility(View.GONE);
        btn_pre_order.setVisibility(View.GONE);
        btn_office.setVisibility(View.GONE);
        btn_accommodation.setVisibility(View.GONE);
        btn_subscription.setVisibility(View.GONE);

        // An empty list leaves all buttons hidden and no mode is selected automatically.
        if (operationModeList != null && operationModeList.size() > 0) {
            for (String operationMode : operationModeList) {
                if (operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                    btn_dinein.setVisibility(View.VISIBLE);
                } else if (operationMode.equals(OperationModeEnum.Pickup.getOperationsMode())) {
                    btn_pickup.setVisibility(View.VISIBLE);
                } else if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
                    btn_delivery.setVisibility(View.VISIBLE);
                } else if (operationMode.equals(OperationModeEnum.RoomService.getOperationsMode())) {
                    btn_room_service.setVisibility(View.VISIBLE);
                } else if (operationMode.equals(OperationModeEnum.Minibar.getOperationsMode())) {
                    btn_minibar.setVisibility(View.VISIBLE);
                } else if (operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode())) {
                    btn_pool_beach.setVisibility(View.VISIBLE);
                } else if (operationModeSelector.operationMode != null
                        && operationModeSelector.operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode())
                        && operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode())) {
                    // Pre-order appears only when it is already the selected mode, so users cannot
                    // pick it here. It is only kept when the caller passed it in.
                    btn_pre_order.setVisibility(View.VISIBLE);
                } else if (operationMode.equals(OperationModeEnum.Office.getOperationsMode())) {
                    btn_office.setVisibility(View.VISIBLE);
                } else if (operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode())) {
                    btn_accommodation.setVisibility(View.VISIBLE);
                } else if (operationMode.equals(OperationModeEnum.Subscription.getOperationsMode())) {
                    btn_subscription.setVisibility(View.VISIBLE);
                }
            }
            // An existing selection is replayed so its panels open. With no selection and exactly
            // one allowed mode, for example only "Delivery", that mode is chosen automatically.
            if (operationModeSelector.operationMode != null)
                setOperationMode();
            else if (operationModeList.size() == 1) {
                operationModeSelector.operationMode = operationModeList.get(0);
                setOperationMode();
            }
        }
    }

    /**
     * Works out which modes may be offered and keeps the selection consistent with them. The QR
     * code's modes replace the supplier's modes. A partnership settlement narrows the list to its
     * intersection with the supplier's modes. An existing order request collapses the list to the
     * current mode.
     */
    private List<String> getOperationModeList() {
        // Always a new list, so modes from an earlier QR code or supplier are not carried over.
        operationModeList = new ArrayList<>();

        // A scanned code that lists modes takes priority over the supplier's own mode list.
        if (operationModeSelector.qrCode != null && operationModeSelector.qrCode.operationMode != null) {
            operationModeList.addAll(operationModeSelector.qrCode.operationMode);
        } else if (supplier != null && supplier.properties != null && supplier.properties.operationMode != null && supplier.properties.operationMode.value != null) {
            operationModeList.addAll(supplier.properties.operationMode.value);
        }

        // The settlement replaces the list built above, including modes from the QR code. The
        // intersection is taken with supplier.properties.operationMode.value, which is read here
        // without a null check.
        if (operationModeSelector.externalLocation != null && operationModeSelector.externalLocation.organization != null && operationModeSelector.externalLocation.organization.partnership != null && operationModeSelector.externalLocation.organization.partnership.settlement != null && operationModeSelector.externalLocation.organization.partnership.settlement.operationModes != null) {
            operationModeList.clear();

            operationModeList.addAll(Util.getIntersectedOperationModes(operationModeSelector.externalLocation.organization.partnership.settlement.operationModes, supplier.properties.operationMode.value));
        }

        // A selection that is not in the final list is cleared. For example, a preset "Delivery"
        // with a QR code that allows only "Order" becomes null, and the user has to choose again.
        if (operationModeList == null || operationModeList.size() <= 0 || operationModeSelector.operationMode == null || !operationModeList.contains(operationModeSelector.operationMode))
            operationModeSelector.operationMode = null;

        // When editing an existing order request, only the current mode stays available, provided
        // a mode survived the check above.
        if (articleOrderRequestID != null && !articleOrderRequestID.equals(0) && operationModeSelector.operationMode != null) {
            operationModeList.clear();

            operationModeList.add(operationModeSelector.operationMode);
        }

        return operationModeList;
    }

    /**
     * Checks the button that matches the stored mode and runs the same panel logic as a click.
     * setChecked does not fire the click listener, so onOperationModeChanged is called explicitly.
     */
    public void setOperationMode() {
        if (operationModeSelector.operationMode != null) {
            if (operationModeSelector.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                btn_dinein.setChecked(true);
                onOperationModeChanged(btn_dinein, true);
            } else if (operationModeSelector.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
                btn_delivery.setChecked(true);
                onOperationModeChanged(btn_delivery, true);
            } else if (operationModeSelector.operationMode.equals(OperationModeEnum.Pickup.getOperationsMode())) {
                btn_pickup.setChecked(true);
                onOperationModeChanged(btn_pickup, true);
            } else if (operationModeSelector.operationMode.equals(OperationModeEnum.RoomService.getOperationsMode())) {
                btn_room_service.setChecked(true);
                onOperationModeChanged(btn_room_service, true);
            } else if (operationModeSelector.operationMode.equals(OperationModeEnum.Minibar.getOperationsMode())) {
                btn_minibar.setChecked(true);
                onOperationModeChanged(btn_minibar, true);
            } else if (operationModeSelector.operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode())) {
                btn_pool_beach.setChecked(true);
                onOperationModeChanged(btn_pool_beach, true);
            } else if (operationModeSelector.operationMode != null && operationModeSelector.operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode())
                    && operationModeSelector.operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode())) {
                btn_pre_order.setChecked(true);
                onOperationModeChanged(btn_pre_order, true);
            } else if (operationModeSelector.operationMode.equals(OperationModeEnum.Office.getOperationsMode())) {
                btn_office.setChecked(true);
                onOperationModeChanged(btn_office, true);
            } else if (operationModeSelector.operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode())) {
                btn_accommodation.setChecked(true);
                onOperationModeChanged(btn_accommodation, true);
            } else if (operationModeSelector.operationMode.equals(OperationModeEnum.Subscription.getOperationsMode())) {
                btn_subscription.setChecked(true);
                onOperationModeChanged(btn_subscription, true);
            }
        }
    }

    /**
     * A user click passes false as the initialization flag. setOperationMode passes true.
     */
    public void onOperationModeClicked(View view) {
        onOperationModeChanged(view, false);
    }

    /**
     * The getActivity result is cast to BaseActivity, which runs the scan for this fragment. The
     * result is expected back in onActivityResult.
     */
    public void scanQrCode() {
        ((BaseActivity) getActivity()).scanQrCode(this);
    }

    /**
     * Hides every optional panel, then shows only the ones the chosen mode needs and writes the
     * mode string to the selector. If the button reports unchecked, the panels stay hidden and the
     * stored mode is left as it was.
     */
    public void onOperationModeChanged(View view, boolean initialization) {
        // The view must be one of the mode RadioButtons, or this cast fails.
        boolean checked = ((RadioButton) view).isChecked();

        // Resetting all four panels first means switching modes never leaves the previous mode's
        // panel open.
        ll_detail_panel.setVisibility(View.GONE);
        ll_delivery_info.setVisibility(View.GONE);
        ll_timing_info.setVisibility(View.GONE);
        rl_subscriptions.setVisibility(View.GONE);

        // Due-date setup runs after showTimingInfo and after the mode is stored, because
        // dueDateQuantum and getExecutionTime look up properties for the current mode.
        switch (view.getId()) {
            case R.id.btn_dinein:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.Order.getOperationsMode();
                }
                break;
            case R.id.btn_pre_order:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.PreOrder.getOperationsMode();
                    ll_detail_panel.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_pickup:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.Pickup.getOperationsMode();
                    ll_detail_panel.setVisibility(View.VISIBLE);
                    showTimingInfo();
                    initializeDueDate();
                }
                break;
            case R.id.btn_delivery:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.Delivery.getOperationsMode();
                    ll_delivery_info.setVisibility(View.VISIBLE);
                    ll_detail_panel.setVisibility(View.VISIBLE);
                    showTimingInfo();
                    initializeDueDate();
                    populateDeliveryAddress();
                }
                break;
            case R.id.btn_room_service:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.RoomService.getOperationsMode();
                    ll_detail_panel.setVisibility(View.VISIBLE);
                    showTimingInfo();
                    initializeDueDate();
                }
                break;
            // Minibar builds the due-date spinners but keeps the timing panel hidden, so confirm
            // discards any dueDate the spinners set.
            case R.id.btn_minibar:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.Minibar.getOperationsMode();
                    initializeDueDate();
                }
                break;
            case R.id.btn_pool_beach:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.PoolBeach.getOperationsMode();
                    ll_detail_panel.setVisibility(View.VISIBLE);
                    showTimingInfo();
                    initializeDueDate();
                }
                break;
            case R.id.btn_office:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.Office.getOperationsMode();
                    ll_detail_panel.setVisibility(View.VISIBLE);
                    showTimingInfo();
                    initializeDueDate();
                }
                break;
            case R.id.btn_accommodation:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.Accommodation.getOperationsMode();
                    ll_detail_panel.setVisibility(View.VISIBLE);
                    showTimingInfo();
                    initializeDueDate();
                }
                break;
            // Subscription shows only the product list. The chosen product reaches the selector
            // through the adapter's callback.
            case R.id.btn_subscription:
                if (checked) {
                    operationModeSelector.operationMode = OperationModeEnum.Subscription.getOperationsMode();
                    rl_subscriptions.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Shows the timing panel when the mode's allowSelectionOfDueDate is true, or when the property
     * exists without that setting. It is also shown when there is no supplier or no mode. A
     * supplier with no property for the mode keeps it hidden.
     */
    private void showTimingInfo() {
        if (supplier != null && operationModeSelector.operationMode != null) {
            OperationModeProperty operationModeProperty = supplier.getOperationModeProperties(operationModeSelector.operationMode);
            if ((operationModeProperty != null && operationModeProperty.allowSelectionOfDueDate != null && operationModeProperty.allowSelectionOfDueDate.value != null && operationModeProperty.allowSelectionOfDueDate.value) || (operationModeProperty != null && operationModeProperty.allowSelectionOfDueDate == null))
                ll_timing_info.setVisibility(View.VISIBLE);
        } else
            ll_timing_info.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilt on every initializeDueDate run and every date change. getPosition looks up slots in
     * the current adapter.
     */
    ArrayAdapter<TimeSelector> adapterDueTime, adapterDueDate;

    /**
     * Builds the date spinner from the supplier's available opening ranges and the time spinner
     * for the current day, then attaches listeners. The date listener rebuilds the time list for
     * the chosen day, and the time listener writes dueDate.
     */
    private void initializeDueDate() {
        // Any previous due time is cleared. A value appears again only once the time spinner
        // reports a selection.
        operationModeSelector.dueDate = null;

        List<DateRange> availableHours = new ArrayList<>();
        // calendar stays at the current moment and is the reference day for the first time list
        // built below.
        Calendar calendar = Calendar.getInstance();
        if (supplier != null && supplier.openingHours != null && supplier.openingHours.size() > 0)
            availableHours = Util.getAvailableHours(supplier.openingHours, calendar);


        /**
         * DUE DATE CONFIGURATION
         */

        List<TimeSelector> dateSlots = new ArrayList<>();

        // With no opening hours, both lists stay empty and so do the spinners.
        if (availableHours != null && availableHours.size() > 0) {
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            for (DateRange hour : availableHours) {
                startDate.setTime(hour.startDate);
                endDate.setTime(hour.endDate);
                // generateDateSlots appends to dateSlots, so all ranges add to one list.
                TimeSelector.generateDateSlots(startDate, endDate, true, dateSlots);
            }
        }

        adapterDueDate = new ArrayAdapter<TimeSelector>(getActivity(), R.layout.spinner_item, dateSlots);
        adapterDueDate.setDropDownViewResource(R.layout.item_spinner_dropdown);
        dt_dueDate.setAdapter(adapterDueDate);

        // The date slot is matched on the start of selectedDate's day, using the shown pattern to
        // compare the two.
        if (selectedDate != null && dateSlots.size() > 0) {
            TimeSelector timeSelector = Util.getTimeSelector(dateSlots, Util.startOfDay(selectedDate), "dd.MM.yyyy HH:mm");
            if (timeSelector != null) {
                int spinnerPosition = adapterDueDate.getPosition(timeSelector);
                if (spinnerPosition >= 0)
                    dt_dueDate.setSelection(spinnerPosition);
            }
        }

        // Changing the date rebuilds the time list for that day. Spinners also report their first
        // selection after an adapter is set, so this usually runs once after setup and replaces
        // the list built below.
        dt_dueDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item is used instead of the position, because the adapter may have
                // been replaced.
                TimeSelector timeSelector = (TimeSelector) parent.getSelectedItem();
                if (timeSelector != null) {
                    // A new date drops the old time, so dueDate never pairs a new day with a time
                    // from another day.
                    if (operationModeSelector.dueDate != null)
                        operationModeSelector.dueDate = null;

                    // Past or current dates are measured from now, and future dates from the
                    // slot's own date. This keeps past times on today out of the list.
                    Calendar now = Calendar.getInstance();

                    if (timeSelector.date.after(now.getTime()))
                        now.setTime(timeSelector.date);

                    // Reads supplier.openingHours without a null check. The initial list above
                    // checks it first.
                    List<DateRange> availableHours = Util.getAvailableHours(supplier.openingHours, now);

                    List<TimeSelector> timeSlots = new ArrayList<>();

                    if (availableHours != null && availableHours.size() > 0) {

                        Calendar start = Calendar.getInstance();
                        Calendar end = Calendar.getInstance();

                        for (DateRange hour : availableHours) {
                            start.setTime(hour.startDate);
                            end.setTime(hour.endDate);

                            // getDay returns the day of the week, 0 for Sunday up to 6 for
                            // Saturday. A range ending on a later weekday is cut to midnight at
                            // the end of its start day.
                            if (end.getTime().getDay() > now.getTime().getDay()) {
                                end.setTime(start.getTime());
                                end.set(Calendar.MILLISECOND, 0);
                                end.set(Calendar.SECOND, 0);
                                end.set(Calendar.MINUTE, 0);
                                // Setting HOUR_OF_DAY to 24 on a lenient Calendar rolls over to
                                // 00:00 of the next day. For example, a range starting Monday
                                // 18:00 ends at Tuesday 00:00.
                                end.set(Calendar.HOUR_OF_DAY, 24);
                            }

                            // Ranges that neither start nor end on the chosen weekday are skipped.
                            if (now.getTime().getDay() != start.getTime().getDay() && now.getTime().getDay() != end.getTime().getDay())
                                continue;

                            // The last argument is true only when the chosen day has the same
                            // weekday as today. The step comes from dueDateQuantum and the lead
                            // time from getExecutionTime.
                            TimeSelector.generateTimeSlots(start, end, dueDateQuantum(), true, getExecutionTime(), timeSlots, Calendar.getInstance().getTime().getDay() == now.getTime().getDay());
                        }
                    }

                    // Unlike the initial adapter, this one sets no dropdown layout resource.
                    adapterDueTime = new ArrayAdapter<TimeSelector>(getContext(), R.layout.spinner_item, timeSlots);
                    dt_dueTime.setAdapter(adapterDueTime);

                    // A rebuilt time list is preselected from selectedDate's exact timestamp, when
                    // it matches a slot.
                    if (selectedDate != null && timeSlots.size() > 0) {
                        TimeSelector dueTime = Util.getTimeSelector(timeSlots, selectedDate, "dd.MM.yyyy HH:mm");
                        if (dueTime != null) {
                            int spinnerPosition = adapterDueTime.getPosition(dueTime);
                            if (spinnerPosition >= 0)
                                dt_dueTime.setSelection(spinnerPosition);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        /**
         * DUE TIME CONFIGURATION
         */

        List<TimeSelector> timeSlots = new ArrayList<>();

        // The first time list is built for the current day only, using the same cut-off rule as
        // the date listener, with the last argument false.
        if (availableHours != null && availableHours.size() > 0) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            for (DateRange hour : availableHours) {
                start.setTime(hour.startDate);
                end.setTime(hour.endDate);

                // Same weekday comparison and midnight cut-off as in the date listener, here
                // measured against today.
                if (end.getTime().getDay() > calendar.getTime().getDay()) {
                    end.setTime(start.getTime());
                    end.set(Calendar.MILLISECOND, 0);
                    end.set(Calendar.SECOND, 0);
                    end.set(Calendar.MINUTE, 0);
                    end.set(Calendar.HOUR_OF_DAY, 24);
                }

                if (calendar.getTime().getDay() != start.getTime().getDay() && calendar.getTime().getDay() != end.getTime().getDay())
                    continue;

                TimeSelector.generateTimeSlots(start, end, dueDateQuantum(), true, getExecutionTime(), timeSlots, false);
            }
        }

        // The spinner gets the list before any date has been chosen, and the date listener may
        // replace it later.
        adapterDueTime = new ArrayAdapter<TimeSelector>(getContext(), R.layout.spinner_item, timeSlots);
        dt_dueTime.setAdapter(adapterDueTime);

        adapterDueTime = new ArrayAdapter<TimeSelector>(getContext(), R.layout.spinner_item, timeSlots);
        adapterDueTime.setDropDownViewResource(R.layout.item_spinner_dropdown);
        dt_dueTime.setAdapter(adapterDueTime);

        // dueDate was cleared at the start of this method, so this preselection finds a match only
        // if dueDate was set again in the meantime.
        if (operationModeSelector.dueDate != null && timeSlots.size() > 0) {
            TimeSelector dueTime = Util.getTimeSelector(timeSlots, operationModeSelector.dueDate, "dd.MM.yyyy HH:mm");
            if (dueTime != null) {
                int spinnerPosition = adapterDueTime.getPosition(dueTime);
                if (spinnerPosition >= 0)
                    dt_dueTime.setSelection(spinnerPosition);
            }
        }

        // The selected slot's date becomes the order's due date. This is the only place in
        // initializeDueDate that sets dueDate to a value.
        dt_dueTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TimeSelector timeSelector = (TimeSelector) parent.getSelectedItem();
                if (timeSelector != null)
                    operationModeSelector.dueDate = timeSelector.date;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the delivery address card, using the user's default delivery address when the selector
     * has none. It starts the driving-distance lookup and recomputes the straight-line distance
     * that isValid uses.
     */
    private void populateDeliveryAddress() {
        // An address without a userAddressID is also replaced by a clone of the user's default
        // delivery address. Cloning keeps later edits to the selector's copy away from the user
        // object.
        if (operationModeSelector.deliveryAddress == null || operationModeSelector.deliveryAddress.userAddressID == null)
            if (user != null && user.deliveryAddress != null)
                operationModeSelector.deliveryAddress = user.deliveryAddress.cloneObject();

        if (operationModeSelector.deliveryAddress != null) {
            tvAddressLine1.setText(operationModeSelector.deliveryAddress.getAddressLine1());
            tvAddressLine2.setText(operationModeSelector.deliveryAddress.getAddressLine2());
            tvAddressDetail.setText(operationModeSelector.deliveryAddress.detail != null ? operationModeSelector.deliveryAddress.detail : "");
            tv_delivery_address_tag.setText(operationModeSelector.deliveryAddress.tag != null ? operationModeSelector.deliveryAddress.tag : "");
            if (supplier != null && supplier.location != null) {
                // The distance lookup is asynchronous, and distanceListener updates the labels
                // when it succeeds.
                operationModeSelector.deliveryAddress.computeGoogleDistance(getContext(), supplier.location.getLatitude(), supplier.location.getLongitude(), distanceListener);
                // Shows whatever distance and time the address already holds. They may be zero or
                // out of date until the callback arrives.
                tvDistance.setText(Util.formatKilometers(operationModeSelector.deliveryAddress.getDistance()));
                tvTimeCar.setText(Util.formatMinutes(operationModeSelector.deliveryAddress.getDrivingTime()));
            }

            // Empty lines are hidden so the card does not show blank rows.
            if (tvAddressLine1.getText().toString().equals(""))
                tvAddressLine1.setVisibility(View.GONE);
            else
                tvAddressLine1.setVisibility(View.VISIBLE);

            if (tvAddressLine2.getText().toString().equals(""))
                tvAddressLine2.setVisibility(View.GONE);
            else
                tvAddressLine2.setVisibility(View.VISIBLE);

            if (tvAddressDetail.getText().toString().equals(""))
                tvAddressDetail.setVisibility(View.GONE);
            else
                tvAddressDetail.setVisibility(View.VISIBLE);

            if (tv_delivery_address_tag.getText().toString().equals(""))
                tv_delivery_address_tag.setVisibility(View.GONE);
            else
                tv_delivery_address_tag.setVisibility(View.VISIBLE);

            // Zero values hide their labels, the same as in distanceListener.
            if (operationModeSelector.deliveryAddress.getDistance() == 0)
                tvDistance.setVisibility(View.GONE);
            else
                tvDistance.setVisibility(View.VISIBLE);

            if (operationModeSelector.deliveryAddress.getDrivingTime() == 0)
                tvTimeCar.setVisibility(View.GONE);
            else
                tvTimeCar.setVisibility(View.VISIBLE);

            // The card is shown only when there is an address. Without one, only the panel label
            // remains, and tapping it opens the address picker.
            ll_card.setVisibility(View.VISIBLE);
        } else
            ll_card.setVisibility(View.GONE);

        // Stores the straight-line distance for the delivery address, matching the delivery branch
        // in isValid. This requires supplier.getGeographicLocation to be non-null and then reads
        // supplier.location.
        checkLocation = operationModeSelector.deliveryAddress != null ? operationModeSelector.deliveryAddress.location : null;
        if (checkLocation != null && supplier != null && supplier.getGeographicLocation() != null) {
            geographicDistance = checkLocation.getDistance(supplier.location.getLatitude(), supplier.location.getLongitude());
        }
    }

    /**
     * Step passed to generateTimeSlots. It defaults to 25 unless the current mode's dueDateQuantum
     * property has a value.
     */
    private int dueDateQuantum() {
        // The default applies when there is no supplier, no mode, no property or a null value.
        int dueDateQuantum = 25;

        if (supplier != null && operationModeSelector.operationMode != null) {
            OperationModeProperty operationModeProperty = supplier.getOperationModeProperties(operationModeSelector.operationMode);
            if (operationModeProperty != null && operationModeProperty.dueDateQuantum != null && operationModeProperty.dueDateQuantum.value != null)
                dueDateQuantum = operationModeProperty.dueDateQuantum.value;
        }

        return dueDateQuantum;
    }

    /**
     * Lead time passed to generateTimeSlots. It is the mode's executionTime value, plus
     * deliveryTime for delivery. For example, executionTime 20 and deliveryTime 15 give 35 for
     * delivery and 20 for any other mode.
     */
    private int getExecutionTime() {
        int executionTime = 0;

        if (supplier != null && operationModeSelector.operationMode != null) {
            OperationModeProperty operationModeProperty = supplier.getOperationModeProperties(operationModeSelector.operationMode);
            if (operationModeProperty != null && operationModeProperty.executionTime != null && operationModeProperty.executionTime.value != null) {
                // deliveryTime is added only when executionTime is set. With no executionTime the
                // result stays 0, even if deliveryTime has a value.
                if (operationModeSelector.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()) && operationModeProperty != null && operationModeProperty.deliveryTime != null && operationModeProperty.deliveryTime.value != null)
                    executionTime = operationModeProperty.executionTime.value + operationModeProperty.deliveryTime.value;
                else
                    executionTime = operationModeProperty.executionTime.value;
            }
        }

        return executionTime;
    }

    /**
     * Manual rescan from the button. It follows the same path as the rescans that isValid starts.
     */
    public void scanQrCodeClicked(View view) {
        scanQrCode();
    }

    /**
     * The heading comes from the QR code title when it has one, and from the supplier otherwise.
     * The department line appears only when it adds something different from that title.
     */
    private void populateOrganizationInfo() {
        // An empty QR title is not null, so it wins over the supplier title and leaves the heading
        // blank. completeQrCode sets an empty title for branches of another organization.
        if (operationModeSelector.qrCode != null && operationModeSelector.qrCode.title != null)
            tv_organization_title.setText(operationModeSelector.qrCode.title);
        else if (supplier != null)
            tv_organization_title.setText(supplier.title);

        // The department is hidden when it equals the title. For example, title "Main Hall" with
        // departmentTitle "Main Hall" shows one line only.
        if (operationModeSelector.qrCode != null && operationModeSelector.qrCode.departmentTitle != null && (operationModeSelector.qrCode.title == null || !operationModeSelector.qrCode.departmentTitle.equals(operationModeSelector.qrCode.title))) {
            tv_department_title.setVisibility(View.VISIBLE);
            tv_department_title.setText(operationModeSelector.qrCode.departmentTitle);
        } else
            tv_department_title.setVisibility(View.GONE);
    }

    /**
     * Opens an address picker for the delivery address. Users in user mode get the saved address
     * list and everyone else gets a map search. A loading indicator is shown first and is
     * dismissed in onActivityResult.
     */
    public void selectAddress(View view) {
        // Stops here when Util.isAuthenticated returns false.
        if (!Util.isAuthenticated(getContext(), null, true))
            return;

        // A user without a type cannot be routed to either picker, so the tap does nothing.
        if (user == null || user.userType == null) return;

        if (Util.isUserMode(user.userType.userTypeID)) {

            Intent intent = new Intent(getContext(), UserAddressList.class);
            Bundle extras = new Bundle();
            // The current address is wrapped in a binder so the picker receives the same object
            // without serializing it.
            extras.putBinder("userAddress", new ObjectWrapperForBinder(operationModeSelector.deliveryAddress));
            intent.putExtras(extras);
            intent.putExtra("addressTypeID", AddressTypeEnum.DeliveryAddress.getAddressType());
            // The supplier location is sent as JSON so the list can refer to it.
            if (supplier != null && supplier.location != null)
                intent.putExtra("location", new Gson().toJson(supplier.location));

            ((BaseActivity) getActivity()).showProgress("", "Loading...");
            // The address list uses the UserAddressList request code, and onActivityResult
            // compares resultCode with that value.
            startActivityForResult(intent, ActivityRequestCode.UserAddressList.getActivityRequestCode());

        } else {
            Intent intent = new Intent(getContext(), MapSearch.class);

            // The map search receives the current address and type only when an address exists.
            // Otherwise it opens empty.
            if (operationModeSelector.deliveryAddress != null) {
                Bundle resultBundle = new Bundle();
                resultBundle.putBinder("userAddress", new ObjectWrapperForBinder(operationModeSelector.deliveryAddress));
                intent.putExtra("addressTypeID", AddressTypeEnum.DeliveryAddress.getAddressType());
                intent.putExtras(resultBundle);
            }

            ((BaseActivity) getActivity()).showProgress("", "Loading...");
            // This request code is not matched in onActivityResult, so a map result only dismisses
            // the loading indicator here.
            startActivityForResult(intent, ActivityRequestCode.UserAddress.getActivityRequestCode());
        }
    }

    /**
     * Handles QR scans from the scanner or from image storage, and results from the address list.
     * Decoded QR content replaces the selector's qrCode and triggers a branch lookup. Address
     * results update the delivery card.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null for results that do not belong to the scanner, and
        // contents stays null in that case.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        String contents = null;
        if (result != null && result.getContents() != null)
            contents = result.getContents();

        // The image-storage path is detected from resultCode, not requestCode, and reads the
        // "content" extra. A missing value shows a hint to use the camera instead.
        if (resultCode == ActivityRequestCode.MediaStorage.getActivityRequestCode())
            if (data.getExtras().getString("content") != null) {
                contents = data.getExtras().getString("content");
            } else
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.read_with_camera), Toast.LENGTH_SHORT).show();

        // JSON content is parsed into a QR code object. Plain content goes through the URL decoder
        // below, but only for logged-in users.
        if (Util.isJSONValid(contents)) {
            JSONObject jObject = null;
            try {
                jObject = new JSONObject(contents);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Partner IDs from the previous QR code are carried over, because the new scan
            // replaces the whole object.
            Integer partnerID = null, partnerDepartmentID = null;
            if (operationModeSelector.qrCode != null) {
                partnerID = operationModeSelector.qrCode.partnerID;
                partnerDepartmentID = operationModeSelector.qrCode.partnerDepartmentID;
            }

            // After this, qrCode is dereferenced without a null check, so createObject must return
            // an object.
            operationModeSelector.qrCode = Util.createObject(jObject);

            operationModeSelector.qrCode.partnerID = partnerID;
            operationModeSelector.qrCode.partnerDepartmentID = partnerDepartmentID;

            // Branch details complete the QR code and redraw the dialog once the request succeeds.
            if (operationModeSelector.qrCode != null && operationModeSelector.qrCode.departmentID != null)
                getTableDetails(operationModeSelector.qrCode.departmentID);
        } else {
            // A non-JSON code is decoded only when the session user has a non-empty token.
            // Otherwise handling falls through to the address branches.
            if (contents != null) {
                // The same partner ID carry-over as in the JSON branch applies to decoded URLs.
                if (user != null && user.token != null && !user.token.equals("")) {
                    Integer partnerID = null, partnerDepartmentID = null;
                    if (operationModeSelector.qrCode != null) {
                        partnerID = operationModeSelector.qrCode.partnerID;
                        partnerDepartmentID = operationModeSelector.qrCode.partnerDepartmentID;
                    }

                    operationModeSelector.qrCode = Util.qrCodeUrlDecoder(contents);

                    operationModeSelector.qrCode.partnerID = partnerID;
                    operationModeSelector.qrCode.partnerDepartmentID = partnerDepartmentID;

                    if (operationModeSelector.qrCode != null && operationModeSelector.qrCode.departmentID != null)
                        getTableDetails(operationModeSelector.qrCode.departmentID);
                    // Returns here so that a scan result is never also treated as an address
                    // result.
                    return;
                }
            }

            // resultCode is compared with the UserAddressList request code value, so the address
            // list activity must report that value as its result.
            if (resultCode == ActivityRequestCode.UserAddressList.getActivityRequestCode()) {
                ((BaseActivity) getActivity()).dismissProgress();

                Bundle bundle = data.getExtras();
                // The picker returns the address wrapped the same way it was sent, as an
                // ObjectWrapperForBinder under "userAddress".
                UserAddress resultAddress = (UserAddress) ((ObjectWrapperForBinder) bundle.getBinder("userAddress")).getData();
                Integer addressTypeID = data.getIntExtra("addressTypeID", 0);

                // addressTypeID defaults to 0 when missing. Every type except billing is taken as
                // the delivery address.
                if (!addressTypeID.equals(AddressTypeEnum.BillingAddress.getAddressType())) {
                    operationModeSelector.deliveryAddress = resultAddress;
                    populateDeliveryAddress();
                }
            } else {
                ((BaseActivity) getActivity()).dismissProgress();
            }
        }
    }

    /**
     * Fetches the branch named by the QR department ID. On success it fills in the QR code through
     * completeQrCode. Server errors show the message from the error body, or the connection-lost
     * text when there is none.
     */
    private void getTableDetails(Integer branchID) {
        ((BaseActivity) getActivity()).showProgress("", "Loading...");

        RetrofitClient client = new RetrofitClient();
        SupplierClient supplierClient = client.getClient(getContext()).create(SupplierClient.class);
        // The hosting app organization is sent with the branch ID.
        Call<BaseDialogResponse<Supplier, CustomDialog>> call = supplierClient.GetBranch(ApiHandler.getBaseHeader(getContext()), branchID, appOrganizationID);
        call.enqueue(new Callback<BaseDialogResponse<Supplier, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Response<BaseDialogResponse<Supplier, CustomDialog>> response) {
                ((BaseActivity) getActivity()).dismissProgress();

                // The loading indicator is dismissed before the body is checked, so every response
                // ends it. A successful call with an empty payload shows nothing more.
                if (response.body() != null && response.isSuccessful() && response.body().payload != null) {
                    completeQrCode(response.body().payload);
                } else if (response.errorBody() != null) {
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());

                    // optString falls back to the connection-lost text when the error body has no
                    // "message".
                    String message = jsonObject.optString("message", getResources().getString(R.string.connection_lost));

                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }

            }

            // Network failures end the loading indicator and show the connection-lost text.
            @Override
            public void onFailure(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Throwable t) {
                ((BaseActivity) getActivity()).dismissProgress();
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the branch's organization, title and modes into the QR code, then redraws. The
     * parameter hides the field, so the dialog's own supplier is reached through this.supplier.
     */
    private void completeQrCode(Supplier supplier) {
        if (operationModeSelector.qrCode == null)
            operationModeSelector.qrCode = new QRCode();

        // The QR organization becomes the branch's main organization. The title test below depends
        // on this value.
        operationModeSelector.qrCode.organizationID = supplier.mainOrganizationID;
        operationModeSelector.qrCode.departmentTitle = supplier.title;
        if(supplier.properties != null && supplier.properties.operationMode != null)
            operationModeSelector.qrCode.operationMode = supplier.properties.operationMode.value;
        // A branch of a different organization gets an empty title, which blanks the heading in
        // populateOrganizationInfo and leaves the department title as the visible name.
        if (operationModeSelector.qrCode != null && !operationModeSelector.qrCode.organizationID.equals(this.supplier.organizationID))
            operationModeSelector.qrCode.title = "";
        else
            operationModeSelector.qrCode.title = this.supplier.title;

        // Redraws only if the dialog is still shown. Otherwise the updated QR code is just kept on
        // the selector.
        refresh();
    }

    /**
     * Loads the supplier's subscription articles for the current moment and fills the checkbox
     * list. An empty successful response leaves the list empty with no message.
     */
    private void getSupplierProducts() {
        RetrofitClient client = new RetrofitClient();
        ProductClient productClient = client.getClient(getContext()).create(ProductClient.class);
        // The current time is sent in seconds, the UTC milliseconds divided by 1000. Arguments
        // passed as null are left unset in the request.
        Call<List<Product>> call = productClient.GetOrganizationArticles(ApiHandler.getBaseHeader(getContext()), null, ArticleTypeEnum.Subscription.getArticleTypeID(), supplier.organizationID, null, Util.dateAsUTC(new Date()).getTime() / 1000, null);
        call.enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                // Only a non-empty successful body replaces the adapter data.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    subscriptionAdapter.onNewData(response.body());
                } else if (response.errorBody() != null) {
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    String message = jsonObject.optString("message", getResources().getString(R.string.connection_lost));
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            // Network failures show a short connection-lost toast, and the subscription list stays
            // empty.
            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                Toast.makeText(getContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
