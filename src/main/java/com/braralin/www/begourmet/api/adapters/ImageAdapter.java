/*
 * Shows attachment images in cells, loading each one with Picasso, and opens a full-screen
 * Fresco-based viewer when an image is tapped. The public width, count and height fields can force
 * the cell size if they are set before holders are created.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Attachment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    /**
     * These are read only in onCreateViewHolder, so cells that are already built keep their size.
     */
    public int width = 0;
    public int count = 0;
    public int height = 0;
    private List<Attachment> galleryList;
    private List<String> listImages;
    private Context context;
    private Resources res;

    public ImageAdapter(Context context, List<Attachment> galleryList, List<String> listImages) {
        this.galleryList = galleryList;
        this.context = context;
        this.listImages = listImages;
        res = context.getResources();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView img;

        private ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            img = (ImageView) view.findViewById(R.id.img);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.celllayout, parent, false);
        // Each cell gets an equal share of the width: width 900 with count 3 makes 300-pixel
        // cells. Height is used when it is positive; otherwise the cell wraps its content. If
        // width or count is zero, the layout's own size stands.
        if (width > 0 && count > 0) {
            itemView.setLayoutParams(new RecyclerView.LayoutParams(width / count, height > 0 ? height : RecyclerView.LayoutParams.WRAP_CONTENT));
        }
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Attachment singleGallery = galleryList.get(position);
        viewHolder.title.setText(singleGallery.filePath);
        // The image is fitted and centre-cropped into the cell with corners rounded by the Dim5
        // dimension. A progress drawable shows while it loads and a fallback drawable shows on
        // failure.
        Picasso.get()
                .load(singleGallery.filePath)
                .fit()
                .centerCrop()
                .error(R.drawable.restaurant)
                .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim5), (int) res.getDimension(R.dimen.Dim5)))
                .placeholder(R.drawable.progress_animation)
                .into(viewHolder.img);

        // The viewer opened on tap draws with Fresco, which must be initialised before that viewer
        // is used.
        Fresco.initialize(context);
        // The viewer pages through listImages starting at this row's position, so listImages must
        // follow the same order as galleryList.
        viewHolder.img.setOnClickListener((View v) ->
                new ImageViewer.Builder<>(context, listImages)
                        .setStartPosition(position)
                        .show()
        );
    }

    @Override
    public int getItemCount() {
        return galleryList.size();
    }
}
