/*
 * Shows one image full screen, loading the URL or path from the "path" extra with Picasso and
 * showing the restaurant drawable if the load fails; the close button finishes the activity.
 */
package com.braralin.www.begourmet.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;
import com.squareup.picasso.Picasso;

public class ImageDetail extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        String path = getIntent().getStringExtra("path");

        ImageView ivPhoto = findViewById(R.id.ivPhoto);
        Picasso.get().load(path)
                .error(R.drawable.restaurant)
                .placeholder(R.drawable.progress_animation)
                .into(ivPhoto);
        RelativeLayout btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> finish());
    }
}
