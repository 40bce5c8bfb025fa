package com.braralin.www.begourmet.ui;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.BaseListener;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.ui.orderRequests.RoomInfoInputDialog;
import com.braralin.www.begourmet.ui.user.address.UserAddressList;
import com.braralin.www.begourmet.ui.user.contact.UserContactList;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen where the user picks an operation mode, a payment type and a delivery address before
 * ordering. Results from child screens are told apart by resultCode, not requestCode, so each
 * child must finish with its own ActivityRequestCode value as the result.
 */
public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {

    protected ApplicationContext applicationContext;
    HashMap<String, String> validationMessages = new HashMap<>();

    ExternalLocation externalLocation = new ExternalLocation();
    private Session session;
    private User user;
    private QRCode scannedQrCode;
    private String operationMode;
    private Resources res;
    public PaymentType paymentType;
    private UserAddress deliveryAddress;
    private UserAddress billingInfo;
    private Supplier supplier;
    private Voucher voucher;
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private ArticleOrderRequestDetailAdapter mWishListAdapter;
    private QRCode qrCode;
    private Location checkLocation = null;
    private OrderRequest orderRequest;
    private Float geographicDistance;
    private RoomInfoInputDialog roomInfoInputDialog;
    private String ROOM_INFO_INPUT_DIALOG = "ROOM_INFO_INPUT_DIALOG";
    private TextView tvDistance, tvTimeCar;
    private BaseListener distanceListener;



    /**
     * Opens the payment method screen. The user must be authenticated and an operation mode must
     * be chosen, otherwise a toast is shown and nothing opens. The choice comes back through the
     * PaymentType result code and is read from the "paymentType" binder extra.
     */
    public void selectPaymentMethod(View view) {

        if (Util.isAuthenticated(this, null, true)) {
            if(this.operationMode == null){
                Toast.makeText(this, res.getString(R.string.operation_mode_select_an_operation_mode), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(this, PaymentMethods.class);
            Bundle bundle = new Bundle();
            // The current payment type goes to the child screen as a binder extra, not as JSON
            // like the other extras.
            bundle.putBinder("paymentType", new ObjectWrapperForBinder(this.paymentType));
            intent.putExtras(bundle);
            intent.putExtra("operationMode", this.operationMode);
            // The payment types offered are filtered by the supplier's types and the chosen
            // operation mode.
            intent.putExtra("paymentTypes", new Convert().toJSONElement(Util.getPaymentTypes(this.supplier.paymentTypes, this.operationMode)));
            if (this.supplier != null) {
                intent.putExtra("supplier", new Convert().toJSONElement(this.supplier, Supplier.class));
            }

            if (this.supplier.paymentSettings != null && this.supplier.paymentSettings.paymentGateway != null && this.supplier.paymentSettings.paymentGateway.paymentGatewayID != null)
                intent.putExtra("paymentGatewayID", this.supplier.paymentSettings.paymentGateway.paymentGatewayID);

            // The progress indicator is shown before the child screen starts.
            showProgress("", "Loading...");
            startActivityForResult(intent, ActivityRequestCode.PaymentType.getActivityRequestCode());
        }
    }


    /**
     * Radio handler for the payment types. The PaymentType object is replaced only when the type
     * changes, so fields set for the same type earlier, such as room details, are kept.
     * populatePaymentMethod runs on every click, checked or not.
     */
    public void onPaymentMethodClicked(View view) {

        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.btn_room_payment:
                if (checked) {
                    // The whole condition is true when there is no payment type, no type set, or a
                    // different type. Only then is a new object created.
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("Room"))
                        this.paymentType = new PaymentType();

                    this.paymentType.type = PaymentTypeEnum.Room.getPaymentType();
                    this.paymentType.code = "room";
                    this.paymentType.title = "Room";
                    this.paymentType.isRequired = false;

                    // Employees enter room details in a dialog instead of going to the payment
                    // method screen.
                    if (this.user != null && this.user.userType != null && Util.isEmployee(this.user.userType.userTypeID)) {
                        showRoomInfoInputDialog();
                    } else {
                        selectPaymentMethod(view);
                    }
                }
                break;
            case R.id.btn_wallet_payment:
                if (checked) {
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("Wallet"))
                        this.paymentType = new PaymentType();

                    this.paymentType.type = PaymentTypeEnum.Wallet.getPaymentType();
                    this.paymentType.code = "wallet";
                    this.paymentType.title = "Wallet";
                    // Wallet payment needs the method screen only for non-employees, or when user
                    // or user type is unknown.
                    this.paymentType.isRequired = this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID);
                    // Employees skip the payment method screen
                    if (this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID)) {
                        selectPaymentMethod(view);
                    }
                }
                break;
            case R.id.btn_card_payment:
                if (checked) {
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("Card"))
                        this.paymentType = new PaymentType();

                    // Card and cash take no further input and open no screen.
                    this.paymentType.type = PaymentTypeEnum.Card.getPaymentType();
                    // The code "pos" differs from the title "Card"; the app card option below uses
                    // the code "card".
                    this.paymentType.code = "pos";
                    this.paymentType.title = "Card";
                    this.paymentType.isRequired = false;
                }
                break;
            case R.id.btn_app_card_payment:
                if (checked) {
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("App"))
                        this.paymentType = new PaymentType();

                    this.paymentType.type = PaymentTypeEnum.App.getPaymentType();
                    this.paymentType.code = "card";
                    this.paymentType.title = "App";
                    this.paymentType.isRequired = this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID);

                    // Employees skip the payment method screen
                    if (this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID)) {
                        selectPaymentMethod(view);
                    }
                }
                break;
            case R.id.btn_cash_payment:
                if (checked) {
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("Cash"))
                        this.paymentType = new PaymentType();

                    this.paymentType.type = PaymentTypeEnum.Cash.getPaymentType();
                    this.paymentType.code = "cash";
                    this.paymentType.title = "Cash";
                    this.paymentType.isRequired = false;
                }
                break;
        }
        populatePaymentMethod();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {


        // Scanner output is parsed first. When a scan or a MediaStorage result yields content, it
        // takes priority and none of the resultCode branches below run.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        this.user = this.session.getUser();

        String content = null;

        if (result != null && result.getContents() != null) {
            content = result.getContents();
        }

        // A MediaStorage result carries already decoded QR text under "content". With no text
        // there, the user is asked to scan with the camera and content stays as the scanner left
        // it.
        if (resultCode == ActivityRequestCode.MediaStorage.getActivityRequestCode()) {
            if (intent.getExtras().getString("content") != null) {
                content = intent.getExtras().getString("content");
            } else {
                Toast.makeText(this, res.getString(R.string.read_with_camera), Toast.LENGTH_SHORT).show();
            }
        }

        if (content != null) {
            // With no external organization, the QR code names a table and its department is
            // loaded directly. Otherwise the code names a partner, and qrCode falls back to the
            // supplier itself, with the supplier's organizationID used as both organization and
            // department.
            if (this.externalLocation == null || this.externalLocation != null && this.externalLocation.organization == null) {
                this.qrCode = Util.getQrCode(content);
                // scannedQrCode keeps a separate copy of the scanned code, so later edits to
                // qrCode do not alter what was scanned.
                this.scannedQrCode = this.qrCode != null ? this.qrCode.cloneObject() : null;
                if (this.qrCode != null) {
                    showProgress("", "Loading...");
                    this.getTableDetails(this.qrCode.departmentID);

                }
            } else {
                QRCode qrCode = Util.getQrCode(content);

                if (this.qrCode == null) {
                    this.qrCode = new QRCode();
                    this.qrCode.organizationID = this.supplier.organizationID;
                    this.qrCode.title = this.supplier.title;
                    this.qrCode.departmentID = this.supplier.organizationID;
                    this.qrCode.departmentTitle = this.supplier.title;
                }

                // Taken from this.qrCode, not from the newly scanned partner code held in the
                // local variable.
                this.scannedQrCode = this.qrCode != null ? this.qrCode.cloneObject() : null;

                if (qrCode != null) {
                    showProgress("", "Loading...");
                    getPartnerDetails(qrCode.departmentID, true);
                }
            }
        } else {
            // The base class sees the result only when no QR content was found.
            super.onActivityResult(requestCode, resultCode, intent);
            if (resultCode == ActivityRequestCode.UserAddressList.getActivityRequestCode()) {
                UserAddress userAddress = (UserAddress) ((ObjectWrapperForBinder) intent.getExtras().getBinder("userAddress")).getData();

                // A missing addressTypeID reads as 0, which never matches BillingAddress, so the
                // address is treated as a delivery address.
                Integer addressTypeID = intent.getIntExtra("addressTypeID", 0);

                if (addressTypeID.equals(AddressTypeEnum.BillingAddress.getAddressType())) {
                    // A billing address is kept only while an order request exists. pay(null) then
                    // resumes payment with that billing info.
                    if (this.orderRequest != null) {
                        this.billingInfo = userAddress;
                        pay(null);
                    }
                } else {
                    this.deliveryAddress = userAddress;
                    populateDeliveryAddress();
                }
            } else if (resultCode == ActivityRequestCode.PhoneValidation.getActivityRequestCode()) {
                // Phone and email validation both return here to retry payment after the check.
                pay(null);
            } else if (resultCode == ActivityRequestCode.EmailValidation.getActivityRequestCode()) {
                pay(null);
            } else if (resultCode == ActivityRequestCode.UserContactList.getActivityRequestCode()) {
                UserContact userContact = (UserContact) ((ObjectWrapperForBinder) intent.getExtras().getBinder("userContact")).getData();

                this.user.contactInfo = userContact;
                this.session.setUser(this.user);
                setContactInfo();
            } else if (resultCode == ActivityRequestCode.PaymentType.getActivityRequestCode()) {

                this.paymentType = (PaymentType) ((ObjectWrapperForBinder) intent.getExtras().getBinder("paymentType")).getData();

                populatePaymentMethod();
            } else if (resultCode == ActivityRequestCode.ProductExtraOptions.getActivityRequestCode()) {
                // The edited product list is saved to the product session, keyed by supplier,
                // external organization (or null) and operation mode. This happens before the
                // cached list for the mode is reloaded.
                ProductSession.updateProductSession(this.getApplicationContext(), this.productList, this.supplier.organizationID, this.externalLocation != null && this.externalLocation.organization != null ? this.externalLocation.organization.organizationID : null, this.operationMode);

                if (this.operationMode != null && !this.operationMode.equals("")) {
                    ProductSession.checkCacheProductByOperationMode(this, this.supplier.organizationID, this.externalLocation != null && this.externalLocation.organization != null && this.externalLocation.organization.organizationID != null ? this.externalLocation.organization.organizationID : null, this.operationMode, new OnProductListChangedListener() {
                        @Override
                        public void onChanged() {
                        }

                        @Override
                        public void onChangeProductList(List prdList) {
                            // Replaced in place so the adapter's list reference stays the same.
                            productList.clear();
                            productList.addAll(prdList);
                            computeOrder();
                        }

                        @Override
                        public void onUpdateQuantity(int position, Float qty) {

                        }
                    });
                }

                // Old validation messages are cleared so computeOrder reports only current
                // problems.
                this.validationMessages.clear();
                computeOrder();
            } else if (resultCode == ActivityRequestCode.Login.getActivityRequestCode()) {

                // After login, contact info, the open order check, the operation mode and
                // campaigns are refreshed only for user-mode accounts.
                if (this.user != null && this.user.userType != null && Util.isUserMode(this.user.userType.userTypeID)) {
                    setContactInfo();
                    checkOpenedOrder(true);
                    setOperationMode();
                    getOrganizationCampaigns(this.supplier.organizationID);
                }

            } else if (resultCode == ActivityRequestCode.UserAddress.getActivityRequestCode()) {
                this.deliveryAddress = (UserAddress) ((ObjectWrapperForBinder) intent.getExtras().getBinder("userAddress")).getData();
                populateDeliveryAddress();
            } else if (resultCode == ActivityRequestCode.VoucherSelect.getActivityRequestCode()) {
                this.voucher = (Voucher) ((ObjectWrapperForBinder) intent.getExtras().getBinder("voucher")).getData();

                populateVoucher();
            } else if (resultCode == ActivityRequestCode.PaymentRedirect.getActivityRequestCode()) {
                this.finish();
            } else if (resultCode == ActivityRequestCode.OrganizationReview.getActivityRequestCode()) {
                this.finish();
            } else if (resultCode == ActivityRequestCode.Rabat.getActivityRequestCode()) {
                computeOrder();
            }

        }
    }


    /**
     * The dialog works on a clone of the payment type, so edits only apply when it reports back. A
     * null item means nothing was confirmed and the current type is kept. The dialog is dismissed
     * in both cases.
     */
    private void showRoomInfoInputDialog() {
        roomInfoInputDialog = RoomInfoInputDialog.newInstance();
        roomInfoInputDialog.orderRequest = orderRequest;
        roomInfoInputDialog.selectedPaymentType = this.paymentType != null ? this.paymentType.cloneObject() : null;
        roomInfoInputDialog.mListener = new OnAdapterItemChangedListener<Object>() {
            @Override
            public void onItemChanged(Object item, int adapterPos, boolean block) {
                if (item != null) {
                    paymentType = (PaymentType) item;
                    populatePaymentMethod();

                }

                roomInfoInputDialog.dismiss();
            }

            @Override
            public void onItemHighlight(Object item, int adapterPos, Object extra) {
            }
        };

        // The tag lets the fragment manager find this dialog again.
        roomInfoInputDialog.show(getSupportFragmentManager(), ROOM_INFO_INPUT_DIALOG);
    }

    /**
     * Shows the delivery address card. With no address, or one not yet saved (userAddressID null),
     * it falls back to a clone of the user's default delivery address. The card is hidden when
     * neither exists.
     */
    private void populateDeliveryAddress() {

        LinearLayout llAddress = (LinearLayout) findViewById(R.id.ll_card);
        TextView tvAddressLine1 = (TextView) findViewById(R.id.tvAddressLine1);
        TextView tvAddressLine2 = (TextView) findViewById(R.id.tvAddressLine2);
        TextView tvAddressDetail = (TextView) findViewById(R.id.tvAddressDetail);
        TextView tvAddressTag = (TextView) findViewById(R.id.tv_delivery_address_tag);

        if (deliveryAddress == null || (deliveryAddress != null && deliveryAddress.userAddressID == null)) {
            if (this.user != null && this.user.deliveryAddress != null) {
                deliveryAddress = this.user.deliveryAddress.cloneObject();
            }
        }

        if (deliveryAddress != null) {

            tvAddressLine1.setText(deliveryAddress.getAddressLine1());
            tvAddressLine2.setText(deliveryAddress.getAddressLine2());

            tvAddressDetail.setText(deliveryAddress.detail != null ? deliveryAddress.detail : "");
            tvAddressTag.setText(deliveryAddress.tag != null ? deliveryAddress.tag : "");

            if(supplier != null && supplier.location != null){
                // Distance and driving time are shown from the address as they are at this point.
                // The listener is handed over for results the distance lookup delivers later.
                deliveryAddress.computeGoogleDistance(this, supplier.location.getLatitude(), supplier.location.getLongitude()  ,distanceListener);
                tvDistance.setText(Util.formatKilometers(deliveryAddress.getDistance()));
                tvTimeCar.setText(Util.formatMinutes(deliveryAddress.getDrivingTime()));
            }



            // Each line is hidden when its text is empty, so blank rows take no space.
            if (tvAddressLine1.getText().toString().equals("")) {
                tvAddressLine1.setVisibility(View.GONE);
            } else {
                tvAddressLine1.setVisibility(View.VISIBLE);
            }

            if (tvAddressLine2.getText().toString().equals("")) {
                tvAddressLine2.setVisibility(View.GONE);
            } else {
                tvAddressLine2.setVisibility(View.VISIBLE);
            }

            if (tvAddressDetail.getText().toString().equals("")) {
                tvAddressDetail.setVisibility(View.GONE);
            } else {
                tvAddressDetail.setVisibility(View.VISIBLE);
            }

            if (tvAddressTag.getText().toString().equals("")) {
                tvAddressTag.setVisibility(View.GONE);
            } else {
                tvAddressTag.setVisibility(View.VISIBLE);
            }

            // A distance of exactly 0 and a driving time of 0 are treated as unknown and hidden.
            if(deliveryAddress.getDistance() == 0.0f)
                tvDistance.setVisibility(View.GONE);
            else
                tvDistance.setVisibility(View.VISIBLE);


            if(deliveryAddress.getDrivingTime() == 0)
                tvTimeCar.setVisibility(View.GONE);
            else
                tvTimeCar.setVisibility(View.VISIBLE);




            llAddress.setVisibility(View.VISIBLE);
        } else {
            llAddress.setVisibility(View.GONE);
        }

        // checkLocation follows the current delivery address, or null without one.
        checkLocation = deliveryAddress != null ? deliveryAddress.location : null;
        if (this.checkLocation != null &&
                this.supplier != null &&
                this.supplier.getGeographicLocation() != null) {

            // The straight-line distance to the supplier is stored and also given to the wish list
            // adapter. The order is recomputed only when the adapter exists, so the distance can
            // take effect in the order.
            Float geoDistance = this.geographicDistance = this.checkLocation.getDistance(this.supplier.location.getLatitude(), this.supplier.location.getLongitude());

            if (this.mWishListAdapter != null) {
                this.mWishListAdapter.geographicDistance = geoDistance;
                this.computeOrder();
            }
        }
    }

    /**
     * A changed voucher can change totals, so the order is recomputed after the voucher is shown.
     */
    private void populateVoucher() {
        fillVoucher();
        this.computeOrder();
    }

}
