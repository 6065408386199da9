// Stand-in for the Mapbox navigation library's route model.
package com.mapbox.services.android.navigation.v5.models;

import com.google.gson.Gson;

import java.util.List;

public class DirectionsRoute {
    private List<RouteLeg> legs;
    private String geometry;
    private String weightName;
    private double weight;
    private double distance;
    private double duration;
    private RouteOptions routeOptions;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Plain Gson uses the field names as keys, so weightName stands where the library reads and
     * writes weight_name; JSON written by toJson reads back here.
     */
    public static DirectionsRoute fromJson(String json) {
        return new Gson().fromJson(json, DirectionsRoute.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public List<RouteLeg> legs() {
        return legs;
    }

    public String geometry() {
        return geometry;
    }

    public double distance() {
        return distance;
    }

    public static class Builder {
        private final DirectionsRoute v = new DirectionsRoute();

        public Builder legs(List<RouteLeg> legs) { v.legs = legs; return this; }
        public Builder geometry(String geometry) { v.geometry = geometry; return this; }
        public Builder weightName(String weightName) { v.weightName = weightName; return this; }
        public Builder weight(double weight) { v.weight = weight; return this; }
        public Builder distance(double distance) { v.distance = distance; return this; }
        public Builder duration(double duration) { v.duration = duration; return this; }
        public Builder routeOptions(RouteOptions routeOptions) { v.routeOptions = routeOptions; return this; }
        public DirectionsRoute build() { return v; }
    }
}
