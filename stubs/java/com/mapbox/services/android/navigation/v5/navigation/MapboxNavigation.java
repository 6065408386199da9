// Stand-in for the Mapbox navigation library's engine: follows a route with GPS fixes.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.util.Log;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.services.android.navigation.v5.location.engine.LocationEngineProvider.LocationEngine;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.models.BannerInstructions;
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.v5.models.LegStep;
import com.mapbox.services.android.navigation.v5.models.RouteLeg;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

import java.util.ArrayList;
import java.util.List;

public class MapboxNavigation {
    private static final String TAG = "MapboxNavigation";
    private static final double STEP_END_DISTANCE = 20.0;              // metres before a step's end that count as its end
    private static final double METRES_PER_DEGREE = 6371008.8 * Math.PI / 180;
    private static final Milestone BANNER_MILESTONE = new Milestone(2);

    private final MapboxNavigationOptions options;
    private final LocationEngine locationEngine;
    private final LocationListener locationListener = this::onLocation;
    private final List<NavigationEventListener> navigationEventListeners = new ArrayList<>();
    private final List<MilestoneEventListener> milestoneEventListeners = new ArrayList<>();
    private final List<OffRouteListener> offRouteListeners = new ArrayList<>();
    private final List<ProgressChangeListener> progressChangeListeners = new ArrayList<>();

    private boolean running;
    private DirectionsRoute route;
    private List<List<List<Point>>> paths;      // per leg and step: the step's line up to the next maneuver
    private int legIndex;
    private int stepIndex;
    private boolean stepAnnounced;
    private boolean offRoute;

    /**
     * The context is not used, so no Android navigation service is started as in the library;
     * fixes arrive only through the given location engine.
     */
    public MapboxNavigation(Context context, MapboxNavigationOptions options, LocationEngine locationEngine) {
        this.options = options;
        this.locationEngine = locationEngine;
    }

    public void addNavigationEventListener(NavigationEventListener listener) {
        navigationEventListeners.add(listener);
    }

    public void addMilestoneEventListener(MilestoneEventListener listener) {
        milestoneEventListeners.add(listener);
    }

    public void addOffRouteListener(OffRouteListener listener) {
        offRouteListeners.add(listener);
    }

    public void addProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListeners.add(listener);
    }

    /** Follows the given route from its first step; a running navigation switches to it. */
    public void startNavigation(DirectionsRoute directionsRoute) {
        route = directionsRoute;
        paths = new ArrayList<>();
        for (RouteLeg leg : route.legs()) {
            List<List<Point>> legPaths = new ArrayList<>();
            for (LegStep step : leg.steps())
                legPaths.add(PolylineUtils.decode(step.geometry(), 6));
            paths.add(legPaths);
        }
        legIndex = 0;
        stepIndex = 0;
        stepAnnounced = false;
        offRoute = false;
        if (!running) {
            running = true;
            locationEngine.requestLocationUpdates(locationListener);
            for (NavigationEventListener listener : navigationEventListeners)
                listener.onRunning(true);
        }
    }

    public void stopNavigation() {
        if (!running)
            return;
        running = false;
        locationEngine.removeLocationUpdates(locationListener);
        for (NavigationEventListener listener : navigationEventListeners)
            listener.onRunning(false);
    }

    private void onLocation(Location location) {
        if (!running)
            return;
        double[] snap = snap(paths.get(legIndex).get(stepIndex), location);
        // Next step: the following one of the leg, else the first of the next leg.
        int nextLeg = stepIndex + 1 < paths.get(legIndex).size() ? legIndex : legIndex + 1;
        int nextStep = nextLeg == legIndex ? stepIndex + 1 : 0;
        if (nextLeg < paths.size()) {
            boolean stepEnd = stepAnnounced && length(paths.get(legIndex).get(stepIndex)) - snap[1] < STEP_END_DISTANCE;
            if (stepEnd || snap(paths.get(nextLeg).get(nextStep), location)[0] < snap[0]) {
                legIndex = nextLeg;
                stepIndex = nextStep;
                stepAnnounced = false;
                snap = snap(paths.get(legIndex).get(stepIndex), location);
            }
        }

        List<List<Point>> legPaths = paths.get(legIndex);
        double stepRemaining = Math.max(0, length(legPaths.get(stepIndex)) - snap[1]);
        double legRemaining = stepRemaining;
        for (int i = stepIndex + 1; i < legPaths.size(); i++)
            legRemaining += length(legPaths.get(i));
        double routeRemaining = legRemaining;
        for (int l = legIndex + 1; l < paths.size(); l++)
            for (List<Point> path : paths.get(l))
                routeRemaining += length(path);
        LegStep step = route.legs().get(legIndex).steps().get(stepIndex);
        RouteProgress progress = new RouteProgress(paths.size() - legIndex, routeRemaining, step, legRemaining);
        if (options.isDebugLoggingEnabled())
            Log.d(TAG, String.format("leg %d step %d: %.0f m off, %.0f m to step end, %.0f m to leg end, %.0f m to go",
                    legIndex, stepIndex, snap[0], stepRemaining, legRemaining, routeRemaining));

        for (ProgressChangeListener listener : progressChangeListeners)
            listener.onProgressChange(location, progress);

        // Only the first banner of each step becomes a milestone, once, when it comes within its
        // distance; voice instructions never do, unlike the library, whose milestones also carry
        // them.
        if (!stepAnnounced) {
            List<BannerInstructions> banners = step.bannerInstructions();
            BannerInstructions banner = banners == null || banners.isEmpty() ? null : banners.get(0);
            if (banner == null || banner.distanceAlongGeometry() >= stepRemaining) {
                stepAnnounced = true;
                if (banner != null)
                    for (MilestoneEventListener listener : milestoneEventListeners)
                        listener.onMilestoneEvent(progress, banner.primary().text(), BANNER_MILESTONE);
            }
        }
        if (!running)
            return;

        boolean off = snap[0] > options.minimumDistanceBeforeRerouting();
        if (off && !offRoute)
            for (OffRouteListener listener : offRouteListeners)
                listener.userOffRoute(location);
        offRoute = off;
    }

    /** Returns {distance of the fix from the path, distance along the path to the nearest point}, in metres. */
    private static double[] snap(List<Point> path, Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double kx = METRES_PER_DEGREE * Math.cos(Math.toRadians(lat));
        double best = Double.MAX_VALUE;
        double along = 0;
        double walked = 0;
        for (int i = 0; i < path.size(); i++) {
            Point a = path.get(i);
            Point b = path.get(Math.min(i + 1, path.size() - 1));
            // Local plane in metres around the fix
            double ax = (a.longitude() - lon) * kx, ay = (a.latitude() - lat) * METRES_PER_DEGREE;
            double dx = (b.longitude() - a.longitude()) * kx, dy = (b.latitude() - a.latitude()) * METRES_PER_DEGREE;
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
            double d = Math.hypot(ax + t * dx, ay + t * dy);
            if (d < best) {
                best = d;
                along = walked + t * distance(a, b);
            }
            walked += distance(a, b);
        }
        return new double[]{best, along};
    }

    private static double length(List<Point> path) {
        double length = 0;
        for (int i = 1; i < path.size(); i++)
            length += distance(path.get(i - 1), path.get(i));
        return length;
    }

    private static double distance(Point a, Point b) {
        double dx = (b.longitude() - a.longitude()) * Math.cos(Math.toRadians((a.latitude() + b.latitude()) / 2));
        return Math.hypot(dx, b.latitude() - a.latitude()) * METRES_PER_DEGREE;
    }
}
