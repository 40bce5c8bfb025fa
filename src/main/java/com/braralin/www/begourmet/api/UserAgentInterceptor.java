/*
 * An OkHttp interceptor that builds the User-Agent string once in its constructor and sets it on a
 * copy of each outgoing request.
 */
package com.braralin.www.begourmet.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the app's package name and version name as the User-Agent of every request, for example
 * "com.braralin.www.begourmet/1.0".
 */
public class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor(String packageName, String versionName) {
        this.userAgent = packageName + "/" + versionName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent the request already carries rather than adding a second
        // one.
        Request request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
