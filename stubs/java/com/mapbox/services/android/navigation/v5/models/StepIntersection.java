// Stand-in for the Mapbox navigation library's step intersection model.
package com.mapbox.services.android.navigation.v5.models;

public class StepIntersection {
    private double[] rawLocation;   // {longitude, latitude}

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final StepIntersection v = new StepIntersection();

        public Builder rawLocation(double[] rawLocation) { v.rawLocation = rawLocation; return this; }
        public StepIntersection build() { return v; }
    }
}
