/*
 * Displays a QR code passed in as a base64 image string in the "image" extra, captioned "table @
 * restaurant" when both names are given.
 */
package com.braralin.www.begourmet.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;

public class QrCode extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        String qrImage = getIntent().getStringExtra("image");
        String table = getIntent().getStringExtra("table");
        String restaurant = getIntent().getStringExtra("restaurant");

        // Keeps only the text after the first comma, so "prefix,payload" becomes "payload". With
        // no comma, indexOf gives -1 and the whole string is kept.
        qrImage = qrImage.substring(qrImage.indexOf(",") + 1);
        byte[] decodedString = Base64.decode(qrImage, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        // decodeByteArray returns null when the bytes are not an image, which leaves the layout's
        // image in place.
        if(decodedByte != null){
            ImageView ivQrCode = (ImageView) findViewById(R.id.ivQrCode);
            ivQrCode.setImageBitmap(decodedByte);
        }

        TextView tvName = (TextView) findViewById(R.id.tvName);

        if(table != null && restaurant != null){
            tvName.setText(table + " @ " + restaurant);
        }
        else
            tvName.setText("Scan to add to the table!");
    }

    public void Close(View view) {
        finish();
    }
}
