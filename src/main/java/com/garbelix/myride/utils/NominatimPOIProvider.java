/*
 * Searches places by keyword near a position, using NominatimProvider's package-private url and
 * request helpers, and turns the JSON answer into points with their display names. The search box
 * is a square reaching maxDistance degrees from the position in each direction, and bounded=1 asks
 * the server to keep results inside it. A failure gives null, while an answer with no matches
 * gives an empty list.
 */
package com.garbelix.myride.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Places matching a keyword around a position, searched on the Nominatim server of NominatimProvider.
 */
public class NominatimPOIProvider {
    private static final String TAG = NominatimPOIProvider.class.getSimpleName();
    private final NominatimProvider mNominatim;

    public static class POI {
        public GeoPoint point;
        public String description;
    }

    public NominatimPOIProvider(Context context) {
        // The provider reads the server URL from preferences only once, here, so a changed setting
        // applies only to a new NominatimPOIProvider.
        mNominatim = new NominatimProvider(context);
    }

    /**
     * Searches only inside the box position +/- maxDistance degrees. Null when the search fails.
     */
    public ArrayList<POI> getPOICloseTo(GeoPoint position, String keyword, int maxResults, double maxDistance) {
        // The viewbox gives the box as left lon, top lat, right lon, bottom lat. For example,
        // latitude 45 and longitude 7 with maxDistance 0.1 give corners 6.9, 45.1, 7.1 and 44.9.
        // The sizes are in degrees, not distance.
        String viewbox = (position.getLongitude() - maxDistance) + "," + (position.getLatitude() + maxDistance) + ","
                + (position.getLongitude() + maxDistance) + "," + (position.getLatitude() - maxDistance);
        try {
            JSONArray places = new JSONArray(mNominatim.request(mNominatim.url("search").addQueryParameter("q", keyword)
                    .addQueryParameter("limit", String.valueOf(maxResults))
                    .addQueryParameter("viewbox", viewbox).addQueryParameter("bounded", "1")));
            ArrayList<POI> pois = new ArrayList<>();
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                POI poi = new POI();
                poi.point = new GeoPoint(place.getDouble("lat"), place.getDouble("lon"));
                // getString throws when display_name is missing, and that JSONException discards
                // every place already parsed, not just this one.
                poi.description = place.getString("display_name");
                pois.add(poi);
            }
            return pois;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "getPOICloseTo..." + e);
            return null;
        }
    }
}
