/*
 * Asks the Google Maps distance service, through the Retrofit GoogleMapsClient, for the distance
 * between two coordinates. The distance is passed to the listener asynchronously.
 */
package com.braralin.www.begourmet.utils;

import android.content.Context;
import android.util.Base64;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.interfaces.BaseListener;
import com.braralin.www.begourmet.api.interfaces.GoogleMapsClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoogleApi {
    private static final String TAG="GoogleApi";


    /**
     * Each coordinate pair is joined by string concatenation, so a null Double becomes "null" in
     * the request. The listener is not called when the body is null or the call fails.
     */
    public static void getDistanceInfo(final Context ctx, Double originLat, Double originLong, Double destLat, Double destLong , final BaseListener listener)
    {
        Map params = new HashMap<String,  Object>();
        params.put("units", "metrics");
        params.put("origins", originLat+","+originLong);
        params.put("destinations", destLat + ","+destLong);

        RetrofitClient client = new RetrofitClient();
        Call<Object> call = client.getClient(ctx).create(GoogleMapsClient.class).GetDistanceInfo(params, getApiKey(ctx));
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

                if(response.body() != null)
                {
                    JSONObject obj = Util.convertToJSONObject(response.body());
                    Double meters = null;

                    if(obj != null)
                    {
                        try {
                            // Reads rows[0].elements[0].distance.value. A missing key raises
                            // JSONException, which is printed, and meters stays null.
                            meters = (Double)obj.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance").get("value");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if(listener != null)
                    {
                        // distance in kilometres
                        listener.onSuccess(meters != null ? meters.floatValue() / 1000 : null);
                    }
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
            }
        });
    }

    public  static  String getApiKey(Context ctx)
    {
        // Joins four string resources in order and Base64-decodes the result twice with DEFAULT
        // flags.
        return new String(Base64.decode(Base64.decode(ctx.getString(R.string.googleApiKey1)+ctx.getString(R.string.googleApiKey2)+ ctx.getString(R.string.googleApiKey3)+ ctx.getString(R.string.googleApiKey4),0),0));
    }
}
