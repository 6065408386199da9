/*
 * Builds Valhalla routing requests from a list of points plus the stored costing options, fetches
 * the JSON answer, and converts its trip into a navigation-library DirectionsRoute. getRoute calls
 * buildRequest, passes the URL to OkHttpRequest, then hands the body to
 * parseValhallaResponseToMapLibreRoute. The parser uses small reader helpers to walk trip, legs
 * and maneuvers, turning each maneuver into a LegStep with its own slice of the leg shape. Options
 * are loaded from the default SharedPreferences when the object is built, and each option setter
 * writes them back. getRoute must store the request points before parsing, because the parser
 * reads them from a field rather than an argument.
 */
package com.garbelix.myride.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.services.android.navigation.v5.models.BannerInstructions;
import com.mapbox.services.android.navigation.v5.models.BannerText;
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.v5.models.LegStep;
import com.mapbox.services.android.navigation.v5.models.RouteLeg;
import com.mapbox.services.android.navigation.v5.models.RouteOptions;
import com.mapbox.services.android.navigation.v5.models.StepIntersection;
import com.mapbox.services.android.navigation.v5.models.StepManeuver;
import com.mapbox.services.android.navigation.v5.models.VoiceInstructions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routing Provider for valhalla: 'https://valhalla1.openstreetmap.de/route'
 */
public class ValhallaProvider {
    /**
     * Tag used by every Log call in this class.
     */
    private static final String TAG = ValhallaProvider.class.getSimpleName();
    /**
     * Sent as the user value of the RouteOptions attached to each parsed route.
     */
    private final String userAgent = "valhalla";
    /**
     * Static, so each new instance overwrites it with the preferences from its own Context, and
     * setters on any instance write through whichever store was assigned last.
     */
    private static SharedPreferences prefs;

    /**
     * Ends in the query-parameter prefix because buildRequest appends the JSON text directly after
     * the URL, so a replacement URL has to end the same way for the JSON to land in that
     * parameter.
     */
    private static final String DEFAULT_SERVICE = "https://valhalla1.openstreetmap.de/route?json="; // OSM

    /**
     * Top-level request keys: the location list, each location's fields, costing, units and
     * language.
     */
    private static final String LOCATIONS = "locations";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lon";
    private static final String TYPE = "type";
    private static final String HEADING = "heading";
    private static final String PROFILE = "costing";
    private static final String COSTING_OPTIONS = "costing_options";
    private static final String UNITS = "units";
    private static final String KILOMETERS = "kilometers";
    private static final String MILES = "miles";
    private static final String LANGUAGE = "language";
    /**
     * Location types; buildRequest puts break on the first and last point and break_through on
     * each point between them.
     */
    private static final String TYPE_BREAK = "break";
    private static final String TYPE_THROUGH = "through";
    private static final String TYPE_BREAK_THROUGH = "break_through";
    private static final String TYPE_VIA = "via";

    /**
     * Keys inside the per-profile costing options object; the float ones take the 0.0–1.0 range
     * noted beside them.
     */
    private static final String AVOID_UNPAVED_ROAD = "exclude_unpaved";  // type: bool
    private static final String USE_HIGHWAYS = "use_highways";  // type: float range(0.0 - 1.0)
    private static final String USE_FERRY = "use_ferry";  // type: float range(0.0 - 1.0)
    private static final String USE_TOLLS = "use_tolls";  // type: float range(0.0 - 1.0)
    private static final String USE_TRACKS = "use_tracks";  // type: float range(0.0 - 1.0)
    /**
     * Profile names; the selected one is the costing value, the key under costing_options, and a
     * case in resetDefaultOptions.
     */
    public static final String PROFILE_CAR = "auto";
    public static final String PROFILE_MOTORCYCLE = "motorcycle";

    /**
     * Preset values for the option setters; 0.5 sits in the middle of the 0.0–1.0 range.
     */
    public static final float USE_HIGHWAYS_YES = 1.0f;
    public static final float USE_HIGHWAYS_NO = 0.0f;

