// Stand-in for the Mapbox navigation library's banner instruction model.
package com.mapbox.services.android.navigation.v5.models;

public class BannerInstructions {
    private double distanceAlongGeometry;   // metres before the step's end at which the banner shows
    private BannerText primary;

    public static Builder builder() {
        return new Builder();
    }

    public double distanceAlongGeometry() {
        return distanceAlongGeometry;
    }

    public BannerText primary() {
        return primary;
    }

    public static class Builder {
        private final BannerInstructions v = new BannerInstructions();

        public Builder distanceAlongGeometry(double distance) { v.distanceAlongGeometry = distance; return this; }
        public Builder primary(BannerText primary) { v.primary = primary; return this; }
        public BannerInstructions build() { return v; }
    }
}
