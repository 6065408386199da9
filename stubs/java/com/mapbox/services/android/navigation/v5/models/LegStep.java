// Stand-in for the Mapbox navigation library's route step model.
package com.mapbox.services.android.navigation.v5.models;

import java.util.List;

/**
 * Only geometry, maneuver and bannerInstructions can be read back here, whereas the library's step
 * has a getter for each field it builds.
 */
public class LegStep {
    private String name;
    private double distance;
    private double duration;
    private double weight;
    private String mode;
    private List<StepIntersection> intersections;
    private String geometry;
    private StepManeuver maneuver;
    private List<VoiceInstructions> voiceInstructions;
    private List<BannerInstructions> bannerInstructions;

    public static Builder builder() {
        return new Builder();
    }

    public String geometry() {
        return geometry;
    }

    public StepManeuver maneuver() {
        return maneuver;
    }

    public List<BannerInstructions> bannerInstructions() {
        return bannerInstructions;
    }

    public static class Builder {
        private final LegStep v = new LegStep();

        public Builder name(String name) { v.name = name; return this; }
        public Builder distance(double distance) { v.distance = distance; return this; }
        public Builder duration(double duration) { v.duration = duration; return this; }
        public Builder weight(double weight) { v.weight = weight; return this; }
        public Builder mode(String mode) { v.mode = mode; return this; }
        public Builder intersections(List<StepIntersection> intersections) { v.intersections = intersections; return this; }
        public Builder geometry(String geometry) { v.geometry = geometry; return this; }
        public Builder maneuver(StepManeuver maneuver) { v.maneuver = maneuver; return this; }
        public Builder voiceInstructions(List<VoiceInstructions> voiceInstructions) { v.voiceInstructions = voiceInstructions; return this; }
        public Builder bannerInstructions(List<BannerInstructions> bannerInstructions) { v.bannerInstructions = bannerInstructions; return this; }
        public LegStep build() { return v; }
    }
}
