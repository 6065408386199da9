// Stand-in for the Mapbox navigation library's route request: a Mapbox Directions call.
package com.mapbox.services.android.navigation.ui.v5.route;

import android.content.Context;

import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.MapboxDirections;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.geojson.Point;

import retrofit2.Callback;

public class NavigationRoute {
    private final MapboxDirections directions;

    private NavigationRoute(MapboxDirections directions) {
        this.directions = directions;
    }

    /**
     * The context is ignored in this stub. The library's builder uses it to set the route's
     * language and voice units from the device locale.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public void getRoute(Callback<DirectionsResponse> callback) {
        directions.enqueueCall(callback);
    }

    public static class Builder {
        private final MapboxDirections.Builder directions = MapboxDirections.builder()
                .profile(DirectionsCriteria.PROFILE_DRIVING)
                .geometries(DirectionsCriteria.GEOMETRY_POLYLINE6)
                .overview(DirectionsCriteria.OVERVIEW_FULL)
                .steps(true)
                .voiceInstructions(true)
                .bannerInstructions(true);

        public Builder accessToken(String accessToken) { directions.accessToken(accessToken); return this; }
        public Builder clientAppName(String clientAppName) { directions.clientAppName(clientAppName); return this; }
        public Builder origin(Point origin) { directions.origin(origin); return this; }
        public Builder addWaypoint(Point waypoint) { directions.addWaypoint(waypoint); return this; }
        public Builder destination(Point destination) { directions.destination(destination); return this; }
        public NavigationRoute build() { return new NavigationRoute(directions.build()); }
    }
}
