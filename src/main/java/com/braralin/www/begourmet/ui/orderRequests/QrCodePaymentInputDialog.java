/*
 * Shows a payment QR code and the amount due in a bottom sheet that back press and outside touches
 * do not close, and forces the sheet fully expanded when it starts. Callers set paymentQrCode
 * before showing. onViewCreated binds the views and fills them from that object, and refresh
 * repaints later while the sheet is shown and its view exists. Every dismissal, whether from the
 * close button or a direct dismiss() call, first tells mListener false. The shown flag then
 * records that the sheet is gone.
 */
package com.braralin.www.begourmet.ui.orderRequests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.PaymentQrCode;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class QrCodePaymentInputDialog extends BottomSheetDialogFragment
{

    private BottomSheetBehavior mBottomBehavior;

    private boolean shown;

    public OnAdapterItemChangedListener<Boolean> mListener;

    public PaymentQrCode paymentQrCode;
    private RelativeLayout rl_btn_close;
    private ImageView iv_qrcode;
    private TextView tv_due_amount;

    public static QrCodePaymentInputDialog newInstance() {
        QrCodePaymentInputDialog newFragment = new QrCodePaymentInputDialog();
        // With cancelable off, the close button or an explicit dismiss() is the only way to close
        // the sheet.
        newFragment.setCancelable(false);
        return newFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.component_qrcode_payment_input, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iv_qrcode = view.findViewById(R.id.iv_qrcode);
        tv_due_amount = view.findViewById(R.id.tv_due_amount);

        rl_btn_close = view.findViewById(R.id.rl_btn_close);

        rl_btn_close.setOnClickListener(v -> closeDialog(v));

        populateUI();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        View view = requireView();

        View parent = (View) view.getParent();
        // The behavior belongs to the container that the bottom sheet dialog wraps around the
        // inflated layout, so it is looked up on the parent. Expanding it skips the partial peek
        // height.
        this.mBottomBehavior = BottomSheetBehavior.from(parent);
        this.mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        // show() commits the fragment asynchronously, so shown can be true before the view exists.
        // That is why refresh also checks getView().
        shown = true;
    }

    @Override
    public void dismiss() {
        if (mListener != null) {
            // The listener receives false with position 0 on every dismissal, so it cannot tell
            // the close button from any other dismiss() call.
            mListener.onItemChanged(false, 0, false);
        }
        super.dismiss();
        shown = false;
    }

    public void refresh() {
        if(shown && getView() != null)
            populateUI();
    }

    public boolean isShown()
    {
        return shown;
    }

    private void closeDialog(View view) {
        dismiss();
    }

    private void populateUI() {
        if(paymentQrCode != null && paymentQrCode.articleOrderRequest != null){
            // The text is amount then currency code separated by a space. For example, a due
            // amount of 12.5 in "EUR" gives "12.5 EUR". A null currency leaves a trailing space,
            // and a null amount gives " EUR".
            if (paymentQrCode.articleOrderRequest.dueAmount != null)
                tv_due_amount.setText(String.format("%s %s", paymentQrCode.articleOrderRequest.dueAmount, paymentQrCode.articleOrderRequest.currency != null ? paymentQrCode.articleOrderRequest.currency.code : ""));
            else
                tv_due_amount.setText(String.format("%s %s", "", paymentQrCode.articleOrderRequest.currency != null ? paymentQrCode.articleOrderRequest.currency.code : ""));
        }
        else {
            tv_due_amount.setText("");
        }

        if (paymentQrCode != null && paymentQrCode.file != null && !paymentQrCode.file.equals("")) {
            // Strip a data URI prefix (e.g. "data:image/png;base64,") before decoding
            String imageFile = paymentQrCode.file.substring(paymentQrCode.file.indexOf(",") + 1);
            // If there is no comma, indexOf returns -1 and substring(0) keeps the whole string.
            // Malformed Base64 makes decode throw IllegalArgumentException.
            byte[] decodedString = Base64.decode(imageFile, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, which clears the image
            // view. A null or empty file skips this block and leaves any earlier image in place.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            iv_qrcode.setImageBitmap(decodedByte);
        }
    }
}
