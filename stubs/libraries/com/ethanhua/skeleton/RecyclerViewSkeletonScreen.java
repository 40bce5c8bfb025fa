/*
 * Stand-in for the unpublished com.ethanhua:skeleton library: while shown, the RecyclerView holds
 * count placeholder rows of the given layout (shimmering through Facebook's Shimmer when asked);
 * hide() gives the RecyclerView back its real adapter.
 */
package com.ethanhua.skeleton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;

/**
 * Shimmer, layout row and count all come from the Builder, but there is no color option, unlike
 * the library's builder, which also takes a shimmer color.
 */
public class RecyclerViewSkeletonScreen implements SkeletonScreen {

    private final Builder builder;

    private RecyclerViewSkeletonScreen(Builder builder) {
        this.builder = builder;
    }

    /**
     * This show() is package-private and is reached only through Builder.show(), whereas the
     * library's show() is public.
     */
    void show() {
        builder.recyclerView.setAdapter(new PlaceholderAdapter(builder));
        builder.recyclerView.suppressLayout(builder.frozen);
    }

    @Override
    public void hide() {
        builder.recyclerView.suppressLayout(false);
        builder.recyclerView.setAdapter(builder.actualAdapter);
    }

    public static class Builder {
        private final RecyclerView recyclerView;
        private RecyclerView.Adapter actualAdapter;
        private boolean shimmer = true;
        private int angle = 20;
        private boolean frozen = true;
        private int duration = 1000;
        private int count = 10;
        /**
         * This stays 0 until load() is called, so a screen built without load() has no row layout
         * to inflate; the library falls back to its own default skeleton row.
         */
        private int layoutRes;

        public Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public Builder adapter(RecyclerView.Adapter adapter) {
            this.actualAdapter = adapter;
            return this;
        }

        public Builder shimmer(boolean shimmer) {
            this.shimmer = shimmer;
            return this;
        }

        public Builder angle(int angle) {
            this.angle = angle;
            return this;
        }

        public Builder frozen(boolean frozen) {
            this.frozen = frozen;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder load(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public RecyclerViewSkeletonScreen show() {
            RecyclerViewSkeletonScreen screen = new RecyclerViewSkeletonScreen(this);
            screen.show();
            return screen;
        }
    }

    private static class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Builder builder;

        PlaceholderAdapter(Builder builder) {
            this.builder = builder;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(builder.layoutRes, parent, false);
            if (builder.shimmer) {
                ShimmerFrameLayout shimmerLayout = new ShimmerFrameLayout(parent.getContext());
                shimmerLayout.setLayoutParams(row.getLayoutParams());
                shimmerLayout.addView(row);
                // The shimmer here is an alpha highlight with a fixed look, whereas the library
                // shimmers in a color the builder can set.
                shimmerLayout.setShimmer(new Shimmer.AlphaHighlightBuilder()
                        .setDuration(builder.duration)
                        .setTilt(builder.angle)
                        .build());
                row = shimmerLayout;
            }
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder.itemView instanceof ShimmerFrameLayout) {
                ((ShimmerFrameLayout) holder.itemView).startShimmer();
            }
        }

        @Override
        public int getItemCount() {
            return builder.count;
        }
    }
}
