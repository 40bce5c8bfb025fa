package com.braralin.www.begourmet.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.PaymentTypeElement;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.OfficeInfo;
import com.braralin.www.begourmet.api.entities.OperationModeProperty;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.RoomInfo;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.OrderViewEnum;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.TimeSelector;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class OperationMode extends BaseActivity
         implements AdapterView.OnItemSelectedListener, BaseInterface<String> {

    private Context cxt = this;
    private UserAddress deliveryAddress;
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private ArrayList<ArticleOrderRequestDetails> productListFull = new ArrayList<>();
    private ArticleOrderRequestDetailAdapter mWishListAdapter;
    private QRCode qrCode;
    private Voucher voucher;

    private String orderDetailView;
    private OrderRequest orderRequest;
    private boolean addItemsOnExistingOrder;
    private Integer articleOrderRequestID;

    private LinearLayout ll_delivery_info;
    private LinearLayout ll_voucher_panel;
    private LinearLayout ll_detail_panel;
    private LinearLayout ll_timing_info;
    private LinearLayout ll_contact_info_panel;
    private LinearLayout ll_room_info;
    private LinearLayout ll_office_info;
    private LinearLayout ll_extra_info;

    private EditText et_contactName;
    private EditText et_phoneNo;
    private EditText et_roomNo;
    private EditText et_officeNo;
    private EditText et_extra_info;
    private Session session;
    private User user;
    ArrayAdapter<TimeSelector> adapterDueTime;
    Spinner dt_dueTime;

    private RadioButton btn_cash_payment;
    private RadioButton btn_card_payment;
    private RadioButton btn_room_payment;
    private RadioButton btn_wallet_payment;
    private RadioButton btn_app_card_payment;
    public PaymentType paymentType;

    ExternalLocation externalLocation = new ExternalLocation();
    private String operationMode;
    private Supplier supplier ;

    private void showTimingInfo() {
        if (supplier != null && operationMode != null) {
            OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);
            // The timing panel is shown when the mode's allowSelectionOfDueDate is true or absent;
            // an explicit false or a null value leaves it as it was. With no supplier or no
            // operation mode it is always shown.
            if ((operationModeProperties != null && operationModeProperties.allowSelectionOfDueDate != null && operationModeProperties.allowSelectionOfDueDate.value != null && operationModeProperties.allowSelectionOfDueDate.value.booleanValue()) || (operationModeProperties != null && operationModeProperties.allowSelectionOfDueDate == null)) {
                ll_timing_info.setVisibility(View.VISIBLE);
            }
        } else
            ll_timing_info.setVisibility(View.VISIBLE);
    }

    /**
     * Every payment button is hidden first so that only codes returned for the current mode become
     * visible; codes not listed in the switch are ignored. Needs supplier to be set.
     */
    private void populatePaymentTypes() {
        btn_cash_payment.setVisibility(View.GONE);
        btn_card_payment.setVisibility(View.GONE);
        btn_room_payment.setVisibility(View.GONE);
        btn_wallet_payment.setVisibility(View.GONE);
        btn_app_card_payment.setVisibility(View.GONE);
        ArrayList<PaymentTypeElement> paymentTypes = Util.getPaymentTypes(supplier.paymentTypes, operationMode);
        for (PaymentTypeElement code: paymentTypes) {
            switch (code.code) {
                case "pos": //Card (Pos)
                    btn_card_payment.setVisibility(View.VISIBLE);
                    break;
                case "cash":
                    btn_cash_payment.setVisibility(View.VISIBLE);
                    break;
                case "room":
                    btn_room_payment.setVisibility(View.VISIBLE);
                    break;
                case "wallet":
                    btn_wallet_payment.setVisibility(View.VISIBLE);
                    break;
                case "card":
                    btn_app_card_payment.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Scanning is disabled when either the external location's organization or the supplier marks
     * disableScan as true for this mode; the organization is checked first and either one is
     * enough.
     */
    private boolean scanQrCodeDisabled(String operationMode) {
        if (externalLocation != null && externalLocation.organization != null && externalLocation.organization.organizationID != null) {
            OperationModeProperty operationModeProperties= externalLocation.organization.getOperationModeProperties(operationMode);
            if (operationModeProperties != null && operationModeProperties.disableScan != null && operationModeProperties.disableScan.value != null && operationModeProperties.disableScan.value.booleanValue()) return true;
        }
        if (supplier != null && supplier.properties != null && supplier.properties.operationMode != null && supplier.properties.operationMode.properties != null) {
            OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);
            if (operationModeProperties != null && operationModeProperties.disableScan != null && operationModeProperties.disableScan.value != null && operationModeProperties.disableScan.value.booleanValue()) return true;
        }
        return false;
    }

    private int dueDateQuantum() {
        if (supplier != null && operationMode != null) {
            OperationModeProperty operationModeProperties =supplier.getOperationModeProperties(operationMode);
            if (operationModeProperties != null && operationModeProperties.dueDateQuantum != null && operationModeProperties.dueDateQuantum.value != null)
                return operationModeProperties.dueDateQuantum.value.intValue();
        }
        // Used when the supplier gives no dueDateQuantum for the current mode.
        return 25; // Default interval span for the due dates
    }

    private int getExecutionTime() {
        if (supplier != null && operationMode != null) {
            OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);
            if (operationModeProperties != null && operationModeProperties.executionTime != null && operationModeProperties.executionTime.value != null) {
                // For the delivery mode the lead time is executionTime plus deliveryTime, e.g. 30
                // + 15 gives 45; any other mode, or a delivery mode without deliveryTime, uses
                // executionTime alone.
                if (!operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()) || operationModeProperties == null || operationModeProperties.deliveryTime == null || operationModeProperties.deliveryTime.value == null)
                    return operationModeProperties.executionTime.value.intValue();
                else
                    return (operationModeProperties.executionTime.value.intValue() + operationModeProperties.deliveryTime.value.intValue());
            }
        }
        // Without supplier, mode or executionTime there is no lead time, so due dates can start at
        // once.
        return 0; // Default execution advance span for the due dates
    }

    private void setContactInfo() {
        UserContact userContact = null;
        // Contact details are read only for user types that Util.isUserMode accepts; the flag
        // passed tells getContactInfo whether the user is other than the default user type.
        if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID))
            userContact = user.getContactInfo(user.userType.userTypeID != UserTypeEnum.DefaultUser.getUserType().intValue());
        // Fields are cleared when no contact is found, so stale text is not kept.
        et_contactName.setText(userContact != null ? userContact.name : "");
        et_phoneNo.setText(userContact != null ? userContact.phone :"");
    }

    private void setRoomInfo() {
        String result = et_roomNo.getText().toString();
        // Only an empty field is prefilled, so a value the user typed survives later calls. The
        // order's own room number wins, then the external location's department title, then the QR
        // code's department title.
        if(result.equals("")) {
            if(orderRequest != null && orderRequest.roomInfo != null && orderRequest.roomInfo.number != null && !orderRequest.roomInfo.number.equals(""))
                et_roomNo.setText(orderRequest.roomInfo.number);
            else if(externalLocation != null && externalLocation.organization != null)
                et_roomNo.setText(externalLocation != null && externalLocation.department != null && externalLocation.department.title != null ? externalLocation.department.title : "");
            else
                et_roomNo.setText(qrCode != null && qrCode.departmentTitle != null ? qrCode.departmentTitle: "");
        }
    }

    private void setOfficeInfo() {
        String result = et_officeNo.getText().toString();
        // Same rule as the room field, but without the order's own value as a source.
        if(result.equals("")) {
            if(externalLocation != null && externalLocation.organization != null)
                et_officeNo.setText(externalLocation != null && externalLocation.department != null && externalLocation.department.title != null ? externalLocation.department.title : "");
            else
                et_officeNo.setText(qrCode != null && qrCode.departmentTitle != null ? qrCode.departmentTitle : "");
        }
    }

    /**
     * The user is read again from the session on every click, since the "your order" view filters
     * by user ID; with no user that view shows an empty list.
     */
    public void onOrderDetailViewClicked(View view){
        user = session.getUser();
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.btn_table_order:
                orderDetailView = OrderViewEnum.TableOrder.getOrderView();
                if (checked) {
                    ll_voucher_panel.setVisibility(View.VISIBLE);
                    // The table view shows every item of the order, while the personal view hides
                    // the voucher panel and shows only this user's items.
                    updateProductList(productListFull);
                }
                break;

            case R.id.btn_your_order:
                if (checked) {
                    ll_voucher_panel.setVisibility(View.GONE);
                    orderDetailView = OrderViewEnum.YourOrder.getOrderView();
                    if (user != null) updateProductList(Util.getUserProducts(productListFull, user.userID));
                    else updateProductList(null);
                }
                break;
        }
    }


    /**
     * The shared productList is cleared and refilled rather than replaced, because the adapter is
     * handed this same list; null gives an empty list. The total is recomputed after each change.
     */
    private void updateProductList(List<ArticleOrderRequestDetails> listArticleOrderRequestDetail) {
        productList.clear();
        if (listArticleOrderRequestDetail != null) productList.addAll(listArticleOrderRequestDetail);
        mWishListAdapter.onNewData(productList);
        computeTotal();
    }

    public void cancel(View view) {
        finish();
    }

    public void addItems(View view) {
        finish();
    }

    /**
     * The order is passed by binder, not serialized, so Rabat works on the same object; the
     * current discount, if any, goes along as JSON. Needs orderRequest to be non-null.
     */
    public void setDiscount(View view){
        Intent intent = new Intent(cxt, Rabat.class);
        Bundle b = new Bundle();
        b.putBinder("articleOrderRequest",  new ObjectWrapperForBinder(orderRequest));
        intent.putExtras(b);
        // Pass the current discount along when there is one
        if (orderRequest.discount != null)
            intent.putExtra("discount", new Convert().toJSONElement(orderRequest.discount,Discount.class));
        startActivityForResult(intent, ActivityRequestCode.Rabat.getActivityRequestCode());
    }

    /**
     * Copies the visible form into orderRequest, creating it when absent. Hidden panels clear
     * their fields so that values from an earlier mode are not sent.
     */
    private void fillOrderRequest() {
        if (orderRequest == null) orderRequest = new OrderRequest();

        // Department and organization come from the QR code only for a new order, one without an
        // articleOrderRequestID.
        if (orderRequest.articleOrderRequestID == null && qrCode !=null) {
            orderRequest.department = new Supplier();
            orderRequest.department.organizationID = qrCode.departmentID;
            orderRequest.organization = new Supplier();
            orderRequest.organization.organizationID = qrCode.organizationID;
        }

        // The due date is taken only when the spinner is on screen and the adapter has entries;
        // otherwise the earlier dueDate stays.
        if (dt_dueTime.isShown()) {
            int adapterIndex = dt_dueTime.getSelectedItemPosition();
            if (adapterDueTime != null && adapterDueTime.getCount() > 0) {
                Convert<TimeSelector> timeSelectorConvert = new Convert<>();
                TimeSelector date = timeSelectorConvert.getAdapterSelectedItemField(adapterDueTime, adapterIndex);
                if (date != null) orderRequest.dueDate = date.date;
            }
        }
        if (ll_delivery_info.isShown())
            orderRequest.deliveryAddress = deliveryAddress;
        else
            orderRequest.deliveryAddress = null;

        // The inner check repeats the outer one, so contact info is only ever filled here, never
        // cleared; when the panel is hidden the previous contactInfo is kept.
        if (ll_contact_info_panel.isShown()) {
            boolean isShown = false;
            if (ll_contact_info_panel.isShown()){
                isShown = true;
                if (orderRequest.contactInfo == null) orderRequest.contactInfo = new UserContact();
                orderRequest.contactInfo.name = et_contactName.getText().toString();
                orderRequest.contactInfo.phone = et_phoneNo.getText().toString();
            }
            if (!isShown) orderRequest.contactInfo = null;
        }

        // Room, office and extra info are updated only when the detail panel is visible; when it
        // is hidden all three keep their previous values.
        if (ll_detail_panel.isShown()) {
            if (ll_room_info.isShown()) {
                if (orderRequest.roomInfo == null) orderRequest.roomInfo = new RoomInfo();
                orderRequest.roomInfo.number = et_roomNo.getText().toString();
            }else
                orderRequest.roomInfo = null;

            if (ll_office_info.isShown()) {
                if (orderRequest.officeInfo == null) orderRequest.officeInfo = new OfficeInfo();
                orderRequest.officeInfo.number = et_officeNo.getText().toString();
            }else
                orderRequest.officeInfo = null;

            if (ll_extra_info.isShown()) {
                orderRequest.extraInfo = et_extra_info.getText().toString();
            } else
                orderRequest.extraInfo = null;
        }
        // Mode and voucher overwrite only when set, while the payment type is always copied, even
        // when null.
        if (operationMode != null) orderRequest.operationMode = operationMode;
        orderRequest.paymentType = paymentType;
        if (voucher != null) orderRequest.voucher = voucher;

        // An employee may attach this request to an existing order ID, but only when the request
        // has no ID yet and the given ID is positive.
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID) && orderRequest.articleOrderRequestID == null && articleOrderRequestID != null && articleOrderRequestID.intValue() > 0)
            orderRequest.articleOrderRequestID = articleOrderRequestID;
    }

    /**
     * Nothing happens unless the user is authenticated.
     */
    public void order(View w) {
        if (Util.isAuthenticated(this, null, true)) {
            // Employees adding items to a known existing order skip validation and filling and go
            // straight to addArticles; everyone else is validated first.
            if (!addItemsOnExistingOrder || articleOrderRequestID == null || user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
                if (!validateOrder()) return;

                fillOrderRequest();

                // Articles are added to an existing order only in the Order mode when the request
                // already has an ID; otherwise a new order is created. operationMode must be
                // non-null here.
                if (!operationMode.equals(OperationModeEnum.Order.getOperationsMode()) || orderRequest == null || orderRequest.articleOrderRequestID == null)
                    createOrder();
                else
                    addArticles();
            } else addArticles();
        }
    }

}
