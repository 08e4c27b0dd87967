/*
 * Stand-in for Google Play services' LocationServices. The fused provider lives in the Play
 * services app, which no host here has, so FusedLocationApi hands on the platform LocationManager's
 * GPS fixes to the app's LocationListener, on the main looper, until removed or disconnected.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Each app listener gets its own platform forwarder, kept in a map so that a later removal, or a
 * disconnect of the client, can unregister it.
 */
public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

        @SuppressLint("MissingPermission")
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
                public void onStatusChanged(String provider, int status, Bundle extras) { }
                public void onProviderEnabled(String provider) { }
                public void onProviderDisabled(String provider) { }
            };
            removeLocationUpdates(client, listener);
            forwarders.put(listener, forwarder);
            // The LocationRequest argument is ignored here: fixes come from GPS with no minimum
            // time or distance, unlike the fused provider, which follows the request's priority
            // and intervals.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, forwarder, Looper.getMainLooper());
            client.addOnDisconnect(new Runnable() {
                public void run() { removeLocationUpdates(client, listener); }
            });
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forwarder);
            }
        }
    }
}
