// Stand-in for the Mapbox navigation library's route request options model.
package com.mapbox.services.android.navigation.v5.models;

import com.mapbox.geojson.Point;

import java.util.List;

/**
 * Nothing here has a getter, unlike the library's options. Through plain Gson, the token and id
 * are written as accessToken and requestUuid, not as the library's access_token and uuid keys.
 */
public class RouteOptions {
    private String baseUrl;
    private String user;
    private String profile;
    private List<Point> coordinates;
    private String language;
    private boolean continueStraight;
    private boolean roundaboutExits;
    private String geometries;
    private String overview;
    private boolean steps;
    private boolean voiceInstructions;
    private boolean bannerInstructions;
    private String voiceUnits;
    private String accessToken;
    private String requestUuid;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final RouteOptions v = new RouteOptions();

        public Builder baseUrl(String baseUrl) { v.baseUrl = baseUrl; return this; }
        public Builder user(String user) { v.user = user; return this; }
        public Builder profile(String profile) { v.profile = profile; return this; }
        public Builder coordinates(List<Point> coordinates) { v.coordinates = coordinates; return this; }
        public Builder language(String language) { v.language = language; return this; }
        public Builder continueStraight(boolean continueStraight) { v.continueStraight = continueStraight; return this; }
        public Builder roundaboutExits(boolean roundaboutExits) { v.roundaboutExits = roundaboutExits; return this; }
        public Builder geometries(String geometries) { v.geometries = geometries; return this; }
        public Builder overview(String overview) { v.overview = overview; return this; }
        public Builder steps(boolean steps) { v.steps = steps; return this; }
        public Builder voiceInstructions(boolean voiceInstructions) { v.voiceInstructions = voiceInstructions; return this; }
        public Builder bannerInstructions(boolean bannerInstructions) { v.bannerInstructions = bannerInstructions; return this; }
        public Builder voiceUnits(String voiceUnits) { v.voiceUnits = voiceUnits; return this; }
        public Builder accessToken(String accessToken) { v.accessToken = accessToken; return this; }
        public Builder requestUuid(String requestUuid) { v.requestUuid = requestUuid; return this; }
        public RouteOptions build() { return v; }
    }
}
