package com.braralin.www.begourmet.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.OperationModeProperty;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.enums.VoucherCategoryEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.ui.user.address.UserAddressList;
import com.braralin.www.begourmet.ui.vouchers.VoucherInputDialog;
import com.braralin.www.begourmet.ui.vouchers.Vouchers;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {

    private EditText et_contactName, et_phoneNo;
    private VoucherInputDialog voucherInputDialog;
    private LinearLayout ll_contact_info_panel;
    private LinearLayout ll_delivery_info;
    private LinearLayout ll_sales_partner_panel;


    private String operationMode, currencyCode = "";
    private Resources res;
    private User user;
    private QRCode qrCode, scannedQrCode;
    private Voucher voucher;
    HashMap<String, String> validationMessages = new HashMap<String, String>();
    ExternalLocation externalLocation = new ExternalLocation();
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private boolean dineInPaymentMode = false; //Check if payment mode is Dine-in
    private Supplier supplier;
    private ArticleOrderRequestDetailAdapter mWishListAdapter;
    private UserAddress deliveryAddress, billingInfo;
    private Location checkLocation = null;
    private String VOUCHER_INPUT_DIALOG = "VOUCHER_INPUT_DIALOG";
    private OrderRequest orderRequest;
    private Float geographicDistance;
    public PaymentType paymentType;

    /**
     * Runs every checkout check in a fixed order and stops at the first failure. Each failure
     * shows one toast, and some also start a qr scan or location prompt, so the user only ever
     * sees one problem per attempt. Returns true only when every check passes and the product list
     * is not empty.
     */
    private boolean validateOrder() {

        if (operationMode == null || operationMode.equals("") || qrCode == null || qrCode.operationMode == null || qrCode.operationMode.size() <= 0) {
            Toast.makeText(this, "Please select how would you like to order.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (validationMessages != null && validationMessages.size() > 0) {
            Toast.makeText(this,  validationMessages.entrySet().iterator().next().getKey() + " " + validationMessages.entrySet().iterator().next().getValue(), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Every settings check below is skipped when the supplier has no properties for this mode.
        // supplier must be non-null here, because it is dereferenced without a check.
        OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);

        //region Validate Operation Mode Setings
        //#region Check geographic settings
        if (operationModeProperties != null && operationModeProperties.visibilityArea != null
                && operationModeProperties.visibilityArea.value != null && !operationModeProperties.visibilityArea.value.equals(0)) {


            // Employees skip the distance check completely. They need no delivery address or
            // device location for it.
            if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {

                if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
                    // Delivery measures the distance from the chosen delivery address. Every other
                    // mode uses the device location in targetLocation.
                    checkLocation = deliveryAddress != null ? deliveryAddress.location : null;
                } else {
                    checkLocation = targetLocation != null ? new Location(targetLocation.getLatitude(), targetLocation.getLongitude()) : null;
                }


                if (checkLocation == null) {

                    if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()))
                        Toast.makeText(this, "Please add your delivery address", Toast
                                .LENGTH_LONG).show();
                    else
                        enableLocationService();
                    return false;
                }

                //Check if delivery address is inside the organization delivery area
                if (checkLocation != null && supplier.getGeographicLocation() != null) {
                    // The distance is stored on the adapter even when the mode is not Delivery, so
                    // other modes get it too. Only Delivery is rejected when it goes over
                    // visibilityArea, whose value the message treats as kilometres.
                    geographicDistance = checkLocation.getDistance(supplier.location.getLatitude(), supplier.location.getLongitude());
                    mWishListAdapter.geographicDistance = geographicDistance;
                    // A distance exactly equal to the limit passes, because only a value greater
                    // than the limit is rejected.
                    if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()) && geographicDistance > operationModeProperties.visibilityArea.value) {
                        Toast.makeText(this, String.format("This restaurant does not deliver over %s km. Try adding a new delivery address.", operationModeProperties.visibilityArea.value), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        //#endregion

        //#region Check min/max aount
        if (operationModeProperties != null && (operationModeProperties.minOrderAmount != null || operationModeProperties.maxOrderAmount != null)) {
            //If user is business, then minim order amount is ignored
            if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
                // orderRequest.amount is read here before the null check in the message below, so
                // orderRequest must be set whenever a min or max amount is configured. For
                // example, with min 10 and amount 8, this check fails and shows "The minimum order
                // amount must be 10" plus the currency code.
                if (operationModeProperties.minOrderAmount != null && operationModeProperties.minOrderAmount.value != null && operationModeProperties.minOrderAmount.value > orderRequest.amount) {
                    Toast.makeText(this, String.format("The minimum order amount must be %s %s.", operationModeProperties.minOrderAmount.value, (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : currencyCode)), Toast.LENGTH_LONG).show();
                    return false;
                }
                if (operationModeProperties.maxOrderAmount != null && operationModeProperties.maxOrderAmount.value != null && operationModeProperties.maxOrderAmount.value < orderRequest.amount) {
                    Toast.makeText(this, String.format("The maximum order amount must be %s %s.", operationModeProperties.maxOrderAmount.value, (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : currencyCode)), Toast.LENGTH_LONG).show();
                    return false;
                }
            }

        }
        //#endregion

        //#region Check phone and email
        //Validate selected phone
        if (operationModeProperties != null && operationModeProperties.phoneRequired != null) {
            if (operationModeProperties.phoneRequired.value) {
                // Phone, and email below, are only enforced for users who are neither employees
                // nor DefaultUser type. A missing user or user type also enforces them.
                if (user == null || user.userType == null || (!Util.isEmployee(user.userType.userTypeID) && user.userType.userTypeID != UserTypeEnum.DefaultUser.getUserType())) {
                    if (!ApiHandler.isPhoneValid(this, null)) {
                        Toast.makeText(this, res.getString(R.string.operation_mode_phone_validation_mandatory), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }

        //Validate selected email
        if (operationModeProperties != null && operationModeProperties.emailRequired != null) {
            if (operationModeProperties.emailRequired.value) {
                if (user == null || user.userType == null || (!Util.isEmployee(user.userType.userTypeID) && user.userType.userTypeID != UserTypeEnum.DefaultUser.getUserType())) {
                    if (!ApiHandler.isEmailValid(this, null)) {
                        Toast.makeText(this, res.getString(R.string.operation_mode_email_validation_mandatory), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }

        //#endregion
        //endregion

        //#region Validate QR code
        //#region Check user qr code

        if (qrCode == null || qrCode.organizationID == null || qrCode.departmentID == null
                || qrCode.organizationID == 0 || qrCode.departmentID == 0) {
            Toast.makeText(this, "Please, scan a qr code to continue", Toast.LENGTH_LONG).show();
            scanQrCode();

            return false;
        }

        //Check if user qr code match selected organization
        if (!qrCode.organizationID.equals(supplier.organizationID)) {
            Toast.makeText(this, "The order could not be created on this restaurant", Toast.LENGTH_LONG).show();
            return false;
        }
        //#endregion

        //#region Check if qr code is opened and closed
        // for operation modes served at a table or room, ask the user to scan the qr code nearby the table or in the room
        if (operationMode != null && !operationMode.equals("")) {
            // These table and room style modes need a qr code scanned on site, unless scanning is
            // turned off for the mode. Every failure here starts a new scan and returns false.
            if (operationMode.equals(OperationModeEnum.Order.getOperationsMode()) || operationMode.equals(OperationModeEnum.RoomService.getOperationsMode())

                    || operationMode.equals(OperationModeEnum.Minibar.getOperationsMode()) || operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode())
                    || operationMode.equals(OperationModeEnum.Office.getOperationsMode()) || operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode())) {

                if (!scanQrCodeDisabled(operationMode)) {
                    if (scannedQrCode == null || scannedQrCode.operationMode == null) {
                        scanQrCode();
                        return false;
                    }

                    if (scannedQrCode != null && scannedQrCode.operationMode != null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) {
                        scanQrCode();
                        return false;
                    }

                    // A scanned department ID equal to the supplier's organization ID, with no
                    // external organization resolved yet, counts as not yet located, so the user
                    // is asked to scan again.
                    if (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null
                            && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) {

                        scanQrCode();
                        return false;
                    }

                    //If qr code is open, but no table/room dropdown value was selected ask user to scan room nr/table nr on the qr code nearby the selected table/room
                    if (externalLocation.organization != null && externalLocation.department == null) {
                        scanQrCode();
                        return false;

                    }
                }
            }
        }
        //#endregion
        //endregion

        // ======= Delivery Info=========

        if (!((operationModeProperties != null && operationModeProperties.optionalDeliveryInfo != null && operationModeProperties.optionalDeliveryInfo.value != null &&
                operationModeProperties.optionalDeliveryInfo.value) && (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID))) && ll_delivery_info.isShown()) {
            if (deliveryAddress == null) {
                Toast.makeText(this, "Please, select an address", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // The same rule applies to contact info: it is optional only for employees when
        // optionalContactInfo is true. Name and phone are checked one after the other, with the
        // same message.
        if (!((operationModeProperties != null && operationModeProperties.optionalContactInfo != null && operationModeProperties.optionalContactInfo.value != null &&
                operationModeProperties.optionalContactInfo.value) && (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)))) {
            if (ll_contact_info_panel.isShown() && et_contactName.getText().toString().equals("")) {
                Toast.makeText(this, "Please, fill in contact info", Toast.LENGTH_LONG).show();
                return false;
            }

            if (ll_contact_info_panel.isShown() && et_phoneNo.getText().toString().equals("")) {
                Toast.makeText(this, "Please, fill in contact info", Toast.LENGTH_LONG).show();
                return false;
            }
        }


        if (operationModeProperties != null && operationModeProperties.mandatorySalesPartner != null && operationModeProperties.mandatorySalesPartner.value != null &&
                operationModeProperties.mandatorySalesPartner.value) {

            // A sales partner is required only from employees, and only while the panel is
            // visible. A null orderRequest skips this check.
            if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID) && ll_sales_partner_panel.isShown()) {
                if (orderRequest != null && orderRequest.salesPartner == null) {
                    Toast.makeText(this, "Please, choose a sales partner.", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        // ====Payment Info=======

        if (!(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID))) {
            if (paymentType == null || paymentType.type == null) {
                // No payment method is needed for orders paid on site or when nothing is due
                if (!((operationMode.equals(OperationModeEnum.Order.getOperationsMode()) && !dineInPaymentMode) || !(orderRequest.dueAmount > 0))) {
                    Toast.makeText(this, "Please, select a payment method", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        // Employees are never asked for payment details. Wallet payment needs a non-empty wallet,
        // room payment needs a client and room number, and app payment needs a card.
        if (!(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) && paymentType != null && paymentType.type != null) {
            if (paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType())) {
                // This assumes wallet is non-null whenever the type is Wallet.
                if (paymentType.wallet.equals("")) {
                    Toast.makeText(this, "Please, select a wallet", Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (paymentType.type.equals(PaymentTypeEnum.Room.getPaymentType())) {
                if (paymentType.room == null || paymentType.room.client == null || paymentType.room.number == null || paymentType.room.client.equals("") || paymentType.room.number.equals("")) {
                    Toast.makeText(this, "Please, fill in informations about room", Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) && paymentType.card == null) {
                Toast.makeText(this, "Please, fill in informations about your card", Toast.LENGTH_LONG).show();
                return false;
            }
        }


        //Check the cached products for the selected operation mode
        if (operationMode != null && !operationMode.equals("") && !ProductSession.checkCacheProductByOperationMode(this, supplier.organizationID, externalLocation != null && externalLocation.organization != null && externalLocation.organization.organizationID != null
                ? externalLocation.organization.organizationID : null, operationMode, new OnProductListChangedListener<List>() {
            @Override
            public void onUpdateQuantity(int productID, Float quantity) {

            }

            @Override
            public void onChangeProductList(List list) {
                productList.clear();
                productList.addAll(list);

                computeOrder();
            }

            @Override
            public void onChanged() {

            }

        })) return false;

        // This runs after the cache callback, so an empty cache result ends up here as the
        // empty-order message.
        if (productList == null || productList.size() <= 0) {
            Toast.makeText(this, "Your order is empty. Please add products to continue.", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Opens the address picker only for authenticated users with a known type. User-mode accounts
     * pick from their saved address list. Other accounts search on the map, and the current
     * address is passed only if one exists. Both routes show a progress dialog before opening.
     */
    public void selectAddress(View v) {
        if (Util.isAuthenticated(this, null, true)) {
            if (user != null && user.userType != null) {
                Intent intent;
                if (Util.isUserMode(user.userType.userTypeID)) {
                    intent = new Intent(this, UserAddressList.class);
                    Bundle bundle = new Bundle();
                    ObjectWrapperForBinder wrapper = new ObjectWrapperForBinder(deliveryAddress);
                    // The address is passed as a binder wrapper rather than serialized, so it can
                    // be null on this route.
                    bundle.putBinder("userAddress", wrapper);
                    intent.putExtras(bundle);
                    intent.putExtra("addressTypeID", AddressTypeEnum.DeliveryAddress.getAddressType());
                    if (supplier != null && supplier.location != null) {
                        // The supplier location is passed as JSON so the list can relate addresses
                        // to the restaurant.
                        intent.putExtra("location", new Gson().toJson(supplier.location));
                    }

                    showProgress("", "Loading...");
                    startActivityForResult(intent, ActivityRequestCode.UserAddressList.getActivityRequestCode());
                } else {
                    intent = new Intent(this, MapSearch.class);
                    if (deliveryAddress != null) {
                        Bundle bundle = new Bundle();
                        ObjectWrapperForBinder wrapper = new ObjectWrapperForBinder(deliveryAddress);
                        bundle.putBinder("userAddress", wrapper);
                        intent.putExtra("addressTypeID", AddressTypeEnum.DeliveryAddress.getAddressType());
                        intent.putExtras(bundle);
                    }
                    showProgress("", "Loading...");
                    startActivityForResult(intent, ActivityRequestCode.UserAddress.getActivityRequestCode());
                }
            }
        }
    }

    /**
     * Shares the UserAddressList request code with delivery selection. addressTypeID is what tells
     * the billing and delivery results apart.
     */
    public void selectBillingInfo(View v) {
        if (Util.isAuthenticated(this, null, true)) {
            Intent intent = new Intent(this, UserAddressList.class);
            if (billingInfo != null) {
                Bundle bundle = new Bundle();
                ObjectWrapperForBinder wrapper = new ObjectWrapperForBinder(billingInfo);
                bundle.putBinder("userAddress", wrapper);
                intent.putExtras(bundle);
            }
            intent.putExtra("addressTypeID", AddressTypeEnum.BillingAddress.getAddressType());
            showProgress("", "Loading...");
            startActivityForResult(intent, ActivityRequestCode.UserAddressList.getActivityRequestCode());
        }
    }

    /**
     * Copies the delivery address into billing and retypes the copy, so later edits to billing do
     * not change the delivery address object. populateBillingInfo still runs when there is no
     * delivery address.
     */
    public void billingInfoUseDeliveryAddress(View v) {
        if (deliveryAddress != null) {
            billingInfo = deliveryAddress.cloneObject();
            billingInfo.addressTypeID = AddressTypeEnum.BillingAddress.getAddressType();
        }
        populateBillingInfo();
    }

    /**
     * Employees enter a voucher code in a dialog. Everyone else picks from the voucher list,
     * limited to the Discount and Loyalty categories. supplier must be non-null on both paths.
     */
    public void selectVoucher(View v) {
        if (Util.isAuthenticated(this, null, true)) {
            if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
                voucherInputDialog = VoucherInputDialog.newInstance();
                voucherInputDialog.organizationID = supplier.organizationID;
                voucherInputDialog.mListener = new OnAdapterItemChangedListener<Voucher>() {
                    @Override
                    public void onItemChanged(Voucher data, int position, boolean checked) {
                        // A null selection keeps the current voucher, but the dialog is always
                        // dismissed.
                        if (data != null) {
                            voucher = data;
                            populateVoucher();
                        }

                        voucherInputDialog.dismiss();
                    }

                    @Override
                    public void onItemHighlight(Voucher data, int position, Voucher highlightedItem) {

                    }

                };
                voucherInputDialog.show(getSupportFragmentManager(), VOUCHER_INPUT_DIALOG);
            } else {
                Intent intent = new Intent(this, Vouchers.class);
                Bundle bundle = new Bundle();
                ObjectWrapperForBinder wrapper = new ObjectWrapperForBinder(voucher);
                bundle.putBinder("voucher", wrapper);
                intent.putExtras(bundle);
                intent.putExtra("organizationID", supplier.organizationID);
                intent.putExtra("hideVoucherCategorySelector", false);
                intent.putExtra("voucherCategoryIDs", new int[]{VoucherCategoryEnum.Discount.getVoucherCategory(), VoucherCategoryEnum.Loyalty.getVoucherCategory()});
                intent.putExtra("closeOnSelect", true);
                intent.putExtra("title", "");

                showProgress("", "Loading...");
                startActivityForResult(intent, ActivityRequestCode.VoucherSelect.getActivityRequestCode());
            }
        }
    }

}
