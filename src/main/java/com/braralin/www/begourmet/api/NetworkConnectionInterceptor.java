/*
 * An OkHttp interceptor that checks the active network through ConnectivityManager before each
 * request. It either throws or passes the unchanged request down the chain.
 */
package com.braralin.www.begourmet.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails a request with NoConnectivityException before it is sent when the device has no
 * connected network, so callers can tell "offline" apart from other failures in onFailure.
 */
public class NetworkConnectionInterceptor implements Interceptor {

    private final Context mContext;

    public NetworkConnectionInterceptor(Context context) {
        // The client is shared for the whole process, so it keeps the application context only.
        mContext = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!isConnected()) {
            throw new NoConnectivityException();
        }
        // Only the connected state is checked. A network that is connected but cannot reach the
        // server still proceeds and fails later in the chain.
        return chain.proceed(chain.request());
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, and so does one that exists but
        // is not yet connected.
        return netInfo != null && netInfo.isConnected();
    }
}
