// Stand-in for the Mapbox navigation library's route progress.
package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.services.android.navigation.v5.models.LegStep;

public class RouteProgress {
    private final int remainingWaypoints;
    private final double distanceRemaining;
    private final LegProgress legProgress;

    /** remainingWaypoints counts the legs left, the current one included; distances are in metres. */
    public RouteProgress(int remainingWaypoints, double distanceRemaining, LegStep currentStep, double legDistanceRemaining) {
        this.remainingWaypoints = remainingWaypoints;
        this.distanceRemaining = distanceRemaining;
        this.legProgress = new LegProgress(currentStep, legDistanceRemaining);
    }

    public int remainingWaypoints() {
        return remainingWaypoints;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }

    /**
     * Unlike the library, which returns a top-level RouteLegProgress here, this returns the nested
     * LegProgress, so code naming that type compiles only against this stub.
     */
    public LegProgress currentLegProgress() {
        return legProgress;
    }

    public static class LegProgress {
        private final LegStep currentStep;
        private final double distanceRemaining;

        LegProgress(LegStep currentStep, double distanceRemaining) {
            this.currentStep = currentStep;
            this.distanceRemaining = distanceRemaining;
        }

        public LegStep currentStep() {
            return currentStep;
        }

        public double distanceRemaining() {
            return distanceRemaining;
        }
    }
}
