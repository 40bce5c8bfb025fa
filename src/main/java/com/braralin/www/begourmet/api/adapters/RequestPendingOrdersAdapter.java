/*
 * Turns pending OrderRequest rows into swipeable cards and sends the staff's status actions for
 * those orders to the server. onBindViewHolder fills each card and uses the supplier's status
 * dependencies to pick at most one action button. It also wires listeners that call the action
 * methods with the bound order. Those methods run a waiter-ownership check where present, show
 * progress on a BaseActivity host, and send the order's article line IDs or order ID through a
 * fresh Retrofit ProductClient. On success they either remove the order from listItems and
 * refresh, or ask the Requests host to reload everything. Failures reuse the single alertDialog
 * field for retry dialogs that call the same method again, and onNewData swaps in a new list
 * through DiffUtil.
 */
package com.braralin.www.begourmet.api.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.CommitOrderRequest;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Payment.OrderResponse;
import com.braralin.www.begourmet.api.PendingOrdersDiffCallBack;
import com.braralin.www.begourmet.api.PendingOrdersStatusRequest;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.viewHolders.RequestMyViewHolder;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.StatusDependency;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.ui.delivery.DeliveryInfo;
import com.braralin.www.begourmet.ui.orderRequests.RequestOrderDetails;
import com.braralin.www.begourmet.ui.delivery.DeliveryOrderView;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestPendingOrdersAdapter extends RecyclerView.Adapter<RequestMyViewHolder> {
    /**
     * Context the adapter works against. Besides plain Context use, it is cast to Activity to
     * start screens for a result, to BaseActivity for the progress indicator and to Requests for a
     * full reload, so those calls only work when the host is of that type.
     */
    private Context cxt;
    private Session session;
    /**
     * Rows backing the adapter. The constructor keeps the caller's list reference, and the success
     * handlers and onNewData change it in place, so the caller's list sees every removal and
     * replacement.
     */
    private List<OrderRequest> listItems;
    /**
     * Single slot for the adapter's current dialog. Each method cancels the dialog stored here
     * before building a new one, so dialogs kept in this field do not stack on screen.
     */
    private AlertDialog alertDialog;
    private Resources res;
    /**
     * Supplier whose operation-mode status dependencies decide which action button a card shows;
     * it is also handed to the details and delivery screens.
     */
    public Supplier supplier;
    /**
     * Logged-in user read from the session once; the waiter ownership checks compare it with each
     * order's responsible user.
     */
    User user;

    /**
     * Session, resources and user are all derived from the given context here, so the context must
     * be non-null, and a user change after construction is not seen by this adapter.
     */
    public RequestPendingOrdersAdapter(List<OrderRequest> listItems, Supplier supplier, Context context){
        this.listItems = listItems;
        this.cxt = context;
        session = new Session(cxt);
        res = cxt.getResources();
        user = session.getUser();
        this.supplier = supplier;
    }

    /**
     * Inflates the pending-order card with attachToRoot false, leaving the RecyclerView to attach
     * the view itself.
     */
    @NonNull
    @Override
    public RequestMyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_request_pending_order, parent, false);
        return new RequestMyViewHolder(view);
    }

    /**
     * Full bind. It resets every optional view first, then fills the text, picks the action
     * button, sets up the swipe-to-commit area, the delivery and countdown section and the click
     * listeners. Holders are recycled, so every field one order sets must be cleared for an order
     * that lacks it, which is why most blocks below end in an else branch that empties text or
     * hides a view.
     */
    @Override
    public void onBindViewHolder(@NonNull final RequestMyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final OrderRequest m = listItems.get(position);

        // A null entry returns before the reset below, so the holder keeps whatever its previous
        // bind showed.
        if (m == null) {
            return;
        }

        //Hide fields that should not be shown by default
        holder.ll_delivery_partner.setVisibility(View.GONE);
        holder.btnAccept.setVisibility(View.GONE);
        holder.btnAssign.setVisibility(View.GONE);
        holder.btnProcess.setVisibility(View.GONE);
        holder.btnCommit.setVisibility(View.GONE);
        holder.btnDelivery.setVisibility(View.GONE);
        holder.btnPickup.setVisibility(View.GONE);
        holder.btnPrepare.setVisibility(View.GONE);
        holder.ivMap.setVisibility(View.GONE);
        holder.rlCountdownTimer.setVisibility(View.GONE);

        holder.rl_status_border.setVisibility(View.GONE);

        // A due date still in the future is shown highlighted: a due time of 18:30 seen at 17:00
        // gives " Due date @dd MMM 18:30" in white on the text_color tint. The check also needs a
        // non-null operationMode, so an order without one always takes the plain branch.
        if (m.operationMode != null && m.dueDate != null && m.dueDate.after(Calendar.getInstance().getTime())) {
            holder.date.setText(" Due date @" + Util.formatDate((m.dueDate != null ? m.dueDate : Util.dateAsUTC(m.timeStamp)), "dd MMM HH:mm"));
            // setBackgroundTintList exists on View from API 21; older devices go through
            // ViewCompat, which applies the same tint list.
            if (Build.VERSION.SDK_INT >= 21) {
                holder.date.setBackgroundTintList(cxt.getResources().getColorStateList(R.color.text_color));
            } else {
                ViewCompat.setBackgroundTintList(holder.date, cxt.getResources().getColorStateList(R.color.text_color));
            }
            holder.date.setTextColor(Color.WHITE);
        } else {
            // Plain branch for a past or missing due date. When dueDate is null the placement
            // time, converted by Util.dateAsUTC, is shown instead, without a prefix, in black on a
            // transparent tint.
            holder.date.setText(Util.formatDate((m.dueDate != null ? m.dueDate : Util.dateAsUTC(m.timeStamp)), "dd MMM HH:mm"));
            if (Build.VERSION.SDK_INT >= 21) {
                holder.date.setBackgroundTintList(cxt.getResources().getColorStateList(R.color.zxinglegacy_transparent));
            } else {
                ViewCompat.setBackgroundTintList(holder.date, cxt.getResources().getColorStateList(R.color.zxinglegacy_transparent));
            }
            holder.date.setTextColor(Color.BLACK);
        }

        // m.status and its code are read without a null check here and again below, so every bound
        // order needs a status; articleOrderRequestID is dereferenced the same way.
        holder.status.setText(m.status.code);
        // Both amounts go through Util.formatValue under fixed labels, so the total and the
        // still-open amount are formatted alike.
        holder.amount.setText(String.format("Total: %s", Util.formatValue(m.total)));
        holder.dueAmount.setText(String.format("Due: %s", Util.formatValue(m.dueAmount)));
        holder.orderID.setText(String.format("Order: %s", m.articleOrderRequestID.toString()));
        holder.name.setText(customerName(m.user));

        // Payment type strings are matched exactly, including case. A type matching no case leaves
        // the icon from the holder's previous bind; only a missing payment type clears it.
        if (m.paymentType != null && m.paymentType.type != null) {
            switch (m.paymentType.type) {
                case "Card":
                    holder.ivPaymentType.setImageResource(R.drawable.ic_card_waiter_red);
                    break;
                case "Transfer":
                    holder.ivPaymentType.setImageResource(R.drawable.ic_external_payment_red);
                    break;
                case "App":
                    holder.ivPaymentType.setImageResource(R.drawable.ic_card_online_red);
                    break;
                case "Room":
                    holder.ivPaymentType.setImageResource(R.drawable.ic_room_service_red);
                    break;
                case "Cash":
                    holder.ivPaymentType.setImageResource(R.drawable.ic_cash_red);
                    break;
                case "Wallet":
                    holder.ivPaymentType.setImageResource(R.drawable.ic_wallet_red);
                    break;
            }
        } else {
            holder.ivPaymentType.setImageDrawable(null);
        }

        // Room number and client name show only for a Room payment that carries room details;
        // PaymentTypeEnum.Room supplies the string compared here.
        if (m.paymentType != null && m.paymentType.type != null && m.paymentType.type.equals(PaymentTypeEnum.Room.getPaymentType()) && m.paymentType.room != null) {
            holder.tvRoom.setText("Room no." + m.paymentType.room.number);
            holder.tvRoomName.setText(m.paymentType.room.client);
        } else {
            holder.tvRoom.setText("");
            holder.tvRoomName.setText("");
        }

        // The department title is cleared when this order has none, so a recycled holder does
        // not keep the previous one.
        if (m.department != null && m.department.title != null && !m.department.title.equals("")) {
            holder.tvDepartment.setText(m.department.title);
        } else {
            holder.tvDepartment.setText("");
        }

        holder.setVisibility(m.visible, position);
        // statusID starts at 0 and is then mapped from the status code, so a code not in this
        // chain stays 0. The value is read back from the holder when the card or the commit-order
        // button opens the details screen.
        holder.statusID = 0;
        if (m.status.code.equals("Pending")) {
            holder.statusID = StatusEnum.Pending.getStatusID();
        } else if (m.status.code.equals("Accepted")) {
            holder.statusID = StatusEnum.Accepted.getStatusID();
        } else if (m.status.code.equals("Processing")) {
            holder.statusID = StatusEnum.Processing.getStatusID();
        } else if (m.status.code.equals("Processed")) {
            holder.statusID = StatusEnum.Processed.getStatusID();
        } else if (m.status.code.equals("Assigned")) {
            holder.statusID = StatusEnum.Assigned.getStatusID();
        } else if (m.status.code.equals("PickedUp")) {
            holder.statusID = StatusEnum.PickedUp.getStatusID();
        } else if (m.status.code.equals("Delivered")) {
            holder.statusID = StatusEnum.Delivered.getStatusID();
        } else if (m.status.code.equals("Committed")) {
            holder.statusID = StatusEnum.Committed.getStatusID();
        }

        // relatedStatus stays null unless the supplier has status dependencies for this order's
        // operation mode and one of them yields a value for the current status code. That value
        // picks one action button: a returned "Processing" makes btnPrepare visible and a returned
        // "Processed" shows btnProcess. No case shows btnAssign, which the delivery section
        // decides.
        String relatedStatus = null;
        if (supplier != null && supplier.properties != null && supplier.properties.operationMode != null && supplier.properties.operationMode.statusDependencies != null) {
            StatusDependency statusDependency = Util.getStatusDependency(supplier.properties.operationMode.statusDependencies, m.operationMode);
            if (statusDependency != null && statusDependency.statuses != null) {
                relatedStatus = Util.getRelatedStatus(statusDependency.statuses, m.status.code);
                if (relatedStatus != null) {
                    switch (relatedStatus) {
                        case "Accepted":
                            holder.btnAccept.setVisibility(View.VISIBLE);
                            break;
                        case "Processed":
                            holder.btnProcess.setVisibility(View.VISIBLE);
                            break;
                        case "Processing":
                            holder.btnPrepare.setVisibility(View.VISIBLE);
                            break;
                        case "Committed":
                            holder.btnCommit.setVisibility(View.VISIBLE);
                            break;
                        case "PickedUp":
                            holder.btnPickup.setVisibility(View.VISIBLE);
                            break;
                        case "Delivered":
                            holder.btnDelivery.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }

        // Tapping the card opens the details screen. Each value is stored with putBinder inside an
        // ObjectWrapperForBinder rather than as a parcelled value, and FLAG_ACTIVITY_NEW_TASK lets
        // the start succeed even when cxt is not an Activity.
        holder.ll_card.setOnClickListener(v -> {
            Intent toRequestOrderDetails = new Intent(cxt, RequestOrderDetails.class);
            Bundle bdlRODetails = new Bundle();
            bdlRODetails.putBinder("articles", new ObjectWrapperForBinder(m.articleOrderRequestDetails));
            // statusID is read from the holder at click time, which is the value set by the
            // holder's latest bind.
            bdlRODetails.putBinder("statusID", new ObjectWrapperForBinder(holder.statusID));
            bdlRODetails.putBinder("dueDate", new ObjectWrapperForBinder(m.dueDate));
            bdlRODetails.putBinder("pendingOrder", new ObjectWrapperForBinder(m));
            bdlRODetails.putBinder("supplier", new ObjectWrapperForBinder(supplier));
            toRequestOrderDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            toRequestOrderDetails.putExtras(bdlRODetails);
            cxt.startActivity(toRequestOrderDetails);
        });

        // PullOut makes the bottom view slide in beside the surface as the card is dragged.
        holder.relParent.setShowMode(SwipeLayout.ShowMode.PullOut);

        // The commit-order button is hidden on every bind and is only shown again by one of the
        // three cases further down.
        holder.btnCommitOrder.setVisibility(View.GONE);

        // setBottomViewIds takes the left, right, top and bottom view IDs, with -1 meaning none.
        // An order whose orderStatus exists and is not Committed gets right_wrapper as its right
        // drawer. A committed order, or one without orderStatus, gets none, so dragging reveals
        // nothing.
        if (m.orderStatus != null && !m.orderStatus.code.equals("Committed")) {
            holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);
            holder.relParent.setBottomViewIds(-1, holder.right_wrapper.getId(), -1, -1);
        } else {
            holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);
            holder.relParent.setBottomViewIds(-1, -1, -1, -1);
        }

        // Three cases swap btnCommit for btnCommitOrder. This first one covers orders with no
        // related status whose status is Committed, whose dueAmount is exactly 0 and whose overall
        // orderStatus is not yet Committed. For these, the button fetches the full order and opens
        // its details.
        if (relatedStatus == null && m.status != null && m.status.code.equals(StatusEnum.Committed.getStatus()) && m.orderStatus != null && m.dueAmount != null && m.dueAmount == 0 && !m.orderStatus.code.equals(StatusEnum.Committed.getStatus())) {
            holder.btnCommit.setVisibility(View.GONE);
            holder.btnCommitOrder.setVisibility(View.VISIBLE);
            holder.btnCommitOrder.setOnClickListener(v -> {
                getFullOrder(m, holder);
            });
        } else if (relatedStatus != null && relatedStatus.equals(StatusEnum.Committed.getStatus()) && !m.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
            if (m.dueAmount != null && m.dueAmount > 0) {
                holder.btnCommit.setVisibility(View.GONE);
                holder.btnCommitOrder.setVisibility(View.VISIBLE);
                holder.btnCommitOrder.setOnClickListener(v -> {
                    getFullOrder(m, holder);
                });
            } else {
                holder.btnCommit.setVisibility(View.GONE);
                holder.btnCommitOrder.setVisibility(View.VISIBLE);
                holder.btnCommitOrder.setOnClickListener(v -> {
                    finalizeOrder(m, 0);
                });
            }
        } else if (m.dueAmount != null && m.dueAmount > 0 && m.status.code.equals("Committed")) {
            holder.btnCommit.setVisibility(View.GONE);
            holder.btnCommitOrder.setVisibility(View.VISIBLE);
            holder.btnCommitOrder.setOnClickListener(v -> {
                getFullOrder(m, holder);
            });
        }

        // External location shows the organization and department titles, each falling back to
        // empty text when that part is missing.
        if (m.externalLocation != null) {
            holder.rl_externalLocation_info.setVisibility(View.VISIBLE);
            holder.tv_externalLocation_organization.setText(m.externalLocation.organization != null ? m.externalLocation.organization.title : "");
            holder.tv_externalLocation_department.setText(m.externalLocation.department != null ? m.externalLocation.department.title : "");
        } else {
            holder.rl_externalLocation_info.setVisibility(View.GONE);
            holder.tv_externalLocation_organization.setText("");
            holder.tv_externalLocation_department.setText("");
        }

        // An order with a delivery address shows the address block and the map icon. The partner
        // row starts from the grey icon and the assign label, so a recycled holder drops a
        // previous partner's logo before the delivery section fills it again.
        if (m.deliveryAddress != null) {
            holder.ivMap.setVisibility(View.VISIBLE);
            holder.rl_deliveryInfo.setVisibility(View.VISIBLE);
            holder.tv_deliveryAddress_line1.setText(m.deliveryAddress.getAddressLine1());
            holder.tv_deliveryAddress_line2.setText(m.deliveryAddress.getAddressLine2());
            holder.tv_deliveryAddress_detail.setText(m.deliveryAddress.detail != null ? m.deliveryAddress.detail : "");
            holder.iv_delivery_partner.setImageResource(R.drawable.ic_delivery_boy_favorite_grey);
            holder.tv_delivery_partner_name.setText(res.getString(R.string.assign));

            // Once an assignOrder exists, the map icon is hidden again.
            if (m.deliveryInfo != null && m.deliveryInfo.assignOrder != null) {
                holder.ivMap.setVisibility(View.GONE);
            }
        } else {
            holder.rl_deliveryInfo.setVisibility(View.GONE);
            holder.tv_deliveryAddress_line1.setText("");
            holder.tv_deliveryAddress_line2.setText("");
            holder.tv_deliveryAddress_detail.setText("");
        }

        // Name and phone fall back to empty text one by one, so a partial contact still clears the
        // missing field.
        if (m.contactInfo != null) {
            holder.tv_contactPerson.setText(m.contactInfo.name != null ? m.contactInfo.name : "");
            holder.tv_phoneNo.setText(m.contactInfo.phone != null ? m.contactInfo.phone : "");
        } else {
            holder.tv_contactPerson.setText("");
            holder.tv_phoneNo.setText("");
        }

        // Delivery-mode section, which picks one of three states from deliveryInfo. A pending
        // assign request still before its due date shows a countdown, and an existing assignOrder
        // shows the partner row. Otherwise the assign button shows, unless the order is already
        // picked up, delivered or committed.
        if (m.operationMode != null && m.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
            holder.ll_delivery_contact_info.setVisibility(View.VISIBLE);
            holder.btnAssign.setVisibility(View.GONE);
            holder.rlCountdownTimer.setVisibility(View.GONE);

            Calendar calendar = Calendar.getInstance();
            if (m.deliveryInfo != null) {
                if (m.deliveryInfo.assignRequest != null && m.deliveryInfo.assignRequest.dueDate != null && m.deliveryInfo.assignRequest.dueDate.after(calendar.getTime())) {
                    holder.rlCountdownTimer.setVisibility(View.VISIBLE);

                    // Cancelling the timer left on this holder keeps a recycled holder from
                    // running two timers that write into the same text view.
                    if (holder.countDownTimer != null)
                        holder.countDownTimer.cancel();

                    // The timer runs from now to the request's due date, ticking once a second.
                    // For a due date 90 seconds away, the first tick shows Util.secondsToString of
                    // about 90 and counts down toward 0.
                    holder.countDownTimer = new CountDownTimer(m.deliveryInfo.assignRequest.dueDate.getTime() - calendar.getTimeInMillis(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            holder.tvCountdownTimer.setText(Util.secondsToString((int) millisUntilFinished / 1000));
                        }

                        @Override
                        public void onFinish() {
                            // When time runs out the card is rebound. Since the due date has now
                            // passed, the countdown branch is skipped and the card shows its next
                            // state.
                            notifyItemChanged(position);
                        }
                    };
                    holder.countDownTimer.start();
                    // The countdown line names the requested courier as "full name, phone", with
                    // an empty phone part when none is set.
                    if (m.deliveryInfo.assignRequest.user != null) {
                        holder.tv_delivery_contactPerson.setText(String.format("%s, %s", m.deliveryInfo.assignRequest.user.getFullName(), m.deliveryInfo.assignRequest.user.phone != null ? m.deliveryInfo.assignRequest.user.phone : ""));
                    } else {
                        holder.tv_delivery_contactPerson.setText("");
                    }
                } else if (m.deliveryInfo.assignOrder != null) {
                    // An existing assignOrder shows the partner row with the courier's name and
                    // phone in the same "name, phone" form.
                    holder.ll_delivery_partner.setVisibility(View.VISIBLE);

                    if (m.deliveryInfo.assignOrder.user != null) {
                        holder.tv_delivery_contactPerson.setText(String.format("%s, %s", m.deliveryInfo.assignOrder.user.getFullName(), m.deliveryInfo.assignOrder.user.phone != null ? m.deliveryInfo.assignOrder.user.phone : ""));
                    } else {
                        holder.tv_delivery_contactPerson.setText("");
                    }

                    // With an organization, the partner row loads its logo through Picasso,
                    // showing the progress drawable both while loading and on error. Without one,
                    // it falls back to the grey icon and the label "Assigned".
                    if (m.deliveryInfo.assignOrder.organization != null) {
                        Picasso.get()
                                .load(m.deliveryInfo.assignOrder.organization.logo)
                                .error(R.drawable.progress_animation)
                                .placeholder(R.drawable.progress_animation)
                                .into(holder.iv_delivery_partner);
                        holder.tv_delivery_partner_name.setText(m.deliveryInfo.assignOrder.organization.title);
                    } else {
                        holder.iv_delivery_partner.setImageResource(R.drawable.ic_delivery_boy_favorite_grey);
                        holder.tv_delivery_partner_name.setText("Assigned");
                    }

                    // A committed order's partner row cannot be tapped. Otherwise a tap opens the
                    // delivery screen in update mode for this order and position.
                    if (m.orderStatus != null && m.orderStatus != null && m.orderStatus.code.equals(StatusEnum.Committed.getStatus())) {
                        holder.ll_delivery_partner.setOnClickListener(null);
                    } else {
                        holder.ll_delivery_partner.setOnClickListener(v -> onDeliveryPartnerClicked(holder, m, position));
                    }
                } else if (m.orderStatus == null || m.orderStatus.statusID != StatusEnum.pickedUp && m.orderStatus.statusID != StatusEnum.delivered && m.orderStatus.statusID != StatusEnum.committed) {
                    holder.btnAssign.setVisibility(View.VISIBLE);
                }
            } else if (m.orderStatus == null || m.orderStatus.statusID != StatusEnum.pickedUp && m.orderStatus.statusID != StatusEnum.delivered && m.orderStatus.statusID != StatusEnum.committed) {
                holder.btnAssign.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside Delivery mode the courier contact block is hidden; the assign button and
            // countdown stay hidden from the reset at the top.
            holder.ll_delivery_contact_info.setVisibility(View.GONE);
        }

        // Extra info, room and office blocks each show only when their object is present, and
        // clear their text otherwise so a recycled holder shows nothing stale.
        if (m.extraInfo != null) {
            holder.ll_extra_info.setVisibility(View.VISIBLE);
            holder.tv_extraInfo.setText(m.extraInfo != null ? m.extraInfo : "");
        } else {
            holder.ll_extra_info.setVisibility(View.GONE);
            holder.tv_extraInfo.setText("");
        }

        if (m.roomInfo != null) {
            holder.ll_room_info.setVisibility(View.VISIBLE);
            holder.tv_roomNo.setText(m.roomInfo != null && m.roomInfo.number != null ? m.roomInfo.number : "");
        } else {
            holder.ll_room_info.setVisibility(View.GONE);
            holder.tv_roomNo.setText("");
        }

        if (m.officeInfo != null) {
            holder.ll_office_info.setVisibility(View.VISIBLE);
            holder.tv_officeNo.setText(m.officeInfo != null && m.officeInfo.number != null ? m.officeInfo.number : "");
        } else {
            holder.ll_office_info.setVisibility(View.GONE);
            holder.tv_officeNo.setText("");
        }

        // Listeners are set on every bind so they capture this order and position. The success
        // handlers remove the order that was acted on, not the one now at that position.
        holder.btnDelivery.setOnClickListener(v -> deliveryOrder(m.articleOrderRequestDetails, position));
        // Pickup and delivery pass only the article list, which the success handler later uses to
        // find the owning order by identity.
        holder.btnPickup.setOnClickListener(v -> pickupOrder(m.articleOrderRequestDetails, position));
        holder.btnCommit.setOnClickListener(v -> commitOrder(m, position, false));
        holder.btnAccept.setOnClickListener(v -> acceptOrder(m, position, false));
        holder.btnAssign.setOnClickListener(v -> assignOrder(m, position, false));
        holder.btnProcess.setOnClickListener(v -> processOrder(m, position, false));
        holder.btnPrepare.setOnClickListener(v -> prepareOrder(m, position, false));
        // The details toggle keeps its state on the view itself; see toggleCardView.
        holder.ll_toggle.setOnClickListener(v -> toggleCardView(m, holder));
        // Cancelling goes through a confirmation dialog before any request is sent.
        holder.ibCancelOrder.setOnClickListener(v -> {
            confirmCancelOrder(m.articleOrderRequestID);
        });

        // The map button opens the delivery map screen for the bound order.
        holder.btnMap.setOnClickListener(v -> {
            openDeliveryMap(m);
        });

        // The responsible user shows as first and last name separated by a space, each part empty
        // when missing; without a responsible user the line is hidden.
        if (m.responsibleUser != null) {
            holder.tv_responsibleUser.setVisibility(View.VISIBLE);
            holder.tv_responsibleUser.setText((m.responsibleUser.firstName != null ? m.responsibleUser.firstName : "") + " " + (m.responsibleUser.lastName != null ? m.responsibleUser.lastName : ""));
        } else {
            holder.tv_responsibleUser.setVisibility(View.GONE);
        }


        // The placement time is converted with Util.dateAsUTC before formatting, matching the
        // fallback used for the date field above.
        if (m.timeStamp != null) {
            holder.tv_time_stamp.setText("Placed @ " + Util.formatDate(Util.dateAsUTC(m.timeStamp), "dd MMM HH:mm"));
        } else {
            holder.tv_time_stamp.setText("");
        }

        // The status border, hidden at the start of the bind, comes back only for Order-mode
        // orders whose orderStatus is pending.
        if (m.operationMode != null && m.operationMode.equals(OperationModeEnum.Order.getOperationsMode()) && m.orderStatus != null && m.orderStatus.statusID == StatusEnum.pending) {
            holder.rl_status_border.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands or collapses the card's extra section. The expanded flag is tv_toggle's selected
     * state, so it lives on the view rather than on the order and is not reset by
     * onBindViewHolder.
     */
    public void toggleCardView(OrderRequest m, RequestMyViewHolder holder) {
        if (!holder.tv_toggle.isSelected()) {
            holder.tv_toggle.setSelected(true);
            holder.tv_toggle.setText("See less");
            holder.ll_extraInfo.setVisibility(View.VISIBLE);
        } else {
            holder.tv_toggle.setSelected(false);
            holder.tv_toggle.setText("See details");
            holder.ll_extraInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the delivery screen for an order that already has a partner, passing the order and
     * supplier as binder extras plus updateOrder true and the adapter position. The result goes to
     * the host Activity under the DeliveryInfo request code, so cxt must be an Activity or the
     * cast throws.
     */
    private void onDeliveryPartnerClicked(@NonNull RequestMyViewHolder holder, OrderRequest m, int position) {
        Intent toDeliveryInfo = new Intent(cxt, DeliveryInfo.class);
        Bundle bdlDeliveryInfo = new Bundle();
        bdlDeliveryInfo.putBinder("orderRequest", new ObjectWrapperForBinder(m));
        bdlDeliveryInfo.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        toDeliveryInfo.putExtra("updateOrder", true);
        toDeliveryInfo.putExtra("position", position);
        toDeliveryInfo.putExtras(bdlDeliveryInfo);
        ((Activity) cxt).startActivityForResult(toDeliveryInfo, ActivityRequestCode.DeliveryInfo.getActivityRequestCode());
    }

    /**
     * Returns true unless the current user is a waiter, the order has a different responsible user
     * and acceptWaiters is false. In that case it shows the ownership dialog and returns false.
     * Both buttons of that dialog only close it, so the caller alone decides what the false result
     * means.
     */
    private boolean checkResponsibleUser(OrderRequest m, Integer position, boolean acceptWaiters, Method func) {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && m.responsibleUser != null && m.responsibleUser.userID != user.userID) {
            if (!acceptWaiters) {
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage("Order is already taken by waiter " + m.responsibleUser.firstName + " " + m.responsibleUser.lastName + ". Are you sure you want to proceed?")
                        .setPositiveButton(R.string.yes, (dialog, id) -> {
                            dialog.cancel();
                        })
                        .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel()).setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
                if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the IDs of all the order's article lines to CommitPendingOrder. The waiter guard runs
     * first: when another waiter owns the order the user must confirm, and Yes calls back in with
     * acceptWaiters true, which skips the guard. Retries after an error keep the same
     * acceptWaiters, so a user who already confirmed is not asked again.
     */
    public void commitOrder(OrderRequest m, Integer position, boolean acceptWaiters) {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && m.responsibleUser != null && m.responsibleUser.userID != user.userID) {
            if (!acceptWaiters) {
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage("Order is already taken by waiter " + m.responsibleUser.firstName + " " + m.responsibleUser.lastName + ". Are you sure you want to proceed?")
                        .setPositiveButton(R.string.yes, (dialog, id) -> {
                            dialog.cancel();
                            commitOrder(m, position, true);
                        })
                        .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel()).setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
                // The dialog is shown only when cxt is an Activity. The method returns either way,
                // so nothing is sent until the user confirms.
                if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                return;
            }
        }

        // Progress shows only for a BaseActivity host; every callback branch dismisses it before
        // doing anything else.
        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        // Each call builds a fresh service from RetrofitClient and attaches the authorization
        // header map from ApiHandler.
        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        PendingOrdersStatusRequest order = new PendingOrdersStatusRequest();
        // An order with no article lines still sends a request with an empty ID list, while a null
        // articleOrderRequestDetails would throw in this loop.
        order.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails i : m.articleOrderRequestDetails) {
            order.articleOrderRequestDetailIDs.add(i.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = service.CommitPendingOrder(token, order);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(@NonNull Call<OrderResponse> call, @NonNull Response<OrderResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {

                    // The order that was acted on is removed from the list, if it is still there.
                    // The whole list is then refreshed.
                    if (listItems != null && listItems.remove(m)) {
                        notifyDataSetChanged();
                    }

                } else if (response.errorBody() != null) {
                    // Error bodies are parsed to JSON. The retry dialog appears only when
                    // ApiHandler.isAuthenticated accepts the result, and it shows the server's
                    // message field or the connection-lost text when there is none.
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    commitOrder(m, position, acceptWaiters);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                // A NoConnectivityException only produces a short toast with no retry; any other
                // failure gets the retry dialog.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                commitOrder(m, position, acceptWaiters);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                }
            }
        });
    }

    /** The customer's first name and last-name initial, as a card shows them. */
    private static String customerName(User user) {
        // For a first name "Jo" and last name "Kim" this gives "Jo K". An empty or missing last
        // name gives "Jo ", a missing first name gives " K", and a null user gives an empty
        // string.
        return user != null ? (user.firstName != null ? user.firstName : "") + " " + (user.lastName != null && user.lastName.length() >= 1 ? user.lastName.substring(0, 1) : "") : "";
    }

    /**
     * Removes the order whose article lines are the given list, if it is still in listItems.
     */
    private boolean removeOrderOf(List<ArticleOrderRequestDetails> articleGroup) {
        // Matches by reference (==), so only the very List instance captured at bind time counts;
        // an order whose list object was replaced is not found and nothing is removed. Returning
        // right after the first remove ends the iteration, so the for-each never goes on over the
        // changed list and cannot throw ConcurrentModificationException.
        for (OrderRequest o : listItems)
            if (o.articleOrderRequestDetails == articleGroup)
                return listItems.remove(o);
        return false;
    }

    /**
     * Sends the article line IDs to PickupPendingOrder, with no waiter check. It receives only the
     * article list, so on success the owning order is found through removeOrderOf.
     */
    public void pickupOrder(List<ArticleOrderRequestDetails> articleGroup, Integer position) {
        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        PendingOrdersStatusRequest order = new PendingOrdersStatusRequest();
        order.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails i : articleGroup) {
            order.articleOrderRequestDetailIDs.add(i.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = service.PickupPendingOrder(token, order);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(@NonNull Call<OrderResponse> call, @NonNull Response<OrderResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {

                    // listItems is checked first because removeOrderOf iterates it without a null
                    // check. notifyDataSetChanged then rebinds every card, so all positions
                    // captured by listeners are refreshed.
                    if (listItems != null && removeOrderOf(articleGroup)) {
                        notifyDataSetChanged();
                    }

                } else if (response.errorBody() != null) {
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    pickupOrder(articleGroup, position);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                pickupOrder(articleGroup, position);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                }
            }
        });
    }

    /**
     * Same flow as pickupOrder, sending the article line IDs to DeliveryPendingOrder; success
     * removes the owning order found by removeOrderOf.
     */
    public void deliveryOrder(List<ArticleOrderRequestDetails> articleGroup, Integer position) {
        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        PendingOrdersStatusRequest order = new PendingOrdersStatusRequest();
        order.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails i : articleGroup) {
            order.articleOrderRequestDetailIDs.add(i.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = service.DeliveryPendingOrder(token, order);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(@NonNull Call<OrderResponse> call, @NonNull Response<OrderResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {

                    if (listItems != null && removeOrderOf(articleGroup)) {
                        notifyDataSetChanged();
                    }

                } else if (response.errorBody() != null) {
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    deliveryOrder(articleGroup, position);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                deliveryOrder(articleGroup, position);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                }
            }
        });
    }

    /**
     * Reached from btnProcess, which shows when the related status is Processed. After the same
     * waiter guard as commitOrder, it sends the order's article line IDs to ProcessedPendingOrder.
     */
    private void processOrder(OrderRequest m, Integer position, boolean acceptWaiters) {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && m.responsibleUser != null && m.responsibleUser.userID != user.userID) {
            if (!acceptWaiters) {
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage("Order is already taken by waiter " + m.responsibleUser.firstName + " " + m.responsibleUser.lastName + ". Are you sure you want to proceed?")
                        .setPositiveButton(R.string.yes, (dialog, id) -> {
                            dialog.cancel();
                            processOrder(m, position, true);
                        })
                        .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel()).setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
                if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                return;
            }
        }

        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        PendingOrdersStatusRequest order = new PendingOrdersStatusRequest();
        order.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails i : m.articleOrderRequestDetails) {
            order.articleOrderRequestDetailIDs.add(i.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = service.ProcessedPendingOrder(token, order);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(@NonNull Call<OrderResponse> call, @NonNull Response<OrderResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {

                    // List.remove(Object) matches by equals and reports whether anything was
                    // removed, so the list is refreshed only when the order was still present.
                    if (listItems != null && listItems.remove(m)) {
                        notifyDataSetChanged();
                    }

                } else if (response.errorBody() != null) {
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    processOrder(m, position, acceptWaiters);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                processOrder(m, position, acceptWaiters);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                }
            }
        });
    }

    /**
     * Reached from btnPrepare, which shows when the related status is Processing. It sends the
     * article line IDs to ProcessingPendingOrder with the same guard, retry and removal rules as
     * processOrder.
     */
    private void prepareOrder(OrderRequest m, Integer position, boolean acceptWaiters) {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && m.responsibleUser != null && m.responsibleUser.userID != user.userID) {
            if (!acceptWaiters) {
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage("Order is already taken by waiter " + m.responsibleUser.firstName + " " + m.responsibleUser.lastName + ". Are you sure you want to proceed?")
                        .setPositiveButton(R.string.yes, (dialog, id) -> {
                            dialog.cancel();
                            prepareOrder(m, position, true);
                        })
                        .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel()).setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
                if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                return;
            }
        }

        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        PendingOrdersStatusRequest order = new PendingOrdersStatusRequest();
        order.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails i : m.articleOrderRequestDetails) {
            order.articleOrderRequestDetailIDs.add(i.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = service.ProcessingPendingOrder(token, order);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(@NonNull Call<OrderResponse> call, @NonNull Response<OrderResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {

                    if (listItems != null && listItems.remove(m)) {
                        notifyDataSetChanged();
                    }

                } else if (response.errorBody() != null) {
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    prepareOrder(m, position, acceptWaiters);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                prepareOrder(m, position, acceptWaiters);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                }
            }
        });
    }

    /**
     * Fetches the order by ID before opening the details screen. The screen is opened only on a
     * successful response, and it is given the fetched order and the supplier.
     */
    private void getFullOrder(OrderRequest m, RequestMyViewHolder holder) {
        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        // The order is fetched by articleOrderRequestID, so the details screen gets the server's
        // copy instead of the bound one.
        Call<OrderRequest> call = service.GetOrder(token, m.articleOrderRequestID);

        call.enqueue(new Callback<OrderRequest>() {

            @Override
            public void onResponse(@NonNull Call<OrderRequest> call, @NonNull Response<OrderRequest> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    OrderRequest fullOrder = response.body();
                    Intent toRequestOrderDetails = new Intent(cxt, RequestOrderDetails.class);
                    Bundle bdlRODetails = new Bundle();
                    bdlRODetails.putBinder("articles", new ObjectWrapperForBinder(fullOrder.articleOrderRequestDetails));
                    // statusID still comes from the holder as it stands when the response arrives,
                    // not from the fetched order.
                    bdlRODetails.putBinder("statusID", new ObjectWrapperForBinder(holder.statusID));
                    bdlRODetails.putBinder("dueDate", new ObjectWrapperForBinder(fullOrder.dueDate));
                    bdlRODetails.putBinder("pendingOrder", new ObjectWrapperForBinder(fullOrder));
                    bdlRODetails.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                    toRequestOrderDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    toRequestOrderDetails.putExtras(bdlRODetails);
                    cxt.startActivity(toRequestOrderDetails);

                } else if (response.errorBody() != null) {
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    getFullOrder(m, holder);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderRequest> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                // Only IOException failures bring up the retry dialog; any other failure only
                // dismisses the progress indicator.
                if (t instanceof IOException) {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                getFullOrder(m, holder);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Accepts an order after the waiter guard. A Pending order in Delivery mode with no assign
     * request and no assignOrder opens the delivery screen for a result under the DeliveryInfo
     * request code instead of calling the server. Every other order goes straight to
     * confirmAcceptOrder; for example, Pending plus Delivery with deliveryInfo null opens the
     * screen, while the same order with an assignOrder calls the API.
     */
    public void acceptOrder(OrderRequest m, Integer position, boolean acceptWaiters) {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && m.responsibleUser != null && m.responsibleUser.userID != user.userID) {
            if (!acceptWaiters) {
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage("Order is already taken by waiter " + m.responsibleUser.firstName + " " + m.responsibleUser.lastName + ". Are you sure you want to proceed?")
                        .setPositiveButton(R.string.yes, (dialog, id) -> {
                            dialog.cancel();
                            acceptOrder(m, position, true);
                        })
                        .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel()).setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
                if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                return;
            }
        }

        // status and operationMode are dereferenced here without null checks, so both must be set
        // before acceptOrder runs.
        if (m.status.code.equals("Pending") && m.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
            if (m.deliveryInfo == null || (m.deliveryInfo.assignRequest == null && m.deliveryInfo.assignOrder == null)) {
                Intent toDeliveryInfo = new Intent(cxt, DeliveryInfo.class);
                Bundle bdlDeliveryInfo = new Bundle();
                bdlDeliveryInfo.putBinder("orderRequest", new ObjectWrapperForBinder(m));
                bdlDeliveryInfo.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                toDeliveryInfo.putExtra("position", position);
                toDeliveryInfo.putExtras(bdlDeliveryInfo);
                ((Activity) cxt).startActivityForResult(toDeliveryInfo, ActivityRequestCode.DeliveryInfo.getActivityRequestCode());
            } else {
                // An order that already has an assign request or an assignOrder is accepted
                // through the API directly.
                confirmAcceptOrder(m.articleOrderRequestDetails, position);
            }
        } else {
            confirmAcceptOrder(m.articleOrderRequestDetails, position);
        }
    }

    /**
     * Sends the article line IDs to AcceptPendingOrder and, on success, removes the order owning
     * that exact article list and refreshes all cards.
     */
    public void confirmAcceptOrder(List<ArticleOrderRequestDetails> articleGroup, Integer position) {
        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        PendingOrdersStatusRequest order = new PendingOrdersStatusRequest();
        order.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails i : articleGroup) {
            order.articleOrderRequestDetailIDs.add(i.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = service.AcceptPendingOrder(token, order);
        new Convert<>().toJSON(order);
        call.enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(@NonNull Call<OrderResponse> call, @NonNull Response<OrderResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {

                    if (listItems != null && removeOrderOf(articleGroup)) {
                        notifyDataSetChanged();
                    }

                } else if (response.errorBody() != null) {
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    confirmAcceptOrder(articleGroup, position);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order")
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                confirmAcceptOrder(articleGroup, position);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                }
            }
        });
    }

    /**
     * Assign flow after the waiter guard. With an assignOrder already present, the article line
     * IDs go straight to confirmAssignOrder. Otherwise the delivery screen opens in update mode
     * for a result under the AssignOrder request code. When bound, btnAssign is only made visible
     * for orders without an assignOrder, so that button leads to the screen.
     */
    public void assignOrder(OrderRequest m, Integer position, boolean acceptWaiters) {
        if (user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && m.responsibleUser != null && m.responsibleUser.userID != user.userID) {
            if (!acceptWaiters) {
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage("Order is already taken by waiter " + m.responsibleUser.firstName + " " + m.responsibleUser.lastName + ". Are you sure you want to proceed?")
                        .setPositiveButton(R.string.yes, (dialog, id) -> {
                            dialog.cancel();
                            assignOrder(m, position, true);
                        })
                        .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel()).setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
                if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                return;
            }
        }

        if (m.deliveryInfo != null && m.deliveryInfo.assignOrder != null) {
            confirmAssignOrder(m.articleOrderRequestDetails, position);
        } else {
            Intent toDeliveryInfo = new Intent(cxt, DeliveryInfo.class);
            Bundle bdlDeliveryInfo = new Bundle();
            bdlDeliveryInfo.putBinder("orderRequest", new ObjectWrapperForBinder(m));
            bdlDeliveryInfo.putBinder("supplier", new ObjectWrapperForBinder(supplier));
            toDeliveryInfo.putExtra("position", position);
            toDeliveryInfo.putExtra("updateOrder", true);
            toDeliveryInfo.putExtras(bdlDeliveryInfo);
            ((Activity) cxt).startActivityForResult(toDeliveryInfo, ActivityRequestCode.AssignOrder.getActivityRequestCode());
        }
    }

    /**
     * Sends the article line IDs to AssignPendingOrder; success removes the owning order through
     * removeOrderOf and refreshes the list, and errors offer a retry with the same list.
     */
    public void confirmAssignOrder(List<ArticleOrderRequestDetails> articleGroup, Integer position) {
        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        PendingOrdersStatusRequest order = new PendingOrdersStatusRequest();
        order.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails i : articleGroup) {
            order.articleOrderRequestDetailIDs.add(i.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = service.AssignPendingOrder(token, order);
        new Convert<>().toJSON(order);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(@NonNull Call<OrderResponse> call, @NonNull Response<OrderResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    if (listItems != null && removeOrderOf(articleGroup)) {
                        notifyDataSetChanged();
                    }

                } else if (response.errorBody() != null) {
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    confirmAssignOrder(articleGroup, position);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order")
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                confirmAssignOrder(articleGroup, position);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null) alertDialog.show();
                }
            }
        });
    }

    /**
     * Starts the delivery map screen for a result under the DeliveryOrder request code, with the
     * order as a binder extra. The progress indicator is raised before the start, and cxt must be
     * an Activity for the cast.
     */
    private void openDeliveryMap(OrderRequest m) {
        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Intent toDeliveryOrderDetails = new Intent(cxt, DeliveryOrderView.class);
        Bundle bdlDODetails = new Bundle();
        bdlDODetails.putBinder("orderRequest", new ObjectWrapperForBinder(m));
        toDeliveryOrderDetails.putExtras(bdlDODetails);
        ((Activity) cxt).startActivityForResult(toDeliveryOrderDetails, ActivityRequestCode.DeliveryOrder.getActivityRequestCode());

    }

    /**
     * Asks before cancelling: Yes starts cancelOrder with the captured ID, and No, having no
     * listener, just closes the dialog. The builder is shown only for an Activity host, and this
     * dialog is not stored in alertDialog.
     */
    private void confirmCancelOrder(final int articleOrderRequestID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                .setTitle("Delete basket")
                .setMessage("Are you sure you want to delete this order?")
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> cancelOrder(articleOrderRequestID))
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert);

        if (cxt instanceof Activity && ((Activity) cxt) != null)
            builder.show();
    }

    /**
     * Cancels by ID, with a request body that is a new OrderRequest carrying only
     * articleOrderRequestID. Success asks the host to reload everything through
     * Requests.onHardReload instead of removing one row.
     */
    private void cancelOrder(int orderID) {
        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        OrderRequest order = new OrderRequest();
        order.articleOrderRequestID = orderID;

        Call<BaseResponse> call = service.CancelOrder(token, order);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse> call, @NonNull Response<BaseResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    // The host must be a Requests screen for this cast to succeed.
                    if (cxt != null && (Activity) cxt != null && (Requests) cxt != null)
                        ((Requests) cxt).onHardReload();

                } else if (response.errorBody() != null) {
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    cancelOrder(orderID);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        // isFinishing keeps the dialog from being shown on an Activity that is
                        // closing, where adding a window would fail.
                        if (cxt instanceof Activity && ((Activity) cxt) != null && !((Activity) cxt).isFinishing())
                            alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                // A failure from a cancelled call is ignored and only IOExceptions offer a retry;
                // other throwables only dismiss progress.
                if (!call.isCanceled() && t instanceof IOException) {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                cancelOrder(orderID);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null && !((Activity) cxt).isFinishing())
                        alertDialog.show();
                }
            }
        });
    }

    /**
     * Commits the whole order by its ID through CommitOrder; the commit-order button calls it when
     * nothing is due. Like cancelOrder, it reloads the host on success instead of editing the
     * list, and the position argument only travels into retries.
     */
    public void finalizeOrder(OrderRequest m, Integer position) {
        if (cxt instanceof BaseActivity)
            ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> token = ApiHandler.getAuthorizeHeader(cxt);
        ProductClient service = new RetrofitClient().getClient(cxt).create(ProductClient.class);
        CommitOrderRequest order = new CommitOrderRequest();
        order.articleOrderRequestID = m.articleOrderRequestID;

        Call<BaseResponse<OrderRequest>> call = service.CommitOrder(token, order);
        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse<OrderRequest>> call, @NonNull Response<BaseResponse<OrderRequest>> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    if (cxt != null && (Activity) cxt != null && (Requests) cxt != null)
                        ((Requests) cxt).onHardReload();
                } else if (response.errorBody() != null) {
                    JSONObject e = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(e, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(e.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    finalizeOrder(m, position);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse<OrderRequest>> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity) cxt).dismissProgress();

                if (!call.isCanceled() && t instanceof IOException) {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                finalizeOrder(m, position);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null && !((Activity) cxt).isFinishing())
                        alertDialog.show();
                }
            }
        });
    }

    /**
     * With no payloads this falls back to a full bind. With a payload Bundle, only the "name" key
     * is handled. It redraws the customer's name as the full bind does.
     */
    @Override
    public void onBindViewHolder(@NonNull RequestMyViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list delegates to RecyclerView's default, which runs the full
        // two-argument bind. Otherwise only the first payload is read; it must be a Bundle for the
        // cast, and any key other than "name" is ignored.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            Bundle o = (Bundle) payloads.get(0);
            for (String key : o.keySet()) {
                if (key.equals("name")) {
                    // The name is recomputed from the current list entry with the same helper as
                    // the full bind, so both paths show the same text.
                    holder.name.setText(customerName(listItems.get(position).user));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // listItems is read directly, so it must be non-null for the whole life of the adapter.
        return listItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The order ID serves as the row ID; RecyclerView uses it when stable IDs are enabled.
        return listItems.get(position).articleOrderRequestID;
    }

    public void onNewData(List<OrderRequest> newList){
        // DiffUtil.calculateDiff runs synchronously on the calling thread. It must run while
        // listItems still holds the old rows, because the callback is given listItems itself,
        // which is cleared right after.
        final DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new PendingOrdersDiffCallBack(newList, listItems));
        // The updates are dispatched before the swap. RecyclerView only reads the rows on its next
        // layout, by which time listItems holds the new content.
        diff.dispatchUpdatesTo(this);
        // newList must be a different list object from listItems, since clear() would otherwise
        // empty it before addAll copies from it.
        listItems.clear();
        listItems.addAll(newList);
    }
}