    public static final float USE_TOLLS_YES = 1.0f;
    public static final float USE_TOLLS_DEFAULT = 0.5f;
    public static final float USE_TOLLS_NO = 0.0f;

    public static final float USE_FERRY_YES = 1.0f;
    public static final float USE_FERRY_DEFAULT = 0.5f;
    public static final float USE_FERRY_NO = 0.0f;

    public static final float USE_TRACKS_YES = 1.0f;
    public static final float USE_TRACKS_NO = 0.0f;
    public static final float USE_TRACKS_DEFAULT = 0.5f;

    public static final boolean AVOID_UNPAVED_ROAD_YES = true;
    public static final boolean AVOID_UNPAVED_ROAD_NO = false;

    /**
     * SharedPreferences keys; savePrefs writes every one except VALHALLA_SERVICE_URL, which only
     * restorePrefs reads.
     */
    private static final String VALHALLA_PROFILE = "VALHALLA_PROFILE";
    private static final String VALHALLA_SERVICE_URL = "VALHALLA_SERVICE_URL";
    private static final String VALHALLA_OPTION_USE_HIGHWAWS = "VALHALLA_OPTION_USE_HIGHWAWS";
    private static final String VALHALLA_OPTION_USE_TOLLS = "VALHALLA_OPTION_USE_TOLLS";
    private static final String VALHALLA_OPTION_USE_FERRY = "VALHALLA_OPTION_USE_FERRY";
    private static final String VALHALLA_OPTION_USE_TRACKS = "VALHALLA_OPTION_USE_TRACKS";
    private static final String VALHALLA_OPTION_AVOID_UNPAVED_ROAD = "VALHALLA_OPTION_AVOID_UNPAVED_ROAD";


    /**
     * Points of the latest getRoute call, copied by the parser into RouteOptions.coordinates.
     */
    private List<Point> requestPoints;
    /**
     * Base URL plus query prefix that buildRequest prepends to the JSON.
     */
    private String mServiceUrl;

    //  ###### valhalla options
    private String mProfile;
    /**
     * Current costing options: loaded by restorePrefs, changed by the setters or
     * resetDefaultOptions, and sent with every request.
     */
    private float mOptionUseHighways;
    private float mOptionUseTolls;
    private float mOptionUseFerry;
    private float mOptionUseTracks;
    private boolean mOptionAvoidUnpavedRoad;
    // ###### valhalla options

    public ValhallaProvider(Context context) {
        // Set first, then overwritten by restorePrefs, which falls back to this same default when
        // no URL is stored.
        mServiceUrl = DEFAULT_SERVICE;
        // Fills the shared static field so later savePrefs calls from the setters have a store to
        // write to.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        restorePrefs(prefs);
    }

    private void restorePrefs(SharedPreferences prefs) {
        Log.d(TAG, "restorePrefs...");
        // The fallbacks equal what resetDefaultOptions gives the car profile ("auto" equals
        // PROFILE_CAR), so with nothing stored the provider behaves as after a car profile reset.
        mServiceUrl = prefs.getString(VALHALLA_SERVICE_URL, DEFAULT_SERVICE);
        mProfile = prefs.getString(VALHALLA_PROFILE, "auto");
        mOptionUseHighways = prefs.getFloat(VALHALLA_OPTION_USE_HIGHWAWS, USE_HIGHWAYS_YES);
        mOptionUseTolls = prefs.getFloat(VALHALLA_OPTION_USE_TOLLS, USE_TOLLS_DEFAULT);
        mOptionUseFerry = prefs.getFloat(VALHALLA_OPTION_USE_FERRY, USE_FERRY_DEFAULT);
        mOptionUseTracks = prefs.getFloat(VALHALLA_OPTION_USE_TRACKS, USE_TRACKS_NO);
        mOptionAvoidUnpavedRoad = prefs.getBoolean(VALHALLA_OPTION_AVOID_UNPAVED_ROAD, AVOID_UNPAVED_ROAD_YES);
        // Debug trace of the values just loaded.
        Log.d(TAG, String.format("restorePrefs...%s: %s", VALHALLA_PROFILE, mProfile));
        Log.d(TAG, String.format("restorePrefs...%s: %s", VALHALLA_OPTION_USE_HIGHWAWS, mOptionUseHighways));
        Log.d(TAG, String.format("restorePrefs...%s: %s", VALHALLA_OPTION_USE_TOLLS, mOptionUseTolls));
        Log.d(TAG, String.format("restorePrefs...%s: %s", VALHALLA_OPTION_USE_FERRY, mOptionUseFerry));
        Log.d(TAG, String.format("restorePrefs...%s: %s", VALHALLA_OPTION_USE_TRACKS, mOptionUseTracks));
        Log.d(TAG, String.format("restorePrefs...%s: %s", VALHALLA_OPTION_AVOID_UNPAVED_ROAD, mOptionAvoidUnpavedRoad));



    }

