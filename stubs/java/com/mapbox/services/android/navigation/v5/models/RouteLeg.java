// Stand-in for the Mapbox navigation library's route leg model.
package com.mapbox.services.android.navigation.v5.models;

import java.util.List;

/**
 * Only distance and steps are readable; the library also returns duration and summary.
 */
public class RouteLeg {
    private double distance;
    private double duration;
    private List<LegStep> steps;
    private String summary;

    public static Builder builder() {
        return new Builder();
    }

    public double distance() {
        return distance;
    }

    public List<LegStep> steps() {
        return steps;
    }

    public static class Builder {
        private final RouteLeg v = new RouteLeg();

        public Builder distance(double distance) { v.distance = distance; return this; }
        public Builder duration(double duration) { v.duration = duration; return this; }
        public Builder steps(List<LegStep> steps) { v.steps = steps; return this; }
        public Builder summary(String summary) { v.summary = summary; return this; }
        public RouteLeg build() { return v; }
    }
}
