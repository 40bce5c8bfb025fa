/*
 * Lets the user set a search distance with a slider and shows the stored location address. The
 * slider works in a 0 to 1 position, which is saved under "distance" in the default shared
 * preferences on every move and shown in its bubble as a whole distance between the min and max
 * resources. The address is read from Session in onResume, so it refreshes each time the screen
 * returns.
 */
package com.braralin.www.begourmet.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.ramotion.fluidslider.FluidSlider;

import kotlin.Unit;

public class Settings extends AppCompatActivity {
    /**
     * Activity responsible for settings.
     * This class contains settings such as the distance range and shows the current location address.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Session session = new Session(this);
        int maxDistance = getResources().getInteger(R.integer.max_distance);
        int minDistance = getResources().getInteger(R.integer.min_distance);
        // e.g. min 1 and max 51 give range 50, so position 0.5 shows 1 + 50 × 0.5 = 26.
        int range = maxDistance - minDistance;
        FluidSlider slider = findViewById(R.id.fluidSlider);
        // Kotlin listener lambdas must return a value, so these no-op listeners return
        // Unit.INSTANCE.
        slider.setBeginTrackingListener(() -> Unit.INSTANCE);
        slider.setEndTrackingListener(() -> Unit.INSTANCE);
        slider.setPositionListener(pos -> {
            String text = String.valueOf((int) (minDistance + range * pos));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The raw position is stored rather than the distance, so readers must map it with the
            // same min and max.
            prefs.edit().putFloat("distance", pos).apply();
            slider.setBubbleText(text);
            return Unit.INSTANCE;
        });

        // Only a missing value falls back to the default, so a slider left at the far left keeps
        // its position on the next visit.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains("distance")) {
            slider.setPosition(PreferenceManager.getDefaultSharedPreferences(this).getFloat("distance", 0));
        } else {
            // The first-visit position is default divided by max; e.g. default 10 and max 50 give
            // 0.2.
            slider.setPosition((float) getResources().getInteger(R.integer.default_distance) / (getResources().getInteger(R.integer.max_distance) * 1.0f));
        }

        // Empty start and end texts leave the slider's end labels blank.
        slider.setStartText("");
        slider.setEndText("");

        Button back = findViewById(R.id.btnBack);
        back.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Session session = new Session(this);
        TextView tvLocationAddress = findViewById(R.id.tvLocation);
        // With no stored address the layout's own text for the field stays as it is.
        if (session.getLocationAddress() != null && !session.getLocationAddress().equals("")) {
            tvLocationAddress.setText(session.getLocationAddress());
        }
    }

}
