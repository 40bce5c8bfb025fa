/*
 * Shows a list of ReviewItem entries in review_row rows, each with an avatar image, user name,
 * title, description text and star rating. onCreateViewHolder inflates the row and the ViewHolder
 * caches its views, then onBindViewHolder fills them from the item at that position.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.ReviewItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder>  {

    private Resources res;
    private ArrayList<ReviewItem> reviewItems;

    /**
     * Only the context's resources are kept; the list is held by reference and not copied.
     */
    public ReviewAdapter(Context context, ArrayList<ReviewItem> reviewItems) {
        this.reviewItems = reviewItems;
        res=context.getResources();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_row, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // getInitials is loaded by Picasso as an image source, cropped to fill the view, with a
        // spinner while loading and ic_logo on error; a null value shows ic_logo directly.
        if(reviewItems.get(position).getInitials()!=null){
            Picasso.get()
                    .load(reviewItems.get(position).getInitials())
                    .fit()
                    .centerCrop()
                    .error(R.drawable.ic_logo)
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.initials);
        }
        else {
            Picasso.get()
                    .load(R.drawable.ic_logo)
                    .fit()
                    .into(holder.initials);
        }
        // Each field is read from the list at this position at bind time, so edits to the list
        // show after the adapter is notified.
        holder.name.setText(reviewItems.get(position).getName());
        holder.description.setText(reviewItems.get(position).getDescription());
        holder.rating.setRating(reviewItems.get(position).getRating());
        holder.title.setText(reviewItems.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return reviewItems.size();
    }

    /**
     * Caches the five row views so binds skip repeated findViewById lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView initials;
        private TextView name;
        private TextView description;
        private RatingBar rating;
        private TextView title;

        ViewHolder(View view) {
            super(view);
            initials = view.findViewById(R.id.ivInitials);
            name = view.findViewById(R.id.tvUserName);
            description = view.findViewById(R.id.tvDescription);
            rating = view.findViewById(R.id.rbProduct);
            title = view.findViewById(R.id.tvTitle);
        }
    }
}
