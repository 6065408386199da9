// Stand-in for the Mapbox navigation library's options.
package com.mapbox.services.android.navigation.v5.navigation;

public class MapboxNavigationOptions {
    private boolean debugLoggingEnabled;
    private double minimumDistanceBeforeRerouting;      // metres off the route that make an off-route event

    public static Builder builder() {
        return new Builder();
    }

    public boolean isDebugLoggingEnabled() {
        return debugLoggingEnabled;
    }

    public double minimumDistanceBeforeRerouting() {
        return minimumDistanceBeforeRerouting;
    }

    public static class Builder {
        private final MapboxNavigationOptions v = new MapboxNavigationOptions();

        public Builder isDebugLoggingEnabled(boolean enabled) { v.debugLoggingEnabled = enabled; return this; }
        /**
         * Left unset, this stays 0, so any gap from the line counts as off route; the library's
         * default is not 0.
         */
        public Builder minimumDistanceBeforeRerouting(double metres) { v.minimumDistanceBeforeRerouting = metres; return this; }
        public MapboxNavigationOptions build() { return v; }
    }
}
