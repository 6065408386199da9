// Stand-in for the Mapbox navigation library's location engine provider.
package com.mapbox.services.android.navigation.v5.location.engine;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationEngineProvider {

    public static LocationEngine getBestLocationEngine(Context context) {
        return new LocationEngine((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** GPS fixes from Android's LocationManager, each one delivered on the main thread. */
    public static class LocationEngine {
        private final LocationManager locationManager;

        LocationEngine(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        public void requestLocationUpdates(LocationListener listener) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(LocationListener listener) {
            locationManager.removeUpdates(listener);
        }
    }
}
