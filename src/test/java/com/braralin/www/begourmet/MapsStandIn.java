/*
 * Gives MapView a Robolectric shadow whose getMapAsync supplies a GoogleMap backed by dynamic
 * proxies. nothing builds these proxies recursively: every interface-typed result is a new proxy
 * with its own state map. In that map, an argument passed to a one-argument void method is stored
 * under its runtime class and returned by later calls declared to return that exact class. The map
 * reaches the callback through a post to the main looper, so it arrives only when that looper is
 * run.
 */
package com.braralin.www.begourmet;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google's map renderer, which can't run here (it lives in Play services): a map view
 * hands its callback a GoogleMap whose renderer draws nothing and answers every call with an empty
 * value, so the app's own code that places markers, moves the camera and listens for clicks runs.
 * Registered for every test in robolectric.properties.
 */
public class MapsStandIn {

    /**
     * A renderer object of the interface type: it keeps the last value of each kind it is handed
     * (a marker its position) and gives it back; every other call returns an empty value, or
     * another such object (a marker made from MarkerOptions starts at their position).
     */
    static Object nothing(Class<?> type, Map<Class<?>, Object> state) {
        // The proxy is defined in the interface's own class loader.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returns = method.getReturnType();
            // Equality is identity, so two proxies are equal only when they are the same object.
            if (method.getName().equals("equals") && args != null && args.length == 1)
                return proxy == args[0];
            // Arguments from java.* packages, such as String or Float, are not stored. Values are
            // keyed by runtime class, so a getter declared with a supertype will not find them.
            if (returns == void.class && args != null && args.length == 1 && args[0] != null && !args[0].getClass().getName().startsWith("java."))
                state.put(args[0].getClass(), args[0]);
            // True only when the single argument is this proxy. Every other boolean call answers
            // false.
            if (returns == boolean.class)
                // A marker's delegate compares itself with another through its one boolean method.
                return args != null && args.length == 1 && proxy == args[0];
            // The boxed zero must match the exact primitive type. A proxy that returns the wrong
            // wrapper causes a ClassCastException, and one that returns null causes a
            // NullPointerException.
            if (returns == int.class || returns == long.class || returns == short.class || returns == byte.class)
                return returns == long.class ? (Object) 0L : returns == int.class ? (Object) 0 : returns == short.class ? (Object) (short) 0 : (Object) (byte) 0;
            if (returns == float.class)
                return 0f;
            if (returns == double.class)
                return 0d;
            if (returns == VisibleRegion.class || returns == CameraPosition.class) {
                // The camera stands still at 0,0 and sees that point alone.
                LatLng still = new LatLng(0, 0);
                return returns == CameraPosition.class ? CameraPosition.fromLatLngZoom(still, 0)
                        : new VisibleRegion(still, still, still, still, new LatLngBounds(still, still));
            }
            // A stored value is served only after the fixed camera answers above.
            if (state.containsKey(returns))
                return state.get(returns);
            // Interfaces from java.* fall through to null.
            if (returns.isInterface() && !returns.getName().startsWith("java.")) {
                Map<Class<?>, Object> made = new HashMap<>();
                // For example, addMarker with options at 48.85, 2.35 returns a marker proxy whose
                // LatLng getter gives that point until a setter replaces it.
                for (Object arg : args == null ? new Object[0] : args)
                    if (arg instanceof MarkerOptions && ((MarkerOptions) arg).getPosition() != null)
                        made.put(LatLng.class, ((MarkerOptions) arg).getPosition());
                return nothing(returns, made);
            }
            // Every other object type answers null.
            return method.getName().equals("toString") ? "map stand-in" : null;
        });
    }

    @Implements(MapView.class)
    public static class ShadowMapView extends org.robolectric.shadows.ShadowViewGroup {
        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            BitmapDescriptorFactory.zza((com.google.android.gms.internal.maps.zze) nothing(com.google.android.gms.internal.maps.zze.class, new HashMap<>()));
            CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) nothing(ICameraUpdateFactoryDelegate.class, new HashMap<>()));
            // Each call starts from empty state, so every getMapAsync call gets a new map.
            GoogleMap map = new GoogleMap((IGoogleMapDelegate) nothing(IGoogleMapDelegate.class, new HashMap<>()));
            // The callback runs only when the main looper is idled, as AppRun.waitFor does.
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }
}