    private void savePrefs(SharedPreferences prefs) {
        Log.d(TAG, "savePrefs...");
        // All puts go into one editor and take effect together at the single apply below.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VALHALLA_PROFILE, mProfile);
        editor.putFloat(VALHALLA_OPTION_USE_HIGHWAWS, mOptionUseHighways);
        editor.putFloat(VALHALLA_OPTION_USE_TOLLS, mOptionUseTolls);
        editor.putFloat(VALHALLA_OPTION_USE_FERRY, mOptionUseFerry);
        editor.putFloat(VALHALLA_OPTION_USE_TRACKS, mOptionUseTracks);
        editor.putBoolean(VALHALLA_OPTION_AVOID_UNPAVED_ROAD, mOptionAvoidUnpavedRoad);

        Log.d(TAG, String.format("savePrefs...%s: %s", VALHALLA_PROFILE, mProfile));
        Log.d(TAG, String.format("savePrefs...%s: %s", VALHALLA_OPTION_USE_HIGHWAWS, mOptionUseHighways));
        Log.d(TAG, String.format("savePrefs...%s: %s", VALHALLA_OPTION_USE_TOLLS, mOptionUseTolls));
        Log.d(TAG, String.format("savePrefs...%s: %s", VALHALLA_OPTION_USE_FERRY, mOptionUseFerry));
        Log.d(TAG, String.format("savePrefs...%s: %s", VALHALLA_OPTION_USE_TRACKS, mOptionUseTracks));
        Log.d(TAG, String.format("savePrefs...%s: %s", VALHALLA_OPTION_AVOID_UNPAVED_ROAD, mOptionAvoidUnpavedRoad));

        // apply makes the values readable at once and writes them to disk in the background,
        // without waiting.
        editor.apply();
    }

    public DirectionsRoute getRoute(List<Point> points, float requestHeading) {
        // Has to be assigned before parsing, because the parser reads this field into the route
        // options.
        requestPoints = points;

        // The whole request is encoded in the URL returned here.
        final String request = this.buildRequest(points, requestHeading);
        Log.d(TAG, "getRoute...request url: " + request);
        final String jsonString = OkHttpRequest.requestStringFromUrl(request, null);

        // A null body skips parsing and falls through to the error return.
        if (jsonString != null) {
            // The parser returns null only when the trip summary can't be read; other missing
            // fields throw a RuntimeException that escapes getRoute.
            final DirectionsRoute route = parseValhallaResponseToMapLibreRoute(jsonString);
            if (route != null) {
                return route;
            }
        }
        // Reached for a null body or a null parse result, so callers must handle a null route.
        Log.e(TAG, "getRoute: request failed!");
        return null;
    }

