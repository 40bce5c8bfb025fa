/*
 * Shows one voucher's details in a popup window anchored to the bottom of a given root view. From
 * there the user can open the logo fullscreen, fetch the voucher's QR code, or share the voucher
 * either by a QR invite or to a contact. showPopupWindow inflates the layout and binds the views
 * at once; 100 ms later it creates the PopupWindow, fills it from the voucher through populateUI
 * and wires the close, QR and touch handlers. The context field is set only in showPopupWindow, so
 * showPopup, shareQrCode, shareToContact and showQrCode need that call to have happened first.
 * Both network actions post the voucher through Retrofit and report the reply as a dialog or a
 * toast.
 */
package com.braralin.www.begourmet.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.QRCodeResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.SimpleOrganizationItemsAdapter;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ImageSliderFullscreen;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.utils.VoucherContactList;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoucherViewPopup {

    private LinearLayout ll_organizations;
    private Button btnShare;
    private RelativeLayout rl_share;
    private RelativeLayout rl_extra_info_panel;
    private RelativeLayout rl_accommodation;
    private RelativeLayout rl_plate_no;
    private RelativeLayout rl_no_of_persons;
    private ImageView iv_accommodation;
    private ImageView iv_plate_no;
    private TextView tv_plate_no;
    private ImageView iv_no_of_persons;
    private TextView tv_no_of_persons;
    private TextView tv_accommodation;
    private RecyclerView rv_organizations;
    /**
     * Starts true and is set false only by dismiss, so isShown reports true even before the window
     * has been created.
     */
    private boolean shown = true;
    /**
     * Public and may be null; when null, populateUI hides the optional panels and leaves the rest
     * of the layout as inflated.
     */
    public Voucher voucher;
    private Context context;
    /**
     * Stays null until the delayed runnable in showPopupWindow runs, which is why dismiss checks
     * it before use.
     */
    private PopupWindow popupWindow;
    private TextView tvTitle;
    private TextView tvDescription;
    private ImageView ivLogo;
    private SimpleOrganizationItemsAdapter mAdapter;
    private RelativeLayout rl_btn_qrCode;
    private RelativeLayout rl_btn_close;
    /**
     * Read in populateUI when the adapter is built, so it has to be assigned before the delayed
     * runnable runs.
     */
    public OnSelectedValueChangeListener organizationListener;

    public VoucherViewPopup(Voucher mVoucher) {
        voucher = mVoucher;
        shown = true;
    }

    /**
     * Leaves voucher null; callers can assign the public voucher field before the popup is filled.
     */
    public VoucherViewPopup() {
        shown = true;
    }

    /**
     * Inflated with no parent, so the layout params of the XML root are not applied;
     * showPopupWindow sets its own params afterwards.
     */
    public View getView(Context mContext) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.component_voucher_view, null);
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * The root's context is cast to Activity further down, so a root whose context is not an
     * Activity throws ClassCastException here.
     */
    public void showPopupWindow(final View root) {
        shown = true;

        final View popupView = getView(root.getContext());
        context = root.getContext();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 100 top margin is in raw pixels, not density-independent units.
        layoutParams.setMargins(0, 100, 0, 0);
        popupView.setLayoutParams(layoutParams);

        // Screen height in pixels, used inside the runnable to size the body to half the screen.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) root.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        final RelativeLayout rl_body = popupView.findViewById(R.id.rl_body);
        final RelativeLayout rl_content = popupView.findViewById(R.id.rl_content);
        ll_organizations = popupView.findViewById(R.id.ll_organizations);
        rv_organizations = popupView.findViewById(R.id.rv_organizations);
        btnShare = popupView.findViewById(R.id.btnShare);
        rl_share = popupView.findViewById(R.id.rl_share);
        ivLogo = popupView.findViewById(R.id.ivLogo);
        tvTitle = popupView.findViewById(R.id.tvTitle);
        tvDescription = popupView.findViewById(R.id.tvDescription);
        rl_extra_info_panel = popupView.findViewById(R.id.rl_extra_info_panel);
        rl_accommodation = popupView.findViewById(R.id.rl_accommodation);
        rl_plate_no = popupView.findViewById(R.id.rl_plate_no);
        rl_no_of_persons = popupView.findViewById(R.id.rl_no_of_persons);
        iv_accommodation = popupView.findViewById(R.id.iv_accommodation);
        iv_plate_no = popupView.findViewById(R.id.iv_plate_no);
        iv_no_of_persons = popupView.findViewById(R.id.iv_no_of_persons);
        tv_accommodation = popupView.findViewById(R.id.tv_accommodation);
        tv_plate_no = popupView.findViewById(R.id.tv_plate_no);
        tv_no_of_persons = popupView.findViewById(R.id.tv_no_of_persons);

        // These listeners only need the views and context, so they are attached right away instead
        // of inside the delayed runnable.
        ivLogo.setOnClickListener(v -> {
            displayGallery(v);
        });

        btnShare.setOnClickListener(v -> {
            showPopup(v);
        });

        // The no-argument Handler binds to the calling thread's looper, so this method must run on
        // a looper thread such as the UI thread. Window creation, filling and showing all happen
        // 100 ms after the call.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Passing true makes the window focusable; together with setOutsideTouchable, a
                // touch outside the window closes it.
                popupWindow = new PopupWindow(popupView, RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

                // Filled before showAtLocation, so the window appears with the voucher's data
                // already bound.
                populateUI();

                // Fixed at half the screen height; for example, a 1920 px display gives a 960 px
                // body.
                rl_body.getLayoutParams().height = (int) (height * 0.5f);
                popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);

                rl_btn_close = popupView.findViewById(R.id.rl_btn_close);
                rl_btn_qrCode = popupView.findViewById(R.id.rl_btn_qrCode);

                rl_btn_close.setOnClickListener(v -> {
                    dismiss();
                });

                rl_btn_qrCode.setOnClickListener(v -> {
                    showQrCode();
                });

                // A touch on the popup view that no child handles dismisses the window; returning
                // true consumes the event.
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        dismiss();
                        return true;
                    }
                });
            }
        }, 100L);

    }

    /**
     * Fills the views from the voucher. All optional panels are hidden first, so only fields that
     * have a value are shown again.
     */
    private void populateUI() {

        rl_extra_info_panel.setVisibility(View.GONE);
        rl_no_of_persons.setVisibility(View.GONE);
        rl_plate_no.setVisibility(View.GONE);
        rl_accommodation.setVisibility(View.GONE);

        if (voucher != null) {

            // The logo loads asynchronously. The progress placeholder shows while it loads, and
            // the transparent logo replaces it on error. Only the top corners are rounded, with a
            // radius taken from Dim10.
            Picasso.get()
                    .load(voucher.logo)
                    .fit()
                    .centerCrop()
                    .transform(new RoundedCornersTransformation((int) context.getResources().getDimension(R.dimen.Dim10), 0, RoundedCornersTransformation.CornerType.TOP))
                    .error(R.drawable.ic_logo_transparent)
                    .placeholder(R.drawable.progress_animation)
                    .into(ivLogo);

            tvTitle.setText(voucher.title != null ? voucher.title : "");
            tvDescription.setText(voucher.description != null ? voucher.description : "");

            // The organizations section is shown only when the list has at least one entry; a null
            // or empty list hides it.
            if (voucher.organizations != null && voucher.organizations.size() > 0) {
                mAdapter = new SimpleOrganizationItemsAdapter(context, voucher.organizations, organizationListener);
                rv_organizations.setAdapter(mAdapter);

                // The recycled-view pool for view type 0 is sized to the list length. The same
                // limit is set again through handler.post, which runs it on a later pass of the
                // current thread's message queue.
                rv_organizations.getRecycledViewPool().setMaxRecycledViews(0, voucher.organizations.size());

                final Handler handler = new Handler();
                handler.post(() -> rv_organizations.getRecycledViewPool().setMaxRecycledViews(0, voucher.organizations.size()));

                ll_organizations.setVisibility(View.VISIBLE);
            } else
                ll_organizations.setVisibility(View.GONE);

            if (voucher.contact != null) {

                // An empty string counts as missing. Any one of the three non-empty fields makes
                // the shared extra-info panel visible.
                if (voucher.contact.noOfPersons != null && !voucher.contact.noOfPersons.equals("")) {
                    rl_extra_info_panel.setVisibility(View.VISIBLE);
                    rl_no_of_persons.setVisibility(View.VISIBLE);
                    tv_no_of_persons.setText(voucher.contact.noOfPersons);
                }

                if (voucher.contact.plateNo != null && !voucher.contact.plateNo.equals("")) {
                    rl_extra_info_panel.setVisibility(View.VISIBLE);
                    rl_plate_no.setVisibility(View.VISIBLE);
                    tv_plate_no.setText(voucher.contact.plateNo);
                }

                if (voucher.contact.roomNo != null && !voucher.contact.roomNo.equals("")) {
                    rl_extra_info_panel.setVisibility(View.VISIBLE);
                    rl_accommodation.setVisibility(View.VISIBLE);
                    tv_accommodation.setText(voucher.contact.roomNo);
                }

            }

            // Sharing is hidden when no shares are allowed or all shares are already used by members
            if (voucher.properties != null && voucher.properties.noOfShares != null && (voucher.properties.noOfShares.equals(0) || (voucher.properties.noOfShares.intValue() > 0 && voucher.members != null && voucher.members.size() >= voucher.properties.noOfShares.intValue())))
                rl_share.setVisibility(View.GONE);
            else
                rl_share.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Builds the share menu. Item id 1 starts a QR invite and id 2 opens the contact list; any
     * other id returns false, so the click is not handled.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenuInflater();

        popup.getMenu().add(Menu.NONE, 1, 1, menuIconWithText(context.getResources().getDrawable(R.drawable.ic_scan_qr), "QrCode"));
        popup.getMenu().add(Menu.NONE, 2, 2, menuIconWithText(context.getResources().getDrawable(R.drawable.ic_menu_profile), "Contacts"));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case 1:
                        shareQrCode();
                        break;
                    case 2:
                        shareToContact();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Four spaces are put before the title and the first one is replaced by the icon. "QrCode",
     * for example, becomes an icon followed by three spaces and the text. The bounds fix the icon
     * at 50×50 pixels.
     */
    private CharSequence menuIconWithText(Drawable icon, String title) {

        icon.setBounds(0, 0, 50, 50);

        SpannableString sb = new SpannableString("    " + title);

        ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Marks the popup as not shown even when the window was never created, for example when called
     * within the first 100 ms.
     */
    public void dismiss() {
        shown = false;

        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * Asks the server for a QR invite for this voucher with the authorization header. A progress
     * indicator is shown only when the context is a BaseActivity.
     */
    private void shareQrCode() {
        if (context instanceof BaseActivity)
            ((BaseActivity) context).showProgress("", "Loading...");

        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient service = retrofitClient.getClient(context).create(UserClient.class);
        Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call = service.InviteByQrCode(ApiHandler.getAuthorizeHeader(context), voucher);
        call.enqueue(new Callback<BaseDialogResponse<QRCodeResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Response<BaseDialogResponse<QRCodeResponse, CustomDialog>> response) {
                // The progress indicator is closed before the outcome is checked, so it closes on
                // every reply.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgress();

                // A null body is handled like an HTTP error. A toast appears only when there is an
                // error body and ApiHandler.isAuthenticated returns true for its JSON. The toast
                // uses the JSON "message", or connection_lost if that is absent.
                if (response.body() == null || !response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        JSONObject json = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(json, context))
                            Toast.makeText(context, json.optString("message", context.getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();

                    }
                } else {

                    // A server-supplied dialog takes precedence over the plain message. All three
                    // of its buttons only close it, and it is shown only when the context is a
                    // BaseActivity.
                    if (response.body().dialog != null) {
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).showNotificationDialog(
                                    response.body().dialog.title,
                                    response.body().dialog.message,
                                    response.body().dialog.image,
                                    response.body().dialog.gallery,
                                    response.body().dialog.positiveButton,
                                    response.body().dialog.neutralButton,
                                    response.body().dialog.negativeButton,
                                    (dialog, which) -> dialog.dismiss(),
                                    (dialog, which) -> dialog.dismiss(),
                                    (dialog, which) -> dialog.dismiss()
                            );
                        }
                    } else
                        Toast.makeText(context, response.body().message, Toast.LENGTH_SHORT).show();

                }

            }

            // On a transport failure the progress indicator is closed and a generic
            // connection_lost toast is shown.
            @Override
            public void onFailure(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Throwable t) {
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgress();

                Toast.makeText(context, context.getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Opens the contact list with the voucher wrapped in a binder inside the bundle. The context
     * is cast to Activity, so the same precondition as showPopupWindow applies.
     */
    private void shareToContact() {
        Intent intent = new Intent(context, VoucherContactList.class);
        Bundle bundle = new Bundle();
        bundle.putBinder("voucher", new ObjectWrapperForBinder(voucher));
        intent.putExtras(bundle);
        ((Activity) context).startActivity(intent);
    }

    /**
     * Opens the fullscreen slider with a single image, the voucher's logo. Nothing happens when
     * the voucher or its logo is null.
     */
    private void displayGallery(View v) {

        ArrayList<String> imagePaths = new ArrayList<>();
        if (voucher != null && voucher.logo != null) {
            if (voucher.logo != null) {
                imagePaths.add(voucher.logo);
            }

            Intent intent = new Intent(v.getContext(), ImageSliderFullscreen.class);
            Bundle bundle = new Bundle();
            bundle.putBinder("imagePaths", new ObjectWrapperForBinder(imagePaths));
            intent.putExtras(bundle);
            v.getContext().startActivity(intent);
        }
    }

    /**
     * Requests this voucher's QR code from the server. Error, dialog and failure handling match
     * shareQrCode; only the endpoint differs.
     */
    private void showQrCode() {
        if (context instanceof BaseActivity)
            ((BaseActivity) context).showProgress("", "Loading...");

        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient service = retrofitClient.getClient(context).create(UserClient.class);
        Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call = service.VoucherQrCode(ApiHandler.getAuthorizeHeader(context), voucher);
        call.enqueue(new Callback<BaseDialogResponse<QRCodeResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Response<BaseDialogResponse<QRCodeResponse, CustomDialog>> response) {
                // As in shareQrCode, the progress indicator is closed first so it never outlives
                // the request.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgress();

                // Same rule as the invite call: a toast only for an error body whose JSON passes
                // ApiHandler.isAuthenticated.
                if (response.body() == null || !response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        JSONObject json = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(json, context))
                            Toast.makeText(context, json.optString("message", context.getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();

                    }
                } else {

                    // When no dialog is returned, the body's message is shown as a short toast.
                    if (response.body().dialog != null) {
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).showNotificationDialog(
                                    response.body().dialog.title,
                                    response.body().dialog.message,
                                    response.body().dialog.image,
                                    response.body().dialog.gallery,
                                    response.body().dialog.positiveButton,
                                    response.body().dialog.neutralButton,
                                    response.body().dialog.negativeButton,
                                    (dialog, which) -> dialog.dismiss(),
                                    (dialog, which) -> dialog.dismiss(),
                                    (dialog, which) -> dialog.dismiss()
                            );
                        }
                    } else
                        Toast.makeText(context, response.body().message, Toast.LENGTH_SHORT).show();

                }

            }

            // The progress indicator is also closed on failure, followed by the connection_lost
            // toast.
            @Override
            public void onFailure(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Throwable t) {
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgress();

                Toast.makeText(context, context.getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
