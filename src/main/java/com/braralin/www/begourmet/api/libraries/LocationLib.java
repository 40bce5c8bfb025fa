/*
 * Asks the server for the distance between two coordinate pairs and reports it asynchronously
 * through a BaseListener. The request sends authorization headers and a form with the source and
 * destination coordinates, and Retrofit queues it. The callback converts the untyped body to JSON,
 * reads its "distance" field and passes that value on divided by 1000.
 */
package com.braralin.www.begourmet.api.libraries;

import android.content.Context;

import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.interfaces.BaseListener;
import com.braralin.www.begourmet.api.interfaces.UtilClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationLib {
    /**
     * All four coordinates must be non-null, because each is turned into a string with toString.
     * The listener may be null, and then results are dropped.
     */
    public static void getDistanceInfo(Context cxt,
                                       Double orgLatitude, Double orgLongitude,
                                       Double destLatitude, Double destLongitude,
                                       BaseListener mListener)
    {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt);

        Map<String, String> form = new HashMap<>();
        form.put("unit", "metrics");
        form.put("sourceLatitude", orgLatitude.toString());
        form.put("sourceLongitude", orgLongitude.toString());
        form.put("destinationLatitude", destLatitude.toString());
        form.put("destinationLongitude", destLongitude.toString());

        UtilClient client = new RetrofitClient().getClient(cxt).create(UtilClient.class);

        Call<Object> req = client.GetDistanceInfo(headers, form);
        req.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // An empty body is reported to the listener as a failure.
                if (response.body() == null) {
                    if (mListener != null) mListener.onFailed(null);
                    return;
                }

                // The body is typed as Object, so it is converted to a JSONObject before its
                // fields can be read. If the conversion gives null, distance stays null.
                JSONObject data = Util.convertToJSONObject(response.body());
                Double distance = null;

                if (data != null)
                {
                    try {
                        // A missing "distance" key throws JSONException, which is printed and
                        // leaves distance null instead of failing the call.
                        distance = (Double) data.get("distance");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Success is reported even when no distance was read, with null as the value.
                // Otherwise the value is divided by 1000, so 2500 becomes 2.5.
                if (mListener != null) mListener.onSuccess(distance != null
                        ? distance.floatValue() / 1000F : null);
            }

            // A transport failure is reported to the listener as a failure.
            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                if (mListener != null) mListener.onFailed(null);
            }
        });
    }
}
