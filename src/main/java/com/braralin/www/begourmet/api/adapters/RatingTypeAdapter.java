/*
 * Shows rating categories, each with a title, description and star bar, and stores the chosen
 * stars in each Rating's value. The first time a Rating object is bound its value is set to 5,
 * later binds show the stored value, and the user's changes are written back through the bar's
 * listener. Callers read the results from getItems.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Rating;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class RatingTypeAdapter extends BaseAdapter<Rating, RatingTypeAdapter.MyViewHolder> {
    private AlertDialog alertDialog;
    /**
     * Rating objects that have already been bound once, compared by identity, so a new object with
     * equal fields still gets the 5-star default.
     */
    private final Set<Rating> initialised = Collections.newSetFromMap(new IdentityHashMap<Rating, Boolean>());

    class MyViewHolder extends RecyclerView.ViewHolder{
        private ImageView iv_logo;
        private TextView tv_title;
        private TextView tv_description;
        private RatingBar rbRating;

        MyViewHolder(View itemView) {
            super(itemView);
            iv_logo = (ImageView) itemView.findViewById(R.id.iv_logo);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_description = (TextView) itemView.findViewById(R.id.tv_description);
            rbRating = (RatingBar) itemView.findViewById(R.id.rbRating);
        }
    }
    public RatingTypeAdapter(List<Rating> listItems, Context cxt){
        super(listItems, cxt);
        setHasStableIds(true);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rating_type, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Rating item = listItems.get(position);
        holder.tv_title.setText(item.title);
        holder.tv_description.setText(item.description);
        // The first bind of an item sets the bar and item.value to 5; later binds show item.value.
        holder.rbRating.setOnRatingBarChangeListener(null);
        // add returns true only for an object not yet in the set, so the default applies once per
        // Rating object.
        if (initialised.add(item)) {
            holder.rbRating.setRating(5);
            item.value = holder.rbRating.getRating();
        } else {
            holder.rbRating.setRating(item.value);
        }
        // The listener is cleared before and set after the setRating above, so the programmatic
        // setRating reaches no item.
        holder.rbRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The listener writes to the Rating captured in this bind, so a recycled bar
                // updates only the row it now shows.
                item.value = rating;
            }
        });


    }

    /**
     * Returns the backing list itself, whose value fields hold the ratings chosen so far.
     */
    public List<Rating> getItems() {
        return listItems;
    }

    @Override
    protected boolean checkValidity(Rating ratingType) {
        return false;
    }

    @Override
    public boolean isValid() {
        // Any combination of ratings counts as valid.
        return true;
    }

    @Override
    protected void removeValidationMessage(Rating ratingType) {

    }
}
