/*
 * Shows payment cards in a RecyclerView and handles selecting and deleting them. onBindViewHolder
 * fills in number, expiry, holder and logo, then splits rows by cardID: a card with a non-empty
 * cardID gets a remove button, and one without gets a new-card label and, unless the supplier's
 * gateway forbids saving, an enroll checkbox that writes Card.enrollCard. Tapping a row passes the
 * card to mListener and moves the highlight through selectedPosition. removeCard sends DeleteCard
 * with authorization headers behind a non-cancelable progress dialog. On success it removes the
 * card from the list object the caller passed in and shifts selectedPosition; on error it shows a
 * dialog whose retry runs removeCard again.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.Card;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
    /**
     * Same ArrayList instance the caller passed in, so a successful delete also changes the
     * caller's list.
     */
    private ArrayList<Card> cardItems;
    private Context context;
    /**
     * Holds the one error dialog this adapter may show; a new error cancels the previous dialog
     * before building the next.
     */
    private AlertDialog alertDialog;
    private Resources res;
    private Session session;
    private User user;
    /**
     * Set from outside; null, or any null link down to properties.saveCard, counts as saving
     * allowed for new cards.
     */
    public Supplier supplier = null;

    /**
     * -1 means no row is selected. The value is an adapter position and is moved when a card is
     * removed from cardItems.
     */
    public int selectedPosition = -1;

    /**
     * Called with the tapped Card before the highlight is redrawn.
     */
    public OnObjectClickListener<Card> mListener;

    public CardAdapter(Context context, ArrayList<Card> cardItems, OnObjectClickListener<Card> listener) {
        this.cardItems = cardItems;
        this.context = context;
        this.res = context.getResources();
        mListener = listener;

        session = new Session(this.context);
        // The user is read from Session once, when the adapter is built.
        this.user = this.session.getUser();
    }

    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_credit_card, viewGroup, false);
        CardAdapter.ViewHolder vh = new CardAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(CardAdapter.ViewHolder viewHolder, final int i) {
        // The position i is captured by the click lambdas below; after a removal,
        // notifyDataSetChanged rebinds every row so the captured positions match again.
        final Card item = cardItems.get(i);
        viewHolder.tvNumber.setText(item.number != null ? item.number : "");
        viewHolder.tvExpiry.setText(item.expiry != null ? item.expiry : "");
        viewHolder.tvHolder.setText(item.holder != null ? item.holder : "");

        // A null or empty logo uses the bundled ic_card drawable, and a remote logo that fails to
        // load also falls back to ic_card.
        if (item.logo != null && !item.logo.equals("")) {
                Picasso.get().load(item.logo)
                        .fit().centerCrop().error(R.drawable.ic_card).into(viewHolder.iv_logo);
        } else {
            Picasso.get().load(R.drawable.ic_card).fit().into(viewHolder.iv_logo);
        }


        // Only the row at selectedPosition gets the selected state, which also clears a highlight
        // left on a recycled view.
        if (selectedPosition == i) {
            // set selected background color
            viewHolder.relParent.setSelected(true);
        } else {
            // set default background color
            viewHolder.relParent.setSelected(false);
        }

        // A non-empty cardID marks a card the server already holds, so it can be deleted but not
        // enrolled.
        if (item.cardID != null && !item.cardID.equals("")) {
            viewHolder.btn_remove.setVisibility(View.VISIBLE);
            viewHolder.enroll_card_footer.setVisibility(View.GONE);
            viewHolder.tv_new_card_label.setVisibility(View.GONE);
            viewHolder.right_side.setVisibility(View.VISIBLE);
        } else {
            viewHolder.btn_remove.setVisibility(View.GONE);
            viewHolder.enroll_card_footer.setVisibility(View.VISIBLE);
            viewHolder.tv_new_card_label.setVisibility(View.VISIBLE);
            viewHolder.right_side.setVisibility(View.GONE);
        }

        viewHolder.relParent.setOnClickListener(v -> selectCard(item, i));

        viewHolder.btn_remove.setOnClickListener(v -> removeCard(item));

        // This check overrides the footer visibility set above: the footer shows only when cardID
        // is null and saveCard is not false. For example, a card with cardID "" shows the new-card
        // label but hides the footer, because cardID is not null.
        if (item.cardID == null && (supplier == null || supplier.paymentSettings == null || supplier.paymentSettings.paymentGateway == null || supplier.paymentSettings.paymentGateway.properties == null || supplier.paymentSettings.paymentGateway.properties.saveCard == null || supplier.paymentSettings.paymentGateway.properties.saveCard)) {
            // new cards may be saved unless the payment gateway disallows it
            viewHolder.enroll_card_footer.setVisibility(View.VISIBLE);
            viewHolder.cbEnroll.setOnClickListener(v -> enrollCardChecked(v, item, i));
        } else {
            viewHolder.enroll_card_footer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return cardItems.size();
    }

    /**
     * Each call, including every retry, opens its own progress dialog; only one of the callback
     * paths below dismisses it.
     */
    private void removeCard(Card item) {
        final ProgressDialog progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("Deleting in progress!");
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.show();

        new RetrofitClient();
        Retrofit retrofit = RetrofitClient.getClient(this.context);
        UserClient client = retrofit.create(UserClient.class);

        // The authorization headers come from ApiHandler and go with the Card itself as the
        // request data.
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this.context);
        Call<BaseResponse> call = client.DeleteCard(headers, item);

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body() != null && response.isSuccessful()) {
                    progressDialog.dismiss();
                    // The index is taken before removing so selectedPosition can follow the list.
                    // Example: with selectedPosition 3, removing index 1 gives 2, removing index 3
                    // gives -1, and removing index 5 leaves 3.
                    int removedIndex = cardItems.indexOf(item);
                    cardItems.remove(item);
                    if (removedIndex != -1 && removedIndex < selectedPosition)
                        selectedPosition--;
                    else if (removedIndex == selectedPosition)
                        selectedPosition = -1;
                    notifyDataSetChanged();
                } else if (response.errorBody() != null) {
                    progressDialog.dismiss();

                    // Get Error message from body if available
                    JSONObject json = ApiHandler.getJsonObject(response.errorBody());

                    // When ApiHandler.isAuthenticated reports false, the method stops here and no
                    // dialog is built.
                    if (!ApiHandler.isAuthenticated(json, context))
                        return;

                    if(alertDialog != null)
                        alertDialog.cancel();

                    // The message is the error body's "message" field, or the connection_lost
                    // string when that field is absent.
                    alertDialog = new  AlertDialog.Builder(context)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(json.optString("message", res.getString(R.string.connection_lost)) )
                            .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                    dialogInterface.cancel();
                                    removeCard(item);
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            // Create the alert dialog
                            .create();

                    // The dialog is shown only when context is an Activity that is not finishing;
                    // otherwise it is built but never shown.
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing())
                            alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                progressDialog.dismiss();

                // A NoConnectivityException closes the progress dialog and shows nothing else.
                if (t instanceof NoConnectivityException) {
                    return;
                }

                if(alertDialog != null) alertDialog.cancel();

                alertDialog = new  AlertDialog.Builder(context)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("There was an error deleting the card!")
                        .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                            dialogInterface.cancel();
                            removeCard(item);
                        })
                        .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        // Create the alert dialog
                        .create();

                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity != null && !activity.isFinishing())
                        alertDialog.show();
                }
            }
        });
    }

    /**
     * Looks up each row view once per inflated layout so binding only sets values and listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relParent;
        private RelativeLayout enroll_card_footer;
        private LinearLayout ll_card;
        private LinearLayout right_side;
        private TextView tvNumber, tvHolder, tvExpiry, tv_new_card_label;
        private ImageView iv_logo;
        private ImageButton btn_remove;
        private CheckBox cbEnroll;
        ViewHolder(View v) {
            super(v);
            relParent = (RelativeLayout) v.findViewById(R.id.relParent);
            enroll_card_footer = (RelativeLayout) v.findViewById(R.id.enroll_card_footer);
            ll_card = (LinearLayout) v.findViewById(R.id.ll_card);
            right_side = (LinearLayout) v.findViewById(R.id.right_side);

            tvNumber = (TextView) v.findViewById(R.id.tvNumber);
            tvHolder = (TextView) v.findViewById(R.id.tvHolder);
            tvExpiry = (TextView) v.findViewById(R.id.tvExpiry);
            iv_logo = (ImageView) v.findViewById(R.id.iv_logo);
            btn_remove = (ImageButton) v.findViewById(R.id.btn_remove);
            cbEnroll = (CheckBox) v.findViewById(R.id.cbEnroll);
            tv_new_card_label = (TextView) v.findViewById(R.id.tv_new_card_label);
        }
    }

    /**
     * Example: with row 2 selected, tapping row 5 calls the listener, rebinds row 2 to clear it,
     * then rebinds row 5 to mark it.
     */
    private void selectCard(Card item, int position) {
        this.mListener.onClick(item);

        // Refresh the previously selected item, if any
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }

    private void enrollCardChecked(View v, Card item, int position) {
        // v is the clicked CheckBox itself, and findViewById on a view returns that view when its
        // id matches, so this reads the box's new checked state.
        item.enrollCard = ((CheckBox) v.findViewById(R.id.cbEnroll)).isChecked();
    }
}
