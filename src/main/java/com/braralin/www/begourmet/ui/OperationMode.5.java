package com.braralin.www.begourmet.ui;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.Session;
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
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {

    private RadioButton btn_minibar;
    private RadioButton btn_room_service;
    private RadioButton btn_dinein;
	private RadioButton btn_subscription;
	private RadioButton btn_accommodation;
    private RadioButton btn_pickup;
    private RadioButton btn_delivery;
    private RadioButton btn_office;
    private RadioButton btn_pre_order;
    private RadioButton btn_pool_beach;
    private ArticleOrderRequestDetailAdapter mWishListAdapter;

    private LinearLayout ll_contact_info_panel;
    private LinearLayout ll_delivery_info;
    private LinearLayout ll_detail_panel;
    private LinearLayout ll_extra_info;
    private LinearLayout ll_office_info;
    private LinearLayout ll_room_info;
    private LinearLayout ll_sales_partner_panel;
    private LinearLayout ll_timing_info;
    private LinearLayout ll_voucher_panel;

	ExternalLocation externalLocation = new ExternalLocation();
    private RelativeLayout rlPaymentMethod;
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private Supplier supplier;
    private User user;
    private Session session;
    private OrderRequest orderRequest;
    private UserAddress deliveryAddress;
    private QRCode qrCode;
    private QRCode scannedQrCode;
	/**
	 * Operation mode currently selected
	 */
	private String operationMode;

	/**
	 * Payment type currently selected
	 */
	public PaymentType paymentType;

	/**
     * The voucher the user has selected
     */
    private Voucher voucher;
	private boolean dineInPaymentMode = false;
	private Location checkLocation=null;
	private Integer articleOrderRequestID;
	private Float geographicDistance;

	/**
	 * Rebuilds the order screen for the mode button v. Every mode panel is hidden first, then the
	 * checked case re-shows its own panels, so no panel from an earlier mode stays visible. When
	 * bypassQrCode is true, a missing scanned QR code alone does not trigger a scan, though the
	 * other scan conditions still can.
	 */
	public void onOperationModeChanged(View v, final boolean bypassQrCode) {
		final boolean checked = ((RadioButton) v).isChecked();
		ll_detail_panel.setVisibility(View.GONE);
		ll_delivery_info.setVisibility(View.GONE);
		ll_timing_info.setVisibility(View.GONE);
		ll_contact_info_panel.setVisibility(View.GONE);
        ll_office_info.setVisibility(View.GONE);
        ll_room_info.setVisibility(View.GONE);
		ll_extra_info.setVisibility(View.GONE);
        // A payment type is kept only for an order that already has an ID. A new order starts each
        // mode change with no payment type, so one chosen for another mode is not carried over.
        if (orderRequest==null||orderRequest.articleOrderRequestID==null) {
            paymentType=null;
        }
        populatePaymentMethod();
        // This check uses the user from before the session refresh further down. Employees may not
        // see the payment panel shown here, but dine-in can still hide it for everyone.
        if (user==null||user.userType==null||!Util.isEmployee(user.userType.userTypeID)) {
            rlPaymentMethod.setVisibility(View.VISIBLE);
        }
		ll_voucher_panel.setVisibility(View.VISIBLE);
		// The user is refreshed only after the payment-panel check above. Moving this line changes
		// which user decides whether the payment method is shown.
		user = session.getUser();
        // The distance reference defaults to the target location. Delivery overrides it with the
        // delivery address, and it stays null when neither exists, which skips the distance update
        // below.
        if(targetLocation !=null){
            checkLocation=new Location(targetLocation.getLatitude(),targetLocation.getLongitude());
        }
        else{
            checkLocation=null;
        }
		switch(v.getId()) {
		case R.id.btn_accommodation:
			if (checked) {
				operationMode = OperationModeEnum.Accommodation.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
                ll_room_info.setVisibility(View.VISIBLE);
				ll_extra_info.setVisibility(View.VISIBLE);
				showTimingInfo();

				// Ask for a new QR code when none fits this operation mode
				if (!scanQrCodeDisabled(operationMode) &&
					((scannedQrCode == null && !bypassQrCode &&
					  (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
					 (scannedQrCode != null && scannedQrCode.operationMode == null) ||
					 (scannedQrCode != null && scannedQrCode.operationMode != null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
					 (externalLocation.organization != null && externalLocation.department == null))) {
					scanQrCode();
				} else if (scannedQrCode != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = scannedQrCode.departmentID;
				}

				initializeDueDate();
			}
            // Contact and room info are filled even when the button is being unchecked, because
            // these calls sit outside the checked block.
            setContactInfo();
            setRoomInfo();
			break;
		case R.id.btn_delivery:
			if (checked) {
				operationMode = OperationModeEnum.Delivery.getOperationsMode();
                ll_delivery_info.setVisibility(View.VISIBLE);
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
				showTimingInfo();
				ll_extra_info.setVisibility(View.VISIBLE);
				// Delivery and pickup never scan. They address the supplier's own organization
				// directly.
				if (supplier != null && supplier.organizationID != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = supplier.organizationID;
				}

                // Distance for delivery is measured from the delivery address, not the target
                // location. With no address it becomes null, so the previous distance is left on
                // the adapter.
                checkLocation=deliveryAddress!=null?deliveryAddress.location:null;
                // The adapter due date is reset to now before initializeDueDate runs, so due-date
                // setup starts from the current time.
                mWishListAdapter.dueDate=new Date();
                initializeDueDate();
                populateDeliveryAddress();
			}
            setContactInfo();
			break;
		case R.id.btn_dinein:
			if (checked) {
				operationMode = OperationModeEnum.Order.getOperationsMode();
				// Unless dine-in payment is enabled, dine-in orders show no payment method or
				// voucher. The selected voucher is cleared so it is not applied to the order.
				if (!dineInPaymentMode) {
					rlPaymentMethod.setVisibility(View.GONE);
					ll_voucher_panel.setVisibility(View.GONE);
					voucher = null;
					populateVoucher();
				}
				// Same scan rule as room service, but without the external-department check.
				if (!scanQrCodeDisabled(operationMode) &&
					((scannedQrCode == null && !bypassQrCode &&
					  (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
					 (scannedQrCode != null && scannedQrCode.operationMode == null) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode!=null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)))) {
					scanQrCode();
				} else if (scannedQrCode != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = scannedQrCode.departmentID;
				}
                mWishListAdapter.dueDate=new Date();
                // Dine-in and pre-order drop any scheduled due date on the order.
                if(orderRequest!=null)
                    orderRequest.dueDate=null;
			}
			break;
		case R.id.btn_pickup:
			if (checked) {
				operationMode = OperationModeEnum.Pickup.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
				showTimingInfo();
				ll_extra_info.setVisibility(View.VISIBLE);
				if (supplier != null && supplier.organizationID != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = supplier.organizationID;
				}
                initializeDueDate();
			}
            setContactInfo();
			break;
		case R.id.btn_subscription:
			if (checked) {
				operationMode = OperationModeEnum.Subscription.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_extra_info.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_room_service:
			if (checked) {
				operationMode = OperationModeEnum.RoomService.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
				showTimingInfo();
				ll_extra_info.setVisibility(View.VISIBLE);

				// The mode-mismatch and supplier-department checks apply only when no external
				// organization is set. An external organization without a department always forces
				// a scan.
				if (!scanQrCodeDisabled(operationMode) &&
					((scannedQrCode == null && !bypassQrCode &&
					  (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
					 (scannedQrCode != null && scannedQrCode.operationMode == null) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode!=null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
					 (externalLocation.organization != null && externalLocation.department == null))) {
					scanQrCode();
				} else if (scannedQrCode != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = scannedQrCode.departmentID;
				}
                initializeDueDate();
			}
            setContactInfo();
			break;
        case R.id.btn_minibar:
            if (checked) {
                operationMode = OperationModeEnum.Minibar.getOperationsMode();
                if (!scanQrCodeDisabled(operationMode) &&
                        ((scannedQrCode == null && !bypassQrCode &&
                                (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
                        (scannedQrCode != null && scannedQrCode.operationMode == null) ||
                        (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode!=null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
                        (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
                        (externalLocation.organization != null && externalLocation.department == null))) {
                    scanQrCode();
                } else if (scannedQrCode != null) {
                    if (qrCode == null) {
                        qrCode = new QRCode();
                    }
                    qrCode.departmentID = scannedQrCode.departmentID;
                }
                initializeDueDate();
            }
            setContactInfo();
            break;
        case R.id.btn_office:
            if (checked) {
                operationMode = OperationModeEnum.Office.getOperationsMode();
                ll_detail_panel.setVisibility(View.VISIBLE);
                ll_contact_info_panel.setVisibility(View.VISIBLE);
                ll_office_info.setVisibility(View.VISIBLE);
                ll_extra_info.setVisibility(View.VISIBLE);
                showTimingInfo();
                if (!scanQrCodeDisabled(operationMode) &&
                        ((scannedQrCode == null && !bypassQrCode &&
                                (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
                        (scannedQrCode != null && scannedQrCode.operationMode == null) ||
                        (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode!=null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
                        (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
                        (externalLocation.organization != null && externalLocation.department == null))) {
                    scanQrCode();
                } else if (scannedQrCode != null) {
                    if (qrCode == null) {
                        qrCode = new QRCode();
                    }
                    qrCode.departmentID = scannedQrCode.departmentID;
                }
                initializeDueDate();
            }
            setContactInfo();
            setOfficeInfo();
            break;
		case R.id.btn_pre_order:
			if (checked) {
				operationMode = OperationModeEnum.PreOrder.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
				ll_extra_info.setVisibility(View.VISIBLE);
                setContactInfo();
                if(orderRequest!=null)
                    orderRequest.dueDate=null;
            }
			break;
            case R.id.btn_pool_beach:
                if (checked) {
                    operationMode = OperationModeEnum.PoolBeach.getOperationsMode();
                    ll_detail_panel.setVisibility(View.VISIBLE);
                    showTimingInfo();
                    // Unlike the other modes, the supplier-department check here applies even when
                    // an external organization is set.
                    if (!scanQrCodeDisabled(operationMode) &&
                            ((scannedQrCode == null && !bypassQrCode &&
                                    (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
                            (scannedQrCode != null && scannedQrCode.operationMode == null) ||
                            (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode != null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
                            (scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
                            (externalLocation.organization != null && externalLocation.department == null))) {
                        scanQrCode();
                    } else if (scannedQrCode != null) {
                        if (qrCode == null) {
                            qrCode = new QRCode();
                        }
                        qrCode.departmentID = scannedQrCode.departmentID;
                    }
                    mWishListAdapter.dueDate=new Date();
                    initializeDueDate();
                }
                break;
            default:
                break;
		}

        // The test is on getGeographicLocation(), but the distance is read from supplier.location.
        // Both must be set together or this line fails.
        if (checkLocation!=null&&supplier!=null&&supplier.getGeographicLocation()!=null) {
            geographicDistance=checkLocation.getDistance(supplier.location.getLatitude(),supplier.location.getLongitude());
            mWishListAdapter.geographicDistance=geographicDistance;
        }
		// supplier.organizationID is read without a null check whenever a mode is set. Unchecked
		// buttons leave the previous mode, so the product cache is refreshed for it too.
		if (operationMode != null && !operationMode.equals("")) {
			ProductSession.checkCacheProductByOperationMode(this,
					supplier.organizationID,
					externalLocation != null && externalLocation.organization != null && externalLocation.organization.organizationID != null ?
							externalLocation.organization.organizationID : null,
					operationMode,
					new OnProductListChangedListener() {
						@Override
						public void onUpdateQuantity(int position, Float newQuantity) {
						}
						@Override
						public void onChanged() {

						}

						@Override
						public void onChangeProductList(List _productList) {
							productList.clear();
							productList.addAll(_productList);
							computeOrder();
						}
					});
		}
		// The order is computed right away from the current list. The cache callback may compute
		// it again once products for the new mode arrive.
		computeOrder();

		displayBillingInfo();
		populatePaymentTypes();
		// The sales partner panel is hidden by default. It is shown only when the supplier's
		// properties for this mode have selectSalesPartner explicitly true; a null property or
		// null value counts as false.
		ll_sales_partner_panel.setVisibility(View.GONE);
		if (supplier!=null&&operationMode!=null){
			OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);
			if(operationModeProperties!=null&&operationModeProperties.selectSalesPartner!=null&&operationModeProperties.selectSalesPartner.value!=null&&operationModeProperties.selectSalesPartner.value){
				ll_sales_partner_panel.setVisibility(View.VISIBLE);
			}
		}
	}

}
