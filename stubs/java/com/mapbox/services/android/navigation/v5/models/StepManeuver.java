// Stand-in for the Mapbox navigation library's step maneuver model.
package com.mapbox.services.android.navigation.v5.models;

/**
 * Plain Gson names these rawLocation, bearingBefore and bearingAfter, not the library's location,
 * bearing_before and bearing_after keys.
 */
public class StepManeuver {
    private String instruction;
    private String type;
    private double[] rawLocation;   // {longitude, latitude}
    private double bearingBefore;
    private double bearingAfter;

    public static Builder builder() {
        return new Builder();
    }

    public String instruction() {
        return instruction;
    }

    public String type() {
        return type;
    }

    public double[] rawLocation() {
        return rawLocation;
    }

    public static class Builder {
        private final StepManeuver v = new StepManeuver();

        public Builder instruction(String instruction) { v.instruction = instruction; return this; }
        public Builder type(String type) { v.type = type; return this; }
        public Builder rawLocation(double[] rawLocation) { v.rawLocation = rawLocation; return this; }
        public Builder bearingBefore(double bearingBefore) { v.bearingBefore = bearingBefore; return this; }
        public Builder bearingAfter(double bearingAfter) { v.bearingAfter = bearingAfter; return this; }
        public StepManeuver build() { return v; }
    }
}
