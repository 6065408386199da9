// Stand-in for the Mapbox navigation library's voice instruction model.
package com.mapbox.services.android.navigation.v5.models;

/**
 * Nothing set here can be read back; the library's model has getters.
 */
public class VoiceInstructions {
    private String announcement;
    private double distanceAlongGeometry;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final VoiceInstructions v = new VoiceInstructions();

        public Builder announcement(String announcement) { v.announcement = announcement; return this; }
        public Builder distanceAlongGeometry(double distance) { v.distanceAlongGeometry = distance; return this; }
        public VoiceInstructions build() { return v; }
    }
}
