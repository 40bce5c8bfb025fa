/*
 * Lists countries with title, region code, calling code and flag, and highlights the row the user
 * taps. A tap first passes the country to the OnObjectClickListener, then moves the highlight by
 * rebinding the old and new rows. The items and context are handed to BaseAdapter through the
 * constructor, and rows read them back from listItems. The validation hooks do no checking, and
 * isValid always returns true.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Presents items in the list.
 */
public class CountryAdapter extends BaseAdapter<Country, CountryAdapter.ViewHolder> {

    /**
     * The listener of on-click events.
     */
    public OnObjectClickListener<Country> mListener;

    /**
     * Position of the highlighted row; -1 means none, so no row is highlighted until the first
     * tap.
     */
    private int selectedPosition = -1;

    /**
     * Constructs an adapter for the provided items in a list.
     *
     * @param listItems The list of items we want to display.
     * @param context      The context.
     */
    public CountryAdapter(Context context, List<Country> listItems, OnObjectClickListener<Country> onClickListener) {
        super(listItems, context);
        mListener = onClickListener;
    }

    //The holder is needed since it stores the reference of every view, for updating while scroll, etc.
    //It needs to read XML layout.

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_country_phone, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Country item = listItems.get(position);
        // For example, title Spain with regionCode ES is shown as Spain (ES).
        holder.tvTitle.setText(String.format("%s (%s)", item.title, item.regionCode));
        holder.tvCallingCode.setText(String.valueOf(item.callingCode));

        // Image
        if (item.flag != null && !item.flag.equals("")) {
            Picasso.get()
                    .load(item.flag)
                    .error(R.drawable.ic_logo)
                    .into(holder.ivLogo);
        } else {
            // With no flag URL the ic_logo drawable is shown; it is also the error image when a
            // flag URL fails to load.
            Picasso.get()
                    .load(R.drawable.ic_logo)
                    .into(holder.ivLogo);
        }

        // Both branches are needed since holders are recycled, and a reused view would otherwise
        // keep an earlier highlight.
        if (selectedPosition == position) {
            holder.ll_card.setSelected(true);
        } else {
            holder.ll_card.setSelected(false);
        }

        // position is the one captured when this row was bound.
        holder.relParent.setOnClickListener(view -> selectCountry(item, position));
    }

    /**
     * Returns false for every item, and removeValidationMessage below does nothing.
     */
    @Override
    protected boolean checkValidity(Country item) {
        return false;
    }

    @Override
    protected void removeValidationMessage(Country item) {

    }

    /**
     * Provides reference for every view in one country item.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvCallingCode;
        private ImageView ivLogo;
        private LinearLayout ll_card;
        private RelativeLayout relParent;

        ViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvCallingCode = v.findViewById(R.id.tvCallingCode);
            ivLogo = v.findViewById(R.id.ivLogo);
            ll_card = v.findViewById(R.id.ll_card);
            relParent = v.findViewById(R.id.relParent);

        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public boolean isValid() {
        return true;
    }


    /**
     * mListener is called without a null check, so it must be set; it runs before the highlight
     * moves, and the old row is rebound only when one was highlighted.
     */
    private void selectCountry(Country item, int position) {

        mListener.onClick(item);
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }

        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }
}
