/*
 * Sets up one test's run of the app. The constructor binds a fresh ApiServer on its default port,
 * installs the manifest's content providers and resumes the process lifecycle. startAs opens the
 * splash screen, signed in or as a guest, and follow steps to each next screen. waitFor is the
 * shared wait: it idles the main looper, checks a condition and sleeps. A test should end with
 * stop, which waits for open OkHttp calls before closing the server.
 */
package com.braralin.www.begourmet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.User;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.ApiServer;

/** Runs the app as a user does: the stand-in server on ApiURL's port, screens started and followed. */
public class AppRun {
    static {
        // Retrofit hands answers to the main thread only on Dalvik, as on a device; Robolectric's JVM says otherwise.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * Each AppRun owns its own server, bound in the constructor and closed by stop.
     */
    public final ApiServer server = new ApiServer();

    public AppRun() {
        try {
            listen();
            installProviders();
            // The app is in the foreground while its screens run; the process lifecycle only ever
            // follows the sandbox's first application, so it is told so for each test.
            ((androidx.lifecycle.LifecycleRegistry) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle())
                    .handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME);
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked, so building the AppRun fails and the test
            // errors at once.
            throw new IllegalStateException(e);
        }
    }

    /** ApiURL names one port; another run on this machine may hold it for a while. */
    private void listen() throws Exception {
        // Binding is retried every 200 ms for up to 300000 ms (five minutes), about 1500 tries.
        // Only a BindException is retried; any other exception ends the constructor.
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                server.start(ApiServer.DEFAULT_PORT);
                return;
            } catch (java.net.BindException e) {
                // Once the deadline has passed, the last BindException is rethrown.
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Android creates the manifest's content providers when the app's process starts (Facebook's
     * and Firebase's initialisers, Picasso's, the lifecycle owner's); Robolectric leaves that to the test.
     */
    private static void installProviders() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        // Picasso keeps one instance bound to the first test's main thread; each test's app makes its own.
        java.lang.reflect.Field picasso = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // Both static caches are cleared before the loop below, so the providers it attaches set
        // up fresh state for this test's app.
        picasso.set(null, null);
        // FileProvider keeps its folders in a static cache; each test's app has its own.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Each provider is built with its public no-argument constructor, and attachInfo runs its
        // onCreate against this application.
        for (ProviderInfo provider : providers)
            ((ContentProvider) Class.forName(provider.name).getConstructor().newInstance()).attachInfo(app, provider);
    }

    /** Lets the app's calls still in flight end before the server does (their answers would reach the next test). */
    public void stop() {
        try {
            // The finally block stops the server even when callsEnd times out with an
            // AssertionError.
            callsEnd();
        } finally {
            server.stop();
        }
    }

    /** Waits until the app's calls in flight, and those their answers start, have ended. */
    public static void callsEnd() {
        // The count comes from the dispatcher of the app's own Retrofit client, so only calls made
        // through that client are awaited.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) com.braralin.www.begourmet.api.RetrofitClient.getClient(RuntimeEnvironment.getApplication()).callFactory()).dispatcher();
        // Idling the looper in the first pass delivers answers, and their callbacks may start new
        // calls. The second pass waits for those. A third round of calls is not awaited.
        for (int i = 0; i < 2; i++)
            waitFor(() -> calls.runningCallsCount() == 0);
    }

    /** Starts the app as a user does, signed in as the account (null: a guest), and returns the screen its start opens. */
    public Activity startAs(String account) {
        // Only create runs here, so the session can be written before start and resume let the
        // splash screen route the user.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).create();
        // A null account leaves the session untouched.
        if (account != null)
            signIn(splash.get(), account);
        splash.start().postCreate(null).resume().visible();
        return follow(splash.get());
    }

    /** Signs the stored user in on the server and keeps them in the app's session, as Login does. */
    public User signIn(android.content.Context context, String account) {
        User user = new Gson().fromJson(server.signIn(account), User.class);
        new Session(context).setUser(user);
        return user;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each poll first runs every queued main-thread task, which delivers callbacks that
            // network threads posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The condition is checked before the clock, so a condition that holds at the deadline
            // still passes. The limit is about 15 s, or roughly 750 polls.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another one, then starts that one as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        // A one-slot array lets the lambda below hand the intent back.
        Intent[] next = new Intent[1];
        // Intents for other apps (a settings screen, a browser) are Android's to hand on, not this app's screens.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        try {
            // The component's class name must load as an Activity on the test classpath.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            return start(type, next[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
