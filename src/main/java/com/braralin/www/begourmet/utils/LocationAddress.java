/*
 * Runs one reverse-geocode lookup on a new thread per call and posts the outcome to the given
 * Handler, so the caller reads it on that handler's thread.
 */
package com.braralin.www.begourmet.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding off the main thread. The result always reaches the handler as a Message whose
 * data holds the binder "addressList" wrapping a List<Address>; the list is null when the lookup
 * fails.
 */
public class LocationAddress {
    private static final String TAG = "LocationAddress";

    public static void getAddressFromLocation(final double latitude, final double longitude, final Context context, final Handler handler) {
        // Geocoder lookups block, so they run off the caller's thread.
        new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List<Address> addressList = null;
                try {
                    // Callers use only the first address.
                    addressList = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException | IllegalArgumentException e) {
                    // A failure is only logged; the list stays null and is still posted, so
                    // receivers must check for null.
                    Log.e(TAG, "Unable to get the address of " + latitude + "," + longitude, e);
                }
                // obtain(handler) sets the message's target, which sendToTarget needs in order to
                // deliver it.
                Message message = Message.obtain(handler);
                Bundle bundle = new Bundle();
                bundle.putBinder("addressList", new ObjectWrapperForBinder(addressList));
                message.setData(bundle);
                message.sendToTarget();
            }
        }.start();
    }
}
