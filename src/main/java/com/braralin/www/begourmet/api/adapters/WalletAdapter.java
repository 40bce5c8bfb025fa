/*
 * Shows the user's wallets as cards with currency code, balance and currency icon, and keeps a
 * single selected card. A tap reports the wallet to mListener and moves the selection highlight by
 * redrawing only the old and new rows.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.Wallet;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.ViewHolder>  {

    private ArrayList<Wallet> walletItems = null;
    private Context context;
    private Resources res;
    private AlertDialog alertDialog;
    public OnObjectClickListener<Wallet> mListener;
    private User user;
    private Session session;
    /**
     * Position of the highlighted card; -1 means none is selected yet.
     */
    private int selectedPosition = -1;


    public WalletAdapter(Context cxt, ArrayList<Wallet> objects, OnObjectClickListener<Wallet> listener) {
        this.walletItems = objects;
        this.context = cxt;
        res = cxt.getResources();
        mListener = listener;
        session = new Session(context);
        user = session.getUser();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wallet_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Wallet item = walletItems.get(position);

        holder.tvCurrency.setText(item.currencyCode);
        // String.valueOf renders balanceValue in its default text form, without currency
        // formatting.
        holder.tvBalance.setText(String.valueOf(item.balanceValue));

        if (item.currencyCode != null && !item.currencyCode.equals("")) {

            // The icon URL is the ServerURL resource followed by images/currency/64x64/ and the
            // lower-cased code, so code EUR ends in eur.png. No slash is inserted, so the resource
            // value has to end with one. A failed load shows the wallet drawable, which is also
            // used when there is no code.
            Picasso.get().load( String.format("%simages/currency/64x64/%s.png", res.getString(R.string.ServerURL), item.currencyCode.toLowerCase())  )
                    .fit().centerCrop()
                    .error(R.drawable.walletpayment)
                    .into(holder.tvLogo);
        } else {

            Picasso.get().load( R.drawable.walletpayment)
                    .fit()
                    .into(holder.tvLogo);

        }

        // Both branches set the state because holders are recycled and could otherwise keep an
        // earlier card's highlight.
        if (selectedPosition == position){
            holder.ll_card.setSelected(true);
        }else{
            holder.ll_card.setSelected(false);
        }

        holder.relParent.setOnClickListener(v -> selectWallet(item, position));
    }

    @Override
    public int getItemCount() {
        return walletItems.size();
    }


    /**
     * The listener is called before the highlight moves. The previously selected row is redrawn to
     * clear it, then the new position is stored and redrawn; for example, moving from 2 to 5
     * rebinds rows 2 and 5 only.
     */
    private void selectWallet(final Wallet item, int position){

        mListener.onClick(item);

        if (selectedPosition != -1) notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(position);
    }

    /**
     * Holds the views of one wallet card, found once per inflated row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCurrency;
        private TextView tvBalance;
        private ImageView tvLogo;
        private LinearLayout ll_card;
        private Button btn_confirm;
        private RelativeLayout relParent;


        ViewHolder(View itemView) {
            super(itemView);
            tvCurrency = itemView.findViewById(R.id.tvCurrency);
            tvBalance = itemView.findViewById(R.id.tvBalance);
            tvLogo = itemView.findViewById(R.id.tvLogo);
            ll_card = itemView.findViewById(R.id.ll_card);
            relParent = itemView.findViewById(R.id.relParent);

        }
    }
}
