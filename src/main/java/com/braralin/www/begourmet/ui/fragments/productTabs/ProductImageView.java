/*
 * Shows one image full screen in a zoomable TouchImageView loaded by Picasso. The caller has to
 * set the public imagePath before the view is created, because onViewCreated reads it once. While
 * loading, the progress animation is shown; a failed load shows the restaurant drawable.
 */
package com.braralin.www.begourmet.ui.fragments.productTabs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.ui.components.TouchImageView;
import com.squareup.picasso.Picasso;

public class ProductImageView extends Fragment
{

    public String imagePath;// Passed image
    private User user;
    private Resources res;
    private Context context;

    private View view;
    private TouchImageView imgDisplay;

    /**
     * The empty constructor lets the system re-create the fragment; the other one only stores a
     * context.
     */
    public ProductImageView()
    { }

    public ProductImageView(Context context)
    {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        res = this.getResources();

        view = inflater.inflate(R.layout.item_image_slider_fullscreen, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        imgDisplay = view.findViewById(R.id.imgDisplay);
        // Loads asynchronously, and Picasso places the result into imgDisplay once it arrives.
        Picasso.get().load(imagePath)
                .error(R.drawable.restaurant)
                .placeholder(R.drawable.progress_animation)
                .into(imgDisplay);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
