package com.braralin.www.begourmet.ui;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {

    ExternalLocation externalLocation = new ExternalLocation();
    private ImageView iv_voucher_logo;
    private TextView tv_voucher_type, tv_voucher_discount, tv_voucher_title;
    private LinearLayout ll_voucher;
    private RadioButton btn_room_payment, btn_card_payment, btn_cash_payment, btn_wallet_payment, btn_app_card_payment;
    private QRCode scannedQrCode, qrCode;
    private Button btn_scan_qr_code;
    private UserAddress billingInfo, deliveryAddress;
    private TextView tv_billing_info_address_line_1, tv_billing_info_address_line_2, tv_billing_info_address_tag, tv_billing_info_use_delivery_address, tv_organization_title, tv_department_title;
    private LinearLayout ll_billing_info_card, ll_billing_info, ll_delivery_info, ll_paymentMethod;
    public PaymentType paymentType;

    private RelativeLayout rlRadioButton;
    private String operationMode;
    private RadioButton btn_dinein, btn_pickup, btn_delivery, btn_room_service, btn_minibar, btn_pool_beach, btn_pre_order, btn_office, btn_accommodation, btn_subscription;
    private RadioGroup rg_payment_methods;
    private Voucher voucher;
    private Supplier supplier;
    private User user;
    private OrderRequest orderRequest;
    private Resources res;

    private void fillVoucher() {
        if (voucher != null) {
            // Populate voucher data in their respective controls
            tv_voucher_title.setText(voucher.title != null ? voucher.title : "");
            // Hidden views use GONE so they take no space when the voucher has no title or
            // category.
            int visibility = voucher.title != null ? View.VISIBLE : View.GONE;
            tv_voucher_title.setVisibility(visibility);

            tv_voucher_type.setText(voucher.voucherCategory != null && voucher.voucherCategory.title != null ? voucher.voucherCategory.title : "");
            visibility = voucher.voucherCategory != null && voucher.voucherCategory.title != null ? View.VISIBLE : View.GONE;
            tv_voucher_type.setVisibility(visibility);

            // A fixed amount is shown with the symbol, else the currency code, else nothing, e.g.
            // "10 €"; percent vouchers show the value followed by "%". Any other voucher leaves
            // the previous discount text in place.
            if (voucher.amount != null)
                tv_voucher_discount.setText(String.format("%s %s", voucher.amount.toString(), voucher.symbol != null ? voucher.symbol : voucher.currency != null ? voucher.currency.code : ""));
            else if (voucher.valueType != null && voucher.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType()))
                tv_voucher_discount.setText(voucher.value + "%");

            // Logo order is the voucher logo, then the first organization's logo, then the default
            // restaurant image.
            if (voucher.logo != null && !voucher.logo.equals("")) {
                Picasso.get().load(voucher.logo).error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(iv_voucher_logo);
            } else if (voucher.organizations != null && voucher.organizations.size() > 0 && voucher.organizations.get(0).logo != null) {
                Picasso.get().load(voucher.organizations.get(0).logo).error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(iv_voucher_logo);
            } else {
                Picasso.get().load(R.drawable.restaurant).into(iv_voucher_logo);
            }
            ll_voucher.setVisibility(View.VISIBLE);
        } else
            ll_voucher.setVisibility(View.GONE);
    }

    private void populatePaymentMethod() {
        LinearLayout ll_card_info = (LinearLayout) findViewById(R.id.ll_card_info);
        LinearLayout ll_wallet = (LinearLayout) findViewById(R.id.ll_wallet);
        LinearLayout ll_room_info = findViewById(R.id.ll_room_data);
        TextView tvCardNo = (TextView) findViewById(R.id.tvCardNo);
        TextView tvCardHolder = (TextView) findViewById(R.id.tvCardHolder);
        ImageView ivCardLogo = (ImageView) findViewById(R.id.ivCardLogo);
        TextView tvCardExpiry = (TextView) findViewById(R.id.tvCardExpiry);
        TextView tvWallet = (TextView) findViewById(R.id.tvWallet);
        ImageView ivWalletLogo = (ImageView) findViewById(R.id.ivWalletLogo);
        TextView tvClientName = findViewById(R.id.tvRoom_contactPerson);
        TextView tvRoomNo = findViewById(R.id.tvRoom_roomNo);

        //Align payment method
        btn_cash_payment.setChecked(false);
        btn_card_payment.setChecked(false);
        btn_room_payment.setChecked(false);
        btn_wallet_payment.setChecked(false);
        btn_app_card_payment.setChecked(false);
        rg_payment_methods.clearCheck();
        if (paymentType != null) {
            ll_paymentMethod.setVisibility(View.VISIBLE);
            //Align payment method
            switch (paymentType.type) {
                case "Card":
                    btn_card_payment.setChecked(true);
                    break;
                case "Cash":
                    btn_cash_payment.setChecked(true);
                    break;
                case "Wallet":
                    btn_wallet_payment.setChecked(true);
                    break;
                case "App":
                    btn_app_card_payment.setChecked(true);
                    break;
                case "Room":
                    btn_room_payment.setChecked(true);
                    break;
                default:
                    btn_cash_payment.setChecked(true);
                    break;
            }
            // Card details are shown only for in-app payment with a card attached; empty fields
            // are hidden individually below.
            if (paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) && paymentType.card != null) {
                ll_card_info.setVisibility(View.VISIBLE);
                tvCardNo.setText(paymentType.card.number != null ? paymentType.card.number : "");
                tvCardHolder.setText(paymentType.card.holder != null ? paymentType.card.holder : "");
                tvCardExpiry.setText(paymentType.card.expiry != null ? paymentType.card.expiry : "");

                if (paymentType.card.logo != null && !paymentType.card.logo.equals("")) {
                    ivCardLogo.setVisibility(View.VISIBLE);
                    Picasso.get().load(paymentType.card.logo).fit().centerCrop().error(R.drawable.ic_card).into(ivCardLogo);
                } else
                    ivCardLogo.setVisibility(View.GONE);

                if (tvCardNo.getText().toString().equals(""))
                    tvCardNo.setVisibility(View.GONE);
                else
                    tvCardNo.setVisibility(View.VISIBLE);

                if (tvCardHolder.getText().toString().equals(""))
                    tvCardHolder.setVisibility(View.GONE);
                else
                    tvCardHolder.setVisibility(View.VISIBLE);

                if (tvCardExpiry.getText().toString().equals(""))
                    tvCardExpiry.setVisibility(View.GONE);
                else
                    tvCardExpiry.setVisibility(View.VISIBLE);
            } else {
                ll_card_info.setVisibility(View.GONE);
            }
            if (paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType()) && paymentType.walletObj != null) {
                ll_wallet.setVisibility(View.VISIBLE);
                tvWallet.setText(paymentType.walletObj != null && paymentType.walletObj.currencyCode != null ? paymentType.walletObj.currencyCode : "");
                // The wallet logo URL is built from the server base URL and the lower-cased
                // currency code, e.g. code "EUR" gives "<ServerURL>images/currency/64x64/eur.png".
                if (paymentType.walletObj != null && paymentType.walletObj.currencyCode != null && !paymentType.walletObj.currencyCode.equals(""))
                    Picasso.get().load(String.format("%simages/currency/64x64/%s.png", res.getString(R.string.ServerURL), paymentType.walletObj.currencyCode.toLowerCase())).fit().centerCrop().error(R.drawable.walletpayment).into(ivWalletLogo);
            } else
                ll_wallet.setVisibility(View.GONE);
            if (paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.Room.getPaymentType()) && paymentType.room != null) {
                ll_room_info.setVisibility(View.VISIBLE);
                tvClientName.setText(paymentType.room.client);
                tvRoomNo.setText(paymentType.room.number);
            } else
                ll_room_info.setVisibility(View.GONE);
            // Billing info is refreshed every time the payment method changes, because it depends
            // on the payment type.
            displayBillingInfo();
        } else {
            ll_paymentMethod.setVisibility(View.GONE);
        }
    }

    private void displayBillingInfo() {
        // Billing info is only handled for users that are not employees
        if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
            // Billing info is shown when paying in the app and the payment gateway in the supplier settings requires a billing address
            ll_billing_info.setVisibility(View.GONE);
            tv_billing_info_use_delivery_address.setVisibility(View.GONE);
            // ll_paymentMethod.isShown() also requires every ancestor to be visible, so billing
            // info stays hidden while the payment section or screen is not shown.
            if (paymentType != null && paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) && supplier != null && supplier.paymentSettings != null && supplier.paymentSettings.paymentGateway != null && supplier.paymentSettings.paymentGateway.requiredFields != null && supplier.paymentSettings.paymentGateway.requiredFields.size() > 0 && ll_paymentMethod.isShown()) {
                if (supplier.paymentSettings.paymentGateway.requiredFields.contains("Billing address")) {
                    ll_billing_info.setVisibility(View.VISIBLE);
                    // The option to reuse the delivery address is offered only while the delivery
                    // section is actually on screen.
                    if (ll_delivery_info.isShown())
                        tv_billing_info_use_delivery_address.setVisibility(View.VISIBLE);
                    populateBillingInfo();
                }
            }
        }
    }

    private void populateBillingInfo() {
        // The profile's billing info is copied only when the current billing info is missing or
        // has no userAddressID, so an address already saved with an ID is kept.
        if (billingInfo == null || billingInfo.userAddressID == null) {// If there is a billing info in the user profile then use that billing info, else copy the delivery address as billing info and change the address type to billing address type
            if (user != null && user.billingInfo != null)
                billingInfo = user.billingInfo.cloneObject();
        }
        // Checked again because the profile may have no billing info either; the delivery address
        // copy is then retyped as a billing address.
        if (billingInfo == null || billingInfo.userAddressID == null) {// If there is a billing info in the user profile then use that billing info, else copy the delivery address as billing info and change the address type to billing address type
            if (deliveryAddress != null) {
                billingInfo = deliveryAddress.cloneObject();
                billingInfo.addressTypeID = AddressTypeEnum.BillingAddress.getAddressType();
            }
        }
        // With neither a profile billing address nor a delivery address, the billing card is
        // hidden.
        if (billingInfo != null) {
            ll_billing_info_card.setVisibility(View.VISIBLE);
            tv_billing_info_address_line_1.setText(billingInfo.getAddressLine1());
            tv_billing_info_address_line_2.setText(billingInfo.getAddressLine2());
            tv_billing_info_address_tag.setText(billingInfo.tag != null ? billingInfo.tag : "");
            if (tv_billing_info_address_line_1.getText().toString().equals(""))
                tv_billing_info_address_line_1.setVisibility(View.GONE);
            else

                tv_billing_info_address_line_1.setVisibility(View.VISIBLE);
            if (tv_billing_info_address_line_2.getText().toString().equals(""))
                tv_billing_info_address_line_2.setVisibility(View.GONE);
            else
                tv_billing_info_address_line_2.setVisibility(View.VISIBLE);
            if (tv_billing_info_address_tag.getText().toString().equals(""))
                tv_billing_info_address_tag.setVisibility(View.GONE);
            else
                tv_billing_info_address_tag.setVisibility(View.VISIBLE);
        } else
            ll_billing_info_card.setVisibility(View.GONE);
    }

    private void populateOrderRequest(boolean isPopulateOperationMode) {
        // When an order request already exists, the scan button is hidden and the QR code is
        // rebuilt from the order's organization and department, so a scanned code cannot move an
        // existing order elsewhere.
        if (orderRequest != null && orderRequest.articleOrderRequestID != null) {// An existing order request defines the organization, department and operation mode
            btn_scan_qr_code.setVisibility(View.GONE);
            // Keep a copy of the current qr code
            scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
            qrCode = new QRCode();
            // The department ID is taken from the department's organizationID field, so
            // departmentID holds an organization ID here.
            qrCode.departmentID = orderRequest.department != null ? orderRequest.department.organizationID : null;
            qrCode.departmentTitle = orderRequest.department != null ? orderRequest.department.title : null;
            qrCode.organizationID = orderRequest.organization != null ? orderRequest.organization.organizationID : null;
            qrCode.title = orderRequest.organization != null ? orderRequest.organization.title : null;
            if (orderRequest.operationMode != null) {
                operationMode = orderRequest.operationMode;
                qrCode.operationMode = new ArrayList<>();
                qrCode.operationMode.add(operationMode);
                // Cloned again after the operation mode is added, so the saved copy carries the
                // single mode from the order request rather than the empty copy made above.
                scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
                setOperationModeVisibility(qrCode != null ? qrCode.operationMode : null);
                setOperationMode();
            } else {
                scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
            }
        } else if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
            if (supplier != null) {
                // The supplier's modes replace the QR code only when the code is missing, has no
                // organization, names a different organization or lists no modes; a code already
                // matching this supplier with modes keeps its own list.
                if (supplier.properties != null && supplier.properties.operationMode != null && supplier.properties.operationMode.value != null && (qrCode == null || qrCode.organizationID == null || (qrCode != null && qrCode.organizationID != null && (!qrCode.organizationID.equals(supplier.organizationID) || qrCode.operationMode == null)))) {
                    // Build the qr code from the supplier when it is missing, belongs to another organization or has no operation modes
                    if (qrCode == null)
                        qrCode = new QRCode();
                    // Department and organization are both set to the supplier's organization, so
                    // populateOrganizationInfo hides the department line only if the department
                    // title is null or equals the title.
                    qrCode.departmentID = supplier.organizationID;
                    qrCode.organizationID = supplier.organizationID;
                    qrCode.title = supplier.title;
                    qrCode.operationMode = new ArrayList<>();
                    // With a partnership settlement present, only modes allowed by both the
                    // settlement and the supplier are offered; otherwise every supplier mode is
                    // used.
                    if (externalLocation != null && externalLocation.organization != null && externalLocation.organization.partnership != null && externalLocation.organization.partnership.settlement != null && externalLocation.organization.partnership.settlement.operationModes != null)
                        qrCode.operationMode.addAll(Util.getIntersectedOperationModes(externalLocation.organization.partnership.settlement.operationModes, supplier.properties.operationMode.value));
                    else
                        qrCode.operationMode.addAll(supplier.properties.operationMode.value);
                }
            }
        }
        // Runs on every path, including when neither branch above changed the QR code, so the
        // header always reflects the current code or falls back to the supplier title.
        populateOrganizationInfo();
        if (isPopulateOperationMode)
            setOperationModeVisibility(qrCode != null ? qrCode.operationMode : null);
        // Called unconditionally, so this method ends any progress indicator shown before it.
        dismissProgress();
    }

    private void populateOrganizationInfo() {
        if (qrCode != null && qrCode.title != null)
            tv_organization_title.setText(qrCode.title);
        else if (supplier != null)
            tv_organization_title.setText(supplier.title);
        if (qrCode != null && qrCode.departmentTitle != null && (qrCode.title == null || !qrCode.departmentTitle.equals(qrCode.title))) {
            tv_department_title.setVisibility(View.VISIBLE);
            tv_department_title.setText(qrCode.departmentTitle);
        } else
            tv_department_title.setVisibility(View.GONE);
    }

    private void setOperationModeVisibility(List<String> operationModes) {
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
        // The mode buttons stay hidden whenever the radio button container is not visible, and in
        // that case no mode is auto-selected either.
        if (rlRadioButton.getVisibility() == View.VISIBLE) {
            if (operationModes != null && operationModes.size() > 0) {
                // The loop variable shadows the operationMode field; the field is read again only
                // after the loop.
                for (String operationMode : operationModes) {
                    if (operationMode.equals(OperationModeEnum.Order.getOperationsMode()))
                        btn_dinein.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Pickup.getOperationsMode()))
                        btn_pickup.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()))
                        btn_delivery.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.RoomService.getOperationsMode()))
                        btn_room_service.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Minibar.getOperationsMode()))
                        btn_minibar.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode()))
                        btn_pool_beach.setVisibility(View.VISIBLE);
                    else if (orderRequest != null && orderRequest.operationMode != null && orderRequest.operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode()) && operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode()))// Pre order is only shown when the order request itself is a pre order
                        btn_pre_order.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Office.getOperationsMode()))
                        btn_office.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode()))
                        btn_accommodation.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Subscription.getOperationsMode()))
                        btn_subscription.setVisibility(View.VISIBLE);
                }
                // An operation mode already chosen is reapplied; with none chosen, a single
                // offered mode is selected automatically, while several offered modes leave the
                // choice to the user.
                if (operationMode != null && !operationMode.equals(""))
                    setOperationMode();
                else if (operationModes.size() == 1) {
                    operationMode = operationModes.get(0);
                    setOperationMode();
                }
            }
        }
    }

    public void pay(View view) {
        if(!validateOrder())
            return;
        showProgress("","Loading...");
        orderRequest.paymentType = paymentType;
        orderRequest.voucher = voucher;
        // An order with nothing due is finalized directly, without a payment step.
        if (orderRequest.dueAmount == 0f) {// Nothing is due
            finalizeOrder();
        } else if (orderRequest.dueAmount > 0 && orderRequest.paymentType != null && (orderRequest.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) || orderRequest.paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType()))) {// The order has due amount and is paid in the app or with the wallet
            // In-app and wallet payments need a valid phone number; if the check fails the
            // progress is dismissed and no payment starts.
            if (!ApiHandler.isPhoneValid(this, null)) {
                dismissProgress();
                return;
            }
            initializePayment(orderRequest.articleOrderRequestID);
        } else if (orderRequest.paymentType != null && (orderRequest.paymentType.type.equals(PaymentTypeEnum.Cash.getPaymentType()) || orderRequest.paymentType.type.equals(PaymentTypeEnum.Card.getPaymentType()) || orderRequest.paymentType.type.equals(PaymentTypeEnum.Room.getPaymentType()))) {// The order is paid to the waiter
            waiterPayment();
        }
    }

    public void onBasketClicked(View view) {
        finish();
    }

    public void onInviteClicked(View view) {
        // Invitations need a saved order request, since they go by its ID.
        if (orderRequest != null && orderRequest.articleOrderRequestID != null) {
            inviteUserToJoin(orderRequest.articleOrderRequestID);
        }
    }
}
