/*
 * Shows the receipt layout; it holds no state, reads no extras and sets no handlers.
 */
package com.braralin.www.begourmet.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;

public class Receipt extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);


    }
}
