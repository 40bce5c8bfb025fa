package com.braralin.www.begourmet.ui;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.braralin.www.begourmet.api.Participant;
import com.braralin.www.begourmet.api.adapters.BenefitAdapter;
import com.braralin.www.begourmet.api.adapters.ExtraChargeAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.OrderViewEnum;
import com.braralin.www.begourmet.api.enums.VoucherCategoryEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;

public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {

    private String operationMode;

    private RelativeLayout rlPaymentMethod;

    private TextView btn_pay_text;
    private TextView tvAmount;
    private TextView tvDiscount;
    private TextView tvTotal;
    private TextView tvPaid;
    private TextView tvDueAmount;
    private TextView tvOrderValue;

    private ExtraChargeAdapter extraChargeAdapter;
    private ExtraChargeAdapter cumulativeExtraChargeAdapter;
    private ExtraChargeAdapter includedTaxesAdapter;
    private BenefitAdapter mBenefitAdapter;
    private LinearLayout ll_benefits;

    private OrderRequest orderRequest;
    private Supplier supplier;

    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();

    private boolean dineInPaymentMode = false;
    private User user;
    private String orderDetailView;
    private TextView tvVoucherValue;
    private boolean voucherApplied;
    private LinearLayout ll_voucher_panel;

    private String currencyCode = "";

    /**
     * Recomputes the payment summary shown on screen and decides whether the payment method row is
     * visible and what the pay button says. The order currency takes precedence over the supplier
     * currency, and the code falls back to an empty string, so amount labels never print "null".
     */
    private void computeTotal() {

        if (orderRequest != null && orderRequest.currency != null) {
            currencyCode = orderRequest.currency.code;
        }else if (supplier != null && supplier.currency != null) {
            currencyCode = supplier.currency.code;
        } else {
            currencyCode = "";
        }

        // Every row is made visible first, so a row hidden on an earlier call can reappear. The
        // branches below hide whichever rows have nothing to show. The discount row starts hidden
        // and is shown only when a discount is positive.
        tvAmount.setVisibility(View.VISIBLE);
        tvDiscount.setVisibility(View.GONE);
        tvTotal.setVisibility(View.VISIBLE);
        tvPaid.setVisibility(View.VISIBLE);
        tvVoucherValue.setVisibility(View.VISIBLE);
        tvDueAmount.setVisibility(View.VISIBLE);
        tvOrderValue.setVisibility(View.VISIBLE);

        // The full order's due amount drives the pay button. It stays 0 when the order or its due
        // amount is null, which makes the button read "Close order".
        Float totalDueAmount = 0f;
        if (orderRequest != null && orderRequest.dueAmount != null) {
            totalDueAmount = orderRequest.dueAmount;
        }

        if (this.productList != null && this.productList.size() > 0) {
            // The cumulative charges are filled only when there are products, so with an empty
            // list this adapter keeps whatever it showed before.
            cumulativeExtraChargeAdapter.onNewData(Util.getComputedExtraChargesSplitted(this.productList));
        }

        if (orderRequest != null && orderRequest.extraCharges != null && orderRequest.extraCharges.size() > 0) {
            extraChargeAdapter.onNewData(orderRequest.extraCharges);
        } else {
            extraChargeAdapter.onNewData(new ArrayList<>());
        }

        if (orderRequest != null && orderRequest.includedTaxes != null && orderRequest.includedTaxes.size() > 0) {
            includedTaxesAdapter.onNewData(orderRequest.includedTaxes);
        } else {
            includedTaxesAdapter.onNewData(new ArrayList<>());
        }

        Participant summary;
        // The dine-in figures come from a Participant summary rather than from the order fields.
        // Every view except the table view shows only this user's share. In that case the
        // per-order charge and tax lists are cleared so they are not shown next to a personal
        // total.
        if (orderRequest != null && this.dineInPaymentMode) {
            if (this.orderDetailView != null && !this.orderDetailView.equals(OrderViewEnum.TableOrder.getOrderView())) {
                // This branch needs a non-null user, because userID is read with no null check.
                summary = orderRequest.getParticipantSummary(this.user.userID);
                this.cumulativeExtraChargeAdapter.onNewData(new ArrayList<>());
                this.extraChargeAdapter.onNewData(new ArrayList<>());
                this.includedTaxesAdapter.onNewData(new ArrayList<>());
            } else {
                summary = orderRequest.getOrderSummary();
            }

            if (summary.amount != null && summary.amount > 0) {
                tvAmount.setText("Amount: " + Util.formatValue(summary.amount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
            } else {
                tvAmount.setVisibility(View.GONE);
            }


            if (summary.discount != null && summary.discount != null && summary.discount > 0) {
                tvDiscount.setText("Discount: -" + Util.formatValue(summary.discount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                tvDiscount.setVisibility(View.VISIBLE);
            } else {
                tvDiscount.setVisibility(View.GONE);
            }

            // The first test already rules out null, so the voucher row is hidden only in the
            // personal view. A null view shows the voucher.
            if ((this.orderDetailView != null) && (this.orderDetailView == null || this.orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView()))) {
                tvVoucherValue.setVisibility(View.GONE);
            } else {

                if (this.orderRequest.voucher != null) {
                    if (this.orderRequest.voucher.paid != null && this.orderRequest.voucher.paid > 0) {
                        // Once a voucher has been paid and applied in dine-in mode, the panel for
                        // entering a voucher is hidden.
                        if (this.dineInPaymentMode && this.voucherApplied) {
                            this.ll_voucher_panel.setVisibility(View.GONE);
                        }
                        // A loyalty voucher is labelled "Loyalty" and any other category
                        // "Voucher". The voucher's own symbol, when present, takes precedence over
                        // the order currency.
                        tvVoucherValue.setText(
                                ((this.orderRequest.voucher.voucherCategory != null && this.orderRequest.voucher.voucherCategory.voucherCategoryID.equals(VoucherCategoryEnum.Loyalty.getVoucherCategory())) ? "Loyalty: -" : "Voucher: -")
                                        + Util.formatValue(this.orderRequest.voucher.paid) + " " + ((this.orderRequest.voucher.symbol != null) ? this.orderRequest.voucher.symbol : ((orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : "")))
                        );
                    } else {
                        tvVoucherValue.setVisibility(View.GONE);
                    }
                } else {
                    tvVoucherValue.setVisibility(View.GONE);
                }

            }

            // The subtotal and paid rows are useful only after a partial payment. Otherwise only
            // the total is shown, and only when the total is positive.
            if (summary.paid != null && summary.paid > 0) {

                tvTotal.setText("Subtotal: " + Util.formatValue(summary.total) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                tvPaid.setText("Paid: " + Util.formatValue(summary.paid) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                tvDueAmount.setText("Total: " + Util.formatValue(summary.dueAmount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));

                // The order value always shows the whole order's due amount, even when the rows
                // above show a single participant's share.
                tvOrderValue.setText(Util.formatValue(orderRequest.dueAmount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));

            } else {

                tvTotal.setVisibility(View.GONE);
                tvPaid.setVisibility(View.GONE);

                if (summary.total != null && summary.total > 0) {
                    tvDueAmount.setText("Total: " + Util.formatValue(summary.dueAmount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                } else {
                    tvDueAmount.setVisibility(View.GONE);
                }
                tvOrderValue.setText(Util.formatValue(orderRequest.dueAmount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
            }

            // in the personal view only this participant's share is due
            if (this.orderDetailView != null && this.orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView())) {
                // This replaces the order-wide due amount, so the pay button charges only this
                // participant's part. For example, an order due 40 with a share due 15 gives "Pay
                // 15 …".
                totalDueAmount = summary.dueAmount;
            }

            // Employees never see payment methods. Anyone else sees them only while something is
            // still due.
            if (totalDueAmount.floatValue() != 0) {
                if (this.user != null && this.user.userType != null && Util.isEmployee(this.user.userType.userTypeID)) {
                    rlPaymentMethod.setVisibility(View.GONE);
                } else {
                    rlPaymentMethod.setVisibility(View.VISIBLE);
                }
            } else {
                rlPaymentMethod.setVisibility(View.GONE);
            }

        } else {

            // The non-dine-in branch reads orderRequest directly, so it needs a non-null order.
            tvPaid.setVisibility(View.GONE);
            if (orderRequest.amount != null && orderRequest.amount > 0) {
                tvAmount.setText("Amount: " + Util.formatValue(orderRequest.amount) + " " + currencyCode);
            } else {
                tvAmount.setVisibility(View.GONE);
            }

            Float dueAmount = orderRequest.dueAmount;

            if ((this.orderDetailView != null) && (this.orderDetailView == null || this.orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView()))) {
                tvVoucherValue.setVisibility(View.GONE);
            } else {
                if (orderRequest != null && orderRequest.voucher != null && orderRequest.voucher.paid != null && orderRequest.voucher.paid > 0) {
                    tvVoucherValue.setVisibility(View.VISIBLE);
                    tvVoucherValue.setText(
                            ((this.orderRequest.voucher.voucherCategory != null && this.orderRequest.voucher.voucherCategory.voucherCategoryID.equals(VoucherCategoryEnum.Loyalty.getVoucherCategory())) ? "Loyalty: -" : "Voucher: -")
                                    + Util.formatValue(orderRequest.voucher.paid) + " " + ((this.orderRequest.voucher.symbol != null) ? this.orderRequest.voucher.symbol: currencyCode)
                    );
                } else {
                    tvVoucherValue.setVisibility(View.GONE);
                }
            }


            if (orderRequest.discount != null && orderRequest.discount != null && orderRequest.discount.amount > 0) {
                tvDiscount.setText("Discount: -" + Util.formatValue(orderRequest.discount.amount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                tvDiscount.setVisibility(View.VISIBLE);
            } else {
                tvDiscount.setVisibility(View.GONE);
            }

            if (dueAmount != null && dueAmount > 0) {
                // The subtotal is shown only when it differs from the due amount, for example when
                // a discount or voucher reduced it. A total of 50 with 45 due shows "Subtotal: 50"
                // above "Total: 45".
                if (!orderRequest.total.equals(dueAmount)) {
                    tvTotal.setText("Subtotal: " + Util.formatValue(orderRequest.total) + " " + currencyCode);
                } else {
                    tvTotal.setVisibility(View.GONE);
                }
            } else {
                tvTotal.setVisibility(View.GONE);
            }
            tvDueAmount.setText("Total: " + Util.formatValue(dueAmount) + " " + currencyCode);
            tvOrderValue.setText(Util.formatValue(orderRequest.dueAmount) + " " + currencyCode);

            // In Order mode the payment row is left as it is. Only the other modes show or hide it
            // according to the due amount.
            if (this.operationMode != null && !this.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                if (orderRequest.dueAmount.floatValue() != 0) {
                    if (this.user != null && this.user.userType != null && Util.isEmployee(this.user.userType.userTypeID)) {
                        rlPaymentMethod.setVisibility(View.GONE);
                    } else {
                        rlPaymentMethod.setVisibility(View.VISIBLE);
                    }

                } else {
                    rlPaymentMethod.setVisibility(View.GONE);
                }
            }


        }

        // benefits
        if (orderRequest != null && orderRequest.benefits != null && orderRequest.benefits.size() > 0) {
            ll_benefits.setVisibility(View.VISIBLE);
            mBenefitAdapter.onNewData(orderRequest.benefits);
        } else {
            ll_benefits.setVisibility(View.GONE);
        }

        if (this.btn_pay_text != null) {
            // A positive due amount gives a pay label with the amount and currency. Zero or a
            // negative value turns the button into "Close order".
            if (totalDueAmount > 0) {
                btn_pay_text.setText(String.format("Pay %s %s",
                        Util.formatValue(totalDueAmount),
                        currencyCode != null ? currencyCode : ""));
            } else {
                btn_pay_text.setText("Close order");
            }
        }


    }

}
