/*
 * Stand-in for Google Play services' fused-location LocationListener.
 */
package com.google.android.gms.location;

public interface LocationListener {
    void onLocationChanged(android.location.Location location);
}
