/*
 * Feeds an image slider with a list of string sources. Each source is shown as a bundled progress
 * animation, a Lottie animation loaded from a URL, or an image loaded with Glide. Callers replace,
 * add or remove sources, and each change calls notifyDataSetChanged, so the whole slider is
 * redrawn. showProgress(true) swaps the content for a single loading slide until renewItems
 * supplies real sources.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.braralin.www.begourmet.R;
import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {

    private Context context;
    /**
     * Starts empty, so getCount returns zero until items are supplied; renewItems replaces this
     * reference with the caller's list instead of copying it.
     */
    private List<String> mSliderItems = new ArrayList<>();
    /**
     * A marker entry that onBindViewHolder compares against to draw the progress drawable instead
     * of loading a source.
     */
    private final String progress_animation_tag ="PROGRESS_ANIMATION";

    public SliderAdapter(Context context) {
        this.context = context;
    }

    public void renewItems(List<String> sliderItems) {
        mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    /**
     * Removes by index, so later items shift down one place; an index outside the list makes
     * remove throw.
     */
    public void deleteItem(int position) {
        this.mSliderItems.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(String sliderItem) {
        this.mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_item, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, int position) {
        String item = mSliderItems.get(position);
        // Sources ending in ".json" are played as Lottie animations from that URL; anything else
        // goes to Glide fitted to the view, for example "a/b.png" loads as an image.
        if(item.equals(progress_animation_tag)) {
            Glide.with(viewHolder.itemView)
                    .load(R.drawable.progress_animation)
                    .fitCenter()
                    .into(viewHolder.imageViewBackground);
        }
        else {
            if (item != null && item.endsWith(".json")) {
                viewHolder.imageViewBackground.setAnimationFromUrl(item);
                viewHolder.imageViewBackground.playAnimation();
            } else {
                Glide.with(viewHolder.itemView)
                        .load(item)
                        .fitCenter()
                        .into(viewHolder.imageViewBackground);
            }
        }
    }

    @Override
    public int getCount() {
        return mSliderItems.size();
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        LottieAnimationView imageViewBackground;
        View itemView;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.imageViewBackground);
            this.itemView = itemView;
        }
    }
    /**
     * Only true has an effect; showProgress(false) leaves the current items, including a previous
     * progress slide, in place until renewItems is called.
     */
    public void showProgress(boolean show) {
        if(show){
            List<String> urls = new ArrayList<>();
            urls.add(progress_animation_tag);
            renewItems(urls);
        }
    }
}
