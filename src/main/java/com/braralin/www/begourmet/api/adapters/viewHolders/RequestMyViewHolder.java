/*
 * Caches every view of an order request row so bind code can reach them through public fields
 * without repeated lookups. This covers order details, delivery and contact blocks, room and
 * office data, action buttons, a countdown area and a payment icon. The row root is a SwipeLayout
 * from the imported swipe library, and setVisibility shows or collapses it the same way as the
 * simpler order holders. Besides the views, the holder carries two mutable per-row values, a
 * status ID and a CountDownTimer, which this class never sets or reads itself.
 */
package com.braralin.www.begourmet.api.adapters.viewHolders;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.daimajia.swipe.SwipeLayout;

public final class RequestMyViewHolder extends RecyclerView.ViewHolder {
    public final TextView date;
    public final TextView status;
    public final TextView amount;
    public final TextView dueAmount;
    public final TextView orderID;
    public final TextView name;
    public final TextView tv_deliveryAddress_line1;
    public final TextView tv_deliveryAddress_line2;
    public final TextView tv_deliveryAddress_detail;
    public final TextView tv_contactPerson;
    public final TextView tv_phoneNo;
    public final TextView tv_delivery_contactPerson;
    public final TextView tvDepartment;
    public final TextView tvRoom;
    public final TextView tvRoomName;
    public final TextView tvCountdownTimer;
    public final TextView tv_toggle;
    /**
     * This field is mutable, unlike the view fields, and nothing inside this class touches it;
     * because holders are reused, a value left from an earlier bind persists until bind code
     * overwrites it.
     */
    public int statusID;
    public final RelativeLayout btnCommit;
    public final RelativeLayout btnDelivery;
    public final RelativeLayout btnPickup;
    public final RelativeLayout btnCommitOrder;
    public final RelativeLayout rlCountdownTimer;
    public final ImageButton ibCancelOrder;
    public final RelativeLayout btnAccept;
    public final RelativeLayout btnAssign;
    public final RelativeLayout btnProcess;
    public final RelativeLayout btnPrepare;
    /**
     * This root is typed as SwipeLayout rather than the LinearLayout root of the other holders.
     * setVisibility still casts its params to RecyclerView.LayoutParams, so it must be the item's
     * root view.
     */
    public final SwipeLayout relParent;
    public final ImageView ivPaymentType;
    public final LinearLayout right_wrapper;
    public final LinearLayout ll_card;
    public final LinearLayout ll_extraInfo;
    public final ImageButton btnMap;
    public final LinearLayout ivMap;
    public final RelativeLayout rl_deliveryInfo;
    public final LinearLayout ll_toggle;
    /**
     * Holds whatever timer bind code stores for this row. The holder neither creates nor cancels
     * it, so a running timer stays attached when the holder is rebound to another item unless bind
     * code replaces or cancels it.
     */
    public CountDownTimer countDownTimer;

    public final LinearLayout ll_delivery_partner;
    public final ImageView iv_delivery_partner;
    public final LinearLayout ll_contact_info;
    public final LinearLayout ll_delivery_contact_info;
    public final LinearLayout ll_room_info;
    public final LinearLayout ll_office_info;
    public final LinearLayout ll_extra_info;
    public final RelativeLayout rl_externalLocation_info;
    public final RelativeLayout rl_status_border;

    public final TextView tv_time_stamp;
    public final TextView tv_responsibleUser;
    public final TextView tv_roomNo;
    public final TextView tv_officeNo;
    public final TextView tv_extraInfo;
    public final TextView tv_externalLocation_organization;
    public final TextView tv_externalLocation_department;
    public final TextView tv_delivery_partner_name;


