/*
 * Shows one OrganizationCampaign in a full-screen PopupWindow anchored to a given view.
 * showPopupWindow inflates the campaign layout and sets the body to half the screen height. After
 * a 100 ms delay it creates and shows the popup, wires the close controls and fills in the logo,
 * title and description. Tapping the logo opens ImageSliderFullscreen with the logo followed by
 * the gallery paths. popupWindow and context are only assigned inside showPopupWindow, so
 * populateUI and dismiss rely on it having run.
 */
package com.braralin.www.begourmet.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.ui.ImageSliderFullscreen;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class OrganizationCampaignViewPopup {

    public OrganizationCampaign organizationCampaign;
    public OnAdapterItemChangedListener<OrganizationCampaign> mListener;
    private PopupWindow popupWindow;
    private ImageView ivLogo;
    private TextView tvTitle, tvDescription;
    /**
     * Starts true before anything is shown; showPopupWindow sets it true again and dismiss sets it
     * false.
     */
    private boolean shown = true;
    private RelativeLayout rl_btn_close;
    private Context context;

    public OrganizationCampaignViewPopup() {
    }

    public OrganizationCampaignViewPopup(OrganizationCampaign organizationCampaign, OnAdapterItemChangedListener<OrganizationCampaign> mListener) {
        this.organizationCampaign = organizationCampaign;
        this.mListener = mListener;
    }

    /**
     * Inflated with no parent, so the root's XML layout params are not applied; showPopupWindow
     * sets its own params right after.
     */
    public View getView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.component_organization_campaign_view, null);
    }

    public boolean isShown() {
        return shown;
    }

    public void showPopupWindow(View view) {

        shown = true;
        View popupView = getView(view.getContext());

        this.context = view.getContext();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A top margin of 100 raw pixels, not density-independent units.
        lp.setMargins(0, 100, 0, 0);
        popupView.setLayoutParams(lp);

        // The cast requires the anchor view's context to be an Activity; any other context throws
        // ClassCastException here.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        RelativeLayout rlBody = (RelativeLayout) popupView.findViewById(R.id.rl_body);

        // For example, a 2000-pixel-tall display gives the body 1000 pixels; a height of zero
        // leaves the layout's own height.
        if(height > 0) {
            rlBody.getLayoutParams().height = (int) (height * 0.5F);
        }

        ivLogo = (ImageView)popupView.findViewById(R.id.ivLogo);
        tvTitle = (TextView) popupView.findViewById(R.id.tvTitle);
        tvDescription = (TextView) popupView.findViewById(R.id.tvDescription);

        ivLogo.setOnClickListener(v -> displayGallery(v));

        // The Handler is bound to the calling thread's Looper, so this must run on a thread that
        // has one. popupWindow stays unassigned until the post runs, so a dismiss in that 100 ms
        // only clears shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Focusable and full-size in both directions, so the popup takes input for the
                // whole screen while open.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                popupWindow.setOutsideTouchable(true);
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

                rl_btn_close = (RelativeLayout) popupView.findViewById(R.id.rl_btn_close);
                rl_btn_close.setOnClickListener(v -> dismiss());

                // Only touches that no child consumes reach this listener, so taps on the logo or
                // close button keep their own actions. Any other touch closes the popup, and
                // returning true consumes it.
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        dismiss();
                        return true;
                    }
                });

                populateUI();

            }
        }, 100);
    }

    /**
     * Does nothing when organizationCampaign is null. The corner radius comes from the Dim10
     * dimension, looked up through the context saved in showPopupWindow. Null title or description
     * is shown as empty text.
     */
    private void populateUI() {
        if (organizationCampaign != null) {

            Picasso.get()
                    .load(organizationCampaign.logo)
                    .fit()
                    .centerCrop()
                    .transform(new RoundedCornersTransformation((int) context.getResources().getDimension(R.dimen.Dim10), 0))
                    .error(R.drawable.ic_logo_transparent)
                    .placeholder(R.drawable.progress_animation)
                    .into(ivLogo);

            tvTitle.setText(organizationCampaign.title != null ? organizationCampaign.title : "");
            tvDescription.setText(organizationCampaign.description != null ? organizationCampaign.description : "");
        }
    }

    public void dismiss() {
        shown = false;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void displayGallery(View view) {
        ArrayList<String> fullImagePaths = new ArrayList<>();
        // Returns without launching anything when there is no campaign, or when it has neither a
        // logo nor any gallery entry. gallery is read whenever a campaign exists, so it must be
        // non-null.
        if (organizationCampaign == null || (organizationCampaign.logo == null && organizationCampaign.gallery.size() <= 0)) return;

        // The logo goes first: a logo L with gallery [G1, G2] yields [L, G1, G2].
        if (organizationCampaign.logo != null) {
            fullImagePaths.add(organizationCampaign.logo);
        }

        for (String path : organizationCampaign.gallery) {
            fullImagePaths.add(path);
        }
        Intent i = new Intent(view.getContext(), ImageSliderFullscreen.class);
        Bundle b = new Bundle();
        // The path list is wrapped by ObjectWrapperForBinder and stored as a binder under the key
        // imagePaths, so the receiving side has to look it up under that same key.
        b.putBinder("imagePaths", new ObjectWrapperForBinder(fullImagePaths));
        i.putExtras(b);
        view.getContext().startActivity(i);
    }
}
