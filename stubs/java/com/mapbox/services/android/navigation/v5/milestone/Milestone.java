// Stand-in for the Mapbox navigation library's milestone.
package com.mapbox.services.android.navigation.v5.milestone;

public class Milestone {
    private final int identifier;

    public Milestone(int identifier) {
        this.identifier = identifier;
    }

    public int getIdentifier() {
        return identifier;
    }
}