    /**
     * Each id is resolved once against the inflated row. findViewById returns null for an id
     * absent from that view tree, so a field can be null if the layout lacks the view. A view of a
     * different type than the cast makes construction throw ClassCastException.
     */
    public RequestMyViewHolder(View view) {
        super(view);
        date = (TextView) view.findViewById(R.id.tvDate);
        status = (TextView) view.findViewById(R.id.tvStatus);
        amount = (TextView) view.findViewById(R.id.tvAmount);
        dueAmount = (TextView) view.findViewById(R.id.tvDueAmount);
        orderID = (TextView) view.findViewById(R.id.tvOrderID);
        name = (TextView) view.findViewById(R.id.tvName);
        tvDepartment = (TextView) view.findViewById(R.id.tvDepartment);
        tvRoom = (TextView) view.findViewById(R.id.tvRoom);
        tvRoomName = (TextView) view.findViewById(R.id.tvRoomName);

        // Most action controls are looked up as RelativeLayout containers; ibCancelOrder and
        // btnMap are the only ImageButton types among them.
        btnCommit = (RelativeLayout) view.findViewById(R.id.btnCommit);
        btnPickup = (RelativeLayout) view.findViewById(R.id.btnPickup);
        btnDelivery = (RelativeLayout) view.findViewById(R.id.btnDelivery);
        btnCommitOrder = (RelativeLayout) view.findViewById(R.id.btnCommitOrder);
        ibCancelOrder = (ImageButton) view.findViewById(R.id.ibCancelOrder);

        btnAccept = (RelativeLayout) view.findViewById(R.id.btnAccept);
        btnAssign = (RelativeLayout) view.findViewById(R.id.btnAssign);
        btnProcess = (RelativeLayout) view.findViewById(R.id.btnProcess);
        btnPrepare = (RelativeLayout) view.findViewById(R.id.btnPrepare);

        relParent = (SwipeLayout) view.findViewById(R.id.relParent);
        ivPaymentType = (ImageView) view.findViewById(R.id.ivPaymentType);

        right_wrapper = (LinearLayout) view.findViewById(R.id.right_wrapper);
        ll_card = (LinearLayout) view.findViewById(R.id.ll_card);
        ll_extraInfo = (LinearLayout) view.findViewById(R.id.ll_extraInfo);
        btnMap = (ImageButton) view.findViewById(R.id.btnMap);

        tv_deliveryAddress_line1 = (TextView) view.findViewById(R.id.tv_deliveryAddress_line1);
        tv_deliveryAddress_line2 = (TextView) view.findViewById(R.id.tv_deliveryAddress_line2);
        tv_deliveryAddress_detail = (TextView) view.findViewById(R.id.tv_deliveryAddress_detail);
        tv_contactPerson = (TextView) view.findViewById(R.id.tv_contactPerson);
        tv_phoneNo = (TextView) view.findViewById(R.id.tv_phoneNo);
        tv_delivery_contactPerson = (TextView) view.findViewById(R.id.tv_delivery_contactPerson);

        ivMap = (LinearLayout) view.findViewById(R.id.ivMap);

        rl_deliveryInfo = (RelativeLayout) view.findViewById(R.id.rl_deliveryInfo);

        // Both the countdown text and its container are cached, so bind code can change the text
        // or show or hide the whole block separately.
        tvCountdownTimer = (TextView) view.findViewById(R.id.tvCountdownTimer);
        rlCountdownTimer = (RelativeLayout) view.findViewById(R.id.rlCountdownTimer);

        tv_toggle = (TextView) view.findViewById(R.id.tv_toggle);
        ll_toggle = (LinearLayout) view.findViewById(R.id.ll_toggle);

        tv_time_stamp = (TextView) view.findViewById(R.id.tv_time_stamp);
        tv_responsibleUser = (TextView) view.findViewById(R.id.tv_responsibleUser);
        tv_roomNo = (TextView) view.findViewById(R.id.tv_roomNo);
        tv_officeNo = (TextView) view.findViewById(R.id.tv_officeNo);
        tv_extraInfo = (TextView) view.findViewById(R.id.tv_extraInfo);
        tv_externalLocation_organization = (TextView) view.findViewById(R.id.tv_externalLocation_organization);
        tv_externalLocation_department = (TextView) view.findViewById(R.id.tv_externalLocation_department);
        tv_delivery_partner_name = (TextView) view.findViewById(R.id.tv_delivery_partner_name);

        ll_extra_info = (LinearLayout) view.findViewById(R.id.ll_extra_info);
        ll_room_info = (LinearLayout) view.findViewById(R.id.ll_room_info);
        ll_office_info = (LinearLayout) view.findViewById(R.id.ll_office_info);
        ll_contact_info = (LinearLayout) view.findViewById(R.id.ll_contact_info);
        ll_delivery_contact_info = (LinearLayout) view.findViewById(R.id.ll_delivery_contact_info);
        rl_externalLocation_info = (RelativeLayout) view.findViewById(R.id.rl_externalLocation_info);

        iv_delivery_partner = (ImageView) view.findViewById(R.id.iv_delivery_partner);
        ll_delivery_partner = (LinearLayout) view.findViewById(R.id.ll_delivery_partner);
        rl_status_border = (RelativeLayout) view.findViewById(R.id.rl_status_border);

    }

    public void setVisibility(boolean isVisible, int pos) {
        // The params object the RecyclerView assigned is edited in place rather than replaced by a
        // new one; the cast fails if the SwipeLayout is not the item root.
        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) relParent.getLayoutParams();
        if (isVisible) {
            // Visible rows get wrap-content height and full width back, undoing the 0x0 size that
            // a previous hidden bind on this recycled holder may have left.
            param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            param.width = LinearLayout.LayoutParams.MATCH_PARENT;
            relParent.setVisibility(View.VISIBLE);
        } else {
            // Collapse the row so a hidden item takes no space in the list
            relParent.setVisibility(View.GONE);
            param.height = 0;
            param.width = 0;
        }
        // Setting the same params object again requests a fresh layout pass; editing the width and
        // height fields by themselves does not remeasure the row.
        relParent.setLayoutParams(param);
    }
}
