/*
 * Checks three small pieces of the app under Robolectric: the OkHttp interceptors that refuse
 * requests offline and stamp a User-Agent, the six-digit rule of the OTP field, and how geocoded
 * addresses reach a main-looper Handler. The network test builds a client whose last interceptor
 * answers every request itself, so no socket is opened and the body it returns is the User-Agent
 * header that reached it. Connectivity is switched off through the shadow ConnectivityManager only
 * after the online call, so the two checks must run in that order. The address test polls the main
 * looper because the result is posted from another thread.
 */
package com.braralin.www.begourmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braralin.www.begourmet.api.NetworkConnectionInterceptor;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.UserAgentInterceptor;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.components.EditTextOtp;
import com.braralin.www.begourmet.utils.LocationAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkOtpAndAddressTest {

    /**
     * Shared by all tests in this class; Robolectric gives each test method a new application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Interceptors as RetrofitClient chains them, ending in a server that echoes the User-Agent. */
    private Response call() throws Exception {
        // Interceptors run in the order they are added, so the connectivity check comes first and
        // an offline call throws before the User-Agent is set. The lambda never calls
        // chain.proceed, so every request ends there with a 200 response.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new NetworkConnectionInterceptor(context))
                .addInterceptor(new UserAgentInterceptor("com.braralin.www.begourmet", "2.1"))
                .addInterceptor(chain -> new Response.Builder().request(chain.request())
                        .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(null, chain.request().header("User-Agent")))
                        .build())
                .build();
        // The URL is needed only to build a Request, because the last interceptor answers without
        // looking at it.
        return client.newCall(new Request.Builder().url("http://localhost/location").build()).execute();
    }

    @Test
    public void requestsFailAsNoConnectivityOfflineAndCarryTheUserAgentOnline() throws Exception {
        // The echoed body shows how the interceptor joins its two constructor arguments, with a
        // slash between them.
        assertEquals("com.braralin.www.begourmet/2.1", call().body().string());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the connectivity interceptor treat the device as
        // offline. A synchronous execute runs the interceptors on the calling thread, so the
        // exception reaches assertThrows directly.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertThrows(NoConnectivityException.class, this::call);
    }

    @Test
    public void otpIsValidOnlyWithSixDigits() {
        EditTextOtp otp = new EditTextOtp(context);
        // Five digits fail on length and "12a456" fails on its letter, so only the last value is
        // valid. getOtp returns it unchanged.
        otp.setOtp("12345");
        assertFalse(otp.isValid());
        otp.setOtp("12a456");
        assertFalse(otp.isValid());
        otp.setOtp("123456");
        assertTrue(otp.isValid());
        assertEquals("123456", otp.getOtp());
    }

    @Test
    public void geocodedListReachesTheHandlerUnderAddressList() throws Exception {
        List<Object> received = new ArrayList<>();
        // handleMessage runs only when the main looper is idled in the loop below, not on the
        // lookup thread.
        new LocationAddress().getAddressFromLocation(38.7, -9.1, context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The result travels in the message Bundle as a binder under "addressList".
                // Casting it to ObjectWrapperForBinder and calling getData gives back the object
                // itself, without parceling.
                received.add(((ObjectWrapperForBinder) message.getData().getBinder("addressList")).getData());
            }
        });
        // The lookup runs on its own thread and posts to the main looper.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            // Up to 500 rounds of 10 ms, about five seconds in all. Each sleep gives the lookup
            // thread time to post, and idleMainLooper then delivers what was posted. The loop ends
            // as soon as one result has arrived.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        // Robolectric's geocoder knows no addresses, so the list comes back empty but present.
        assertEquals(1, received.size());
        // Only the type is checked, because the list is expected to be empty here.
        assertTrue(received.get(0) instanceof List);
    }
}