    /**
     * Returns mServiceUrl followed by the JSON text; e.g. two points give two break locations with
     * heading, lat and lon, then costing "auto", costing_options {"auto": {...}}, units kilometers
     * and the device language.
     */
    public String buildRequest(final List<Point> points, float requestHeading) {
        try {
            final JSONObject json = new JSONObject();

            final JSONArray locations = new JSONArray();
            // Position counter used to tell the first and last point from those between.
            int i = 0;
            for (Point point : points) {
                final JSONObject location = new JSONObject();
                // Both endpoints get break and the same heading; with one point, index 0 is both
                // first and last, so it becomes a single break with heading, and an empty list
                // yields an empty locations array.
                if (i == 0 || i == points.size() - 1) {
                    location.put(TYPE, TYPE_BREAK);
                    location.put(HEADING, requestHeading);
                } else {
                    // Points between the endpoints, e.g. index 1 of 3, carry no heading.
                    location.put(TYPE, TYPE_BREAK_THROUGH);
                }
                location.put(LATITUDE, point.latitude());
                location.put(LONGITUDE, point.longitude());
                locations.put(location);
                i++;
            }
            json.put(LOCATIONS, locations);

            // The literal "costing" is the same key as the PROFILE constant.
            json.put("costing", mProfile);

            final JSONObject costingOptions = new JSONObject();
            final JSONObject profileCostingOptions = new JSONObject();

            profileCostingOptions.put(AVOID_UNPAVED_ROAD, mOptionAvoidUnpavedRoad);
            profileCostingOptions.put(USE_HIGHWAYS, mOptionUseHighways);
            profileCostingOptions.put(USE_TOLLS, mOptionUseTolls);
            profileCostingOptions.put(USE_FERRY, mOptionUseFerry);
            profileCostingOptions.put(USE_TRACKS, mOptionUseTracks);
            // Nested under the profile name, e.g. {"auto": {"exclude_unpaved": true,
            // "use_highways": 1.0, "use_tolls": 0.5, ...}}, so the options belong to the selected
            // costing.
            costingOptions.put(mProfile, profileCostingOptions);

            json.put(COSTING_OPTIONS, costingOptions);

            // Fixes response lengths to kilometres, which the parser relies on when multiplying by
            // 1000 to get metres.
            json.put(UNITS, KILOMETERS);
            // Default locale language, e.g. "de", sets the language of instruction and verbal
            // texts.
            json.put(LANGUAGE, Locale.getDefault().getLanguage());
            // The JSON text is appended as-is; this method does no URL encoding.
            return mServiceUrl + json;
        } catch (JSONException e) {
            // JSONException from put, e.g. for a NaN heading, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }


    /**
     * "legs" shape points
     *
     * @param jsonString valhalla response JSON
     * @return shape points
     */
    private List<Point> getTripShapePoints(final String jsonString) {
        // Concatenates every leg's decoded shape, in leg order, into one list used for the
        // whole-route geometry.
        final List<Point> list = new ArrayList<>();
        try {
            final JSONObject jsonResponse = new JSONObject(jsonString);
            final JSONObject jsonTrip = jsonResponse.getJSONObject("trip");
            final JSONArray jsonArrayLegs = jsonTrip.getJSONArray("legs");

            for (int i = 0; i < jsonArrayLegs.length(); i++) {
                final JSONObject jsonLeg = jsonArrayLegs.getJSONObject(i);
                final String legShapePointsEncoded = jsonLeg.getString("shape");
                // Decoded with 6 decimal digits; every encode in this class uses the same
                // precision, matching polyline6 in RouteOptions.
                final List<Point> legShapePoints = PolylineUtils.decode(legShapePointsEncoded, 6);
                list.addAll(legShapePoints);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return list;
    }


    /**
     * Same decode as getTripShapePoints but keeps one list per leg, because the parser looks up
     * maneuver shape indices in the list of their own leg.
     */
    private List<List<Point>> getLegsShapePoints(final String jsonString) {
        final List<List<Point>> legsPoints = new ArrayList<>();
        try {
            final JSONObject jsonResponse = new JSONObject(jsonString);
            final JSONObject jsonTrip = jsonResponse.getJSONObject("trip");
            final JSONArray jsonArrayLegs = jsonTrip.getJSONArray("legs");

            for (int i = 0; i < jsonArrayLegs.length(); i++) {
                final JSONObject jsonLeg = jsonArrayLegs.getJSONObject(i);
                final String legShapePointsEncoded = jsonLeg.getString("shape");
                final List<Point> legShapePoints = PolylineUtils.decode(legShapePointsEncoded, 6);
                legsPoints.add(legShapePoints);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return legsPoints;
    }


    /**
     * total route summary
     *
     * @param jsonString valhalla response JSON
     * @return total route summary
     */
    private JSONObject getTripSummary(final String jsonString) {
        // Parses the string anew; each reader helper parses the response independently rather than
        // sharing one JSONObject.
        try {
            return new JSONObject(jsonString).getJSONObject("trip").getJSONObject("summary");
        } catch (JSONException e) {
            // Unlike the other readers, failure is logged and turned into null, which is how the
            // parser and getRoute detect a body without trip or summary.
            Log.e(TAG, "No valid JSon response: " + e.getMessage());
        }
        return null;
    }


    private JSONArray getLegs(String jsonString) {
        try {
            // Missing trip or legs throws unchecked rather than returning null.
            return new JSONObject(jsonString).getJSONObject("trip").getJSONArray("legs");

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject getLeg(JSONArray jsonArrayLegs, int legIndex) {
        try {
            // An index outside the array throws, wrapped as RuntimeException.
            return jsonArrayLegs.getJSONObject(legIndex);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject getLegSummary(JSONObject jsonLeg) {
        try {
            // Every leg is required to have a summary; absence throws.
            return jsonLeg.getJSONObject("summary");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONArray getLegManeuvers(JSONObject jsonLeg) {
        try {
            // Every leg is required to have a maneuvers array; absence throws.
            return jsonLeg.getJSONArray("maneuvers");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject getLegManeuver(JSONArray jsonArrayLegManeuvers, int legManeuverIndex) {
        try {
            // Index comes from the caller's loop bound, so it stays in range of the same array.
            return jsonArrayLegManeuvers.getJSONObject(legManeuverIndex);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * getLegManeuverStreetNames
     *
     * @param jsonManeuver valhalla response legs->maneuvers
     * @return String
     */
    private String getLegManeuverStreetNames(JSONObject jsonManeuver) {
        try {
            StringBuilder strStreetNames = new StringBuilder();
            // A maneuver without street_names yields "".
            if (jsonManeuver.has("street_names")) {
                JSONArray jsonArrayStreetNames = jsonManeuver.getJSONArray("street_names");

                for (int i = 0; i < jsonArrayStreetNames.length(); i++) {
                    // Each name is followed by a space, e.g. ["Main St", "B 27"] gives "Main St B
                    // 27 " with a trailing space; an empty array gives "".
                    strStreetNames.append(jsonArrayStreetNames.getString(i)).append(" ");
                }
                return strStreetNames.toString();  // return all street names in leg maneuver
            } else
                Log.d(TAG, "getLegManeuverStreetNames()...no 'street_names' here");


        } catch (JSONException e) {
            // Read errors are logged and the method falls through to "".
            Log.e(TAG, "getLegManeuverStreetNames()..." + e);
        }
        return "";
    }


    private DirectionsRoute parseValhallaResponseToMapLibreRoute(String jsonString) {

        // ################## Get Total Route Summary (complete or aggregated values of entire route)
        final JSONObject jsonTripSummary = getTripSummary(jsonString);
        // The only path that returns null; all other missing fields below throw.
        if (jsonTripSummary == null)
            return null;

        double routeLength; // km
        double routeTime; // sec
        double routeCost;
        try {
            // Length in km, time in seconds, cost used as the route weight.
            routeLength = jsonTripSummary.getDouble("length");  // km
            routeTime = jsonTripSummary.getDouble("time");  // sec
            routeCost = jsonTripSummary.getDouble("cost");  // cost --> weight
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // ################## Get Trip Leg Points
        final List<Point> coordinatePoints = getTripShapePoints(jsonString);


        // ################## Get Leg Points
        final List<List<Point>> legsCoordinatePoints = getLegsShapePoints(jsonString);
        // ################## Get Trip Legs
        final JSONArray jsonArrayLegs = getLegs(jsonString);

        // ################## Get Leg List
        final List<RouteLeg> routeLegs = new ArrayList<>();
        // legIndex also selects the entry in legsCoordinatePoints, which lines up because both
        // come from the same legs array in order; each leg gets a summary like "Leg (0): 12.35km
        // (600sec)" for 12.345 km and 600 s, with Locale.ENGLISH forcing a decimal point.
        for (int legIndex = 0; legIndex < jsonArrayLegs.length(); legIndex++) {
            JSONObject jsonLeg = getLeg(jsonArrayLegs, legIndex);

            // ################## Get Leg Summary
            JSONObject jsonLegSummary = getLegSummary(jsonLeg);
            double legLength;
            double legTime;
            double legCost;
            try {
                legLength = jsonLegSummary.getDouble("length"); // km
                legTime = jsonLegSummary.getDouble("time"); // sec
                legCost = jsonLegSummary.getDouble("cost"); // -> weight
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // ################## Get Leg Manoeuvres
            final JSONArray jsonArrayLegManeuvers = getLegManeuvers(jsonLeg);

            // ############## Get Steps
            final List<LegStep> steps = new ArrayList<>();
            // Each maneuver becomes one LegStep, in response order.
            for (int maneuverIndex = 0; maneuverIndex < jsonArrayLegManeuvers.length(); maneuverIndex++) {

                JSONObject jsonLegManeuver = getLegManeuver(jsonArrayLegManeuvers, maneuverIndex);
                double maneuverTime;
                double maneuverLength;
                double maneuverWeight;

                int maneuverBeginShapeIndex;
                int maneuverEndShapeIndex;
                String maneuverInstruction;
                String maneuverStreetNames;
                String maneuverType;
                String maneuverVerbalPreTransition;
                String maneuverVerbalPostTransition;

                try {
                    maneuverTime = jsonLegManeuver.getDouble("time");
                    maneuverLength = jsonLegManeuver.getDouble("length");
                    // The maneuver cost becomes the step weight.
                    maneuverWeight = jsonLegManeuver.getDouble("cost");
                    // Indices into this leg's decoded shape; one past the shape's end throws
                    // IndexOutOfBoundsException when the points are read below.
                    maneuverBeginShapeIndex = jsonLegManeuver.getInt("begin_shape_index");
                    maneuverEndShapeIndex = jsonLegManeuver.getInt("end_shape_index");
                    maneuverInstruction = jsonLegManeuver.getString("instruction");
                    maneuverStreetNames = getLegManeuverStreetNames(jsonLegManeuver);
                    // The numeric type is kept as decimal text, e.g. 10 becomes "10", with no
                    // mapping to named maneuver types.
                    maneuverType = String.valueOf(jsonLegManeuver.getInt("type"));
                    // Optional verbal texts default to "" so the voice checks below can skip them.
                    if (jsonLegManeuver.has("verbal_pre_transition_instruction"))  // value is not mandatory from API
                        maneuverVerbalPreTransition = jsonLegManeuver.getString("verbal_pre_transition_instruction");
                    else maneuverVerbalPreTransition = "";
                    if (jsonLegManeuver.has("verbal_post_transition_instruction"))
                        maneuverVerbalPostTransition = jsonLegManeuver.getString("verbal_post_transition_instruction");
                    else maneuverVerbalPostTransition = "";
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                // ####################### Leg Step Intersections
                final List<StepIntersection> stepIntersections = new ArrayList<>();

                // Longitude comes before latitude in the raw location; one intersection per step,
                // placed at the maneuver's first shape point.
                double[] rawLoc = {legsCoordinatePoints.get(legIndex).get(maneuverBeginShapeIndex).longitude(),  // longitude
                        legsCoordinatePoints.get(legIndex).get(maneuverBeginShapeIndex).latitude()};  // latitude
                stepIntersections.add(StepIntersection.builder().rawLocation(rawLoc).build());

                // ####################### Leg Step Maneuver
                double[] rawLocManeuver = {legsCoordinatePoints.get(legIndex).get(maneuverBeginShapeIndex).longitude(),  // longitude
                        legsCoordinatePoints.get(legIndex).get(maneuverBeginShapeIndex).latitude()};  // latitude
                // Bearings are fixed at 0.0, as no bearing is read from the maneuver.
                final StepManeuver stepManeuver = StepManeuver.builder()
                        .instruction(maneuverInstruction)
                        .type(maneuverType)
                        .rawLocation(rawLocManeuver)
                        .bearingBefore(0.0)
                        .bearingAfter(0.0).build();

                // ####################### Leg Step VoiceInstructions
                final List<VoiceInstructions> voiceInstructions = new ArrayList<>();
                // An empty text adds nothing, so a step has zero, one or two announcements, both
                // at distanceAlongGeometry equal to the step length in metres, e.g. 0.4 km gives
                // 400.
                if (!maneuverVerbalPreTransition.equals(""))
                    voiceInstructions.add(VoiceInstructions.builder().announcement(maneuverVerbalPreTransition).distanceAlongGeometry(maneuverLength * 1000).build());
                if (!maneuverVerbalPostTransition.equals(""))
                    voiceInstructions.add(VoiceInstructions.builder().announcement(maneuverVerbalPostTransition).distanceAlongGeometry(maneuverLength * 1000).build());

                // ####################### Leg Step BannerInstructions
                final List<BannerInstructions> bannerInstruction = new ArrayList<>();
                // One banner per step with the instruction as primary text, at the same distance
                // as the voice entries.
                bannerInstruction.add(BannerInstructions.builder().distanceAlongGeometry(maneuverLength * 1000).primary(BannerText.builder().text(maneuverInstruction).build()).build());


                // set LegStep

                final String newGeometry = PolylineUtils.encode(
                        legsCoordinatePoints.get(legIndex).subList(
                                maneuverBeginShapeIndex,
                                maneuverEndShapeIndex + 1), 6);

                // Step geometry is the leg shape's subList(begin, end + 1), the +1 because
                // subList's end is exclusive: begin 3, end 7 gives the five points 3 to 7;
                // distance is km times 1000 and mode is always driving.
                steps.add(LegStep.builder()
                        .name(maneuverStreetNames)   // Street names
                        .distance(maneuverLength * 1000)  // Double | In meters
                        .duration(maneuverTime) // Double (seconds)
                        .weight(maneuverWeight)
                        .mode("driving")
                        .intersections(stepIntersections)
                        .geometry(newGeometry) // only the maneuver's part of the leg shape
                        .maneuver(stepManeuver)
                        .voiceInstructions(voiceInstructions)
                        .bannerInstructions(bannerInstruction)
                        .build());
            }
            // ################## Set Route Leg
            routeLegs.add(
                    RouteLeg.builder()
                            .distance(legLength * 1000)
                            .duration(legTime)
                            .steps(steps)
                            .summary(String.format(Locale.ENGLISH, "Leg (%d): %.2fkm (%.0fsec)", legIndex, legLength, legTime))
                            .build());
        }


        // Coordinates are the points stored by getRoute; geometries "polyline6" declares the
        // 6-digit precision the encodes above use, so the two must agree.
        final RouteOptions routeOptions = RouteOptions.builder()
                .baseUrl("www.fakeUrl.com")
                .user(userAgent)  // current not used
                .profile("driving")
                .coordinates(requestPoints)
                .language(Locale.getDefault().getLanguage())
                .continueStraight(true)  // todo rules
                .roundaboutExits(true)  // todo config
                .geometries("polyline6") // <-- !!! polyline6 must be set !!!
                .overview("full")
                .steps(true)
                .voiceInstructions(true)  // todo config
                .bannerInstructions(true)  // todo config
                .voiceUnits("metric")  // todo config
                .accessToken("pk.0")  // current not used
                .requestUuid("c945b0b4-9764-11ed-a8fc-0242ac120002")  // current not used
                .build();

        // Totals come from the trip summary, e.g. length 12.5 km gives distance 12500 m;
        // weightName is always PROFILE_CAR's "auto", whatever mProfile holds.
        return DirectionsRoute.builder()
                .legs(routeLegs)
                .geometry(PolylineUtils.encode(coordinatePoints, 6))
                .weightName(PROFILE_CAR)
                .weight(routeCost)  // weight
                .distance(routeLength * 1000)  // route length in m
                .duration(routeTime)
                .routeOptions(routeOptions)
                .build();
    }

    /**
     * Returns the base URL plus query prefix used by buildRequest.
     */
    public String getServiceUrl() {
        return mServiceUrl;
    }

    /**
     * Changes only this instance's field, with no savePrefs call, so the next constructor restores
     * the URL from preferences again.
     */
    public void setServiceUrl(String newUrl) {
        mServiceUrl = newUrl;
    }


    /**
     * Current costing name as sent in requests.
     */
    public String getProfile() {
        return mProfile;
    }

    /**
     * Switching profile replaces the current options with that profile's defaults before saving
     * everything.
     */
    public void setProfile(String newProfile) {
        mProfile = newProfile;
        // A null profile makes the switch in resetDefaultOptions throw NullPointerException before
        // anything is saved.
        resetDefaultOptions();
        savePrefs(prefs);
    }

    /**
     * Value sent as use_highways in the next request.
     */
    public float getOptionUseHighways() {
        return mOptionUseHighways;
    }

    /**
     * Stored and persisted at once; there is no range check, so a value outside 0.0–1.0 is sent as
     * given.
     */
    public void setOptionUseHighways(float newOptionUseHighways) {
        mOptionUseHighways = newOptionUseHighways;
        savePrefs(prefs);
    }

    public float getOptionUseTolls() {
        return mOptionUseTolls;
    }

    /**
     * Same store-then-persist pattern as the other option setters.
     */
    public void setOptionUseTolls(float newOptionUseTolls) {
        mOptionUseTolls = newOptionUseTolls;
        savePrefs(prefs);
    }

    public float getOptionUseFerry() {
        return mOptionUseFerry;
    }

    /**
     * Persists all options, not only the ferry value.
     */
    public void setOptionUseFerry(float newOptionUseFerry) {
        mOptionUseFerry = newOptionUseFerry;
        savePrefs(prefs);
    }

    public float getOptionUseTracks() {
        return mOptionUseTracks;
    }

    /**
     * Persists all options, not only the tracks value.
     */
    public void setOptionUseTracks(float newOptionUseTracks) {
        mOptionUseTracks = newOptionUseTracks;
        savePrefs(prefs);
    }

    /**
     * Value sent as exclude_unpaved in the next request.
     */
    public boolean isOptionAvoidUnpavedRoad() {
        return mOptionAvoidUnpavedRoad;
    }

    /**
     * Stored and persisted at once through savePrefs.
     */
    public void setOptionAvoidUnpavedRoad(boolean newOptionAvoidUnpavedRoad) {
        mOptionAvoidUnpavedRoad = newOptionAvoidUnpavedRoad;
        savePrefs(prefs);
    }


    /**
     * Both known profiles get the same defaults: highways 1.0, tolls 0.5, ferry 0.5, tracks 0.0,
     * unpaved avoided; any other profile string matches no case and keeps the current options.
     */
    private void resetDefaultOptions() {
        switch (mProfile) {
            case PROFILE_CAR:
                mOptionUseHighways = USE_HIGHWAYS_YES;  // todo decide -> pref
                mOptionUseTolls = USE_TOLLS_DEFAULT;
                mOptionUseFerry = USE_FERRY_DEFAULT;
                mOptionUseTracks = USE_TRACKS_NO;
                mOptionAvoidUnpavedRoad = AVOID_UNPAVED_ROAD_YES;
                break;

            case PROFILE_MOTORCYCLE:
                mOptionUseHighways = USE_HIGHWAYS_YES;
                mOptionUseTolls = USE_TOLLS_DEFAULT;
                mOptionUseFerry = USE_FERRY_DEFAULT;
                mOptionUseTracks = USE_TRACKS_NO;
                mOptionAvoidUnpavedRoad = AVOID_UNPAVED_ROAD_YES;
                break;
        }
    }


}
