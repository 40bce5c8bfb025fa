/*
 * Application subclass that runs once per process before any activity starts. It sets up
 * analytics, clears two location flags from default shared preferences, and prepares the TLS
 * stack. It also holds a current Activity for code that reaches it through the application object.
 * That reference stays null until setCurrentActivity is called.
 */
package com.braralin.www.begourmet.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.braralin.www.begourmet.utils.FirebaseAnalyticsUtil;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class ApplicationContext extends MultiDexApplication {
    /**
     * Set and read only through the accessors below; nothing in this class clears it when that
     * activity finishes.
     */
    private Activity mCurrentActivity = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences prefs;


    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Context appContext = getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalyticsUtil.initialize(this);

        if (appContext != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Removing these keys on every process start resets both location flags, so any reader
            // finds them absent in each new session.
            prefs.edit().remove("locationPermissionActioned").commit();
            prefs.edit().remove("enableLocationActioned").commit();
        }

        try {
            // Updates the security provider through Google Play services, then builds a TLSv1.2
            // context with default key managers, trust managers and randomness; the engine it
            // creates is not kept.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext ;
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException
                | NoSuchAlgorithmException | KeyManagementException e) {
            // On any of these failures the stack trace is printed and startup continues with the
            // existing provider.
            e.printStackTrace();
        }
    }

    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }
}
