/*
 * Builds and caches one Retrofit instance for the process, using Gson conversion and an OkHttp
 * client with timeouts, cookies and interceptors. The first call to either getClient overload
 * creates it. Every later call returns that instance and ignores the arguments passed, so the
 * first caller's timeouts stay in effect.
 */
package com.braralin.www.begourmet.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.braralin.www.begourmet.R;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {


    private static Retrofit retrofit = null;

    public static Retrofit getClient(Context context) {
       // Default timeouts: 60 s connect, 60 s write, 15 s read.
       return getClient(context, 60,60,15);
    }

    public static  Retrofit getClient(Context context, int connectionTimeout, int writeTimeout, int readTimeout) {

        if (retrofit == null) {
            CookieManager cookieManager = new CookieManager();
            // ACCEPT_ALL stores every server cookie in this in-memory CookieManager, and
            // JavaNetCookieJar sends them back on later requests.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Full request and response bodies are logged only in debuggable builds; otherwise
            // logging is off.
            boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            interceptor.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            OkHttpClient.Builder b = new OkHttpClient.Builder()
                    .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .addInterceptor(new NetworkConnectionInterceptor(context))
                    .cookieJar(new JavaNetCookieJar(cookieManager));

            PackageInfo packageInfo = getVersion(context);

            // Empty strings stand in when package info can't be read, so the user-agent
            // interceptor never gets null.
            String packageName = "";
            String versionName = "";

            if (packageInfo != null) {
                if (packageInfo.packageName != null)
                    packageName = packageInfo.packageName;

                if (packageInfo.versionName != null)
                    versionName = packageInfo.versionName;
            }

            b.addInterceptor(new UserAgentInterceptor(packageName, versionName));
            // Application interceptors run in the order added, so logging sees each request after
            // the other two have run.
            b.addInterceptor(interceptor);
            retrofit = new Retrofit.Builder()
                    .baseUrl(context.getResources().getString(R.string.ApiURL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(b.build())
                    .build();
        }
        return retrofit;
    }

    /**
     * Returns null when the package manager can't find this app's own package.
     */
    private static PackageInfo getVersion(Context context)
    {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return  packageInfo;
    }

}
